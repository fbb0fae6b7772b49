/*
 * Lists the shop's parse entries from the server and, when the adapter reports a click, opens the
 * withdrawal log for that entry. init attaches the adapter to the base class's list view and makes
 * one request, whose items are appended to the shared list.
 */
package com.vellerix.mer.finance;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.seldevan.common.activity.BaseActLv;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.NetBbg;
import com.vellerix.mer.R;
import com.vellerix.mer.app.ShopBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ActFinanceNew extends BaseActLv implements AdapterFinanceNew.OnClickDrawLogListener {
	private List<BeanItemParse> listParse;
	private AdapterFinanceNew adapterParse;

	private ShopBean mShop = ShopBean.getIns();

	@Override
	protected void init() {
		wtb.setText(getResources().getString(R.string.title_af));

		listParse = new ArrayList<BeanItemParse>();
		adapterParse = new AdapterFinanceNew(this, listParse, this);
		lv.setAdapter(adapterParse);

		rqGetParses();
	}

	private void rqGetParses() {
		// The query sends the shop id and a fixed type of 1. Items are appended rather than
		// replaced, since only init calls this method.
		NetBbg.getBbgUi(new StringBuilder("org/getParses").append("?id=").append(mShop.getId()).append("&type=").append(1), new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (NetBbg.isSuc(msg)) {
					JSONArray array = BbgJSONUtil.getJSONArray((JSONObject) msg.obj, "data");
					if (array != null) {
						int len = array.length();
						for (int i = 0; i < len; i++) {
							listParse.add(new BeanItemParse(BbgJSONUtil.getJSONObjectAt(array, i)));
						}
						adapterParse.notifyDataSetChanged();
					}
				}
			}
		});
	}

	@Override
	public void onClickDrawLog(BeanItemParse itemParse) {
		Intent intent = new Intent(this, ActFinanceDrawLog.class);
		intent.putExtra(ActFinanceDrawLog.INTENT_EXTRA_PPID, itemParse.getId());
		startActivity(intent);
	}
}
