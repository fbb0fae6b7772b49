/*
 * Binds a list of BeanOrgBuy rows to item_org_buy views and turns taps on a row's buttons into
 * dialogs, network requests and activity launches. getView picks one of three panels by the row's
 * cooperation status and attaches a per-row MyOnClickListener. That listener dispatches by view id
 * to the review, charge, settle, contact and navigation flows. When the server replies
 * successfully, the code changes the BeanOrgBuy held in _listOrgBuy in place and then calls
 * notifyDataSetChanged, so the list redraws from the changed bean without a reload.
 */
package com.seldevan.mer.shop.orgBuy;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.cons.ICoopStatus;
import com.seldevan.cons.PayMethod;
import com.seldevan.mer.hr.BeanWorker;
import com.vellerix.mer.R;
import com.vellerix.mer.app.AppContext;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.utils.MyProperUtil;
import com.vellerix.mer.widget.DPayMethodOffline;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;

import org.json.JSONObject;

final class AdapterOrgBuy extends BaseAdapter implements 
														ICoopStatus,
														PayMethod {

	/**
	 * Intent extra key under which gotoAct passes the row's position in _listOrgBuy, not the bean
	 * itself, to the launched activity.
	 */
	static final String INTENT_EXTRA="A";
	
	/**
	 * The caller's list is kept by reference, so the status and balance changes made here are
	 * visible to whoever else holds the same list.
	 */
	private List<BeanOrgBuy> _listOrgBuy;
	
	private LayoutInflater _inflater;
	
	private Context _context;
	/**
	 * Cached so the dialog builders can fetch strings without looking the resources up on every
	 * call.
	 */
	private Resources _resources;
	
	AdapterOrgBuy(
			Context mContext
			,List<BeanOrgBuy> listOrgBuy
			) {
		_context=mContext;
		_inflater = LayoutInflater.from(mContext);
		_resources=_context.getResources();
		_listOrgBuy=listOrgBuy;
	}

	@Override
	public int getCount() {
		return _listOrgBuy.size();
	}

	@Override
	public Object getItem(int position) {
		return _listOrgBuy.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	@SuppressLint("InflateParams")
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A recycled row already carries its ViewHolder as its tag, so the findViewById lookups
		// run once per inflated view rather than on every bind.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = _inflater.inflate(R.layout.item_org_buy, null);
			holder.tvName = (TextView)convertView.findViewById(R.id.iob_tv_name);
			holder.btAgree = (TextView) convertView.findViewById(R.id.iob_bt_agree);
			holder.btDisagree = (TextView) convertView.findViewById(R.id.iob_bt_disagree);
			holder.btCharge = (TextView) convertView.findViewById(R.id.iob_bt_charge);
			holder.btSettle = (TextView) convertView.findViewById(R.id.iob_bt_settle);
			holder.btTel = (TextView) convertView.findViewById(R.id.iob_bt_tel);
			holder.btOrder = (TextView) convertView.findViewById(R.id.iob_bt_order);
			holder.btBill = (TextView) convertView.findViewById(R.id.iob_bt_bill);
			holder.btWorker = (TextView) convertView.findViewById(R.id.iob_bt_worker);
			holder.tvTotal = (TextView) convertView.findViewById(R.id.iob_wm);
			holder.vCheck = convertView.findViewById(R.id.iob_v_check);
			holder.vNormal = convertView.findViewById(R.id.iob_v_normal);
			holder.vDisagree = convertView.findViewById(R.id.iob_tv_disagree);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		BeanOrgBuy orgBuy=_listOrgBuy.get(position);
		holder.tvName.setText(orgBuy.getName());
		
		// A new listener on each bind captures this position and its bean, so a tap acts on the
		// row as it was when it was last bound.
		MyOnClickListener onClickListener = new MyOnClickListener(position);
		holder.btTel.setOnClickListener(onClickListener);
		
		switch (orgBuy.getStatus()) {
		
			case COOP_STATUS_NORMAL: // 已入驻
				setVisible(holder.vNormal, holder.vCheck, holder.vDisagree);
				
				holder.tvTotal.setText(MyUtils.getMoneyWithLabel(orgBuy.getTotal()));
				holder.tvTotal.setVisibility(View.VISIBLE);
				// The sign of the balance picks the settle button: for example -300 shows
				// sob_settle, +300 shows sob_refund, and 0 hides it; MyOnClickListener checks the
				// same sign again on tap.
				if (orgBuy.getTotal()<0) {
					holder.btSettle.setText(R.string.sob_settle);
					holder.btSettle.setVisibility(View.VISIBLE);
				} else if (orgBuy.getTotal()>0) {
					holder.btSettle.setText(R.string.sob_refund);
					holder.btSettle.setVisibility(View.VISIBLE);
				} else {
					holder.btSettle.setVisibility(View.GONE);
				}
				
				holder.btSettle.setOnClickListener(onClickListener);
				holder.btCharge.setOnClickListener(onClickListener);
				holder.btBill.setOnClickListener(onClickListener);
				holder.btOrder.setOnClickListener(onClickListener);
				holder.btWorker.setOnClickListener(onClickListener);
				break;
			case COOP_STATUS_APPLY: // 待迁入
				holder.tvTotal.setVisibility(View.GONE);
				// A pending row shows only the agree/disagree panel and hides the balance.
				setVisible(holder.vCheck, holder.vNormal, holder.vDisagree);
				holder.btAgree.setOnClickListener(onClickListener);
				holder.btDisagree.setOnClickListener(onClickListener);
				break;
			case COOP_STATUS_DISAGREE: // 已拒绝
				holder.tvTotal.setVisibility(View.GONE);
				setVisible(holder.vDisagree, holder.vCheck, holder.vNormal);
				break;
		}
		convertView.setOnClickListener(onClickListener);
		return convertView;
		
	}
	
	/**
	 * Shows exactly one of three mutually exclusive panels and hides the other two.
	 */
	private void setVisible(View visible, View gone1, View gone2) {
		visible.setVisibility(View.VISIBLE);
		gone1.setVisibility(View.GONE);
		gone2.setVisibility(View.GONE);
	}
	
	/**
	 * Starts cls with the list index under INTENT_EXTRA, so the target activity looks up the bean
	 * by position.
	 */
	private void gotoAct(Class<?> cls, final int posi) {
		Intent intent = new Intent(_context, cls);
		intent.putExtra(INTENT_EXTRA, posi);
		_context.startActivity(intent);
	}
	
	/**
	 * Both branches use the same title and only the message prefix differs. Confirming sends
	 * COOP_STATUS_NORMAL for agree or COOP_STATUS_DISAGREE for disagree.
	 */
	private void showDialogCheck(final BeanOrgBuy orgBuy, final boolean isAgree) {
		String title;
		String content;
		if (isAgree) {
			title=_resources.getString(R.string.dialog_alert);
			content=_resources.getString(R.string.sob_dm_agree1)+orgBuy.getName()+
					_resources.getString(R.string.sob_dm_check2);
		} else {
			title=_resources.getString(R.string.dialog_alert);
			content=_resources.getString(R.string.sob_dm_disagree1)+orgBuy.getName()+
					_resources.getString(R.string.sob_dm_check2);
		}
		
		new AlertDialog.Builder(_context)
		.setTitle(title)
		.setMessage(content)
		.setNegativeButton(R.string.cancel, null)
		.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				rqSetStatusOrgBuyCoop(orgBuy, (isAgree)? COOP_STATUS_NORMAL: COOP_STATUS_DISAGREE);
			}
		})
		.create().show();
	}
	
	private void showDialogSettle(final BeanOrgBuy orgBuy) {
		new AlertDialog.Builder(_context)
			.setTitle(R.string.dialog_alert)
			.setMessage(R.string.sob_dm_settle)
			.setNegativeButton(R.string.cancel, null)
			.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Negates the owed balance so that the charge clears it. For example, a total
					// of -500 gives 500, and once rqCharge succeeds, BeanOrgBuy.charge adds 500 to
					// reach 0.
					int total = 0 - orgBuy.getTotal();
					showDialogPayMethod(orgBuy, total);
				}
			})
			.create().show();
	}
	
	private void showDialogPayMethod(final BeanOrgBuy orgBuy, final int total) {
		new DPayMethodOffline(_context, new DPayMethodOffline.OnPayMethodChecked() {

			@Override
			public void onPayMethodChecked(int payMethod) {
				// The picked method is combined with PAYMETHOD_OFFLINE by bitwise OR, so every
				// charge started from this adapter carries that bit along with the chosen method.
				rqCharge(orgBuy, total, payMethod | PAYMETHOD_OFFLINE);
			}
		});
	}
	
	@SuppressLint("InflateParams")
	private void showDialogCharge(final BeanOrgBuy orgBuy) {
		LayoutInflater inflater = LayoutInflater.from(_context);
		View vEt = inflater.inflate(R.layout.dialog_et, null);
		final EditText etCharge= (EditText) vEt.findViewById(R.id.det);
		// A plain number input accepts digits only, so the typed amount cannot carry a minus sign;
		// MyUtils.getIntMoney turns the text into the int amount.
		etCharge.setInputType(InputType.TYPE_CLASS_NUMBER);
		new AlertDialog.Builder(_context)
			.setTitle(R.string.sob_dt_charge)
			.setView(vEt)
			.setNegativeButton(R.string.cancel, null)
			.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					int total = MyUtils.getIntMoney(etCharge);
					showDialogPayMethod(orgBuy, total);
				}
			})
			.create().show();
	}
	
	private void showDialogRefund(final BeanOrgBuy orgBuy) {
		Toast.makeText(_context, "该功能尚未支持，如有需要，请联系示例商城！", Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Sends the new cooperation status keyed by sobid, with the current user as editor, as packed
	 * POST data.
	 */
	private void rqSetStatusOrgBuyCoop(final BeanOrgBuy orgBuy, final int status) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", orgBuy.getSobid());
		map.put("status", status);
		map.put("editor", AppContext.uid);
		String url = MyProperUtil.getUrl(_context, "set_status_org_buy_coop");
		DhNet dhNet = new DhNet(url, MyUtils.packPostData(map));
		dhNet.doPost(new NetTask(_context) {
			
			@Override
			public void doInUI(Response response, Integer transfer) {
				JSONObject jo = response.jSON();
				// The status is applied locally only when the reply code is 632. Any other reply
				// leaves the bean and the list unchanged. Redrawing moves the row into the panel
				// for its new status.
				if (BbgJSONUtil.getInt(jo, "code", 0) == 632) {
					orgBuy.setStatus(status);
					notifyDataSetChanged();
				}
			}
		});
	}
	
	/**
	 * Posts a charge against the sobid. The payMethod passed in already includes the offline bit
	 * from showDialogPayMethod.
	 */
	private void rqCharge(final BeanOrgBuy orgBuy, final int total, final int payMethod) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("fk", orgBuy.getSobid());
		map.put("total", total);
		map.put("payMethod", payMethod);
		map.put("uid", AppContext.uid);
		String url = MyProperUtil.getUrl(_context, "charge");
		DhNet dhNet = new DhNet(url, MyUtils.packPostData(map));
		dhNet.doPost(new NetTask(_context) {
			
			@Override
			public void doInUI(Response response, Integer transfer) {
				JSONObject jo = response.jSON();
				// Only a reply with ok equal to 1 updates the local balance and any loaded bill
				// list, then redraws and confirms with a toast; otherwise nothing changes.
				if (BbgJSONUtil.getInt(jo, "ok", 0) == 1) {
					orgBuy.charge(total, payMethod);
					notifyDataSetChanged();
					Toast.makeText(_context, R.string.sob_t_charge_suc, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	/**
	 * The contact is cached on the bean: the first tap fetches it from the server, and later taps
	 * show the stored worker directly.
	 */
	private void clickTelCap(final BeanOrgBuy orgBuy) {
		BeanWorker worker=orgBuy.getCap();
		if (worker==null) {
			rqGetOrgBuyCap(orgBuy);
		} else {
			showDialogCap(orgBuy, worker);
		}
	}
	
	private void rqGetOrgBuyCap(final BeanOrgBuy orgBuy) {
		Map<String, Object> map = new HashMap<String, Object>();
		// This lookup is keyed by did, not sobid, and sends a plain GET map without packPostData.
		map.put("id", orgBuy.getDid());
		String url = MyProperUtil.getUrl(_context, "get_org_buy_cap");
		DhNet dhNet = new DhNet(url, map);
		dhNet.doGet(new NetTask(_context) {
			
			@Override
			public void doInUI(Response response, Integer transfer) {
				JSONObject jo = response.jSON();
				// Only reply code 639 caches the returned worker through setCap and opens the
				// dialog; any other reply shows nothing.
				if (BbgJSONUtil.getInt(jo, "code", 0) == 639) {
					BeanWorker worker = new BeanWorker(BbgJSONUtil.getJSONObject(jo, "data"));
					orgBuy.setCap(worker);
					showDialogCap(orgBuy, worker);
				}
			}
		});
	}
	
	private void showDialogCap(final BeanOrgBuy orgBuy, final BeanWorker worker) {
		StringBuilder sbMsg = new StringBuilder();
		// The message reads as name, then " - ", then phone; the positive button places a call to
		// that phone.
		sbMsg.append(worker.getName()).append(" - ").append(worker.getTel());
		new AlertDialog.Builder(_context)
			.setTitle(orgBuy.getName())
			.setMessage(sbMsg)
			.setNegativeButton(R.string.cancel, null)
			.setPositiveButton(R.string.dt_call, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					MyUtils.call(_context, worker.getTel());
				}
			})
			.create().show();
	}
	
	/**
	 * Holds one row's position and bean so that every clickable view in that row can share one
	 * handler.
	 */
	private class MyOnClickListener implements View.OnClickListener {
		
		int _posi;
		BeanOrgBuy _orgBuy;
		
		MyOnClickListener(int posi) {
			_posi=posi;
			_orgBuy =_listOrgBuy.get(posi);
		}
		
		@Override
		public void onClick(View v) {
			// Dispatches by the tapped view's id; any id not listed here does nothing.
			switch (v.getId()) {
			case R.id.iob_bt_agree:
				showDialogCheck(_orgBuy, true);
				break;
			case R.id.iob_bt_disagree:
				showDialogCheck(_orgBuy, false);
				break;
			case R.id.iob_bt_settle:
				// The balance sign is checked again at tap time: a negative balance opens the
				// settle flow, a positive one the refund path, and zero does nothing.
				if (_orgBuy.getTotal()<0) {
					showDialogSettle(_orgBuy);
				} else if (_orgBuy.getTotal()>0){
					showDialogRefund(_orgBuy);
				}
				break;
			case R.id.iob_bt_charge:
				showDialogCharge(_orgBuy);
				break;
			case R.id.iob_bt_bill:
				gotoAct(ActBill.class, _posi);
				break;
			case R.id.iob_bt_order:
				gotoAct(ActOrder.class, _posi);
				break;
			case R.id.iob_bt_worker:
				gotoAct(ActWorker.class, _posi);
				break;
			case R.id.iob_bt_tel:
				clickTelCap(_orgBuy);
				break;
			}
		}
	}
	

	
	/**
	 * Caches the row's child views; vCheck, vNormal and vDisagree are the three status panels that
	 * setVisible switches between.
	 */
	private class ViewHolder {
		TextView tvName;
		TextView btAgree;
		TextView btDisagree;
		TextView btCharge;
		TextView btSettle;
		TextView btTel;
		TextView btOrder;
		TextView btBill;
		TextView btWorker;
		TextView tvTotal;
		
		View vCheck;
		View vNormal;
		View vDisagree;
	}

}
