/*
 * Lets the user choose which screen the app opens to: the stored choice is shown as a checked
 * radio button, and a new choice is saved when the top bar's right button is pressed. The stored
 * code comes from the ShopBean singleton. The radio listener only updates the firstPage field, and
 * nothing is saved until setFirstPage runs. On a change, setFirstPage posts the code to the
 * server, updates ShopBean at once and opens the chosen screen; in every case the activity then
 * finishes.
 */
package com.vellerix.mer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.util.NetBbg;
import com.seldevan.common.widget.WdTopBar;
import com.seldevan.cons.FirstPage;
import com.seldevan.ct.sample.ActSample;
import com.seldevan.mer.buy.ActBuy;
import com.seldevan.mer.canteen.ActCanteen;
import com.seldevan.mer.kitchen.ActKitchen;
import com.seldevan.mer.order.ActStat;
import com.seldevan.mer.payCode.ActPayCode;
import com.seldevan.supply.buy.LogicSupply;
import com.vellerix.mer.R;
import com.vellerix.mer.app.ShopBean;

import java.util.HashMap;
import java.util.Map;

import net.duohuo.dhroid.ioc.annotation.InjectView;

import org.json.JSONObject;

public final class ActFirstPage extends BaseAct implements FirstPage{

    @InjectView(id = R.id.afp_wtb)
    private WdTopBar wtb;

    private RadioGroup rgFirstPage;

    /**
     * Working copy of the first-page code. initView seeds it from ShopBean, each radio selection
     * overwrites it, and setFirstPage compares it with the stored value.
     */
    private int firstPage = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_first_page);
        initView();
    }

    private void initView() {
        rgFirstPage = (RadioGroup) findViewById(R.id.id_fp_rg);
        this.firstPage = ShopBean.getIns().getFirstPage();
        // Maps the stored code to a child position in the radio group, so reordering the buttons
        // in the layout breaks this mapping. Codes 1, 2, 3, 12 and 13 have their own position,
        // codes 4, 5, 6, 10 and 11 check their button by id; any other code checks the first child.
        switch (firstPage) {
            case FIRST_PAGE_SAMPLE:
                ((RadioButton)rgFirstPage.getChildAt(2)).setChecked(true);
                break;
            case FIRST_PAGE_PURCHASE:
                ((RadioButton)rgFirstPage.getChildAt(3)).setChecked(true);
                break;
            case FIRST_PAGE_SHOP_BUY:
                ((RadioButton)rgFirstPage.getChildAt(1)).setChecked(true);
                break;
            case FIRST_PAGE_PAY_CODE:
                ((RadioButton)rgFirstPage.getChildAt(4)).setChecked(true);
                break;
            case FIRST_PAGE_STATISTICS:
                ((RadioButton)rgFirstPage.getChildAt(5)).setChecked(true);
                break;
            case FIRST_PAGE_SHOP_COUR_DISPATCH:
                rgFirstPage.check(R.id.id_fp_cour);
                break;
            case FIRST_PAGE_BIT_DISPATCH:
                rgFirstPage.check(R.id.id_fp_dispatch);
                break;
            case FIRST_PAGE_BIT_DISPATCH_COUR:
                rgFirstPage.check(R.id.id_fp_dispatch_cour);
                break;
            case FIRST_PAGE_SHOP_PHONE:
                rgFirstPage.check(R.id.id_fp_phone);
                break;
            case FIRST_PAGE_BIT_SHOP_BILL:
                rgFirstPage.check(R.id.id_fp_bill);
                break;
            default:
                ((RadioButton)rgFirstPage.getChildAt(0)).setChecked(true);
                break;
        }

        // Registered after the initial check above, so that check does not fire this listener and
        // firstPage keeps the stored code until the user picks a button. An id not listed leaves
        // the field unchanged.
        rgFirstPage.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.id_fp_def:
                        ActFirstPage.this.firstPage = FIRST_PAGE_DEF;
                        break;
                    case R.id.id_fp_buy:
                        ActFirstPage.this.firstPage = FIRST_PAGE_SHOP_BUY;
                        break;
                    case R.id.afp_rb_sample:
                        ActFirstPage.this.firstPage = FIRST_PAGE_SAMPLE;
                        break;
                    case R.id.afp_rb_purchase:
                        ActFirstPage.this.firstPage = FIRST_PAGE_PURCHASE;
                        break;
                    case R.id.afp_rb_pay_code:
                        ActFirstPage.this.firstPage = FIRST_PAGE_PAY_CODE;
                        break;
                    case R.id.afp_rb_stat:
                        ActFirstPage.this.firstPage = FIRST_PAGE_STATISTICS;
                        break;
                    case R.id.id_fp_bill:
                        ActFirstPage.this.firstPage = FIRST_PAGE_BIT_SHOP_BILL;
                        break;
                    case R.id.id_fp_cour:
                        ActFirstPage.this.firstPage = FIRST_PAGE_SHOP_COUR_DISPATCH;
                        break;
                    case R.id.id_fp_dispatch:
                        ActFirstPage.this.firstPage = FIRST_PAGE_BIT_DISPATCH;
                        break;
                    case R.id.id_fp_dispatch_cour:
                        ActFirstPage.this.firstPage = FIRST_PAGE_BIT_DISPATCH_COUR;
                        break;
                    case R.id.id_fp_phone:
                        ActFirstPage.this.firstPage = FIRST_PAGE_SHOP_PHONE;
                        break;
                    default:
                        break;
                }
            }
        });

        // No other path in this class calls setFirstPage, so a selection is applied only from this
        // button.
        wtb.setOnClickListenerRight(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFirstPage();
            }
        });
    }

    /**
     * 设置首页
     */
    private void setFirstPage(){
        // Compares with the value held in ShopBean. If the user keeps the page already stored, the
        // request and navigation are skipped and the screen just closes.
        final ShopBean mainDO = ShopBean.getIns();
        if(mainDO.getFirstPage() != firstPage){
            // The request is posted without waiting for a reply: response ignores the reply, and
            // ShopBean is updated on the next statement whatever the server answers.
            NetBbg.postBbgUi(new NetBbg.PostBbg(){
                @Override
                public void response(JSONObject jo) { }

                @Override
                public String urlPath(){
                    return "user/setFirstPage";
                }

                @Override
                public Map<String, Object> request() {
                    Map<String, Object> map = new HashMap<>();
                    // The body sends the shop's wid as id, a fixed rqT of 0 and the new code; the
                    // firstPage field is read when NetBbg calls request().
                    map.put("id",mainDO.getWid());
                    map.put("rqT",0);
                    map.put("firstPage",firstPage);
                    return map;
                }
            });
            // Stored locally right away; ActMain.exit reads this value to decide whether back
            // simply finishes.
            mainDO.setFirstPage(firstPage);
            Intent intent;
            // Chooses the screen for the new code. Codes without a case here, such as
            // FIRST_PAGE_SHOP_COUR_DISPATCH, FIRST_PAGE_SHOP_PHONE and FIRST_PAGE_BIT_SHOP_BILL,
            // fall to the default and open ActMain.
            switch (firstPage) {
                case FIRST_PAGE_BIT_DISPATCH:
                    intent = new Intent(ActFirstPage.this,ActKitchen.class);
                    break;
                case FIRST_PAGE_BIT_DISPATCH_COUR:
                    intent = new Intent(ActFirstPage.this, ActDispatchCour.class);
                    break;
                case FIRST_PAGE_SAMPLE:
                    intent = new Intent(ActFirstPage.this, ActSample.class);
                    break;
                case FIRST_PAGE_PURCHASE:
                    intent = LogicSupply.createPurchaseIntent(this);
                    break;
                case FIRST_PAGE_STATISTICS:
                    intent = new Intent(this, ActStat.class);
                    break;
                case FIRST_PAGE_PAY_CODE:
                    intent = new Intent(this, ActPayCode.class);
                    break;
                case FIRST_PAGE_SHOP_BUY:
                    // FIRST_PAGE_SHOP_BUY opens one of two screens: ActBuy when the shop is a
                    // store, ActCanteen otherwise.
                    if(ShopBean.getIns().isStore()){
                        intent = new Intent(this, ActBuy.class);
                    }else{
                        intent = new Intent(this, ActCanteen.class);
                    }
                    break;
                default:
                    intent = new Intent(ActFirstPage.this, ActMain.class);
                    // Passing false makes ActMain skip its update check in onCreate, which runs
                    // only when this extra is absent or true.
                    intent.putExtra(LoginActivity.INTENT_AUTO_LOGIN, false);
                    break;
            }
            startActivity(intent);
        }
        // Reached on both paths, so this screen closes after the right button is pressed whether
        // or not anything changed.
        this.finish();
    }
}
