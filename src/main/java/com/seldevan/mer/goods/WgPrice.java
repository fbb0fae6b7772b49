/*
 * Edits the price and original price of one goods, next to a unit label. The constructor applies
 * an optional label width and color from the WgInput styled attributes. Each init overload binds
 * an IPrice and sets the unit either from the goods or from a unit module, which the label then
 * follows. The list-row init also writes both prices back to the goods after every edit. Otherwise
 * callers must call savePrice, which converts both fields with MyUtils.getIntMoney and stores them
 * on the bound goods.
 */
package com.seldevan.mer.goods;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seldevan.mer.goods.self.ModuleUnitBase;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;

public final class WgPrice extends RelativeLayout{

	private TextView tvPrice;

	private TextView tvUnit;

	private EditText etPrice;

	private EditText etPriceOrig;

	private IPrice _goods;

	/**
	 * The watcher added by the list-row init, kept so that rebinding the row can remove it.
	 */
	private TextWatcher _rowWatcher;

	public WgPrice(Context context, AttributeSet attrs) {
		super(context, attrs);

		View view = LayoutInflater.from(context).inflate(R.layout.goods_v_price, this, true);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.WgInput);

		etPrice = (EditText) view.findViewById(R.id.gvp_et_price);
		etPriceOrig = (EditText) view.findViewById(R.id.gvp_et_price_orig);
		tvUnit = (TextView) view.findViewById(R.id.gvp_tv_unit);
		tvPrice = (TextView) view.findViewById(R.id.gvp_tv_price);

		// 样式
		int tvWidith = a.getResourceId(3, -1);
		if (tvWidith > -1) {
			tvPrice.setWidth(context.getResources().getDimensionPixelSize(tvWidith));
		}
		int tvColor = a.getResourceId(4, -1);
		if (tvColor > -1) {
			tvPrice.setTextColor(context.getResources().getColor(tvColor));
		}

		a.recycle();
	}


	/**
	 * Binds the goods of a list row, which has no save step: each price typed goes to the goods at
	 * once.
	 */
	public void init(IPrice goods, int posi, final OnContentChangedListener onContentChangedListener) {
		// Removing the old watcher before init runs keeps init's setText calls from triggering
		// savePrice, and keeps watchers from piling up when a recycled row is bound again.
		if (_rowWatcher != null) {
			etPrice.removeTextChangedListener(_rowWatcher);
			etPriceOrig.removeTextChangedListener(_rowWatcher);
		}
		// The cast picks between the two overloads whose second parameters are different
		// unit-module types; a bare null would be ambiguous.
		init(goods, (ModuleUnitBase) null);
		TextWatcher watcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				savePrice();
			}
		};
		// The watcher is added after init has filled both fields, so loading values is not treated
		// as an edit.
		etPrice.addTextChangedListener(watcher);
		etPriceOrig.addTextChangedListener(watcher);
		_rowWatcher = watcher;
	}

	public void init(IPrice goods, ModuleUnitBase logicUnit) {
		_goods = goods;

		// 商品价格
		etPrice.setText(MyUtils.getMoneyNum(goods.getPrice()));
		etPriceOrig.setText(MyUtils.getMoneyNum(goods.getPriceOrig()));

		// 有单位模块时，单位跟随其变化
		if (logicUnit != null) {
			tvUnit.setText(logicUnit.getUnit());
			// While a module is given, the label follows every unit change the module reports.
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

	/**
	 * Same binding as the overload above, for the unit module type of the other package.
	 */
	public void init(IPrice goods, com.seldevan.wholesale.goods.ModuleUnitBase logicUnit) {
		_goods = goods;

		// 商品价格
		etPrice.setText(MyUtils.getMoneyNum(goods.getPrice()));
		etPriceOrig.setText(MyUtils.getMoneyNum(goods.getPriceOrig()));

		// 有单位模块时，单位跟随其变化
		if (logicUnit != null) {
			tvUnit.setText(logicUnit.getUnit());
			logicUnit.addUnitWatcher(new com.seldevan.wholesale.goods.ModuleUnitBase.UnitWatcher() {

				@Override
				public void notifyUnitChanged(String unitNew) {
					tvUnit.setText(unitNew);
				}
			});
		} else {
			tvUnit.setText(goods.getUnit());
		}
	}

	public void setTitlePrice(int resid) {
		tvPrice.setText(resid);
	}

	void setUnitUneditable() {
	}


	/**
	 * 将输入的价格保存到商品
	 */
	public void savePrice() {
		// Needs an init call first, because _goods is only set there.
		_goods.setPrice(MyUtils.getIntMoney(etPrice));
		_goods.setPriceOrig(MyUtils.getIntMoney(etPriceOrig));
	}

	/**
	 * 通知单位改变
	 */
	public void notifyUnitChagned(CharSequence unitNew) {
		tvUnit.setText(unitNew);
	}


	/**
	 * 从另一价格控件复制价格
	 */
	public void setPrice(IPrice goods, WgPrice wdPrice) {

		// 价格
		etPrice.setText(wdPrice.etPrice.getText());
		// The value goes to this widget's bound goods, not to the goods argument, and it is read
		// from that argument rather than parsed from the copied text. If the row watcher is
		// attached, the setText above has already run savePrice.
		_goods.setPrice(goods.getPrice());

		// 划线价
		etPriceOrig.setText(wdPrice.etPriceOrig.getText());
		_goods.setPriceOrig(goods.getPriceOrig());
	}

	public void setUnit(String unit) {
		tvUnit.setText(unit);
	}

	/**
	 * 重置价格
	 */
	public void reset() {
		// Only the fields are cleared; the bound goods changes only through savePrice, which the
		// row watcher calls on its own.
		etPrice.setText("");
		etPriceOrig.setText("");
	}



	/**
	 * 价格类型 商品
	 */
	public interface IPrice extends IGoods {
		Integer getPrice();
		Integer getPriceOrig();
		void setPrice(Integer price);
		void setPriceOrig(Integer priceOrig);
		void setUnit(String unit);
		String getUnit();
	}


	/**
	 * Passed to the list-row init.
	 */
	public interface OnContentChangedListener {
		void notifyUnitChanged(String unit);
		WgPrice getWp();
		WgPrice getWpApDef();
	}

}
