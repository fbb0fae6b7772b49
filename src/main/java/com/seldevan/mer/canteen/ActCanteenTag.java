/*
 * Shows and edits the store's location setting, which is one int tag of flags from LocTagCt
 * covering order mode (single, desk single, desk group), online and scan ordering, and payment
 * (scan, code, none, plus pay-later). onCreate attaches listeners, then initTag copies the tag
 * from ShopBean into the radio buttons and check boxes. The save button runs save, which rebuilds
 * the tag from the widgets using the same precedence as initTag. setTagSuc then stores the tag,
 * sets a result code and posts it to the server only when it differs, and finishes the screen.
 */
package com.seldevan.mer.canteen;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.util.NetBbg;
import com.seldevan.mer.buy.ActBuySetting;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;

import java.util.HashMap;
import java.util.Map;

import net.duohuo.dhroid.ioc.annotation.InjectView;

/************************************************************************
 * <pre>
 * File       : ActCanteenTag.java
 * Description: 门店参数设置
 * </pre>
 ***********************************************************************/
public final class ActCanteenTag extends BaseAct implements LocTagCt {

    @InjectView(id = R.id.cdtl_tv_pay_descr)
    private TextView tvPayDescr;

    @InjectView(id = R.id.cdtl_v_pay_time)
    private View vPayTime;

    @InjectView(id = R.id.cdtl_rb_pay_code)
    private RadioButton rbPayCode;

    @InjectView(id = R.id.cdtl_rb_pay_scan)
    private RadioButton rbPayScan;

    @InjectView(id = R.id.cdtl_rb_pay_imm)
    private RadioButton rbPayImm;

    @InjectView(id = R.id.cdtl_rb_pay_later)
    private RadioButton rbPayLater;

    @InjectView(id = R.id.cdtl_rb_unpay)
    private RadioButton rbUnpay;

    @InjectView(id = R.id.cdtl_cb_online)
    private CheckBox cbOnline;

    @InjectView(id = R.id.cdtl_cb_scan_order)
    private CheckBox cbScanOrder;

    @InjectView(id = R.id.cdtl_rb_single, click = "onClickCallback")
    private RadioButton rbSingle;

    @InjectView(id = R.id.cdtl_rb_desk_single, click = "onClickCallback")
    private RadioButton rbDeskSingle;

    @InjectView(id = R.id.cdtl_rb_desk_group, click = "onClickCallback")
    private RadioButton rbDeskGroup;

    @InjectView(id = R.id.cdtl_bt_save, click = "onClickCallback")
    private Button btSave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.canteen_act_tag_loc);

        // 设置监听
        {
            // Only the checked side acts. Switching payment mode fires unchecked for the old
            // button and checked for the new one, and only the new one sets the description and
            // pay-time visibility. Unpaid hides the pay-time block because save drops PAY_LATER
            // when nothing is paid.
            CompoundButton.OnCheckedChangeListener checkedChangedListener = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton v, boolean isChecked) {
                    if (isChecked) {
                        switch (v.getId()) {
                            case R.id.cdtl_rb_pay_scan:
                                vPayTime.setVisibility(View.VISIBLE);
                                tvPayDescr.setText(R.string.ct_tag_loc_scan_descr);
                                break;
                            case R.id.cdtl_rb_pay_code:
                                vPayTime.setVisibility(View.VISIBLE);
                                tvPayDescr.setText(R.string.ct_tag_loc_code_descr);
                                break;
                            case R.id.cdtl_rb_unpay:
                                vPayTime.setVisibility(View.GONE);
                                tvPayDescr.setText(R.string.ct_tag_loc_unpay_descr);
                                break;
                            default:
                                break;
                        }
                    }
                }
            };
            // Attached before initTag, so restoring the saved payment mode also sets the
            // description text and pay-time visibility.
            rbPayCode.setOnCheckedChangeListener(checkedChangedListener);
            rbPayScan.setOnCheckedChangeListener(checkedChangedListener);
            rbUnpay.setOnCheckedChangeListener(checkedChangedListener);
        }

        // Must run after the payment listeners are attached and before the online listener is
        // attached.
        initTag();

        // Attached after initTag, so a stored ONLINE flag restores the box without a dialog. After
        // that, any attempt to check the box shows the contact dialog and unchecks it again, so
        // this screen can keep or clear ONLINE but cannot turn it on.
        cbOnline.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    MyUtils.showDialogRsNoCodeBbg(ActCanteenTag.this, "微信抄单主要用于处理顾客通过发微信消息或打电话" + "的方式下单，如有需要，请联系示例平台开通");
                    cbOnline.setChecked(false);
                }

            }
        });

    }

    private void initTag() {
        // Desk single is tested first, then desk group. A tag with neither bit, such as 0, falls
        // back to single, which has no bit of its own.
        int tag = ShopBean.getIns().getTagLoc();

        if (MyUtils.and(tag, DESK_SINGLE))
            rbDeskSingle.setChecked(true);
        else if (MyUtils.and(tag, DESK_GROUP))
            rbDeskGroup.setChecked(true);
        else
            rbSingle.setChecked(true);

        cbOnline.setChecked(MyUtils.and(tag, ONLINE));
        cbScanOrder.setChecked(MyUtils.and(tag, SCAN_ORDER));

        // Scan wins over code if both bits are set. With neither bit, unpaid is chosen and the
        // method returns early, so a PAY_LATER bit is ignored, matching save.
        if (MyUtils.and(tag, PAY_SCAN))
            rbPayScan.setChecked(true);
        else if (MyUtils.and(tag, PAY_CODE))
            rbPayCode.setChecked(true);
        else {
            rbUnpay.setChecked(true);
            return;
        }

        // 先付后打(打印延迟)
        if (MyUtils.and(tag, PAY_LATER))
            rbPayLater.setChecked(true);
    }

    // 点击回调
    public void onClickCallback(View v) {
        switch (v.getId()) {
            case R.id.cdtl_rb_single:
                setCheckedMode(rbSingle);
                break;

            case R.id.cdtl_rb_desk_single:
                setCheckedMode(rbDeskSingle);
                break;

            case R.id.cdtl_rb_desk_group:
                setCheckedMode(rbDeskGroup);
                break;

            case R.id.cdtl_bt_save:
                this.save();
                break;
            default:
                break;
        }
    }

    /**
     * Clears all three mode buttons before checking the chosen one, so exactly one mode is checked
     * after any click.
     */
    private void setCheckedMode(RadioButton rb) {
        rbSingle.setChecked(false);
        rbDeskSingle.setChecked(false);
        rbDeskGroup.setChecked(false);
        rb.setChecked(true);
    }

    // 保存设置
    private void save() {
        // Starts from 0 and ORs in one flag per selected option; single mode and unpaid add no
        // bit. For example, desk group with scan ordering, code payment and pay-later gives
        // DESK_GROUP | SCAN_ORDER | PAY_CODE | PAY_LATER.
        int tag = 0;

        if (rbDeskSingle.isChecked()) {
            tag |= DESK_SINGLE;
        } else if (rbDeskGroup.isChecked()) {
            tag |= DESK_GROUP;
        }

        if (cbScanOrder.isChecked()) {
            tag |= SCAN_ORDER;
        }

        if (cbOnline.isChecked()) {
            tag |= ONLINE;
        }

        if (rbPayScan.isChecked()) {
            tag |= PAY_SCAN;
        } else if (rbPayCode.isChecked()) {
            tag |= PAY_CODE;
        } else {
            // With no payment mode the tag is saved at once, without looking at pay-later.
            setTagSuc(tag);
            return;
        }

        if (rbPayLater.isChecked()) {
            tag |= PAY_LATER;
        }

        setTagSuc(tag);
    }

    /**
     * Compares with the stored tag first; if nothing changed, the screen just closes with no
     * result code and no request. On a change, ShopBean is updated before the request so
     * rqSetTagLoc sends the new value, and the result code tells the caller that the location tag
     * changed.
     */
    private void setTagSuc(int tag) {
        ShopBean shop = ShopBean.getIns();
        if (shop.getTagLoc() != tag) {
            shop.setTagLoc(tag);
            setResult(ActBuySetting.BIT_CODE_TAG_LOC);
            rqSetTagLoc(shop);
        }

        finish();
    }

    // 网络请求,设置门店参数
    private void rqSetTagLoc(ShopBean shop) {
        // Sends the shop id, the shop type as rqType and the tag now stored in ShopBean to
        // shop/setLoc; setTagSuc finishes the screen right after this call.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("id", shop.getId());
        map.put("rqType", shop.getType());
        map.put("tag", shop.getTagLoc());
        NetBbg.postBbgUi("shop/setLoc", map);
    }
}
