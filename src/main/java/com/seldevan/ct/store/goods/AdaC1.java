/*
 * Adapter for the horizontal top-level catalog strip, building each cell in code as a single white
 * TextView that shows the catalog name. Recycled cells are reused as they are, and the listeners
 * are set again on every bind.
 */
package com.seldevan.ct.store.goods;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seldevan.common.R;

import java.util.List;

final class AdaC1 extends BaseAdapter{
	private Context _context;
	private List<BeanStoreCataShop> _catas;
	private LinearLayout.LayoutParams _params;
	private int _cWhite;
	private FgStoreGoodsMain _fg;
	
	/**
	 * One LayoutParams object is built here and shared by every cell: wrap width, full height, 2px
	 * right gap.
	 */
	AdaC1(FgStoreGoodsMain fg,List<BeanStoreCataShop> catas){
		_fg=fg;
		_context=fg.getContext();
		_catas=catas;
		_params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		_params.rightMargin=2;
		_cWhite=fg.getResources().getColor(R.color.white);
	}
	
	@Override
	public int getCount() {
		return _catas.size();
	}

	@Override
	public Object getItem(int position) {
		return _catas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * A recycled view is cast straight to TextView, since this adapter only ever creates
	 * TextViews.
	 */
	@Override
	public View getView(final int position, View v, ViewGroup parent) {
		final TextView tv;
		if(v==null){
			tv=new TextView(_context);
			v=tv;
			tv.setLayoutParams(_params);
			tv.setGravity(Gravity.CENTER_VERTICAL);
			tv.setTextSize(16f);
			tv.setBackgroundColor(_cWhite);
		}else{
			tv=(TextView) v;
		}
		final BeanStoreCataShop cata=_catas.get(position);
		tv.setText(cata.getName());
		tv.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				
				// Returning true consumes the long press, so the ordinary click does not also fire
				// after it.
				return true;
			}
		});
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		return v;
	}
}
