/*
 * Turns the current goods' attribute list into rows of amount, type and attribute text, reading
 * the same list object that ActKitchen clears and refills.
 */
package com.seldevan.mer.kitchen;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;

import java.util.List;

final class AdapterDispatchAttr extends BaseAdapter {
	private List<BeanDispatchGoods.BeanDispatchGoodsAttr> _listAttr;

	private LayoutInflater _layoutInflater;

	public AdapterDispatchAttr(Context mContext,
			List<BeanDispatchGoods.BeanDispatchGoodsAttr> listAttr) {
		_listAttr = listAttr;
		_layoutInflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		return _listAttr.size();
	}

	@Override
	public Object getItem(int position) {
		return _listAttr.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call and convertView is ignored, so nothing is
			// carried over from an earlier row.
			convertView = _layoutInflater.inflate(R.layout.item_dispatch_attr, null);
			TextView tvAmount = (TextView) convertView.findViewById(R.id.ida_tv_amount);
			TextView tvType = (TextView) convertView.findViewById(R.id.ida_tv_type);
			TextView tvName = (TextView) convertView
					.findViewById(R.id.ida_tv_name);
		BeanDispatchGoods.BeanDispatchGoodsAttr attr = _listAttr.get(position);
		tvAmount.setText(Integer.toString(attr.getAmount()));
		// getTypeResid supplies a string resource id, so setText loads that string.
		tvType.setText(attr.getTypeResid());
		String attrValue = attr.getAttr();
		// Values joined by "^&" are shown with full-width commas, so "hot^&large" becomes
		// "hot，large"; an empty value leaves the name text as the layout sets it.
		if(MyUtils.notEmpty(attrValue)){
			attrValue = attrValue.replace("^&","，");
			tvName.setText(attrValue);
		}
		return convertView;
	}
}
