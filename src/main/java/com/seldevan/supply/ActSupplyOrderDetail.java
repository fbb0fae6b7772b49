/*
 * Shows the detail screen of one supply order, which is handed in through the static setOrder
 * before the activity starts. onCreate fills the header from list-level data at once, then either
 * renders goods, pictures and certificate state directly or requests the detail from the server
 * and renders it when a successful reply arrives. The title bar offers a replenish request, and
 * goods rows allow editing the signed quantity only while the order is at the goods-received
 * status. Each successful server change sets RESULT_OK so the calling screen knows to reload.
 */
package com.seldevan.supply;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.pic.AdapterPicPub;
import com.seldevan.common.pic.WdPicPreview;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.CallbackBbg;
import com.seldevan.common.util.NetBbg;
import com.seldevan.common.widget.WdTel;
import com.seldevan.common.widget.WdTopBar;
import com.seldevan.cons.OrderStatusNew;
import com.seldevan.supply.stock.LogicReplenish;
import com.seldevan.ws.basic.goods.AdapterProdDay;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.ioc.annotation.InjectView;

import org.json.JSONObject;

public final class ActSupplyOrderDetail extends BaseAct
{
	static final String INTENT_NAME_TITLE = "a";
	public static final String EXTRA_SELLER_ID="sellerId";
	public static final String EXTRA_APPLY_REPLENISH="applyReplenish";
	/**
	 * Static order shared by every method and by the goods adapter; setOrder must run before the
	 * activity is created, otherwise onCreate dereferences null on its first use.
	 */
	private static SupplyOrderDO _order;
	static void setOrder(final SupplyOrderDO order)
	{
		_order = order;
	}

	@InjectView(id = R.id.soa_wtb)
	private WdTopBar wtb;
	@InjectView(id = R.id.soa_name_buyer)
	private TextView tvNameBuyer;

	@InjectView(id = R.id.soa_tv_sn)
	private TextView tvSn;

	@InjectView(id = R.id.soa_tv_meat_cer, click = "onClickCallback")
	private TextView tvMeatCer;

	@InjectView(id = R.id.soa_gv_pics)
	private GridView gvPics;

	@InjectView(id = R.id.soa_tv_time)
	private TextView tvTime;
	@InjectView(id = R.id.soa_tv_time_last)
	private TextView tvTimeLast;

	@InjectView(id = R.id.soa_v_cour)
	private View vCour;

	@InjectView(id = R.id.soa_tv_cour_name)
	private TextView tvCourierName;

	@InjectView(id = R.id.soa_wt_cour_worker)
	private WdTel wtCourWorker;

	@InjectView(id = R.id.soa_v_pay_status)
	private View vPayStatus;

	@InjectView(id = R.id.soa_tv_pay_status)
	private TextView tvPayStatus;

	@InjectView(id = R.id.soa_tv_paymethod)
	private TextView tvPayMethod;

	@InjectView(id = R.id.soa_tv_remark)
	private TextView tvRmark;

	@InjectView(id = R.id.soa_lv_goods)
	private ListView lvGoods;

	@InjectView(id = R.id.soa_tv_total)
	private TextView tvTotal;

	@InjectView(id = R.id.soa_tv_total_changed)
	private TextView tvTotalChanged;

	@InjectView(id = R.id.soa_tv_status)
	private TextView tvStatus;

	@InjectView(id = R.id.soa_wpp)
	private WdPicPreview wpp;

	@InjectView(id = R.id.saa_v_status_refresh, click = "onClickCallback")
	private View vSetStatus;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.supply_order_act);
		
		// A detailed order is rendered immediately; otherwise showDetail only runs after
		// rqGetDetail gets a successful reply, so goods and pictures stay empty on failure.
		if (_order.hasDetail())
			showDetail();
		else
			rqGetDetail();

		wtb.setText(getIntent().getStringExtra(INTENT_NAME_TITLE));

		// Runs whether or not the detail is loaded, because total, status and number are already
		// known from the list.
		showInfoAtListAlready();
		
		// Either condition adds the button; the status test uses >=, so every status after goods
		// received also qualifies.
		if (getIntent().getBooleanExtra(EXTRA_APPLY_REPLENISH, false) || _order.getStatus()>=OrderStatusNew.ORDER_STATUS_GOT_GOODS)
			wtb.setTextRight(R.string.order_opt_apply_replenish, new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dialogApplyReplenish();
				}
			});
	}

	private void dialogApplyReplenish()
	{
		// The replenish items are built from the goods list, which only exists once the detail is
		// loaded, so until then the user is only told a request is in progress.
		if (!_order.hasDetail())
		{
			Toast.makeText(this, R.string.requesting, Toast.LENGTH_SHORT).show();
		}
		else
		{
			final EditText et = new EditText(this);
			et.setHint(R.string.replenish_reason_hint);

			new AlertDialog.Builder(this).setTitle(R.string.order_opt_apply_replenish).setView(et).setNegativeButton(R.string.cancel, null)
																	   .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
																	   {
																		   @Override
																		   public void onClick(DialogInterface dialog,
																				   int which)
																		   {
																			   // Items are derived from the order's goods rows; an
																			   // empty result aborts with an error toast and sends
																			   // nothing.
																			   List<Map<String, Object>> _items = LogicReplenish.itemsFromSupplyOgs(_order.getOgs());
																			   if (_items.isEmpty())
																			   {
																				   Toast.makeText(ActSupplyOrderDetail.this, R.string.dm_exception, Toast.LENGTH_SHORT).show();
																				   return;
																			   }

																			   // The seller id falls back to 0 when the intent
																			   // lacks the extra, and the typed reason is trimmed
																			   // before sending; the Runnable only shows a
																			   // confirmation toast.
																			   LogicReplenish.getIns().add(_order.getId(),
																					   ShopBean.getIns().getId(),
																					   getIntent().getLongExtra(EXTRA_SELLER_ID, 0),
																					   _order.getRqT(),
																					   (byte) 1,
																					   et.getText().toString().trim(), _items,
																					   new Runnable()
																					   {
																						   @Override
																						   public void run()
																						   {
																							   Toast.makeText(ActSupplyOrderDetail.this,
																										R.string.order_opt_apply_replenish,
																										Toast.LENGTH_SHORT).show();
																						   }
																					   });
																		   }
																	   }).show();
		}
}

	@Override
	public void onBackPressed()
	{
		// Back first closes the picture preview if it is showing and leaves the activity only when
		// the preview is hidden.
		if (wpp.getVisibility() != View.VISIBLE)
			super.onBackPressed();
		else
			wpp.setVisibility(View.GONE);
	}

	public void onClickCallback(final View v)
	{
		switch (v.getId())
		{
			case R.id.soa_tv_meat_cer:
				// Opens the preview on the order's certificate images.
				wpp.set(new String[] { "ce" }, _order.getCers(), true);
				break;
			case R.id.saa_v_status_refresh:
				// refreshStatus is given tvStatus to redraw; on success the last-update time is
				// redrawn from the order and the caller is told via RESULT_OK.
				_order.refreshStatus(this, tvStatus, new CallbackBbg()
				{
					@Override
					public void suc(final Object rs)
					{
						tvTimeLast.setText(MyUtils.getFormatDate(_order.getTime()));
						setResult(RESULT_OK);
					}
				});
				break;
		}
	}

	private void showInfoAtListAlready()
	{
		SupplyOrderDO order = _order;

		tvTotal.setText(MyUtils.getMoneyWithLabel(order.getTotal()));

		// The changed-total line is filled only for a nonzero change, leaving the layout's own
		// text otherwise.
		if (order.getTotalChanged() != 0)
		{
			tvTotalChanged.setText(order.getTotalChangedText());
		}
		// After the status label, the number line uses the meal text alone for SupplyOrderCkDO and
		// prefixes it with the order-number label and a colon for every other order.
		tvStatus.setText(order.getStatusResid());

		// sn
		if (order instanceof SupplyOrderCkDO)
			tvSn.setText(order.getMealText());
		else
			tvSn.setText(new StringBuilder(getString(R.string.order_sn)).append(getString(R.string.colon)).append(order.getMealText()));
	}

	private void showPics()
	{
		// pics
		final AdapterPicPub adapterPic = new AdapterPicPub(this, new String[] { "ce" }, _order.getPics(), 5, false);
		gvPics.setAdapter(adapterPic);
		gvPics.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
			{
				// Tapping a thumbnail opens the preview at that position, using the adapter's
				// current picture list.
				wpp.set(new String[] { "ce" }, adapterPic.getPics(), position, true);
			}
		});
	}

	private void showDetail()
	{
		SupplyOrderDO order = _order;

		// AdapterOg captures _order.getOgs() when constructed, so it must be created only after
		// the detail has been set on the order.
		lvGoods.setAdapter(new AdapterOg());
		tvTimeLast.setText(MyUtils.getFormatDate(order.getTime()));
		// The buyer name view is always hidden on this screen.
		tvNameBuyer.setVisibility(View.GONE);

		tvTime.setText(new StringBuilder(getString(R.string.order_time)).append(MyUtils.getFormatDate(order.getOrderTime())));

		if (order.getPics() != null)
			showPics();

		// The certificate row appears only when the order's tag has the TAG_CHECK_MEAT_CER bit;
		// its text and colour then depend on whether certificates exist, green when present and
		// red when absent.
		if (MyUtils.and(order.getTag(), SupplyOrderDO.TAG_CHECK_MEAT_CER))
		{
			tvMeatCer.setVisibility(View.VISIBLE);
			if (order.getCers() != null)
			{
				tvMeatCer.setText("查看肉品检疫检验票");
				tvMeatCer.setTextColor(getResources().getColor(com.seldevan.common.R.color.green_wx));
			}
			else
			{
				tvMeatCer.setText("暂未上传肉品检疫检验票");
				tvMeatCer.setTextColor(getResources().getColor(R.color.red));
			}
		}
	}

	private void rqGetDetail()
	{
		// GET request carrying the order's rqT and id as query parameters; the reply is delivered
		// to the Handler on the UI thread's looper.
		NetBbg.getBbgUi(new StringBuilder("shop/getSupplyStatOrderDetail").append("?rqT=").append(_order.getRqT()).append("&id=").append(_order.getId()),
				false,
				new Handler()
				{
					@Override
					public void handleMessage(final Message msg)
					{
						// A failed reply does nothing, leaving only the list-level fields on
						// screen.
						if (NetBbg.isSuc(msg))
						{
							final JSONObject jo = (JSONObject) msg.obj;
							// Only when setDetailFromStat returns true are the status redrawn and
							// RESULT_OK set; showDetail runs on every successful reply.
							if (_order.setDetailFromStat(BbgJSONUtil.getJSONObject(jo, "data")))
							{
								tvStatus.setText(_order.getStatusResid());
								setResult(RESULT_OK);
							}

							showDetail();

							// When the intent asked for a replenish, the dialog opens
							// automatically once the detail has been rendered.
							if (getIntent().getBooleanExtra(EXTRA_APPLY_REPLENISH, false))
								dialogApplyReplenish();
						}
					}
				});
	}

	/**
	 * Lists the order's goods rows, with a nested production-day list per row and a quantity-edit
	 * dialog on tap at goods-received status.
	 */
	private class AdapterOg extends BaseAdapter
	{
		private LayoutInflater _inf;
		List<SupplyOgDO> ogs = _order.getOgs();

		AdapterOg()
		{
			_inf = LayoutInflater.from(ActSupplyOrderDetail.this);
		}

		@Override
		public int getCount()
		{
			return ogs.size();
		}

		@Override
		public Object getItem(final int position)
		{
			return ogs.get(position);
		}

		@Override
		public long getItemId(final int position)
		{
			return position;
		}

		@Override
		public View getView(final int position, View v, final ViewGroup parent)
		{
			ViewHolder holder;

			// New rows inflate the layout and cache their views in a ViewHolder on the tag;
			// recycled rows reuse the cached views.
			if (v == null)
			{
				v = _inf.inflate(R.layout.order_item_goods_detail, null);

				holder = new ViewHolder();
				holder.tvAmount = (TextView) v.findViewById(R.id.oigd_tv_amount);
				holder.tvNumPre = (TextView) v.findViewById(R.id.oigd_tv_num_pre);
				holder.tvUnit = (TextView) v.findViewById(R.id.oigd_tv_unit);
				holder.tvName = (TextView) v.findViewById(R.id.oigd_tv_name);
				holder.tvPrice = (TextView) v.findViewById(R.id.oigd_tv_price);
				holder.lvComp = (ListView) v.findViewById(R.id.oigd_lv_comp);
				v.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) v.getTag();
			}

			final SupplyOgDO ogDO = ogs.get(position);
			ogDO.getNumChangedSign();

			holder.tvAmount.setText(ogDO.getNumText());
			// The original quantity is shown beside the amount only when the handout change is
			// nonzero or the sign change is present and nonzero; the sign change is a boxed value
			// and can be null, hence the null test.
			if (ogDO.getNumChangedHandout() != 0 || (ogDO.getNumChangedSign() != null && ogDO.getNumChangedSign() != 0))
				holder.tvNumPre.setText(Integer.toString(ogDO.getNum()));
			else
				holder.tvNumPre.setText("");
			holder.tvPrice.setText(MyUtils.getMoneyWithLabel(ogDO.getPrice()));
			holder.tvUnit.setText(ogDO.getUnit());
			holder.tvName.setText(ogDO.getName());

			// production-day breakdown shown as a nested list
			if (ogDO.getProdDays() != null)
				holder.lvComp.setAdapter(new AdapterProdDay(_inf, ogDO.getProdDays(), ogDO.getUnit().toString()));
			else
				holder.lvComp.setAdapter(null);
			
			// The order status is the same for every row, so either all rows get the edit listener
			// or none do.
			if (_order.getStatus()==OrderStatusNew.ORDER_STATUS_GOT_GOODS)
				v.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						dialogChangeSignNum(ogDO);
					}
				});
			
			return v;
		}
	}

	private void dialogChangeSignNum(final SupplyOgDO ogDO)
	{
		// Rows without a positive id cannot be addressed on the server, so the dialog is refused
		// with an error toast.
		if (ogDO.getId()<=0)
		{
			Toast.makeText(this, R.string.dm_exception, Toast.LENGTH_SHORT).show();
			return;
		}
		final EditText et = new EditText(this);
		et.setHint(R.string.order_opt_change_sign_num);
		et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

		new AlertDialog.Builder(this).setTitle(ogDO.getName()).setView(et).setNegativeButton(R.string.cancel, null)
											.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
											{
												@Override
												public void onClick(DialogInterface dialog, int which)
												{
													final String s = et.getText().toString().trim();
													// Empty input closes the dialog without a request.
													if (s.length()==0) return;
													// The delta is computed in hundredths against
													// num*100; for example, if the input converts to
													// 1250 and num is 10, byHandout is 1250 - 1000 =
													// 250.
													int byHandout = MyUtils.getIntMoney(s)-ogDO.getNum()*100;
													
													rqSetNumChangedSign(ogDO, byHandout);
												}
											}).show();
	}

	/**
	 * Posts the row id, the delta as numChanged, the order's rqT as st, and the shop's uid and
	 * udid; success shows a toast and sets RESULT_OK.
	 */
	private void rqSetNumChangedSign(final SupplyOgDO ogDO, int byHandout)
	{
		ShopBean shop = ShopBean.getIns();
		Map<String,Object> map = new HashMap<String,Object>();
		map.put("id", ogDO.getId());
		map.put("numChanged", byHandout);
		map.put("st", _order.getRqT());
		map.put("editor", shop.getUid());
		map.put("udid", shop.getUdid());
		NetBbg.postBbgUi("supply/changeOgNumSign", map, true, new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				if (NetBbg.isSuc(msg))
				{
					Toast.makeText(ActSupplyOrderDetail.this, R.string.order_opt_change_sign_num, Toast.LENGTH_SHORT).show();
					setResult(RESULT_OK);
				}
			}
		});
	}
	
	private class ViewHolder
	{
		TextView tvAmount;
		TextView tvNumPre;
		TextView tvName;
		TextView tvPrice;
		TextView tvUnit;
		ListView lvComp;
	}
}
