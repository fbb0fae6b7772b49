/*
 * Shows goods rows with a picture, name and price. In search mode each row also shows the category
 * name and a status text, and an extra view is made visible. Two lists are kept: allItems, always
 * the list passed in, and items, the one on screen, which the name filter replaces with a matching
 * subset or resets to allItems. The filter runs performFiltering and then publishResults, which
 * swaps items and redraws.
 */
package com.seldevan.water.goods;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldevan.common.pic.AsynImageLoader;
import com.vellerix.mer.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class AdapterGoods extends BaseAdapter implements Filterable {

	private LayoutInflater mInflater;
	private List<WaterShopGoodsDO> items;
	private List<WaterShopGoodsDO> allItems;
	private AsynImageLoader imageLoader = AsynImageLoader.getIns();
	private Resources res;
	
	public AdapterGoods( Context mContext, List<WaterShopGoodsDO> goodsData ) {
		// Both lists start as the same object, so before any filtering the adapter shows the
		// caller's list directly.
		items = goodsData;
		allItems = goodsData;
		mInflater = LayoutInflater.from( mContext );
		res = mContext.getResources();
	}
	
	/**
	 * Set only by the three-argument constructor; false gives the plain row.
	 */
	private boolean _isSearch;
	AdapterGoods( Context mContext, List<WaterShopGoodsDO> goodsData, boolean isSearch ) {
		this( mContext, goodsData );
		_isSearch = isSearch;
	}
	
	private class ViewHolder {
		ImageView ivGoodsImage;
		TextView tvGoodsName;
		TextView tvPrice;
		TextView tvCata;
		TextView tvStatus;
	}
	
	@SuppressLint("InflateParams")
	@Override
	public View getView( int position, View v, ViewGroup parent ) {
		WaterShopGoodsDO goodsBean = items.get( position );
		ViewHolder holder;
		if ( v == null )
		{
			v = mInflater.inflate( R.layout.goods_item, null );
			holder = new ViewHolder();
			holder.ivGoodsImage = ( ImageView )v.findViewById( R.id.gi_iv_image );
			holder.tvGoodsName = (TextView)v.findViewById( R.id.gi_tv_name );
			holder.tvPrice = (TextView) v.findViewById( R.id.gi_tv_price );
			holder.tvStatus = ( TextView ) v.findViewById( R.id.gi_tv_status );
			// Only in search mode is the category view looked up and stored. In plain mode tvCata
			// stays null, which is why it is used only under the same flag below.
			if ( _isSearch )
			{
				holder.tvCata = ( TextView ) v.findViewById( R.id.gi_tv_cata );
				v.findViewById( R.id.gi_tv_use ).setVisibility( View.VISIBLE );
			}
			v.setTag( holder );
		}
		else
		{
			holder = (ViewHolder) v.getTag();
		}

		holder.tvPrice.setText( goodsBean.getPriceText() );
		if ( _isSearch )
		{
			holder.tvCata.setText( goodsBean.getCataName() );
			holder.tvStatus.setText( goodsBean.getStatusTextForSearch( res ) );
		}
		imageLoader.showImgSmallGoods( holder.ivGoodsImage, goodsBean.getPic() );
		holder.tvGoodsName.setText( goodsBean.getName() );
		return v;
	}
	
	@Override
	public int getCount() {
		return items.size();
	}
	
	@Override
	public Object getItem( int position ) {
		return items.get( position );
	}
	
	@Override
	public long getItemId( int position ) {
		return position;
	}

	@Override
	public Filter getFilter() {
		// A new Filter is made on each call, but its methods read and replace this adapter's
		// fields.
		return new Filter() {
            
			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults( CharSequence constraint, FilterResults results ) {
				// Null results leave the shown list as it was, but the list is still redrawn.
				if ( results != null && results.values != null )
				{
					items = (List<WaterShopGoodsDO>) results.values;
				}
				AdapterGoods.this.notifyDataSetChanged();
			}
 
            @Override
            protected FilterResults performFiltering( CharSequence constraint ) {
                // Keeps goods whose name contains the constraint in a new list, leaving the list
                // the caller passed in untouched. An empty constraint shows that list again.
                FilterResults results = new FilterResults();
                if ( constraint == null || constraint.length() == 0 )
                {
                    results.values = allItems;
                    results.count = allItems.size();
                    return results;
                }
                // Matching ignores case in the default locale: the key ab matches the name CAB
                // because both become lower case.
                String key = constraint.toString().toLowerCase( Locale.getDefault() );
                List<WaterShopGoodsDO> matched = new ArrayList<WaterShopGoodsDO>();
                for ( WaterShopGoodsDO goods : allItems )
                {
                    // The name is taken as an Object and turned into text with toString; goods
                    // with a null name never match.
                    Object name = goods.getName();
                    if ( name != null && name.toString().toLowerCase( Locale.getDefault() ).contains( key ) )
                    {
                        matched.add( goods );
                    }
                }
                results.values = matched;
                results.count = matched.size();
                return results;
            }     
		};
	}
}
