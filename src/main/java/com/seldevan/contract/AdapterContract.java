/*
 * Renders each BeanContractBuy as a list row with its name, remaining amount and percentage, and
 * date range. All three texts turn red while the contract's status is alert, and black otherwise.
 * ActContract builds it once and later swaps the data through setList, which triggers a redraw.
 */
package com.seldevan.contract;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.seldevan.common.R;
import com.vellerix.mer.app.MyUtils;

import java.util.List;

final class AdapterContract extends BaseAdapter{
	private List<BeanContractBuy>_list;
	private LayoutInflater _inflater;
	/**
	 * Resolved once in the constructor so getView does not look colours up per row.
	 */
	private final int _colorNormal,_colorAlert;
	
	AdapterContract(Context context,List<BeanContractBuy>list){
		_list=list;
		_inflater=LayoutInflater.from(context);
		_colorNormal=context.getResources().getColor(R.color.black);
		_colorAlert=context.getResources().getColor(com.vellerix.mer.R.color.red);
	}
	
	void setList(List<BeanContractBuy>list){
		_list=list;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount(){
		// A null list counts as empty, so the list shows no rows before data arrives.
		return _list==null?0:_list.size();
	}
	
	@Override
	public BeanContractBuy getItem(int position){
		// No bounds or null check; callers must pass a position below getCount.
		return _list.get(position);
	}
	
	@Override
	public long getItemId(int position){
		return getItem(position).getId();
	}
	
	@SuppressLint("InflateParams")
	@Override
	public View getView(int position,View view,ViewGroup parent){
		final ViewHolder holder;
		// Rows are inflated once and reused, with their text views cached in the tag.
		if(view==null){
			view=_inflater.inflate(com.vellerix.mer.R.layout.contract_item, null);
			holder=new ViewHolder();
			holder.tvBname=(TextView)view.findViewById(com.vellerix.mer.R.id.contract_item_tv_bname);
			holder.tvAmount=(TextView)view.findViewById(com.vellerix.mer.R.id.contract_item_tv_amount);
			holder.tvRange=(TextView)view.findViewById(com.vellerix.mer.R.id.contract_item_tv_range);
			view.setTag(holder);
		}else{
			holder=(ViewHolder)view.getTag();
		}
		
		final BeanContractBuy bean=getItem(position);
		final int color=bean.isAlert()?_colorAlert:_colorNormal;
		holder.tvBname.setText(bean.getBname());
		holder.tvBname.setTextColor(color);
		
		final int remain=bean.getRemain();
		final int total=bean.getTotal();
		// Remaining share of the total, multiplied in long to avoid int overflow; remain 2500 of
		// total 10000 gives 25, and a zero total gives 0.
		final int percent=total>0?(int)(remain*100L/total):0;
		holder.tvAmount.setText(view.getContext().getString(com.vellerix.mer.R.string.contract_buy_amount_fmt,
				percent,MyUtils.getMoneyNum(remain),MyUtils.getMoneyNum(total)));
		holder.tvAmount.setTextColor(color);
		
		holder.tvRange.setText(MyUtils.getFormatDateNoTime(bean.getBegin())+" ~ "+MyUtils.getFormatDateNoTime(bean.getEnd()));
		holder.tvRange.setTextColor(color);
		return view;
	}
	
	private final static class ViewHolder{
		TextView tvBname,tvAmount,tvRange;
	}
}
