/*
 * Edits a goods item's stock on the goods screen. init binds the stock views and checkbox
 * listeners, then loads the item's stock and default stock into them. packRq turns the checkbox
 * state into "stock" and "stockDef" request values, and rqSuc copies those packed values onto the
 * goods after success. Stock is one Integer: 0, -1 and -2 mark sold-out or packed states, any
 * other value is a count, and null means no value. The unit labels follow a ModuleUnitBase through
 * a watcher registered in the constructor.
 */
package com.seldevan.ct.store.goods1;

import android.content.Intent;
import android.text.Editable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.seldevan.cons.ShopTag2;
import com.vellerix.mer.R;
import com.vellerix.mer.app.ShopBean;

import java.util.Map;

import org.json.JSONObject;

final class LogicStock extends LogicBase<BeanGoods>
{
	private final int SOLDOUT_AUTO   = 0;	// 售罄类型：自动售罄
	private final int SOLDOUT_OPT = -1;		// 售罄类型：手动构架
	private final int SOLDOUT_PACK = -2;	// 售罄类型：打包下架，仅用于传库存
	private final int STOCK_MAX = 32768;		// 采用值库存：商家手动设置的库存最大值

	private TextView _tvUnit;
	private TextView _tvUnitDef;
	private TextView _tvInfinite;
	
	private EditText _etStock;				// 库存编辑框
	private CheckBox _cbSoldout;			// 售罄checkbox
	private CheckBox _cbStock;				// 库存checkbox
	private CheckBox _cbPack;
	
	private View _vStock;
	private View _vStockPack;
	private View _vStockSoldout;
	
	private View _vStockDef;
	private EditText _etStockDef;	// 默认库存编辑框
	
	private Integer _stock;
	private Integer _stockDef;		// 用于打印价签的默认库存

	LogicStock(ActGoods act, TemplBase templ, BeanGoods goods, boolean isSet, ModuleUnitBase logicUnit)
	{
		super(act, templ, goods, isSet);
		
		logicUnit.addUnitWatcher(new ModuleUnitBase.UnitWatcher()
		{
			@Override
			public void notifyUnitChanged(String unitNew)
			{
				// Both labels show the same unit, because the stock count and the default stock
				// are measured in it.
				_tvUnit.setText(unitNew);
				_tvUnitDef.setText(unitNew);
			}
		});
		
		// _tvUnit and _tvUnitDef are assigned only in init, so they must already be bound when the
		// constructor reaches this line.
		_tvUnit.setText(logicUnit.getUnit());
		_tvUnitDef.setText(logicUnit.getUnit());
		
		// For new goods (isSet false) with template TYPE_G12_BIT or TYPE_G13_BIT, the whole stock
		// section is hidden.
		if (!isSet)
		{
			final int templid = templ.getTemplateId();
			if (templid == TYPE_G12_BIT || templid == TYPE_G13_BIT)
				act.findViewById(R.id.ga_v_stock).setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void init(ActGoodsBase act, BeanGoods goods, boolean isSet)
	{
		_vStockPack = act.findViewById(R.id.gvs_v_stock1);
		_vStockSoldout = act.findViewById(R.id.gvs_v_stock2);
		_vStock = act.findViewById(R.id.gvs_v_stock3);
		_vStockDef = act.findViewById(R.id.gvs_v_stock_def);
		
		_cbPack = (CheckBox)act.findViewById(R.id.gvs_cb_pack);
		_cbSoldout = (CheckBox)act.findViewById(R.id.gvs_cb_soldout);
		_cbStock = (CheckBox)act.findViewById(R.id.gvs_cb_stock);
		_etStock = (EditText)act.findViewById(R.id.gvs_et_stock);
		_etStockDef = (EditText)act.findViewById(R.id.gvs_et_stock_def);
		_tvUnit = (TextView)act.findViewById(R.id.gvs_tv_stock_unit);
		_tvUnitDef = (TextView)act.findViewById(R.id.gvs_tv_stock_def_unit);
		_tvInfinite = (TextView)act.findViewById(R.id.gvs_tv_infinite);

		_cbSoldout.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (isChecked)
				{
					_vStockSoldout.setVisibility(View.GONE);
				}
				else
				{
					_vStockSoldout.setVisibility(View.VISIBLE);
				}
			}
		});
		_cbStock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (isChecked)
				{
					_vStock.setVisibility(View.VISIBLE);
					_tvInfinite.setVisibility(View.GONE);
				}
				else
				{
					_vStock.setVisibility(View.GONE);
					_tvInfinite.setVisibility(View.VISIBLE);
				}
			}
		});
		_cbPack.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				_vStockPack.setVisibility(isChecked ? View.GONE : View.VISIBLE);
			}
		});
		
		initStockDef(goods.getStock(), goods.getStockDef());
		initStock(goods.getStock());
	}
	
	@Override
	boolean onActivityResult(int requestCode, Intent data)
	{
		return false;
	}
	
	@Override
	boolean packRq(Map<String, Object> rqMap, BeanGoods goodsOrig)
	{
		// Checkbox priority is pack, then sold-out, then stock, so with pack checked the value is
		// -2 whatever else is set.
		if (_cbPack.isChecked())
			_stock = SOLDOUT_PACK;
		else if (_cbSoldout.isChecked())
			_stock = goodsOrig != null && Integer.valueOf(SOLDOUT_AUTO).equals(goodsOrig.getStock()) ? SOLDOUT_AUTO : SOLDOUT_OPT;
		else if (_cbStock.isChecked())
		{
			Editable sStock = _etStock.getText();
			// Empty text gives null; otherwise Integer.valueOf parses it, so "12" sends 12, and
			// non-numeric text would throw NumberFormatException.
			_stock = sStock.length() > 0 ? Integer.valueOf(sStock.toString()) : null;
		}
		else
			_stock = null;
		
		if (_stock != null)
			rqMap.put("stock", _stock);
		else if (_templ.stock() == 1)
		{
			toast(R.string.stock_t_null);
			return true;
		}
		
		// The default stock is read independently of the checkboxes and left out of the request
		// when empty.
		final Editable sStockDef = _etStockDef.getText();
		if (sStockDef.length() > 0)
		{
			_stockDef = Integer.valueOf(sStockDef.toString());
			rqMap.put("stockDef", _stockDef);
		}
		else
			_stockDef = null;
		
		return false;
	}

	@Override
	void rqSuc(BeanGoods goods, JSONObject jo)
	{
		// Writes the values packRq stored, so it relies on packRq having run for the same request.
		goods.setStock(_stock);
		goods.setStockDef(_stockDef);
	}
	
	@Override
	void notifyTemplChanged(TemplBase templ)
	{
		// While sold-out is checked, the stock checkbox is left as it is; otherwise a typed count
		// keeps it checked, and an empty field checks it only when the template requires stock
		// (stock() == 1).
		if (!_cbSoldout.isChecked())
		{
			if (_etStock.getText().length() > 0)
				_cbStock.setChecked(true);
			else
				_cbStock.setChecked(templ.stock() == 1);
		}
	}
	
	@Override
	void reset()
	{
		// The pack checkbox and its visibility are not reset here.
		_etStock.setText("");
		_cbStock.setChecked(false);
		_cbSoldout.setChecked(false);
		_etStockDef.setText("");
	}
	
	/**
	 * Maps a loaded stock value onto the checkboxes: null clears everything, -2 reveals and checks
	 * the pack box, -1 checks sold-out, and 0 checks both sold-out and stock. Any other value,
	 * such as 7, goes into the stock field with the stock box checked.
	 */
	private void initStock(Integer stock)
	{
		if (stock == null)
		{
			_etStock.setText("");
			_cbStock.setChecked(false);
			_cbSoldout.setChecked(false);
		}
		else
		{
			switch (stock)
			{
			case SOLDOUT_PACK:
				_cbPack.setVisibility(View.VISIBLE);
				_cbPack.setChecked(true);
				break;
			case SOLDOUT_OPT:
			case SOLDOUT_AUTO:
				if (stock == SOLDOUT_AUTO)
				{
					_tvInfinite.setVisibility(View.GONE);
					_cbStock.setChecked(true);
				}
				_cbSoldout.setChecked(true);
				break;
			default:
				_tvInfinite.setVisibility(View.GONE);
				_etStock.setText(stock.toString());
				_cbStock.setChecked(true);
				break;
			}
		}
	}
	
	private void initStockDef(Integer stock, Integer stockDef)
	{
		// The default stock row is shown only for shops tagged with ShopTag2.TAG_STOCK; without
		// the tag nothing here is filled.
		if (ShopBean.getIns().hasTag2(ShopTag2.TAG_STOCK))
		{
			_vStockDef.setVisibility(View.VISIBLE);
			if (stockDef != null)
			{
				final String sDef = stockDef.toString();
				_etStockDef.setText(sDef);
				// For a sold-out or packed stock (0 or below), the default is also copied into the
				// stock field and the stock box is checked. For example, stock 0 with default 20
				// shows 20, and initStock then adds the sold-out check on top.
				if (stock != null && stock <= 0)
				{
					_etStock.setText(sDef);
					_cbStock.setChecked(true);
				}
			}
		}
	}

}
