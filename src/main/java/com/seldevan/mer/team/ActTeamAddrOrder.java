/*
 * Shows the orders of one address of one team, chosen by two index extras, in a list backed by
 * AdapterOrderTeam, with the title built from the team and address names. The status extra is
 * handed to the adapter and reused as the previous status when an order is cancelled. A confirmed
 * cancel posts a status change and, on ok == 1, removes the order from the shared list and reports
 * RESULT_OK once the list is empty.
 */
package com.seldevan.mer.team;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.Toast;

import com.seldevan.common.activity.BaseActLv;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.cons.OrderStatusNew;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.utils.MyProperUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;

public final class ActTeamAddrOrder extends BaseActLv {

	/**
	 * Intent extra keys: team index in the shop's team list, address index among that team's
	 * addresses with orders, and the order status shown; missing indexes default to 0.
	 */
	static final String INTENT_NAME_POSI_TEAM = "A";
	static final String INTENT_NAME_POSI_ADDR = "B";
	static final String INTENT_NAME_STATUS = "C";
	
	private ShopBean _shop = ShopBean.getIns();

	private AdapterOrderTeam _adapter;
	
	private List<BeanItemOrder> _listOrder;
	
	@Override
	protected void init() {
		final BeanTeam team = _shop.getTeamList().get(getIntent().getIntExtra(INTENT_NAME_POSI_TEAM, 0));
		// The address index refers to getAddrHasOrder(), not to the team's full address list.
		final BeanTeamAddr addr = team.getAddrHasOrder().get(getIntent().getIntExtra(INTENT_NAME_POSI_ADDR, 0));
		
		// String.valueOf turns a null team name into the text "null" instead of throwing.
		wtb.setText(new StringBuilder(String.valueOf(team.getName())).append(" ").append(addr.getName()).toString());
		
		_listOrder = addr.getListOrder();	
		// The adapter shares _listOrder, which is the same list returned by addr.getListOrder(). Its
		// long-press menu moves an order from the status this screen shows; no other list takes it.
		_adapter = new AdapterOrderTeam(this, _listOrder, team.getName(), getIntent().getIntExtra(INTENT_NAME_STATUS, OrderStatusNew.ORDER_STATUS_COUR_GOODS), null, null);
		
		lv.setAdapter(_adapter);
		
	}
	
	private void showDialogOpt(final int posi) {
		new AlertDialog.Builder(this)
		.setPositiveButton(com.seldevan.common.R.string.tel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				MyUtils.call(ActTeamAddrOrder.this, _listOrder.get(posi).getTel());
			}
		})
		.setNegativeButton(R.string.order_opt_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				showDialogCancelConfirm(posi);
			}
		})
		.create()
		.show();
	}
	
	/**
	 * Confirmation for cancelling the order at position; its other button calls the customer
	 * instead.
	 */
	private void showDialogCancelConfirm(final int position) {
		new AlertDialog.Builder(this)
		.setTitle(R.string.dialog_alert)
		.setMessage(R.string.at_dm_cancel)
		.setNegativeButton(R.string.dt_call, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				MyUtils.call(ActTeamAddrOrder.this, _listOrder.get(position).getTel());
			}
		})
		.setPositiveButton(R.string.confirm,new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				rqCancelOrder(position);
			}
		})
		.create().show();
	}
	
	//取消
	private void rqCancelOrder(final int posi) {
		
		// The order is read by position when the request is built; the reply handler removes by
		// that same index.
		BeanItemOrder order = _listOrder.get(posi);
		
		Map<String, Object> map = new HashMap<String, Object>();
		
		map.put("id", order.getId());
		map.put("statusPre", getIntent().getIntExtra(INTENT_NAME_STATUS, OrderStatusNew.ORDER_STATUS_COUR_GOODS));// 21是默认值
		// statusPre is the status this screen was opened with, status is the cancelled state, and
		// rqType and editor come from the shop.
		map.put("status", OrderStatusNew.ORDER_STATUS_CANCEL_SECCESS);
		map.put("rqType", _shop.getOrderType());
		map.put("editor", _shop.getUid());
		
		String url = MyProperUtil.getUrl(this, "set_status");
		
		new DhNet(url, MyUtils.packPostData(map)).doPost(new NetTask(this) {
			
			@Override
			public void doInUI(Response response, Integer transfer) {
				
				if(BbgJSONUtil.getInt(response.jSON(), "ok", 0) == 1) { 
					
					// RESULT_OK is set only when this removal leaves no orders, so the caller
					// hears of it once the address is emptied.
					_listOrder.remove(posi);
					_adapter.notifyDataSetChanged();
					Toast.makeText(ActTeamAddrOrder.this, R.string.order_details_t_order_cancel_suc, Toast.LENGTH_SHORT).show();
					
					if (_listOrder.isEmpty()) {
						Log.i("ActTeamAddrOrder", "95");
						setResult(Activity.RESULT_OK);
					}
				}
			}
		});
		
	}
	
}
