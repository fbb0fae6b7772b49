/*
 * Backs an editable list of goods units ordered from smallest to largest, where each unit after
 * the first stores how many of the previous unit it holds. getView binds each row's name and
 * conversion text and wires four buttons to dialogs that add a larger or smaller unit, rename or
 * re-convert a unit, or delete one. Each dialog edits the shared list in place, tells LogicUnit
 * when the smallest unit or multi-unit state changes, and ends with notifyDataSetChanged so the
 * rows redraw.
 */
package com.seldevan.wholesale.goods;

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
	 * Stored by reference, so every add, set and delete here changes the caller's unit list
	 * directly.
	 */
	private List<BeanUnit> _listUnit;
	
	private LogicUnit _logicUnit;
	
	AdapterUnit(Context mContext, LogicUnit logicUnit, List<BeanUnit> listUnit) {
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
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		View v;
		// Inflate and cache the two text views only for new rows; recycled rows reuse the holder
		// stored in their tag.
		if (convertView == null) {
			v = _inf.inflate(R.layout.goods_unit_item, null);
			holder = new ViewHolder();
			holder.tvConversion = (TextView) v.findViewById(R.id.giu_tv_conversion);
			holder.etUnit = (TextView) v.findViewById(R.id.giu_et_unit);
			v.setTag(holder);
		}
		else {
			v = convertView;
			holder = (ViewHolder) v.getTag();
		}
		final BeanUnit unit = _listUnit.get(position);
		
		holder.etUnit.setText(unit.getName());
		// Only non-first units show a conversion, read against the unit before them: for [piece,
		// box with num 12], row 1 shows "1box=12piece".
		if (position > 0)
			holder.tvConversion.setText(new StringBuilder("1").append(unit.getName())
				.append("=").append(unit.getNum()).append(_listUnit.get(position-1).getName()));
		else
			holder.tvConversion.setText("");
		
		// Listeners are re-attached on every bind so a recycled row acts on its current position,
		// not the one it was first inflated for.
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
	 * Adding is refused once two units exist, so this dialog never builds more than two levels.
	 */
	private void showDialogAdd(final int posi, final boolean isBig) {
		if (_listUnit.size() == 2) {
			toast(R.string.goods_unit_t_two_level);
			return;
		}
		
		final BeanUnit unit = _listUnit.get(posi);
		
		View v = _inf.inflate(R.layout.goods_unit_dialog, null);
		final TextView tvSmall = (TextView) v.findViewById(R.id.gud_tv_small);
		final TextView tvBig = (TextView) v.findViewById(R.id.gud_tv_big);
		final EditText etUnit = (EditText) v.findViewById(R.id.gud_et_unit);
		final EditText etConversion = (EditText) v.findViewById(R.id.gud_et_num);
		
		(isBig ? tvSmall : tvBig).setText(unit.getName());
		
		// When the name field loses focus, the label for the new unit takes the typed text, so the
		// dialog previews the conversion being defined.
		etUnit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (!hasFocus) {
					(isBig ? tvBig : tvSmall).setText(etUnit.getText());
				}
			}
		});
		
		final AlertDialog dialogUnit = new AlertDialog.Builder(_context)
			.setTitle(isBig ? R.string.goods_unit_add_big : R.string.goods_unit_add_small)
			.setView(v)
			.setNegativeButton(R.string.cancel, null)
			.setPositiveButton(R.string.confirm, null)
			.create();
		dialogUnit.show();
		// Setting the positive listener after show() keeps the dialog open when validation fails;
		// getButton only returns the button once the dialog is shown.
		dialogUnit.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = etUnit.getText().toString().trim();
				if (name.length() == 0) {
					toast(R.string.goods_unit_t_unit_null);
					return;
				}
				CharSequence sNum = etConversion.getText();
				if (sNum.length() == 0) {
					toast(R.string.goods_unit_t_conversion_null);
					return;
				}
				BeanUnit unitNew = new BeanUnit(name);
				int num;
				try {
					num = Integer.parseInt(sNum.toString());
				} catch (NumberFormatException e) {
					toast(R.string.goods_unit_t_conversion_null);
					return;
				}
				// A larger unit is appended with the typed conversion; a smaller one goes to index
				// 0 and the typed number becomes the old unit's conversion, e.g. [box] plus
				// smaller "piece" with 12 gives [piece, box with num 12].
				if (isBig) {
					unitNew.setNum(num);
					_listUnit.add(unitNew);
					_logicUnit.unuseUnitDefOfMulti();
				}
				else {
					unit.setNum(num);
					_listUnit.add(0, unitNew);
					_logicUnit.notifyUnitSmallestChanged(name);
				}
				dialogUnit.dismiss();
				notifyDataSetChanged();
			}
		});
	}
	
	private void showDialogSet(final int posi) {
		// The first unit is the smallest and has no conversion, so its row of the dialog is
		// hidden.
		final boolean hasSmall = posi > 0;
		final BeanUnit unit = _listUnit.get(posi);
		
		View v = _inf.inflate(R.layout.goods_unit_dialog, null);
		final EditText etUnit = (EditText) v.findViewById(R.id.gud_et_unit);
		final EditText etConversion = (EditText) v.findViewById(R.id.gud_et_num);
		etUnit.setText(unit.getName());
		
		if (hasSmall) {
			final TextView tvBig = (TextView) v.findViewById(R.id.gud_tv_big);
			tvBig.setText(unit.getName());
			TextView tvSmall = (TextView) v.findViewById(R.id.gud_tv_small);
			tvSmall.setText(_listUnit.get(posi-1).getName());
			etConversion.setText(Integer.toString(unit.getNum()));
			etUnit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View view, boolean hasFocus) {
					if (!hasFocus) {
						tvBig.setText(etUnit.getText());
					}
				}
			});
		}
		else {
			v.findViewById(R.id.gud_v_conversion).setVisibility(View.GONE);
		}
		
		final AlertDialog dialogUnit = new AlertDialog.Builder(_context)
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
				if (name.length() == 0) {
					toast(R.string.goods_unit_t_unit_null);
					return;
				}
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
				}
				else {
					// Renaming the smallest unit is reported to LogicUnit before the new name is
					// stored on the bean.
					_logicUnit.notifyUnitSmallestChanged(name);
				}
				unit.setName(name);
				dialogUnit.dismiss();
				notifyDataSetChanged();
			}
		});
	}
	
	private void showDialogDel(final int posi) {
		new AlertDialog.Builder(_context)
			.setTitle(R.string.dialog_alert)
			.setMessage(new StringBuilder(_context.getString(R.string.goods_unit_dm_del)).append(_listUnit.get(posi).getName()))
			.setNegativeButton(R.string.cancel, null)
			.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					_listUnit.remove(posi);
					// Removing index 0 promotes the next unit to smallest, so its conversion is
					// cleared and LogicUnit is told its name.
					if (posi == 0 && !_listUnit.isEmpty()) {
						// The unit now first becomes the smallest, with no conversion.
						_listUnit.get(0).setNum(0);
						_logicUnit.notifyUnitSmallestChanged(_listUnit.get(0).getName());
					}
					// When the removed unit was the last one, the unit now at the end gets its
					// conversion reset to 0; e.g. removing index 1 of two leaves index 0 with num
					// 0.
					if (posi > 0 && posi == _listUnit.size()) {
						_listUnit.get(posi-1).setNum(0);
					}
					notifyDataSetChanged();
				}
			})
			.create().show();
	}
	
	private void toast(int resid) {
		Toast.makeText(_context, resid, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Caches row views so getView avoids findViewById on recycled rows.
	 */
	private class ViewHolder {
		TextView tvConversion;
		TextView etUnit;
	}

}
