/*
 * Lets the user pick a supplier or a production enterprise, filter the list by name, and open the
 * goods import screen for the choice. The launching intent's EXTRA_SOURCE picks the mode.
 * Suppliers are always requested first. In factory mode their callback then requests factories and
 * shows those instead. Loaded items go into _all, the search text narrows them into _shown, and
 * _shown backs the list adapter.
 */
package com.seldevan.ws.basic.goods;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.util.CallbackBbg;
import com.seldevan.common.widget.WdTopBar;
import com.seldevan.supply.buy.BeanSupplier;
import com.seldevan.supply.buy.LogicSupply;
import com.vellerix.mer.R;

import java.util.ArrayList;
import java.util.List;

import net.duohuo.dhroid.ioc.annotation.InjectView;

/**
 * 导入商品时选择供应商或生产企业的界面
 **/
public final class ActImportOrgSelect extends BaseAct {

	public static final String EXTRA_SOURCE = "import_source";
	public static final byte SOURCE_SUPPLIER = 1;//供应商
	public static final byte SOURCE_FACTORY = 2;//生产企业

	@InjectView(id = R.id.ios_wtb) private WdTopBar wtb;
	@InjectView(id = R.id.ios_et_search) private EditText etSearch;
	@InjectView(id = R.id.ios_lv) private ListView lv;

	/**
	 * _shown is the filtered view the adapter is bound to; each change to it is followed by
	 * notifyDataSetChanged.
	 */
	private final List<BeanSupplier> _all = new ArrayList<BeanSupplier>();
	private final List<BeanSupplier> _shown = new ArrayList<BeanSupplier>();
	private ArrayAdapter<BeanSupplier> _adapter;
	private byte _source;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.import_org_select);

		// A missing extra defaults to supplier mode.
		_source = getIntent().getByteExtra(EXTRA_SOURCE, SOURCE_SUPPLIER);
		wtb.setText(getString(_source == SOURCE_FACTORY ? R.string.goods_import_select_factory : R.string.goods_import_select_supplier));

		_adapter = new ArrayAdapter<BeanSupplier>(this, android.R.layout.simple_list_item_1, _shown);
		lv.setAdapter(_adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes _shown rather than _all, because the adapter is backed by
				// _shown.
				openImportGoods(_shown.get(position));
			}
		});

		etSearch.addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override public void afterTextChanged(Editable s) {
				filter(s.toString().trim());
			}
		});

		loadOrgs();
	}

	private void loadOrgs() {
		// In factory mode the supplier result is ignored, but factories are requested only after
		// it arrives, so getSupplier in openImportGoods can look against the loaded suppliers.
		LogicSupply.getIns().getSuppliersForGoods(this, new CallbackBbg() {
			@Override public void suc(Object obj) {
				if (_source == SOURCE_SUPPLIER) {
					fillOrgs(obj);
				} else {
					LogicSupply.getIns().rqGetFactoriesByGoods(ActImportOrgSelect.this, new CallbackBbg() {
						@Override public void suc(Object factories) {
							fillOrgs(factories);
						}
					});
				}
			}
		});
	}

	@SuppressWarnings("unchecked")
	private void fillOrgs(Object obj) {
		_all.clear();
		// A result that is not a List, such as null, leaves the list empty. Re-filtering with the
		// current search text keeps anything typed before loading finished.
		if (obj instanceof List<?>) {
			_all.addAll((List<BeanSupplier>) obj);
		}
		filter(etSearch.getText().toString().trim());
	}

	/**
	 * Matching is a case-sensitive substring test. For example, key "Fa" matches "Farm" but not
	 * "farm", and items with a null name show only when the key is empty.
	 */
	private void filter(String key) {
		_shown.clear();
		if (key.length() == 0) {
			_shown.addAll(_all);
		} else {
			int len = _all.size();
			for (int i = 0; i < len; i++) {
				BeanSupplier o = _all.get(i);
				String name = o.getName();
				if (name != null && name.contains(key)) {
					_shown.add(o);
				}
			}
		}
		_adapter.notifyDataSetChanged();
	}

	private void openImportGoods(BeanSupplier org) {
		byte source = _source;
		// 生产企业已是供应商时按供应商导入
		if (_source == SOURCE_FACTORY && LogicSupply.getIns().getSupplier(org.getId()) != null) {
			source = SOURCE_SUPPLIER;
		}
		Intent intent = new Intent(this, ActImportGoods.class);
		// The import screen gets the organisation's id, name and type, plus the source resolved
		// above rather than the screen's mode.
		intent.putExtra("org_id", org.getId());
		intent.putExtra("org_name", org.getName());
		intent.putExtra("org_type", org.getType());
		intent.putExtra(EXTRA_SOURCE, source);
		startActivity(intent);
	}
}
