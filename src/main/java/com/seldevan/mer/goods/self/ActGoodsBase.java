/*
 * Runs the screen that adds a new goods item or edits an existing one. onCreate gets the item from
 * the subclass and clones it; all form edits go to the clone. An id above zero selects edit mode,
 * which needs full detail before initAsSet builds the form. Each field is handled by one entry in
 * _logicList. clickSave builds a request map from the name, every logic and the subclass hook. It
 * then uploads the picture and posts to the add or set path. On success the form values are copied
 * onto the goods, the subclass is told, and a dialog offers the next step.
 */
package com.seldevan.mer.goods.self;

import android.app.Activity;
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
import com.seldevan.mer.goods.BeanGoodsBase;
import com.seldevan.mer.hr.ShopPerm;
import com.vellerix.mer.R;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.widget.WgInput;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 新增商品 和 修改商品 的Activity
 */
public abstract class ActGoodsBase<T extends BeanGoodsBase> extends BaseAct {
	private ShopBean _shop = ShopBean.getIns();

	private WdTopBar wtb;
	private View vWhole;
	private ScrollView sv;
	private WgInput wiName;

	private WgInput wiAbs;
	private ImageView ivMain;
	private EditText etBarcode;
	private Button btSave, btAddSimilar;

	/**
	 * _goodsOrig is the object from the subclass; _goodsSet is its clone, which the form edits and
	 * which add responses are cloned from.
	 */
	private T _goodsOrig, _goodsSet;
	private LogicBase<T>[] _logicList;
	private DialogProgressBbg _dialogUpload;
	private ImgAddLogic _picUtil;
	/**
	 * Bit flags collected through addGoodsTag during one save. For example, logics that add 1 and
	 * then 4 leave 5.
	 */
	private int _goodsTag;	
	
	protected abstract int getContentView();
	protected abstract T getGoods();
	protected abstract void rqGetDetail();
	protected abstract void initAdd();
	protected abstract String urlPathAdd();
	protected abstract String urlPathSet();
	protected abstract void addSuc(T goodsNew);
	protected abstract void setSuc(T goodsNew,int tagPre);
	protected abstract void setGoodsSetToClone(T goodsClone);
	protected abstract LogicBase<T>[] initLogicList(T goods, boolean isSet);
	protected abstract boolean packRq(Map<String, Object> rqMap, T goodsOrig);	
	protected abstract void rqSuc(T goods, JSONObject rsJo);	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(getContentView());

		// 变量和控件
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
			public void onClick(View view) {
				clickAddSimilar();
			}
		});

		_goodsOrig = getGoods();
		// Cloning keeps the original untouched until an edit succeeds; only then does rqSet's
		// response write onto _goodsOrig.
		_goodsSet = (T) _goodsOrig.clone();
		setGoodsSetToClone(_goodsSet);
		
		if (isSet()) {
			// Without detail the subclass's rqGetDetail must call initAsSet itself; _logicList is
			// only assigned in initAsAdd or initAsSet.
			if (_goodsOrig.hasDetail()) {
				initAsSet();
			} else {
				rqGetDetail();
			
			}
		} else {
			initAsAdd();
		}

		_picUtil = new ImgAddLogic(this, (byte) 0, _shop.hasPerm(ShopPerm.PERM_GOODS));
		_picUtil.addBinder(ivMain, _goodsSet.getPic(), true);
	}

	/**
	 * Sets the add title, lets the subclass fill in defaults, then builds the logics in add mode.
	 */
	private void initAsAdd() {
		wtb.setText(R.string.title_goods_add);
		initAdd();
		_logicList = initLogicList(_goodsSet, false);
	}

	/** 这时须确保 goods对象有值 */
	protected void initAsSet() {
		T goods = _goodsSet;
		// 权限控制
		if (_shop.hasPerm(ShopPerm.PERM_GOODS)) {
			if (_shop.getType() != ShopType.TYPE_BGYPSL) {
				// 新增类似
				btAddSimilar.setVisibility(View.VISIBLE);
			} else {
				btSave.setVisibility(View.INVISIBLE);
			}
		} else {
			btSave.setVisibility(View.INVISIBLE);
		}
		// 基本信息
		wtb.setText(goods.getName());

		// 功能实现
		_logicList = initLogicList(goods, true);

		wiName.setText(goods.getName());
		wiAbs.setText(goods.getAbs());
	}

	protected void setCourse(int course) {
		// A course that is not positive is shown as 4.
		wtb.setCourse(course > 0 ? course : 4);
	}

	/** 当模板改变时调用此方法 */
	void notifyTemplChanged(TemplBase templ) {
		// Every logic is switched to the new template, and the top bar course follows the same
		// fallback to 4.
		for (LogicBase<T> logic : _logicList) {
			logic.setTempl(templ);
		}
		wtb.setCourse(templ.getCourse() > 0 ? templ.getCourse() : 4);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results that are not OK are ignored. For OK results each logic gets a turn in list order
		// and the first one that claims the request code stops the loop. The picture helper is
		// asked last.
		if (resultCode == Activity.RESULT_OK) {
			for (LogicBase<T> logic : _logicList) {
				if (logic.onActivityResult(requestCode, data)) {
					return;
				}
			}

			if (_picUtil.onActivityResult(requestCode, resultCode, data)) {
				return;
			}
		}
	}

	/** 键码为 0 的按键（扫码枪输入）时清空条码输入框并让其获得焦点 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int action = event.getAction();
		if (action == KeyEvent.ACTION_DOWN) {
			int keyCode = event.getKeyCode();
			if (keyCode == 0) {
				etBarcode.setText("");
				View focus = getCurrentFocus();
				// Any other focused view loses focus so the scanner's characters go into the
				// barcode field. The key itself is consumed, and the field is emptied on every
				// key-0 press.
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

	private boolean isSet() {
		// clickAddSimilar sets the id to 0, which turns this into add mode for the next save.
		return _goodsOrig.getId() > 0;
	}

	/**
	 * The steps run in this order: the name check, then each logic's packRq, then the subclass
	 * packRq, then the picture upload, and then the network request.
	 */
	private void clickSave() {
		final Map<String, Object> rqMap = new HashMap<String, Object>();

		String name = wiName.getText();
		if (name == null) {
			toast(R.string.ag_t_name_null);
			return;
		}
		final boolean isSet = isSet();

		rqMap.put("name", name);
		// Cleared on each save so bits from an earlier attempt do not carry over.
		_goodsTag = 0;

		for (LogicBase<T> logic : _logicList) {
			// A logic that returns true ends the save without sending anything.
			if (logic.packRq(rqMap, _goodsOrig, isSet)) {
				return;
			}
		}
		if (packRq(rqMap, _goodsOrig)) {
			return;
		}

		// The progress dialog is dismissed in the response handler of rqAdd or rqSet, on success
		// and on failure.
		_dialogUpload = new DialogProgressBbg(this, R.string.d_settling);
		_picUtil.uploadPic(new ImgAddLogic.OnUploadFinishListener() {
			@Override
			public void onFinish() {
				// These keys are added only after the upload finishes, so the pic value can use
				// the result of the upload.
				_picUtil.packRq(ivMain, rqMap, "pic");
				rqMap.put("abs", wiAbs.getText());
				rqMap.put("tag", _goodsTag);
				rqMap.put("wid", _shop.getWid());

				if (isSet) {
					rqSet(rqMap);
				} else {
					rqAdd(rqMap);
				}
			}
		});
	}

	void addGoodsTag(int tag) {
		_goodsTag |= tag;
	}

	private void rqAdd(final Map<String, Object> rqMap) {
		// Add requests carry the shop id as sid; edit requests carry the goods id instead.
		rqMap.put("sid", _shop.getId());
		NetBbg.postBbgUi(new NetBbg.PostBbg() {
			@Override
			public void response(JSONObject jo) {
				if (NetBbg.isSuc(jo)) {
					// A new clone of the edited goods receives the server data, so _goodsSet stays
					// as it is for add-similar or further entry.
					T goodsNew = (T) _goodsSet.clone();
					JSONObject joRs = BbgJSONUtil.getJSONObject(jo,"data");
					rqSuc(goodsNew, joRs, rqMap);
					goodsNew.addSuc(joRs);
					addSuc(goodsNew);
					showDialogAddSuc();
				} else {
					Toast.makeText(ActGoodsBase.this,BbgJSONUtil.getString(jo,"msg"),Toast.LENGTH_SHORT).show();
				}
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
					// Edits are applied to the caller's object. The old tag is read first because
					// rqSuc replaces it with _goodsTag.
					T goods = _goodsOrig;
					int tagPre=goods.getTag();
					rqSuc(goods, BbgJSONUtil.getJSONObject(jo,"data"), rqMap);
					setSuc(goods,tagPre);
					showDialogSetSuc();
				} else {
					Toast.makeText(ActGoodsBase.this,BbgJSONUtil.getString(jo,"msg"),Toast.LENGTH_SHORT).show();
				}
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
	 * Copies the name, abstract, tag and picture from the form and request, then lets each logic
	 * and the subclass apply the response. The price text is updated last, once every value is in
	 * place.
	 */
	private void rqSuc(T goods, JSONObject rsJo, Map<String, Object> rqMap) {
		goods.setName(wiName.getText());
		goods.setAbs(wiAbs.getText());
		goods.setTag(_goodsTag);
		Object pic = rqMap.get("pic");
		// The picture is updated only when the upload step put a pic entry in the request.
		if (pic != null) {
			goods.setPic(pic.toString());
		}

		for (LogicBase<T> logic : _logicList) {
			logic.rqSuc(goods, rsJo);
		}
		
		rqSuc(goods, rsJo);
		goods.updatePriceText();
	}

	private void showDialogAddSuc() {
		// After an add the user can leave, keep the values for a similar item (flash), or clear
		// the form (reset).
		new AlertDialog.Builder(this)
					.setTitle(R.string.dialog_alert)
					.setMessage(R.string.goods_detail_d_add)
					.setNegativeButton(R.string.dt_add_neg
									, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialogInterface,int i) {
													finish();
												}
											})
					.setPositiveButton(R.string.ag_add_similar
									, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialogInterface,int i) {
													flash();
												}
											})
					.setNeutralButton(R.string.goods_detail_d_add_pos
									, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialogInterface,int i) {
													reset();
												}
											})
					.create()
					.show();
	}

	private void showDialogSetSuc() {
		new AlertDialog.Builder(this)
					.setTitle(R.string.dialog_alert)
					.setMessage(R.string.goods_detail_d_modify)
					.setNegativeButton(R.string.goods_detail_dt_modify,new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialogInterface,int i) {
											flash();
										}
									})
					.setPositiveButton(R.string.goods_detail_dt_finish,new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialogInterface,int i) {
											finish();
										}
									})
					.create()
					.show();
	}

	/** 新增类似 */
	private void clickAddSimilar() {
		// The id is set to 0 so isSet becomes false: the next save posts to the add path with sid,
		// and the form keeps its values.
		wtb.setText(R.string.title_goods_add);
		btAddSimilar.setVisibility(View.INVISIBLE);
		_goodsOrig.setId(0);
		flash();
	}

	private AlphaAnimation mHideAnimation = null;

	/**
	 * A short fade-out and then a fade-in on the whole page, plus a scroll to the top, show that
	 * the form is ready again. The last animation is kept so the next call can cancel it.
	 */
	private void flash() {
		if (mHideAnimation != null) {
			mHideAnimation.cancel();
		}
		mHideAnimation = new AlphaAnimation(1.0f, 0.0f);
		mHideAnimation.setDuration(200);
		mHideAnimation.setFillAfter(true);

		vWhole.startAnimation(mHideAnimation);
		mHideAnimation = new AlphaAnimation(0.0f, 1.0f);
		mHideAnimation.setDuration(100);
		mHideAnimation.setFillAfter(true);
		vWhole.startAnimation(mHideAnimation);

		sv.smoothScrollTo(0, 0);
	}

	/**
	 * Empties the name, abstract and picture, and calls reset on every logic.
	 */
	private void reset() {
		wiName.setText("");
		wiAbs.setText("");
		_picUtil.reset(ivMain);
		for (LogicBase<T> logic : _logicList) {
			logic.reset();
		}
	}

}
