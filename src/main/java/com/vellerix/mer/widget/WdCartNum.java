/*
 * Provides a quantity stepper for a cart: plus and minus views and a count, with the count and
 * minus view hidden while the count is 0, meaning not selected. Every change goes through the
 * listener passed to init, which must be called first because the click handlers call it without a
 * null check. The three-argument init also opens a number-entry dialog on long press or on tapping
 * the count. A custom listener may replace that dialog and then report the value through
 * applyNumFromDialog.
 */
package com.vellerix.mer.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.common.util.MyUtils;
import com.vellerix.mer.R;

/**
 * 商品列表中购物车，通过按钮增加/减少商品数，也可通过对话框输入
 */
public final class WdCartNum extends LinearLayout {
    /** 默认最小值，非0的情况下要处理 */
    private int _numMin = 1;
    /** 默认最大值，默认不设置 */
    private int _numMax = Integer.MAX_VALUE;

    private TextView _tvAmount;
    private View _vAdd;
    private View _vSubtract;
    private OnAddSubListener _listener;

    /**
     * Current count; 0 means unselected, and the step handlers and editNumSuc hide the minus and
     * count views when it reaches 0.
     */
    private int _num;

    /**
     * 递减至最小值时是否归0，默认为true
     * <p>为true表示为0表示未选
     * <p>为false表示min起步表示已选
     */
    private boolean _subtractClearAtMin = true;

    /**
     * 指定点击显示对话框的title
     */
    private CharSequence _name;
    /** 自定义对话框 */
    private OnNumDialogListener _numDialogListener;

    public WdCartNum(Context context, AttributeSet attrs) {
        super(context, attrs);
        View view = LayoutInflater.from(context).inflate(R.layout.view_amount, this, true);
        _tvAmount = (TextView) view.findViewById(R.id.va_tv_amount);
        _vAdd = view.findViewById(R.id.va_tv_add);
        _vSubtract = view.findViewById(R.id.va_tv_sub);
    }

    /**
     * @param numMin int 最小值，输入小于该值(0除外)时弹出提示
     */
    public void setNumMin(int numMin) {
        _numMin = numMin;
    }

    /**
     * @param numMax int 输入的值大于numMax时，弹出提示
     */
    public void setNumMax(int numMax) {
        _numMax = numMax;
    }

    /**
     * @param subtractClearAtMin 默认为true
     * <p>为true表示为0表示未选
     * <p>为false表示min起步表示已选
     */
    public void setSubtractClearAtMin(boolean subtractClearAtMin) {
        _subtractClearAtMin = subtractClearAtMin;
    }

    /**
     * 不支持长按输入
     * @param num int
     * @param listener OnAddSubListener
     */
    public void init(int num, OnAddSubListener listener) {
        _listener = listener;
        _num = num;
        // Any count of 0 or less starts hidden; the value itself is kept as given.
        if (num > 0) {
            showNum(num);
            _vSubtract.setVisibility(View.VISIBLE);
            _tvAmount.setVisibility(View.VISIBLE);
        } else {
            _vSubtract.setVisibility(View.GONE);
            _tvAmount.setVisibility(View.GONE);
        }

        // 增
        _vAdd.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // From 0, the first tap jumps to the minimum (with minimum 5, 0 becomes 5). Later
                // taps add one until the maximum, where a toast is shown and nothing changes.
                if (_num == 0) {
                    _num = _numMin;
                    _vSubtract.setVisibility(View.VISIBLE);
                    _tvAmount.setVisibility(View.VISIBLE);
                } else if (_num >= _numMax) {
                    showMoreThanMax();
                    return;
                } else {
                    _num++;
                }
                WdCartNum.this.showNum(WdCartNum.this._num);
                _listener.setNum(_num);
            }
        });
        // 减
        _vSubtract.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // With clearing on, a tap at the minimum drops straight to 0 (5 to 0 for minimum
                // 5); with clearing off, each tap subtracts one down to 0.
                if (_subtractClearAtMin && _num == _numMin) {
                    _num = 0;
                    _vSubtract.setVisibility(View.GONE);
                    _tvAmount.setVisibility(View.GONE);
                } else if (_num > 0) {
                    _num--;
                    if (_num == 0) {
                        _vSubtract.setVisibility(View.GONE);
                        _tvAmount.setVisibility(View.GONE);
                    }
                }
                // The listener is told the count even when it did not change, as on a tap at 0.
                WdCartNum.this.showNum(WdCartNum.this._num);
                _listener.setNum(_num);
            }
        });
    }

    /**
     * 添加长按对话框
     * @param name CharSequence
     * @param num int
     * @param listener OnAddSubListener
     */
    public void init(CharSequence name, int num, OnAddSubListener listener) {
        // Sets up the step handlers first, then adds the dialog triggers; tapping the count or
        // long-pressing minus opens the dialog with its delete button.
        init(num, listener);
        _name = name;

        _vAdd.setOnLongClickListener(new OnLongClickListener() {
            public boolean onLongClick(View v) {
                showDialogNum(false);
                return true;
            }
        });

        _vSubtract.setOnLongClickListener(new OnLongClickListener() {
            public boolean onLongClick(View v) {
                showDialogNum(true);
                return true;
            }
        });

        _tvAmount.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                showDialogNum(true);
            }
        });
    }

    /**
     * 自定义对话框
     * @param numDialogListener OnNumDialogListener 修改数量时，请手动调用applyNumFromDialog
     */
    public void setOnNumDialogListener(OnNumDialogListener numDialogListener) {
        _numDialogListener = numDialogListener;
    }

    /**
     * 如果定义了自定义对话框，修改num时就要手动修改
     * @param numNew int
     */
    public void applyNumFromDialog(int numNew) {
        // Accepts 0 as removal. Otherwise the floor is the minimum when clearing at the minimum is
        // on and 1 when it is off; for example, minimum 5 with clearing on rejects 3 and accepts 0
        // or 7.
        if (numNew > _numMax) {
            showMoreThanMax();
        } else {
            int numMinAllowed;
            if (_subtractClearAtMin) {
                numMinAllowed = _numMin;
            } else {
                numMinAllowed = 1;
            }
            if (numNew != 0 && numNew < numMinAllowed) {
                Toast.makeText(getContext(), R.string.t_num_min, Toast.LENGTH_SHORT).show();
            } else {
                editNumSuc(numNew);
            }
        }
    }

    private void showDialogNum(boolean isSub) {
        // A custom listener that returns true has shown its own dialog, so the default one is
        // skipped.
        if (_numDialogListener == null || !_numDialogListener.onShowNumDialog(isSub)) {
            final EditText etNum = new EditText(getContext());
            etNum.setInputType(InputType.TYPE_CLASS_NUMBER);
            etNum.setHint(R.string.hint_num);
            // Pre-fills and selects the shown count so that typing replaces it.
            if (_num > 0) {
                etNum.setText(_tvAmount.getText());
                etNum.setSelectAllOnFocus(true);
            }

            final AlertDialog dg = new AlertDialog.Builder(getContext()).setTitle(_name) //
                    .setView(etNum).setPositiveButton(R.string.confirm, null) //
                    .setNegativeButton(R.string.cancel, null).create();
            // The delete button sets the count to 0 and closes the dialog; it is the only way to
            // reach 0 from this dialog when the floor is at least 1.
            if (isSub) {
                dg.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getString(R.string.goods_status_del), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        editNumSuc(0);
                        dg.dismiss();
                    }
                });
            }
            dg.show();
            // The confirm listener is set after show() so that rejected input leaves the dialog
            // open.
            dg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    String sNum = etNum.getText().toString().trim();
                    if (sNum.length() < 1) {
                        MyUtils.showToastNull(getContext(), R.string.putin_buy_num);
                    } else {
                        // The input type limits entry to digits. A value beyond int range is
                        // treated as above the max.
                        int numNew;
                        try {
                            numNew = Integer.parseInt(sNum);
                        } catch (NumberFormatException e) {
                            showMoreThanMax();
                            return;
                        }
                        // An unchanged value just closes the dialog without calling the listener.
                        if (numNew != _num) {
                            int numMinAllowed;
                            if (_subtractClearAtMin) {
                                numMinAllowed = _numMin;
                            } else {
                                numMinAllowed = 1;
                            }
                            // Unlike in applyNumFromDialog, 0 is not exempt here: with a floor of
                            // 1, entering 0 shows the minimum toast.
                            if (numNew < numMinAllowed) {
                                Toast.makeText(getContext(), R.string.t_num_min, Toast.LENGTH_SHORT).show();
                                return;
                            } else if (numNew > _numMax) {
                                showMoreThanMax();
                                return;
                            }
                            editNumSuc(numNew);
                        }
                        dg.dismiss();
                    }
                }
            });
        }
    }

    private void editNumSuc(int numNew) {
        // Compares the old count before overwriting it, so the views are shown only on a change
        // from 0 to non-zero.
        if (_num == 0 && numNew != 0) {
            _tvAmount.setVisibility(View.VISIBLE);
            _vSubtract.setVisibility(View.VISIBLE);
        } else if (numNew == 0) {
            _tvAmount.setVisibility(View.GONE);
            _vSubtract.setVisibility(View.GONE);
        }
        _num = numNew;
        showNum(numNew);
        _listener.setNum(numNew);
    }

    private void showNum(int num) {
        _tvAmount.setText(Integer.toString(num));
    }

    /**
     * @return int 返回真实录入时显示的num
     */
    public int getNum() {
        return _num;
    }

    private void showMoreThanMax() {
        Toast.makeText(getContext(), R.string.t_num_max, Toast.LENGTH_SHORT).show();
    }

    /**
     * Return true after showing a custom dialog to suppress the default one.
     */
    public interface OnNumDialogListener {
        /**
         * @param isSub boolean 点击/长按或减号/数字
         * @return boolean false时show defualt
         */
        public boolean onShowNumDialog(boolean isSub);
    }

    /**
     * Receives every new count, including 0 on removal.
     */
    public interface OnAddSubListener {
        /**
         * @param num int 真实录入时显示的num
         */
        public void setNum(int num);
    }
}
