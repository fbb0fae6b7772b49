/*
 * Keeps a radio group of six weight and volume units in two-way sync with a bound EditText.
 * Checking a radio writes its label into the EditText and reports onCheckedChanged(true). Text
 * typed into the EditText is matched back to a radio, or clears the selection; false is reported
 * only when an existing selection is lost. Two flags break the loop where one side's write wakes
 * the other side's listener: _suppressListener marks programmatic changes, and _isSetByRb marks
 * text written by the radio side. Unit codes 1 to 6 map to symbols in getUnit and to radio ids in
 * setUnitBase and getUnitBase.
 */
package com.vellerix.mer.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.vellerix.mer.R;

public final class WdUnitBase extends LinearLayout {
	private RadioGroup radioGroup;
	//用于拦截 EditText 带动 RadioGroup 的联动
	private boolean _suppressListener;
	
	/**
	 * Code to symbol; for example, 2 gives "kg", and 0 or any value above 6 gives "".
	 */
	public static String getUnit(byte unitBase) {
		String unit;
		switch (unitBase) {
		case GRAM: unit = "g"; break; //克
		case KG: unit = "kg"; break; //千克
		case ML: unit = "mL"; break; //毫升
		case LITER: unit = "L"; break; //升
		case JIN: unit = "斤"; break; //斤
		case LIANG: unit = "两"; break; //两
		default: unit = "";
		}
		return unit;
	}

	/**
	 * 输入的字符串是否为一个有效的计量单位名称
	 * @param name 计量单位名称
	 * @return 是否为一个有效的计量单位名称
	 */
	public static boolean isUnitBaseName(String name) {
		return resolveUnitBaseByName(name) != null;
	}

	/**
	 * 根据字符串解析计量单位
	 * @param name 计量单位名称
	 * @return 计量单位
	 */
	public static Byte resolveUnitBaseByName(String name) {
		if (null == name || name.length() == 0) {
			return null;
		}
		// Scans codes 1 to 6 with a case-sensitive equals, so "mL" gives 3 but "ml" gives null. A
		// unit code added above 6 would need this bound raised.
		for (byte i = 1; i <= 6; i++) {
			String u = getUnit(i);
			if (u.length() > 0 && u.equals(name)) {
				return i;
			}
		}
		return null;
	}

	// Units
	private static final byte GRAM = 1; //克
	private static final byte KG = 2; //千克
	private static final byte ML = 3; //毫升
	private static final byte LITER = 4; //升
	private static final byte JIN = 5; //斤
	private static final byte LIANG = 6; //两
	
	private EditText etUnit;

	private OnCheckedChangedListener _listener;
	private TextWatcher _etWatcher;

	/** true=当前文案由单选组或 setUnitBase 写入，勿当作手动改文案 */
	private boolean _isSetByRb;
	
	public WdUnitBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.wd_unit_base, this, true);
		radioGroup = (RadioGroup) view.findViewById(R.id.wub);
		
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// A check made by setUnitBase writes the text itself and must not report back to
				// the listener.
				if (_suppressListener) {
					return;
				}
				RadioButton rb = (RadioButton) radioGroup.findViewById(checkedId);
				// A cleared group reports -1, which finds no button, so only a real check goes on
				// to write text and call back.
				if (rb != null && rb.isChecked()) {
					_isSetByRb = true;
					if (null != etUnit) {
						etUnit.setText(rb.getText());
						// TextWatcher.afterTextChanged 在 setText 中同步触发并被跳过，之后再复位
						etUnit.post(new Runnable() {
							@Override
							public void run() {
								_isSetByRb = false;
							}
						});
					} else {
						_isSetByRb = false;
					}
					if (_listener != null) {
						_listener.onCheckedChanged(true);
					}
				}
			}
		});
	}
	
	/**
	 * Detaches the watcher from any previously bound EditText first, so only one field drives the
	 * radios. The single watcher instance is reused, and the radio group is made visible.
	 */
	public void bind(EditText etUnit, OnCheckedChangedListener listener) {
		if (null != this.etUnit && null != _etWatcher) {
			this.etUnit.removeTextChangedListener(_etWatcher);
		}
		this.etUnit = etUnit;
		this._listener = listener;
		radioGroup.setVisibility(View.VISIBLE);
		if (_etWatcher == null) {
			_etWatcher = new TextChangedListener();
		}
		etUnit.addTextChangedListener(_etWatcher);
	}

	/** 从文案反推单选；无匹配时清空 */
	private class TextChangedListener implements TextWatcher {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Skips text written by the radio listener or by setUnitBase, which would otherwise
			// loop back into the radios.
			if (_isSetByRb || _suppressListener) {
				return;
			}
			String raw = s == null ? "" : s.toString();
			syncRadioFromUnitText(raw);
		}
	}

	/**
	 * Input is trimmed and lowercased before matching. For example, " KG " becomes "kg" and checks
	 * the kg radio; "oz" finds no match and clears the selection.
	 */
	private void syncRadioFromUnitText(String raw) {
		String unit = raw.trim().toLowerCase();
		if (unit.length() == 0) {
			clearCheck();
			return;
		}
		int matchId = matchUnitRadioId(unit);
		if (matchId == -1) {
			clearCheck();
			return;
		}
		// Re-checking the same button would fire the radio listener again and repeat the true
		// callback.
		if (radioGroup.getCheckedRadioButtonId() == matchId) {
			return;
		}
		// This fires the radio listener, which overwrites the EditText with that button's own
		// label and reports true. For example, typed "公斤" is replaced by the kg button's text.
		radioGroup.check(matchId);
	}

	/**
	 * Switches on length so each comparison set is small. The input arrives lowercased, so "KG"
	 * and "ML" match here.
	 */
	private static int matchUnitRadioId(String unit) {
		switch (unit.length()) {
		case 1:
			if (unit.equals("g") || unit.equals("克")) {
				return R.id.wub_rb_g;
			}
			if (unit.equals("l") || unit.equals("升")) {
				return R.id.wub_rb_l;
			}
			if (unit.equals("斤")) {
				return R.id.wub_rb_jin;
			}
			if (unit.equals("两")) {
				return R.id.wub_rb_liang;
			}
			break;
		case 2:
			if (unit.equals("kg") || unit.equals("千克") || unit.equals("公斤")) {
				return R.id.wub_rb_kg;
			}
			if (unit.equals("ml") || unit.equals("毫升")) {
				return R.id.wub_rb_ml;
			}
			break;
		default:
			break;
		}
		return -1;
	}
	
	/**
	 * Both flags are raised so that neither the radio listener nor the watcher reacts, and no
	 * callback fires. finally resets them even if a call throws. A code outside 1 to 6 checks
	 * nothing and leaves the text unchanged; null clears the selection.
	 */
	public void setUnitBase(Byte unitBase) {
		_suppressListener = true;
		_isSetByRb = true;
		try {
			if (null != unitBase) {
				switch (unitBase) {
				case GRAM: radioGroup.check(R.id.wub_rb_g); break; //克
				case KG: radioGroup.check(R.id.wub_rb_kg); break; //千克
				case ML: radioGroup.check(R.id.wub_rb_ml); break; //毫升
				case LITER: radioGroup.check(R.id.wub_rb_l); break; //升
				case JIN: radioGroup.check(R.id.wub_rb_jin); break; //斤
				case LIANG: radioGroup.check(R.id.wub_rb_liang); break; //两
				}
				if (null != etUnit) {
					String name = getUnit(unitBase);
					if (name.length() > 0) {
						etUnit.setText(name); //触发 TextWatcher，内部由 _isSetByRb + _suppressListener 挡住
					}
				}
			} else {
				clearSelectionInternal();
			}
		} finally {
			_isSetByRb = false;
			_suppressListener = false;
		}
	}
	
	/**
	 * Returns null when no radio is checked.
	 */
	public Byte getUnitBase() {
		switch (radioGroup.getCheckedRadioButtonId()) {
		case R.id.wub_rb_g: return GRAM; //克
		case R.id.wub_rb_kg: return KG; //千克
		case R.id.wub_rb_ml: return ML; //毫升
		case R.id.wub_rb_l: return LITER; //升
		case R.id.wub_rb_jin: return JIN; //斤
		case R.id.wub_rb_liang: return LIANG; //两
		default: return null;
		}
	}
	
	public CharSequence getUnitBaseName() {
		// Returns the EditText's current text, not the button label. It needs bind to have run
		// whenever a radio is checked, because etUnit is dereferenced without a null check.
		return radioGroup.getCheckedRadioButtonId() > -1 ? etUnit.getText() : "";
	}

	/** 清除选择，不触发回调 */
	public void clearSelection() {
		_suppressListener = true;
		try {
			clearSelectionInternal();
		} finally {
			_suppressListener = false;
		}
	}
	
	/**
	 * Unchecks each direct RadioButton child explicitly after clearCheck; nested buttons are not
	 * visited.
	 */
	private void clearSelectionInternal() {
		radioGroup.clearCheck();
		int n = radioGroup.getChildCount();
		for (int i = 0; i < n; i++) {
			View c = radioGroup.getChildAt(i);
			if (c instanceof RadioButton) {
				((RadioButton) c).setChecked(false);
			}
		}
	}

	/** 仅在「改成无选中」时回调，避免 clear→clear 重复 */
	private void clearCheck() {
		// Read before clearing, so the false callback fires only on a change from checked to none.
		boolean had = radioGroup.getCheckedRadioButtonId() != -1;
		clearSelectionInternal();
		if (had && _listener != null && !_suppressListener) {
			_listener.onCheckedChanged(false);
		}
	}
	
	/** Reports the unit base picked, or null when the selection is cleared. */
	public static interface Callback {
		void onUnitBaseChanged(Byte unitBase);
	}

	/**
	 * Adapts the boolean listener: true becomes the current getUnitBase() and false becomes null.
	 */
	public void bind(EditText etUnit, final Callback callback) {
		bind(etUnit, new OnCheckedChangedListener() {
			@Override
			public void onCheckedChanged(boolean onCheck) {
				callback.onUnitBaseChanged(onCheck ? getUnitBase() : null);
			}
		});
	}

	public static interface OnCheckedChangedListener {
		//onCheck(true)：选中了某单位；onCheck(false)：选中已被清除
		void onCheckedChanged(boolean onCheck);
	}
}
