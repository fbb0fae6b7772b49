/*
 * Online-order buy mode: extends the base buy screen with a delivery-mode choice, an address form
 * and a freight display, and builds a CartOnline as its cart. The delivery radio buttons are shown
 * and checked from the shop's mode in onCreateView, and getCourMode turns the checked one back
 * into a mode value. The grid and cart list swap with the address view through swithToAddr and
 * swithToGoods; checkAddr, called with a BeanCartOnline, attaches address, remark and mode to it
 * before settling can go on. reset clears the form and returns to the goods view.
 */
package com.seldevan.mer.buy.goods;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.seldevan.cons.OrderTypeNew;
import com.seldevan.mer.buy.ActBuy;
import com.seldevan.mer.buy.FragmentBase;
import com.seldevan.mer.buy.ModeBuy;
import com.seldevan.mer.buy.WdBuyKeyboard;
import com.seldevan.mer.buy.addr.BeanUserAddr;
import com.seldevan.mer.buy.addr.WdUserAddr;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;

import java.util.List;

/** 线上订单收银 */
public final class FragmentOnline extends FragmentBuyBase {

    private View _vBoard, _vAddr;
    private TextView _tvFreight;
    private RadioButton _rbCour, _rbTaken, _rbInshop;
    private WdUserAddr _wua;
    private EditText _etRemark;

    private ShopBean mShop = ShopBean.getIns();
    /**
     * Value recorded in showCourMode for the courier button, returned by getCourMode while that
     * button is checked.
     */
    private int courModeCour; // 配送方式选中时使用的模式值

    public FragmentOnline(ActBuy actBuy, List<FragmentBase> listMode) {
        super(actBuy, listMode);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        _vBoard = view.findViewById(R.id.fg_keyboardview);
        _vAddr = view.findViewById(R.id.fg_v_addr);

        _tvFreight = (TextView) view.findViewById(R.id.fg_tv_freight);

        _rbCour = (RadioButton) view.findViewById(R.id.dba_rb_cour);
        _rbTaken = (RadioButton) view.findViewById(R.id.dba_rb_taken);
        _rbInshop = (RadioButton) view.findViewById(R.id.dba_rb_inshop);
        _wua = (WdUserAddr) view.findViewById(R.id.dba_wua);
        _etRemark = (EditText) view.findViewById(R.id.bva_et_remark);

        showCourMode();
        return view;
    }

    private void showCourMode() {
        int courMode = mShop.getCourMode();
        // Buttons are checked in the order in-shop, taken, courier, so when several apply the
        // later one is checked last.
        if (MyUtils.and(courMode, 66)) {
            _rbInshop.setVisibility(View.VISIBLE);
            _rbInshop.setChecked(true);
        }
        if (MyUtils.and(courMode, 69)) {
            _rbTaken.setVisibility(View.VISIBLE);
            _rbTaken.setChecked(true);
        }
        if (courMode > 3) {
            _rbCour.setVisibility(View.VISIBLE);
            _rbCour.setChecked(true);
            // Clears the low two bits: 13 becomes 12, 7 becomes 4.
            courModeCour = courMode >> 2 << 2;
        }
    }

    @Override
    protected void initView() {
        super.initView();

        ((CartOnline) _cart).initFreight(_tvFreight);

        SoftKeyBoardListener.setListener(getActivity().getWindow(), new SoftKeyBoardListener.OnSoftKeyBoardChangeListener() {

            @Override
            public void keyBoardShow() {
                // The on-screen buy keyboard is hidden while the system keyboard is up, so both
                // never show at once.
                _vBoard.setVisibility(View.GONE);
            }

            @Override
            public void keyBoardHide() {
                _vBoard.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    protected int getKeyboardXmlResid() {
        return R.xml.keyboard_buy;
    }

    @Override
    public int getModeName() {
        return R.string.abuy_title_web;
    }

    @Override
    public int getModeDescr() {
        return R.string.abuy_descr_web;
    }

    @Override
    public String getCourse() {
        return null;
    }

    @Override
    protected int getMode() {
        return ModeBuy.MODE_ONLINE;
    }

    @Override
    protected boolean isInshop() {
        return false;
    }

    @Override
    protected void initCart() {
        _cart = new CartOnline(this, _lvCart, _tvAmount, _tvTotal);
    }

    @Override
    protected int getOrderTypeDef() {
        return OrderTypeNew.TYPE_CT_COUR_OFF;
    }

    @Override
    protected void handleKeyBoard(int what) {
        // Base keys are handled first, then the online-only keys below.
        super.handleKeyBoard(what);
        switch (what) {
        case WdBuyKeyboard.CODE_ADDR:// 商品与地址界面切换
            // Grid visibility marks which view is showing, so this key toggles between goods and
            // address.
            if (gv.getVisibility() == View.VISIBLE) {
                swithToAddr();
            } else {
                swithToGoods();
            }
            break;
        case 4011:
            // Uses the mode default, so a newly added goods keeps its type; with an empty box it
            // sets the current goods to this type.
            addGoodsByMark(OrderTypeNew.TYPE_CT_COUR_OFF);
            break;
        }
    }

    /**
     * 检查收货信息：已添加过直接通过；未添加时检查参数并添加
     */
    boolean checkAddr(BeanCartOnline order) {
        boolean ready = true;
        // An order that already has address info passes without reading the form again.
        if (!order.hasAddrInfo()) {
            order.setRemark(_etRemark.getText().toString());// 获取备注
            // The first time a field is missing the address view is brought up; if it is already
            // showing, a dialog lets the user continue anyway; either way settling stops here.
            if (_wua.hasEmptyParams(_rbCour.isChecked())) {
                if (_vAddr.getVisibility() == View.GONE) {
                    swithToAddr();
                } else {
                    showDialogHasEmptyParams(order);
                }
                ready = false;
            } else {
                ready = addAddr(order);
            }
        }
        return ready;
    }

    private boolean addAddr(BeanCartOnline order) {
        boolean ready;
        BeanUserAddr addr = _wua.addAddr();
        // A null address from the form fails the check, and settling does not proceed.
        if (addr == null) {
            ready = false;
        } else {
            order.setAddrInfo(addr, getCourMode());
            ready = true;
        }
        return ready;
    }

    private void showDialogHasEmptyParams(final BeanCartOnline order) {
        new AlertDialog.Builder(getContext()).setTitle(R.string.dialog_alert).setMessage(R.string.abuy_dm_addr_empty)
                .setNegativeButton(R.string.dbt_add_order_continue, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (addAddr(order)) {
                            // Settling resumes only if the address could still be added.
                            _cart.settleExcu();
                        }
                    }

                }).setPositiveButton(R.string.abuy_dbt_addr, null).create().show();
    }

    /** 取得当前选中的配送方式 */
    protected int getCourMode() {
        // Courier gives courModeCour, taken gives 69, and any other state, in-shop or nothing
        // checked, gives 66.
        return _rbCour.isChecked() ? courModeCour : _rbTaken.isChecked() ? 69 : 66;
    }

    private void swithToAddr() {
        // Grid and cart list hide together so the address form takes their place.
        gv.setVisibility(View.GONE);
        _lvCart.setVisibility(View.GONE);
        _vAddr.setVisibility(View.VISIBLE);
        _wua.requestFocus();
    }

    void swithToGoods() {
        gv.setVisibility(View.VISIBLE);
        _lvCart.setVisibility(View.VISIBLE);
        _vAddr.setVisibility(View.GONE);
        // Focus returns to the code box so keyboard input again goes to goods entry.
        _etMark.requestFocus();
    }

    @Override
    protected char getTermSn() {
        return '1';
    }

    /**
     * After the base redraw, clears the address form and remark and shows the goods view, ready
     * for the next order.
     */
    @Override
    void reset() {
        super.reset();
        _wua.reset();
        _etRemark.setText("");
        swithToGoods();
    }
}
