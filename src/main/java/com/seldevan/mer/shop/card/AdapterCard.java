/*
 * Binds a member's cards to list rows, showing the serial number, total, balance, validity range
 * and an optional title widget. Rows are recycled with a holder kept in each view's tag, so views
 * are looked up by id only when a row is first inflated. The adapter reads the list it was given
 * on every call, so changes to that list appear after notifyDataSetChanged.
 */
package com.seldevan.mer.shop.card;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.widget.WdTitle;

import java.util.List;

final class AdapterCard extends BaseAdapter {
	/**
	 * Kept by reference; the count and every row read it live.
	 */
	private List<BeanItemCard> _listCard;

	private LayoutInflater _inflater;
	private Resources _resources;

	AdapterCard(Context mContext, List<BeanItemCard> listCard) {
		_listCard = listCard;

		_inflater = LayoutInflater.from(mContext);
		_resources = mContext.getResources();
	}

	@Override
	public int getCount() {
		return _listCard.size();
	}

	@Override
	public Object getItem(int position) {
		return _listCard.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position; no stable ids are provided.
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A row is inflated only when none is offered for recycling; a recycled row reuses the
		// child views cached in its tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = _inflater.inflate(R.layout.item_card, null);

			holder.tvSn = (TextView) convertView.findViewById(R.id.ic_tv_sn);
			holder.tvTotal = (TextView) convertView.findViewById(R.id.ic_tv_total);
			holder.tvBalance = (TextView) convertView.findViewById(R.id.ic_tv_balance);
			holder.tvValid = (TextView) convertView.findViewById(R.id.ic_tv_valid);

			holder.wt = (WdTitle) convertView.findViewById(R.id.ic_wt);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		BeanItemCard card = _listCard.get(position);
		holder.tvBalance.setText(MyUtils.getMoneyWithLabel(card.getBalance()));
		holder.tvTotal.setText(MyUtils.getMoneyWithLabel(card.getTotal()));
		// The serial number is an int, so it is turned into text with Integer.toString.
		holder.tvSn.setText(Integer.toString(card.getSn()));

		// validity range: begin~end, or begin~permanent
		StringBuilder sbValid = new StringBuilder(MyUtils.getFormatDate(card.getTimeBegin()));
		sbValid.append("~");
		// A permanent card never reads its end time; only the permanent label follows the
		// separator.
		if (card.isPermanent()) {
			sbValid.append(_resources.getString(R.string.permanent));
		} else {
			sbValid.append(MyUtils.getFormatDate(card.getTimeEnd()));
		}
		holder.tvValid.setText(sbValid);

		// Both branches set visibility, so a recycled row never keeps the title state of the card
		// it showed before.
		if (card.getTitle() == null) {
			holder.wt.setVisibility(View.GONE);
		} else {
			holder.wt.setVisibility(View.VISIBLE);
			holder.wt.setTitleInfo(card);
		}

		return convertView;
	}

	/**
	 * Holds one row's child views so that getView can fill them without a fresh lookup.
	 */
	private class ViewHolder {
		TextView tvBalance;

		TextView tvTotal;
		TextView tvSn;
		TextView tvValid;

		WdTitle wt;
	}
}
