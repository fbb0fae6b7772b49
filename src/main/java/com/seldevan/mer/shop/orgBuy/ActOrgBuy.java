/*
 * Lists the entries of the current shop, with a switcher that toggles this pay method and a
 * verification widget. onCreate sets up the widgets, then either binds the entry list cached on
 * the shop or requests it from "mer/get_org_buy_list" with the shop id. The response is turned
 * into entries, each paired with a department object from LogicDepartment, and every department is
 * also appended to the department list that LogicDepartment shares. The entries are stored on the
 * shop, where the bill, order and worker screens look them up by position.
 */
package com.seldevan.mer.shop.orgBuy;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.NetBbg;
import com.seldevan.cons.PayMethod;
import com.seldevan.verify.BeanDepartment;
import com.seldevan.verify.LogicDepartment;
import com.seldevan.verify.WdVerify;
import com.vellerix.mer.R;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.widget.WdSwitcher;

import java.util.ArrayList;
import java.util.List;

import net.duohuo.dhroid.ioc.annotation.InjectView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 联盟商通讯录
 */

public final class ActOrgBuy extends BaseAct
{
    /** 列表 */
    @InjectView(id = R.id.asob_lv)
    private ListView lv;
    /** 总开关 */
    @InjectView(id = R.id.asob_ws)
    private WdSwitcher ws;
    /** 认证 */
    @InjectView(id = R.id.asob_wv)
    private WdVerify wv;


    /**
     * This is the same list instance the shop holds, so adapter positions match the positions that
     * the other screens receive through the intent.
     */
    private List<BeanOrgBuy> _listOrgBuy;

    private AdapterOrgBuy _adapterOrgBuy;

    private ShopBean mShop;

    public ActOrgBuy()
    {
        super();
        mShop = ShopBean.getIns();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_shop_org_buy);

        initView();
        // The entry list is cached on the shop, so returning to this screen does not request it
        // again.
        if (mShop.isOrgBuyInited()) {
            initOrgBuy();
        } else {
            rqGetList();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Results are matched by using the verification widget's view id as the request code; only
        // a successful result refreshes it.
        if (resultCode == RESULT_OK && requestCode == wv.getId()) {
            wv.notifyVerifyChanged();
        }
    }



    private void initView()
    {
        wv.initType(2);
        // The switcher reads its current state from the shop's org-buy flag and identifies itself
        // as the pay-method type with the org-buy tag; rqSuc is empty, so nothing else happens
        // after a successful toggle.
        ws.setOnSwitchListener(new WdSwitcher.OnSwitchListener() {

            @Override
            public boolean hasFunctionCur() {
                return mShop.hasFunctionOrgBuy();
            }

            @Override
            public int getFunctionType() {
                return WdSwitcher.FUNCTION_TYPE_PAY_METHOD;
            }

            @Override
            public int getTag() {
                return PayMethod.PAYMETHOD_ORG_BUY;
            }

            @Override
            public void rqSuc() {
            }

        });
    }


    /**
     * 绑定所有联盟商
     */
    private void initOrgBuy()
    {
        _listOrgBuy = mShop.getListOrgBuy();
        _adapterOrgBuy = new AdapterOrgBuy(this, this._listOrgBuy);
        lv.setAdapter(_adapterOrgBuy);
    }


    private void rqGetList() {

        NetBbg.getBbgUi(new NetBbg.GetBbg() {

            @Override
            public void response(JSONObject jo) {
                // On a failed response nothing is stored or bound, and the list stays empty.
                if (NetBbg.isSuc(jo)) {
                    JSONArray ja = BbgJSONUtil.getJSONArray(jo, "data");
                    List<BeanOrgBuy> listOrgbuy = new ArrayList<>(ja.length());
                    LogicDepartment logicDepartment = LogicDepartment.getIns();
                    List<BeanDepartment> listDepartment = logicDepartment.getListDepartment();
                    // isDid records whether the department list existed before this response; when
                    // it was null, a new list is created and registered with LogicDepartment
                    // before the loop fills it.
                    boolean isDid = true;
                    if (listDepartment == null) {
                        isDid = false;
                        listDepartment = new ArrayList<>();
                        logicDepartment.setListDepartment(listDepartment);
                    }

                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject joItem = BbgJSONUtil.getJSONObjectAt(ja, i);

                        BeanDepartment dm = logicDepartment.getDepartment(joItem, isDid);
                        listOrgbuy.add(new BeanOrgBuy(joItem, dm));
                        // Each entry's department is added to the shared department list as well
                        // as attached to the entry.
                        listDepartment.add(dm);
                    }

                    // The list is stored on the shop before initOrgBuy, which reads it back from
                    // there.
                    mShop.setListOrgBuy(listOrgbuy);
                    initOrgBuy();
                }
            }

            @Override
            public StringBuilder urlPathAndData() {
                // Builds the request path and query, appending the shop id as "sid".
                return new StringBuilder("mer/get_org_buy_list").append("?sid=").append(mShop.getId());
            }

        });


    }
}
