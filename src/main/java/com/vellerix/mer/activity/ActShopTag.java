/*
 * Lets the user view and change a shop's tag bits through checkboxes and radio groups. The mask
 * starts as the shop's tag2 value, held in both sbTag and tagOld. The checkbox and notice-radio
 * listeners flip bits in sbTag only. Pressing the top bar's right button sends the difference to
 * the server through NetUtil.rqSetTag and then closes the screen, so leaving any other way sends
 * none of those edits. The account-management group is the exception: it sends its requests as
 * soon as the choice changes.
 */
package com.vellerix.mer.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.widget.WdTopBar;
import com.seldevan.cons.ShopTagCater;
import com.seldevan.cons.ShopTagSupply;
import com.seldevan.cons.ShopType;
import com.vellerix.mer.R;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.utils.NetUtil;

import net.duohuo.dhroid.ioc.annotation.InjectView;

/**
 * 店铺属性
 */
@SuppressWarnings("deprecation")
public final class ActShopTag extends BaseAct implements ShopTagCater {

	@InjectView(id = R.id.ast_wtb)
	private WdTopBar wtb;
	@InjectView(id = R.id.ast_v_accout_manage)
	private RadioGroup rbAccountManage;
	@InjectView(id = R.id.id_st_cb_search)
	private CheckBox cbSearch;
	@InjectView(id = R.id.id_st_cb_cour_way)
	private CheckBox cbCourWay;
	@InjectView(id = R.id.id_st_cb_cancel_order)
	private CheckBox cbCancelOrder;
	@InjectView(id = R.id.st_rb_notice)
	private RadioButton rbNotice;
	@InjectView(id = R.id.st_rg_autu_delever_goods)
	private RadioGroup rgNotice;
	@InjectView(id = R.id.st_rb_not_notice)
	private RadioButton rbNotNotice;
	/** 属性值 */
	private int sbTag;
	/** 打开时的属性值 */
	private int tagOld;

	private ShopBean mShop = ShopBean.getIns();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_shop_tag);
		// Both start equal, so setBranchTag finds nothing to send until a listener changes sbTag.
		sbTag = tagOld = mShop.getTag2();
		initView();
	}

	/**
	 * Checked states are set from the shop before any listener is attached, so these initial
	 * setChecked and check calls neither change sbTag nor send requests.
	 */
	private void initView() {

		// The values 1, 16 and 8 passed to hasTag here equal the masks 1, 1 << 4 and 1 << 3 that
		// the listeners below set and clear.
		if (mShop.hasTag(1)) {
			cbSearch.setChecked(true);
		}
		if (mShop.hasTag(16)) {
			cbCourWay.setChecked(true);
		}

		// 根据店铺类型显示不同的属性选项
		switch (mShop.getType()) {
		// Only these four shop types show the account-management group, and only the two agent
		// types below show the notice group; other types show neither.
		case ShopType.TYPE_WHOLESALER:
		case ShopType.TYPE_CENTRAL_KITCHEN_CHAIN:
		case ShopType.TYPE_FACTORY:
		case ShopType.TYPE_WORKSHOP:
			rbAccountManage.setVisibility(View.VISIBLE);
			if (mShop.hasTag(ShopTagSupply.TAG_MANAGE_BY_SELF)) {
				rbAccountManage.check(R.id.ast_rb_manage_by_self);
			} else if (mShop.hasTag(ShopTagSupply.TAG_MANAGE_BY_CUSTOMER)) {
				rbAccountManage.check(R.id.ast_rb_manage_by_customer);
			}
			rbAccountManage
					.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(RadioGroup group,
								int checkedId) {
							switch (checkedId) {
							// Each choice first clears the opposite tag and then sets its own, so
							// the shop keeps only one of the two; these requests go out at once
							// and never touch sbTag.
							case R.id.ast_rb_manage_by_self:
								NetUtil.rqSetTag(0, ShopTagSupply.TAG_MANAGE_BY_CUSTOMER, false);
								NetUtil.rqSetTag(0, ShopTagSupply.TAG_MANAGE_BY_SELF, true);
								break;
							case R.id.ast_rb_manage_by_customer:
								NetUtil.rqSetTag(0, ShopTagSupply.TAG_MANAGE_BY_SELF, false);
								NetUtil.rqSetTag(0, ShopTagSupply.TAG_MANAGE_BY_CUSTOMER, true);
								break;
							}
						}
					});

			break;
		case ShopType.TYPE_AGENT_BUYER:
		case ShopType.TYPE_AGENT_WORK:
			rgNotice.setVisibility(View.VISIBLE);
			if (mShop.hasTag(8)) {
				rbNotice.setChecked(true);
			}
			break;

		default:
			break;
		}

		wtb.setOnClickListenerRight(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setBranchTag();
				finish();
			}
		});
		cbSearch.setOnCheckedChangeListener(mOnCheckedChangeListener);
		cbCourWay.setOnCheckedChangeListener(mOnCheckedChangeListener);
		cbCancelOrder.setOnCheckedChangeListener(mOnCheckedChangeListener);

		rgNotice.setOnCheckedChangeListener(mRgOnCheckedChangeListener);
	}

	/**
	 * Sends at most two requests: one with every bit set now but not at open, and one with every
	 * bit set at open but now cleared. Example: tagOld 9 (bits 1 and 8) and sbTag 17 (bits 1 and
	 * 16) send 16 with true and 8 with false, while bit 1 is unchanged and not sent.
	 */
	private void setBranchTag() {
		if ((sbTag & ~tagOld) != 0) {
			NetUtil.rqSetTag(0, sbTag & ~tagOld, true);
		}
		if ((tagOld & ~sbTag) != 0) {
			NetUtil.rqSetTag(0, tagOld & ~sbTag, false);
		}
	}

	/**
	 * Maps checkbox ids to bits in sbTag: search to 1 and courier way to 1 << 4 (16).
	 */
	private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			switch (buttonView.getId()) {
			case R.id.id_st_cb_search:
				if (isChecked) {
					sbTag |= 1;
				} else {
					sbTag &= ~1;
				}
				break;
			case R.id.id_st_cb_cour_way:
				if (isChecked) {
					sbTag |= 1 << 4;
				} else {
					sbTag &= ~(1 << 4);
				}
				break;

			}
		}
	};
	/**
	 * The notice radio sets bit 1 << 3 (8) in sbTag, and the no-notice radio clears it.
	 */
	private RadioGroup.OnCheckedChangeListener mRgOnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			switch (checkedId) {
			case R.id.st_rb_notice:
				sbTag |= 1 << 3;
				break;

			case R.id.st_rb_not_notice:
				sbTag &= ~(1 << 3);
				break;
			}
		}
	};

	@Override
	protected void toast(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void log(String msg) {
		Log.i("ActShopTag", msg);
	}

}
