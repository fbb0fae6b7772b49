/*
 * Lets the user pick a warehouse in a spinner and type a shelf location such as "B3-2", then
 * resolves that text to a ShelvesDO and an optional detail. The list comes from LogicShelves when
 * the view is built, so LogicShelves.init must run first. initData fills the widgets from a goods
 * item's pending values. packShelves parses the text only when it or the warehouse changed, after
 * which callers read the shelf, detail and warehouse.
 */
package com.seldevan.mer.goods.shelves;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.vellerix.mer.R;

import java.util.List;

public final class WgShelves extends LinearLayout {
	private Spinner sp;
	private EditText et;
	private Context _context;

	private String _detail;
	private ShelvesDO _shelves;
	private WareHouseDO _warehouseCur;
	private List<WareHouseDO> _listWareHouse= LogicShelves.getIns().getListWareHouse();
	private String _locationInit;
	private int _posiWareHouseOrig=-1;

	public WgShelves(Context context, AttributeSet attrs) {
		super(context, attrs);
		_context=context;

		View v=LayoutInflater.from(context).inflate(R.layout.goods_shelves_wg, this, true);
        sp =(Spinner)v.findViewById(R.id.gsw_sp);
        et =(EditText)v.findViewById(R.id.gsw_et_location);

		sp.setAdapter(new ArrayAdapter<WareHouseDO>(context, android.R.layout.simple_spinner_dropdown_item,_listWareHouse));
		sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
				WareHouseDO warehouseDO=_listWareHouse.get(position);
				_warehouseCur=warehouseDO;
				// A warehouse with a single shelf has no location to type, so the field is hidden.
				et.setVisibility(warehouseDO.noShelves()?View.GONE:View.VISIBLE);
			}
		});
		if(_listWareHouse.size()>0){
			_warehouseCur=_listWareHouse.get(0);
			if(_warehouseCur.noShelves()){
				et.setVisibility(View.GONE);
			}
		}
	}

	void initData(int posiWareHouse,ShelvesGoodsDO shelvesGoodsDO) {
		sp.setSelection(posiWareHouse);
		_posiWareHouseOrig=posiWareHouse;
		_warehouseCur= _listWareHouse.get(posiWareHouse);
		// shelvesNew must be set when the warehouse has shelves, because its name starts the text.
		_shelves=shelvesGoodsDO.getShelvesNew();
		if(!_warehouseCur.noShelves()){
			StringBuilder sbLocation=new StringBuilder(shelvesGoodsDO.getShelvesNew().getName());
			if(shelvesGoodsDO.getDetailNew()!=null && shelvesGoodsDO.getDetailNew().length()>0) {
				sbLocation.append("-").append(shelvesGoodsDO.getDetailNew());
				_detail=shelvesGoodsDO.getDetailNew();
			}
			et.setText(sbLocation);
			// Kept so packShelves can tell whether the user edited the text.
			_locationInit=sbLocation.toString();
		}
	}

	String getLocation() {
		// Null when the field is hidden.
		return _warehouseCur.noShelves()?null:et.getText().toString().trim();
	}

	/**
	 * 获取货架
	 * @return true if error，ie，hasn't _shelve
	 */
	boolean packShelves() {
		boolean hasError=false;
		String location= et.getText().toString().trim();
		// When neither the text nor the warehouse changed, the values from initData are kept and
		// no error is reported.
		if(_locationInit==null || !_locationInit.equals(location)
				|| _posiWareHouseOrig!=sp.getSelectedItemPosition()
				) {
			if(et.getVisibility() != View.VISIBLE){
				// A hidden field means the warehouse's single shelf is used.
				_shelves=_warehouseCur.getListShelves().get(0);
			}
			else{
				final String shelves=et.getText().toString().trim().toUpperCase();
				if(shelves.length()>0) {
					final int indexFirstSplit=shelves.indexOf("-");
					// without "-" the whole text is the shelf name
					String sColumnRow=indexFirstSplit<0?shelves:shelves.substring(0,indexFirstSplit);
					// The text is upper-cased, so "b3-2" reads as column 'B'. With more than one
					// column, the first character is the column letter ('B' gives 2 through -64),
					// and the rest of the part before "-" is the row.
					char column=shelves.charAt(0);
					final int iClm;
					final String row;
					if(_warehouseCur.getColumnNum()>1) {
						if(column<'A' || column>'Z') {
							hasError=true;
							toastError();
							return hasError;
						}
						iClm=column-64;
						row=sColumnRow.substring(1);
					}else {
						// With one column, the whole part is the row and the column index is 0.
						iClm=0;
						row=sColumnRow;
					}

					final int iRow;
					if(_warehouseCur.getRowNum()>1) {
						try {
							iRow=Integer.parseInt(row);
						} catch(NumberFormatException e) {
							hasError=true;
							toastError();
							return hasError;
						}
					}else {
						// With one row, no row digits are allowed and row 0 is used.
						if(row.length()> 0) {
							hasError=true;
							toastError();
							return hasError;
						}
						iRow=0;
					}
					final ShelvesDO shelvesDO=_warehouseCur.getShelves(iClm, iRow);
					if(shelvesDO==null) {
						hasError=true;
						toastError();
					}else {
						_shelves=shelvesDO;
						// Text after "-" becomes the detail, so "B3-2" gives "2". No "-" clears
						// the detail, and a trailing "-" keeps the previous one.
						if(indexFirstSplit>=0 && indexFirstSplit<shelves.length()-1){
							_detail=shelves.substring(indexFirstSplit+1);
						}else if(indexFirstSplit<0){
							_detail=null;
						}
					}
				}else {
					hasError=true;
					toastError();
				}
			}
		}
		return hasError;
	}

	public ShelvesDO getShelves() {
		return _shelves;
	}

	public WareHouseDO getWareHouse() {
		return _warehouseCur;
	}

	public String getDetail(){
		return _detail;
	}

	int getSelectionWareHouse() {
		return sp.getSelectedItemPosition();
	}

	private void toastError() {
		Toast.makeText(_context, R.string.ga_t_shelve_error, Toast.LENGTH_SHORT).show();
	}
}
