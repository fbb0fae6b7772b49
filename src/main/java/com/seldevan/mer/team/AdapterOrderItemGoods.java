/*
 * Binds the goods of one order into rows, choosing the layout by how many components each goods
 * item has. With none or one, the row shows amount and unit, and a single component's name is
 * appended to the goods name; with two or more, amount and unit are hidden and a nested list shows
 * each component with the goods' unit. A long press on a nested component row asks the owning
 * AdapterOrderTeam to open its options for this order.
 */
package com.seldevan.mer.team;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.seldevan.mer.order.BeanOrderGoods;
import com.vellerix.mer.R;

final class AdapterOrderItemGoods extends BaseAdapter {
	
	private BeanOrderGoods[] _listGoods;
	
	private LayoutInflater _layoutInflater;
	
	/**
	 * Index of the order in AdapterOrderTeam, fixed at construction and passed back on long press.
	 */
	private int _posiOrder;
	
	private AdapterOrderTeam _adapterTeam;
	
	AdapterOrderItemGoods(AdapterOrderTeam adapterTeam, LayoutInflater layoutInflater, BeanOrderGoods[] listGoods, int posiOrder) {
		_listGoods = listGoods;
		_layoutInflater = layoutInflater;
		_posiOrder = posiOrder;
		_adapterTeam = adapterTeam;
	}
	
	@Override
	public int getCount() {
		return _listGoods.length;
	}

	@Override
	public BeanOrderGoods getItem(int position) {
		return _listGoods[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		final ViewHolder holder;
		
		// Rows are recycled with their views cached in a ViewHolder tag, so every branch below
		// sets both visibilities and the texts it shows; a row that held a component list and is
		// reused for plain goods would otherwise keep showing that list.
		if (convertView == null) {
			holder = new ViewHolder();
			
			convertView = _layoutInflater.inflate(R.layout.order_item_goods, null);
			
			holder.tvAmount = (TextView)convertView.findViewById(R.id.oig_tv_amount);
			holder.tvUnit = (TextView)convertView.findViewById(R.id.oig_tv_unit);
			holder.tvName = (TextView)convertView.findViewById(R.id.oig_tv_name);
			holder.lvComp = (ListView)convertView.findViewById(R.id.oig_lv_comp);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		BeanOrderGoods goods = _listGoods[position];
		BeanOrderGoods.ItemComp[] listComp = goods.getListComp();
		
		// A null or empty component array is treated as plain goods.
		if (listComp == null || listComp.length < 1) {
			
			setVisibilityAmount(holder, View.VISIBLE, View.GONE);
			
			holder.tvName.setText(goods.getName());
			
			holder.tvAmount.setText(Integer.toString(goods.getAmount()));
			holder.tvUnit.setText(goods.getUnit());
			
		} else {
			if (listComp.length == 1) {
				setVisibilityAmount(holder, View.VISIBLE, View.GONE);
				
				holder.tvAmount.setText(Integer.toString(goods.getAmount()));
				holder.tvUnit.setText(goods.getUnit());
				
				// Example: goods named Tea with one component Lemon shows "Tea Lemon" beside the
				// goods' own amount and unit.
				holder.tvName.setText(
						new StringBuilder(goods.getName())
								.append(" ").append(goods.getListComp()[0].getName()));

			} else {
				setVisibilityAmount(holder, View.GONE, View.VISIBLE);
				
				holder.tvName.setText(goods.getName());
				
				// A new component adapter is built on each bind, so a reused row shows this goods
				// item's components, not the previous ones.
				holder.lvComp.setAdapter(getAdapterComp(goods.getListComp(), goods.getUnit()));
				
				holder.lvComp.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,int position, long id) {

					}
				});
				// Returning true consumes the long press; the order position comes from this
				// adapter, not from the component's position.
				holder.lvComp.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> parent,View view, int position,long id) {
						_adapterTeam.showDialogOpt(_posiOrder);
						return true;
					}
				});
			}
		}
		
		return convertView;
	}
	
	/**
	 * Amount and unit share one visibility and the component list takes the other.
	 */
	private void setVisibilityAmount(ViewHolder holder, int visibilityAmount, int visibilityComp) {
		holder.tvAmount.setVisibility(visibilityAmount);
		holder.tvUnit.setVisibility(visibilityAmount);
		
		holder.lvComp.setVisibility(visibilityComp);
	}
	
	/**
	 * All rows of this nested adapter share one unit, so the unit is written only when a row view
	 * is inflated and stays correct when that view is reused.
	 */
	private BaseAdapter getAdapterComp(final BeanOrderGoods.ItemComp[] listComp, final String unit) {
		return new BaseAdapter() {
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				
				ViewHolder holder;
				
				if (convertView == null) {
					convertView = _layoutInflater.inflate(R.layout.order_item_comp, null);
					holder = new ViewHolder();
					
					convertView.setTag(holder);
					
					holder.tvAmount = (TextView)convertView.findViewById(R.id.oic_tv_amount);
					holder.tvUnit = (TextView)convertView.findViewById(R.id.oic_tv_unit);
					holder.tvName = (TextView)convertView.findViewById(R.id.oic_tv_name);
					
					holder.tvUnit.setText(unit);
					
				} else {
					holder = (ViewHolder)convertView.getTag();
				}
				
				BeanOrderGoods.ItemComp itemComp = listComp[position];
				
				holder.tvName.setText(itemComp.getName());
				holder.tvAmount.setText(Integer.toString(itemComp.getAmount()));
				
				return convertView;
			}
			
			@Override
			public long getItemId(int position) {
				return position;
			}
			
			@Override
			public Object getItem(int position) {
				return listComp[position];
			}
			
			@Override
			public int getCount() {
				return listComp.length;
			}
		};
	}
	
	private class ViewHolder {
		TextView tvName, tvAmount, tvUnit;
		ListView lvComp;
	}
	
	/**
	 * Accessors a goods row needs: amount, unit, name and the components.
	 */
	public interface ItemOrderGoods {
		
		int getAmount();
		String getUnit();
		String getName();
		
		ItemOrderComp[] getListComp();
	}
	
	/**
	 * Accessors for one component: its name and amount.
	 */
	public interface ItemOrderComp {
		String getName();
		int getAmount();
	}
}
