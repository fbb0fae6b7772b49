package com.seldevan.mer.goods;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Shows the barcode of a scanned goods item as its digits; setText hands it the code.
 */
public final class WgBarcode extends TextView {

	public WgBarcode(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
