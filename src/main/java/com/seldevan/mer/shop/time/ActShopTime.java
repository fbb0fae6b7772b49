/*
 * Shows a shop's time ranges as tabs, one list per time type code. Stall shops get only the "a"
 * list, and other shops get "b", "d" and "a". The ranges are fetched from the server once and
 * cached on the shared ShopBean, so later openings reuse that cache instead of sending a request.
 * showTimes reads views that initViewList put into _mapView, so those views must exist before data
 * is shown.
 */
package com.seldevan.mer.shop.time;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.seldevan.common.activity.BaseActTab;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.NetBbg;
import com.vellerix.mer.R;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.utils.MyProperUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.net.JSONUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 预订时间
 */
public final class ActShopTime extends BaseActTab {
	private final String TIME_TYPE_COUR_BUY = "a";// 能否购买
	private final String TIME_TYPE_COUR_SERVICE = "b";// 菜品配送时间
	private final String TIME_TYPE_SHOP_SERVICE = "d";// 商家配送时间

	private ShopBean mShop = ShopBean.getIns();
	/**
	 * Keyed by type code. When the shop isCap, each list ends with one blank TimeRange that
	 * AdapterTime renders as the "add" row.
	 */
	private Map<String, List<TimeRange>> _map;
	/**
	 * Filled by initViewList with one ViewTime per type the shop uses, so a stall shop has only
	 * the "a" entry.
	 */
	private Map<String, ViewTime> _mapView = new HashMap<String, ViewTime>(4);

	@Override
	protected String getTitleText() {
		return getString(R.string.title_shop_time);
	}

	@Override
	protected String[] getArrayTabs() {
		// The tab titles are matched to the views returned by initViewList by position, so both
		// must list the types in the same order.
		return getResources().getStringArray(mShop.isStall() ? R.array.tab_time_stall : R.array.tab_time);
	}

	@Override
	protected View[] initViewList() {
		_mapView.put(TIME_TYPE_COUR_BUY, new ViewTime(this, R.string.time_hint_cannot_buy));
		View[] views;
		if (mShop.isStall())
			views = new View[] { _mapView.get(TIME_TYPE_COUR_BUY) };
		else {
			_mapView.put(TIME_TYPE_COUR_SERVICE, new ViewTime(this, R.string.time_hint_cour_service));
			_mapView.put(TIME_TYPE_SHOP_SERVICE, new ViewTime(this, R.string.time_hint_shop_service));
			// This array order is the tab order for non-stall shops: "b", then "d", then "a".
			views = new View[] { _mapView.get(TIME_TYPE_COUR_SERVICE), _mapView.get(TIME_TYPE_SHOP_SERVICE), _mapView.get(TIME_TYPE_COUR_BUY) };
		}
		return views;
	}

	@Override
	protected void initData() {
		// Cached lists already carry the trailing blank entries from the first load, so none are
		// added again here.
		if (mShop.isTimeInited()) {
			_map = mShop.getMapTime();
			showTimes();
		} else
			rqGetTime();
	}

	private void rqGetTime() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", mShop.getId());
		MyProperUtil.getUrl(this, "get_time_list");
		NetBbg.getBbgUi(new StringBuilder("mer/get_time_list").append("?id=").append(mShop.getId()).append("&rqT=").append(1), new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// On failure nothing is shown and nothing is cached, so the next opening requests
				// again.
				if (NetBbg.isSuc(msg)) {
					JSONObject jo = (JSONObject) msg.obj;
					JSONArray ja = JSONUtil.getJSONArray(jo, "data");
					// Lists are created fresh before parsing, so each known type has an empty list
					// to add to. A row without "type" goes into the "a" list.
					initTimes();
					for (int i = 0, len = ja.length(); i < len; i++) {
						jo = JSONUtil.getJSONObjectAt(ja, i);
						String type = BbgJSONUtil.getString(jo, "type", TIME_TYPE_COUR_BUY);
						List<TimeRange> listTime = _map.get(type);
						listTime.add(new TimeRange(jo));
					}
					// Appends the blank add-row range after the server rows. For example, two "b"
					// rows from the server give a list of size 3, where rows 0 and 1 are editable
					// and row 2 is the add row.
					if (mShop.isCap()) {
						_map.get(TIME_TYPE_COUR_BUY).add(new TimeRange());
						if (!mShop.isStall()) {
							_map.get(TIME_TYPE_COUR_SERVICE).add(new TimeRange());
							_map.get(TIME_TYPE_SHOP_SERVICE).add(new TimeRange());
						}
					}
					// Caching this map object means later adds and deletes in AdapterTime, which
					// change these same lists, are also seen on the next opening.
					mShop.setMapTime(_map);
					showTimes();
				}
			}
		});
	}

	private void initTimes() {
		_map = new HashMap<String, List<TimeRange>>(3);
		_map.put(TIME_TYPE_COUR_BUY, new ArrayList<TimeRange>());
		if (!mShop.isStall()) {
			_map.put(TIME_TYPE_COUR_SERVICE, new ArrayList<TimeRange>());
			_map.put(TIME_TYPE_SHOP_SERVICE, new ArrayList<TimeRange>());
		}
	}

	/**
	 * Each call builds a new adapter over the list objects in _map, not copies, so edits made
	 * through the adapters change _map directly.
	 */
	private void showTimes() {
		_mapView.get(TIME_TYPE_COUR_BUY).setTimeList(_map.get(TIME_TYPE_COUR_BUY), TIME_TYPE_COUR_BUY);
		if (!mShop.isStall()) {
			_mapView.get(TIME_TYPE_COUR_SERVICE).setTimeList(_map.get(TIME_TYPE_COUR_SERVICE), TIME_TYPE_COUR_SERVICE);
			_mapView.get(TIME_TYPE_SHOP_SERVICE).setTimeList(_map.get(TIME_TYPE_SHOP_SERVICE), TIME_TYPE_SHOP_SERVICE);
		}
	}

	@Override
	protected void toast(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void log(String msg) {
		Log.i("ActShopTime", msg);
	}
}
