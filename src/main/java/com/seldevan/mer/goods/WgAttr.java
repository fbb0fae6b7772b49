/*
 * A titled section holding a hint and a list, whose title can open an editing screen. The
 * constructor takes the title and hint texts from two styled attributes, and each is applied only
 * if it is set. The package-private setAdapter fills the list and, with permission, makes the
 * title start a screen chosen by a type code for a result. Without permission the title is hidden.
 * The public setAdapter and setOnTitleClickListener let other callers attach their own list and
 * click handling.
 */
package com.seldevan.mer.goods;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.seldevan.common.widget.ListViewBBG;
import com.seldevan.mer.goods.self.ActGoods;
import com.vellerix.mer.R;

/**
 * 商品规格 - 控件 属性
 */
public final class WgAttr extends LinearLayout {
	
	private TextView _tvTitle;
	private TextView _tvHint;
	private ListViewBBG _lv;
	private View _vTitle;

	public WgAttr(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		View v = LayoutInflater.from(context).inflate(R.layout.goods_v_attr, this, true);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.WgAttr);
		
		_vTitle = v.findViewById(R.id.gva_v);
		_tvTitle = (TextView) v.findViewById(R.id.gva_tv);
		_tvHint = (TextView) v.findViewById(R.id.gva_tv_hint);
		_lv = (ListViewBBG) v.findViewById(R.id.gva_lv);
		
		// Index 0 of the styleable is the title and index 1 the hint; when one is absent, the
		// layout's own text stays.
		String textResId = a.getString(0);
		if (textResId != null) {
			_tvTitle.setText(textResId);
		}
		
		String textResIdHint = a.getString(1);
		if (textResIdHint != null) {
			_tvHint.setText(textResIdHint);
		}
		
		// Recycle only after both attributes have been read.
		a.recycle();
	}
	
	void setAdapter(final ActGoods actGoods, ListAdapter adapter, final int type, boolean hasPermSet) {
		_lv.setAdapter(adapter);
		if (hasPermSet) {
			_vTitle.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// This widget's view id is the request code, so the activity's result handling
					// can tell which section started the screen.
					int requestCode = WgAttr.this.getId();
					// Codes 256, 8192 and 16 each open their own screen. Codes 2 and 4 share one
					// screen and pass the code along as an extra. Any other code does nothing.
					switch (type) {
					case 256:
						actGoods.startActivityForResult(new Intent(actGoods, ActGoodsPack.class), requestCode);
						break;
					case 8192:
						actGoods.startActivityForResult(new Intent(actGoods, ActGoodsChild.class), requestCode);
						break;
					case 16:
						actGoods.startActivityForResult(new Intent(actGoods, ActGoodsExtra.class), requestCode);
						break;
					case 2:
					case 4:
						Intent intentAttr0 = new Intent(actGoods, ActGoodsAttr.class);
						intentAttr0.putExtra(ActGoodsAttr.INTENT_TAG, type);
						actGoods.startActivityForResult(intentAttr0, requestCode);
						break;
					default:
						break;
					}
				}
			});
		} else {
			_vTitle.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 设置适配器
	 */
	public void setAdapter(ListAdapter adapter) {
		_lv.setAdapter(adapter);
	}
	
	/**
	 * 设置标题监听器
	 */
	public void setOnTitleClickListener(OnClickListener l) {
		// Makes the title visible again even if setAdapter hid it for lack of permission.
		_vTitle.setVisibility(View.VISIBLE);
		_vTitle.setOnClickListener(l);
	}
	
}
