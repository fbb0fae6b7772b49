/*
 * Hosts two child fragments in one container and switches between them by hiding and showing,
 * keeping its own record of which child is on top. onActivityCreated adds the shop-options child
 * and seeds the stack with it. showFgGoods hides the current child and shows or lazily creates the
 * goods child, then pushes it. onBackPress first lets the current child handle the press; if the
 * goods child does not consume it, it returns to the previous entry and pops the stack. The mode
 * hooks return fixed resources or do nothing.
 */
package com.seldevan.mer.buy.desk;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.seldevan.mer.buy.ActBuy;
import com.seldevan.mer.buy.FragmentBase;
import com.seldevan.mer.buy.ModeBuy;
import com.vellerix.mer.R;

import java.util.Arrays;
import java.util.List;

public final class FgDeskMain extends FragmentBase {

	private FgOptShop					_fgOptShop;
	private FgDeskGoods					_fgGoods;
	private Fragment					_fgReserve;
	private Fragment					_fgQueue		;
	private Fragment					_fgCur;
	/**
	 * Children in display order, with the last entry the one shown. Each push or pop replaces the
	 * array with a resized copy. It starts as [_fgOptShop].
	 */
	private Fragment[]					_fgStack;
	
	private FragmentManager _fm;
	
	public FgDeskMain(ActBuy act, List<FragmentBase> listMode) {
		super(act, listMode);
	}

	@Override
	protected int getMode() {
		return ModeBuy.MODE_DESK;
	}

	@Override
	public int getModeName() {
		return R.string.desk_title;
	}

	@Override
	public int getModeDescr() {
		return R.string.desk_descr;
	}

	@Override
	public String getCourse() {
		return null;
	}

	@Override
	protected void resetFromSaveInfo(Bundle savedState) {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.buy_desk_fg, container, false);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Children are added into the df_opt container through the manager returned here.
		_fm = getFragmentManager();
		_fgCur = _fgOptShop = new FgOptShop(this);
		_fm.beginTransaction().add(R.id.df_opt, _fgOptShop).commit();
		_fgStack = new Fragment[]{ _fgOptShop };
	}

	@Override
	protected void initPrinter() {
	}
	
	@Override
	protected void initNumColumns()
	{
	}

	@Override
	protected void initData() {
	}
	
	@Override
	protected void scanSuc(CharSequence code) {
	}

	public boolean onBackPress() {
		if(_fgCur == _fgOptShop)
			return _fgOptShop.onBackPress();
		if(_fgCur == _fgGoods)
		{
			if(_fgGoods.onBackPress())return true;
			int len = _fgStack.length;
			// Going back shows the second-to-last entry and drops the last. For example, [opt,
			// goods] has len 2, so index 0 (opt) is shown and the stack becomes [opt]. When goods
			// is current the stack holds at least two entries, because showFgGoods pushed it after
			// opt.
			_fm.beginTransaction().hide(_fgCur).show(_fgStack[len - 2]).commit();
			_fgCur = _fgStack[len - 2];
			_fgStack = Arrays.copyOf(_fgStack, len - 1);
			// Returning to the options child refocuses its mark field and refreshes the desk
			// table.
			if(_fgCur == _fgOptShop)
				_fgOptShop.reback();
			return true;
		}
		
		return false;
	}
	
	/**
	 * With goods on top, it calls goods' back handler and then its own onBackPress. That asks
	 * goods again and steps back only if goods does not consume the press. With options on top,
	 * its back handler hides the settle widget if it is visible.
	 */
	void settleFinish() {
		if(_fgCur == _fgGoods){
			_fgGoods.onBackPress();
			onBackPress();
		}else if(_fgCur == _fgOptShop)
			_fgOptShop.onBackPress();
	}
	
	void showFgGoods(BeanDesk desk)
	{
		// Returning early keeps goods from being pushed twice.
		if(_fgCur == _fgGoods)return;
		if(_fgGoods != null){
			_fm.beginTransaction().hide(_fgCur).show(_fgGoods).commit();
		}else{
			// Created only once, then reused through hide and show, so the same instance keeps its
			// state between visits.
			_fgGoods = new FgDeskGoods(this);
			_fm.beginTransaction().hide(_fgCur).add(R.id.df_opt, _fgGoods).commit();
		}
		_fgGoods.setDesk(desk);
		_fgCur = _fgGoods;
		addToStack(_fgCur);
	}
	
	/**
	 * Pushing the fragment just below the top counts as going back and drops the top entry; any
	 * other fragment is appended. For example, [opt] plus goods gives [opt, goods]; [opt, goods,
	 * X] plus goods gives [opt, goods].
	 */
	private void addToStack(Fragment fg)
	{
		_fgCur = fg;
		int len = _fgStack.length;
		if(len > 1 && _fgStack[len - 2] == fg)
			_fgStack = Arrays.copyOf(_fgStack, len - 1);
		else
		{
			_fgStack = Arrays.copyOf(_fgStack, len + 1);
			_fgStack[len] = fg;
		}
	}
	
	@SuppressWarnings("unused")
	private void showQueue()
	{
		_fm.popBackStack();
		log("CODE_DESK_QUEUE");
	}

	private void toast(int resid)
	{
		Toast.makeText(getContext(), resid, Toast.LENGTH_SHORT).show();
	}
	
	private void log(String log)
	{
		Log.d("FragmentDesk", log);
	}
}
