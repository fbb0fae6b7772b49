/*
 * Binds supply orders to list rows and drives their status changes. getView fills each row and
 * picks one action button from the order's status and the store tag. Button taps, long-presses and
 * row taps open dialogs that either start a detail activity or call rqSetStatus. rqSetStatus posts
 * the current and target status to supply/setOrderStatus, stores the returned status on the order
 * and redraws the list. On failure it shows a dialog or toast chosen by the response code.
 * Subclasses can react to success through onSetStatusSuc.
 */
package com.seldevan.supply;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.common.R;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.NetBbg;
import com.seldevan.common.widget.DialogProgressBbg;
import com.seldevan.cons.OrderStatusNew;
import com.seldevan.supply.buy.BeanSupplier;
import com.seldevan.supply.stock.LogicReplenish;
import com.seldevan.ws.basic.order.ActOrderDetail;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AdapterOrderSupply extends BaseAdapter{
	/**
	 * Read once from the shop's tag when the adapter is built, so a later tag change is not seen
	 * by this adapter; it decides whether the stock-in and replenish buttons appear.
	 */
	private final boolean _hasStore = ShopBean.getIns().hasTag(0x10000000);
	private LayoutInflater _inf;
	/**
	 * The adapter keeps the reference it was given and indexes it by row position, so whoever
	 * changes the list must call notifyDataSetChanged afterwards.
	 */
	private List<? extends SupplyOrderDO> _orders;
	private Activity _context;
	/**
	 * Cached from the supplier; sent as rqT when an order's own request type is 0, and passed to
	 * replenish requests.
	 */
	private byte _supplierType;
	private BeanSupplier _supplier;
	private Drawable _bgOptFinish;
	private Drawable _bgOptCancel;
	/**
	 * True when the supplier's tag carries TAG_MANAGE_BY_CUSTOMER; row taps and the contact button
	 * then open ActOrderDetail instead.
	 */
	private boolean _isManageByCustomer;
	
	@SuppressLint("NewApi")
	public AdapterOrderSupply(Activity mContext, BeanSupplier supplier, List<? extends SupplyOrderDO> orders){
		super();
		this._context = mContext;
		_inf = LayoutInflater.from(mContext);
		_supplier = supplier;
		_orders = orders;
		_supplierType = supplier.getType();
		_isManageByCustomer = MyUtils.and(supplier.getTag(), ShopTagSupply.TAG_MANAGE_BY_CUSTOMER);
		// Both backgrounds are loaded once and reused on every bind, rather than read from
		// resources per row.
		_bgOptFinish = mContext.getResources().getDrawable(R.drawable.bt_blue);
		_bgOptCancel = mContext.getResources().getDrawable(com.vellerix.mer.R.drawable.bt_gray);
	}

	public AdapterOrderSupply(Activity mContext, BeanSupplier supplier){
		// Shows the list returned by supplier.getOrders().
		this(mContext, supplier, supplier.getOrders());
	}
	
	@Override
	public int getCount(){
		return _orders.size();
	}

	@Override
	public Object getItem(int position){
		return _orders.get(position);
	}

	@Override
	public long getItemId(int position){
		// The id is just the position, so ids shift whenever orders are added or removed.
		return position;
	}
	
	@Override
	public View getView(int position, View v, ViewGroup parent){
		final SupplyOrderDO order = _orders.get(position);
		ViewHolder holder;
		// New rows inflate the layout and cache their views in a ViewHolder stored as the tag;
		// recycled rows take the holder back from the tag.
		if(v == null){
			v = _inf.inflate(com.vellerix.mer.R.layout.supply_item_order, null);
			holder = new ViewHolder();
			v.setTag(holder);
			holder.tvMeal = (TextView)v.findViewById(com.vellerix.mer.R.id.sio_tv_meal);
			holder.tvDay = (TextView)v.findViewById(com.vellerix.mer.R.id.sio_tv_day);
			holder.tvTotal = (TextView)v.findViewById(com.vellerix.mer.R.id.sio_tv_total);
			holder.tvOgs = (TextView)v.findViewById(com.vellerix.mer.R.id.sio_tv_ogs);
			holder.tvOgsChanged = (TextView)v.findViewById(com.vellerix.mer.R.id.sio_tv_ogs_changed);
			holder.tvOpt = (TextView)v.findViewById(com.vellerix.mer.R.id.sio_tv_opt);
			holder.tvStatus = (TextView)v.findViewById(com.vellerix.mer.R.id.sio_tv_status);
		} else
			holder = (ViewHolder)v.getTag();
		holder.tvMeal.setText(order.getMealText());
		holder.tvDay.setText(order.getOrderTimeText());
		holder.tvTotal.setText(MyUtils.getMoneyWithLabel(order.getTotal()));
		order.showOgText(holder.tvOgs, holder.tvOgsChanged);
		holder.tvStatus.setText(order.getStatusResid());
		final byte status = order.getStatus();
		// Status bands: below 60, cancel or got-goods; 60 to 69, got-goods; 70 to 72, stock-in; 73
		// to 84, apply replenish. The last two bands show only with _hasStore, and 85 and above hide
		// the button.
		if(status < OrderStatusNew.ORDER_STATUS_COUR_ARRIVE){
			holder.tvOpt.setVisibility(View.VISIBLE);
			// The deadline check chooses within the first band: false gives the gray Cancel
			// button, true gives the got-goods button.
			if(!order.checkDeadlineForCourFinish()){
				holder.tvOpt.setBackground(_bgOptCancel);
				holder.tvOpt.setText(com.vellerix.mer.R.string.cancel);
				holder.tvOpt.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v){
						showDialogCancel(order, com.vellerix.mer.R.string.cancel);
					}
				});
			} else
				showOptCourFinish(holder.tvOpt, order);
		} else if(status < OrderStatusNew.ORDER_STATUS_GOT_GOODS){
			holder.tvOpt.setVisibility(View.VISIBLE);
			showOptCourFinish(holder.tvOpt, order);
		} else if(status < OrderStatusNew.ORDER_STATUS_STOCK_IN){
			if(_hasStore){
				holder.tvOpt.setVisibility(View.VISIBLE);
				showOptAfterSign(holder.tvOpt, order);
			} else
				holder.tvOpt.setVisibility(View.GONE);
		} else if(status < OrderStatusNew.ORDER_STATUS_FINISH){
			if(_hasStore){
				holder.tvOpt.setVisibility(View.VISIBLE);
				holder.tvOpt.setBackground(_bgOptFinish);
				holder.tvOpt.setText(com.vellerix.mer.R.string.order_opt_apply_replenish);
				holder.tvOpt.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v){
						dialogApplyReplenish(order);
					}
				});
			} else
				holder.tvOpt.setVisibility(View.GONE);
		} else
			holder.tvOpt.setVisibility(View.GONE);
		// Listeners are set again on every bind because a recycled row must act on the order now
		// at its position; the final copy lets the anonymous class reach the holder.
		final ViewHolder finalHolder = holder;
		holder.tvStatus.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				// Tapping the status text asks the order to reload its status into that same
				// TextView.
				order.refreshStatus(_context, finalHolder.tvStatus, null);
			}
		});
		v.setOnLongClickListener(new View.OnLongClickListener(){
			@Override
			public boolean onLongClick(View v){
				showDialogOpt(order);
				return true;
			}
		});
		v.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				// gotoOrderDetailSupply returns true in every case, so for a manage-by-customer
				// supplier the tap always ends at ActOrderDetail.
				if(_isManageByCustomer && gotoOrderDetailSupply(order))
					return;
				// The order reaches the detail screen through this static setter; the intent
				// itself carries only the title and seller id.
				ActSupplyOrderDetail.setOrder(order);
				Intent intent = new Intent(_context, ActSupplyOrderDetail.class);
				intent.putExtra(ActSupplyOrderDetail.INTENT_NAME_TITLE, _supplier.getName());
				intent.putExtra(ActSupplyOrderDetail.EXTRA_SELLER_ID, _supplier.getId());
				_context.startActivityForResult(intent, 1);
			}
		});
		return v;
	}

	/**
	 * Stores the order and supplier statically for ActOrderDetail, starts it with request code 1,
	 * and returns true in every case.
	 */
	private boolean gotoOrderDetailSupply(SupplyOrderDO order){
		ActOrderDetail.setOrderCur(order, _supplier);
		Intent intent = new Intent(_context, ActOrderDetail.class);
		_context.startActivityForResult(intent, 1);
		return true;
	}
	
	/**
	 * Turns the button into the got-goods action, which still asks for confirmation in
	 * showDialogFinish.
	 */
	private void showOptCourFinish(TextView tvOpt, final SupplyOrderDO order){
		tvOpt.setBackground(_bgOptFinish);
		tvOpt.setText(com.vellerix.mer.R.string.order_opt_got_goods);
		tvOpt.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				showDialogFinish(order);
			}
		});
	}
	
	/** 签收，补货 */
	private void showOptAfterSign(TextView tvOpt, final SupplyOrderDO order){
		// The stock-in label only opens showDialogAfterSign, where the actual stock-in or
		// replenish choice is made.
		tvOpt.setBackground(_bgOptFinish);
		tvOpt.setText(com.vellerix.mer.R.string.order_opt_stock_in);
		tvOpt.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				showDialogAfterSign(order);
			}
		});
	}
	
	/**
	 * Builds options from the status: SENDER_CONFIRM adds plain stock-in, GOT_GOODS adds forced
	 * stock-in, any other status adds neither, and apply-replenish is always the last item.
	 */
	private void showDialogAfterSign(final SupplyOrderDO order){
		final byte status = order.getStatus();
		final ArrayList<CharSequence> opts = new ArrayList<CharSequence>();
		if(status == OrderStatusNew.ORDER_STATUS_SENDER_CONFIRM)
			opts.add(_context.getString(com.vellerix.mer.R.string.order_opt_stock_in));
		else if(status == OrderStatusNew.ORDER_STATUS_GOT_GOODS)
			opts.add(_context.getString(com.vellerix.mer.R.string.order_opt_stock_in_force));
		opts.add(_context.getString(com.vellerix.mer.R.string.order_opt_apply_replenish));
		final CharSequence[] items = opts.toArray(new CharSequence[opts.size()]);
		new AlertDialog.Builder(_context)
		.setTitle(com.vellerix.mer.R.string.dialog_alert)
		.setItems(items, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which){
				// The choice is matched by comparing its label with the string resources, so the
				// labels must stay distinct; anything matching neither stock-in label falls
				// through to replenish.
				String chosen = items[which].toString();
				if(chosen.equals(_context.getString(com.vellerix.mer.R.string.order_opt_stock_in)))
					rqSetStatus(order, OrderStatusNew.ORDER_STATUS_STOCK_IN, com.vellerix.mer.R.string.order_opt_stock_in, null);
				else if(chosen.equals(_context.getString(com.vellerix.mer.R.string.order_opt_stock_in_force)))
					dialogForceStockIn(order);
				else
					dialogApplyReplenish(order);
			}
		})
		.setNegativeButton(com.vellerix.mer.R.string.cancel, null)
		.show();
	}

	private void dialogForceStockIn(final SupplyOrderDO order){
		final EditText et = new EditText(_context);
		et.setHint(com.vellerix.mer.R.string.replenish_reason_hint);
		new AlertDialog.Builder(_context)
		.setTitle(com.vellerix.mer.R.string.order_opt_stock_in_force)
        .setView(et)
		.setNegativeButton(com.vellerix.mer.R.string.cancel, null)
		.setPositiveButton(com.vellerix.mer.R.string.confirm, new DialogInterface.OnClickListener(){
        	@Override
			public void onClick(DialogInterface dialog, int which){
        		String reason = et.getText().toString().trim();
        		// A blank or whitespace-only reason only shows the hint toast; the dialog still
        		// closes, so no request is sent and the user must start over.
        		if(reason.length() == 0)
        			Toast.makeText(_context, com.vellerix.mer.R.string.replenish_reason_hint, Toast.LENGTH_SHORT).show();
        		else
        			rqSetStatus(order, OrderStatusNew.ORDER_STATUS_STOCK_IN, com.vellerix.mer.R.string.order_opt_stock_in_force, reason);
        	}
        })
        .show();
	}

	/**
	 * Orders without loaded detail go to ActSupplyOrderDetail with EXTRA_APPLY_REPLENISH set, so
	 * the replenish is requested there; orders with detail ask for a reason here, and that reason
	 * may be left empty.
	 */
	private void dialogApplyReplenish(final SupplyOrderDO order){
		if(!order.hasDetail()){
			Toast.makeText(_context, com.vellerix.mer.R.string.order_opt_apply_replenish, Toast.LENGTH_SHORT).show();
			ActSupplyOrderDetail.setOrder(order);
			Intent intent = new Intent(_context, ActSupplyOrderDetail.class);
			intent.putExtra(ActSupplyOrderDetail.INTENT_NAME_TITLE, _supplier.getName());
			intent.putExtra(ActSupplyOrderDetail.EXTRA_APPLY_REPLENISH, true);
			intent.putExtra(ActSupplyOrderDetail.EXTRA_SELLER_ID, _supplier.getId());
			_context.startActivityForResult(intent, 1);
		} else{
			final EditText et = new EditText(_context);
			et.setHint(com.vellerix.mer.R.string.replenish_reason_hint);
			new AlertDialog.Builder(_context)
			.setTitle(com.vellerix.mer.R.string.order_opt_apply_replenish)
	        .setView(et)
			.setNegativeButton(com.vellerix.mer.R.string.cancel, null)
			.setPositiveButton(com.vellerix.mer.R.string.confirm, new DialogInterface.OnClickListener(){
	        	@Override
				public void onClick(DialogInterface dialog, int which){
	        		// Items are built from the order's goods at confirm time; an empty result
	        		// shows the error toast and nothing is sent.
	        		List<Map<String, Object>> items = LogicReplenish.itemsFromSupplyOgs(order.getOgs());
	        		if(items.isEmpty())
	        			Toast.makeText(_context,	com.vellerix.mer.R.string.dm_exception, Toast.LENGTH_SHORT).show();
	        		else
	        			LogicReplenish.getIns().add(order.getId(), ShopBean.getIns().getId(),
	        				_supplier.getId(), _supplierType, (byte) 1,
	        				et.getText().toString().trim(), items,
	        				new Runnable(){
								@Override
								public void run(){
									// Callback handed to LogicReplenish.add; it only shows the
									// replenish label as a toast.
									Toast.makeText(_context, com.vellerix.mer.R.string.order_opt_apply_replenish, Toast.LENGTH_SHORT).show();
								}
	        			});
	        	}
	        })
	        .show();
		}
	}
	
	/**
	 * Long-press offers one action, a button labelled order_opt_cancel, leading to the same
	 * confirmation as the row's cancel button.
	 */
	private void showDialogOpt(final SupplyOrderDO order){
		new AlertDialog.Builder(_context)
		.setNegativeButton(com.vellerix.mer.R.string.order_opt_cancel, new DialogInterface.OnClickListener(){
    		@Override
    		public void onClick(DialogInterface dialog, int which){
    			showDialogCancel(order, com.vellerix.mer.R.string.order_opt_cancel);
    		}
		})
		.create()
		.show();
	}
	
	private void showDialogSetOrder(SupplyOrderDO order){
	}
	
	/**
	 * String.replace swaps every '?' in the dm_finish_order template for the meal text, so a
	 * template with two marks shows it twice. Confirming requests GOT_GOODS with no reason.
	 */
	protected void showDialogFinish(final SupplyOrderDO order){
		new AlertDialog.Builder(_context)
		.setTitle(com.vellerix.mer.R.string.dialog_alert)
		.setMessage(_context.getString(com.vellerix.mer.R.string.dm_finish_order).replace("?", order.getMealText()))
		.setNegativeButton(com.vellerix.mer.R.string.dt_add_neg, null)
		.setPositiveButton(com.vellerix.mer.R.string.order_opt_got_goods, new DialogInterface.OnClickListener(){
    		@Override
    		public void onClick(DialogInterface dialog, int which){
    			rqSetStatus(order, OrderStatusNew.ORDER_STATUS_GOT_GOODS, com.vellerix.mer.R.string.order_opt_got_goods);
    		}
		})
		.create().show();
	}
	
	/**
	 * Uses the same '?' substitution; opt is the label id chosen by the caller, and confirming
	 * always targets ORDER_STATUS_CANCEL_SECCESS.
	 */
	private void showDialogCancel(final SupplyOrderDO order, final int opt){
		new AlertDialog.Builder(_context)
		.setTitle(com.vellerix.mer.R.string.dialog_alert)
		.setMessage(_context.getString(com.vellerix.mer.R.string.dm_cancel_order).replace("?", order.getMealText()))
		.setNegativeButton(com.vellerix.mer.R.string.dt_add_neg, null)
		.setPositiveButton(com.vellerix.mer.R.string.order_opt_cancel, new DialogInterface.OnClickListener(){
    		@Override
    		public void onClick(DialogInterface dialog, int which){
    			rqSetStatus(order, OrderStatusNew.ORDER_STATUS_CANCEL_SECCESS, opt);
    		}
		})
		.create().show();
	}
	
	/**
	 * Shorthand with no reason and no goods.
	 */
	public void rqSetStatus(SupplyOrderDO order, byte statusEnd, int opt){
		rqSetStatus(order, statusEnd, opt, null, null);
	}
	
	/**
	 * Shorthand with no goods.
	 */
	public void rqSetStatus(final SupplyOrderDO order, final byte statusEnd, final int opt, String reason){
		rqSetStatus(order, statusEnd, opt, reason, null);
	}
	
	/**
	 * Creates the progress dialog before posting; response dismisses it at the end, after both the
	 * success path and every failure branch.
	 */
	public void rqSetStatus(final SupplyOrderDO order, final byte statusEnd, final int opt,
			final String reason, final List<Map<String, Object>> ogs){
		final DialogProgressBbg dialog = new DialogProgressBbg(_context, com.vellerix.mer.R.string.requesting);
		NetBbg.postBbgUi(new NetBbg.PostBbg(){
			@Override
			public void response(JSONObject jo){
				if(NetBbg.isSuc(jo)){
					final JSONObject joRs = BbgJSONUtil.getJSONObject(jo, "data");
					// Prefers the status the server returns in data.status and falls back to the
					// requested statusEnd when it is absent.
					final byte statusEndRs = BbgJSONUtil.getByte(joRs, "status", statusEnd);
					order.setStatus(statusEndRs);
					// The hook runs after the new status is stored and before the list redraws, so
					// it sees the updated order.
					onSetStatusSuc(order, joRs);
					notifyDataSetChanged();
				} else{
					// 730 opens the quantity mismatch dialog; 790, 792 and 793 offer contact with
					// the supplier; 794 asks for pictures; 911 syncs the status. Any other code,
					// or a missing one read as 0, toasts the server message.
					switch(BbgJSONUtil.getInt(jo, "code", 0)){
					case 730:
						showDialogSignNumUnsame(order, jo);
						break;
					case 790:
					case 792:
					case 793:
						showDialogConnSuppliers(order, BbgJSONUtil.getString(jo, "msg"));
						break;
					case 794:
						showDialogAddPics(order, BbgJSONUtil.getString(jo, "msg"));
						break;
					case 911:
						// The server's data field holds the order's current status; it replaces
						// the local one (kept if absent), the list redraws, and the dialog names
						// that status.
						order.setStatus(BbgJSONUtil.getByte(jo, "data", order.getStatus()));
						notifyDataSetChanged();
						final Resources res = _context.getResources();
						new AlertDialog.Builder(_context)
						.setTitle(com.vellerix.mer.R.string.dialog_alert)
						.setMessage(res.getString(com.vellerix.mer.R.string.supply_dm_set_order_status_unsame,
								res.getString(order.getStatusResid())))
						.setPositiveButton(com.vellerix.mer.R.string.known, null)
						.create().show();
						break;
					default:
						Toast.makeText(_context, BbgJSONUtil.getString(jo, "msg"), Toast.LENGTH_SHORT).show();
					}
				}
				dialog.dismiss();
			}

			@Override
			public String urlPath(){
				return "supply/setOrderStatus";
			}

			@Override
			public Map<String, Object> request(){
				final Map<String, Object> rqMap = new HashMap<String, Object>();
				rqMap.put("id", order.getId());
				// An order whose own rqT is 0 falls back to the supplier's type.
				rqMap.put("rqT", order.getRqT() != 0 ? order.getRqT() : _supplierType);
				rqMap.put("statusPre", order.getStatus());
				rqMap.put("status", statusEnd);
				ShopBean shop = ShopBean.getIns();
				rqMap.put("editor", shop.getUid());
				rqMap.put("fk", shop.getId());
				if(reason != null)
					rqMap.put("reason", reason);
				// Goods are added only when the list is non-null and non-empty; no caller in this
				// class passes goods.
				if(ogs != null && ogs.isEmpty() == false)
					rqMap.put("ogs", ogs);
				return rqMap;
			}
		});
	}
	
	/**
	 * Expects data to hold "name", "num", an entry keyed by the current user's uid, and at least
	 * one more key. The first three are removed, and the first key left is read as the other
	 * side's count.
	 */
	private void showDialogSignNumUnsame(final SupplyOrderDO order, JSONObject jo){
		final JSONObject joRs = BbgJSONUtil.getJSONObject(jo, "data");
		final String name = joRs.remove("name").toString();
		// The base count is scaled by 100 before the two counts are added, e.g. num 2 with numMy
		// 15 and numOther -30 shows getMoneyNum(215) and getMoneyNum(170).
		final int num = ((Integer)joRs.remove("num")) * 100;// 百分位
		final int numMy = (Integer)joRs.remove(Long.toString(ShopBean.getIns().getUid()));
		final int numOther = BbgJSONUtil.getInt(joRs, joRs.keys().next(), 0);
		new AlertDialog.Builder(_context)
		.setTitle(name)
		.setMessage(_context.getString(com.vellerix.mer.R.string.buy_lib_dm_goods_num_unsame_set_status,
				MyUtils.getMoneyNum(num + numMy), MyUtils.getMoneyNum(num + numOther)))
		.setNegativeButton(com.vellerix.mer.R.string.buy_lib_dbt_goods_num_unsame_nav, null)
		.setPositiveButton(com.vellerix.mer.R.string.buy_lib_dbt_goods_num_unsame_pos, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which){
				// The positive button returns to the got-goods confirmation for the same order.
				showDialogFinish(order);
			}
		})
		.create().show();
	}
	
	/**
	 * Empty hook for subclasses; joRs is the response's data object.
	 */
	protected void onSetStatusSuc(SupplyOrderDO order, JSONObject joRs){
		
	}

	private void showDialogConnSuppliers(final SupplyOrderDO order, CharSequence msg){
		new AlertDialog.Builder(_context)
		.setTitle(com.vellerix.mer.R.string.dialog_alert)
		.setMessage(msg)
		.setNegativeButton(com.vellerix.mer.R.string.cancel, null)
		.setPositiveButton(com.vellerix.mer.R.string.supplier_conn, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which){
				// For manage-by-customer suppliers, contact means opening ActOrderDetail;
				// otherwise the supplier's phone number goes to MyUtils.call.
				if(_isManageByCustomer && gotoOrderDetailSupply(order))
					return;
				MyUtils.call(_context, _supplier.getTel());
			}
		})
		.create()
		.show();
	}
	
	private void showDialogAddPics(final SupplyOrderDO order, CharSequence msg){
		new AlertDialog.Builder(_context)
		.setTitle(com.vellerix.mer.R.string.dialog_alert)
		.setMessage(msg)
		.setNegativeButton(com.vellerix.mer.R.string.cancel, null)
		.setPositiveButton(com.vellerix.mer.R.string.upload, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which){
				// The upload button opens ActOrderDetail for this order.
				if(!gotoOrderDetailSupply(order))
					Toast.makeText(_context, com.vellerix.mer.R.string.dm_exception, Toast.LENGTH_SHORT).show();
			}
		})
		.create()
		.show();
	}
	
	/**
	 * Caches the row's seven views so a rebind skips findViewById.
	 */
	private class ViewHolder{
		TextView tvMeal;
		TextView tvDay;
		TextView tvTotal;
		TextView tvOgs;
		TextView tvOgsChanged;
		TextView tvOpt;
		TextView tvStatus;
	}
}
