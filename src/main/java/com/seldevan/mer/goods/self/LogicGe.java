/*
 * Edits the list of extras (BeanGe) attached to goods, shown in a WgAttr through an AdapterGe
 * given _as. Users with PERM_GOODS open ActGoodsExtra from the title, and on return the adapter is
 * refreshed. packRq requires at least one extra for TYPE_G5_BIT and sends the extras as {"eid":
 * id} maps when they differ from the original. rqSuc stores _as on the goods.
 */
package com.seldevan.mer.goods.self;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import com.seldevan.mer.goods.ActGoodsExtra;
import com.seldevan.mer.goods.AdapterGe;
import com.seldevan.mer.goods.BeanGe;
import com.seldevan.mer.goods.BeanGoods;
import com.seldevan.mer.goods.WgAttr;
import com.seldevan.mer.hr.ShopPerm;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

final class LogicGe extends LogicBase<BeanGoods> {
	private View _v;
	private WgAttr _wa;
	private CheckBox _cbGe;
	private ArrayList<BeanGe> _as;
	private AdapterGe _adapterGe;

	LogicGe(ActGoods act, TemplBase templ, BeanGoods goods, boolean isSet) {
		super(act, templ, goods, isSet);
	}

	@Override
	protected void init(final ActGoodsBase act, BeanGoods goods, boolean isSet) {
		_v = act.findViewById(R.id.ga_v_ge);
		_wa = (WgAttr) act.findViewById(R.id.ga_wa_ge);
		_cbGe = (CheckBox) act.findViewById(R.id.ga_cb_ge);
		_cbGe.setChecked(MyUtils.and(goods.getTag(), TAG_ALERT));
		_as = goods.getGes();
		// The alert checkbox is hidden while there are no extras; onActivityResult sets its
		// visibility again after the list may have changed.
		if (_as.isEmpty())
			_cbGe.setVisibility(View.GONE);
		_adapterGe = new AdapterGe(act, _as);
		_wa.setAdapter(_adapterGe);
		ShopBean shop = ShopBean.getIns();
		// Without PERM_GOODS no title listener is set, so the extras list cannot be opened from
		// here.
		if (shop.hasPerm(ShopPerm.PERM_GOODS))
			_wa.setOnTitleClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					act.startActivityForResult(new Intent(act,
							ActGoodsExtra.class), _wa.getId());
				}
			});
	}

	@Override
	boolean onActivityResult(int requestCode, Intent data) {
		if (requestCode != _wa.getId())
			return false;
		_adapterGe.notifyDataSetChanged();
		_cbGe.setVisibility(_as.isEmpty() ? View.GONE : View.VISIBLE);
		return true;
	}

	@Override
	boolean packRq(Map<String, Object> rqMap, BeanGoods goodsOrig, boolean isSet) {
		if (_v.getVisibility() != View.VISIBLE || _wa.getVisibility() != View.VISIBLE)
			return false;

		// An empty list clears the stored extras with an empty array only when editing goods that
		// had some; new goods send nothing. The alert tag is not added in this case.
		if (_as.isEmpty()) {
			if (_templ.getTemplateId() == TYPE_G5_BIT) {
				toast(R.string.ag_t_type_options);
				return true;
			} else if (isSet && goodsOrig.getGes().size() > 0)
				rqMap.put("extras", new Object[0]); // 清空
			return false;
		}

		// Tags are added even when the list is unchanged; equality with the original only decides
		// whether "extras" is sent.
		_act.addGoodsTag(TAG_EXTRA_ALERT);
		if (_cbGe.isChecked())
			_act.addGoodsTag(TAG_ALERT);
		if (isSet && _as.equals(goodsOrig.getGes()))
			return false;
		List<Map<String, Object>> jaAttr = new ArrayList<Map<String, Object>>(
				_as.size());
		for (BeanGe ge : _as) {
			HashMap<String, Object> jo = new HashMap<String, Object>();
			jo.put("eid", ge.getId());
			jaAttr.add(jo);
		}
		rqMap.put("extras", jaAttr);
		return false;
	}

	@Override
	void rqSuc(BeanGoods goods, JSONObject jo) {
		goods.setGes(_as);
	}

	@Override
	void notifyTemplChanged(TemplBase templ) {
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
		// The adapter is notified after clearing so the widget shows the emptied list.
		_as.clear();
		_adapterGe.notifyDataSetChanged();
	}
}
