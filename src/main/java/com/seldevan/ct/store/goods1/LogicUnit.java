/*
 * Edits a goods item's unit of measure, either as one text field or, for templates with
 * unitMulti(), as an editable list of BeanUnit shown through AdapterUnit. _unit holds the current
 * (or smallest) unit, and _isUnitDef records whether it still follows the template default, which
 * notifyTemplChanged reapplies on each template switch until the user edits it. Changes are
 * broadcast with notifyUnitChanged. packRq writes "unit", plus "units" if the list changed, and
 * rqSuc stores the server's ids back on the list.
 */
package com.seldevan.ct.store.goods1;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.seldevan.common.util.BbgJSONUtil;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.widget.ListViewBBG;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 计量单位
 */
public final class LogicUnit extends ModuleUnitBase<BeanGoods>
{
	private List<BeanUnit> _listUnit;

	private EditText _etUnit;		// 计量单位编辑框
	private ListViewBBG _lvUnit;	// 计量单位列表
	private boolean _isUnitDef = true;	// 是否使用 fm 默认计量单位，若否而且发生模板切换，则不用改变计量单位
	private String _unit;

	private AdapterUnit _adapterUnit;
	
	LogicUnit(ActGoods act, TemplBase templ, BeanGoods goods, boolean isSet)
	{
		super(act, templ, goods, isSet);
	}
	
	@Override
	protected void init(ActGoodsBase act, BeanGoods goods, boolean isSet)
	{
		_etUnit = (EditText)act.findViewById(R.id.ga_et_unit);
		_lvUnit = (ListViewBBG)act.findViewById(R.id.ga_lv_unit);
		
		_etUnit.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (!hasFocus)
				{
					// The edit is committed when the field loses focus; text that differs after
					// trimming marks the unit as user-chosen, so later template switches leave it
					// alone.
					final String unitNew = _etUnit.getText().toString().trim();
					if (!unitNew.equals(_unit))
					{
						_isUnitDef = false;
						_unit = unitNew;
						notifyUnitChanged(unitNew);
					}
				}
			}
		});

		_listUnit = new ArrayList<BeanUnit>();
		if (isSet)
		{
			_isUnitDef = false;	// 已设置菜品时，计量单位不跟随模板切换而发生变化
			_unit = goods.getUnit();
			_etUnit.setText(_unit);
			// Existing units are added as clone() results rather than the goods' own objects, so
			// list edits stay in this module until rqSuc.
			if (goods.getUnits() != null)
				for (int i = 0; i < goods.getUnits().size(); i++)
					_listUnit.add(goods.getUnits().get(i).clone());
		}
		else
		{
			// New goods start with the template's default unit string resource.
			_unit = _act.getString(_templ.unitDefResid());
			_etUnit.setText(_unit);
		}
		
		_adapterUnit = new AdapterUnit(act, this, _listUnit);
		_lvUnit.setAdapter(_adapterUnit);
	}
	
	@Override
	boolean onActivityResult(int requestCode, Intent data)
	{
		return false;
	}
	
	@Override
	public boolean packRq(Map<String, Object> rqMap, BeanGoods goodsOrig)
	{
		if (_templ.unitMulti())	// 多计量单位
		{
			final List<BeanUnit> listNew = _listUnit;
			final int lenNew = listNew.size();
			// Requires a non-empty list; notifyTemplChanged adds a default entry when a multi-unit
			// template meets an empty one.
			rqMap.put("unit", listNew.get(lenNew - 1).getName());	// 单位换算，最小单位一定在最后
			
			final List<BeanUnit> listOrig = goodsOrig.getUnits();
			// The full "units" array is sent only when the list differs from the original. For
			// example, [box with num 12, piece] sends "unit" piece and two maps, and piece has no
			// "num" because its num is not positive.
			if (!MyUtils.equalCollection(listNew, listOrig))
			{
				final List<Map<String, Object>> units = new ArrayList<Map<String, Object>>(listNew.size());
				for (int i = 0; i < lenNew; i++)
				{
					final Map<String, Object> mapUnit = new HashMap<String, Object>();
					units.add(mapUnit);
					final BeanUnit unit = listNew.get(i);
					mapUnit.put("name", unit.getName());
					mapUnit.put("id", unit.getId());
					if (unit.getNum() > 0)
						mapUnit.put("num", unit.getNum());
				}
				rqMap.put("units", units);
			}
		}
		else
		{
			// Single-unit mode reads the field untrimmed here, unlike the focus handler.
			_unit = _etUnit.getText().toString();
			rqMap.put("unit", _unit);
		}
		return false;
	}
	
	@Override
	void rqSuc(BeanGoods goods, JSONObject jo)
	{
		goods.setUnit(_templ.unitMulti() ? _listUnit.get(_listUnit.size() - 1).getName() : _unit);
		if (_templ.unitMulti())
		{
			JSONArray guids = BbgJSONUtil.getJSONArray(jo, "guids");
			if (guids != null)
			{
				List<BeanUnit> listUnit = _listUnit;
				int len = listUnit.size();
				for (int i = 0; i < len; i++)
				{
					try
					{
						// Ids are matched to units by index; a missing or non-numeric entry throws
						// JSONException, which is ignored and leaves that unit's id as it was.
						listUnit.get(i).setId(guids.getLong(i));
					} catch (JSONException e)
					{
					}
				}
				goods.setUnits(_listUnit);
			}
		}
	}
	
	@Override
	void notifyTemplChanged(TemplBase templ)
	{
		if (templ.unitMulti())	// 多计量单位
		{
			_etUnit.setVisibility(View.GONE);
			_lvUnit.setVisibility(View.VISIBLE);
			
			// An empty list gets the template default as its only entry; unlike the other
			// branches, this one does not call notifyUnitChanged.
			if (_listUnit.isEmpty())
			{
				final String unitNew = _act.getString(templ.unitDefResid());
				_unit = unitNew;
				_listUnit.add(new BeanUnit(unitNew));
				_adapterUnit.notifyDataSetChanged();
			}
			else if (_isUnitDef)
			{
				final String unitNew = _act.getString(templ.unitDefResid());
				if (!unitNew.equals(_unit))
				{
					// While the default is still followed, only the first entry is renamed.
					_listUnit.get(0).setName(unitNew);
					_unit = unitNew;
					notifyUnitChanged(unitNew);
					_adapterUnit.notifyDataSetChanged();
				}
			}
		}
		else
		{
			_etUnit.setVisibility(View.VISIBLE);
			_lvUnit.setVisibility(View.GONE);

			if (_isUnitDef)
			{
				final String unitNew = _act.getString(templ.unitDefResid());
				if (!unitNew.equals(_unit))
				{
					_unit = unitNew;
					_etUnit.setText(unitNew);
					notifyUnitChanged(unitNew);
				}
			}
		}
	}
	
	@Override
	void reset()
	{
	}

	@Override
	public String getUnit()
	{
		return _unit;
	}

	List<BeanUnit> getListUnit()
	{
		return _listUnit;
	}

	/**
	 * Once cleared, _isUnitDef stays false, so later template switches no longer replace the unit.
	 */
	void unuseUnitDefOfMulti()
	{
		_isUnitDef = false;
	}

	void notifyUnitSmallestChanged(String unitNew)
	{
		unuseUnitDefOfMulti();
		notifyUnitChanged(unitNew);
	}
	
}
