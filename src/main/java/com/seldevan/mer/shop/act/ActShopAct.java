/*
 * Lets a shop manage its promotional activities: onCreate loads the current ones from the server
 * into listNew, which adapterNow shows in lvNow. With the discount permission, the top bar's right
 * icon opens the edit dialog for a new activity, a tap on a row opens it prefilled, and a long
 * press offers modify or delete. Confirming the dialog builds a BeanShopAct, which addAct or
 * setAct posts through packRqActData. listNew and the list view change only after the server
 * answers with ok equal to 1, and each successful save then offers to send a message about the
 * activity.
 */
package com.seldevan.mer.shop.act;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Toast;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.widget.WdTopBar;
import com.seldevan.mer.hr.ShopPerm;
import com.vellerix.mer.R;
import com.vellerix.mer.app.AppContext;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.utils.MyProperUtil;
import com.vellerix.mer.widget.WdQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.JSONUtil;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;

import org.json.JSONArray;

/** 商店的活动 */
public final class ActShopAct extends BaseAct implements ActType, Premise
{
	//ui
	@InjectView(id = R.id.asa_wtb) private WdTopBar wtb;
	@InjectView(id = R.id.id_shop_act_now) private ListView lvNow;
	@InjectView(id = R.id.id_shop_act_history) private ListView lvHistory;
	//data
	private ShopBean mShop = ShopBean.getIns();
	/**
	 * The same list object is held by adapterNow, so every change to it must be followed by
	 * adapterNow.notifyDataSetChanged() to reach the screen.
	 */
	private List<BeanShopAct> listNew;	//!新的活动
	private List<BeanShopAct> shopActListHistory;
	private AdapterShopAct adapterNow;
	private AdapterShopAct adapterHistory;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.act_shop_act);
		initView();
		getAct();
	}
	
	private void initView() 
	{
		listNew = new ArrayList<BeanShopAct>();
		shopActListHistory = new ArrayList<BeanShopAct>();
		
		adapterNow = new AdapterShopAct(listNew, this);
		adapterHistory = new AdapterShopAct(shopActListHistory, this);
		
		lvNow.setAdapter(adapterNow);
		lvHistory.setAdapter(adapterHistory);
		
		// Without PERM_DIS the list is read-only, because neither the add button nor the row click
		// listeners are attached.
		if(mShop.hasPerm(ShopPerm.PERM_DIS))
		{
			wtb.setOnClickListenerRightIv(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					showDialogAct(null);
				}
			});
			
			lvNow.setOnItemClickListener(mOnItemClickListener);
			lvNow.setOnItemLongClickListener(mOnItemLongClickListener);
		}
	}
	
/**
 * These are field initializers, so they already exist when onCreate calls initView. The position
 * indexes listNew directly because adapterNow shows that list in order.
 */
private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() 
{
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		showDialogAct(listNew.get(position));
	}
};	
private AdapterView.OnItemLongClickListener mOnItemLongClickListener = new AdapterView.OnItemLongClickListener() 
{
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) 
	{
		showDialogOptChoice(listNew.get(position));
		// Returning true consumes the long press, so the ordinary item click does not also open
		// the edit dialog.
		return true;
	}
};
	
	/**
	 * The delete choice goes through a confirmation dialog first, while modify opens the edit
	 * dialog prefilled with this activity.
	 */
	private void showDialogOptChoice(final BeanShopAct beanShopAct)
	{
		AlertDialog dialog = new AlertDialog.Builder(this)
		.setNegativeButton(com.seldevan.common.R.string.del, new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				showDialogDel(beanShopAct);
			}
		})
		.setPositiveButton(R.string.modify, new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				showDialogAct(beanShopAct);
			}
		})
		.create();
		dialog.show();
	}
	
	/**
	 * delAct runs only from the positive button; cancel just closes the dialog.
	 */
	private void showDialogDel(final BeanShopAct beanShopAct)
	{
		AlertDialog dialog = new AlertDialog.Builder(this)
		.setTitle(R.string.dialog_alert)
		.setMessage(R.string.sa_dt_del)
		.setNegativeButton(R.string.cancel, null)
		.setPositiveButton(R.string.d_del_pos, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				delAct(beanShopAct);
			}
		})
		.create();
		dialog.show();
	}
	
	/** 
	 * 显示为一条新活动的对话框
	 * @param beanShopAct 表示是修改活动还是新增 (null 表示新增) 
	 */
	@SuppressLint("InflateParams")
	private void showDialogAct(final BeanShopAct beanShopAct)
	{
		///获取对话框控件
		View v = LayoutInflater.from(this).inflate(R.layout.dialog_act, null);
		final RadioButton rbDiscount = (RadioButton) v.findViewById(R.id.da_rb_discount);
		final RadioButton rbSub = (RadioButton) v.findViewById(R.id.da_rb_sub);
		final RadioButton rbSubPre = (RadioButton) v.findViewById(R.id.da_rb_sub_pre);
		final RadioButton rbSceneAll = (RadioButton) v.findViewById(R.id.da_rb_all);
		final RadioButton rbSceneNew = (RadioButton) v.findViewById(R.id.da_rb_new);
		
		final View vDiscount = v.findViewById(R.id.dsa_v_discount);
		
		final EditText etNumDiscount = (EditText) v.findViewById(R.id.dsa_et_discout_num);
		final EditText etPointDiscount = (EditText) v.findViewById(R.id.dsa_et_discout_point);
		
		final View vSub = v.findViewById(R.id.dsa_v_sub);
		final EditText etNumSub = (EditText) v.findViewById(R.id.dsa_et_sub_num);
		final EditText etPointSub = (EditText) v.findViewById(R.id.dsa_et_sub_point);
		
		final View vSubPre = v.findViewById(R.id.dsa_v_sub_pre);
		final EditText etNumSubPre = (EditText) v.findViewById(R.id.dsa_et_sub_pre_num);
		final EditText etPointSubPre = (EditText) v.findViewById(R.id.dsa_et_sub_pre_point);

		final RadioButton rbPermanent = (RadioButton) v.findViewById(R.id.dsa_rb_permanent);
		final RadioButton rbCustom = (RadioButton) v.findViewById(R.id.dsa_rb_custom);
		final WdQuery wdq = (WdQuery) v.findViewById(R.id.dsa_wdq);
		
		// Attached before the prefill below so that checking rbPermanent or rbCustom there also
		// sets wdq's visibility.
		rbPermanent.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{	wdq.setVisibility(isChecked ? View.GONE : View.VISIBLE);	}
		});
		wdq.setGoneQuery();
		///设置
		final boolean isSet;
		final int titleId;
		// When editing, the widgets are prefilled before the shared listener below is attached.
		// Because of that, these setChecked calls trigger neither its section switching nor its
		// duplicate-scene check, which is why the sections are shown and hidden by hand here.
		if(beanShopAct != null)
		{
			isSet = true;
			titleId = R.string.shop_act_modify;
			
			switch (beanShopAct.getType()) 
			{
			// The discount case changes no visibility and checks no button, so it keeps the dialog
			// as inflated.
			case ACT_TYPE_DISCOUNT:
				etPointDiscount.setText(MyUtils.getMoneyNum(beanShopAct.getPoint()));
				etNumDiscount.setText(MyUtils.getMoneyNum(beanShopAct.getNum()));
				break;
			case ACT_TYPE_SUB:
				vDiscount.setVisibility(View.GONE);
				vSub.setVisibility(View.VISIBLE);
				
				etPointSub.setText(MyUtils.getMoneyNum(beanShopAct.getPoint()));
				etNumSub.setText(MyUtils.getMoneyNum(beanShopAct.getNum()));
				
				rbSub.setChecked(true);
				break;
			case ACT_TYPE_SUB_PER:
				vDiscount.setVisibility(View.GONE);
				vSubPre.setVisibility(View.VISIBLE);
				
				etPointSubPre.setText(MyUtils.getMoneyNum(beanShopAct.getPoint()));
				etNumSubPre.setText(MyUtils.getMoneyNum(beanShopAct.getNum()));
				
				rbSubPre.setChecked(true);
				break;
			}
			
			showScene(beanShopAct.getPremise(), rbSceneAll, rbSceneNew);
			
			// Any end other than the permanent value is a custom range. It is loaded into wdq, and
			// checking rbCustom makes wdq visible through the rbPermanent listener.
			if(beanShopAct.getTimeEnd() != 253402271999999L)
			{
				wdq.setTimeBegin(beanShopAct.getTimeBegin());
				wdq.setTimeEnd(beanShopAct.getTimeEnd());
				rbCustom.setChecked(true);
			}
			else
				rbPermanent.setChecked(true);
		}
		else//! 是新增活动
		{
			isSet = false;
			titleId = R.string.shop_act_add;
			
			// A new activity starts as permanent with no scene checked, so confirming it does
			// nothing until a scene is chosen.
			rbPermanent.setChecked(true);
		}
		//装配该优惠点击事件
		CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() 
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				if(isChecked)
				{
					switch(buttonView.getId())
					{
					case R.id.da_rb_all:
						// A scene can be picked only if no listed activity already uses it, unless
						// this is an edit of the activity that holds it. For example, if listNew
						// holds an activity with premise 0 and the user adds a new one and checks
						// "all", hasSameSceneAct(0) shows a toast and the button is unchecked
						// again.
						if((!isSet || beanShopAct.getPremise() != DIS_PREMISE_NO) && hasSameSceneAct(DIS_PREMISE_NO))
							rbSceneAll.setChecked(false);
						break;
					case R.id.da_rb_new:
						if((!isSet || beanShopAct.getPremise() != DIS_PREMISE_NEW) && hasSameSceneAct(DIS_PREMISE_NEW))
							rbSceneNew.setChecked(false);
						break;
					case R.id.da_rb_discount:
						vSub.setVisibility(View.GONE);
						vSubPre.setVisibility(View.GONE);
						vDiscount.setVisibility(View.VISIBLE);
						break;
					case R.id.da_rb_sub_pre:
						vSub.setVisibility(View.GONE);
						vDiscount.setVisibility(View.GONE);
						vSubPre.setVisibility(View.VISIBLE);
						break;
					case R.id.da_rb_sub:
						vDiscount.setVisibility(View.GONE);
						vSubPre.setVisibility(View.GONE);
						vSub.setVisibility(View.VISIBLE);
						break;
					}
				}
			}
		};
		rbDiscount.setOnCheckedChangeListener(mOnCheckedChangeListener);
		rbSub.setOnCheckedChangeListener(mOnCheckedChangeListener);
		rbSubPre.setOnCheckedChangeListener(mOnCheckedChangeListener);
		rbSceneAll.setOnCheckedChangeListener(mOnCheckedChangeListener);
		rbSceneNew.setOnCheckedChangeListener(mOnCheckedChangeListener);
		//显示对话框
		final AlertDialog dialog = new AlertDialog.Builder(this)
		.setTitle(titleId)
		.setView(v)
		.setNegativeButton(R.string.cancel, null)
		.setPositiveButton(R.string.confirm, null)		//!先置null 事件
		.create();
		dialog.show();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{	dialog.dismiss();	}
		});
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// When editing, the fields are written into a copy carrying the entry's id; the
				// entry in listNew takes them only once the server accepts the change.
				BeanShopAct tmpAct = new BeanShopAct();
				if(isSet)
					tmpAct.setId(beanShopAct.getId());
				
				// With no scene checked, the handler returns without dismissing, so the dialog
				// stays open for the user to pick one.
				if(rbSceneAll.isChecked())
					tmpAct.setPremise(DIS_PREMISE_NO);
				else if(rbSceneNew.isChecked())
					tmpAct.setPremise(DIS_PREMISE_NEW);
				else
					return;
				
				if(rbDiscount.isChecked())
					tmpAct.set(ACT_TYPE_DISCOUNT, 
							MyUtils.getIntMoney(etNumDiscount), 
							MyUtils.getIntMoney(etPointDiscount));
				else if(rbSub.isChecked())
					tmpAct.set(ACT_TYPE_SUB, 
							MyUtils.getIntMoney(etNumSub), 
							MyUtils.getIntMoney(etPointSub));
				else
					tmpAct.set(ACT_TYPE_SUB_PER, 
							MyUtils.getIntMoney(etNumSubPre), 
							MyUtils.getIntMoney(etPointSubPre));
				
				// A permanent activity still takes its begin time from wdq, even though wdq is
				// hidden, and gets the fixed permanent end.
				if(rbPermanent.isChecked())
					tmpAct.setTime(wdq.getTimeBegin(), 253402271999999L);
				else
					tmpAct.setTime(wdq.getTimeBegin(), wdq.getTimeEnd());
				
				if(isSet)
					setAct(tmpAct);
				else
					addAct(tmpAct);
				
				dialog.dismiss();
			}
		});
	}
	
	/**
	 * Scans listNew for an activity with the given premise. On the first match it also shows the
	 * one-activity toast, so callers only need the boolean.
	 */
	private boolean hasSameSceneAct(int typed)
	{
		for(BeanShopAct beanAct : listNew)
			if(beanAct.getPremise() == typed)
			{
				toast(R.string.sa_t_one_act);
				return true;
			}
		
		return false;
	}
	
	/**
	 * A premise matching neither constant checks no button, which leaves the user to choose a
	 * scene before confirming.
	 */
	private void showScene(int typed, RadioButton rbSceneAll, RadioButton rbSceneNew)
	{
		switch (typed) 
		{
		case DIS_PREMISE_NO:
			rbSceneAll.setChecked(true);
			break;
		case DIS_PREMISE_NEW:
			rbSceneNew.setChecked(true);
			break;
		}
	}
	
	/**
	 * Appends the server's activities to listNew without clearing it first; onCreate calls it
	 * once. When ok is not 1, nothing is shown.
	 */
	private void getAct()
	{
		Map<String, Object> params = new HashMap<>();
		params.put("id", mShop.getId());
		
		String url = MyProperUtil.getUrl(this, "get_act");
		new DhNet(url, params).doGet(new NetTask(this) 
		{
			@Override
			public void doInUI(Response response, Integer transfer) 
			{
				if(BbgJSONUtil.getInt(response.jSON(), "ok", 0) == 1)
				{
					JSONArray array = JSONUtil.getJSONArray(response.jSON(), "data");	//!活动信息
					for(int i = 0; i < array.length(); i++)
						listNew.add(new BeanShopAct(JSONUtil.getJSONObjectAt(array, i)));
					adapterNow.notifyDataSetChanged();
				}
			}
		});
	}
	
	/**
	 * Posts only when isLegal holds; otherwise it shows the illegal time range toast and sends
	 * nothing.
	 */
	private void addAct(final BeanShopAct beanShopAct)
	{
		if(beanShopAct.isLegal())
		{
			Map<String, Object> map = packRqActData(beanShopAct);
			
			String url = MyProperUtil.getUrl(this, "add_act");
			new DhNet(url, MyUtils.packPostData(map)).doPost(new NetTask(this) 
			{
				@Override
				public void doInUI(Response response, Integer transfer) 
				{
					if(BbgJSONUtil.getInt(response.jSON(), "ok", 0) == 1)
					{
						// The server returns the new activity's id in "data". It is stored on the
						// bean so that later modify and delete requests can send it.
						beanShopAct.setId(JSONUtil.getLong(response.jSON(), "data"));
						listNew.add(beanShopAct);
						adapterNow.notifyDataSetChanged();
						
						showDialogSendMsgAct(beanShopAct);
					}
					else
						Toast.makeText(ActShopAct.this, JSONUtil.getString(response.jSON(), "message"), Toast.LENGTH_SHORT).show();
				}
			});
		}
		else
			toast(R.string.time_range_illegal);
	}
	
	/**
	 * Shared by add and set. point and num are nested under "tip", the same shape that
	 * BeanShopAct(JSONObject) reads back.
	 */
	private Map<String, Object> packRqActData(BeanShopAct beanShopAct)
	{
		Map<String, Object> map = new HashMap<>();
		
		map.put("fk", mShop.getId());
		map.put("type", beanShopAct.getType());
		map.put("premise", beanShopAct.getPremise());
		
		map.put("timeBegin", beanShopAct.getTimeBegin());
		map.put("timeEnd", beanShopAct.getTimeEnd());
		
		map.put("editor", AppContext.uid);
		
		Map<String, Object> mapTip = new HashMap<>();
		mapTip.put("point", beanShopAct.getPoint());
		mapTip.put("num", beanShopAct.getNum());
		
		map.put("tip", mapTip);
		
		return map;
	}
	
	/**
	 * Sends the same payload as addAct plus the id of the activity being edited, which the dialog
	 * copied from the original entry.
	 */
	private void setAct(final BeanShopAct beanShopAct)
	{
		if(beanShopAct.isLegal())
		{
			Map<String, Object> map = packRqActData(beanShopAct);
			map.put("id", beanShopAct.getId());
			
			String url = MyProperUtil.getUrl(this, "set_act");
			new DhNet(url, MyUtils.packPostData(map)).doPost(new NetTask(this) 
			{
				@Override
				public void doInUI(Response response, Integer transfer) 
				{
					if(BbgJSONUtil.getInt(response.jSON(), "ok", 0) == 1)
					{
						// The dialog edited a copy, so the saved values go into the listed entry
						// here.
						for(BeanShopAct act : listNew)
							if(act.getId().equals(beanShopAct.getId()))
							{
								act.setPremise(beanShopAct.getPremise());
								act.set(beanShopAct.getType(), beanShopAct.getNum(), beanShopAct.getPoint());
								act.setTime(beanShopAct.getTimeBegin(), beanShopAct.getTimeEnd());
							}
						adapterNow.notifyDataSetChanged();
						showDialogSendMsgAct(beanShopAct);
					}
					else
						Toast.makeText(ActShopAct.this, JSONUtil.getString(response.jSON(), "message"), Toast.LENGTH_SHORT).show();
				}
			});
		}
		else
			toast(R.string.time_range_illegal);
	}
	
	/**
	 * Runs only after the confirmation in showDialogDel. On failure the list is left unchanged and
	 * no message is shown.
	 */
	private void delAct(final BeanShopAct beanShopAct)
	{
		Map<String, Object> params = new HashMap<>();
		params.put("id", beanShopAct.getId());
		
		String url = MyProperUtil.getUrl(this, "del_act");
		new DhNet(url, MyUtils.packPostData(params)).doPost(new NetTask(this)
		{
			@Override
			public void doInUI(Response response, Integer transfer)
			{
				if(BbgJSONUtil.getInt(response.jSON(), "ok", 0) == 1)
				{
					// BeanShopAct does not override equals, so this removes the exact object taken
					// from listNew on the long press.
					listNew.remove(beanShopAct);
					adapterNow.notifyDataSetChanged();
					// Once the last activity is deleted, the top bar's right text view is made
					// visible.
					if(listNew.size() < 1)
						wtb.setVisibilityRightTv(View.VISIBLE);
				}
			}
		});
	}
	
	/**
	 * Builds the type label and hands it to MyUtils with the description and time range. For
	 * example, premise DIS_PREMISE_NEW with type ACT_TYPE_SUB gives the sa_scene_new text followed
	 * by the shop_act_type_sub text. Both subtract types share that sub label through the default
	 * branch.
	 */
	private void showDialogSendMsgAct(BeanShopAct beanShopAct)
	{
		StringBuilder sbType = new StringBuilder();
		Resources res = getResources();
		if(beanShopAct.getPremise() == DIS_PREMISE_NEW)
			sbType.append(res.getString(beanShopAct.getTypedResId()));
		
		switch(beanShopAct.getType())
		{
		case ACT_TYPE_DISCOUNT:
			sbType.append(res.getString(R.string.shop_act_type_0));
			break;
		default:
			sbType.append(res.getString(R.string.shop_act_type_sub));
			break;
		}
		
		MyUtils.showDialogSendMsgAct(
				this, 
				sbType, beanShopAct.getContent(res), 
				beanShopAct.getTimeBegin(), beanShopAct.getTimeEnd(), 
				null);
	}
}
