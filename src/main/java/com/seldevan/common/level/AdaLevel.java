/*
 * Feeds a list widget with price levels from a caller-supplied list, showing each level's name and
 * highlighting exactly one row. The highlighted index lives in posiCur; callers move it with
 * setItemSelected, which redraws the list, and read it back with getPosiCur.
 */
package com.seldevan.common.level;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vellerix.mer.R;

import java.util.List;

/**
 * 价格层级展示！
 */
final class AdaLevel extends BaseAdapter {

	private List<LevelDO> _listLevel;
	private LayoutInflater _inf;
	/**
	 * Starts at 0, so the first row is highlighted until setItemSelected is called.
	 */
	private int posiCur;// 选中位置！
	/**
	 * Colors are resolved once in the constructor, so getView does not look them up for every row.
	 */
	private int ctApp, ctWhite;

	/**
	 * @param listLevel
	 *            不为空！
	 */
	AdaLevel(Context mContext, List<LevelDO> listLevel) {
		this._inf = LayoutInflater.from(mContext);
		Resources mr = mContext.getResources();
		ctApp = mr.getColor(R.color.app_style);
		ctWhite = mr.getColor(com.seldevan.common.R.color.white);
		this._listLevel = listLevel;
	}

	@Override
	public int getCount() {
		return _listLevel.size();
	}

	@Override
	public Object getItem(int position) {
		return _listLevel.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint({ "ResourceAsColor", "InflateParams", "ViewHolder" })
	@Override
	public View getView(int position, View v, ViewGroup parent) {
		ViewHolder holder;
		// A recycled row already carries its ViewHolder as its tag, so inflation and view lookup
		// only happen for new rows.
		if (v == null) {
			v = _inf.inflate(R.layout.goods_item_cata, null);
			holder = new ViewHolder();
			holder.vAll = v.findViewById(R.id.gicata_v);
			holder.tv = (TextView) v.findViewById(R.id.gicata_tv_name);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		// 设置数据
		LevelDO cata = _listLevel.get(position);
		holder.tv.setText(cata.getName());

		boolean isChecked = (position == posiCur);
		// Both branches set text color and background, because a recycled row may still show the
		// other state.
		if (isChecked) {
			holder.tv.setTextColor(ctApp);
			holder.vAll.setBackgroundResource(com.seldevan.common.R.color.white);
		} else {
			holder.vAll.setBackgroundResource(R.color.brown1);
			holder.tv.setTextColor(ctWhite);
		}
		return v;
	}

	void setItemSelected(int posi) {
		this.posiCur = posi;
		this.notifyDataSetChanged();
	}

	int getPosiCur() {
		return posiCur;
	}

	private class ViewHolder {
		View vAll;
		TextView tv;
	}

}
