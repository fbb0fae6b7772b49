/*
 * Lists the tickets of the goods edited in ActGoodsWater, reading the same list object that the
 * activity changes, so notifyDataSetChanged is enough after an add or edit. Each row's set text
 * opens that activity's ticket dialog for the row's ticket.
 */
package com.seldevan.water.goods;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;

import java.util.List;

final class AdaTicket extends BaseAdapter {

	private LayoutInflater _inf;
	
	private List<WaterTicketDO> _tickets;
	private ActGoodsWater _act;
	
	AdaTicket( ActGoodsWater act, List<WaterTicketDO> tickets ) {
		_inf = LayoutInflater.from( act );
		_tickets = tickets;
		_act = act;
	}
	
	@Override
	public int getCount() {
		return _tickets.size();
	}

	@Override
	public Object getItem( int position ) {
		return _tickets.get( position );
	}

	@Override
	public long getItemId( int position ) {
		return position;
	}

	@Override
	public View getView( int position, View v, ViewGroup parent ) {
		
		ViewHolder holder;
		if ( v == null )
		{
			holder = new ViewHolder();
			v = _inf.inflate( R.layout.water_item_ticket, null );
			holder.tvPrice = ( TextView )v.findViewById( R.id.wit_tv_price );
			holder.tvNum = ( TextView)v.findViewById( R.id.wit_tv_num);
			holder.tvGift = ( TextView ) v.findViewById( R.id.wit_tv_gift );
			holder.tvSet = ( TextView ) v.findViewById( R.id.wit_tv_set );
			v.setTag( holder );
		}
		else
		{
			holder = ( ViewHolder) v.getTag();
		}
		
		final WaterTicketDO ticket = _tickets.get( position );
		holder.tvNum.setText( Integer.toString( ticket.getNum() ) );
		holder.tvPrice.setText( MyUtils.getMoneyWithLabel( ticket.getPrice() ) );
		// A null gift shows as empty text, so a reused row doesn't keep the gift of an earlier
		// ticket.
		holder.tvGift.setText( ticket.getGift() == null ? "" : ticket.getGift() );
		// The listener is set again on every bind because a reused row may now show a different
		// ticket.
		holder.tvSet.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick( View v )
			{
				_act.showDialogTicket( ticket );
			}
		} );
		
		return v;
	}
	
	private class ViewHolder {
		TextView tvNum;
		TextView tvPrice;
		TextView tvGift;
		TextView tvSet;
	}
}
