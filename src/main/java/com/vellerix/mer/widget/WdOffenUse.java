/*
 * Row of shortcut buttons for frequently used operations. The operation list is a static byte
 * array shared by all instances. It is built once from the ShopBean bitmask when the first
 * instance attaches. Each attached instance is kept in a static set, so addOpt and removeOpt
 * update every visible row and then save the change to ShopBean. A tap on a button opens the
 * matching activity, and a long press asks to remove it.
 */
package com.vellerix.mer.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.cons.ShopType;
import com.seldevan.contract.ActContract;
import com.seldevan.ct.sample.ActSample;
import com.seldevan.mer.hr.ShopPerm;
import com.seldevan.supply.buy.ActSuppliers;
import com.seldevan.supply.buy.lib.ActBuyLib;
import com.vellerix.mer.R;
import com.vellerix.mer.app.ShopBean;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/** 常用操作 */
public final class WdOffenUse extends LinearLayout {

	/** 常用操作：样品 */
	public static final byte OPT_SAMPLE = 1;
	/** 常用操作：采购 */
	public static final byte OPT_SUPPLIER = 2;
	/** 常用操作：合同采购 */
	public static final byte OPT_CONTRACT = 4;

	/**
	 * The order of this array matches the order of child views in every instance. removeOpt relies
	 * on that to remove the view at the same index.
	 */
	private static byte[] opts;
	private final int[] bgs = new int[] { R.drawable.bt_blue };

	/** 该控件的所有实例 */
	private static Set<WdOffenUse> insSet;

	public WdOffenUse(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setPadding(10, 10, 10, 10);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		int opt = ShopBean.getIns().getOffenUse();
		// Only the first attach with a positive mask builds the array. Later attaches reuse it, so
		// changes made through addOpt and removeOpt are kept.
		if (opts == null && opt > 0) {
			// 将位掩码拆分为各个操作位
			opts = new byte[8];
			int index = -1;
			int i = 0;
			while (opt > 0) {
				// Tests the lowest bit. For mask 5 (binary 101), i=0 yields 1 and i=2 yields 4, so
				// opts becomes [1, 4].
				if (((opt >> 1) << 1) != opt) {
					opts[++index] = (byte) (1 << i);
				}
				opt >>= 1;
				Log.e("WdOffenUse", "47-opt = " +opt);
				++i;
			}
			
			if(index>-1){
				// Trims the 8-slot scratch array to the number of operations found.
				opts=Arrays.copyOf(opts,index+1);
			}else{
				opts=null;
			}
		}
		
		if(opts==null){
			setVisibility(View.GONE);
		}else{
			for (byte b : opts) {
				addTextView(b);
			}
		}
		
		if(insSet==null){
			insSet=new HashSet<WdOffenUse>();
		}
		
		// Registers this instance so static add and remove calls reach its buttons.
		// onDetachedFromWindow unregisters it.
		insSet.add(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		insSet.remove(this);
	}
	
	/**
	 * The success toast is shown before the duplicate check, so re-adding an existing operation
	 * also shows it. A new operation is appended at the end, where index equals the old length,
	 * matching the new button's place in each row.
	 */
	public static void addOpt(Context context,byte opt){
		Toast.makeText(context, R.string.t_set_offen_use_suc, Toast.LENGTH_SHORT).show();
		int index = 0;
		if (opts != null) {
			int len = opts.length;
			for (byte b : opts) {
				if (b == opt) {// 若已经设为常用，则不再重复添加
					return;
				}
				++index;
			}
			
			opts=Arrays.copyOf(opts, len+1);
			opts[index]=opt;
		} else {
			opts = new byte[]{opt};
		}

		if(insSet!=null){
			WdOffenUse wd;
			Iterator<WdOffenUse> itr=insSet.iterator();
			while (itr.hasNext()) {
				wd = itr.next();
				wd.addTextView(opt);
				wd.setVisibility(View.VISIBLE);
			}
		}
		
		ShopBean.getIns().addOffenUse(opt);
	}
	
	/**
	 * When the list has one entry it becomes null and index stays 0. Otherwise index is the
	 * position of opt. That same index is then used to remove the child view from every registered
	 * row.
	 */
	private void removeOpt(byte opt){
		int index=0;
		if(opts.length==1){
			opts=null;
		}else{
			for (byte b : opts) {
				if (b == opt) {
					break;
				}
				++index;
			}
			// If opt is not found, index equals the length and the array is left unchanged.
			if (index < opts.length) {
				byte[] rest = new byte[opts.length - 1];
				System.arraycopy(opts, 0, rest, 0, index);
				System.arraycopy(opts, index + 1, rest, index, opts.length - index - 1);
				opts = rest;
			}
		}
		
		if(insSet!=null){
			WdOffenUse wd;
			Iterator<WdOffenUse> itr=insSet.iterator();
			while (itr.hasNext()) {
				wd = itr.next();
				wd.removeViewAt(index);
			}
		}
		
		ShopBean.getIns().removeOffenUse(opt);
	}
	
	private void addTextView(final byte opt) {
		final TextView tv = new TextView(getContext());
		tv.setBackgroundResource(bgs[0]);
		tv.setTextColor(getResources().getColor(R.color.white));
		tv.setPadding(10, 6, 10, 6);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.rightMargin = 10;
		tv.setLayoutParams(lp);

		int resId;
		final Intent intent;
		switch (opt) {
		case OPT_SAMPLE:
			resId = R.string.sample_title;
			intent = new Intent(getContext(), ActSample.class);
			break;

		case OPT_CONTRACT:
			resId = R.string.contract_buy_title;
			intent = new Intent(getContext(), ActContract.class);
			break;

		// The target depends on the shop type when the button is built. Catering shops open
		// ActBuyLib, and others open ActSuppliers.
		case OPT_SUPPLIER:
			resId = R.string.purchase_title;
			intent = new Intent(getContext(),
					ShopBean.getIns().getType() == ShopType.TYPE_CATER ? ActBuyLib.class
							: ActSuppliers.class);
			break;

		// Unknown codes get a label but no intent, so tapping them does nothing.
		default:
			resId = R.string.unknown;
			intent = null;
			break;
		}

		tv.setText(resId);
		tv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (intent != null) {
					if (opt == OPT_CONTRACT) {// 如果操作是合同采购，则需具备相应权限之一，否则提醒用户无权限
						ShopBean shop = ShopBean.getIns();
						if (!shop.hasPerm(ShopPerm.PERM_CONTRACT_VIEW) && !shop.hasPerm(ShopPerm.PERM_CONTRACT_MANAGE)) {
							Toast.makeText(getContext(), R.string.t_no_perm,
									Toast.LENGTH_SHORT).show();
							return;
						}
					}
					getContext().startActivity(intent);
				}
			}
		});
		
		tv.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				new AlertDialog.Builder(getContext()).setTitle(R.string.dialog_alert)
				.setMessage(getResources().getString(R.string.t_del_offen_use).replace("$", tv.getText()))
				.setNegativeButton(R.string.cancel,null)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						removeOpt(opt);
					}
				}).create().show();
				
				// Returning true consumes the long press, so no normal click follows it.
				return true;
			}
		});

		addView(tv);
	}

}
