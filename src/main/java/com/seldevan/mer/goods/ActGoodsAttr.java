/*
 * Lets the user choose which attributes, and which of their values, apply to the goods being
 * edited, working on either the price set (intent extra 2) or the normal set. init picks the
 * shop's attribute list and the goods' current list from ActGoods.getGoodsSet() by that extra,
 * then showAttr marks shop attributes checked to mirror the goods and shows them with an
 * add-attribute footer. The top bar's right button gathers the checked items through getListGa and
 * writes them back into the shared goods object. For price attributes it also rebuilds every value
 * combination, carrying data over from the old combinations. New attributes are posted to the
 * server and appended to the list when the reply code is 1007.
 */
package com.seldevan.mer.goods;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.widget.WdCourse;
import com.seldevan.common.widget.WdTopBar;
import com.seldevan.mer.goods.self.ActGoods;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.utils.MyProperUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.JSONUtil;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;

import org.json.JSONObject;

/** 添加属性 */
public final class ActGoodsAttr extends BaseAct {
	/**
	 * Intent extra key read in init; 2 selects price attributes, any other value (default 0)
	 * selects normal ones, and the same value is passed to the adapter and sent to the server.
	 */
	public static final String INTENT_TAG = "A";
	@InjectView(id = R.id.gaa_wtb)
	private WdTopBar wtb;
	@InjectView(id = R.id.gaa_wc)
	private WdCourse wdCourse;

	@InjectView(id = R.id.gaa_tv_attr)
	private TextView tvAttr;
	@InjectView(id = R.id.gaa_tv_attr_value)
	private TextView tvAttrValue;
	@InjectView(id = R.id.gaa_tv_error0)
	private TextView tvError0;
	@InjectView(id = R.id.gaa_tv_error11)
	private TextView tvError11;
	@InjectView(id = R.id.gaa_tv_error12)
	private TextView tvError12;

	@InjectView(id = R.id.gaa_tv_error_attr2)
	private TextView tvErrorAttr2;
	@InjectView(id = R.id.gaa_tv_error_attr_value2)
	private TextView tvErrorAv2;

	@InjectView(id = R.id.gaa_lv)
	private ListView lvAttr;

	/** 2：价格 其他：普通 */
	private int tag;
	private ShopBean mShop = ShopBean.getIns();
	private ArrayList<BeanAttr> _listAttr;
	private AdapterGoodsAttr adapterGoodsAttr;
	private List<BeanGa> _listGa;
	/**
	 * Stays true until setValueNameChanged runs; while true, saveGa0 may skip the rebuild when the
	 * new selection equals the stored one.
	 */
	private boolean _noChangeOfValue = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.goods_act_attr);
		init();
	}

	protected void init() {
		tag = getIntent().getIntExtra(INTENT_TAG, 0);
		int course;
		String stopSign = getString(R.string.stop_sign), eAttr, eAv;
		if (tag == 2) {
			wtb.setText(R.string.aga_title0);
			_listAttr = mShop.getListA0();
			_listGa = ActGoods.getGoodsSet().getA0s();
			course = 9;
			eAttr = getString(R.string.gaa_example_attr_price);
			eAv = getString(R.string.gaa_example_attr_value_price);
		} else {
			wtb.setText(R.string.aga_normal_title);
			_listAttr = mShop.getListA1();
			_listGa = ActGoods.getGoodsSet().getA1s();
			course = 10;
			eAttr = getString(R.string.gaa_example_attr_normal);
			eAv = getString(R.string.gaa_example_attr_value_normal);
		}
		wtb.setCourse(course);
		wdCourse.setTag(course);
		tvAttr.setText(eAttr);
		// The example value text uses the stop sign as a separator, so each value gets its own
		// line here.
		tvAttrValue.setText(eAv.replace(stopSign, "\n"));
		tvError0.setText(eAv);
		// First two and last two characters of the example; substring throws if the example is
		// shorter than two characters.
		tvError11.setText(eAv.substring(0, 2));
		tvError12.setText(eAv.substring(eAv.length() - 2));

		tvErrorAttr2.setText(eAttr);
		tvErrorAv2.setText(eAv);
		showAttr();
	}

	@SuppressLint("InflateParams")
	private void showAttr() {
		setAttrChecked();

		View viewFooter = LayoutInflater.from(this).inflate(R.layout.item_footer_bt, null);
		((TextView) viewFooter.findViewById(R.id.ifb)).setText(R.string.aga_bt_add_attr);
		lvAttr.addFooterView(viewFooter);
		adapterGoodsAttr = new AdapterGoodsAttr(this, _listAttr, tag);
		lvAttr.setAdapter(adapterGoodsAttr);
		lvAttr.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The footer is the only row after the attribute rows, so its position equals the
				// list size and only it opens the dialog.
				if (position == _listAttr.size())
					showAttrDialog();
			}
		});
		wtb.setOnClickListenerRight(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickBtRight();
			}
		});
	}

	/** 没有属性，所有属性项不选 */
	protected void setAllAttrUnchecked() {
		for (BeanAttr attrDO : _listAttr) {
			attrDO.clearChecked();
			for (BeanAttr.Value av : attrDO.getValueList())
				av.setChecked(false);
		}
	}

	/** 根据目前设置的属性值,设置属性项的选中状态 */
	protected void setAttrChecked() {
		// A null goods list means nothing is selected yet, so every attribute and value is
		// cleared.
		if (_listGa != null)
			for (BeanAttr attrDO : _listAttr)
				setChecked(_listGa, attrDO);
		else
			setAllAttrUnchecked();
	}

	/**
	 * Resets the attribute's check count, then looks for the goods entry with the same id. On a
	 * match each value is checked only if its id appears in that entry, and the loop stops at the
	 * first match. With no match every value is unchecked.
	 */
	private void setChecked(List<BeanGa> listAttr, BeanAttr attrDO) {
		attrDO.clearChecked();
		long aid = attrDO.getId();
		for (BeanGa attr : listAttr) {
			if (attr.getId() != aid)
				continue;
			for (BeanAttr.Value av : attrDO.getValueList()) {
				av.setChecked(false);
				setValueChecked(attr.getListValue(), attrDO, av);
			}
			return;
		}
		for (BeanAttr.Value av : attrDO.getValueList())
			av.setChecked(false);
	}

	/**
	 * Marks the value checked and bumps the attribute's count on the first id match; otherwise
	 * unchecks it.
	 */
	private void setValueChecked(List<BeanGa.ItemValue> listValue, BeanAttr attrDO, BeanAttr.Value av) {
		long avid = av.getId();
		for (BeanGa.ItemValue value : listValue) {
			if (value.getId() == avid) {
				av.setChecked(true);
				attrDO.addChecked();
				return;
			}
		}
		av.setChecked(false);
	}

	private void onClickBtRight() {
		// The activity always closes, but RESULT_OK is set only when saveData reports a change.
		if (saveData(tag == 2))
			setResult(Activity.RESULT_OK);
		finish();
	}

	/**
	 * 保存值,并检测有没有改变
	 * 
	 * @return true：有更新 false：没有更新
	 */
	private boolean saveData(boolean isPrice) {
		ArrayList<BeanGa> rsList = getListGa(isPrice);
		if (isPrice)
			return saveGa0(rsList);
		else
			return saveGa1(rsList);
	}

	/** @return true：有更新 false：没有更新 */
	private boolean saveGa0(ArrayList<BeanGa> listNew) {
		BeanGoods goods = ActGoods.getGoodsSet();
		// With no value renamed and an equal list, nothing is written and false is returned.
		if (_noChangeOfValue && listNew.equals(goods.getA0s()))
			return false;
		else if (listNew.size() > 0) {
			List<BeanAttrPrice> listApsNew = new ArrayList<>();
			BeanAttrPrice apBegin = new BeanAttrPrice(goods, listNew.size());
			// Builds every combination, with the last attribute varying fastest; e.g. two
			// attributes with 2 and 3 values give 6 entries:
			// (a1,b1),(a1,b2),(a1,b3),(a2,b1),(a2,b2),(a2,b3).
			addAp(goods, listNew, listApsNew, apBegin, 0);
			// Must run before the clears below, since it reads the old attribute count and old
			// combinations from goods.
			fillAps(goods, listNew, listApsNew);
			goods.getA0s().clear();
			goods.getA0s().addAll(listNew);
			goods.getAps().clear();
			goods.getAps().addAll(listApsNew);
		} else {
			goods.getA0s().clear();
			goods.getAps().clear();
		}
		return true;
	}

	/**
	 * Recursive depth-first product: each call clones the partial combination once per value of
	 * attribute iaBegin. Only the last attribute's level adds finished combinations to listApsNew,
	 * using addAttrValueLast instead of addAttrValue.
	 */
	private void addAp(BeanGoods goods, ArrayList<BeanGa> listGa, List<BeanAttrPrice> listApsNew,
			BeanAttrPrice apBegin, int iaBegin) {
		BeanGa ga = listGa.get(iaBegin);
		List<BeanGa.ItemValue> listValue = ga.getListValue(); // 值列表
		if (listGa.size() == iaBegin + 1) {
			for (int i = 0; i < listValue.size(); i++) {
				BeanGa.ItemValue value = listValue.get(i);
				BeanAttrPrice ap = apBegin.clone(goods);
				ap.addAttrValueLast(iaBegin, ga.getId(), value.getId(), value.getName());
				listApsNew.add(ap);
			}
			return;
		}
		for (int i = 0; i < listValue.size(); i++) {
			BeanGa.ItemValue value = listValue.get(i);
			BeanAttrPrice ap = apBegin.clone(goods);
			ap.addAttrValue(iaBegin, ga.getId(), value.getId(), value.getName());
			addAp(goods, listGa, listApsNew, ap, iaBegin + 1); // 递归
		}
	}

	/**
	 * Chooses how to carry data over by comparing old and new attribute counts. With no old
	 * attributes the first new combination becomes the checked one. Equal counts match exact value
	 * ids. Fewer or more attributes match by a shorter set of value ids.
	 */
	private void fillAps(BeanGoods goods, ArrayList<BeanGa> listNew, List<BeanAttrPrice> listApsNew) {
		int lengthSource = goods.getA0s().size(), lengthNew = listNew.size();
		if (lengthSource == 0 && lengthNew > 0)
			listApsNew.get(0).setChecked(true);
		else if (lengthSource == lengthNew)
			fillApsForLengthEqual(goods.getAps(), listApsNew);
		else if (lengthNew < lengthSource)
			fillApsForLengthShort(goods.getAps(), listApsNew);
		else
			fillApsForLengthLarge(goods.getAps(), listApsNew);
	}

	/**
	 * Copies data from the old combination with the same value ids; if none of the new
	 * combinations ends up checked after copying, the first one is checked as the default.
	 */
	private void fillApsForLengthEqual(List<BeanAttrPrice> listApSource, List<BeanAttrPrice> listApNew) {
		boolean noDefChecked = true;
		for (BeanAttrPrice apNew : listApNew) {
			for (BeanAttrPrice apSource : listApSource) {
				if (apSource.equalsOfAvids(apNew)) {
					apNew.setInfo(apSource);
					if (apNew.isChecked())
						noDefChecked = false;
					break;
				}
			}
		}
		if (noDefChecked)
			listApNew.get(0).setChecked(true);
	}

	/**
	 * Fewer attributes: a new combination takes data from the first old one for which
	 * apNew.shortOfAvids(apSource) holds.
	 */
	private void fillApsForLengthShort(List<BeanAttrPrice> listApSource, List<BeanAttrPrice> listApNew) {
		for (BeanAttrPrice apNew : listApNew) {
			for (BeanAttrPrice apSource : listApSource) {
				if (apNew.shortOfAvids(apSource)) {
					apNew.setInfo(apSource);
					break;
				}
			}
		}
	}

	/**
	 * More attributes: the test is reversed, apSource.shortOfAvids(apNew), and the first old match
	 * wins.
	 */
	private void fillApsForLengthLarge(List<BeanAttrPrice> listApSource, List<BeanAttrPrice> listApNew) {
		for (BeanAttrPrice apNew : listApNew) {
			for (BeanAttrPrice apSource : listApSource) {
				if (apSource.shortOfAvids(apNew)) {
					apNew.setInfo(apSource);
					break;
				}
			}
		}
	}

	/**
	 * Keeps only checked attributes, each with only its checked values, in the order of the shop
	 * list.
	 */
	private ArrayList<BeanGa> getListGa(boolean isPrice) {
		ArrayList<BeanGa> rsList = new ArrayList<>();
		for (BeanAttr attr : _listAttr) {
			if (attr.isChecked()) {
				ArrayList<BeanGa.ItemValue> rsListValue = new ArrayList<>();
				for (BeanAttr.Value av : attr.getValueList()) {
					if (av.isChecked()) {
						rsListValue.add(new BeanGa.ItemValue(av, false));
					}
				}
				BeanGa ga = new BeanGa(attr, rsListValue, isPrice);
				rsList.add(ga);
			}
		}
		return rsList;
	}

	/**
	 * @return true：有更新 false：没有更新
	 */
	private boolean saveGa1(ArrayList<BeanGa> listNew) {
		BeanGoods goods = ActGoods.getGoodsSet();
		ArrayList<BeanGa> listPre = goods.getA1s();
		// Settings are copied from the previous entry with the same id before the stored list is
		// replaced, so the order here matters.
		syncA1Def(listNew, listPre);
		listPre.clear();
		listPre.addAll(listNew);
		return true;
	}

	private void syncA1Def(ArrayList<BeanGa> listNew, ArrayList<BeanGa> listA1Pre) {
		for (BeanGa gaCur : listNew)
			setA1Def(gaCur, listA1Pre);
	}

	private void setA1Def(BeanGa gaNew, ArrayList<BeanGa> listA1Pre) {
		for (BeanGa gaPre : listA1Pre) {
			if (gaNew.getId() == gaPre.getId()) {
				gaNew.copyParams(gaPre);
				return;
			}
		}
	}

	@SuppressLint("InflateParams")
	private void showAttrDialog() {
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_goods_attr, null);
		final EditText etAttr = (EditText) view.findViewById(R.id.dga_et_name);
		final CheckBox cbCookTogether = (CheckBox) view.findViewById(R.id.dga_cb_cook_together);
		// The cook-together option is shown here and its state is sent with the new attribute.
		cbCookTogether.setVisibility(View.VISIBLE);
		new AlertDialog.Builder(this).setTitle(R.string.aga_bt_add_attr).setView(view)
				.setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String name = etAttr.getText().toString().trim();
						// A blank name (after trimming) only shows a toast, and no request is
						// sent.
						if (MyUtils.isEmpty(name)) {
							toast(R.string.t_name_null);
							return;
						}
						addAttr(name, cbCookTogether.isChecked());
					}
				}).create().show();
	}

	private void addAttr(final String name, final boolean cookTogether) {
		Map<String, Object> map = new HashMap<>();
		map.put("sid", mShop.getId());
		map.put("name", name);
		map.put("cookTogether", cookTogether);
		map.put("tag", tag);
		// The fields are sent as one JSON string under the "data" form parameter.
		JSONObject json = new JSONObject(map);
		Map<String, Object> params = new HashMap<>();
		params.put("data", json.toString());
		String url = MyProperUtil.getUrl(this, "add_attr");
		new DhNet(url, params).doPost(new NetTask(this) {
			@Override
			public void doInUI(Response response, Integer transfer) {
				int code = JSONUtil.getInt(response.jSON(), "code");
				// 1007 marks success; "data" then holds the new attribute's id, and the new row
				// starts with no values.
				if (1007 == code) {
					long id = JSONUtil.getLong(response.jSON(), "data");
					BeanAttr attrDO = new BeanAttr(id, name);
					attrDO.setCookTogether(cookTogether);
					_listAttr.add(attrDO);
					adapterGoodsAttr.notifyDataSetChanged();
				}
				// The server message is shown whatever the code.
				String msg = JSONUtil.getString(response.jSON(), "msg");
				Toast.makeText(ActGoodsAttr.this, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Package-private; once called, the next price save rebuilds the combinations even if the
	 * selected attributes compare equal.
	 */
	void setValueNameChanged() {
		_noChangeOfValue = false;
	}

	@Override
	protected void log(String msg) {
		Log.i("ActGoodsAttr", msg);
	}
}
