/*
 * Maps four checkboxes (online, in-shop, label print and remark) to goods tag bits, and only for
 * templates G0, G1, G2 and G5. When editing, init preloads each box by testing the goods tag with
 * MyUtils.and against its tag constant. packRq hands the tag of every checked box to the activity
 * through addGoodsTag and writes nothing else into the request.
 */
package com.seldevan.mer.goods.self;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import com.seldevan.mer.goods.BeanGoods;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;

import java.util.Map;

import org.json.JSONObject;

final class LogicFoodParams extends LogicBase<BeanGoods> {
	private View _v;
	private CheckBox _cbOnline;
	private CheckBox _cbInshop;
	private CheckBox _cbLabelPrint;
	private CheckBox _cbRemark;

	LogicFoodParams(ActGoods act, TemplBase templ, BeanGoods goods,
			boolean isSet) {
		super(act, templ, goods, isSet);
	}

	@Override
	protected void init(ActGoodsBase act, BeanGoods goods, boolean isSet) {
		_v = act.findViewById(R.id.ga_v_food_params);
		_cbOnline = (CheckBox) act.findViewById(R.id.ga_cb_online);
		_cbInshop = (CheckBox) act.findViewById(R.id.ga_cb_inshop);
		_cbLabelPrint = (CheckBox) act.findViewById(R.id.ga_cb_Label_print);
		_cbRemark = (CheckBox) act.findViewById(R.id.ga_cb_remark);
		// New goods keep the boxes as laid out; only editing copies the existing tags.
		if (isSet) {
			_cbOnline.setChecked(MyUtils
					.and(goods.getTag(), TAG_ONLINE));
			_cbInshop.setChecked(MyUtils
					.and(goods.getTag(), TAG_INSHOP));
			_cbLabelPrint.setChecked(MyUtils.and(goods.getTag(),
					TAG_LEBAL));
			_cbRemark.setChecked(MyUtils
					.and(goods.getTag(), TAG_REMARK));
		}
	}

	@Override
	boolean onActivityResult(int requestCode, Intent data) {
		return false;
	}

	@Override
	boolean packRq(Map<String, Object> rqMap, BeanGoods goodsOrig, boolean isSet) {
		// Never blocks the save. Unchecked boxes add no tag, and a hidden section adds none at
		// all.
		if (_v.getVisibility() != View.VISIBLE)
			return false;

		if (_cbOnline.isChecked())
			_act.addGoodsTag(TAG_ONLINE);
		if (_cbInshop.isChecked())
			_act.addGoodsTag(TAG_INSHOP);
		if (_cbLabelPrint.isChecked())
			_act.addGoodsTag(TAG_LEBAL);
		if (_cbRemark.isChecked())
			_act.addGoodsTag(TAG_REMARK);
		return false;
	}

	@Override
	void rqSuc(BeanGoods goods, JSONObject jo) {
	}

	@Override
	void notifyTemplChanged(TemplBase templ) {
		// Templates outside G0, G1, G2 and G5 hide the section, so packRq adds none of these tags
		// for them.
		switch (templ.getTemplateId()) {
		case TYPE_G0_BIT:
		case TYPE_G1_BIT:
		case TYPE_G2_BIT:
		case TYPE_G5_BIT:
			_v.setVisibility(View.VISIBLE);
			break;
		default:
			_v.setVisibility(View.GONE);
			break;
		}
	}

	@Override
	void reset() {
	}
}
