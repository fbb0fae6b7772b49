/*
 * Lets the user pick a goods category with two spinners: the first lists the top-level categories
 * from LogicGoods, and the second lists the sub-categories of the chosen top-level one.
 * initSelection must come first, since it sets both the source category (where the goods is now)
 * and the selected one, and installs the listeners that keep the selection current. After a save,
 * moveToNewCataAfterSetGoodsSuc moves the goods when the two differ, or checkCataChanged only
 * syncs the source. Each of them writes the chosen spinner positions back as remembered positions
 * on LogicGoods and on the top-level category. Changes are found by object identity, not by
 * equality.
 */
package com.seldevan.mer.goods;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.vellerix.mer.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 商品 类型控件
 */
public final class WgCata extends LinearLayout {
	
	private Spinner _spCata1;
	private Spinner _spCata2;
	
	/** 商品一级类型 */
	private List<BeanCata> _listCata1;
	/** 商品次级类型 */
	private List<BeanCata> _listCata2;
	
	/**
	 * Backed by _listCata2, which is refilled in place, so this one adapter stays valid and only
	 * needs notifying.
	 */
	private ArrayAdapter<BeanCata> _adapterSpinner2;
	
	/**
	 * The source and selected categories are compared by reference; while they are the same
	 * object, no move is pending.
	 */
	private BeanCata _cataSource;
	private BeanCata _cataSelected;
	
	private Context _context;

	public WgCata(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		_context = context;
		
		View v = LayoutInflater.from(context).inflate(R.layout.goods_wg_cata, this, true);
		_spCata1 = (Spinner) v.findViewById(R.id.gvc_sp_cata1);
		_spCata2 = (Spinner) v.findViewById(R.id.gvc_sp_cata2);
		
		_listCata2 = new ArrayList<BeanCata>();
		_listCata1 = LogicGoods.getIns().getCatas();
		_spCata1.setAdapter(new ArrayAdapter<BeanCata>(_context, android.R.layout.simple_spinner_dropdown_item, _listCata1));
		_adapterSpinner2 = new ArrayAdapter<BeanCata>(_context, android.R.layout.simple_spinner_dropdown_item, _listCata2);
		_spCata2.setAdapter(_adapterSpinner2);
	}
	
	/**
	 * 设置初始类型位置
	 */
	void initSelection(BeanCata cata) {
		// The position path gives the top-level index first and a sub-level index second if there
		// is one. For {3, 1}, the first spinner goes to item 3 and the second shows item 3's
		// children at that category's remembered position.
		int[] posiCata = cata.getPosi();
		
		_spCata1.setSelection(posiCata[0]);
		
		// INVISIBLE rather than GONE keeps the second spinner's space in the layout.
		if (posiCata.length < 2) { // 该商品 只有1级 类型
			_spCata2.setVisibility(INVISIBLE);
		} else { // 该商品 还有另 次级 类型
			showSpCata2(_listCata1.get(posiCata[0]));
		}
		
		_cataSelected = cata;
		_cataSource = cata;
		
		_spCata1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				final BeanCata cata = _listCata1.get(position);
				// Picking a level-1 category with sub-categories sets _cataSelected to its
				// remembered sub-category. The second spinner updates it on later selections.
				if (cata != _cataSelected) {
					// A top-level category with no further level is itself the selection.
					if (cata.isLast()) { // 次级类型为最后一级
						_cataSelected = cata;
						_spCata2.setVisibility(INVISIBLE);
					} else { // 次级类型不是最后一级
						showSpCata2(cata);
						_cataSelected = _listCata2.get(cata.getCataCheckedPosi());
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		_spCata2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				final BeanCata cata = _listCata2.get(position);
				if (_cataSelected != cata) {
					_cataSelected = cata;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}
	
	/**
	 * 展示次级分类
	 */
	private void showSpCata2(BeanCata cata) {
		_spCata2.setVisibility(VISIBLE);
		// The list object is refilled rather than replaced, because the adapter holds a reference
		// to it.
		_listCata2.clear();
		_listCata2.addAll(cata.getCatas());
		_adapterSpinner2.notifyDataSetChanged();
		
		_spCata2.setSelection(cata.getCataCheckedPosi());
	}
	
	/**
	 * 根据选中类型，移动商品
	 */
	boolean moveToNewCataAfterSetGoodsSuc(BeanGoods goodsMoving) {
		// Returns true only when the selection differs from the source. It then moves the goods to
		// the top of the new category, saves both spinner positions and updates the goods'
		// category. It does not update _cataSource, so isCataChanged still reports true
		// afterwards.
		boolean moved = false;
		
		if (_cataSelected != _cataSource) { // 有 移动
			// 	移动商品
			_cataSource.removeGoods(goodsMoving);
			_cataSelected.addGoodsTop(goodsMoving);
			
			// 	配置 选中类型
			LogicGoods.getIns().setCataCheckedPosi(_spCata1.getSelectedItemPosition());
				 									// 选中 1级 类型
			if (!_listCata1.get(_spCata1.getSelectedItemPosition()).isLast()) { // 有 第2级 类型
				_listCata1.get(_spCata1.getSelectedItemPosition()).
					setCataCheckedPosi(_spCata2.getSelectedItemPosition());
										// 选中 第2级 类型
			}
			
			// 	配置 商品类型
			goodsMoving.setCata(_cataSelected);
			
			moved = true;
		}

		return moved;
	}
	
	/**
	 * 类型更改后，同步选中位置
	 */
	void checkCataChanged() {
		// Unlike moveToNewCataAfterSetGoodsSuc, this moves no goods. It makes the current
		// selection the new source and saves the spinner positions.
		if (_cataSelected != _cataSource) {
			_cataSource = _cataSelected;
			
			// 	配置 选中1级 类型
			int posiCata1 = _spCata1.getSelectedItemPosition();
			LogicGoods.getIns().setCataCheckedPosi(posiCata1);
					// 选中 1级 类型
			if (!_listCata1.get(posiCata1).isLast()) { // 有 第2级 类型
				final BeanCata cataLevel1 = LogicGoods.getIns().getCatas().get(posiCata1);
				cataLevel1.setCataCheckedPosi(_spCata2.getSelectedItemPosition());
					// 选中 第2级 类型
			} // else 2级目录 无
		}
	}
	
	// internal getter
	BeanCata getCataSelected() {
		return _cataSelected;
	}
	
	// internal getter
	boolean isCataChanged() {
		return _cataSelected != _cataSource;
	}
}
