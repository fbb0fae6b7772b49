/*
 * Hosts two child fragments under tabs, FgGoodsWater and FgGoodsShop, and switches between them by
 * hiding one and showing the other. _tvCur holds the tab text view shown as selected; checkTitle
 * styles it and resetTitle undoes that, so a click on the tab already selected does nothing.
 * Fragments are looked up by the tags water and supermarket, so ones the fragment manager restored
 * are reused instead of added twice.
 */
package com.seldevan.water.goods;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vellerix.mer.R;

import net.duohuo.dhroid.ioc.InjectUtil;
import net.duohuo.dhroid.ioc.annotation.InjectView;

public final class FgGoods extends Fragment {

	private int colerAppStyle;
	private int colerWhite;
	
	@InjectView( click = "onClickCallback", id = R.id.wgf_tv_water )
	private TextView tvWater;
	@InjectView( click = "onClickCallback", id = R.id.wgf_tv_supermarket )
	private TextView tvSupermarket;
	
	private FragmentManager _fm;
	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		return inflater.inflate( R.layout.water_goods_fg, container, false );
	}
	
	@Override
	public void onActivityCreated( Bundle savedInstanceState ) {
		super.onActivityCreated( savedInstanceState );
		// Injection runs first because checkTitle below styles tvWater.
		InjectUtil.inject( this );
		colerAppStyle = getResources().getColor( R.color.app_style );
		colerWhite = getResources().getColor( com.seldevan.common.R.color.white );
		_fm = getChildFragmentManager();
		fgWater = _fm.findFragmentByTag( "water" );
		fgSupermarket = _fm.findFragmentByTag( "supermarket" );
		// The water tab is added at once unless restored; the supermarket tab is created on its first click.
		if ( fgWater == null )
		{
			fgWater = new FgGoodsWater();
			_fm.beginTransaction()
			.add( R.id.wgf_main, fgWater, "water" )
			.commit();
		}
		else if ( fgSupermarket != null )
		{
			_fm.beginTransaction()
			.hide( fgSupermarket )
			.show( fgWater )
			.commit();
		}
		checkTitle( tvWater );
	}
	
	private TextView _tvCur;

	public void onClickCallback( View v )
	{
		switch ( v.getId() )
		{
		case R.id.wgf_tv_water: // 瓶装水
			clickWater();
			break;
		case R.id.wgf_tv_supermarket: // 外卖超市
			clickSupermarket();
			break;
		default:
			break;
		}
	}
	
	private Fragment fgWater;
	private void clickWater() {
		// This branch is reached only while the shop tab is selected, which happens only after
		// fgSupermarket has been created, so the hide below always has a fragment.
		if ( _tvCur != tvWater )
		{
			resetTitle();
			_fm.beginTransaction()
			.hide( fgSupermarket )
			.show( fgWater )
			.commit();
			checkTitle( tvWater );
		}
	}

	private Fragment fgSupermarket;
	private void clickSupermarket() {
		if ( _tvCur != tvSupermarket )
		{
			resetTitle();
			if ( fgSupermarket == null ) // init
			{
				fgSupermarket = new FgGoodsShop();
				_fm.beginTransaction()
				.hide( fgWater )
				.add( R.id.wgf_main, fgSupermarket, "supermarket" )
				.commit();
				
			}
			else
			{
				_fm.beginTransaction()
				.hide( fgWater )
				.show( fgSupermarket )
				.commit();
			}
			checkTitle( tvSupermarket );
		}
	}
	
	/**
	 * _tvCur is set in onActivityCreated before any tab click, so it is not null here.
	 */
	private void resetTitle() {
		_tvCur.setTextColor( colerWhite );
		_tvCur.setBackgroundColor( colerAppStyle );
	}

	private void checkTitle( TextView tvCheck ) {
		_tvCur = tvCheck;
		tvCheck.setTextColor( colerAppStyle );
		tvCheck.setBackgroundColor( colerWhite );
	}
}
