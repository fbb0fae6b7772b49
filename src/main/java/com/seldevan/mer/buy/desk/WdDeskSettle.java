/*
 * A panel for settling a desk's current order: it shows the desk name, the cart lines and the
 * amount due. setDesk fetches the order detail when it is not yet initialised and otherwise shows
 * the loaded detail. The two total labels are refreshed by onTotalChanged, both on display and
 * whenever AdaCart reports a change. The settle button asks for confirmation, commits the order
 * through LogicDesk, then posts the settlement. On success the desk is reset and a dialog lets the
 * user finish, which calls FgDeskMain.settleFinish.
 */
package com.seldevan.mer.buy.desk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.NetBbg;
import com.vellerix.mer.R;
import com.vellerix.mer.app.AppContext;
import com.vellerix.mer.app.MyUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

// 结账面板
public final class WdDeskSettle extends LinearLayout implements AdaCart.OnTotalChangedListener {
	/**
	 * Set by setDesk; every handler reads it, so setDesk must come first.
	 */
	private BeanDesk _desk;
	private TextView tvTitle;
	private TextView tvNeedPay;
	private TextView tvTotal;
	private ListView lvCart;
	private FgDeskMain _fgMain;
	
	public WdDeskSettle(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		View v = LayoutInflater.from(context).inflate(R.layout.desk_wd_settle, this, true);
		tvTitle = (TextView)v.findViewById(R.id.dws_title);
		tvNeedPay = (TextView)v.findViewById(R.id.dws_tv_need_pay);
		tvTotal = (TextView)v.findViewById(R.id.dws_tv_total);
		lvCart = (ListView)v.findViewById(R.id.dws_lv_cart);
		v.findViewById(R.id.dws_tv_settle).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialogSettle();
			}
		});
	}

	void setDesk(FgDeskMain fgMain, BeanDesk desk) {
		tvTitle.setText(desk.getName());
		_desk = desk;
		_fgMain = fgMain;
		setVisibility(VISIBLE);
		
		// The detail is requested only once per order; an initialised order is shown without a
		// request.
		if (desk.getOrderCur().unInited())
			rqGetOrderDetail(desk);
		else
			showOrderDetail(desk);
	}
	
	// 请求获取订单详情
	private void rqGetOrderDetail(final BeanDesk desk) {
		NetBbg.getBbgUi(new NetBbg.GetBbg() {
			@Override
			public StringBuilder urlPathAndData() {
				return new StringBuilder("desk/get_order_detail").append("?id=").append(desk.getOrderCur().getId());
			}
			
			@Override
			public void response(JSONObject jo) {
				// On failure the panel stays open with an empty cart and the totals unset.
				if (NetBbg.isSuc(jo)) {
					desk.getOrderCur().setDetail(BbgJSONUtil.getJSONObject(jo, "data"));
					showOrderDetail(desk);
				}
			}
		});
	}
	
	// 显示订单详情
	private void showOrderDetail(BeanDesk desk) {
		// Labels are filled before the adapter is set; passing this to AdaCart makes later total
		// changes rerun onTotalChanged.
		onTotalChanged();
		lvCart.setAdapter(new AdaCart(getContext(), desk.getOrderCur(), this));
	}

	@Override
	public void onTotalChanged() {
		// One total in two formats: the bare number for the amount due, and the labelled form for
		// the total line.
		tvNeedPay.setText(MyUtils.getMoneyNum(_desk.getOrderCur().getTotal()));
		tvTotal.setText(MyUtils.getMoneyWithLabel(_desk.getOrderCur().getTotal()));
	}
	
	private void showDialogSettle() {
		new AlertDialog.Builder(getContext()).setTitle(R.string.dialog_alert)
		.setMessage(R.string.desk_dm_settle).setNegativeButton(R.string.cancel, null)
		.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// rqSettle is started right after the rqCommit call returns, not from a commit
				// callback.
				LogicDesk.getIns(getContext()).rqCommit(getContext(), _desk.getOrderCur(), false);
				rqSettle();
			}
		}).create().show();
	}
	
	private void rqSettle() {
		NetBbg.postBbgUi(new NetBbg.PostBbg() {
			@Override
			public String urlPath() {
				return "desk/settle";
			}
			
			@Override
			public Map<String, Object> request() {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("id", _desk.getOrderCur().getId());
				// The amount paid is the text shown in tvNeedPay, as formatted by getMoneyNum, not
				// a value recomputed from the order.
				map.put("totalPaid", tvNeedPay.getText());
				map.put("editor", AppContext.uid);
				map.put("payMethod", 1);
				return map;
			}
			
			@Override
			public void response(JSONObject jo) {
				if (NetBbg.isSuc(jo)) {
					// The desk is reset only on success; on failure nothing is shown and the desk
					// keeps its order.
					_desk.reset();
					showDialogSettleSuc();
				}
			}
		});
	}
	
	private void showDialogSettleSuc() {
		new AlertDialog.Builder(getContext()).setTitle(R.string.dialog_alert)
		.setMessage(R.string.desk_dm_settle_suc)
		.setPositiveButton(R.string.finish, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The host is told only when the user taps finish, not when the settlement
				// succeeds.
				_fgMain.settleFinish();
			}
		}).create().show();
	}
}
