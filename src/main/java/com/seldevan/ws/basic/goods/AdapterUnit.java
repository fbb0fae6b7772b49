/*
 * Lists a chain of packing units. Each row states how many of the next smaller unit one of it
 * holds, and the smallest unit's name is supplied separately through setUnitMin.
 */
package com.seldevan.ws.basic.goods;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.seldevan.wholesale.goods.BeanUnit;
import com.vellerix.mer.app.MyUtils;

import java.util.List;

public final class AdapterUnit extends BaseAdapter {
	// 使用适配器
	private LayoutInflater _inf;
	private List<BeanUnit> _units;
	private CharSequence _unitMin;

	public AdapterUnit(Context mContext, List<BeanUnit> units) {
		_inf = LayoutInflater.from(mContext);
		_units = units;
	}

	@Override
	public int getCount() {
		return _units.size();
	}
	@Override
	public Object getItem(int position) {
		return _units.get(position);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		if (v == null) {
			v = _inf.inflate(android.R.layout.simple_list_item_1, null);
		}
		BeanUnit unit = _units.get(position);
		// A num below 1 shows just the name. Otherwise the row reads 1, the name, =, the num
		// formatted by getTextDot1, then the next row's unit name; the last row uses _unitMin
		// instead. Example: units box(12) then bag(5) with _unitMin piece give 1box=(12)bag and
		// 1bag=(5)piece. If setUnitMin was never called, StringBuilder appends the text null on
		// the last row.
		if(unit.getNum() < 1){
			((TextView)v).setText(unit.getName());
		} else {
			((TextView)v).setText(new StringBuilder("1").append(unit.getName())
					.append("=").append(MyUtils.getTextDot1(unit.getNum()))
					.append(position + 1 == _units.size() ? _unitMin : _units.get(position + 1).getName()));
		}
		return v;
	}
	public void setUnitMin(CharSequence unitMin){
		_unitMin = unitMin;
	}
	public CharSequence getUnitMin(){
		return _unitMin;
	}
}
