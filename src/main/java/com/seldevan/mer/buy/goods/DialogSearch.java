/*
 * Keeps one shared search view (a text field over a list) and hands it to whichever of two alert
 * dialogs is needed: an in-shop dialog with three buttons or an online dialog with two. show()
 * stores the full goods list and reuses the matching dialog if it still hosts the view. Otherwise
 * it detaches the view and builds that dialog again. Each keystroke filters the full list into
 * _listGoods, and tapping a row moves the checked mark. The buttons and the keyboard search key
 * act on the checked goods, then dismiss() resets the list, the selection and the text.
 */
package com.seldevan.mer.buy.goods;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.mer.goods.BeanGoods;
import com.vellerix.mer.R;

import java.util.ArrayList;
import java.util.List;

public final class DialogSearch {
    /**
     * Shared instance used by show() and by the keyboard handler; it is null before the first
     * show() and after remove().
     */
    private static DialogSearch _dialogSearch;

    private EditText _etSearch;
    /**
     * Root of the inflated layout; a view can sit in only one dialog at a time, which is why
     * detachView() and ownsView() exist.
     */
    private View _view;
    private AlertDialog _dialogOnline;
    private AlertDialog _dialogInshop;

    /**
     * Full goods list from the latest show(); it is only read here, as the source for each search.
     */
    private List<BeanGoods> _listGoodsAll;
    /**
     * Matches shown by _adapter; rebuilt on every text change and emptied by dismiss().
     */
    private List<BeanGoods> _listGoods = new ArrayList<>();
    /**
     * Index into _listGoods of the checked row; it is set back to 0 whenever the list is rebuilt,
     * so the first match starts out checked.
     */
    private int _selectedPosi;
    private FragmentBuyBase _fragment;
    /**
     * Only clears the reference, so the next show() builds a new view bound to the fragment it
     * receives; dialogs already built are left as they are.
     */
    public static void remove() {
        _dialogSearch = null;
    }
    @SuppressLint("HandlerLeak")
    private Handler _handlerShowKeyboardOfDialog = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Reads the field through the static instance, so it acts on the current shared dialog
            // when the message is handled.
            InputMethodManager inputMgr = (InputMethodManager) _dialogSearch._etSearch.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMgr.toggleSoftInputFromWindow(_dialogSearch._etSearch.getWindowToken(), 0, 0);
        }
    };
    @SuppressLint("InflateParams")
    private DialogSearch(FragmentBuyBase fragment) {
        _fragment = fragment;
        // The null parent is fine because the view is later handed to AlertDialog.Builder.setView.
        _view = LayoutInflater.from(fragment.getContext()).inflate(R.layout.buy_dialog_search, null);
        _etSearch = (EditText) _view.findViewById(R.id.dbgn_et_name);
        ListView listView = (ListView) _view.findViewById(R.id.dbgn_lv);
        listView.setAdapter(_adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping a row only moves the checked mark; nothing is added until a button or
                // the search key is pressed.
                _selectedPosi = position;
                _adapter.notifyDataSetChanged();
            }
        });
        _etSearch.addTextChangedListener(getTextWatcherGoodsName());
        _etSearch.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // The search key acts like the confirming button of the in-shop dialog when that one is
        // showing, and otherwise of the online dialog.
        _etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch (actionId) {
                    case EditorInfo.IME_ACTION_SEARCH:
                        if (_dialogInshop != null && _dialogInshop.isShowing()) {
                            clickPos(_dialogInshop);
                        } else {
                            clickPos(_dialogOnline);
                        }
                        InputMethodManager inputMgr = (InputMethodManager) _etSearch.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMgr.hideSoftInputFromWindow(_etSearch.getWindowToken(), 0);
                        break;
                }
                // Returning false leaves the editor's default handling of the action in place.
                return false;
            }
        });
    }

    @SuppressLint("HandlerLeak")
    static void show(FragmentBuyBase fragment, List<BeanGoods> listGoods, boolean isInshop) {
        // The constructor runs once for each shared instance, so the fragment from the first call
        // is kept by later calls until remove() is called.
        if (_dialogSearch == null) {
            _dialogSearch = new DialogSearch(fragment);
        }
        // Only the reference is swapped; the matches shown are not recomputed until the text
        // changes again.
        _dialogSearch._listGoodsAll = listGoods;
        if (isInshop) {
            // If the other dialog was built since, the view now belongs to it, so this dialog
            // fails ownsView() and is rebuilt.
            if (_dialogSearch._dialogInshop != null && _dialogSearch.ownsView(_dialogSearch._dialogInshop)) {
                _dialogSearch._dialogInshop.show();
            } else {
                _dialogSearch.initDialogInshop();
            }
        } else {
            if (_dialogSearch._dialogOnline != null && _dialogSearch.ownsView(_dialogSearch._dialogOnline)) {
                _dialogSearch._dialogOnline.show();
            } else {
                _dialogSearch.initDialogOnline();
            }
        }
        // The keyboard toggle is queued on the handler instead of running inline, so it is handled
        // after this call returns.
        _dialogSearch._handlerShowKeyboardOfDialog.sendEmptyMessage(0);
    }

    private boolean ownsView(AlertDialog dialog) {
        // A dialog with no window yet counts as not owning the view, which leads to a rebuild.
        return dialog.getWindow() != null && _view.getRootView() == dialog.getWindow().getDecorView();
    }

    private void detachView() {
        // The view must leave its previous dialog's content before setView gives it to a new
        // dialog.
        if (_view.getParent() != null) {
            ((ViewGroup) _view.getParent()).removeView(_view);
        }
    }

    private void initDialogInshop() {
        detachView();
        _dialogInshop = new AlertDialog.Builder(_fragment.getContext())
                .setView(_view)
                .setNegativeButton(R.string.detail, null)
                .setNeutralButton(R.string.taken, null)
                .setPositiveButton(R.string.inshop, null)
                .create();
        // show() comes before getButton because the dialog creates its buttons when first shown.
        // Listeners set directly on the buttons replace the builder's auto-dismiss, so each
        // handler calls dismiss() itself.
        _dialogInshop.show();
        _dialogInshop.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickPos(_dialogInshop);
            }
        });
        _dialogInshop.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_listGoods.size() > 0) {
                    BeanGoods bean = _listGoods.get(_selectedPosi);
                }
                dismiss(_dialogInshop);
            }
        });
        _dialogInshop.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickNeg(_dialogInshop);
            }
        });
    }

    private void initDialogOnline() {
        detachView();
        _dialogOnline = new AlertDialog.Builder(_fragment.getContext())
                .setView(_view)
                .setNegativeButton(R.string.detail, null)
                .setPositiveButton(R.string.confirm, null)
                .create();
        _dialogOnline.show();
        _dialogOnline.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickPos(_dialogOnline);
            }
        });
        _dialogOnline.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickNeg(_dialogOnline);
            }
        });
    }

    /**
     * With at least one match it passes the checked goods and a null second argument to the
     * fragment's cart; with no matches it only dismisses.
     */
    private void clickPos(AlertDialog dialog) {
        if (_listGoods.size() > 0) {
            BeanGoods bean = _listGoods.get(_selectedPosi);
            _fragment.addGoodsToCart(bean,null);
        }
        dismiss(dialog);
    }

    /**
     * Opens the goods detail dialog in add mode for the checked goods, then closes this one.
     */
    private void clickNeg(AlertDialog dialog) {
        if (_listGoods.size() > 0) {
            DialogGoodsDetail.showAsAdd(_fragment, _listGoods.get(_selectedPosi));
        }
        dismiss(dialog);
    }


    /**
     * Resetting here makes the next show() start empty; setText("") also fires the text watcher,
     * which clears the list again and refreshes the adapter.
     */
    private void dismiss(AlertDialog dialog) {
        dialog.dismiss();
        _listGoods.clear();
        _selectedPosi = 0;
        _etSearch.setText("");
    }

    /**
     * Reads _listGoods and _selectedPosi directly, so callers must call notifyDataSetChanged after
     * changing either one.
     */
    private BaseAdapter _adapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return _listGoods.size();
        }

        @Override
        public Object getItem(int position) {
            return _listGoods.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(_fragment.getContext()).inflate(R.layout.item_dbgn_goods, null);
                viewHolder = new ViewHolder();
                viewHolder.tvName = (TextView) convertView.findViewById(R.id.idbgng_name);
                viewHolder.rbMark = (RadioButton) convertView.findViewById(R.id.idbng_rb);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            BeanGoods bean = _listGoods.get(position);
            viewHolder.rbMark.setText(bean.getMark());
            viewHolder.tvName.setText(bean.getName());
            // The checked state is set on every bind, so a recycled row never keeps an old mark.
            viewHolder.rbMark.setChecked(position == _selectedPosi);
            return convertView;
        }

        class ViewHolder {
            TextView tvName;
            RadioButton rbMark;
        }
    };

    private TextWatcher getTextWatcherGoodsName() {
        return new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                _listGoods.clear();
                _selectedPosi = 0;
                // An empty search text, including after setText(""), leaves the list empty.
                // Matching is a case-sensitive substring test on the name.
                if (s.length() > 0) {
                    // _listGoodsAll must have been set by show() before any typing. For example,
                    // with goods "Green tea" and "Tea", typing "tea" matches only "Green tea".
                    for (BeanGoods bean : _listGoodsAll) {
                        if (bean.getName().contains(s)) {
                            _listGoods.add(bean);
                        }
                    }
                    // A toast appears only when non-empty text matches nothing.
                    if (_listGoods.isEmpty()) {
                        toast(R.string.abuy_t_goods_null);
                    }
                }
                _adapter.notifyDataSetChanged();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
    }

    private void toast(int stringId) {
        Toast.makeText(_fragment.getContext(), stringId, Toast.LENGTH_SHORT).show();
    }
}
