/*
 * Edits the user's own name: the field starts with the stored name, and a blank entry only shows a
 * warning instead of sending a request.
 */
package com.seldevan.common.myinfo;

import com.seldevan.common.R;

import java.util.Map;

/** Changes the logged-in user's name. */
public final class ActSetMyname extends ActSetBase {

	@Override
	protected int getTitleId() {
		return R.string.title_set_myname;
	}

	@Override
	protected void init() {
		et1.setHint(R.string.name);
		et1.setText(mainDO.getMyName());
	}

	@Override
	protected void save() {
		String name = et1.getText().toString().trim();
		if (name.length() == 0) {
			toast(R.string.t_name_null);
		} else {
			rqSet("user/setName", map("name", name));
		}
	}

	@Override
	protected void setSuc(Map<String, Object> map) {
		// The name kept is the trimmed text that save posted.
		mainDO.setMyName((String) map.get("name"));
	}
}
