/*
 * Lets the user pick the packaging for the goods being edited in ActGoods, and add, edit or delete
 * the shop's packaging options. The shop's pack list is shown with one radio row per pack and a
 * footer row for adding. Taps change the selected id _gpid, which starts from the goods' current
 * pack. Add, edit and delete each post to a server URL, and only when the reply has an "ok" of 1
 * do they update the in-memory list, the adapter and the local goods database. The right title
 * button, where it is set up, writes the chosen pack back to the goods and, if the choice changed,
 * finishes with RESULT_OK.
 */
package com.seldevan.mer.goods;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.common.activity.BaseActLv;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.mer.goods.db.DBGoodsService;
import com.seldevan.mer.goods.self.ActGoods;
import com.seldevan.mer.hr.ShopPerm;
import com.vellerix.mer.R;
import com.vellerix.mer.app.AppContext;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.app.UtilsScy;
import com.vellerix.mer.app.UtilsXiyi;
import com.vellerix.mer.app.UtilsXjtu;
import com.vellerix.mer.utils.MyProperUtil;
import com.vellerix.mer.widget.WdMoneyInput;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 选择包装界面
 */
public final class ActGoodsPack extends BaseActLv {

	private ShopBean mShop = ShopBean.getIns();

	/**
	 * Id of the currently selected pack; 0 means no pack is selected, and tapping the selected row
	 * sets it back to 0.
	 */
	private long _gpid;

	private List<BeanPack> _listPack;
	private BaseAdapter _adapter;
	private DBGoodsService _dbGoods;

	@Override
	protected void init() {
		_dbGoods = DBGoodsService.getIns(this);
		initView();
		initData();
	}

	private void initView() {
		wtb.setText(R.string.agp_title);
		// The right-hand title button is only set up for users holding the goods permission;
		// without it no button on this screen commits the choice.
		if (mShop.hasPerm(ShopPerm.PERM_GOODS)) {
			if (AppContext.utils instanceof UtilsXiyi || AppContext.utils instanceof UtilsScy || AppContext.utils instanceof UtilsXjtu) {
				wtb.setTextRight(R.string.unopened, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
					}
				});
			} else {
				wtb.setOnClickListenerRight(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onBtRightClick();
					}
				});
			}
		}
		// Starting from the goods' current pack keeps that row checked and lets onBtRightClick
		// detect whether anything changed.
		_gpid = ActGoods.getGoodsSet().getGpid();
	}

	private void initData() {
		showPack();
	}

	/** 显示包装选项 */
	@SuppressLint("InflateParams")
	private void showPack() {
		View footer = LayoutInflater.from(this).inflate(R.layout.item_footer_bt, null);
		((TextView) footer.findViewById(R.id.ifb)).setText(R.string.agp_dialog_add);
		// The footer is added before setAdapter, which older ListView versions require; its
		// position equals _listPack.size(), which the click handlers below use to tell it apart
		// from pack rows.
		lv.addFooterView(footer);
		_listPack = mShop.getListPack();
		_adapter = getAdapter();
		lv.setAdapter(_adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position < _listPack.size()) {
					long gpid = _listPack.get(position).getId();
					// Toggle: tapping pack 7 while 7 is selected gives 0 (none); tapping it while
					// 3 is selected gives 7.
					_gpid = _gpid == gpid ? 0 : gpid;
					_adapter.notifyDataSetChanged();
				}
				else {
					showDialogPack(null);
				}
			}
		});
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if (position < _listPack.size()) {
					showDialogOpt(position);
				}
				else {
					showDialogPack(null);
				}
				// Returning true consumes the long press, so the ordinary click handler does not
				// also fire.
				return true;
			}
		});
	}

	private void onBtRightClick() {
		// Nothing is written back when the selection is unchanged, so in that case no result is
		// set for the caller.
		if (_gpid != ActGoods.getGoodsSet().getGpid()) {
			BeanPack packEnd = null;
			if (_gpid != 0) {
				for (BeanPack pack : _listPack) {
					if (pack.getId() == _gpid) {
						packEnd = pack;
						break;
					}
				}
			}
			// packEnd stays null when _gpid is 0 or matches no listed pack, which clears the
			// goods' pack.
			ActGoods.getGoodsSet().setBeanPack(packEnd);
			setResult(RESULT_OK, getIntent());
		}
		finish();
	}

	/** 修改/删除 */
	private void showDialogOpt(final int position) {
		new AlertDialog.Builder(this).setPositiveButton(R.string.agp_dialog_set, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				showDialogPack(_listPack.get(position));
			}
		}).setNegativeButton(R.string.agp_dbt_del, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				rqDel(position);
			}
		}).create().show();
	}

	/** 添加/修改包装 */
	@SuppressLint("InflateParams")
	private void showDialogPack(final BeanPack pack) {
		View view = LayoutInflater.from(this).inflate(R.layout.goods_pack_dialog, null);
		final WdMoneyInput wmi = (WdMoneyInput) view.findViewById(R.id.gpd_wm_pack);
		final EditText etName = (EditText) view.findViewById(R.id.gpd_et_title);

		int titleId;
		if (pack != null) {
			wmi.setText(pack.getPrice());
			etName.setText(pack.getName());
			titleId = R.string.agp_dialog_set;
		}
		else {
			titleId = R.string.agp_dialog_add;
		}
		// Both buttons get null listeners here. The positive one is rebound after show() because
		// getButton only returns it once the dialog is shown, and the custom listener keeps the
		// dialog open when the price is missing.
		final AlertDialog dialog = new AlertDialog.Builder(this).setTitle(titleId).setView(view).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.confirm, null).create();
		dialog.show();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null value means no usable price was entered; the dialog stays open and only a
				// toast is shown.
				Integer price = wmi.getTextIntValue();
				if (price == null) {
					toast(R.string.t_price_null);
				}
				else {
					final String name = etName.getText().toString();
					dialog.cancel();
					if (pack == null) {
						addPack(name, price);
					}
					else {
						setPack(pack, name, price);
					}
				}
			}
		});
	}

	private void addPack(final String name, final Integer price) {
		Map<String, Object> map = getRqJo(name, price);
		String url = MyProperUtil.getUrl(this, "add_pack");
		new DhNet(url, MyUtils.packPostData(map)).doPost(new NetTask(ActGoodsPack.this) {
			@Override
			public void doInUI(Response response, Integer transfer) {
				// Only an "ok" of 1 counts as success; any other reply leaves the list, the
				// selection and the database untouched.
				if (BbgJSONUtil.getInt(response.jSON(), "ok", 0) == 1) {
					// The server's "data" is the new pack's id, which becomes the selection, so
					// the added pack appears checked.
					Long gpid = BbgJSONUtil.getLong(response.jSON(), "data");
					BeanPack pack = new BeanPack(gpid, name, price);
					_listPack.add(pack);
					_gpid = gpid;
					_adapter.notifyDataSetChanged();
					_dbGoods.addPack(pack);
				}
			}
		});
	}

	private void setPack(final BeanPack pack, final String name, final int price) {
		Map<String, Object> map = getRqJo(name, price);
		// Same fields as an add, plus the id of the pack being changed.
		map.put("id", pack.getId());
		String url = MyProperUtil.getUrl(this, "set_pack");
		new DhNet(url, MyUtils.packPostData(map)).doPost(new NetTask(ActGoodsPack.this) {
			@Override
			public void doInUI(Response response, Integer transfer) {
				if (BbgJSONUtil.getInt(response.jSON(), "ok", 0) == 1) {
					// The existing BeanPack is changed in place, so the list row and the database
					// update both carry the new name and price.
					pack.setName(name);
					pack.setPrice(price);
					_adapter.notifyDataSetChanged();
					_dbGoods.setPack(pack);
				}
			}
		});
	}

	/**
	 * Builds the fields shared by add and edit requests: shop id, price and name.
	 */
	private Map<String, Object> getRqJo(String name, int price) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("sid", mShop.getId());
		map.put("price", price);
		map.put("name", name);
		return map;
	}

	private void rqDel(final int position) {
		Map<String, Object> map = new HashMap<String, Object>();
		// The pack object is captured now so the success handler removes that exact object by
		// reference, even if positions shift while the request is in flight.
		final BeanPack pack = _listPack.get(position);
		map.put("id", pack.getId());
		map.put("fk", mShop.getId());
		map.put("editor", AppContext.uid);
		String url = MyProperUtil.getUrl(this, "del_pack");
		new DhNet(url, MyUtils.packPostData(map)).doPost(new NetTask(ActGoodsPack.this) {
			@Override
			public void doInUI(Response response, Integer transfer) {
				final int code = BbgJSONUtil.getInt(response.jSON(), "code", 0);
				if (BbgJSONUtil.getInt(response.jSON(), "ok", 0) == 1) {
					_listPack.remove(pack);
					_dbGoods.delPack(pack);
					_adapter.notifyDataSetChanged();
				}
				else if (code == 651) {
					showDialogDelFailure(BbgJSONUtil.getJSONArray(response.jSON(), "data"));
				}
			}
		});
	}

	private void showDialogDelFailure(JSONArray array) {
		new AlertDialog.Builder(this).setTitle(R.string.agp_dt_del_failure).setMessage(getGoodsNameList(array)).setPositiveButton(R.string.known, null).create().show();
	}

	private CharSequence getGoodsNameList(JSONArray array) {
		StringBuilder sb = new StringBuilder();
		// Each element is read as a goods id; elements that cannot be read are logged and skipped,
		// and unknown ids yield an empty line.
		for (int i = 0; i < array.length(); i++) {
			try {
				sb.append(getGoodsName(array.getLong(i))).append("\n");
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return sb;
	}

	private String getGoodsName(long gid) {
		BeanGoods goods = LogicGoods.getIns().getGoods(gid);
		return goods != null ? goods.getName() : "";
	}

	private BaseAdapter getAdapter() {
		return new BaseAdapter() {
			@Override
			@SuppressLint({ "InflateParams", "ViewHolder" })
			public View getView(int position, View v, ViewGroup parent) {
				ViewHolder holder = new ViewHolder();
				// Rows are inflated once and their holder is stored as the tag, so recycled rows
				// skip the findViewById lookups.
				if (v == null) {
					v = LayoutInflater.from(ActGoodsPack.this).inflate(R.layout.goods_pack_item, null);
					holder.rbPack = (RadioButton) v.findViewById(R.id.gpi_rb);
					holder.tvMoney = (TextView) v.findViewById(R.id.gpi_wm);
					v.setTag(holder);
				}
				else {
					holder = (ViewHolder) v.getTag();
				}
				BeanPack pack = _listPack.get(position);
				holder.rbPack.setText(pack.getName());
				holder.tvMoney.setText(MyUtils.getMoneyWithLabel(pack.getPrice()));
				// The radio state comes only from _gpid, so at most one row is checked after each
				// notifyDataSetChanged.
				holder.rbPack.setChecked(pack.getId() == _gpid);
				return v;
			}

			class ViewHolder {
				RadioButton rbPack;
				TextView tvMoney;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public Object getItem(int position) {
				return _listPack.get(position);
			}

			@Override
			public int getCount() {
				// The count excludes the footer, which ListView places at position size().
				return _listPack.size();
			}
		};
	}

	@Override
	protected void toast(int resId) {
		Toast.makeText(this, resId, 0).show();
	}

	@Override
	protected void log(String msg) {
		Log.i("ActGoodsExtra", msg);
	}
}
