/*
 * Lists the shop's zones, first making sure freights and zones are loaded into the shared shop
 * bean before the list adapter is built. init picks one of three paths: load freights and then
 * zones, build the adapter at once when the shop reports its zones as initialised, or load zones
 * only. Zones must be loaded after freights because each zone matches its fid against the shop's
 * freight list while it is parsed.
 */
package com.seldevan.mer.shop.zone;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.seldevan.common.activity.BaseActLv;
import com.seldevan.common.util.BbgJSONUtil;
import com.vellerix.mer.R;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.utils.MyProperUtil;
import com.vellerix.mer.utils.NetUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.JSONUtil;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @category 修改店铺分区
 */
public final class ActShopZone extends BaseActLv {
	@Override
	protected void log(String log) {
		Log.i(ActShopZone.class.getSimpleName(), log);
	}

	static final int HANDLER_WHAT_LOCATION = 3;
	static final int HANDLER_WHAT_SET_ADDR_ORDER = 2;
	static final int HANDLER_WHAT_ADDR = 1;

	static final int RQ_TYPE_WHOLESALE = 3;

	private AdapterZone _adapterZone;
	private AdapterZone _adapterZoneLocation;

	private ShopBean mShop = ShopBean.getIns();

	private List<BeanZone> _listZone;

	@Override
	protected void init() {
		wtb.setText(R.string.shop_zone_title);

		if (mShop.isFreightUninited()) {
			// Any message from the freight request starts the zone request; the message content is
			// not read.
			NetUtil.getInstance().getFreight(this, new Handler() {
				@Override
				public void handleMessage(Message msg) {
					rqGetAddrList();
				}
			});
		}
		else if (mShop.isInitedZone()) {
			initAddr();
		}
		else {
			rqGetAddrList();
		}
	}

	private void initAddr() {
		_adapterZone = new AdapterZone(this, lv);
		lv.setAdapter(_adapterZone);
	}

	/**
	 * 获得地址列表
	 */
	private void rqGetAddrList() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("id", mShop.getId());
		params.put("type", mShop.getType());

		String url = MyProperUtil.getUrl(this, "get_addr_list");

		// When ok is not 1 nothing happens, so the list is left without an adapter.
		new DhNet(url, params).doGet(new NetTask(this) {
			@Override
			public void doInUI(Response response, Integer transfer) {
				JSONObject jo = response.jSON();
				if (BbgJSONUtil.getInt(jo, "ok", 0) == 1) {
					JSONArray ja = BbgJSONUtil.getJSONArray(response.jSON(), "data");
					_listZone = new ArrayList<BeanZone>();

					for (int i = 0; i < ja.length(); i++) {
						_listZone.add(new BeanZone(JSONUtil.getJSONObjectAt(ja, i), null, mShop.getListFreight()));
					}

					// The parsed tree is stored on the shop bean, and then initAddr builds the
					// adapter over lv.
					mShop.setListZone(_listZone);
					initAddr();
				}
			}
		});
	}

	@Override
	protected void toast(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}

}
