/*
 * Quantity stepper for cart items: an add view, a subtract view and an amount text, with the
 * amount and subtract hidden while the count is zero. It offers two wirings, and both replace the
 * click listeners of add and subtract, so whichever runs last takes effect. The deprecated
 * bindData changes a WidgetAmountBinder and notifies optional clear and change listeners. With
 * setOnAddSubListener, the listener does the counting and returns the new count for display.
 */
package com.seldevan.mer.buy;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellerix.mer.R;

/**
 * 购物车页面中的组件：显示数量widget，可以对应改变数量
 *
 */
public final class WdCartNum extends LinearLayout {

    private TextView _tvAmount;
    private View _vAdd;
    private View _vSubtract;

    public WdCartNum(Context context, AttributeSet attrs) {
        super(context, attrs);
        View view = LayoutInflater.from(context).inflate(R.layout.view_amount, this, true);
        _tvAmount = (TextView) view.findViewById(R.id.va_tv_amount);
        _vAdd = view.findViewById(R.id.va_tv_add);
        _vSubtract = view.findViewById(R.id.va_tv_sub);
    }

    private Handler _handler = new Handler();
    private OnClearListener _onClearListener;
    private OnNumChangedListener _onNumChangedListener;
    private WidgetAmountBinder _binder;
    private Runnable _runnableAdd = new Runnable() {

        @Override
        public void run() {
            add();
            _tvAmount.setPadding(0, 0, 80, 0);
            _handler.postDelayed(this, 20);
        }
    };
    private OnAddSubListener _listener;

    /**
     * Reveals the amount and subtract on the first add from zero, then shows the count the
     * listener returns; needs setOnAddSubListener to have run.
     */
    private void add() {
        if (_vSubtract.getVisibility() == View.GONE) {
            _vSubtract.setVisibility(View.VISIBLE);
            _tvAmount.setVisibility(View.VISIBLE);
        }
        showNum(_listener.add());
    }

    @Deprecated
    public void bindData(final WidgetAmountBinder binder) {
        this._binder = binder;
        // Sets the starting state: an amount of 3 shows "3" with subtract visible, while an amount
        // of 0 hides both.
        if (binder.getAmount() > 0) {
            _tvAmount.setText(Integer.toString(binder.getAmount()));
            _tvAmount.setVisibility(View.VISIBLE);
            _vSubtract.setVisibility(View.VISIBLE);
        } else {
            _tvAmount.setVisibility(View.GONE);
            _vSubtract.setVisibility(View.GONE);
        }

        _vAdd.setOnClickListener(new OnClickListener() {

            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View v) {
                _binder.add();
                _tvAmount.setText(Integer.toString(_binder.getAmount()));
                // An amount under 2 after adding means it just went from 0 to 1, the point where
                // the hidden views must reappear.
                if (_binder.getAmount() < 2) {
                    _tvAmount.setVisibility(View.VISIBLE);
                    _vSubtract.setVisibility(View.VISIBLE);
                }
                if (_onNumChangedListener != null) {
                    _onNumChangedListener.add();
                }
            }
        });

        _vSubtract.setOnClickListener(new OnClickListener() {

            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View v) {
                binder.subtract();
                // Dropping below 1 hides the views and fires the clear listener instead of showing
                // the count.
                if (binder.getAmount() < 1) {
                    _tvAmount.setVisibility(View.GONE);
                    _vSubtract.setVisibility(View.GONE);
                    if (_onClearListener != null) {
                        _onClearListener.onClear();
                    }
                } else {
                    _tvAmount.setText(Integer.toString(binder.getAmount()));
                }
                // The change listener hears every subtract, including the one that clears.
                if (_onNumChangedListener != null) {
                    _onNumChangedListener.sub();
                }
            }
        });

    }

    public void setOnAddSubListener(OnAddSubListener listener) {
        this._listener = listener;
        // The count is shown only when getNum is above zero; otherwise the amount and subtract
        // start hidden.
        if (listener.getNum() > 0) {
            showNum(listener.getNum());
        } else {
            _vSubtract.setVisibility(View.GONE);
            _tvAmount.setVisibility(View.GONE);
        }

        _vAdd.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                add();
            }
        });

        _vSubtract.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                int num = _listener.sub();
                // A returned count of 0 or less hides the amount and subtract; the text keeps the
                // last shown number until the next showNum.
                if (num > 0) {
                    showNum(num);
                } else {
                    _vSubtract.setVisibility(View.GONE);
                    _tvAmount.setVisibility(View.GONE);
                }
            }
        });
    }

    public void setNum(int num) {
        // Reveals the views whatever num is, so setNum(0) shows "0" rather than hiding.
        if (_vSubtract.getVisibility() == View.GONE) {
            _vSubtract.setVisibility(View.VISIBLE);
            _tvAmount.setVisibility(View.VISIBLE);
        }
        showNum(num);
    }

    private void showNum(int num) {
        _tvAmount.setText(Integer.toString(num));
    }


    @Deprecated
    public void setOnNumChangedListener(OnNumChangedListener onNumChangedListener) {
        _onNumChangedListener = onNumChangedListener;
    }

    @Deprecated
    public static interface WidgetAmountBinder {
        void add();

        void subtract();

        int getAmount();
    }

    @Deprecated
    public static interface OnNumChangedListener {
        void add();

        void sub();
    }

    public static interface OnAddSubListener {
        int add();

        int sub();

        int getNum();
    }

    @Deprecated
    public static interface OnClearListener {
        // 清空数量，通知联动事件
        void onClear();
    }

    @Deprecated
    public void setOnClearListener(OnClearListener onClearListener) {
        this._onClearListener = onClearListener;
    }

}
