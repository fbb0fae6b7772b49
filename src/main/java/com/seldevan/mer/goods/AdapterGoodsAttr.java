/*
 * Shows a list of goods attributes, each row holding its own nested list of values. Users with the
 * goods permission can select, add and rename values and rename an attribute. A tap on a value
 * toggles its checked flag and updates the attribute through addChecked or subChecked. Edits go to
 * the server first; only a success reply changes the in-memory beans, updates the local database
 * and redraws the list. The tag given to the constructor is sent with every request and passed to
 * every database write.
 */
package com.seldevan.mer.goods;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.NetBbg;
import com.seldevan.mer.goods.db.DBGoodsService;
import com.seldevan.mer.hr.ShopPerm;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.utils.MyProperUtil;
import com.vellerix.mer.widget.ListViewBBG;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;

import org.json.JSONObject;

final class AdapterGoodsAttr extends BaseAdapter {

	private List<BeanAttr> attrList;
	private ActGoodsAttr _actGoodsAttr;
	private ShopBean mShop = ShopBean.getIns();
	private int tag;

	AdapterGoodsAttr(ActGoodsAttr actGoodsAttr, List<BeanAttr> attrList, int tag) {
		_actGoodsAttr = actGoodsAttr;
		this.attrList = attrList;
		this.tag=tag;
	}

	@Override
	public int getCount() {

		return this.attrList.size();
	}

	@Override
	public Object getItem(int position) {

		return this.attrList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint({ "InflateParams", "ViewHolder" })
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		// A fresh row view and value adapter are built on every call, ignoring convertView, so the
		// listeners below always hold the attribute at this position. Calling notifyDataSetChanged
		// on this adapter rebuilds every nested value list.
		View itemView = LayoutInflater.from(this._actGoodsAttr).inflate(R.layout.goods_item_attr, null);
		ListViewBBG lvValue = (ListViewBBG) itemView.findViewById(R.id.gia_lv_value);
		final TextView tvName = (TextView) itemView.findViewById(R.id.gia_attr);
		final BeanAttr attr = this.attrList.get(position);
		tvName.setText(attr.getName());
		final List<BeanAttr.Value> valueList = attr.getValueList();
		final AdapterAttrValue adapterValue = new AdapterAttrValue(this._actGoodsAttr, valueList);
		lvValue.setAdapter(adapterValue);
		// Without the goods permission the row is read-only: the option bar keeps its layout
		// visibility and no listeners are attached.
		if (mShop.hasPerm(ShopPerm.PERM_GOODS)) {
			itemView.findViewById(R.id.gia_v_opt).setVisibility(View.VISIBLE);
			itemView.findViewById(R.id.gia_tv_all).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The values are flagged first and the attribute is updated separately with
					// checkAll; the none button does the same with clearChecked.
					checkAllAvs(true, valueList, adapterValue);
					attr.checkAll();
				}
			});
			itemView.findViewById(R.id.gia_tv_none).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					checkAllAvs(false, valueList, adapterValue);
					attr.clearChecked();
				}
			});
			lvValue.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int posi, long id) {
					BeanAttr.Value value = valueList.get(posi);
					// The attribute is updated before the value's flag is flipped, so the two stay
					// in step. Only the nested adapter is refreshed, not the whole list.
					if (value.isChecked()) {
						attr.subChecked();
						value.setChecked(false);
					} else {
						attr.addChecked();
						value.setChecked(true);
					}
					adapterValue.notifyDataSetChanged();
				}
			});
			lvValue.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int posi, long id) {
					// A long press edits this value; the add button passes null instead, which
					// puts the same dialog into add mode.
					showDialogValue(attr, valueList.get(posi), valueList, adapterValue);
					return true;
				}
			});
			itemView.findViewById(R.id.gia_tv_add).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showDialogValue(attr, null, valueList, adapterValue);
				}
			});
			tvName.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					showDialogAttr(attr);
					return true;
				}
			});
		}
		return itemView;
	}

	/**
	 * Sets one checked flag on every value and refreshes only the nested list. It leaves the
	 * attribute alone, so callers pair it with checkAll or clearChecked.
	 */
	private void checkAllAvs(boolean isChecked, List<BeanAttr.Value> valueList, AdapterAttrValue adapterValue) {
		for (int i = 0; i < valueList.size(); i++) {
			valueList.get(i).setChecked(isChecked);
		}
		adapterValue.notifyDataSetChanged();
	}

	@SuppressLint("InflateParams")
	private void showDialogValue(final BeanAttr attrDO, final BeanAttr.Value value, final List<BeanAttr.Value> valueList, final AdapterAttrValue adapterValue) {
		View v = LayoutInflater.from(this._actGoodsAttr).inflate(R.layout.dialog_goods_attr, null);
		final TextView tvAttr = (TextView) v.findViewById(R.id.dga_tv_attr);
		final EditText etValue = (EditText) v.findViewById(R.id.dga_et_name);
		tvAttr.setText(attrDO.getName());
		tvAttr.setVisibility(View.VISIBLE);
		int titleResId;
		if (value == null) {
			titleResId = R.string.waa_add_attr_value;
		} else {
			titleResId = R.string.waa_set_attr_value;
			etValue.setText(value.getName());
		}
		// The positive button's real listener is attached after show(), because getButton only
		// returns the button once the dialog is shown. This keeps a tap from auto-dismissing the
		// dialog, so it can stay open on empty input or after an add.
		final AlertDialog dg = new AlertDialog.Builder(this._actGoodsAttr).setTitle(titleResId).setView(v).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.confirm, null).create();
		dg.show();

		dg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = etValue.getText().toString().trim();
				int len = name.length();
				// A blank name, after trimming, shows a toast and leaves the dialog open.
				if (len == 0) {
					Toast.makeText(_actGoodsAttr, R.string.waa_t_av_null, Toast.LENGTH_SHORT).show();
					return;
				}
				if (value == null) {
					// In add mode the field is cleared and the dialog stays open for more values;
					// the success prompt decides whether it closes. In edit mode it closes as soon
					// as the request is sent.
					etValue.setText("");
					addAttrValue(dg, attrDO, name, valueList);
				} else {
					setAttrValue(value.getId(), value, name, attrDO.getId(), adapterValue);
					dg.dismiss();
				}
			}
		});
	}

	/**
	 * On a success reply, builds a Value with the id read from the reply's data field and appends
	 * it to the shared list. It then updates the attribute, stores the value locally under the
	 * attribute's local id and rebuilds the rows.
	 */
	private void addAttrValue(final AlertDialog dg, final BeanAttr attrDO, final String value, final List<BeanAttr.Value> valueList) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("name", value);
		map.put("aid", attrDO.getId());
		map.put("sid", mShop.getId());
		map.put("tag", tag);
		NetBbg.postBbgUi("goods/add_attr_value", map, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (NetBbg.isSuc(msg)) {
					attrDO.addChecked();
					final BeanAttr.Value av = new BeanAttr.Value(BbgJSONUtil.getLong((JSONObject) msg.obj, "data"), value);
					valueList.add(av);// 增加属性值,并且直接选中
					DBGoodsService.getIns(_actGoodsAttr).addAttrValue(av, attrDO.getIdloc(),tag);
					notifyDataSetChanged();
					showDialogAddSuc(dg);
				}
			}
		});
	}

	/**
	 * The negative button also closes the add dialog, while the positive button closes only this
	 * prompt, leaving the add dialog open and empty.
	 */
	private void showDialogAddSuc(final AlertDialog dg) {
		new AlertDialog.Builder(_actGoodsAttr).setTitle(R.string.gaa_dt_add_value_suc).setNegativeButton(R.string.dbt_add_goods_uncontinue, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dg.dismiss();
			}
		}).setPositiveButton(R.string.add_continue, null).create().show();

	}

	/**
	 * Renames the value on the server, keyed by its current id. On success it renames the bean,
	 * redraws the rows, tells the activity through setValueNameChanged and writes the change to
	 * the local database.
	 */
	private void setAttrValue(long id, final BeanAttr.Value value, final String name, long aid, final AdapterAttrValue adapterValue) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("idPre", value.getId());
		map.put("name", name);
		map.put("aid", aid);
		map.put("sid", mShop.getId());
		map.put("tag", tag);
		NetBbg.postBbgUi("goods/set_attr_value", map, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (NetBbg.isSuc(msg)) {
					value.setName(name);
					notifyDataSetChanged();
					_actGoodsAttr.setValueNameChanged();// sku全部刷新
					DBGoodsService.getIns(_actGoodsAttr).setAttrValue(value, tag);
				}
			}
		});

	}

	@SuppressLint("InflateParams")
	private void showDialogAttr(final BeanAttr attr) {
		View v = LayoutInflater.from(this._actGoodsAttr).inflate(R.layout.dialog_goods_attr, null);
		final EditText et = (EditText) v.findViewById(R.id.dga_et_name);
		final CheckBox cbCookTogether = (CheckBox) v.findViewById(R.id.dga_cb_cook_together);
		cbCookTogether.setVisibility(View.VISIBLE);
		cbCookTogether.setChecked(attr.isCookTogether());

		et.setText(attr.getName());
		// This confirm button uses the builder's listener, so the dialog closes on every tap, even
		// when the name is empty and only a toast appears.
		new AlertDialog.Builder(this._actGoodsAttr).setTitle(R.string.waa_d_set_attr).setView(v).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String nameTmp = et.getText().toString();
				if (MyUtils.notEmpty(nameTmp)) {
					setAttr(attr, nameTmp, cbCookTogether.isChecked());
				} else {
					Toast.makeText(_actGoodsAttr, R.string.waa_t_attr_null, Toast.LENGTH_SHORT).show();
				}
			}

			// Goes through DhNet to a URL read from properties. Success means the reply's code
			// field equals 1008; any other code, or a missing one read as 0, changes nothing.
			private void setAttr(final BeanAttr attr, final String name, final boolean cookTogether) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("idPre", attr.getId());
				map.put("name", name);
				map.put("cookTogether", cookTogether);
				map.put("sid", mShop.getId());
				map.put("tag", tag);
				String url = MyProperUtil.getUrl(_actGoodsAttr, "set_attr");
				new DhNet(url, MyUtils.packPostData(map)).doPost(new NetTask(_actGoodsAttr) {
					@Override
					public void doInUI(Response response, Integer transfer) {
						int code = BbgJSONUtil.getInt(response.jSON(), "code", 0);
						if (code == 1008) {
							attr.setName(name);
							attr.setCookTogether(cookTogether);
							notifyDataSetChanged();
							DBGoodsService.getIns(_actGoodsAttr).setAttr(attr, tag);
							// Marks the activity's result as OK so the caller can tell an
							// attribute changed.
							_actGoodsAttr.setResult(Activity.RESULT_OK);
						}
					}
				});

			}
		}).create().show();

	}
}
