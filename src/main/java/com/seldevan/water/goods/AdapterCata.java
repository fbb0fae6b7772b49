/*
 * Shows category names as a vertical list with one position marked as checked. The checked row has
 * text in the app colour on white, and the other rows have white text on brown. The checked
 * position starts at 0 and is changed with setPosiChecked, which redraws the list; getCataChecked
 * returns the category at that position.
 */
package com.seldevan.water.goods;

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
 * 分类Adapter
 */
@SuppressLint("ViewHolder")
final class AdapterCata extends BaseAdapter {

	private LayoutInflater _inflater;
	private List<WaterShopCataDO<WaterShopGoodsDO>> catas;
	private int _colerTextChecked;
	private int _colorTextUnchecked;

	/**
	 * Index of the last row, whose bottom line is hidden; it is taken once from the list size at
	 * construction.
	 */
	private int _posiLast;
	
	AdapterCata( Context mContext, List<WaterShopCataDO<WaterShopGoodsDO>> listGc ) {
		_inflater = LayoutInflater.from( mContext );
		catas = listGc;
		
		Resources res = mContext.getResources();
		_colerTextChecked = res.getColor( R.color.app_style );
		_colorTextUnchecked = res.getColor( com.seldevan.common.R.color.white );
		
		_posiLast = listGc.size() - 1;
	}

	@Override
	public int getCount() {
		return catas.size();
	}

	@Override
	public Object getItem( int position ) {
		return catas.get( position );
	}

	@Override
	public long getItemId( int position ) {
		return position;
	}

	@Override
	@SuppressLint("InflateParams")
	public View getView( int position, View convertView, ViewGroup parent ) {
		WaterShopCataDO<WaterShopGoodsDO> gccDO = catas.get( position );
		// A new row is inflated on every call and convertView is ignored, so no row state carries
		// over between positions.
		View view = _inflater.inflate( R.layout.goods_item_cata, null );
		View vAll = view.findViewById( R.id.gicata_v );
		View vLineBottom = view.findViewById( R.id.gicata_line_bottom );
		TextView tvName = ( TextView ) view.findViewById( R.id.gicata_tv_name );
		tvName.setText( gccDO.getName() );

		boolean isChecked = position == _posiChecked;
		if ( isChecked )
		{
			tvName.setTextColor( _colerTextChecked );
			vAll.setBackgroundResource( com.seldevan.common.R.color.white );
		}
		else
		{
			vAll.setBackgroundResource( R.color.brown1 );
			tvName.setTextColor( _colorTextUnchecked );
		}
		
		// 判断最后一项不单独显示底部
		if ( position == _posiLast )
		{
			vLineBottom.setVisibility( View.GONE );
		}
		else
		{
			vLineBottom.setVisibility( View.VISIBLE );
		}
		return view;
	}

	/**
	 * Defaults to 0, so the first category counts as checked until setPosiChecked is called.
	 */
	private int _posiChecked;
	void setPosiChecked( int posiChecked )
	{
		_posiChecked = posiChecked;
		notifyDataSetChanged();
	}
	
	int getPosiChecked()
	{
		return _posiChecked;
	}

	WaterShopCataDO getCataChecked() {
		return catas.get( _posiChecked );
	}
}
