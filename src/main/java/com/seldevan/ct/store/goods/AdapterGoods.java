/*
 * Adapter that shows goods in a list, binding only each item's name into the store_goods_item
 * layout. It reads the caller's list directly, without copying it.
 */
package com.seldevan.ct.store.goods;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vellerix.mer.R;

import java.util.List;

final class AdapterGoods extends BaseAdapter{
	
	private List<BeanStoreGoods> _listGoods;
	private LayoutInflater _inf;
	
	AdapterGoods(Context mContext,List<BeanStoreGoods> listGoods){
		_inf=LayoutInflater.from(mContext);
		_listGoods=listGoods;
	}
	
	@Override
	public int getCount() {
		return _listGoods.size();
	}

	@Override
	public Object getItem(int position) {
		return _listGoods.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position,View v, ViewGroup parent) {
		ViewHolder holder;
		// Inflates and finds the name view only for a fresh row; a recycled row brings its holder
		// back through its tag.
		if(v==null){
			holder=new ViewHolder();
			v=_inf.inflate(R.layout.store_goods_item, null);
			holder.tvName=(TextView)v.findViewById(R.id.sgi_tv_name);
			v.setTag(holder);
		}else{
			holder=(ViewHolder) v.getTag();
		}
		
		BeanStoreGoods goods=_listGoods.get(position);
		holder.tvName.setText(goods.getName());
		
		return v;
	}
	private class ViewHolder{
		TextView tvName;
	}

}
