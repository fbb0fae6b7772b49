/*
 * Provides a form of tel, name and address fields, each with a suggestion list filled from the
 * address book as the user types. All three lists share one adapter over _listAddr, and a list is
 * hidden when its field loses focus. Picking a suggestion fills all three fields, with
 * _isInputMode turned off around such programmatic text changes so they start no search. addAddr
 * and updateUserAddr check the phone number, then store the fields through DBUserAddr.
 */
package com.seldevan.mer.buy.addr;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;

import java.util.ArrayList;
import java.util.List;

public final class WdUserAddr extends LinearLayout {

	private Context _context;
	private EditText etTel, etName;
	private EditText etAddr;
	private ListView lvTel, lvName;
	private ListView lvAddr;
	private BaseAdapter _adapter;
	/**
	 * Suggestions shown by all three lists; searches append to it and trims narrow it in place.
	 */
	private List<BeanUserAddr> _listAddr = new ArrayList<BeanUserAddr>();
	private DBUserAddr _dbAddr;
	private boolean _isInputMode;

	public WdUserAddr(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
		etAddr.setImeOptions(EditorInfo.IME_ACTION_NEXT);
	}

	public WdUserAddr(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		// The first call registers the address upload and, through DBUserAddr.getInstance, loads
		// the address list.
		UtilNetAddr.getInstance(context);

		_context = context;
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.buy_wd_addr, this, true);
		etTel = (EditText) v.findViewById(R.id.bwa_et_tel);
		etName = (EditText) v.findViewById(R.id.bwa_et_name);
		etAddr = (EditText) v.findViewById(R.id.bwa_et_addr);
		lvTel = (ListView) v.findViewById(R.id.bwa_lv_tel);
		lvName = (ListView) v.findViewById(R.id.bwa_lv_name);
		lvAddr = (ListView) v.findViewById(R.id.bwa_lv_addr);
		_dbAddr = DBUserAddr.getInstance(context);
		_adapter = getAdapter(inflater);
		// Each field passes the other two in the order searchName and searchAddr expect: name
		// search gets tel before address, and address search gets name before tel.
		initEtAndLv(DBUserAddr.SEARCH_TYPE_TEL, etTel, etName, etAddr, lvTel);
		initEtAndLv(DBUserAddr.SEARCH_TYPE_NAME, etName, etTel, etAddr, lvName);
		initEtAndLv(DBUserAddr.SEARCH_TYPE_ADDR, etAddr, etName, etTel, lvAddr);

		_isInputMode = true;

	}

	private void initEtAndLv(final int type, final EditText et, final EditText etCheck1, final EditText etCheck2,
							 final ListView lv) {
		lv.setAdapter(_adapter);
		et.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				if (!hasFocus) {
					lv.setVisibility(View.GONE);
				}
							}
		});
		et.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Skipped while showAddr or reset sets the text.
				if (_isInputMode) {
					if (et.hasFocus()) {
						if(lv.getVisibility()!=View.VISIBLE){
							lv.setVisibility(View.VISIBLE);
						}
					}
					// 删除了字符：重新检索；整段输入：重新检索；追加字符：在已有结果中过滤
					if (before > 0) {
						_listAddr.clear();
						if (s.length() > 0) {

							_dbAddr.search(
									type,
									_listAddr,
									s,
									etCheck1.getText().toString().trim(),
									etCheck2.getText().toString().trim());
						}
					} else {
						// before is 0 here, so text was only added. If the whole text is what was
						// added, the field was empty and a fresh search runs; otherwise the added
						// characters narrow the results. Example: "1" into an empty field
						// searches, and "3" after it gives length 2, count 1, and trims.
						if (s.length() == count) {
							_dbAddr.search(
									type,
									_listAddr,
									s,
									etCheck1.getText().toString().trim(),
									etCheck2.getText().toString().trim());
						} else {

							_dbAddr.trimRsAfterAdd(type, _listAddr, s);
						}
					}

					_adapter.notifyDataSetChanged();

				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				
				
			}
		});

				lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
											int position, long id) {
						// Fills all fields without triggering searches, then puts the cursor at
						// the end of this field and empties the suggestions.
						showAddr(_listAddr.get(position));
						et.setSelection(et.getText().length());

						_listAddr.clear();
						_adapter.notifyDataSetChanged();

					}
				});

	}

	/**
	 * Returns null after the phone check fails. Otherwise it inserts a local entry; if an
	 * identical record exists, or one with the same name and tel but no address takes this
	 * address, nothing new is inserted and the returned bean carries that record's idloc.
	 */
	public BeanUserAddr addAddr() {
		String tel = getTel();
		BeanUserAddr userAddr=null;
		if (tel == null) {
			return null;
		} else {
			
			String addr=etAddr.getText().toString().trim();
			String name=etName.getText().toString().trim();
			userAddr = new BeanUserAddr(tel, name, addr);
			_dbAddr.insert(userAddr, true);
		}
		return userAddr;
	}
	
	private String getTel() {
		String baseTel = etTel.getText().toString();
		
		// Checks the text untrimmed; a failure shows a toast and moves focus to the tel field.
		String tel = MyUtils.isPhonenum(baseTel) ? baseTel : null;

		if (tel == null) {
			Toast.makeText(_context, R.string.t_tel_error, Toast.LENGTH_SHORT)
					.show();
			etTel.requestFocus();
		}
		return tel;
	}


	void showAddr(BeanUserAddr userAddr) {
		_isInputMode=false;
		etTel.setText(userAddr.getTel());
		etName.setText(userAddr.getName());
		etAddr.setText(userAddr.getAddr());
		_isInputMode=true;
	}
	
	/**
	 * Writes the field values into the given bean itself and stores it with sync 3; false means
	 * the phone check failed and nothing changed.
	 */
	boolean updateUserAddr(BeanUserAddr userAddr) {
		String tel = getTel();
		if (tel == null) {
			return false;
		} else {

			String addr = etAddr.getText().toString().trim();
			String name = etName.getText().toString().trim();

			userAddr.setAddr(addr);
			userAddr.setName(name);
			userAddr.setTel(tel);

			_dbAddr.update(userAddr, true);

		}
		return true;
	}

	public void reset() {
		_isInputMode=false;
		etTel.setText("");
		etName.setText("");
		etAddr.setText("");
		_isInputMode=true;
	}
	
	/**
	 * Tel is tested untrimmed, name and address trimmed; the address counts only when checkEtAddr
	 * is true.
	 */
	public boolean hasEmptyParams(boolean checkEtAddr) {
		boolean telOrNameEmpty = etTel.getText().length() == 0
				|| etName.getText().toString().trim().length() == 0;
		return telOrNameEmpty || (checkEtAddr && etAddr.getText().toString().trim().length() == 0);
	}

	/**
	 * Rows reuse their TextView through the view tag; the first row is highlighted, and item ids
	 * are positions.
	 */
	private BaseAdapter getAdapter(final LayoutInflater inflater) {
		return new BaseAdapter() {

			@Override
			public int getCount() {
				return _listAddr.size();
			}

			@Override
			public Object getItem(int position) {
				return _listAddr.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView tv;
				if (convertView == null) {
					convertView = inflater.inflate(
							android.R.layout.simple_list_item_1, null);
					tv = (TextView) convertView.findViewById(android.R.id.text1);
					convertView.setTag(tv);
				} else {
					tv = (TextView) convertView.getTag();
				}
				tv.setText(_listAddr.get(position).getCont());

				if (position == 0) {
					tv.setBackgroundColor(getResources().getColor(
							R.color.blue_background));
					tv.setTextColor(getResources().getColor(
							com.seldevan.common.R.color.white));
				} else {
					tv.setBackgroundColor(getResources().getColor(
							com.seldevan.common.R.color.white));
					tv.setTextColor(getResources().getColor(
							R.color.default_text_color));
				}

				return convertView;
			}
		};
	}
}
