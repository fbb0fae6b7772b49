/*
 * Lists a goods item's measurement units as an ordered chain, smallest at index 0, and lets the
 * user add, rename, re-rate or delete units through dialogs. Each unit after the first holds a
 * count of how many of the preceding unit it contains, and its row shows text such as
 * 1box=12piece. Every dialog edits the list passed to the constructor in place, calls the matching
 * LogicUnit method when the chain's ends change, and then calls notifyDataSetChanged so the rows
 * are rebuilt from the list.
 */
package com.seldevan.ct.store.goods1;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.vellerix.mer.R;

import java.util.List;

final class AdapterUnit extends BaseAdapter {
	
	private Context _context;
	private LayoutInflater _inf;
	/**
	 * Shared with the caller and changed in place by the dialogs; index order is the unit order
	 * from smallest to largest.
	 */
	private List<BeanUnit> _listUnit;
	private LogicUnit _logicUnit;
	
	AdapterUnit(Context mContext, LogicUnit logicUnit, List<BeanUnit> listUnit){
		_context = mContext;
		_inf = LayoutInflater.from(mContext);
		_listUnit = listUnit;
		_logicUnit = logicUnit;
	}
	
	@Override
	public int getCount() {
		return _listUnit.size();
	}

	@Override
	public Object getItem(int position) {
		return _listUnit.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are positions, so they shift when a unit is inserted at the front or removed.
		return position;
	}

	@Override
	public View getView(final int position, View v, ViewGroup parent) {
		final ViewHolder holder;
		// Recycled rows reuse the ViewHolder kept in the view tag instead of looking their views
		// up again.
		if (v == null) {
			v = _inf.inflate(R.layout.goods_unit_item, null);
			holder = new ViewHolder();
			holder.tvConversion = (TextView) v.findViewById(R.id.giu_tv_conversion);
			holder.etUnit = (TextView) v.findViewById(R.id.giu_et_unit);
			v.setTag(holder);
		} else
			holder = (ViewHolder) v.getTag();
		
		BeanUnit unit = _listUnit.get(position);
		holder.etUnit.setText(unit.getName());
		
		// The first row has no smaller unit, so its conversion text is empty; a box row with num
		// 12 following piece reads 1box=12piece.
		if (position > 0) 
			holder.tvConversion.setText(new StringBuilder("1").append(unit.getName()).append("=").append(unit.getNum()).append(_listUnit.get(position-1).getName()));
		else
			holder.tvConversion.setText("");
		
		// Listeners are attached again on every bind because a recycled row may now show another
		// position, and these closures capture it.
		v.findViewById(R.id.giu_tv_add_big).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialogAdd(position, true);
			}
		});
		v.findViewById(R.id.giu_tv_add_small).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialogAdd(position, false);
			}
		});
		v.findViewById(R.id.giu_tv_set).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialogSet(position);
			}
		});
		v.findViewById(R.id.giu_tv_del).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialogDel(position);
			}
		});
		
		return v;
	}

	/**
	 * Adds a unit bigger or smaller than the one at posi; isBig picks which preview label shows
	 * the existing name and where the new unit goes. Adding is refused when the list holds exactly
	 * two units.
	 */
	private void showDialogAdd(final int posi, final boolean isBig){
		if (_listUnit.size() == 2) {
			toast(R.string.goods_unit_t_two_level);
		} else {
			final TextView tvSmall, tvBig;
			final BeanUnit unit = _listUnit.get(posi);
			final EditText etUnit, etConversion;

			View v = _inf.inflate(R.layout.goods_unit_dialog, null);
			tvSmall = (TextView) v.findViewById(R.id.gud_tv_small);
			tvBig = (TextView) v.findViewById(R.id.gud_tv_big);
			etUnit = (EditText) v.findViewById(R.id.gud_et_unit);
			etConversion = (EditText) v.findViewById(R.id.gud_et_num);
			(isBig ? tvSmall : tvBig).setText(unit.getName());
			
			// Copies the typed name into the preview label for the new unit when the name field
			// loses focus.
			etUnit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (!hasFocus) 
						(isBig ? tvBig : tvSmall).setText(etUnit.getText());
				}
			});
			
			// The positive button gets a null listener here and its real one after show, so a
			// failed check can show a toast while the dialog stays open.
			final AlertDialog dialogUnit =
					new AlertDialog.Builder(_context)
					.setTitle(isBig ? R.string.goods_unit_add_big : R.string.goods_unit_add_small)
					.setView(v)
					.setNegativeButton(R.string.cancel, null)
					.setPositiveButton(R.string.confirm, null)
					.create();
			
			dialogUnit.show();
			// getButton can only return the button once the dialog is shown, which is why this
			// comes after show().
			dialogUnit.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String name = etUnit.getText().toString().trim();
					if (name.length() == 0)
						toast(R.string.goods_unit_t_unit_null);
					else {
						CharSequence sNum = etConversion.getText();
						if (sNum.length() == 0)
							toast(R.string.goods_unit_t_conversion_null);
						else {
							BeanUnit unitNew = new BeanUnit(name);
							int num;
							// Non-numeric input, or a number outside the int range, gets the same
							// toast as an empty field.
							try {
								num = Integer.parseInt(sNum.toString());
							} catch (NumberFormatException e) {
								toast(R.string.goods_unit_t_conversion_null);
								return;
							}
							// A bigger unit is appended at the end and keeps the count itself; a
							// smaller unit goes to index 0, and the existing unit takes the count
							// because it now sits above the new one. Adding piece under [box] with
							// 12 gives [piece, box(12)].
							if (isBig) {
								unitNew.setNum(num);
								_listUnit.add(unitNew);
								_logicUnit.unuseUnitDefOfMulti();
							} else {
								unit.setNum(num);
								_listUnit.add(0, unitNew);
								_logicUnit.notifyUnitSmallestChanged(name);
							}
							dialogUnit.dismiss();
							notifyDataSetChanged();
						}
					}
				}
			});
		}
	}
	
	/**
	 * Edits the unit at posi; only units above the smallest have a count, so the conversion part
	 * of the dialog is hidden for posi 0.
	 */
	private void showDialogSet(final int posi){
		final boolean hasSmall = posi > 0;
		final TextView tvBig;
		final BeanUnit unit = _listUnit.get(posi);
		final EditText etUnit, etConversion;
		
		View v = _inf.inflate(R.layout.goods_unit_dialog, null);
		etUnit = (EditText) v.findViewById(R.id.gud_et_unit);
		etConversion = (EditText) v.findViewById(R.id.gud_et_num);
		etUnit.setText(unit.getName());
		if (hasSmall) {
			tvBig = (TextView) v.findViewById(R.id.gud_tv_big);
			tvBig.setText(unit.getName());
			((TextView)v.findViewById(R.id.gud_tv_small)).setText(_listUnit.get(posi-1).getName());
			etConversion.setText(Integer.toString(unit.getNum()));
			
			etUnit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (!hasFocus)
						tvBig.setText(etUnit.getText());
				}
			});
		} else
			v.findViewById(R.id.gud_v_conversion).setVisibility(View.GONE);
		
		final AlertDialog dialogUnit =
				new AlertDialog.Builder(_context)
				.setTitle(R.string.goods_unit_set)
				.setView(v)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.confirm, null)
				.create();
		
		dialogUnit.show();
		dialogUnit.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = etUnit.getText().toString().trim();
				if (name.length() == 0)
					toast(R.string.goods_unit_t_unit_null);
				else {
					// The count is parsed before anything is stored, so a bad count leaves the
					// unit unchanged; for the smallest unit, LogicUnit gets the new name before
					// setName stores it.
					if (hasSmall) {
						CharSequence sNum = etConversion.getText();
						if (sNum.length() == 0) {
							toast(R.string.goods_unit_t_conversion_null);
							return;
						}
						try {
							unit.setNum(Integer.parseInt(sNum.toString()));
						} catch (NumberFormatException e) {
							toast(R.string.goods_unit_t_conversion_null);
							return;
						}
					} else
						_logicUnit.notifyUnitSmallestChanged(name);
					unit.setName(name);
					dialogUnit.dismiss();
					notifyDataSetChanged();
				}
			}
		});
	}
	
	/**
	 * Asks for confirmation, then removes the unit at posi.
	 */
	private void showDialogDel(final int posi){
		new AlertDialog.Builder(_context)
		.setTitle(R.string.dialog_alert)
		.setMessage(new StringBuilder(_context.getString(R.string.goods_unit_dm_del)).append(_listUnit.get(posi).getName()))
		.setNegativeButton(R.string.cancel, null)
		.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				_listUnit.remove(posi);
				// When the smallest unit is removed, the next one becomes smallest, so its count
				// is cleared and LogicUnit gets its name; deleting piece from [piece, box(12)]
				// leaves [box(0)].
				if (posi == 0 && !_listUnit.isEmpty()) {
					_listUnit.get(0).setNum(0);
					_logicUnit.notifyUnitSmallestChanged(_listUnit.get(0).getName());
				}
				// the new largest unit has no bigger unit left to convert to
				if (posi > 0 && posi == _listUnit.size()) 
					_listUnit.get(posi-1).setNum(0);
				notifyDataSetChanged();
			}
		})
		.create()
		.show();
	}
	
	private void toast(int resid){
		Toast.makeText(_context, resid, Toast.LENGTH_SHORT).show();
	}

	private class ViewHolder {
		TextView tvConversion, etUnit;
	}
}
