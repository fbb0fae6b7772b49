/*
 * Adapter for a list of goods categories in which one row is marked as checked. The checked
 * position starts at 0. Tapping the name of another row stores it, redraws all rows and tells the
 * IOwner, which is how the owning screen learns which category to show. Each row also shows the
 * category's cart count when it is at least 1.
 */
package com.seldevan.supply.buy;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.vellerix.mer.R;

/**
 * 
 * 货品分类适配器
 * 
 */
public final class AdaCWsBasic extends BaseAdapter {

	/** owner notified of the selected category */
	private final IOwner _owner;
	/** categories, one for each item */
	private BeanCataWsBasic[] _catas;
	/** active context */
	private Context _act;
	/**
	 * Text colours resolved once in the constructor: app style for the checked row, white for the
	 * others.
	 */
	private int ctApp, ctWhite;
	/** checked position */
	private int _posiChecked;
	/** the object to inflate with the layout XML */
	private LayoutInflater _inf;

	/**
	 * 
	 * @param tab
	 * @param owner
	 *            IOwner
	 * @param catas
	 *            BeanCataWsBasic[]
	 */
	public AdaCWsBasic(Context tab, IOwner owner, BeanCataWsBasic[] catas) {
		_act = tab;
		_owner = owner;
		_inf = LayoutInflater.from(_act);
		_catas = catas;

		Resources mResources = _act.getResources();
		ctApp = mResources.getColor(R.color.app_style);
		ctWhite = mResources.getColor(com.seldevan.common.R.color.white);
	}

	@Override
	public int getCount() {
		return _catas.length;
	}

	@Override
	public Object getItem(int position) {
		return _catas[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private class ViewHolder {
		View vAll, vLine, vLineBottom, vOffline;
		TextView tv, tvNum;
		ListView lv;
	}

	public interface IOwner {
		/** set position as the selected category */
		void setSelectedCata(int position);
	}

	/**
	 * Recycled rows keep their ViewHolder in the tag; colours, background, click listener and
	 * count are set on every bind, so a reused row does not keep another category's state.
	 */
	@SuppressLint({ "ResourceAsColor", "InflateParams", "ViewHolder" })
	@Override
	public View getView(final int position, View v, ViewGroup parent) {
		ViewHolder holder;
		if (v == null) {
			v = _inf.inflate(R.layout.goods_item_cata, null);
			holder = new ViewHolder();
			holder.vAll = v.findViewById(R.id.gicata_v);
			holder.vLine = v.findViewById(R.id.gicata_line);
			holder.vLineBottom = v.findViewById(R.id.gicata_line_bottom);
			holder.vOffline = v.findViewById(R.id.gicata_tv_offline);
			holder.tv = (TextView) v.findViewById(R.id.gicata_tv_name);
			holder.tvNum = (TextView) v.findViewById(R.id.gicata_tv_num);
			holder.lv = (ListView) v.findViewById(R.id.gicata_lv_child);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		BeanCataWsBasic cata = _catas[position];
		holder.tv.setText(cata.getName());

		// Checked row: white background with app-coloured text; other rows: brown background with
		// white text.
		if (position == _posiChecked) {
			holder.tv.setTextColor(ctApp);
			holder.vAll.setBackgroundResource(com.seldevan.common.R.color.white);
		} else {
			holder.vAll.setBackgroundResource(R.color.brown1);
			holder.tv.setTextColor(ctWhite);
		}

		holder.tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the already checked row does nothing, so the owner is not told twice.
				if (position != _posiChecked) {
					setItemSelected(position);
				}
			}
		});

		// total num
		if (cata.getNum() < 1) {
			// A count of 0 or below hides the badge; a count of 3 shows "3".
			holder.tvNum.setVisibility(View.GONE);
		} else {
			holder.tvNum.setText(Integer.toString(cata.getNum()));
			holder.tvNum.setVisibility(View.VISIBLE);
		}
		return v;
	}

	/**
	 * set the act position selected
	 * 
	 * @param posi
	 */
	public void setItemSelected(int posi) {
		// The index is stored as given, with no check against the category array; the owner is
		// called after the redraw is requested.
		_posiChecked = posi;
		notifyDataSetChanged();
		_owner.setSelectedCata(posi);
	}

	int getPosiChecked() {
		return _posiChecked;
	}
}
