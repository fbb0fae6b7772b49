/*
 * Shows the details of an online order on top of the base order-details screen. onCreate looks up
 * the extra views. setOrder stores the order here and also passes it to the base class.
 * drawDetails then fills in the buyer, title, freight, packing fee, delivery mode, name, address
 * and remark. setOrder must run before drawDetails, since drawDetails and showCourMode read the
 * stored order without a null check. Optional rows keep the layout's visibility unless their value
 * is present.
 */
package com.seldevan.mer.order;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.common.widget.WdTel;
import com.seldevan.cons.CourMethod;
import com.seldevan.cons.OrderTypeNew;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;

public abstract class BaseActOrderDetailsOnline extends BaseActOrderDetails {

	private View _vTitle;
	private TextView _tvTitle, tvAddr, tvRmark;
	protected TextView tvCourMode;
	private TextView tvCourTime, tvPack, tvNameBuyer;
	protected View _vPack;
	private View vUser;
	private WdTel wtBuyer;
	private TextView tvFreight;
	protected View _vFreight;
	/**
	 * The same order handed to the base class, kept here with its online type so the drawing code
	 * can read the online-only fields.
	 */
	private BeanBaseOrderOnline _order;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_vTitle = findViewById(R.id.aod_v_title);
		_tvTitle = (TextView) findViewById(R.id.aod_tv_title);

		_vPack = findViewById(R.id.aod_v_pack);
		tvPack = (TextView) findViewById(R.id.aod_wm_pack);

		_vFreight = findViewById(R.id.aod_v_freight);
		tvFreight = (TextView) findViewById(R.id.aod_wm_freight);

		tvCourTime = (TextView) findViewById(R.id.od_cour_time);
		tvCourMode = (TextView) findViewById(R.id.od_cour_mode);

		vUser = findViewById(R.id.od_v_user);
		tvNameBuyer = (TextView) findViewById(R.id.od_name_buyer);
		wtBuyer = (WdTel) findViewById(R.id.od_wcm_buyer);

		tvAddr = (TextView) findViewById(R.id.od_addr);


		tvRmark = (TextView) findViewById(R.id.id_order_details_remark);
	}

	protected void setOrder(BeanBaseOrderOnline order) {
		super.setOrder(order);
		_order = order;
	}

	@Override
	protected void drawDetails() {
		super.drawDetails();
		BeanBaseOrderOnline orderBeanOnline = _order;
		// The buyer caption is the order_msg_buyer string with every "?" replaced by the shop's
		// name, shown next to the buyer's phone.
		wtBuyer.setText(orderBeanOnline.getTel(), new StringBuilder(this
				.getString(R.string.order_msg_buyer).replace("?",
						ShopBean.getIns().getName())));
		vUser.setVisibility(View.VISIBLE);
		// The title, freight and packing rows are only ever made visible here, never hidden, so a
		// missing value leaves them as the layout set them. The packing row is shown only for a
		// fee above zero.
		if (orderBeanOnline.getTitle() != null) {
			_vTitle.setVisibility(View.VISIBLE);
			_tvTitle.setText(orderBeanOnline.getTitle());
		}

		if (orderBeanOnline.getFreight() != null) {
			_vFreight.setVisibility(View.VISIBLE);
			tvFreight.setText(MyUtils.getMoneyWithLabel(orderBeanOnline
					.getFreight()));
		}
		if (orderBeanOnline.getFeePack() > 0) {
			_vPack.setVisibility(View.VISIBLE);
			tvPack.setText(MyUtils.getMoneyWithLabel(orderBeanOnline
					.getFeePack()));
		}
		showCourMode();

		String colon = getResources().getString(R.string.colon);
		// Name and address are appended after the label text already in the view, plus a colon.
		// When the value is null, the view is removed from the layout instead.
		if (orderBeanOnline.getName() != null) {
			tvNameBuyer.append(colon);
			tvNameBuyer.append(orderBeanOnline.getName());
		} else {
			tvNameBuyer.setVisibility(View.GONE);
		}

		if (orderBeanOnline.getAddr() != null) {
			tvAddr.append(colon);
			tvAddr.append(orderBeanOnline.getAddr());
		} else {
			tvAddr.setVisibility(View.GONE);
		}

		String remark = orderBeanOnline.getRemark();
		if (MyUtils.notEmpty(remark)) {
			tvRmark.setText(new StringBuilder(remark).toString());
			tvRmark.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Builds the expected-time line as prefix, then time label, then colon, then expected time.
	 * The prefix and the delivery-mode text depend on the order type. For courier orders, a
	 * courier type of 0 and CourMethod.SELF each get their own label, and any other value shows
	 * the courier label. Other order types leave both the prefix and tvCourMode untouched.
	 */
	protected void showCourMode() { // 配送方式
		BeanBaseOrderOnline orderBeanOnline = _order;
		Resources res = getResources();
		String colon = res.getString(R.string.colon);
		StringBuilder sbTimeExpe = new StringBuilder();
		sbTimeExpe.append(res.getString(R.string.time)).append(colon);
		switch (orderBeanOnline.getType()) {
		case OrderTypeNew.TYPE_CT_COUR_ON:
			sbTimeExpe.insert(0, res.getString(R.string.cour_time1));
			switch (orderBeanOnline.getCourType()) {
			case 0:
				tvCourMode.setText(R.string.sc_cb_way_self);
				break;
			case CourMethod.SELF:
				tvCourMode.setText(R.string.od_bt_usage_cour_self);
				break;
			default:
				tvCourMode.setText(R.string.cour);
				break;
			}
			break;
		case OrderTypeNew.TYPE_CT_TAKEN_ON:
			sbTimeExpe.insert(0, res.getString(R.string.sc_cb_way_self));
			tvCourMode.setText(R.string.sc_cb_way_self);
			break;
		case OrderTypeNew.TYPE_CT_INSHOP_ON:
			sbTimeExpe.insert(0, res.getString(R.string.inshop));
			tvCourMode.setText(R.string.inshop);
			break;
		default:
			break;
		}
		// The time line is shown only when an expected time exists; otherwise tvCourTime keeps its
		// layout visibility.
		boolean showTimeExpe = MyUtils.notEmpty(orderBeanOnline.getTimeExpe());
		if (showTimeExpe) {
			tvCourTime.setVisibility(View.VISIBLE);
			sbTimeExpe.append(orderBeanOnline.getTimeExpe());
			tvCourTime.setText(sbTimeExpe);
		}
	}

	@Override
	protected void toast(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void toast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void log(String msg) {
		Log.i("OrderDetailsActivity", msg);
	}
}
