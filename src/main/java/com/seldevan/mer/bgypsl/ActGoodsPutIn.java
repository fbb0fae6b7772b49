/*
 * Shows the shop's list of put-in records and lets the user create new ones. initData first reads
 * the list cached in the LogicPutIn singleton. If no list is cached yet, it requests the first
 * page from the server, stores the parsed beans in the singleton, and calls initData again, which
 * then binds them to an AdapterPutIn. The adapter and this activity share one list object, so a
 * record that rqAddPutIn inserts at index 0 appears as soon as notifyDataSetChanged runs.
 */
package com.seldevan.mer.bgypsl;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.NetBbg;
import com.seldevan.common.widget.WdTopBar;
import com.seldevan.mer.goods.self.ActGoods;
import com.vellerix.mer.R;
import com.vellerix.mer.app.AppContext;
import com.vellerix.mer.app.ShopBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.ioc.annotation.InjectView;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ActGoodsPutIn extends BaseAct {
	@InjectView(id = R.id.gap_wtb)
	private WdTopBar wtb;
	@InjectView(id = R.id.gap_lv)
	private ListView lvPutIn;
	@InjectView(click = "onClickCallback", id = R.id.gapi_bt_add)
	private Button btAddGoods;
	@InjectView(click = "onClickCallback", id = R.id.gapi_bt_apply)
	private Button btApply;

	private AdapterPutIn _adaPutIn;
	private List<BeanPutIn> _listPutIn;

	/**
	 * Offset sent with the page-size-30 list request; the shown code never changes it, so only the
	 * first page is fetched.
	 */
	private int _offset = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.goods_act_putin);
		initView();
		initData();
	}

	private void initView() {
		wtb.setTextRight(R.string.goods_add_putin, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAddPutIn();
			}
		});
	}

	/**
	 * Because the cache lives in a process-wide singleton, the network request runs only while
	 * nothing is cached; later visits bind the cached list directly.
	 */
	private void initData() {
		_listPutIn = LogicPutIn.getIns().getPutInList();
		if (_listPutIn == null) {
			rqGetPutInList();
		} else {
			_adaPutIn = new AdapterPutIn(this, _listPutIn);
			lvPutIn.setAdapter(_adaPutIn);
		}
	}

	public void onClickCallback(View v) {
		switch (v.getId()) {
		case R.id.gapi_bt_add:
			startActivity(new Intent(this, ActGoods.class));
			break;
		default:
			break;
		}
	}

	private void rqGetPutInList() {
		NetBbg.getBbgUi(new NetBbg.GetBbg() {
			@Override
			public void response(JSONObject jo) {
				if (NetBbg.isSuc(jo)) {
					JSONArray ja = BbgJSONUtil.getJSONArray(jo, "data");
					final int len = ja.length();
					final List<BeanPutIn> list = new ArrayList<BeanPutIn>(len);
					for (int i = 0; i < len; i++) {
						list.add(new BeanPutIn(BbgJSONUtil.getJSONObjectAt(ja,
								i)));
					}

					LogicPutIn.getIns().setPutInList(list);

					// After caching, the list is no longer null, so this second call takes the
					// adapter branch instead of requesting again; on a failed reply nothing is
					// cached and no adapter is set.
					initData();
				}
			}

			@Override
			public StringBuilder urlPathAndData() {
				return new StringBuilder("bgypsl/getPutinList")
						.append("?sid=")
						.append(ShopBean.getIns().getId())
						.append("&pageSize=30&offset=")
						.append(_offset);
			}
		});
	}

	/**
	 * Confirmation dialog; only the positive button sends the add request, and cancel just closes
	 * the dialog.
	 */
	private void showAddPutIn() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.dialog_alert)
				.setMessage(R.string.goods_putin_dm_add)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								rqAddPutIn();
							}

						}).create().show();
	}

	private void rqAddPutIn() {
		NetBbg.postBbgUi(new NetBbg.PostBbg() {
			@Override
			public void response(JSONObject jo) {
				// The null check skips the insert when the list was never loaded, since no adapter
				// exists then; new records go to index 0 so they show first.
				if (NetBbg.isSuc(jo) && _listPutIn != null) {
					_listPutIn.add(0, new BeanPutIn(BbgJSONUtil.getJSONObject(
							jo, "data")));
					_adaPutIn.notifyDataSetChanged();
				}
			}

			@Override
			public String urlPath() {
				return "bgypsl/addPutin";
			}

			@Override
			public Map<String, Object> request() {
				final Map<String, Object> map = new HashMap<String, Object>();
				map.put("sid", ShopBean.getIns().getId());
				map.put("uid", AppContext.uid);
				return map;
			}
		});
	}
}
