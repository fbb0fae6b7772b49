/*
 * Shows the shop's extras list and lets the user choose which of them belong to the goods held by
 * ActGoods.getGoodsSet(). Items are checked at start when their id is already in that goods set,
 * toggled by taps, and on save clones of the checked items replace the goods set's list before the
 * activity finishes with RESULT_OK. A long press offers edit, status toggle, reorder and delete.
 * Each of those posts to the server and, once the reply reports success, updates the in-memory
 * bean, refreshes the adapter and mirrors the change into DBGoodsService. Adding and editing share
 * one reusable DialogExtra, and that dialog shares picPath and ivPic with the activity, so the
 * image flow (selector, then crop, then optional upload) leaves its result in picPath, where the
 * add and edit requests read it.
 */
package com.seldevan.mer.goods;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.pic.AsynImageLoader;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.widget.WdTopBar;
import com.seldevan.mer.goods.db.DBGoodsService;
import com.seldevan.mer.goods.self.ActGoods;
import com.seldevan.mer.hr.ShopPerm;
import com.vellerix.mer.R;
import com.vellerix.mer.app.AppContext;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.utils.MyProperUtil;
import com.vellerix.mer.widget.DialogSetSn;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;

final public class ActGoodsExtra extends BaseAct {

	/**
	 * Not injected: DialogExtra's constructor assigns it from the dialog layout, so it stays null
	 * until that dialog is first built.
	 */
	private ImageView ivPic;

	/**
	 * Taps on these four injected views are dispatched by view id in onClickCallback.
	 */
	@InjectView(click = "onClickCallback", id = R.id.gae_tv_all) private TextView tvAll;
	@InjectView(click = "onClickCallback", id = R.id.gae_tv_none) private TextView tvNone;
	@InjectView(click = "onClickCallback", id = R.id.gae_tv_save) private TextView tvSave;
	@InjectView(click = "onClickCallback", id = R.id.gae_tv_add) private TextView tvAdd;

	@InjectView(id = R.id.gae_wtb) private WdTopBar wtb;
	@InjectView(id = R.id.gae_lv) private ListView lvGe;

	/**
	 * Request codes that onActivityResult tells apart, alongside Crop.REQUEST_CROP.
	 */
	private final int REQUEST_IMAGE = 1;
	private final int REQUEST_IMAGE_PREVIEW = 2;

	/**
	 * The same list object that mShop.getListGe() returns, so adds, removals and checked flags
	 * here change the shop's list directly.
	 */
	private List<BeanGe> listGeAll;

	private AdapterGoodsExtra adapterExtra;

	private DBGoodsService _dbGoods;

	private AsynImageLoader imageLoader = AsynImageLoader.getIns();
	private ShopBean mShop = ShopBean.getIns();

	/**
	 * Built on the first showExtraDialog call and reused after that.
	 */
	private DialogExtra _dialogExtra;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.goods_act_extra);
		_dbGoods = DBGoodsService.getIns(this);
		init();
	}

	protected void init() {
		initView();
		initData();
	}

	private void initView() {
		// The top-bar save action is only wired when the shop has PERM_GOODS.
		if (mShop.hasPerm(ShopPerm.PERM_GOODS)) {
			wtb.setOnClickListenerRight(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clickSave();
				}
			});
		}
	}

	private void initData() {
		showListGe();
	}

	@SuppressLint("InflateParams")
	private void showListGe() {
		// Kept as a final local so the anonymous listeners below can capture it; it is the same
		// object as the field.
		final List<BeanGe> listGeAll = mShop.getListGe();
		this.listGeAll = listGeAll;
		adapterExtra = new AdapterGoodsExtra(this, listGeAll);
		List<BeanGe> listGe = ActGoods.getGoodsSet().getGes();
		BeanGe geDO;
		int len = listGeAll.size();
		// Marks each shop extra checked if its id appears in the goods' current extras, using a
		// linear isInGoods scan per item.
		for (int i = 0; i < len; i++) {
			geDO = listGeAll.get(i);
			geDO.setChecked(isInGoods(listGe, geDO.getId()));
		}

		lvGe.setAdapter(adapterExtra);
		lvGe.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A row at or past the end of listGeAll opens the add dialog instead of toggling
				// an item.
				if (position < listGeAll.size()) {
					BeanGe geDO = listGeAll.get(position);
					geDO.setChecked(!geDO.isChecked());
					adapterExtra.notifyDataSetChanged();
				} else {
					showExtraDialog(null);
				}
			}
		});

		lvGe.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				shopSetDialog(position);
				// Returning true consumes the long press so the plain click listener does not fire
				// as well.
				return true;
			}
		});
	}

	/**
	 * Linear match on id; an empty list gives false.
	 */
	private boolean isInGoods(List<BeanGe> listGeInGoods, long geid) {
		for (BeanGe geDO : listGeInGoods) {
			if (geDO.getId() == geid) {
				return true;
			}
		}
		return false;
	}

	private void clickSave() {
		Iterator<BeanGe> iterator = listGeAll.iterator();
		BeanGe geDO;
		// Collects clone() results rather than the shared shop beans, in listGeAll order.
		List<BeanGe> rsList = new ArrayList<BeanGe>();
		while (iterator.hasNext()) {
			geDO = iterator.next();
			if (geDO.isChecked()) {
				rsList.add(geDO.clone());
			}
		}
		List<BeanGe> ges = ActGoods.getGoodsSet().getGes();
		// Cleared and refilled in place, so any holder of this goods-set list sees the new
		// selection.
		ges.clear();
		ges.addAll(rsList);
		this.setResult(RESULT_OK);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case REQUEST_IMAGE:
			if (resultCode == RESULT_OK) {
				// 获取返回的图片列表
				List<String> path = data.getStringArrayListExtra(MultiImageSelectorActivity.EXTRA_RESULT);
				// Only the first path is used, since openImageSelector asks for a single image.
				beginCrop(Uri.fromFile(new File(path.get(0))));
			}
			break;
		case REQUEST_IMAGE_PREVIEW:
			int position = data.getExtras().getInt("position");
			// Any position other than -1 drops the chosen picture and restores the placeholder
			// icon.
			if (position != -1) {
				picPath = null;
				ivPic.setImageDrawable(getResources().getDrawable(R.drawable.icon_addpic_unfocused));
			}
			break;
		case Crop.REQUEST_CROP:
			handleCrop(resultCode, data);
			break;

		}
	}

	public void onClickCallback(View v) {
		switch (v.getId()) {
		case R.id.gae_tv_none:
			setCheckedAll(false);
			break;
		case R.id.gae_tv_all:
			setCheckedAll(true);
			break;
		case R.id.gae_tv_save:
			clickSave();
			break;
		case R.id.gae_tv_add:
			showExtraDialog(null);
			break;
		}
	}

	/**
	 * Sets every flag first and then refreshes the adapter once.
	 */
	private void setCheckedAll(boolean checked) {
		Iterator<BeanGe> iterator = listGeAll.iterator();
		while (iterator.hasNext()) {
			iterator.next().setChecked(checked);
		}
		adapterExtra.notifyDataSetChanged();
	}

	private void beginCrop(Uri source) {
		// A fixed file in the cache directory, so each crop overwrites the previous one; asSquare
		// forces a 1:1 crop.
		Uri destination = Uri.fromFile(new File(getCacheDir(), "cropped"));
		Crop.of(source, destination).asSquare().start(this);
	}

	private void handleCrop(int resultCode, Intent result) {
		if (resultCode == RESULT_OK) {
			Uri uri = Crop.getOutput(result);
			// The saved path becomes picPath, which is later either uploaded or sent directly as
			// "pic".
			picPath = imageLoader.saveCropGoods(uri.getPath());
			imageLoader.showImgBigGoods(ivPic, picPath);
		} else if (resultCode == Crop.RESULT_ERROR) {
			Toast.makeText(this, Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	private void shopSetDialog(final int position) {
		final BeanGe ge = listGeAll.get(position);
		String[] opts = getResources().getStringArray(R.array.opt_extra);
		// For a nonzero status, option 1 is relabelled from the string resource status_opt_online.
		if (ge.getStatus() != 0) {
			opts[1] = getResources().getString(R.string.status_opt_online);
		}
		new AlertDialog.Builder(this).setTitle(ge.getName()).setItems(opts, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The indices follow opt_extra's order: 0 edit, 1 status toggle, 2 reorder, 3
				// delete.
				switch (which) {
				case 0:
					showExtraDialog(ge);
					break;
				case 1:
					rqSetStatus(position);
					break;
				case 2:
					new DialogSetSn<>(ActGoodsExtra.this, position, lvGe, listGeAll, R.string.set_order,
							"goods/set_extra_sn", getRqSetSn(), new DialogSetSn.PositionChangeNotify() {
								@Override
								public void positionChangeNotify(int from, int to) {
									// Mirrors the reorder into the local database using the from
									// and to positions it reports.
									adapterExtra.notifyDataSetChanged();
									_dbGoods.setGeSn(from, to);
								}
							});
					break;
				case 3:
					showDialogDel(position);
					break;
				}
			}
		}).create().show();
	}

	/**
	 * The reorder request body carries only the shop id, under the key "fk".
	 */
	private Map<String, Object> getRqSetSn() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("fk", mShop.getId());
		return map;
	}

	private String picPath;

	@SuppressLint("InflateParams")
	private void showExtraDialog(BeanGe geDO) {
		// The constructor itself shows the dialog in add or edit mode, so the else branch only
		// applies on later calls.
		if (_dialogExtra == null) {
			_dialogExtra = new DialogExtra(geDO);
		} else {
			if (geDO == null) {
				_dialogExtra.showAsAdd();
			} else {
				_dialogExtra.showAsSet(geDO);
			}
		}
	}

	private void rqSetStatus(final int position) {
		final BeanGe ge = listGeAll.get(position);
		final int statusEnd;
		// Status 0 becomes 2, and any nonzero status becomes 0; for example, 2 goes to 0 and 1
		// also goes to 0.
		if (ge.getStatus() == 0) {
			statusEnd = 2;
		} else {
			statusEnd = 0;
		}

		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", ge.getId());
		map.put("fk", mShop.getId());
		map.put("status", (byte) statusEnd);
		map.put("editor", AppContext.uid);
		String url = MyProperUtil.getUrl(this, "set_extra_status");
		new DhNet(url, MyUtils.packPostData(map)).doPost(new NetTask(this) {
			@Override
			public void doInUI(Response response, Integer transfer) {
				// Local state changes only when the reply has ok == 1; other replies leave
				// everything untouched without a message.
				if (1 == BbgJSONUtil.getInt(response.jSON(), "ok", 0)) {
					ActGoodsExtra.this.toast(R.string.t_set_goods_status_suc);
					ge.setStatus((byte) statusEnd);
					adapterExtra.notifyDataSetChanged();
					// The local database row is addressed by getIdloc(), not by the server id used
					// in the request.
					_dbGoods.setGeStatus(ge.getIdloc(), (byte) statusEnd);
				}
			}
		});

	}

	private void showDialogDel(final int position) {
		MyUtils.showConfirmDialog(this, R.string.agc_d_extra_del, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				rqDel(position);
			}
		}, null);
	}

	private void rqDel(final int position) {
		final BeanGe ge = listGeAll.get(position);
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", ge.getId());
		map.put("fk", mShop.getId());
		String url = MyProperUtil.getUrl(this, "del_extra");
		new DhNet(url, MyUtils.packPostData(map)).doPost(new NetTask(this) {
			@Override
			public void doInUI(Response response, Integer transfer) {
				if (1 == BbgJSONUtil.getInt(response.jSON(), "ok", 0)) {
					ActGoodsExtra.this.toast(R.string.t_del_goods_suc);
					// remove(int) returns the removed bean, which is passed straight to delGe.
					_dbGoods.delGe(listGeAll.remove(position));
					adapterExtra.notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * 打开图片选择器
	 */
	public void openImageSelector() {
		// Single-select mode with the camera option, limited to one image.
		Intent intent = new Intent(this, MultiImageSelectorActivity.class);
		intent.putExtra(MultiImageSelectorActivity.EXTRA_SHOW_CAMERA, true);
		intent.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_COUNT, 1);
		intent.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_MODE, MultiImageSelectorActivity.MODE_SINGLE);
		startActivityForResult(intent, REQUEST_IMAGE);
	}

	/**
	 * One dialog serves both add and edit; geDO is null in add mode and holds the edited bean in
	 * edit mode.
	 */
	private class DialogExtra {
		private EditText etName;
		private EditText etPrice;
		private EditText etUnit;
		private EditText etPriceOrig;
		private WgStock ws;

		private AlertDialog _dialogExtra;

		private BeanGe geDO;

		DialogExtra(BeanGe geDO) {
			LayoutInflater inflater = LayoutInflater.from(ActGoodsExtra.this);
			View view = inflater.inflate(R.layout.goods_dialog_extra, null);
			// Assigns the outer activity's ivPic, so crop results and preview resets draw into
			// this dialog.
			ivPic = (ImageView) view.findViewById(R.id.de_im);
			etName = (EditText) view.findViewById(R.id.de_et_name);
			etPrice = (EditText) view.findViewById(R.id.de_et_price);
			etUnit = (EditText) view.findViewById(R.id.de_et_unit);
			etPriceOrig = (EditText) view.findViewById(R.id.de_et_price_orig);
			ws = (WgStock) view.findViewById(R.id.de_ws);
			imageLoader.showImgSmallGoods(ivPic, picPath);
			// The positive button gets a null listener here and is overridden below, so that
			// failed validation leaves the dialog open. getButton only returns the button after
			// show(), which showAsAdd and showAsSet call first.
			_dialogExtra = new AlertDialog.Builder(ActGoodsExtra.this).setView(view)
					.setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.confirm, null).create();
			if (geDO == null) {
				showAsAdd();
			} else {
				showAsSet(geDO);
			}

			ivPic.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openImageSelector();
				}
			});
			_dialogExtra.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String name = etName.getText().toString();
					if (MyUtils.isEmpty(name)) {
						toast(R.string.t_name_null);
						return;
					}

					// getIntMoney yields null when the value is not usable, so price is required;
					// priceOrig may stay null.
					Integer price = MyUtils.getIntMoney(etPrice);
					if (price == null) {
						toast(R.string.t_price_null);
						return;
					}

					String unit = etUnit.getText().toString();
					Integer priceOrig = MyUtils.getIntMoney(etPriceOrig);
					// Uploads first only when a picture exists and imageLoader reports that it
					// needs uploading; otherwise it saves straight away.
					if (picPath != null && imageLoader.needUpload(picPath)) {
						rqUploadPic(_dialogExtra, DialogExtra.this.geDO, name, unit, price, priceOrig, ws.getStock());
					} else {
						saveGe(_dialogExtra, DialogExtra.this.geDO, name, unit, price, priceOrig, ws.getStock());
					}
				}
			});

		}

		void showAsAdd() {
			// Clears the edit target, so saveGe takes the add branch.
			if (this.geDO != null) {
				this.geDO = null;
			}
			etName.setText("");
			etPrice.setText("");
			etUnit.setText("");
			etPriceOrig.setText("");
			ws.initData(null, null, false);
			// Resets the shared picture, so an earlier item's image is not reused for a new one.
			picPath = null;
			imageLoader.showImgSmallGoods(ivPic, null);
			_dialogExtra.setTitle(R.string.age_dialog_add);
			imageLoader.showImgSmallGoods(ivPic, picPath);
			_dialogExtra.show();
		}

		void showAsSet(BeanGe geDO) {
			// Stored so the confirm handler passes this bean on and saveGe takes the edit branch.
			this.geDO = geDO;
			etName.setText(geDO.getName());
			etPrice.setText(MyUtils.getMoneyNum(geDO.getPrice()));
			// An empty unit clears the field.
			if (MyUtils.notEmpty(geDO.getUnit())) {
				etUnit.setText(geDO.getUnit());
			} else {
				etUnit.setText("");
			}
			etPriceOrig.setText(MyUtils.getMoneyNum(geDO.getPriceOrig()));
			// Starts from the bean's existing picture, so confirming without picking a new one
			// keeps it.
			picPath = geDO.getPic();
			ws.initData(geDO.getStock(), null, false);
			_dialogExtra.setTitle(R.string.ag_dialog_set);
			imageLoader.showImgSmallGoods(ivPic, picPath);
			_dialogExtra.show();
		}
	}

	private void rqUploadPic(final AlertDialog dialogExtra, final BeanGe geDO, final String name, final String unit,
			final Integer price, final Integer priceOrig, final Integer stock) {
		imageLoader.uploadImgGoods(this, picPath, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// A non-null upload result replaces picPath; saveGe runs in either case, keeping
				// the previous path when the upload returns nothing.
				if (msg.obj != null) {
					picPath = msg.obj.toString();
				}
				saveGe(dialogExtra, geDO, name, unit, price, priceOrig, stock);
			}
		});
	}

	private void saveGe(AlertDialog dialogExtra, BeanGe geDO, final String name, final String unit, final Integer price,
			final Integer priceOrig, final Integer stock) {
		// In add mode the dialog stays open until the success prompt decides; in edit mode it
		// closes before the request is sent.
		if (geDO == null) {
			addExtra(dialogExtra, name, unit, price, priceOrig, stock);
		} else {
			dialogExtra.dismiss();
			setExtra(geDO, name, unit, price, priceOrig, stock);
		}
	}

	private void addExtra(final AlertDialog dialogExtra, final String name, final String unit, final Integer price,
			final Integer priceOrig, final Integer stock) {
		Map<String, Object> map = getGePostData(name, unit, price, priceOrig, stock);
		String url = MyProperUtil.getUrl(this, "add_extra");
		new DhNet(url, MyUtils.packPostData(map)).doPost(new NetTask(this) {
			@Override
			public void doInUI(Response response, Integer transfer) {
				if (1 == BbgJSONUtil.getInt(response.jSON(), "ok", 0)) {
					// The new id comes from the reply's "data" field, defaulting to 0 when it is
					// absent. The bean is inserted at index 0, so it appears first.
					BeanGe ge = new BeanGe(BbgJSONUtil.getLong(response.jSON(), "data", 0L), name, unit, picPath,
							price.intValue(), priceOrig, stock);
					listGeAll.add(0, ge);
					adapterExtra.notifyDataSetChanged();
					showDialogAddSuc(dialogExtra);
					_dbGoods.addGe(ge);
				} else {
					ActGoodsExtra.this.toast(BbgJSONUtil.getString(response.jSON(), "msg"));
				}
			}
		});
	}

	/**
	 * Negative closes the add dialog. Positive only closes this prompt, leaving the add dialog
	 * with its current values for a similar entry. Neutral closes it and reopens it through
	 * showAsAdd with cleared fields.
	 */
	private void showDialogAddSuc(final AlertDialog dialogExtra) {
		new AlertDialog.Builder(this).setTitle(R.string.dialog_alert).setMessage(R.string.goods_detail_d_add)
				.setNegativeButton(R.string.dt_add_neg, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialogExtra.dismiss();
					}
				}).setPositiveButton(R.string.ag_add_similar, null)
				.setNeutralButton(R.string.goods_detail_d_add_pos, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialogExtra.dismiss();
						_dialogExtra.showAsAdd();
					}
				}).create().show();
	}

	private void setExtra(final BeanGe geDO, final String name, final String unit, final Integer price,
			final Integer priceOrig, final Integer stock) {
		// Falls back to the bean's current picture when none is set.
		if (picPath == null) {
			picPath = geDO.getPic();
		}
		Map<String, Object> map = getGePostData(name, unit, price, priceOrig, stock);
		map.put("id", geDO.getId());
		String url = MyProperUtil.getUrl(this, "set_extra");
		new DhNet(url, MyUtils.packPostData(map)).doPost(new NetTask(this) {
			@Override
			public void doInUI(Response response, Integer transfer) {

				// Success for set_extra is read from "code" == 1006, unlike the "ok" == 1 check
				// the other requests use.
				if (1006 == BbgJSONUtil.getInt(response.jSON(), "code", 0)) {
					geDO.setInfo(name, unit, picPath, price, priceOrig, stock);
					adapterExtra.notifyDataSetChanged();
					_dbGoods.setGe(geDO);
				} else {
					ActGoodsExtra.this.toast(BbgJSONUtil.getString(response.jSON(), "msg"));
				}
			}
		});

	}

	/**
	 * picPath is read at call time, so any upload must have finished and updated it before this
	 * runs.
	 */
	private Map<String, Object> getGePostData(String name, String unit, Integer price, Integer priceOrig, Integer stock) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("sid", mShop.getId());
		map.put("name", name);
		map.put("unit", unit);
		map.put("pic", picPath);
		map.put("price", price);
		map.put("priceOrig", priceOrig);
		map.put("stock", stock);
		return map;
	}

	@Override
	protected void toast(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Private overload for message strings taken from server replies.
	 */
	private void toast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void log(String msg) {
		Log.i("ActGoodsExtra", msg);
	}

}
