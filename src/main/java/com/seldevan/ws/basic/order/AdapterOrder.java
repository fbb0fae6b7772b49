/*
 * Binds a list of orders to rows for one status tab of the owning fragment. The tab status given
 * to the constructor sets the action button's label and the status an order moves to when that
 * button is pressed. getView inflates or reuses a row through ViewHolder and fills in the order
 * fields. For tabs below the cancel status it also shows the remark, a nested goods list and a
 * receipt-upload entry. Taps open ActOrderDetail after storing the order, long presses dial the
 * order's phone number, and a successful upload redraws this adapter.
 */
package com.seldevan.ws.basic.order;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.seldevan.common.util.CallbackBbg;
import com.seldevan.cons.OrderStatusNew;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;

import java.util.List;
import java.util.Map;

final class AdapterOrder extends BaseAdapter implements OrderStatusNew {

	private List<WsBasicOrderDO> mData;
	private FgOrderWsBasic _fg;
	private LayoutInflater _inflater;

	/**
	 * String resource for the action button; 0 on tabs with no action, which makes getView hide
	 * the button.
	 */
	private final int _residOpt;
	/**
	 * Target status sent by rqSetStatus for every order on this tab; 0 on tabs that show no action
	 * button.
	 */
	private final byte _statusEnd, _tabStatus;
	private boolean _showGoods;
	private final boolean _isNotRice;

	AdapterOrder(FgOrderWsBasic fg, List<WsBasicOrderDO> data, byte tabStatus) {
		mData = data;
		_fg = fg;
		_inflater = LayoutInflater.from(fg.getContext());

		// False only for the shop whose id equals ConstRice.SID_RICE; that shop never gets the
		// receipt-upload entry.
		_isNotRice = ShopBean.getIns().getId() != ConstRice.SID_RICE;
		// Each action tab maps to the next status in the flow; for example, the waiting-acceptance
		// tab (ORDER_STATUS_SAW) sends ORDER_STATUS_SHOP_ACCEPT with the accept label.
		switch (tabStatus) {
		case ORDER_STATUS_SAW:// 待接单
			_statusEnd = ORDER_STATUS_SHOP_ACCEPT;
			_residOpt = R.string.order_opt_accept;
			break;
		case ORDER_STATUS_SHOP_ACCEPT:// 待出车
			_statusEnd = ORDER_STATUS_SHOP_HAND_OUT;
			_residOpt = R.string.wso_opt_handout;
			break;
		case ORDER_STATUS_SHOP_HAND_OUT:// 出车
			_statusEnd = ORDER_STATUS_COUR_ARRIVE;
			_residOpt = R.string.mteam_opt_arrived;
			break;
		default:
			_residOpt = 0;
			_statusEnd = 0;
			break;
		}
		// Decided once per adapter, so every row on a tab has the same layout; tabs at or above
		// the cancel status show no goods, remark or upload views.
		if (tabStatus < ORDER_STATUS_CANCEL_SECCESS) {
			_showGoods = true;
		}

		this._tabStatus = tabStatus;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position boxed, not the order; code that needs the order reads mData
		// directly.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View v, ViewGroup parent) {
		final WsBasicOrderDO bean = mData.get(position);
		final ViewHolder holder;
		if (v == null) {
			holder = new ViewHolder();
			v = _inflater.inflate(R.layout.ws_order_item, null);

			holder.tvSn = (TextView) v.findViewById(R.id.woi_tv_sn);
			holder.tvName = (TextView) v.findViewById(R.id.woi_tv_name);
			holder.tvAddr = (TextView) v.findViewById(R.id.woi_tv_addr);
			holder.tvTime = (TextView) v.findViewById(R.id.woi_tv_date);
			holder.tvAnnex = (TextView) v.findViewById(R.id.woi_tv_annex);
			holder.vUploaded = v.findViewById(R.id.woi_tv_uploaded);

			// The goods list and remark views are looked up only here, so holder.lvGoods and
			// holder.tvRemark stay null unless _showGoods is set, and are used only under the same
			// flag below.
			if (_showGoods) {
				v.findViewById(R.id.woi_v_goods).setVisibility(View.VISIBLE);
				holder.lvGoods = (ListView) v.findViewById(R.id.woi_lv_goods);
				holder.tvRemark = (TextView) v.findViewById(R.id.woi_tv_remark);
			}
			holder.tvOpt = (TextView) v.findViewById(R.id.woi_tv_opt);
			// The label depends only on the tab, so it is set once when the row is inflated and
			// survives reuse.
			if (_residOpt > 0) {
				holder.tvOpt.setVisibility(View.VISIBLE);
				holder.tvOpt.setText(_residOpt);
			} else {
				holder.tvOpt.setVisibility(View.GONE);
			}
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		holder.tvSn.setText(Integer.toString(bean.getSn()));
		holder.tvTime.setText(MyUtils.getFormatDateNoYear(bean.getOrderTime()));
		if ((bean.getName()) != null) {
			holder.tvName.setText(bean.getName());
			holder.tvName.setVisibility(View.VISIBLE);
		} else {
			holder.tvName.setVisibility(View.GONE);
		}
		if (bean.getAddr() != null) {
			holder.tvAddr.setText(bean.getAddr());
			holder.tvAddr.setVisibility(View.VISIBLE);
		} else {
			holder.tvAddr.setVisibility(View.GONE);
		}

		if (_showGoods) {
			if (MyUtils.isEmpty(bean.getRemark())) {
				holder.tvRemark.setVisibility(View.GONE);
			} else {
				holder.tvRemark.setText(bean.getRemark());
				holder.tvRemark.setVisibility(View.VISIBLE);
			}

			// A new goods adapter is built on every bind because a reused row may be showing a
			// different order.
			holder.lvGoods.setAdapter(new AdapterOrderItemGoods(_fg.getContext(), bean));
			holder.lvGoods.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int posiGoods, long id) {
					gotoDetail(bean);
				}
			});
			holder.lvGoods.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int posiGoods, long id) {
					// A long press on the nested goods list dials the order's number, the same as
					// a long press on the row.
					call(position);
					return true;
				}
			});

			// 上传小票入口
			if (_tabStatus != ORDER_STATUS_SAW && _isNotRice) {
				// Non-null pics show the uploaded marker; otherwise the annex view starts the
				// upload through the fragment, and _callbackBbg redraws the list on success.
				if (bean.getPics() != null) {
					holder.vUploaded.setVisibility(View.VISIBLE);
					holder.tvAnnex.setVisibility(View.GONE);
				} else {
					holder.vUploaded.setVisibility(View.GONE);
					holder.tvAnnex.setVisibility(View.VISIBLE);
					holder.tvAnnex.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							_fg.clickAddPic(bean, _callbackBbg);
						}
					});
				}
			}
		}// if (_showGoods)

		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoDetail(bean);
			}
		});
		v.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				call(position);
				return true;
			}
		});

		// 接单、出车、送达按钮
		holder.tvOpt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends the tab's _statusEnd for this order.
				rqSetStatus(bean, position);
			}
		});
		return v;
	}

	/**
	 * Shared by every row's upload click; on success it redraws all rows, so the uploaded marker
	 * replaces the annex entry.
	 */
	private CallbackBbg _callbackBbg = new CallbackBbg() {
		@Override
		public void suc(Object jo) {
			notifyDataSetChanged();
		}
	};

	private class ViewHolder {
		TextView tvSn, tvName, tvAddr, tvTime;
		TextView tvRemark, tvAnnex, tvOpt;
		View vUploaded;
		ListView lvGoods;
	}

	private void gotoDetail(WsBasicOrderDO order) {
		ActOrderDetail.setOrderCur(order);
		Intent i = new Intent(_fg.getContext(), ActOrderDetail.class);
		_fg.startActivity(i);
	}

	/**
	 * Looks the order up again by position to get the phone number passed to MyUtils.call.
	 */
	void call(int position) {
		MyUtils.call(_fg.getContext(), mData.get(position).getTel());
	}

	private void rqSetStatus(final WsBasicOrderDO orderBean, final int posi) {
		// All three callbacks are empty, so this adapter neither removes nor redraws the row after
		// the request.
		NetUtil.getIns().rqSetStatus(_fg.getContext(), ShopBean.getIns(), orderBean, _statusEnd, true, true,
				new NetUtil.OnSetStatusCallback() {

					@Override
					public void onSuc() {
					}

					@Override
					public void onNoNet(String url, Map<String, Object> rqMap) {
					}

					@Override
					public void onFail(WsBasicOrderDO orderBean, int code, CharSequence rsMsg) {
					}
				});
	}
}
