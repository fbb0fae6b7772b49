/*
 * Shows a named open/close choice. When the user flips it, the view asks for confirmation, sends
 * the change to the server through NetUtil and stores the returned value in the ShopBean
 * singleton. A listener must be set before use: it supplies the current state and the function
 * type and tag sent with the request, and it receives rqSuc after success. On cancel or request
 * failure, the radio buttons are put back to their previous state.
 */
package com.vellerix.mer.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.seldevan.common.util.BbgJSONUtil;
import com.vellerix.mer.R;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.utils.NetUtil;

import org.json.JSONObject;

/**
 * 功能开关小部件
 *
 * <p>开关 开启/关闭 功能，操作前弹出确认对话框</p>
 *
 */
public final class WdSwitcher extends LinearLayout {

    /**
     * Function type codes returned by OnSwitchListener.getFunctionType; they choose which ShopBean
     * field receives the server result.
     */
    public static final int FUNCTION_TYPE_SHOP_TAG_NORAL = 6;
    /**
     * 支付方式
     */
    public final static int FUNCTION_TYPE_PAY_METHOD = 7;
    /**
     * 微信
     */
    public final static int FUNCTION_TYPE_WX = 8;

    private OnSwitchListener _onSwitchListener;
    private Context _context;
    private String _nameFunction;
    private RadioButton _rbOpen;
    private RadioButton _rbClose;

    private ShopBean mShop = ShopBean.getIns();

    public WdSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
        _context = context;
        View view = LayoutInflater.from(context).inflate(R.layout.wd_switcher, this, true);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.bbg);
        //名称
        _nameFunction = ta.getString(0);
        TextView tvTitle = (TextView) view.findViewById(R.id.ws_title);
        tvTitle.setText(_nameFunction);
        ta.recycle();
        //开=选中 关=没选中
        _rbOpen = (RadioButton) view.findViewById(R.id.ws_rb_open);
        _rbClose = (RadioButton) view.findViewById(R.id.ws_rb_close);
    }

    /**
     * 初始化监听 {@link #_onSwitchListener}
     */
    public void setOnSwitchListener(OnSwitchListener onSwitchListener) {
        (onSwitchListener.hasFunctionCur() ? _rbOpen : _rbClose).setChecked(true);
        // The initial state is applied before the change handler is attached, so seeding the
        // buttons opens no dialog; the listener must be non-null.
        _onSwitchListener = onSwitchListener;
        // Only the open button is watched. A change that already matches hasFunctionCur is
        // ignored, which is why restoring the buttons after cancel or failure opens no second
        // dialog.
        _rbOpen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (!_onSwitchListener.hasFunctionCur()) {
                        showDialogOptFunction(true);
                    }
                } else {
                    if (_onSwitchListener.hasFunctionCur()) {
                        showDialogOptFunction(false);
                    }
                }
            }
        });
    }

    /**
     * 弹出确认打开或关闭功能的对话框
     *
     * <p>确认后提交服务器，成功时通过{@link OnSwitchListener#rqSuc}回调；取消则恢复原选中状态</p>
     */
    private void showDialogOptFunction(final boolean isOpen) {
        final int titleRes = isOpen ? R.string.dm_open : R.string.dm_close;
        StringBuilder sbMsg = new StringBuilder();
        // The message is the open or close wording followed by the function name read from the
        // layout attribute at index 0.
        sbMsg.append(getResources().getString(titleRes)).append(_nameFunction);
        new AlertDialog.Builder(_context).setTitle(R.string.dialog_alert).setMessage(sbMsg).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (isOpen) {
                    _rbClose.setChecked(true);
                } else {
                    _rbOpen.setChecked(true);
                }
            }
        }).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                rqOptFunction(isOpen);
            }
        }).create().show();
    }

    /**
     * rq 打开|关闭某项功能
     *
     * @param isOpen 是否打开
     */
    private void rqOptFunction(final boolean isOpen) {
        NetUtil.getInstance().optFunction(_context, _onSwitchListener.getFunctionType(),
                _onSwitchListener.getTag(), isOpen, new NetUtil.HandlerNet() {
                    @Override
                    public void handleSuc(JSONObject rsJo) {
                        // The server value under data, or 0 when it is missing, is stored
                        // unchanged in the ShopBean field for this function type.
                        int rs = BbgJSONUtil.getInt(rsJo, "data", 0);
                        switch (_onSwitchListener.getFunctionType()) {
                            case FUNCTION_TYPE_PAY_METHOD:
                                mShop.setPayMethod(rs);
                                break;
                            case FUNCTION_TYPE_WX:
                                mShop.setTagWx(rs);
                                break;
                            // FUNCTION_TYPE_SHOP_TAG_NORAL and every other unlisted type land here
                            // and update the general tag.
                            default:
                                mShop.setTag(rs);
                                break;
                        }
                        // Runs only after the ShopBean field has been written.
                        _onSwitchListener.rqSuc();
                    }

                    @Override
                    public void handleFailure(JSONObject rsJo) {
                        // Puts the buttons back to their state before the tap; the success path
                        // leaves them as the user chose.
                        if (isOpen) {
                            _rbClose.setChecked(true);
                        } else {
                            _rbOpen.setChecked(true);
                        }
                    }
                });
    }

    /**
     * hasFunctionCur is read both for the initial selection and on every check change, so it must
     * reflect the stored state.
     */
    public interface OnSwitchListener {
        /**
         * @return 当前功能标志是否选定
         */
        boolean hasFunctionCur();

        /**
         * @return 获取功能类型，用于判断请求并操作哪一个功能
         * @see #FUNCTION_TYPE_SHOP_TAG_NORAL
         * @see #FUNCTION_TYPE_WX
         * @see #FUNCTION_TYPE_PAY_METHOD
         */
        int getFunctionType();

        /**
         * 操作成功回调
         */
        void rqSuc();

        /**
         * @return 当前标记，随请求一并提交
         */
        int getTag();
    }
}
