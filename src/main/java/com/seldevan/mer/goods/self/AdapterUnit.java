/*
 * Shows a goods item's unit ladder in a list and lets the user add, rename or delete units through
 * dialogs that edit the caller's list in place. The list runs from the smallest unit at index 0
 * upward, and each entry's num says how many of the entry before it make one of it. Each row's
 * buttons open a dialog for that row's position. On confirm the dialog changes the list, tells
 * LogicUnit when the smallest unit or the multi-level state changes, and redraws through
 * notifyDataSetChanged.
 */
package com.seldevan.mer.goods.self;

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
	 * The same list object the caller passed in; every dialog reads and changes it directly.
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
		// The position serves as the id, so ids shift whenever a unit is inserted at index 0 or
		// removed.
		return position;
	}

	@Override
	public View getView(final int position, View v, ViewGroup parent) {
		// A recycled row keeps its ViewHolder in the view tag, so the two text views are looked up
		// only when the row is first inflated.
		ViewHolder holder;
		if (v == null) {
			v = _inf.inflate(R.layout.goods_unit_item, null);
			holder = new ViewHolder();
			holder.tvConversion = (TextView) v.findViewById(R.id.giu_tv_conversion);
			holder.etUnit = (TextView) v.findViewById(R.id.giu_et_unit);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		BeanUnit unit = _listUnit.get(position);
		holder.etUnit.setText(unit.getName());
		// Row 0 is the smallest unit and shows no conversion; other rows are read against the row
		// before. For example, units bottle then box with box num 12 give "1box=12bottle".
		if (position > 0) {
			holder.tvConversion.setText("1" + unit.getName() + "=" + unit.getNum() + _listUnit.get(position - 1).getName());
		} else {
			holder.tvConversion.setText("");
		}

		// Listeners are set again on every bind so that a recycled row calls back with its current
		// position, not the one it was first built for.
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

	private class ViewHolder {
		TextView etUnit;
		TextView tvConversion;
	}

	/**
	 * With isBig the new unit is appended as the largest; otherwise it goes in at index 0 and the
	 * unit at posi takes the entered conversion.
	 */
	private void showDialogAdd(final int posi, final boolean isBig) {
		// The ladder holds at most two levels, so a third add only shows a toast.
		if (_listUnit.size() == 2) {
			toast(R.string.goods_unit_t_two_level);
		} else {
			final BeanUnit unit = _listUnit.get(posi);

			View v = _inf.inflate(R.layout.goods_unit_dialog, null);

			final TextView tvSmall = (TextView) v.findViewById(R.id.gud_tv_small);
			final TextView tvBig = (TextView) v.findViewById(R.id.gud_tv_big);

			final EditText etUnit = (EditText) v.findViewById(R.id.gud_et_unit);
			final EditText etConversion = (EditText) v.findViewById(R.id.gud_et_num);

			(isBig ? tvSmall : tvBig).setText(unit.getName());

			// The side of the preview that names the new unit is filled in only when the name
			// field loses focus.
			etUnit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (!hasFocus) {
						(isBig ? tvBig : tvSmall).setText(etUnit.getText());
					}
				}
			});

			final AlertDialog dialogUnit = new AlertDialog.Builder(_context).setTitle(isBig ? R.string.goods_unit_add_big : R.string.goods_unit_add_small)
					.setView(v).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.confirm, null).create();

			// The positive listener is set after show() because getButton gives no button before
			// then. Replacing the builder's listener also keeps the dialog open when input is
			// rejected, where the builder's listener would dismiss it.
			dialogUnit.show();

			dialogUnit.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String name = etUnit.getText().toString().trim();
					if (name.length() == 0) {
						toast(R.string.goods_unit_t_unit_null);
					} else {
						CharSequence sNum = etConversion.getText();
						if (sNum.length() == 0) {
							toast(R.string.goods_unit_t_conversion_null);
						} else {
							BeanUnit unitNew = new BeanUnit(name);
							int num = Integer.parseInt(sNum.toString());
							// A bigger unit holds the conversion itself, so 1 new unit equals num
							// of the old one. A smaller unit enters with num 0, and the old unit
							// gets num as its count of the new one. For example, adding "bottle"
							// below "box" with 12 sets box num to 12.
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

	private void showDialogSet(final int posi) {
		// Only a unit above the smallest has a conversion to edit; for index 0 the conversion row
		// is hidden.
		boolean hasSmall = posi > 0;
		final BeanUnit unit = _listUnit.get(posi);
		View v = _inf.inflate(R.layout.goods_unit_dialog, null);

		final EditText etUnit = (EditText) v.findViewById(R.id.gud_et_unit);
		final EditText etConversion = (EditText) v.findViewById(R.id.gud_et_num);

		etUnit.setText(unit.getName());
		if (hasSmall) {
			final TextView tvBig = (TextView) v.findViewById(R.id.gud_tv_big);
			tvBig.setText(unit.getName());
			((TextView) v.findViewById(R.id.gud_tv_small)).setText(_listUnit.get(posi - 1).getName());
			etConversion.setText(Integer.toString(unit.getNum()));
			etUnit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (!hasFocus) {
						tvBig.setText(etUnit.getText());
					}
				}
			});
		} else {
			v.findViewById(R.id.gud_v_conversion).setVisibility(View.GONE);
		}

		final AlertDialog dialogUnit = new AlertDialog.Builder(_context).setTitle(R.string.goods_unit_set).setView(v).setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.confirm, null).create();

		dialogUnit.show();

		// A final copy of hasSmall, so that the anonymous listener can read it.
		final boolean z = hasSmall;
		dialogUnit.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = etUnit.getText().toString().trim();
				if (name.length() == 0) {
					toast(R.string.goods_unit_t_unit_null);
				} else {
					if (z) {
						CharSequence sNum = etConversion.getText();
						if (sNum.length() == 0) {
							toast(R.string.goods_unit_t_conversion_null);
							return;
						}
						unit.setNum(Integer.parseInt(sNum.toString()));
					} else {
						// Renaming the smallest unit is reported to LogicUnit with the new name
						// before the bean itself is renamed.
						_logicUnit.notifyUnitSmallestChanged(name);
					}
					unit.setName(name);
					dialogUnit.dismiss();
					notifyDataSetChanged();
				}
			}
		});
	}

	private void showDialogDel(final int posi) {
		new AlertDialog.Builder(_context).setTitle(R.string.dialog_alert)
				.setMessage(new StringBuilder(_context.getString(R.string.goods_unit_dm_del)).append(_listUnit.get(posi).getName()))
				.setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Removing by index shifts every later unit down one place, so posi now
						// points at the unit that followed the deleted one.
						_listUnit.remove(posi);
						// When the removed unit was the last one, the entry that is now last gets
						// its conversion reset to 0. Removing the first unit makes the next unit
						// the smallest, with no conversion.
						if (posi > 0 && posi == _listUnit.size()) {
							_listUnit.get(posi - 1).setNum(0);
						}
						if (posi == 0 && !_listUnit.isEmpty()) {
							_listUnit.get(0).setNum(0);
							_logicUnit.notifyUnitSmallestChanged(_listUnit.get(0).getName());
						}
						notifyDataSetChanged();
					}
				}).create().show();
	}

	private void toast(int resid) {
		Toast.makeText(_context, resid, Toast.LENGTH_SHORT).show();
	}
}
