/*
 * Builds the bytes for a test print from the printer's height, alignment and cut settings, encoded
 * as GB18030. A negative height prints the shop name and a success line in big type, then either a
 * cut or four blank lines. Heights 5 and 7 add blank lines and a footer, and any other height
 * prints only the success text.
 */
package com.vellerix.mer.device.printer;

import android.content.res.Resources;

import com.vellerix.mer.R;
import com.vellerix.mer.app.ShopBean;

import java.io.UnsupportedEncodingException;

final class FormatTest extends FormatBase{
	
	private boolean _isCut;
	private int _height;
	private String _align;
	
	protected FormatTest(Printer printer) {
		super(printer);
		this._height = printer.getHeight();
		this._align = printer.getAlign();
		this._isCut = printer.isCut();
	}
	
	byte[] formatText(Resources resources){
		StringBuilder sb = new StringBuilder();
		sb.append(_align);
		if (_height < 0) {
			sb.append(FONT_SIZE_BIG);
			sb.append(ShopBean.getIns().getName()).append("\n")
			  .append(resources.getString(R.string.ip_bt_test_suc)).append("\n");
			if (_isCut) {
				sb.append(getCutPaperCmd());
			} else {
				sb.append("\n\n\n\n");
			}
		} else {
			sb.append(resources.getString(R.string.print_suc)).append("\n");
			switch (_height) {
			case 5:
				sb.append("\n\n\n\n").append(getFootH20());
				break;
	
			case 7:
				sb.append("\n\n\n\n\n\n\n\n\n").append(getFootH40());
				break;
			}
		}
		byte[] bytes;
		try {
			bytes = sb.toString().getBytes("GB18030");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			// If the encoding is unavailable, an empty array is returned.
			bytes = new byte[0];
		}
		return bytes;
	}
	
}
