/*
 * Keeps one shared, lazily created list of stores for the current shop. rqGetStores hands the
 * cached list to the callback at once, or requests store/getStores with the shop's id and type. It
 * then builds a BeanStore from each element of the response's data array, caches the list and
 * calls back. A login clears the cache so the next request fetches again.
 */
package com.seldevan.store;

import android.os.Handler;
import android.os.Message;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.CallbackBbg;
import com.seldevan.common.util.MainDOBase;
import com.seldevan.common.util.NetBbg;
import com.vellerix.mer.app.ShopBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LogicStore {

	private static LogicStore ins;

	/**
	 * callback.suc runs only with a list; when the response is not successful, no callback is
	 * made.
	 */
	public void rqGetStores(final CallbackBbg callback) {
		if (stores != null) {
			callback.suc(stores);
		} else {
			ShopBean bean = ShopBean.getIns();
			NetBbg.getBbgUi(new StringBuilder("store/getStores").append("?fk=")
					.append(bean.getId()).append("&st=").append(bean.getType()),
					false, new Handler() {

				@Override
				public void handleMessage(Message msg) {
					if (NetBbg.isSuc(msg)) {
						JSONArray ja = BbgJSONUtil.getJSONArray(
								(JSONObject) msg.obj, "data");
						int len = ja.length();
						stores = new ArrayList<>(len);
						for (int i = 0; i < len; i++) {
							stores.add(new BeanStore(BbgJSONUtil
									.getJSONObjectAt(ja, i)));
						}
						callback.suc(stores);
					}
				}
			});
		}
	}

	private List<BeanStore> stores;

	private LogicStore() {
		ShopBean.getIns().addLoginWatcher(new MainDOBase.LoginWatcher() {

			@Override
			public void login() {
				stores = null;
			}
		});
	}

	/**
	 * The first call creates the instance, whose constructor registers the login watcher that
	 * resets the cache.
	 */
	public static LogicStore getIns() {
		if (ins == null) {
			ins = new LogicStore();
		}
		return ins;
	}

}
