/*
 * Shows a customer's saved addresses and narrows them as the user types, matching phone, name or
 * address according to the checked radio button. The store's entries are copied into _listAddr,
 * which backs the list view. Typing, the top-bar refresh and the add, edit and delete dialogs each
 * change that list in place and then redraw it with notifyDataSetChanged. The refresh asks the
 * network helper to fetch addresses, and its callback rebuilds the list from the store using the
 * current query. A long press opens a delete/edit dialog, and the add button opens a dialog for
 * new entries.
 */
package com.seldevan.mer.buy.addr;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.widget.WdTopBar;
import com.seldevan.cons.HandlerWhat;
import com.vellerix.mer.R;

import java.util.ArrayList;
import java.util.List;

import net.duohuo.dhroid.ioc.annotation.InjectView;

/**
 * 顾客地址管理
 */
public final class ActBuyAddr extends BaseAct {
	private DBUserAddr _dbUserAddr;
	private UtilNetAddr _netUtil;
	/**
	 * The adapter keeps this exact list object, so it must only be changed in place; assigning a
	 * new list would leave the screen showing the old one.
	 */
	private List<BeanUserAddr> _listAddr;
	private ArrayAdapter<BeanUserAddr> _adapterAddr;

	@InjectView(id = R.id.baa_wtb)
	private WdTopBar wtb;

	@InjectView(id = R.id.ba_et_search)
	private EditText etSearch;
	@InjectView(id = R.id.ba_rb_contact)
	private RadioButton rbContact;
	@InjectView(id = R.id.ba_rb_name)
	private RadioButton rbName;
	@InjectView(id = R.id.ba_rb_addr)
	private RadioButton rbAddr;
	@InjectView(id = R.id.ba_lv_addr)
	private ListView lvAddr;
	@InjectView(id = R.id.ba_tv_hint)
	private TextView tvHint;
	@InjectView(id = R.id.ba_bt_add, click = "onClickCallBack")
	private Button btAdd;

	// 切换软键盘
	private Handler _handlerIME = new Handler() {
		// Every message toggles the soft keyboard whatever its what code: it shows the keyboard if
		// hidden and hides it if shown. It is sent right after a dialog appears.
		public void handleMessage(Message msg) {
			InputMethodManager ime = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			ime.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.buy_act_addr);
		_dbUserAddr = DBUserAddr.getInstance(this);
		_netUtil = UtilNetAddr.getInstance(this);
		// initView reads _dbUserAddr, so it must run after the store is assigned.
		initView();
	}

	private void initView() {
		// Copying means that clearing or filtering the displayed list leaves the store's own list
		// untouched.
		_listAddr = new ArrayList<BeanUserAddr>(_dbUserAddr.getUserAddrList());
		_adapterAddr = new ArrayAdapter<BeanUserAddr>(this, android.R.layout.simple_list_item_1, _listAddr);
		lvAddr.setAdapter(_adapterAddr);

		etSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// 删除字符时重新查询，追加字符时在当前结果中筛选
				if (s.length() == 0) {
					// An empty query restores every stored address, which also happens when a
					// radio change clears the field.
					_listAddr.clear();
					_listAddr.addAll(_dbUserAddr.getUserAddrList());
				} else {
					// A nonzero before means characters were removed or replaced, so the current
					// matches may be too narrow and a fresh search is needed. Typing "13" after
					// "1" gives before 0 and count 1, which only trims the existing matches.
					if (before > 0) {
						if (rbContact.isChecked()) {
							_dbUserAddr.search(DBUserAddr.SEARCH_TYPE_TEL, _listAddr, s, "", "");
						} else if (rbName.isChecked()) {
							_dbUserAddr.search(DBUserAddr.SEARCH_TYPE_NAME, _listAddr, s, "", "");
						} else {
							_dbUserAddr.search(DBUserAddr.SEARCH_TYPE_ADDR, _listAddr, s, "", "");
						}
					} else {
						if (rbContact.isChecked()) {
							_dbUserAddr.trimRsAfterAdd(DBUserAddr.SEARCH_TYPE_TEL, _listAddr, s);
						} else if (rbName.isChecked()) {
							_dbUserAddr.trimRsAfterAdd(DBUserAddr.SEARCH_TYPE_NAME, _listAddr, s);
						} else {
							_dbUserAddr.trimRsAfterAdd(DBUserAddr.SEARCH_TYPE_ADDR, _listAddr, s);
						}
					}
				}
				// Runs on every branch so the view follows whatever the search or trim left in the
				// list.
				_adapterAddr.notifyDataSetChanged();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The button being unchecked also fires, with false, and is ignored. Clearing the
				// text goes through the watcher above, which refills the full list before the new
				// field is used.
				if (isChecked) {
					etSearch.setText("");
					switch (buttonView.getId()) {
					case R.id.ba_rb_contact:
						// A phone keypad for contact search; name and address use plain text.
						etSearch.setInputType(InputType.TYPE_CLASS_PHONE);
						break;
					case R.id.ba_rb_name:
						etSearch.setInputType(InputType.TYPE_CLASS_TEXT);
						break;
					case R.id.ba_rb_addr:
						etSearch.setInputType(InputType.TYPE_CLASS_TEXT);
						break;
					}
				}
			}
		};
		rbContact.setOnCheckedChangeListener(checkedChangeListener);
		rbName.setOnCheckedChangeListener(checkedChangeListener);
		rbAddr.setOnCheckedChangeListener(checkedChangeListener);

		lvAddr.setOnItemLongClickListener(mItemLongClickLinstener);
		wtb.setTextRight(R.string.update, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Once the fetch finishes, the current query is applied again with a full search
				// because the list is cleared first. Unlike the watcher, the query is trimmed, so
				// text made only of spaces counts as empty.
				_netUtil.getUserAddrList(ActBuyAddr.this, new UtilNetAddr.IhandlerRqGetUserAddrList() {
					@Override
					public void handle() {
						String cont = etSearch.getText().toString().trim();
						_listAddr.clear();
						if (cont.length() == 0) {
							_listAddr.addAll(_dbUserAddr.getUserAddrList());
						} else {
							if (rbContact.isChecked()) {
								_dbUserAddr.search(DBUserAddr.SEARCH_TYPE_TEL, _listAddr, cont, "", "");
							} else if (rbName.isChecked()) {
								_dbUserAddr.search(DBUserAddr.SEARCH_TYPE_NAME, _listAddr, cont, "", "");
							} else {
								_dbUserAddr.search(DBUserAddr.SEARCH_TYPE_ADDR, _listAddr, cont, "", "");
							}
						}
						_adapterAddr.notifyDataSetChanged();
					}
				});
			}
		});
	}

	//添加按钮的响应回调
	public void onClickCallBack(View view) {
		showAddAddrDialog();
	}

	private AdapterView.OnItemLongClickListener mItemLongClickLinstener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			showAddrOptDialog(position);
			// Returning true consumes the long press so no ordinary click follows.
			return true;
		}
	};

	// 地址长按弹出的对话框
	private void showAddrOptDialog(final int position) {
		AlertDialog alertDialog = new AlertDialog.Builder(this).setNegativeButton(R.string.ba_tv_del, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The position indexes the list as it was filtered at long-press time. The row
				// leaves the screen first, then the entry is deleted from the store.
				BeanUserAddr userAddr = _listAddr.remove(position);
				_adapterAddr.notifyDataSetChanged();
				_dbUserAddr.del(userAddr);
			}
		}).setPositiveButton(R.string.ba_tv_set, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The bean held by the list is passed on, so an edit changes the displayed row
				// directly.
				showSetAddrDialog(_listAddr.get(position));
			}
		}).create();
		alertDialog.show();
	}

	@SuppressLint("InflateParams")
	private void showAddAddrDialog() {
		final WdUserAddr wua = new WdUserAddr(this);
		// The buttons are given null listeners here and replaced after show(), because AlertDialog
		// buttons exist only once shown and their default handler always dismisses. The
		// replacements close the dialog only when the input is valid.
		final AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.abuy_d_addr_title).setView(wua)
				.setNegativeButton(R.string.cancel, null).setNeutralButton(com.seldevan.common.R.string.save, null)
				.setPositiveButton(R.string.buy_dbt_add_next, null).create();
		dialog.show();
		// Toggles the keyboard so the user can type into the form at once.
		_handlerIME.sendEmptyMessage(HandlerWhat.HANDLER_WHAT_SHOW_SOFTWARE);
		//对确定按钮的特殊处理
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Add-next keeps the dialog open and clears the form. The list is redrawn as each
				// entry is added.
				BeanUserAddr addr = wua.addAddr();
				if (addr != null) {	//UserAddr有效，添加到列表中，设置wdUserAddr保持
					wua.reset();
					// New entries go to the top of the list.
					_listAddr.add(0, addr);
					_adapterAddr.notifyDataSetChanged();
				}
			}
		});
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel also goes through dismissDialog, so the list is redrawn as the dialog
				// closes.
				dismissDialog(dialog);
			}
		});
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BeanUserAddr addr = wua.addAddr();
				if (addr != null) {	//UserAddr有效，添加到列表中，dismis当前dialog
					// Save adds the entry and closes the dialog; dismissDialog handles the redraw.
					_listAddr.add(0, addr);
					dismissDialog(dialog);
				}
			}
		});
	}

	/**关闭对话框并刷新列表*/
	private void dismissDialog(AlertDialog dialog) {
		dialog.dismiss();
		_adapterAddr.notifyDataSetChanged();
	}

	@SuppressLint("InflateParams")
	private void showSetAddrDialog(final BeanUserAddr userAddr) {
		final WdUserAddr wua = new WdUserAddr(this);
		wua.showAddr(userAddr);
		final AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.abuy_d_addr_title).setView(wua)
				.setNegativeButton(R.string.cancel, null).setPositiveButton(com.seldevan.common.R.string.save, null).create();
		dialog.show();
		_handlerIME.sendEmptyMessage(HandlerWhat.HANDLER_WHAT_SHOW_SOFTWARE);
		//对确定按钮的特殊处理
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A false result keeps the dialog open. On true the bean was changed in place, so
				// a redraw is all that is needed.
				if (wua.updateUserAddr(userAddr)) {
					//UserAddr有效，刷新显示，dismis当前dialog
					_adapterAddr.notifyDataSetChanged();
					dialog.dismiss();
				}
			}
		});
	}

	@Override
	protected void toast(int resId) {
		// Shows a short toast for the given string resource.
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void log(String msg) {
		// Logs at info level under this screen's tag.
		Log.i("ActBuyAddr", msg);
	}
}
