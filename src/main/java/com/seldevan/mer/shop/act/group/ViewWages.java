/*
 * Builds the wages tab: a WdTax editor, a WdSwitcher and a save button over the wage-share config
 * held on ShopBean. If ShopBean already has the config, it is shown at once. Otherwise rqGetWxAuth
 * loads it, storing the WX tag and a BeanWagesShare, or an id -1 placeholder when the response is
 * not ok, and then calls showWages. Saving calls saveTax, posts the config's tax fields, and on
 * success records the returned id.
 */
package com.seldevan.mer.shop.act.group;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.common.util.BbgJSONUtil;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.utils.MyProperUtil;
import com.vellerix.mer.widget.WdSwitcher;
import com.vellerix.mer.widget.WdTax;

import java.util.HashMap;
import java.util.Map;

import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;

import org.json.JSONObject;

final class ViewWages extends LinearLayout{
	/**
	 * TAG_REAL_SHARE is both the switcher's tag and the value checked against the shop's WX tag;
	 * SOURCE_MIN is sent as the source of the config request.
	 */
	private final int TAG_REAL_SHARE = 0x1, TAG_REAL_NAME = 0x2, SOURCE_H5 = 0, SOURCE_MIN = 1;
	private TextView _tvAlert, _btSave;
	private WdSwitcher _ws;
	private WdTax _wdTax;
	private ShopBean mShop;
	public ViewWages(Context context) {
		super(context);
		mShop = ShopBean.getIns();
		View v = LayoutInflater.from(context).inflate(R.layout.wx_group_wages, this, true);
		_ws = (WdSwitcher) v.findViewById(R.id.wgw_ws);
		_wdTax = (WdTax) v.findViewById(R.id.wgw_tax);
		_tvAlert = (TextView) v.findViewById(R.id.wgw_tv_alert);
		_btSave = (TextView) v.findViewById(R.id.wgw_bt_save);
		_btSave.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				rqSaveWagesShare();
			}
		});
		if(mShop.isWagesShareInited()) {
			showWages();
		} else {
			rqGetWxAuth(context);
		}
	}

	private void rqGetWxAuth(Context context) {
		Map<String, Object> map = new HashMap<>();
		map.put("oid", mShop.getId());
		map.put("source", SOURCE_MIN);
		String url = MyProperUtil.getUrl(context, "get_wx_share_config");
		new DhNet(url, map).doGet(new NetTask(context) {
			
			@Override
			public void doInUI(Response response, Integer transfer) {
				if(BbgJSONUtil.getInt(response.jSON(), "ok", 0) == 1) {
					JSONObject jo = BbgJSONUtil.getJSONObject(response.jSON(), "data");
					mShop.setTagWx(BbgJSONUtil.getInt(jo, "tag",0));
					mShop.setWagesShare(new BeanWagesShare(jo));
				} else {
					// Any response without ok == 1 stores the placeholder, so showWages still runs
					// and shows the alert instead of the editor.
					mShop.setWagesShare(new BeanWagesShare());
				}
				showWages();
			}
		});
	}

	private void showWages() {
		final BeanWagesShare wagesShare = mShop.getWagesShare();
		// id -1 marks a config that could not be loaded
		if(wagesShare.getId() != null && wagesShare.getId() == -1) {
			// The null check above matters because comparing the Long to -1 unboxes it; for a
			// placeholder, only the alert stays visible.
			_tvAlert.setVisibility(VISIBLE);
			_wdTax.setVisibility(GONE);
			_ws.setVisibility(GONE);
			_btSave.setVisibility(GONE);
		} else {
			// The editor gets the stored config object itself, and rqSaveWagesShare reads that
			// same object back.
			_wdTax.setTax(wagesShare);
			_ws.setOnSwitchListener(new WdSwitcher.OnSwitchListener() {
				
				@Override
				public void rqSuc() {
				}
				
				@Override
				public boolean hasFunctionCur() {
					return MyUtils.and(mShop.getTagWx(), TAG_REAL_SHARE);
				}
				
				@Override
				public int getTag() {
					return TAG_REAL_SHARE;
				}
				
				@Override
				public int getFunctionType() {
					return WdSwitcher.FUNCTION_TYPE_WX;
				}
			});
		}
	}

	private void rqSaveWagesShare() {
		_wdTax.saveTax();
		final BeanWagesShare wagesShare = mShop.getWagesShare();
		Map<String, Object> map = new HashMap<>();
		map.put("fk", mShop.getId());
		map.put("uid", -1);
		map.put("type", (byte) 12);
		map.put("taxBase", wagesShare.getTaxBase());
		map.put("taxRadio", wagesShare.getTaxRadio());
		map.put("taxMin", wagesShare.getTaxMin());
		map.put("taxMax", wagesShare.getTaxMax());
		String url = MyProperUtil.getUrl(getContext(), "setWages");
		// Unlike the two GET requests, this POST sends the map through MyUtils.packPostData.
		new DhNet(url, MyUtils.packPostData(map)).doPost(new NetTask(getContext()) {
			
			@Override
			public void doInUI(Response response, Integer transfer) {
				// A non-ok response does nothing: no message is shown and the screen stays open.
				if(BbgJSONUtil.getInt(response.jSON(), "ok", 0) == 1) {
					// On success the returned id is kept, a message is shown, and the hosting
					// activity is finished. The cast relies on the view being built with an
					// Activity context, as ActWxGroup does with this.
					wagesShare.setId(BbgJSONUtil.getLong(response.jSON(), "data"));
					Toast.makeText(ViewWages.this.getContext(), R.string.wx_group_t_set_wages_suc, Toast.LENGTH_SHORT).show();
					((Activity) ViewWages.this.getContext()).finish();
				}
			}
		});
	}
}
