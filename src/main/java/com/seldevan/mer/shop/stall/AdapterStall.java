/*
 * Adapter that turns the stall list into rows showing name, phone, address and a status label. It
 * keeps the list reference passed in by ActShopStall, so changes to that list show up after
 * notifyDataSetChanged. Rows are recycled through a ViewHolder kept in the view's tag.
 */
package com.seldevan.mer.shop.stall;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.seldevan.cons.CoopStatus;
import com.seldevan.cons.ShopStatus;
import com.vellerix.mer.R;

import java.util.List;

final class AdapterStall extends BaseAdapter {
	private List<BeanStall> _listStall;
	private LayoutInflater _inflater;
	
	AdapterStall(ActShopStall actStall, List<BeanStall> listStall) {
		_inflater = LayoutInflater.from(actStall);
		_listStall = listStall;
	}

	@Override
	public int getCount() {
		return _listStall.size();
	}

	@Override
	public BeanStall getItem(int position) {
		return _listStall.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Uses the position as the id, so ids are not stable across reordering; ActShopStall looks
		// stalls up by position instead.
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row is inflated and its four text views are cached in the tag; a recycled row
		// reuses them without further findViewById calls.
		if (convertView == null) {
			convertView = _inflater.inflate(R.layout.shop_stall_item, null);
			holder = new ViewHolder();
			
			holder.tvName = (TextView) convertView.findViewById(R.id.ssi_tv_name);
			holder.tvTel = (TextView) convertView.findViewById(R.id.ssi_tv_tel);
			holder.tvAddr = (TextView) convertView.findViewById(R.id.ssi_tv_addr);
			holder.tvStatus = (TextView) convertView.findViewById(R.id.ssi_tv_status);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		BeanStall stall = getItem(position);
		holder.tvName.setText(stall.getName());
		holder.tvTel.setText(stall.getTel());
		holder.tvAddr.setText(stall.getAddr());
		// Suspended cooperation takes priority over the shop's rest status; the label is hidden
		// explicitly in the last branch because a recycled row may still show a label from an
		// earlier stall.
		if (stall.getStatusCoop() == CoopStatus.SUSPEND) {
			holder.tvStatus.setVisibility(View.VISIBLE);
			holder.tvStatus.setText(R.string.goods_status_offline);
		} else if (stall.getStatus() == ShopStatus.STATUS_REST) {
			holder.tvStatus.setVisibility(View.VISIBLE);
			holder.tvStatus.setText(R.string.shop_status_rest);
		} else {
			holder.tvStatus.setVisibility(View.GONE);
		}
		
		return convertView;
	}
	
	private class ViewHolder {
		TextView tvName;
		TextView tvTel;
		TextView tvAddr;
		TextView tvStatus;
	}

}
