/*
 * Edits the phone number: the field starts with the stored number and uses a phone keypad, and a
 * blank entry only shows a warning instead of sending a request.
 */
package com.seldevan.common.myinfo;

import android.text.InputType;

import com.seldevan.common.R;

import java.util.Map;

/** Changes the logged-in user's phone number. */
public final class ActSetMyTel extends ActSetBase {

	@Override
	protected int getTitleId() {
		return R.string.tel_title;
	}

	@Override
	protected void init() {
		et1.setHint(R.string.tel);
		et1.setInputType(InputType.TYPE_CLASS_PHONE);
		et1.setText(mainDO.getMyTel());
	}

	@Override
	protected void save() {
		String tel = et1.getText().toString().trim();
		if (tel.length() == 0) {
			toast(R.string.t_tel_null);
		} else {
			rqSet("user/setTel", map("tel", tel));
		}
	}

	@Override
	protected void setSuc(Map<String, Object> map) {
		// Reads back the trimmed text that save posted under "tel".
		mainDO.setMyTel((String) map.get("tel"));
	}
}
