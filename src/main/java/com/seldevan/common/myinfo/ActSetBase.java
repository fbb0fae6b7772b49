package com.seldevan.common.myinfo;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.seldevan.common.R;
import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.util.BbgConfigCommon;
import com.seldevan.common.util.MainDOBase;
import com.seldevan.common.util.NetBbg;
import com.seldevan.common.widget.DialogProgressBbg;
import com.seldevan.common.widget.WdTopBar;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * A screen that changes one item of the logged-in user's own data: a field or two filled in, saved
 * on the server (user's uid and the new value), then kept in the main data object.
 */
abstract class ActSetBase extends BaseAct {
	protected EditText et1;
	protected EditText et2;
	protected final MainDOBase mainDO = BbgConfigCommon.getIns().getMainDO();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myinfo_act_set);
		WdTopBar wtb = (WdTopBar) findViewById(R.id.mas_wtb);
		et1 = (EditText) findViewById(R.id.mas_et1);
		et2 = (EditText) findViewById(R.id.mas_et2);
		wtb.setText(getTitleId());
		wtb.setTextRight(R.string.save, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		init();
	}

	protected abstract int getTitleId();

	/** Fills the fields (hints, input types, the value now). */
	protected abstract void init();

	/** Checks the fields and, when they hold a value, posts it with rqSet. */
	protected abstract void save();

	/** Kept once the server took the change. */
	protected abstract void setSuc(Map<String, Object> map);

	protected final void rqSet(final String urlPath, final Map<String, Object> map) {
		map.put("uid", mainDO.getUid());
		final DialogProgressBbg dg = new DialogProgressBbg(this, R.string.requesting);
		NetBbg.postBbgUi(new NetBbg.PostBbg() {
			@Override
			public String urlPath() {
				return urlPath;
			}

			@Override
			public Map<String, Object> request() {
				return map;
			}

			@Override
			public void response(JSONObject jo) {
				dg.dismiss();
				if (NetBbg.isSuc(jo)) {
					setSuc(map);
					toast(R.string.t_set_suc);
					setResult(RESULT_OK);
					finish();
				} else {
					toast(jo == null ? R.string.t_no_net : R.string.t_set_fail);
				}
			}
		});
	}

	protected static Map<String, Object> map(String key, Object value) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put(key, value);
		return map;
	}
}
