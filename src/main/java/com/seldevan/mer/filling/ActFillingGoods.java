/*
 * Screen for adding a filling-goods item or changing the price of an existing one. A non-negative
 * position extra picks an item from the list held by the shared LogicFilling; name and unit inputs
 * are then hidden and only the price is sent to filling/setGoods. Without that extra the user
 * enters name, unit and price, which go to filling/addGoods. The price is parsed and checked
 * before either request. On success the shared logic is updated through addGoods or notifySet.
 */
package com.seldevan.mer.filling;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.NetBbg;
import com.seldevan.common.widget.WdTopBar;
import com.vellerix.mer.R;
import com.vellerix.mer.app.AppContext;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.widget.WgInput;

import java.util.HashMap;
import java.util.Map;

import net.duohuo.dhroid.ioc.annotation.InjectView;

import org.json.JSONObject;

public final class ActFillingGoods extends BaseAct {
	/**
	 * Intent extra key for the list position of an existing item; if the extra is absent,
	 * getIntExtra yields -1, which selects add mode.
	 */
	static final String INTENT_EXTRA_POSI = "a";
	
	private LogicFilling _logic = LogicFilling.getIns();
	/**
	 * Item being edited; it stays null in add mode, and clickSave relies on that to choose between
	 * add and set.
	 */
	private FillingGoodsDO _goodsCur;
	
	@InjectView(click = "onClickCallback", id = R.id.fag_bt_save)
	private TextView btSave;
	@InjectView(id = R.id.fag)
	private View vWhole;
	@InjectView(id = R.id.fag_wtb)
	private WdTopBar wtb;
	@InjectView(id = R.id.fag_sv)
	private ScrollView sv;
	@InjectView(id = R.id.fag_wi_name)
	private WgInput wiName;
	@InjectView(id = R.id.fag_rg_unit)
	private RadioGroup rgUnit;
	@InjectView(id = R.id.fag_tv_unit)
	private TextView tvUnit;
	@InjectView(id = R.id.fag_et_price)
	private EditText etPrice;
	
	private AlphaAnimation mHideAnimation = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.filling_act_goods);
		Intent intent = this.getIntent();
		int posi = intent.getIntExtra(INTENT_EXTRA_POSI, -1);
		if (posi > -1) {
			// posi must be a valid index into the list returned by _logic.init(this), since
			// get(posi) reads it directly.
			_goodsCur = _logic.init(this).get(posi);
			this.showAsSet();
		} else {
			this.showAsAdd();
		}
	}
	
	private void showAsAdd() {
		wtb.setText(R.string.title_goods_add);
	}
	
	private void showAsSet() {
		wiName.setVisibility(View.GONE);
		rgUnit.setVisibility(View.GONE);
		FillingGoodsDO goods = _goodsCur;
		wtb.setText(goods.getName());
		// The unit follows the price field as a suffix, so a unit "kg" is shown as "/kg".
		tvUnit.setText("/" + goods.getUnit());
		etPrice.setText(MyUtils.tranInt5ToString(goods.getPrice()));
	}
	
	public void onClickCallback(View v) {
		switch (v.getId()) {
		case R.id.fag_bt_save:
			this.clickSave();
			break;
		}
	}
	
	private void clickSave() {
		// The parser signals failures through sentinel values: Integer.MAX_VALUE gives the
		// empty-price message, Integer.MIN_VALUE gives the invalid-price message, and any other
		// result is used as the price.
		int price = MyUtils.tranStringToInt5(etPrice.getText().toString().trim());
		if (price == Integer.MAX_VALUE) {
			toast(R.string.t_price_null);
		} else if (price == Integer.MIN_VALUE) {
			toast(R.string.t_price_error);
		} else if (_goodsCur == null) {
			this.add(price);
		} else {
			this.set(price);
		}
	}
	
	private void add(final int price) {
		final String name = wiName.getText();
		// Only a null name is rejected here; an empty string is sent as it is.
		if (name == null) {
			toast(R.string.ag_t_name_null);
			return;
		}
		final byte unit;
		// The unit code is the position of the checked radio button, so the first child gives 0
		// and the second gives 1. The first two children must be RadioButtons for these casts to
		// work.
		if (((RadioButton) rgUnit.getChildAt(0)).isChecked()) {
			unit = 0;
		} else if (((RadioButton) rgUnit.getChildAt(1)).isChecked()) {
			unit = 1;
		} else {
			toast(R.string.goods_unit_t_unit_no_check);
			return;
		}
		NetBbg.postBbgUi(new NetBbg.PostBbg() {
			
			@Override
			public String urlPath() {
				return "filling/addGoods";
			}
			
			@Override
			public Map<String, Object> request() {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("fk", ShopBean.getIns().getId());
				map.put("name", name);
				map.put("price", price);
				map.put("unit", unit);
				map.put("editor", AppContext.uid);
				return map;
			}
			
			@Override
			public void response(JSONObject jo) {
				if (NetBbg.isSuc(jo)) {
					JSONObject jsonObject = BbgJSONUtil.getJSONObject(jo, "data");
					// The new id is read from the response's "data" object and defaults to 0L if
					// it is missing. The name, price and unit come from the values that were sent.
					FillingGoodsDO goods = new FillingGoodsDO(BbgJSONUtil.getLong(jsonObject, "id", 0L), name, price, unit);
					_logic.addGoods(goods);
					showDialogAddSuc();
				} else {
					toast(BbgJSONUtil.getString(jo, "msg"));
				}
			}
		});
	}
	
	private void showDialogAddSuc() {
		AlertDialog ad = new AlertDialog.Builder(this)
		.setTitle(R.string.dialog_alert)
		.setMessage(R.string.goods_detail_d_add)
		.setNegativeButton(R.string.dt_add_neg, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ActFillingGoods.this.finish();
			}
		})
		.setPositiveButton(R.string.ag_add_similar, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ActFillingGoods.this.flash();
			}
		})
		.create();
		ad.show();
	}
	
	private void flash() {
		if (mHideAnimation != null) {
			mHideAnimation.cancel();
		}
		// The stored animation is replaced before it is started, so cancel() above can stop one
		// that is still running if the user repeats the action.
		mHideAnimation = new AlphaAnimation(1, 0);
		mHideAnimation.setDuration(200);
		mHideAnimation.setFillAfter(true);
		vWhole.startAnimation(mHideAnimation);
		mHideAnimation = new AlphaAnimation(0, 1);
		mHideAnimation.setDuration(100);
		mHideAnimation.setFillAfter(true);
		vWhole.startAnimation(mHideAnimation);
		// Scrolls back to the top so the next entry begins at the first field.
		sv.smoothScrollTo(0, 0);
	}
	
	private void set(final int price) {
		NetBbg.postBbgUi(new NetBbg.PostBbg() {
			
			@Override
			public Map<String, Object> request() {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("id", _goodsCur.getId());
				map.put("price", price);
				map.put("editor", AppContext.uid);
				return map;
			}
			
			@Override
			public void response(JSONObject jo) {
				if (NetBbg.isSuc(jo)) {
					// The local price changes only after the server confirms the update. notifySet
					// then passes the same object back to the shared logic.
					_goodsCur.setPrice(price);
					_logic.notifySet(_goodsCur);
					toast(R.string.t_set_suc);
					ActFillingGoods.this.finish();
				} else {
					// On failure the server's message is shown and the screen stays open so the
					// user can retry.
					toast(BbgJSONUtil.getString(jo, "msg"));
				}
			}
			
			@Override
			public String urlPath() {
				return "filling/setGoods";
			}
		});
	}
	
	private void toast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

}
