/*
 * Shows the desk table, a numeric mark field, a keyboard and two overlay widgets, wdn for opening
 * a desk and wds for settling. Table clicks pick a desk directly, while keyboard keys pick one by
 * the typed mark; either way the desk goes into _deskCur before it is opened, given goods or
 * settled. Opening positions wdn at a point clamped to _xyMax, and a confirmed open asks the
 * parent to show the goods child. Views are injected in onActivityCreated, so initTable and every
 * handler rely on that having run first. The first layout pass records wdn's own position as the
 * placement limit and then hides it.
 */
package com.seldevan.mer.buy.desk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.Toast;

import com.seldevan.common.util.NetBbg;
import com.seldevan.mer.buy.ActBuySetting;
import com.seldevan.mer.buy.ActOrder;
import com.seldevan.mer.buy.FragmentBase;
import com.seldevan.mer.buy.WdBuyKeyboard;
import com.vellerix.mer.R;
import com.vellerix.mer.app.AppContext;
import com.vellerix.mer.app.MyUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.ioc.InjectUtil;
import net.duohuo.dhroid.ioc.annotation.InjectView;

import org.json.JSONObject;

public final class FgOptShop extends Fragment {

	/**
	 * Request code checked in onActivityResult; on an OK result the table is refreshed.
	 */
	private final int RQ_DESK = 0;
	private FgDeskMain _parent;
	private List<FragmentBase> _listMode;
	@InjectView(id=R.id.dfo_wdesk)private WdDesk wdesk;
	@InjectView(id=R.id.dfo_v_mark) private View vMark;
	@InjectView(id=R.id.dfos_et_mark) private EditText etMark;
	@InjectView(id=R.id.dfos_wdn)private WdDeskNum wdn;
	@InjectView(id=R.id.dfos_wds)private WdDeskSettle wds;
	/**
	 * Left and top of wdn as first laid out, used as the upper bound when placing wdn. It stays
	 * null until that layout pass.
	 */
	private int[] _xyMax;
	
	private LogicDesk _logic;
	private BeanDesk _deskCur;
	
	/**
	 * Takes the parent's mode list so the keyboard can offer mode switches.
	 */
	FgOptShop(FgDeskMain parent) {
		super();
		_parent = parent;
		_listMode = parent.getListMode();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.desk_fg_opt_shop, container, false);
		final WdBuyKeyboard keyboard = (WdBuyKeyboard) v.findViewById(R.id.dfo_keyboard);
		// Mode keys change the parent's mode index; every other key goes to handleOnKey.
		keyboard.initKeyboard(new WdBuyKeyboard.OnKeyboardListener() {
			@Override
			public void onMode(int indexMode) {
				_parent.setModeIndex(indexMode);
			}
			@Override
			public void onKey(int primaryCode, int[] keyCodes) {
				handleOnKey(primaryCode, keyCodes);
			}
		},R.xml.keyboard_buy_desk, _listMode);
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Fills the @InjectView fields, which are null before this, so it must precede initTable.
		InjectUtil.inject(this);
		_logic = LogicDesk.getIns(getContext());
		initTable();
	}
	
	private void initTable()
	{
		MyUtils.unshowKeyboard(etMark);
		etMark.requestFocus();
		
		wdesk.setOnOptItemClickListener(new WdDesk.OnOptItemClickListener() {
			@Override
			public void clickOpen(BeanDesk desk, int[] xy) {
				// Each click stores the desk first, because openDesk, showFgGoods and settle work
				// on _deskCur.
				_deskCur = desk;
				openDesk(desk, xy);
			}
			
			@Override
			public void clickAddGoods(BeanDesk desk) {
				_deskCur = desk;
				showFgGoods();
			}
			
			@Override
			public void clickSettle(BeanDesk desk) {
				_deskCur = desk;
				settle();
			}
		});
		
		// Runs once: it reads wdn's laid-out position as the limit, then hides wdn until a desk is
		// opened.
		wdn.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				wdn.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				_xyMax = new int[]{wdn.getLeft(), wdn.getTop()};
				wdn.setVisibility(View.GONE);
			}
		});
		vMark.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				vMark.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				// Also hands the top of vMark to the table as its vertical limit.
				_xyMax = new int[]{wdn.getLeft(), wdn.getTop()};
				wdesk.setYMax(vMark.getTop());
			}
		});
		// After wdn opens a desk, the table is refreshed and the parent switches to goods for
		// _deskCur.
		wdn.setOnOpenListener(new WdDeskNum.OnOpenListener() {
			@Override
			public void open(BeanDesk desk) {
				wdesk.notifyDataSetChanged();
				_parent.showFgGoods(_deskCur);
			}
		});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == Activity.RESULT_OK)
		{
			switch(requestCode){
			case RQ_DESK:
				wdesk.notifyDataSetChanged();
				break;
			}
		}
	}
	
	/**
	 * Consumes back only while the settle widget is visible, hiding it and refreshing the table.
	 */
	boolean onBackPress() {
		if(wds.getVisibility() == View.VISIBLE)
		{
			wds.setVisibility(View.GONE);
			wdesk.notifyDataSetChanged();
			return true;
		}
		return false;
	}
	
	void reback()
	{
		etMark.requestFocus();
		wdesk.notifyDataSetChanged();
	}
	
	/**
	 * Codes not listed are ignored.
	 */
	private void handleOnKey(final int primaryCode, final int[] keyCodes) {
		switch (primaryCode) {
		case WdBuyKeyboard.CODE_SET: // settings
			startActivity(new Intent(getContext(), ActBuySetting.class));
			break;
		case WdBuyKeyboard.CODE_DESK_ADD_GOODS: // add goods
		case WdBuyKeyboard.CODE_DESK_OPEN: // open desk
		case WdBuyKeyboard.CODE_DESK_QUEUE: // queue
			switchFg(primaryCode);
			break;
		case WdBuyKeyboard.CODE_DESK_SETTLE: // settle
			if(findDeskByMark())
				settle();
			break;
		case WdBuyKeyboard.CODE_ORDER: // orders
			startActivity(new Intent(getContext(), ActOrder.class));
			break;
		}
	}
	
	private void switchFg(int code)
	{
		switch(code){
		
		case WdBuyKeyboard.CODE_DESK_ADD_GOODS:
			if(findDeskByMark())
				showFgGoods();
			break;
		case WdBuyKeyboard.CODE_DESK_OPEN:
			if(!findDeskByMark()) 
				return;
			
			// An already open desk asks before reopening; otherwise wdn appears at _xyMax, the
			// position recorded at layout.
			if(_deskCur.isOpen())
				showDialogOpenAgain(_xyMax);
			else
				showWdn(_xyMax);
			break;
			
		case WdBuyKeyboard.CODE_DESK_QUEUE:
			showQueue();
			break;
		}
	}
	
	private void showFgGoods()
	{
		// Goods can be added only to an open desk. Otherwise a dialog offers to open it at _xyMax.
		if(_deskCur.isOpen()){
			_parent.showFgGoods(_deskCur);
		}else{
			// 提示用户打开
			new AlertDialog.Builder(getContext())
					.setTitle(R.string.dialog_alert)
					.setMessage(R.string.desk_dm_add_goods)
					.setNegativeButton(R.string.cancel, null)
					.setPositiveButton(R.string.desk_open, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							openDesk(_deskCur, _xyMax);
						}
					}).create().show();
		}
	}
	
	private void showQueue()
	{
		log("CODE_DESK_QUEUE");
	}
	
	private void settle()
	{
		wds.setDesk(_parent, _deskCur);
	}
	
	/**
	 * Empty text shows a toast and returns false. Otherwise the text goes through Integer.parseInt
	 * and the desks are scanned in order. The first desk with that mark becomes _deskCur and the
	 * field is cleared; with no match it shows a toast and returns false.
	 */
	private boolean findDeskByMark()
	{
		String sMark = etMark.getText().toString();
		if(sMark.length() == 0){
			toast(R.string.desk_t_mark_null);
			return false;
		}
		int mark = Integer.parseInt(sMark);
		for(BeanDesk desk : _logic.getDesks())
		{
			if(desk.getMark() == mark)
			{
				_deskCur = desk;
				etMark.setText("");
				return true;
			}
		}
		toast(R.string.desk_t_mark_unexist);
		return false;
	}
	
	/**
	 * Clamps each coordinate to _xyMax by writing into the caller's array. For example, a click at
	 * (900, 300) with _xyMax (600, 400) becomes (600, 300).
	 */
	private void openDesk(BeanDesk desk, int[] xy)
	{
		_deskCur = desk;
		if(xy[0] > _xyMax[0])
			xy[0] = _xyMax[0];
		if(xy[1] > _xyMax[1])
			xy[1] = _xyMax[1];
		if(desk.isOpen())
			showDialogOpenAgain(xy);
		else
			showWdn(xy);
	}
	
	/**
	 * The positive button only dismisses the dialog. The negative one closes the desk and then
	 * shows wdn at the same point.
	 */
	private void showDialogOpenAgain(final int[] xy)
	{
		new AlertDialog.Builder(getContext())
		.setTitle(R.string.dialog_alert)
		.setMessage(R.string.desk_dm_open_again)
		.setPositiveButton(R.string.desk_dbt_choose_other, null)
		.setNegativeButton(R.string.desk_dbt_close_then_open, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The close request is asynchronous and its response is ignored, so wdn appears
				// without waiting for it.
				rqCloseDesk();
				showWdn(xy);
			}
		}).create().show();
	}
	
	/**
	 * Posts the current order id of _deskCur and the user id to desk/close_desk.
	 */
	private void rqCloseDesk()
	{
		NetBbg.postBbgUi(new NetBbg.PostBbg() {
			@Override
			public void response(JSONObject resp) {
				
			}
			@Override
			public String urlPath() {
				return "desk/close_desk";
			}
			@Override
			public Map<String, Object> request() {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("id", _deskCur.getOrderCur().getId());
				map.put("editor", AppContext.uid);
				return map;
			}
		});
	}
	
	@SuppressLint("NewApi")
	private void showWdn(int[] xy)
	{
		wdn.setX(xy[0]);
		wdn.setY(xy[1]);
		wdn.setZ(10.0F);
		wdn.setVisibility(View.VISIBLE);
		wdn.showDesk(_deskCur);
	}

	private void toast(int resid)
	{
		Toast.makeText(getContext(), resid, Toast.LENGTH_SHORT).show();
	}
	
	private void log(String log)
	{
		Log.d("FgOptShop", log);
	}
}
