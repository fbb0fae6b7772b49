/*
 * Renders BeanShopAct items as rows showing scene label, description and validity period, reusing
 * row views through a ViewHolder kept in each view's tag. It keeps the list reference it is given,
 * so the owner changes that list and then calls notifyDataSetChanged.
 */
package com.seldevan.mer.shop.act;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;

import java.util.List;

final class AdapterShopAct extends BaseAdapter
{
	//data
	private List<BeanShopAct> shopActList;
	private Context context;
	
	AdapterShopAct(List<BeanShopAct> shopActList, Context context)
	{
		this.shopActList = shopActList;
		this.context = context;
	}
	
	@Override
	public int getCount() 
	{	return shopActList.size();	}

	@Override
	public Object getItem(int position) 
	{	return shopActList.get(position);	}

	/**
	 * The row id is just the position, not the activity's server id.
	 */
	@Override
	public long getItemId(int position) 
	{	return position;	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		ViewHolder holder;
		
		if(convertView == null)
		{
			convertView = LayoutInflater.from(context).inflate(R.layout.item_shop_act, null);
			
			holder = new ViewHolder();
			holder.tvScene = (TextView) convertView.findViewById(R.id.isa_tv_scene);
			holder.tvContent = (TextView) convertView.findViewById(R.id.isa_tv_content);
			holder.tvTime = (TextView) convertView.findViewById(R.id.isa_tv_time);
			
			convertView.setTag(holder);
		}
		else
			holder = (ViewHolder) convertView.getTag();
		
		BeanShopAct beanShopAct = shopActList.get(position);

		// Activities for all customers show no scene label. Any other premise shows getTypedResId,
		// which is an empty string for values other than DIS_PREMISE_NEW.
		if(beanShopAct.getPremise() == Premise.DIS_PREMISE_NO)
			holder.tvScene.setVisibility(View.GONE);
		else
		{
			holder.tvScene.setVisibility(View.VISIBLE);
			holder.tvScene.setText(beanShopAct.getTypedResId());
		}
		
		holder.tvContent.setText(beanShopAct.getContent(context.getResources()));
		
		// The permanent end value shows as the permanent text; any other range shows as begin~end
		// dates.
		if(beanShopAct.getTimeEnd() == 253402271999999L)
			holder.tvTime.setText(R.string.permanent);
		else
			holder.tvTime.setText(
					new StringBuilder(
							MyUtils.getFormatDateNoTime(beanShopAct.getTimeBegin()))
					.append("~")
					.append(
							MyUtils.getFormatDateNoTime(beanShopAct.getTimeEnd())));
		
		return convertView;
	}
	
	private class ViewHolder
	{
		TextView tvScene;
		TextView tvContent;
		TextView tvTime;
	}

}
