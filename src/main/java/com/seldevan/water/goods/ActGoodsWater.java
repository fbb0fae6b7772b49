/*
 * Edits one bottled-water goods item on top of ActGoodsBase and adds a list of tickets, each with
 * a count, a price and an optional gift, shown in a ListView through AdaTicket. The goods comes
 * from the static _goodsSet, and its own ticket list is the one the adapter shows and the dialog
 * edits. While the goods has no id yet, tickets change only in memory and go to the server inside
 * the add request built by packRq; rqSuc then writes the returned ids back by position. Once the
 * goods has an id, each ticket add or edit is its own request, and the list changes only after the
 * server reports success.
 */
package com.seldevan.water.goods;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.NetBbg;
import com.seldevan.mer.goods.self.ActGoodsBase;
import com.seldevan.mer.goods.self.LogicBase;
import com.seldevan.mer.goods.self.LogicDis;
import com.seldevan.mer.goods.self.LogicLabel;
import com.seldevan.mer.goods.self.LogicMarkAbbr;
import com.seldevan.mer.goods.self.LogicPriceSell;
import com.seldevan.mer.goods.self.ModulePutin;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.ioc.annotation.InjectView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ActGoodsWater extends ActGoodsBase<WaterGoodsDO> {

	/**
	 * Static, so the goods handed over through setGoods or setGoodsSetToClone is shared by every
	 * instance and is what getGoods returns.
	 */
	private static WaterGoodsDO _goodsSet;

	static void setGoods( WaterGoodsDO goods ) {
		_goodsSet = goods;
	}

	@Override
	protected void setGoodsSetToClone(WaterGoodsDO goodsClone) {
		_goodsSet = goodsClone;
	}

	@InjectView( click="onClickCallback", id = R.id.wgaw_tv_add_ticket )
	private TextView tvAddTicket;
	@InjectView( id = R.id.wgaw_lv_ticket )
	private ListView lvTicket;
	
	@Override
	protected int getContentView() {
		return R.layout.water_goods_act_water;
	}
	
	@Override
	protected WaterGoodsDO getGoods() {
		return _goodsSet;
	}
	
	private LogicWaterGoods _logic = LogicWaterGoods.getIns();

	/**
	 * Same list object as the goods' tickets and the adapter's data, so adding to it and calling
	 * notifyDataSetChanged is enough to show a new row.
	 */
	private List<WaterTicketDO> _tickets;
	@Override
	protected void initAdd()
	{
		// The goods keep this list, so the tickets added here stay with the goods once added.
		_tickets = _goodsSet.getTickets();
		showTicket();
	}
	
	@Override
	protected void rqGetDetail() {
		// nothing
	}
	
	@Override
	protected void initAsSet() 
	{
		super.initAsSet();
		_tickets = _goodsSet.getTickets();
		showTicket();
	}

	private AdaTicket _adaTicket;
	/**
	 * Builds a new adapter on each call, so it must run after _tickets is set; an empty list just
	 * shows no rows.
	 */
	private void showTicket()
	{
		_adaTicket = new AdaTicket( this, _tickets );
		lvTicket.setAdapter( _adaTicket );
	}
	
	@Override
	protected String urlPathAdd() {
		return "water/addGoods";
	}

	@InjectView( id = R.id.wgaw_v_ticket )
	private View vTicket;
	
	@Override
	protected String urlPathSet() {
		return "water/setGoods";
	}
	
	@Override
	protected LogicBase<WaterGoodsDO>[] initLogicList( WaterGoodsDO goods, boolean isSet ) {
		
		vTicket.setVisibility( View.VISIBLE );
		TemplWater templ = new TemplWater();
		
		@SuppressWarnings("unchecked")
		LogicBase<WaterGoodsDO>[] logicList = new LogicBase[] {
				new LogicPriceSell<WaterGoodsDO>( this, templ, goods, isSet,null ),
				new ModulePutin<WaterGoodsDO>( this, templ, goods, isSet, null ),
				new LogicLabel<WaterGoodsDO>( this,templ, goods, isSet ),
				new LogicMarkAbbr<WaterGoodsDO>( this, templ, goods, isSet ),
				new LogicDis<WaterGoodsDO>( this,templ, goods, isSet, null )
		};
		return logicList;
	}
	
	public void onClickCallback( View v )
	{
		showDialogTicket( null ); 
	}
	
	@Override
	protected boolean packRq( Map<String, Object> rqMap, WaterGoodsDO goodsOrig ) {
		// Tickets go with the request only for goods not yet saved (id below 1); saved goods
		// change their tickets through rqAddTicket and rqSetTicket. For two tickets the map gets
		// tickets = [{price, num, gift}, {price, num}], where the second has no gift key because
		// its gift is null.
		if ( goodsOrig.getId() < 1 )
		{
			List<WaterTicketDO> tickets = _tickets;
			int len = tickets.size();
			List<Map<String, Object>> rqList = new ArrayList<Map<String,Object>>( len );
			rqMap.put( "tickets", rqList );
			for ( int i = 0; i < len; i++ )
			{
				Map<String, Object> map = new HashMap<String, Object>(3);
				rqList.add( map );
				WaterTicketDO ticket = tickets.get( i );
				map.put( "price", ticket.getPrice() );
				map.put( "num", ticket.getNum() );
				if ( ticket.getGift() != null )
				{
					map.put( "gift", ticket.getGift() );
				}
			}
		}
		return false;
	}
	
	@Override
	protected void rqSuc( WaterGoodsDO goods, JSONObject jo ) {
		if ( jo != null )
		{
			// The tids array is read by index in the order packRq sent the tickets, so tids [7, 9]
			// gives the first ticket id 7 and the second id 9. An index the array lacks throws
			// JSONException, which is caught, so that ticket keeps its old id.
			JSONArray jaTid = BbgJSONUtil.getJSONArray( jo, "tids" );
			List<WaterTicketDO> tickets = _tickets;
			int len = tickets.size();
			for ( int i = 0; i < len; i++ )
			{
				try
				{
					tickets.get( i ).setId( jaTid.getLong( i ) );
				}
				catch ( JSONException e ){}
			}
		}
	}
	
	@Override
	protected void addSuc( WaterGoodsDO goodsNew ) {
		_logic.addWaterGoods( goodsNew );
	}
	
	@Override
	protected void setSuc( WaterGoodsDO goodsNew, int tagPre )
	{
		_logic.notifyWaterGoodsChanged();
	}
	
	void showDialogTicket( final WaterTicketDO ticket )
	{
		View v = LayoutInflater.from( this ).inflate( R.layout.water_goods_dg_ticket, null );
		final EditText etNum = ( EditText ) v.findViewById( R.id.wgdt_et_num );
		final EditText etPrice = (EditText) v.findViewById( R.id.wgdt_et_price );
		final EditText etGift = (EditText) v.findViewById( R.id.wgdt_et_gift );

		// A null ticket means a new one. Otherwise the fields are filled from the ticket: the
		// price is turned into text by MyUtils.getMoneyNum, and the gift field stays empty when
		// the gift is null.
		if ( ticket != null )
		{
			etNum.setText( Integer.toString( ticket.getNum() ) );
			etPrice.setText( MyUtils.getMoneyNum( ticket.getPrice() ) );
			if ( ticket.getGift() != null )
			{
				etGift.setText( ticket.getGift() );
			}
		}
		
		final AlertDialog dg = new AlertDialog.Builder( this )
		.setTitle( R.string.water_tv_add_ticket )
		.setView( v )
		.setPositiveButton( com.seldevan.common.R.string.save, null )
		.setNegativeButton( R.string.cancel, null )
		.create();
		dg.show();
		
		// The listener is set after show because the button exists only then. Replacing the
		// default listener lets the checks below return without closing the dialog.
		dg.getButton( AlertDialog.BUTTON_POSITIVE ).setOnClickListener( new View.OnClickListener()
		{

			@Override
			public void onClick( View v )
			{
				CharSequence sNum = etNum.getText();
				if ( sNum.length() == 0 )
				{
					MyUtils.showToastNull( ActGoodsWater.this, R.string.water_tv_num_ticket );
					return;
				}

				CharSequence sPrice = etPrice.getText();
				if ( sPrice.length() == 0 )
				{
					MyUtils.showToastNull( ActGoodsWater.this, R.string.goods_detail_price );
					return;
				}
				
				// An empty gift is stored as null; packRq then leaves out the gift key and
				// AdaTicket shows empty text.
				String gift;
				{
					gift = etGift.getText().toString();
					if ( gift.length() == 0 )
					{
						gift = null;
					}
				}
				
				int num = Integer.parseInt( sNum.toString() );
				int price = MyUtils.getIntMoney( sPrice.toString() );
				// Goods with id 0 are not saved yet, so the ticket is only changed in memory.
				// Saved goods send a request instead, and the dialog closes at once without
				// waiting for the answer.
				if ( _goodsSet.getId() == 0 ) // still add
				{
					if ( ticket == null )
					{
						_tickets.add( new WaterTicketDO( num, price, gift ) );
					}
					else
					{
						ticket.set( num, price, gift );
					}
					_adaTicket.notifyDataSetChanged();
				}
				else if( ticket == null )
				{
					rqAddTicket( num, price, gift );
				}
				else
				{
					rqSetTicket( ticket, num, price, gift );
				}

				dg.dismiss();
			}
		} );
	}
	
	private void rqAddTicket( final int num, final int price, final String gift )
	{
		NetBbg.postBbgUi( new NetBbg.PostBbg() {

			@Override
			public void response( JSONObject jo ) {
				if ( NetBbg.isSuc( jo ) )
				{
					// The new ticket's id is read from data, and is 0 when that field is missing.
					_tickets.add( new WaterTicketDO( BbgJSONUtil.getInt( jo, "data", 0 ), num, price, gift ) );
					_adaTicket.notifyDataSetChanged();
				}
			}

			@Override
			public String urlPath() {
				return "water/addTicket";
			}

			@Override
			public Map<String, Object> request() {
				Map<String, Object> rsMap = getRqMap( num, price, gift );
				rsMap.put( "gid", _goodsSet.getId() );
				return rsMap;
			}
		} );
	}
	
	private void rqSetTicket( final WaterTicketDO ticket, final int num, final int price, final String gift )
	{
		NetBbg.postBbgUi( new NetBbg.PostBbg() {

			@Override
			public void response( JSONObject jo ) {
				if ( NetBbg.isSuc( jo ) )
				{
					// The local ticket changes only after the server reports success, so a failed
					// request leaves the row as it was.
					ticket.set( num, price, gift );
					_adaTicket.notifyDataSetChanged();
				}
			}

			@Override
			public String urlPath() {
				return "water/setTicket";
			}

			@Override
			public Map<String, Object> request() {
				Map<String, Object> rsMap = getRqMap( num, price, gift );
				rsMap.put( "id", ticket.getId() );
				return rsMap;
			}
		} );
	}
	
	private Map<String, Object> getRqMap( int num, int price, String gift )
	{
		// Holds the fields shared by both ticket requests; sid is the current shop's id, and gift
		// is put even when it is null.
		Map<String, Object> rsMap = new HashMap<String, Object>(5);
		rsMap.put( "sid", ShopBean.getIns().getId() );
		rsMap.put( "price", price );
		rsMap.put( "num", num );
		rsMap.put( "gift", gift );
		return rsMap;
	}
}
