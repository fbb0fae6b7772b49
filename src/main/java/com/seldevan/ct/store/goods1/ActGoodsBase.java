/*
 * Abstract Android activity for adding a new goods item or editing an existing one; subclasses
 * supply the layout, the goods bean, the request paths and a list of logic helpers. onCreate
 * clones the original goods into a working copy, and an id above zero selects edit mode, which
 * either fills the form from the loaded detail or asks the subclass to fetch it; otherwise the
 * form starts in add mode. Saving collects the form fields, lets each helper and then the subclass
 * pack the request map or stop the save, uploads the picture, and posts to the add or set path. On
 * success the response is applied to a goods object and a dialog offers to finish, keep editing or
 * clear the form.
 */
package com.seldevan.ct.store.goods1;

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

public abstract class ActGoodsBase<T extends BeanGoodsBase> extends BaseAct {
	protected abstract int getContentView();

	protected abstract T getGoods();

	protected abstract void setGoodsSetToClone(T clone);

	/**
	 * Returns the helpers that take part in request packing, results, templates and reset, always
	 * visited in array order; asSet is true when editing existing goods.
	 */
	protected abstract LogicBase<T>[] initLogicList(T gb, boolean asSet);

	/** 在activity中初始化数据add */
	protected abstract void initAdd();

	protected abstract String urlPathAdd();

	protected abstract String urlPathSet();

	/** @param tagPre,修改该商品前的TAG */
	protected abstract void setSuc(T gb, int tagPre);

	protected abstract void addSuc(T gb);

	protected abstract void rqGetDetail();

	protected abstract void rqSuc(T gb, JSONObject rsJo);

	/**
	 * Called after every helper has packed; returning true stops the save before any upload or
	 * request.
	 */
	protected abstract boolean packRq(Map<String, Object> rq, T goodsSet);

	/**
	 * Copies the form name, abstract, accumulated tag and, only when the request carried one, the
	 * uploaded picture into gb, then lets every helper read the response before the subclass hook.
	 */
	private void rqSuc(T gb, JSONObject rsJo, Map<String, Object> rq) {
		gb.setName(wiName.getText());
		gb.setAbs(wiAbs.getText());
		gb.setTag(_goodsTag); // 在点保存时，未提交成功不生成
		Object pic = rq.get("pic");
		if (pic != null)
			gb.setPic(pic.toString());

		for (LogicBase<T> li : _logicList)
			li.rqSuc(gb, rsJo);

		rqSuc(gb, rsJo);/* 要放最后 */

		// Runs last so the price text reflects values set by the helpers and by the subclass.
		gb.updatePriceText();
	}

	private ShopBean _shop = ShopBean.getIns();
	/** 原始商品数据 */
	private T _goodsOrig;
	/** 当前设置的商品 */
	private T _goodsSet;

	private ImgAddLogic _picUtil;

	/**
	 * Bit flags OR-ed in by addGoodsTag while packing and cleared at the start of each save; e.g.
	 * addGoodsTag(1) then addGoodsTag(4) gives 5, and adding 1 twice still gives 1.
	 */
	private int _goodsTag;
	private LogicBase<T>[] _logicList;

	private WdTopBar wtb;
	private View vWhole;
	private ScrollView sv;
	private WgInput wiName, wiAbs;
	private ImageView ivMain;
	private EditText etBarcode;

	private Button btSave, btAddSimilar;
	private DialogProgressBbg _dialogUpload;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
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

		// Edits go into the clone, so the original changes only when a set request succeeds and
		// rqSet applies the result to it.
		_goodsOrig = getGoods();
		_goodsSet = (T) _goodsOrig.clone();
		setGoodsSetToClone(_goodsSet);
		// isSet reads _goodsOrig, so it must come after the assignment above.
		if (isSet()) {
			if (_goodsOrig.hasDetail()) {
				initAsSet();
			} else {
				rqGetDetail();
			}
		} else {
			initAsAdd();
		}

		// The picture helper is created after the add/edit branch, so initAdd and initAsSet cannot
		// use _picUtil.
		_picUtil = new ImgAddLogic(this, (byte) 0, _shop.hasPerm(ShopPerm.PERM_GOODS));
		_picUtil.addBinder(ivMain, _goodsSet.getPic(), true);
	}

	private void initAsAdd() {
		wtb.setText(R.string.title_goods_add);

		initAdd();
		_logicList = initLogicList(_goodsSet, false);
	}

	protected void initAsSet() {
		T goods = _goodsSet;

		// Without PERM_GOODS the save button is hidden; with it, a TYPE_BGYPSL shop also hides
		// save, and any other shop type shows the add-similar button.
		if (_shop.hasPerm(ShopPerm.PERM_GOODS)) {
			if (_shop.getType() != ShopType.TYPE_BGYPSL) {
				btAddSimilar.setVisibility(View.VISIBLE);
			} else {
				btSave.setVisibility(View.INVISIBLE);
			}
		} else {
			btSave.setVisibility(View.INVISIBLE);
		}

		wtb.setText(goods.getName());

		_logicList = initLogicList(goods, true);

		wiName.setText(goods.getName());
		wiAbs.setText(goods.getAbs());
	}

	protected void setCourse(int course) {
		// A course of zero or below falls back to 4; e.g. setCourse(0) shows 4 and setCourse(2)
		// shows 2.
		wtb.setCourse(course <= 0 ? 4 : course);
	}

	/**
	 * Hands the template to every helper and applies the template's course with the same fallback
	 * to 4.
	 */
	void notifyTemplChanged(TemplBase templ) {
		for (LogicBase<T> li : _logicList)
			li.setTempl(templ);
		wtb.setCourse(templ.getCourse() > 0 ? templ.getCourse() : 4);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results are ignored; otherwise the first helper that claims the request code
		// ends handling, and only then is the picture helper asked.
		if (resultCode != RESULT_OK) {
			return;
		}

		for (LogicBase<T> li : _logicList) {
			if (li.onActivityResult(requestCode, data))
				return;
		}

		if (_picUtil.onActivityResult(requestCode, resultCode, data))
			return;
	}

	/** 扫描枪输入时清空条码框，并让条码框获得焦点 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only a key-down with KEYCODE_UNKNOWN is consumed; focus moves only when it is somewhere
		// other than the barcode field, and all other keys go to the default dispatch.
		int action = event.getAction();
		if (action == KeyEvent.ACTION_DOWN) {
			int keyCode = event.getKeyCode();
			switch (keyCode) {
			case KeyEvent.KEYCODE_UNKNOWN:
				etBarcode.setText("");
				View focus = getCurrentFocus();
				if (focus == null || focus.getId() != etBarcode.getId()) {
					if (focus != null)
						focus.clearFocus();
					etBarcode.requestFocus();
				}
				return true;

			}
		}
		return super.dispatchKeyEvent(event);
	}

	/** _goodsOrig已有id，说明已添加过 */
	private boolean isSet() {
		return _goodsOrig.getId() > 0;
	}

	private void clickSave() {
		final Map<String, Object> rqMap = new HashMap<String, Object>();
		String name = wiName.getText();
		// Only a null name is rejected here; an empty string is sent as it is.
		if (name != null) {
			rqMap.put("name", name);
		} else {
			toast(R.string.ag_t_name_null);
			return;
		}

		_goodsTag = 0;
		LogicBase<T>[] logicList = _logicList;
		T goodsOrig = _goodsOrig;

		// Helpers check the original goods, not the working copy, and the first one returning true
		// ends the save.
		for (LogicBase<T> li : logicList) {
			if (li.packRq(rqMap, goodsOrig))
				return;
		}

		if (packRq(rqMap, goodsOrig))/* 有错误提示 */
			return;

		// The progress dialog is dismissed in the rqAdd or rqSet response handler, whether the
		// request succeeds or fails.
		_dialogUpload = new DialogProgressBbg(this, R.string.d_settling);
		_picUtil.uploadPic(new ImgAddLogic.OnUploadFinishListener() {
			@Override
			public void onFinish() {
				// Picture, abstract, tag and wid are added only after the upload finishes; isSet
				// is checked here, so after add-similar the save posts as an add.
				_picUtil.packRq(ivMain, rqMap, "pic");
				rqMap.put("abs", wiAbs.getText());
				rqMap.put("tag", _goodsTag);
				rqMap.put("wid", _shop.getWid());

				if (isSet())
					rqSet(rqMap);
				else
					rqAdd(rqMap);
			}
		});
	}

	void addGoodsTag(int tag) {
		_goodsTag |= tag;
	}

	private void rqAdd(final Map<String, Object> rqMap) {
		// An add sends the shop id, while an edit sends the goods id instead.
		rqMap.put("sid", _shop.getId());

		NetBbg.postBbgUi(new NetBbg.PostBbg() {
			@Override
			public void response(JSONObject jo) {
				if (NetBbg.isSuc(jo)) {
					// Each successful add fills a fresh clone of the working copy, so repeated
					// adds produce separate objects.
					T goodsNew = (T) _goodsSet.clone();
					JSONObject joRs = BbgJSONUtil.getJSONObject(jo, "data");
					rqSuc(goodsNew, joRs, rqMap);
					goodsNew.addSuc(joRs);
					addSuc(goodsNew);

					showDialogAddSuc();
				} else
					Toast.makeText(ActGoodsBase.this, BbgJSONUtil.getString(jo, "msg"), Toast.LENGTH_SHORT).show();

				_dialogUpload.dismiss();
			}

			@Override
			public String urlPath() {
				return urlPathAdd();
			}

			@Override
			public Map<String, Object> request() {
				return rqMap;
			}

		});
	}

	private void rqSet(final Map<String, Object> rqMap) {
		rqMap.put("id", _goodsSet.getId());
		NetBbg.postBbgUi(new NetBbg.PostBbg() {
			@Override
			public void response(JSONObject jo) {
				if (NetBbg.isSuc(jo)) {
					T goods = _goodsOrig;
					// The previous tag is read before rqSuc overwrites it, so setSuc can compare
					// old and new tags.
					int tagPre = goods.getTag();
					rqSuc(goods, BbgJSONUtil.getJSONObject(jo, "data"), rqMap);
					setSuc(goods, tagPre);

					showDialogSetSuc();
				} else
					Toast.makeText(ActGoodsBase.this, BbgJSONUtil.getString(jo, "msg"), Toast.LENGTH_SHORT).show();

				_dialogUpload.dismiss();
			}

			@Override
			public String urlPath() {
				return urlPathSet();
			}

			@Override
			public Map<String, Object> request() {
				return rqMap;
			}

		});
	}

	/**
	 * Negative finishes, positive flashes the form while keeping its fields for a similar item,
	 * and neutral clears the form.
	 */
	private void showDialogAddSuc() {
		new AlertDialog.Builder(this).setTitle(R.string.dialog_alert)
				.setMessage(R.string.goods_detail_d_add)
				.setNegativeButton(R.string.dt_add_neg, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).setPositiveButton(R.string.ag_add_similar, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						flash();
					}
				}).setNeutralButton(R.string.goods_detail_d_add_pos, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						reset();
					}
				}).create().show();

	}

	private void showDialogSetSuc() {
		new AlertDialog.Builder(this).setTitle(R.string.dialog_alert)
				.setMessage(R.string.goods_detail_d_modify)
				.setNegativeButton(R.string.goods_detail_dt_modify, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						flash();
					}
				}).setPositiveButton(R.string.goods_detail_dt_finish, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).create().show();
	}

	private void clickAddSimilar() {
		wtb.setText(R.string.title_goods_add);

		btAddSimilar.setVisibility(View.INVISIBLE);

		// An id of zero makes isSet false, so the next save posts the current form as new goods.
		_goodsOrig.setId(0);// add时据此判断

		flash();
	}

	private void flash() {
		// Any earlier animation is cancelled before the field is replaced.
		if (mHideAnimation != null)
			mHideAnimation.cancel();
		mHideAnimation = new AlphaAnimation(1, 0);
		mHideAnimation.setDuration(200L);
		mHideAnimation.setFillAfter(true);
		vWhole.startAnimation(mHideAnimation);

		mHideAnimation = new AlphaAnimation(0, 1);
		mHideAnimation.setDuration(100L);
		mHideAnimation.setFillAfter(true);
		vWhole.startAnimation(mHideAnimation);

		// Returns the form to its top after the fade.
		sv.smoothScrollTo(0, 0);
	}

	/**
	 * Clears the name, abstract, picture and every helper, but leaves _goodsOrig's id and
	 * _goodsTag as they are.
	 */
	private void reset() {
		wiName.setText("");
		wiAbs.setText("");
		_picUtil.reset(ivMain);
		for (LogicBase<?> li : _logicList)
			li.reset();
	}

	// **********************fade用到的******************************************
	private AlphaAnimation mHideAnimation = null;
}
