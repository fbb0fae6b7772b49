/*
 * Category tab view bound to one BeanCata. It shows the category's name, reports clicks and
 * long-clicks on the name with that BeanCata, and switches between a checked and an unchecked
 * look. It is built from code only, since it has no constructor taking an AttributeSet.
 */
package com.seldevan.mer.buy;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seldevan.mer.goods.BeanCata;
import com.vellerix.mer.R;

public final class WdCata extends RelativeLayout {

	private int _cbgChecked;
	private int _cWhite;
	private int _ctUnchecked;
	private TextView tvCata;
	private TextView tvNum;
	private BeanCata _cata;

	public WdCata(Context context, BeanCata cata) {
		super(context);
		View v = LayoutInflater.from(context).inflate(R.layout.buy_item_cata, this, true);
		tvCata = (TextView) v.findViewById(R.id.bic_tv_name);
		tvNum = (TextView) v.findViewById(R.id.bic_tv_num);
		tvCata.setText(cata.getName());
		this._cata = cata;
		// Colors are resolved once here, so setChecked and clearChecked only apply stored values.
		Resources res = context.getResources();
		_cbgChecked = res.getColor(com.seldevan.common.R.color.blue_light);
		_cWhite = res.getColor(com.seldevan.common.R.color.white);
		_ctUnchecked = res.getColor(R.color.text_def);
	}

	public void setOnCataClickListener(final OnCataClickListener listener) {
		tvCata.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.onClick(_cata);
			}
		});
	}

	public void setOnCataLongClickListener(final OnCataLongClickListener listener) {
		tvCata.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// The listener's result goes back to Android, so true marks the long-click as
				// consumed.
				return listener.onLongClick(_cata);
			}
		});
	}

	public void hideLineRight() {
		findViewById(R.id.bic_line).setVisibility(View.GONE);
	}

	public void setChecked() {
		tvCata.setBackgroundColor(_cbgChecked);
		tvCata.setTextColor(_cWhite);
	}

	public void clearChecked() {
		// The unchecked state uses white as its background, the same color the checked state uses
		// for text.
		tvCata.setBackgroundColor(_cWhite);
		tvCata.setTextColor(_ctUnchecked);
	}

	public BeanCata getCata() {
		return _cata;
	}

	public static interface OnCataClickListener {
		void onClick(BeanCata cata);
	}

	public static interface OnCataLongClickListener {
		boolean onLongClick(BeanCata cata);
	}
}
