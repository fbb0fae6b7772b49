/*
 * Screen for adding a goods item or editing one from LogicCk's goods list, chosen by the list
 * index passed as extra "A". Saving checks the fields, then posts to ck/addGoods or ck/setGoods
 * with the same base fields. Only on a successful reply is the shared list changed: a new item
 * goes to the front, or the edited item is updated in place. The screen then sets RESULT_OK and
 * asks whether to continue or close.
 */
package com.seldevan.supply.ck;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.NetBbg;
import com.seldevan.common.widget.WdTopBar;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.widget.WgInput;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.ioc.annotation.InjectView;

import org.json.JSONObject;

public final class GoodsActCk extends BaseAct
{
	@InjectView(id = R.id.cga)
	private View vWhole;
	@InjectView(id = R.id.cga_wtb)
	private WdTopBar wtb;
	@InjectView(id = R.id.cga_wi_name)
	private WgInput wiName;
	@InjectView(id = R.id.cga_wi_abs)
	private WgInput wiAbs;
	@InjectView(id = R.id.cgs_sv)
	private ScrollView sv;
	@InjectView(id = R.id.cga_et_price)
	private EditText etPrice;
	@InjectView(id = R.id.cga_et_unit)
	private EditText etUnit;
	@InjectView(click = "onClickCallback", id = R.id.ga_bt_save)
	private Button btSave;
	/**
	 * The item being edited, or null when adding; this is what picks add over set on save.
	 */
	private GoodsDO _goods;
	private AlphaAnimation mHideAnimation = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ck_goods_act);

		// A missing extra or a value below 0 means add mode; otherwise the value is an index into
		// LogicCk's goods list.
		int posi = getIntent().getIntExtra("A", -1);
		if (posi < 0)
			wtb.setText(R.string.title_goods_add);
		else
		{
			wtb.setText(R.string.ag_dialog_set);
			GoodsDO goods = _goods = LogicCk.getIns().getGoodses().get(posi);

			wiName.setText(goods.getName());
			wiAbs.setText(goods.getAbs());
			etPrice.setText(MyUtils.getMoneyNum(goods.getPrice()));
			etUnit.setText(goods.getUnit());
		}
	}

	//点击保存
	public void onClickCallback(View v)
	{
		clickSave();
	}

	//----------保存数据----------
	private void clickSave()
	{
		String name = wiName.getText();
		// Checks run in order: name, duplicate name, price, unit. The first failure shows a
		// message and stops the save.
		if (name == null)
			MyUtils.showToastNull(this, R.string.goods_detail_name);
		else if (isExistName(name))
			toast(R.string.ag_t_name_exist);
		else
		{
			String price = etPrice.getText().toString();
			if (price.length() == 0)
				MyUtils.showToastNull(this, R.string.goods_detail_price);
			else
			{
				// Converted to the integer form GoodsDO stores; in edit mode the form shows it
				// back through getMoneyNum.
				int priceValue = MyUtils.getIntMoney(price);
				//单位
				String unit = etUnit.getText().toString().trim();
				if (unit.length() == 0)
					MyUtils.showToastNull(this, R.string.goods_unit);
				else
				{
					//描述
					String abs = wiAbs.getText();
					if (_goods == null)
						rqAddGoods(name, priceValue, unit, abs);
					else
						rqSetGoods(name, priceValue, unit, abs);
				}
			}
		}
	}

	private boolean isExistName(String name)
	{
		List<GoodsDO> goodses = LogicCk.getIns().getGoodses();
		int len = goodses.size();
		// Only the first item with this name decides. Editing "Tea" while keeping the name finds
		// _goods itself and returns false, while adding another "Tea" returns true.
		for (int i = 0; i < len; i++)
			if (goodses.get(i).getName().equals(name))
				return goodses.get(i) != _goods;
		return false;
	}

	private void rqAddGoods(final String name, final int price, final String unit, final String abs)
	{
		NetBbg.PostBbg postBbg = new NetBbg.PostBbg()
		{
			@Override
			public void response(JSONObject res)
			{
				if (NetBbg.isSuc(res))
				{
					// Inserted at the front with the id the server returns in data (0 if absent);
					// RESULT_OK tells the caller the list changed.
					LogicCk.getIns().getGoodses().add(0, new GoodsDO(BbgJSONUtil.getLong(res, "data", 0), name, price, unit, abs));
					setResult(RESULT_OK);
					showDialogAddSuc();
				}
			}

			@Override
			public String urlPath()
			{
				return "ck/addGoods";
			}

			@Override
			public Map<String, Object> request()
			{
				Map<String, Object> rqMap = getRqMap(name, price, unit, abs);
				rqMap.put("fk", ShopBean.getIns().getId());
				return rqMap;
			}
		};
		NetBbg.postBbgUi(postBbg);
	}

	private void rqSetGoods(final String name, final int price, final String unit, final String abs)
	{
		NetBbg.PostBbg postBbg = new NetBbg.PostBbg()
		{
			@Override
			public void response(JSONObject res)
			{
				if (NetBbg.isSuc(res))
				{
					// The local item is changed only after the server confirms.
					_goods.set(name, price, unit, abs);
					setResult(RESULT_OK);
					showDialogSetSuc();
				}
			}

			@Override
			public String urlPath()
			{
				return "ck/setGoods";
			}

			@Override
			public Map<String, Object> request()
			{
				Map<String, Object> rqMap = getRqMap(name, price, unit, abs);
				rqMap.put("id", _goods.getId());
				return rqMap;
			}
		};
		NetBbg.postBbgUi(postBbg);
	}

	/**
	 * Holds the fields shared by add and set: add also puts the shop id as fk, and set puts the
	 * item id as id.
	 */
	private Map<String, Object> getRqMap(final String name, final int price, final String unit, final String abs)
	{
		Map<String, Object> rqMap = new HashMap<String, Object>();
		rqMap.put("price", price);
		rqMap.put("name", name);
		rqMap.put("unit", unit);
		rqMap.put("abs", abs);
		return rqMap;
	}

	//----------弹出对话框----------
	//新增后，是否继续添加
	private void showDialogAddSuc()
	{
		// The negative button closes the screen; the positive one clears the form for another
		// item.
		new AlertDialog.Builder(this).setTitle(R.string.dialog_alert).setMessage(R.string.goods_detail_d_add).setNegativeButton(R.string.dt_add_neg, new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				finish();
			}
		}).setPositiveButton(R.string.goods_detail_d_add_pos, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				reset();
			}
		}).create().show();
	}

	//修改后，是否继续修改
	private void showDialogSetSuc()
	{
		// The negative button keeps editing, with a flash as feedback; the positive one closes the
		// screen.
		new AlertDialog.Builder(this).setTitle(R.string.dialog_alert).setMessage(R.string.goods_detail_d_modify).setNegativeButton(R.string.goods_detail_dt_modify, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				flash();
			}
		}).setPositiveButton(R.string.goods_detail_dt_finish, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				finish();
			}
		}).create().show();
	}

	//----------动画----------
	private void flash()
	{
		// Any running animation is cancelled first, so repeated flashes start fresh.
		if (mHideAnimation != null)
			mHideAnimation.cancel();
		mHideAnimation = new AlphaAnimation(1.0F, 0.0F);
		mHideAnimation.setDuration(200L);
		mHideAnimation.setFillAfter(true);
		vWhole.startAnimation(mHideAnimation);
		mHideAnimation = new AlphaAnimation(0.0F, 1.0F);
		mHideAnimation.setDuration(100L);
		mHideAnimation.setFillAfter(true);
		vWhole.startAnimation(mHideAnimation);
		// Scrolls back to the top of the form.
		sv.smoothScrollTo(0, 0);
	}

	private void reset()
	{
		// Unit is left as typed, so items added one after another keep the same unit.
		wiName.setText("");
		wiAbs.setText("");
		etPrice.setText("");
	}
}
