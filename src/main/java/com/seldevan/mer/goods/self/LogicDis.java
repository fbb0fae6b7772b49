/*
 * Drives the discount section of the goods editor: a time-limit checkbox whose time is chosen in
 * ActDisTime, a purchase-count limit checkbox, and three price modes (sell, radio and cut, stored
 * as type 0, 2 and 1). init binds the views, wires the listeners and preloads any existing
 * BeanDiscount. onActivityResult feeds the chosen time back. packRq validates the inputs, keeps
 * the result in _discount and writes a "discount" map into the request, and rqSuc then copies
 * _discount onto the goods. A discount is built only when the time or count limit is checked;
 * choosing a price mode alone does not create one.
 */
package com.seldevan.mer.goods.self;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.seldevan.mer.goods.ActDisTime;
import com.seldevan.mer.goods.BeanDisTime;
import com.seldevan.mer.goods.BeanDiscount;
import com.seldevan.mer.goods.IGoods;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class LogicDis<T extends LogicDis.IDis> extends LogicBase<T> {
	private final ShopBean _shop;
	private View _v;
	private CheckBox cbTime;
	private CheckBox cbNumLimit;
	private EditText etNumLimit;
	private RadioButton rbSell;
	private RadioButton rbRadio;
	private RadioButton rbCut;
	private EditText etSell;
	private EditText etRadio;
	private TextView tvTime;
	private TextView tvUnit;
	private EditText etCut;
	private View vTime;
	private View vCut;
	private View vRadio;
	private View vSell;
	/**
	 * Holds the time chosen in ActDisTime or loaded from the existing discount; packRq requires it
	 * to be set and still in the future while cbTime is checked.
	 */
	private BeanDisTime _disTime;
	private View vDiscountPrice;
	private BeanDiscount _discount;

	/**
	 * Contract for goods this section can edit: getType is compared with TYPE_G5_BIT to lock two
	 * price modes, and getUnit labels the count limit when no unit module is passed in.
	 */
	public interface IDis extends IGoods {
		public int getType();

		public BeanDiscount getDiscount();

		public void setDiscount(BeanDiscount discount);

		public String getUnit();
	}

	public LogicDis(ActGoodsBase act, TemplBase templ, T goods, boolean isSet,
			ModuleUnitBase logicUnit) {
		super(act, templ, goods, isSet);
		_shop = ShopBean.getIns();
		// tvUnit is assigned in init, so this step depends on init having run by the time super
		// returns. With a unit module, the label follows every later unit change through the
		// watcher; without one, it shows the goods' own unit once.
		if (logicUnit != null) {
			tvUnit.setText(logicUnit.getUnit());
			logicUnit.addUnitWatcher(new ModuleUnitBase.UnitWatcher() {
				@Override
				public void notifyUnitChanged(String unitNew) {
					tvUnit.setText(unitNew);
				}
			});
		} else {
			tvUnit.setText(goods.getUnit());
		}
	}

	@Override
	protected void init(final ActGoodsBase act, final T goods, boolean isSet) {
		_v = act.findViewById(R.id.ga_v_dis);
		cbTime = (CheckBox) act.findViewById(R.id.ga_cb_time);
		vTime = act.findViewById(R.id.ga_v_time);
		tvTime = (TextView) act.findViewById(R.id.ga_tv_time);
		tvUnit = (TextView) act.findViewById(R.id.ga_tv_dis_unit);
		cbNumLimit = (CheckBox) act.findViewById(R.id.ga_cb_num_limit);
		etNumLimit = (EditText) act.findViewById(R.id.ga_et_num_limit);
		vDiscountPrice = act.findViewById(R.id.ga_v_discount_price);
		rbSell = (RadioButton) act.findViewById(R.id.ga_rb_sell);
		vSell = act.findViewById(R.id.ga_v_sell);
		etSell = (EditText) act.findViewById(R.id.ga_et_sell);
		rbRadio = (RadioButton) act.findViewById(R.id.ga_rb_radio);
		vRadio = act.findViewById(R.id.ga_v_radio);
		etRadio = (EditText) act.findViewById(R.id.ga_et_radio);
		rbCut = (RadioButton) act.findViewById(R.id.ga_rb_cut);
		vCut = act.findViewById(R.id.ga_v_cut);
		etCut = (EditText) act.findViewById(R.id.ga_et_cut);
		// The time and count limits share vDiscountPrice: it stays visible while either box is
		// checked and is hidden only when both are off.
		cbTime.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					vTime.setVisibility(View.VISIBLE);
					vDiscountPrice.setVisibility(View.VISIBLE);
				} else {
					vTime.setVisibility(View.GONE);
					if (!cbNumLimit.isChecked())
						vDiscountPrice.setVisibility(View.GONE);
				}
			}
		});

		cbNumLimit
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							etNumLimit.setVisibility(View.VISIBLE);
							tvUnit.setVisibility(View.VISIBLE);
							vDiscountPrice.setVisibility(View.VISIBLE);
						} else {
							tvUnit.setVisibility(View.GONE);
							etNumLimit.setVisibility(View.GONE);
							if (!cbTime.isChecked())
								vDiscountPrice.setVisibility(View.GONE);
						}
					}
				});

		// The request code is the clicked view's id, which is R.id.ga_v_time for vTime;
		// onActivityResult matches on that same id. If a time is already chosen, its id is passed
		// along.
		vTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(_act, ActDisTime.class);
				if (_disTime != null)
					i.putExtra(ActDisTime.INTENT_EXTRA_GTDID, _disTime.getId());
				_act.startActivityForResult(i, v.getId());
			}
		});

		rbSell.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// For TYPE_G5_BIT goods the sell and radio modes are refused: the dialog unchecks
				// the clicked button instead of switching modes, so only the cut mode can be
				// chosen.
				if(goods.getType() != TYPE_G5_BIT){
					clickRbDiscount(rbSell, rbRadio, rbCut, vSell, vRadio, vCut);
				} else{
					showDialogTypeOptionDis(rbSell);
				}
			}
		});

		rbRadio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(goods.getType() != TYPE_G5_BIT){
					clickRbDiscount(rbRadio, rbSell, rbCut, vRadio, vSell, vCut);
				} else{
					showDialogTypeOptionDis(rbRadio);
				}
			}
		});

		rbCut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickRbDiscount(rbCut, rbSell, rbRadio, vCut, vSell, vRadio);
			}
		});

		// Preloads from an existing discount. A count limit of 0 or less leaves its box unchecked.
		// The type numbers match packRq (0 sell, 1 cut, 2 radio), and any other type selects no
		// price mode.
		BeanDiscount discount = goods.getDiscount();
		if (discount != null) {
			if (discount.getNumLimit() > 0) {
				etNumLimit.setText(Byte.toString(discount.getNumLimit()));
				cbNumLimit.setChecked(true);
			}
			_disTime = discount.getDisTime();
			if (_disTime != null) {
				cbTime.setChecked(true);
				tvTime.setText(MyUtils.getFormatDate(discount.getDisTime()
						.getTime()));
			}

			switch (discount.getType()) {
			case 1:
				showDiscountPrice(rbCut, etCut, discount.getPrice(), vCut);
				break;
			case 2:
				showDiscountPrice(rbRadio, etRadio, discount.getPrice(), vRadio);
				break;
			case 0:
				showDiscountPrice(rbSell, etSell, discount.getPrice(), vSell);
				break;
			}
		}
	}

	/**
	 * Selects one price mode and fills its field with MyUtils.getMoneyNum of the stored integer
	 * price; the views of the other modes are left as they are.
	 */
	private void showDiscountPrice(RadioButton rb, EditText etPrice, int price,
			View vPrice) {
		rb.setChecked(true);
		etPrice.setText(MyUtils.getMoneyNum(price));
		vPrice.setVisibility(View.VISIBLE);
	}

	@Override
	boolean onActivityResult(int requestCode, Intent data) {
		// Only the time picker's result is handled. A returned id of 0, which is also the default
		// when the extra is absent, unchecks the time box in showDisTime.
		if (requestCode == R.id.ga_v_time) {
			showDisTime(data.getLongExtra(ActDisTime.INTENT_EXTRA_GTDID, 0));
			return true;
		}
		return false;
	}

	@Override
	boolean packRq(Map<String, Object> rqMap, T goodsOrig, boolean isSet) {
		// Return value: true stops the save after a toast or dialog, and false lets it continue. A
		// hidden section, for example after TYPE_G11_BIT, adds nothing and never blocks.
		if (_v.getVisibility() != View.VISIBLE)
			return false;

		boolean noDiscount = true;
		byte numLimit = 0;
		BeanDisTime dt = null;
		// The chosen time must exist and lie in the future, compared in epoch milliseconds with
		// System.currentTimeMillis.
		if (cbTime.isChecked()) {
			if (_disTime == null
					|| _disTime.getTime() < System.currentTimeMillis()) {
				toast(R.string.ag_t_time_error);
				return true;
			}
			dt = _disTime;
			noDiscount = false;
		}
		if (cbNumLimit.isChecked()) {
			String sNumLimit = etNumLimit.getText().toString().trim();
			if (sNumLimit.length() == 0) {
				toast(R.string.ag_t_num_limit_null);
				return true;
			}
			// Byte.parseByte accepts only -128..127. Text such as "200" is refused with the limit
			// toast.
			try {
				numLimit = Byte.parseByte(sNumLimit);
			} catch (NumberFormatException e) {
				toast(R.string.ag_t_num_limit_null);
				return true;
			}
			noDiscount = false;
		}
		// With neither limit checked, no discount is kept, whatever price mode is selected. When
		// editing goods that had a discount, {"type": -1} is sent so the stored one is removed.
		if (noDiscount) {
			_discount = null;
			if (isSet && goodsOrig.getDiscount() != null) {
				HashMap<String, Object> joDiscount = new HashMap<String, Object>();
				joDiscount.put("type", -1);
				rqMap.put("discount", joDiscount);
			}
			return false;
		}

		// Sell and cut prices may not exceed the goods price in rqMap. With a price of 1000, a
		// sell price of 1200 is refused with ag_t_sell_big, while 1000 passes. The radio price
		// only gets the empty check.
		BeanDiscount discount;
		if (rbSell.isChecked()) {
			Integer price = MyUtils.getIntMoney(etSell);
			if (price == null) {
				toast(R.string.ag_t_sell_null);
				return true;
			}
			if (price > getGoodsPrice(rqMap)) {
				toast(R.string.ag_t_sell_big);
				return true;
			}
			discount = new BeanDiscount(numLimit, dt, price, (byte) 0);
		} else if (rbRadio.isChecked()) {
			Integer price = MyUtils.getIntMoney(etRadio);
			if (price == null) {
				toast(R.string.ag_t_radio_null);
				return true;
			}
			discount = new BeanDiscount(numLimit, dt, price, (byte) 2);
		} else {
			// Reached when neither sell nor radio is checked; if no mode is chosen at all, the
			// save is refused.
			if (!rbCut.isChecked()) {
				toast(R.string.ag_t_no_checked_price);
				return true;
			}
			Integer price = MyUtils.getIntMoney(etCut);
			if (price == null) {
				toast(R.string.ag_t_cut_null);
				return true;
			}
			if (price > getGoodsPrice(rqMap)) {
				toast(R.string.ag_t_cut_big);
				return true;
			}
			discount = new BeanDiscount(numLimit, dt, price, (byte) 1);
		}

		// The tag is added and _discount is kept even when the discount equals the original; in
		// that case only the request entry is skipped.
		_act.addGoodsTag(TAG_DISCOUNT);
		_discount = discount;
		if (isSet && discount.equals(goodsOrig.getDiscount()))
			return false;

		// Optional fields are sent only when they are positive or set. A count limit typed as "-5"
		// parses and stays in the BeanDiscount, but the > 0 check leaves it out of the map.
		HashMap<String, Object> jo = new HashMap<String, Object>();
		if (discount.getNumMin() > 0)
			jo.put("numMin", discount.getNumMin());
		if (discount.getNumLimit() > 0)
			jo.put("numLimit", discount.getNumLimit());
		if (discount.getDisTime() != null)
			jo.put("gdtid", discount.getDisTime().getId());
		jo.put("price", discount.getPrice());
		jo.put("type", discount.getType());
		rqMap.put("discount", jo);
		// For TYPE_G12_BIT and TYPE_G13_BIT templates, the map entry is already written, yet true
		// is returned after the dialog. Either button unchecks both limit boxes, and the positive
		// one also invokes MyUtils.call.
		if (_templ.getTemplateId() == TYPE_G12_BIT || _templ.getTemplateId() == TYPE_G13_BIT) {
				new AlertDialog
						.Builder(_act)
						.setTitle(R.string.dialog_alert)
						.setMessage(R.string.dm_no_this_function)
						.setPositiveButton(R.string.lg_dbt_bbg,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										cbNumLimit.setChecked(false);
										cbTime.setChecked(false);
										MyUtils.call(_act,
												"00000000000");
									}
								})
						.setNegativeButton(R.string.cancel,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										cbNumLimit.setChecked(false);
										cbTime.setChecked(false);
									}
								}).create().show();
				return true;
		}
		return false;
	}

	@Override
	void rqSuc(T goods, JSONObject jo) {
		// _discount holds the last discount that passed validation in packRq. It is null until
		// one does, and after a save with no discount.
		goods.setDiscount(_discount);
	}

	@Override
	void notifyTemplChanged(TemplBase templ) {
		// TYPE_G11_BIT hides the whole section. TYPE_G12_BIT and TYPE_G13_BIT hide only the sell
		// mode and leave the section's visibility unchanged. Every other template shows both.
		switch (templ.getTemplateId()) {
			case TYPE_G11_BIT:
				_v.setVisibility(View.GONE);
				break;
			case TYPE_G12_BIT:
			case TYPE_G13_BIT:
				rbSell.setVisibility(View.GONE);
				break;
			default:
				_v.setVisibility(View.VISIBLE);
				rbSell.setVisibility(View.VISIBLE);
				break;
		}
	}

	@Override
	void reset() {
		// Unchecking both boxes fires their listeners, which hide the time row, the count field
		// and the price area; the chosen price mode and the typed texts remain.
		cbTime.setChecked(false);
		cbNumLimit.setChecked(false);
	}

	/**
	 * Precondition: rqMap holds an Integer under "price" before a sell or cut discount is
	 * validated; otherwise the cast and unboxing throw.
	 */
	private int getGoodsPrice(Map<String, Object> rqMap) {
		return (Integer) rqMap.get("price");
	}

	/*
	 * If the clicked button is checked, unchecks the other two and shows only its price view.
	 */
	private void clickRbDiscount(RadioButton rbChecked, RadioButton rbUchecked1, RadioButton rbUchecked2, View vShow, View vGone1, View vGone2){
		if(rbChecked.isChecked()){
			rbUchecked1.setChecked(false);
			rbUchecked2.setChecked(false);
			vGone1.setVisibility(View.GONE);
			vGone2.setVisibility(View.GONE);
			vShow.setVisibility(View.VISIBLE);
		}
	}


	/**
	 * Only explains why the mode is unavailable. rbClick is unchecked when the dialog is
	 * acknowledged, and no price view is changed.
	 */
	private void showDialogTypeOptionDis(final RadioButton rbClick){
		new AlertDialog
				.Builder(_act)
				.setTitle(R.string.dialog_alert)
				.setMessage(R.string.ag_t_type_options_dis)
				.setPositiveButton(R.string.known,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								rbClick.setChecked(false);
							}
						})
				.create().show();
	}

	/**
	 * Looks the returned id up in the shop's time list. An id not found there leaves the previous
	 * time and label unchanged, while 0 unchecks the box, and its listener then hides the time
	 * row.
	 */
	private void showDisTime(long gdtid) {
		if (gdtid != 0) {
			for (BeanDisTime dt : _shop.getListDisTime()) {
				if (dt.getId() == gdtid) {
					_disTime = dt;
					tvTime.setText(MyUtils.getFormatDate(dt.getTime()));
					return;
				}
			}
		} else {
			cbTime.setChecked(false);
		}
	}
}
