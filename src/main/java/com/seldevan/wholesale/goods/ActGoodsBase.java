/*
 * Shared add/edit form for goods. onCreate binds the views, clones the subclass's goods so the
 * form edits a copy, and picks edit mode (id above 0) or add mode. Either mode builds the
 * subclass's array of logic modules, and each later step walks that array in order: packing the
 * request, routing activity results, refreshing after success and resetting. Saving checks the
 * name and lets each module and the subclass fill or veto the request map. It then uploads
 * pictures and posts to the subclass's add or set path. A successful response updates the goods,
 * notifies the subclass and shows a follow-up dialog.
 */
package com.seldevan.wholesale.goods;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Toast;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.pic.ImgAddLogic;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.NetBbg;
import com.seldevan.common.widget.DialogProgressBbg;
import com.seldevan.common.widget.WdTopBar;
import com.seldevan.cons.ShopType;
import com.seldevan.mer.hr.ShopPerm;
import com.vellerix.mer.R;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.widget.WgInput;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/** 添加商品基类 */
public abstract class ActGoodsBase<T extends BeanGoodsBase> extends BaseAct {
	/** 在Activity的onCreate方法中调用 */
	protected abstract void setGoodsSetToClone(T content);

	protected abstract T getGoods();

	protected abstract int getContentView();

	protected abstract void rqGetDetail();

	protected abstract void initAdd();

	/** 创建逻辑 */
	protected abstract LogicBase<T>[] initLogicList(T content, boolean isSet);

	/** 商家信息(type、perm) */
	private ShopBean _shop = ShopBean.getIns();
	// ################原始数据&缓存数据
	/** 原始数据 */
	private T _goodsOrig;
	/** 缓存数据 */
	private T _goodsSet;
	/** 刷新模板的各模块内容 */
	private LogicBase<T>[] _logicList;

	/** 图片处理工具 */
	private ImgAddLogic _picUtil;

	// ###############控件
	/** 标题栏 */
	private WdTopBar wtb;
	/** 添加商品 */
	private View vWhole;
	/** 滚动视图 */
	private ScrollView sv;
	/** 标题 */
	private WgInput wiName;
	/** 描述 */
	private WgInput wiAbs;
	/** 图片 */
	private ImageView ivMain;
	/** 条形码 */
	private EditText etBarcode;
	/** 保存按钮 */
	private Button btSave;
	/** 继续添加商品 */
	private Button btAddSimilar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Every id looked up below must exist in the subclass layout, since each result is used
		// without a null check.
		setContentView(getContentView());

		wtb = (WdTopBar) findViewById(R.id.ga_wtb);
		vWhole = findViewById(R.id.ag);
		sv = (ScrollView) findViewById(R.id.ag_sv);

		wiName = (WgInput) findViewById(R.id.ga_wi_name);
		wiAbs = (WgInput) findViewById(R.id.ga_wi_abs);
		ivMain = (ImageView) findViewById(R.id.ga_iv_main);
		etBarcode = (EditText) findViewById(R.id.ga_et_barcode);
		findViewById(R.id.ga_tv_add_pic_main).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picture selector is keyed by ivMain's id.
				_picUtil.openPicSelector(ivMain.getId());
			}
		});

		btSave = (Button) findViewById(R.id.ga_bt_save);
		btSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickSave();
			}
		});
		btAddSimilar = (Button) findViewById(R.id.ga_bt_add_similar);
		btAddSimilar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickAddSimilar();
			}
		});

		// Clone before any init so the form works on a copy, and hand the clone to the subclass so
		// getGoods and initAdd see the same object as _goodsSet.
		_goodsOrig = getGoods();
		_goodsSet = (T) _goodsOrig.clone();
		setGoodsSetToClone(_goodsSet);

		if (isSet()) {
			// If the detail is already loaded, the form fills at once; otherwise rqGetDetail takes
			// over, and in ActGoods that simply calls initAsSet.
			if (_goodsOrig.hasDetail()) {
				initAsSet();
			} else {
				rqGetDetail();
			}
		} else {
			initAsAdd();
		}

		// The shop's goods permission is passed to the picture helper, and ivMain is bound to the
		// clone's current picture.
		_picUtil = new ImgAddLogic(this, (byte) 0, _shop.hasPerm(ShopPerm.PERM_GOODS));
		_picUtil.addBinder(ivMain, _goodsSet.getPic(), true);
	}

	/** 修改商品 */
	protected void initAsSet() {
		T g = _goodsSet;

		// Without goods permission, Save is hidden. With it, shops of type TYPE_BGYPSL also lose
		// Save, while other shops get the add-similar button.
		if (!_shop.hasPerm(ShopPerm.PERM_GOODS)) {
			btSave.setVisibility(View.INVISIBLE);
		} else {
			if (_shop.getType() != ShopType.TYPE_BGYPSL) {
				btAddSimilar.setVisibility(View.VISIBLE);
			} else {
				btSave.setVisibility(View.INVISIBLE);
			}
		}

		wtb.setText(g.getName());
		// Modules are built with isSet true, so they fill from the existing goods.
		_logicList = initLogicList(g, true);

		wiName.setText(g.getName());
		wiAbs.setText(g.getAbs());
	}

	/** 新增商品 */
	private void initAsAdd() {
		wtb.setText(R.string.title_goods_add);
		initAdd();

		// initAdd runs first, so the default template and category are on _goodsSet before the
		// modules read it.
		_logicList = initLogicList(_goodsSet, false);
	}

	protected void setCourse(int course) {
		// Values of 0 or less fall back to 4; for example, setCourse(0) shows 4.
		wtb.setCourse(course > 0 ? course : 4);
	}

	/**
	 * Every module receives the new template, and the top bar course is recomputed with the same
	 * fallback to 4.
	 */
	void notifyTemplChanged(TemplBase templ) {
		for (LogicBase<T> logic : _logicList) {
			logic.setTempl(templ);
		}
		wtb.setCourse(templ.getCourse() > 0 ? templ.getCourse() : 4);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored entirely.
		if (resultCode != RESULT_OK) {
			return;
		}

		// The first module that claims the request code ends handling, so the picture helper only
		// sees codes that no module took.
		for (LogicBase<T> logic : _logicList) {
			if (logic.onActivityResult(requestCode, data)) {
				return;
			}
		}

		if (_picUtil.onActivityResult(requestCode, resultCode, data)) {
			return;
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// A key-down with KEYCODE_UNKNOWN clears the barcode field and moves focus to it, so the
		// keys that follow type into it; the event itself is consumed.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_UNKNOWN) {
				etBarcode.setText("");
				View focus = getCurrentFocus();
				if (focus == null || focus.getId() != etBarcode.getId()) {
					if (focus != null) {
						focus.clearFocus();
					}
					etBarcode.requestFocus();
				}
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	// --------------request-------------
	private DialogProgressBbg _dialogUpload;
	private int _goodsTag;

	/** 是否是修改商品 */
	private boolean isSet() {
		// An id above 0 means edit; clickAddSimilar sets the id to 0 so that later saves become
		// adds.
		return _goodsOrig.getId() > 0;
	}

	/** 保存 */
	private void clickSave() {
		// #################客户端检查
		final Map<String, Object> rqMap = new HashMap<>();

		String name = wiName.getText();
		// Only a null name stops the save; an empty string would pass this check.
		if (name == null) {
			toast(R.string.ag_t_name_null);
			return;
		}
		rqMap.put("name", name);

		// Tag bits are rebuilt on every save; modules may OR bits in through addGoodsTag while
		// packing.
		_goodsTag = 0;

		for (LogicBase<T> logic : _logicList) {
			// A module returning true vetoes the save, and the remaining modules and the subclass
			// are skipped.
			if (logic.packRq(rqMap, _goodsOrig)) {
				return;
			}
		}

		if (packRq(rqMap, _goodsOrig)) {
			return;
		}

		// ################上传图片
		_dialogUpload = new DialogProgressBbg(this, R.string.d_settling);
		_picUtil.uploadPic(new ImgAddLogic.OnUploadFinishListener() {

			@Override
			public void onFinish() {
				// #########准备参数
				_picUtil.packRq(ivMain, rqMap, "pic");

				rqMap.put("abs", wiAbs.getText());
				rqMap.put("tag", _goodsTag);
				rqMap.put("wid", _shop.getWid());
				if (isSet()) {
					rqSet(rqMap);
				} else {
					rqAdd(rqMap);
				}
			}
		});
	}

	abstract protected boolean packRq(Map<String, Object> rqMap, T goodsOrig);

	void addGoodsTag(int tag) {
		// Bits accumulate by OR; for example, tags 1 then 4 give 5.
		_goodsTag |= tag;
	}

	/** 发送请求 */
	private void rqAdd(final Map<String, Object> rqMap) {
		// Only adds send sid; edits send id instead.
		rqMap.put("sid", _shop.getId());

		NetBbg.postBbgUi(new NetBbg.PostBbg() {

			@Override
			public String urlPath() {
				return urlPathAdd();
			}

			@Override
			public void response(JSONObject jo) {
				if (NetBbg.isSuc(jo)) {
					// A new clone is published, so _goodsSet stays the form's copy for a following
					// add.
					T addedGoods = (T) _goodsSet.clone();
					JSONObject joRs = BbgJSONUtil.getJSONObject(jo, "data");

					// Form values and module results are copied onto the clone before addSuc reads
					// the server data and the subclass is notified.
					rqSuc(addedGoods, joRs, rqMap);
					addedGoods.addSuc(joRs);
					addSuc(addedGoods);// 逻辑通知

					showDialogAddSuc();
				} else {
					Toast.makeText(ActGoodsBase.this, BbgJSONUtil.getString(jo, "msg"), Toast.LENGTH_SHORT).show();
				}
				// The progress dialog is dismissed on both success and failure.
				_dialogUpload.dismiss();
			}

			@Override
			public Map<String, Object> request() {
				return rqMap;
			}
		});
	}

	/** 发送请求 */
	private void rqSet(final Map<String, Object> rqMap) {
		rqMap.put("id", _goodsSet.getId());
		NetBbg.postBbgUi(new NetBbg.PostBbg() {

			@Override
			public String urlPath() {
				return urlPathSet();
			}

			@Override
			public void response(JSONObject jo) {
				if (NetBbg.isSuc(jo)) {
					// Edits write back into the original object, so any list holding that object
					// sees the change.
					T modedGoods = _goodsOrig;
					// The tag is read before rqSuc overwrites it, so setSuc receives both the old
					// and the new tag.
					int tagPre = modedGoods.getTag();

					JSONObject joRs = BbgJSONUtil.getJSONObject(jo, "data");

					rqSuc(modedGoods, joRs, rqMap);
					setSuc(modedGoods, tagPre);// 逻辑通知

					showDialogSetSuc();
				} else {
					Toast.makeText(ActGoodsBase.this, BbgJSONUtil.getString(jo, "msg"), Toast.LENGTH_SHORT).show();
				}

				_dialogUpload.dismiss();
			}

			@Override
			public Map<String, Object> request() {
				return rqMap;
			}
		});
	}

	/** 子类实现各自的URL */
	abstract protected String urlPathAdd();

	/** 子类实现各自的URL */
	abstract protected String urlPathSet();

	/** 请求成功后刷新商品数据 */
	private void rqSuc(T goodsSuc, JSONObject rsJo, Map<String, Object> rqMap) {
		goodsSuc.setName(wiName.getText());
		goodsSuc.setAbs(wiAbs.getText());

		// The whole tag is replaced by the bits collected during this save.
		goodsSuc.setTag(_goodsTag);
		Object pic = rqMap.get("pic");
		// The picture is updated only when the upload helper put a pic key into the map.
		if (pic != null) goodsSuc.setPic(pic.toString());

		for (LogicBase<T> logic : _logicList) {
			logic.rqSuc(goodsSuc, rsJo);
		}

		rqSuc(goodsSuc, rsJo);

		// Price text is rebuilt last, after the modules and the subclass have set their fields.
		goodsSuc.updatePriceText();
	}

	/** 子类差异数据刷新 */
	abstract protected void rqSuc(T g, JSONObject rsJo);

	abstract protected void addSuc(T g);

	/** 逻辑通知 */
	abstract protected void setSuc(T g, int tagPre);

	private void showDialogAddSuc() {
		// After an add there are three choices: leave, keep the form for a similar item (flash),
		// or clear it for a new item (reset). The id is still 0 either way, so the next save adds
		// again.
		new AlertDialog.Builder(this)//
				.setTitle(R.string.dialog_alert)//
				.setMessage(R.string.goods_detail_d_add)//
				.setNegativeButton(R.string.dt_add_neg, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})//
				.setPositiveButton(R.string.ag_add_similar, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						flash();
					}
				})//
				.setNeutralButton(R.string.goods_detail_d_add_pos, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						reset();
					}
				})//
				.create().show();

	}

	/**
	 * After an edit, the user either keeps editing with the same values or closes the screen.
	 */
	private void showDialogSetSuc() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.dialog_alert)
				.setMessage(R.string.goods_detail_d_modify)
				.setNegativeButton(R.string.goods_detail_dt_modify, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						flash();
					}
				})
				.setPositiveButton(R.string.goods_detail_dt_finish, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).create().show();
	}

	/** 继续添加相似商品 */
	private void clickAddSimilar() {
		wtb.setText(R.string.title_goods_add);
		btAddSimilar.setVisibility(View.INVISIBLE);
		// Zeroing the original's id makes isSet false, so the next save posts an add with the
		// current form values.
		_goodsOrig.setId(0);

		flash();
	}

	private void flash() {
		// Both animations start in turn on the same view, so the second replaces the first: a 100
		// ms fade-in, then a scroll back to the top.
		if (mHideAnimation != null) mHideAnimation.cancel();
		mHideAnimation = new AlphaAnimation(1f, 0f);
		mHideAnimation.setDuration(200);
		mHideAnimation.setFillAfter(true);
		vWhole.startAnimation(mHideAnimation);

		mHideAnimation = new AlphaAnimation(0f, 1f);
		mHideAnimation.setDuration(100);
		mHideAnimation.setFillAfter(true);
		vWhole.startAnimation(mHideAnimation);

		sv.smoothScrollTo(0, 0);
	}

	private void reset() {
		// Clears the name, the description and the picture, and each module clears its own part;
		// the id and tag are left as they are.
		wiName.setText("");
		wiAbs.setText("");
		_picUtil.reset(ivMain);

		for (LogicBase<T> logic : _logicList) {
			logic.reset();
		}
	}

	private AlphaAnimation mHideAnimation = null;
}
