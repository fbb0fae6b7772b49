/*
 * Activity showing one supplier, chosen by the list index passed in the intent extra, from the
 * list cached in LogicPurchase. Name, contact, address and phone are filled at once. If the
 * supplier has no category yet, it requests the supplier detail from the server, stores it on the
 * bean, and then shows the category name and its goods list.
 */
package com.seldevan.ct.store.supplier;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.NetBbg;
import com.seldevan.common.widget.WdTel;
import com.seldevan.common.widget.WdTopBar;
import com.vellerix.mer.R;

import net.duohuo.dhroid.ioc.annotation.InjectView;

import org.json.JSONObject;

/**
 * 供货商
 * 
 */
public final class ActSupplier extends BaseAct {
	/**
	 * Intent extra key carrying the index into LogicPurchase's seller list; FgStoreSupplier sets
	 * it when a row is tapped.
	 */
	static final String INTENT_EXTRA_NAME = "A";

	private LogicPurchase _logic = LogicPurchase.getIns();

	@InjectView(id = R.id.psa_wtb)
	private WdTopBar wtb;
	@InjectView(id = R.id.psa_tv_liaison)
	private TextView tvLiaison;
	@InjectView(id = R.id.psa_tv_addr)
	private TextView tvAddr;
	@InjectView(id = R.id.psa_wt)
	private WdTel wt;
	@InjectView(id = R.id.psa_tv_cata)
	private TextView tvCata;
	@InjectView(id = R.id.psa_lv_goods)
	private ListView lvGoods;
	/** 供货 */
	private BeanSeller _supplier;
	private AdapterGoods _adapterGoods;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.purchase_supplier_act);
		initView();
	}

	private void initView() {
		int selectIndex = getIntent().getIntExtra(INTENT_EXTRA_NAME, 0);
		// The index defaults to 0 when the extra is absent; the seller list must already be
		// loaded, since get is called on it directly.
		_supplier = _logic.getSellers().get(selectIndex);

		wtb.setText(_supplier.getName());
		tvLiaison.setText(_supplier.getLiaison());
		tvAddr.setText(_supplier.getAddr());
		wt.setText(_supplier.getTel());

		// A category already set, from an earlier detail request or a local add, skips the network
		// round trip.
		if (_supplier.getCata() == null)
			rqGetDetail();
		else
			showDetail();
	}

	/**
	 * 请求供货商详细
	 */
	private void rqGetDetail() {
		NetBbg.getBbgUi(new NetBbg.GetBbg() {
			@Override
			public void response(JSONObject jo) {
				if (NetBbg.isSuc(jo)) {
					// Storing the detail on the shared bean means later openings of the same
					// supplier find a category and skip the request; on failure nothing is shown.
					_supplier.setDetail(BbgJSONUtil.getJSONObject(jo, "data"));
					showDetail();
				}
			}

			@Override
			public StringBuilder urlPathAndData() {
				return new StringBuilder("ingredient/getSupplierDetail")
						.append("?id=").append(_supplier.getId());
			}
		});
	}

	/**
	 * 显示商品详情
	 */
	private void showDetail() {
		// Requires a non-null category, which initView or a successful detail response ensures
		// before this runs.
		CataDO cataDO = _supplier.getCata();
		tvCata.setText(cataDO.getName());
		_adapterGoods = new AdapterGoods(this, cataDO.getGoodses());
		lvGoods.setAdapter(_adapterGoods);
	}
}
