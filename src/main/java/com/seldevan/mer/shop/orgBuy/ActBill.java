/*
 * Shows the bill list of one entry taken from the shop's shared list, chosen by the position
 * passed in the intent. The top bar shows the entry's name. If the entry already holds its bills,
 * they are bound to the list view at once. Otherwise a GET request with the entry's sobid fetches
 * them, stores them on the entry and then binds them, so later visits to the same entry skip the
 * request.
 */
package com.seldevan.mer.shop.orgBuy;

import com.seldevan.common.activity.BaseActLv;
import com.seldevan.common.util.BbgJSONUtil;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.utils.MyProperUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;

import org.json.JSONArray;

/**
 * 联盟商通信录账单页
 */

public class ActBill extends BaseActLv {


    private ShopBean	_shop;
    private BeanOrgBuy	_orgBuy;
    private List<BeanItemBill>	_listBill;

    private AdapterBill _adapterBill;


    public ActBill() {
        super();

        // The shop object is taken here so that init can reach the shared entry list that the
        // other screens also read by position.
        _shop = ShopBean.getIns();
    }



    @Override
    protected void init() {
        // The extra is a position into the shop's entry list, set by the screen that starts this
        // one; with no extra, position 0 is used.
        _orgBuy = _shop.getListOrgBuy().get(this.getIntent().getIntExtra(AdapterOrgBuy.INTENT_EXTRA, 0));
        initView();
    }

    private void initView() {
        wtb.setText(_orgBuy.getName());
        // The bills are cached on the shared entry, so only the first visit goes to the network.
        if (_orgBuy.isInitedBill()) {
            initBill();
        } else {
            rqGetBill();
        }
    }


    private void initBill() {
        // The adapter is given the entry's own list, so it shows exactly what is stored on the
        // entry.
        _listBill = _orgBuy.getListBill();
        _adapterBill = new AdapterBill(this, _listBill);
        lv.setAdapter(_adapterBill);
    }

    private void rqGetBill() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("sobid", _orgBuy.getSobid());

        String url = MyProperUtil.getUrl(this, "get_org_buy_bill");
        DhNet dhNet = new DhNet(url, map);
        dhNet.doGet(new NetTask(this) {

            @Override
            public void doInUI(Response fromHttpResponse, Integer transfer) {
                // 638: bill list fetched successfully
                if (BbgJSONUtil.getInt(fromHttpResponse.jSON(), "code", 0) == 638) {
                    // Any other code leaves the list view without an adapter; nothing is shown and
                    // no message is given.
                    JSONArray ja = BbgJSONUtil.getJSONArray(fromHttpResponse.jSON(), "data");
                    List<BeanItemBill> list = new ArrayList<BeanItemBill>(ja.length());
                    for (int i = 0; i < ja.length(); i++) {
                        list.add(new BeanItemBill(BbgJSONUtil.getJSONObjectAt(ja, i)));
                    }
                    // This store must come before initBill, because initBill reads the list back
                    // from the entry rather than using the local list.
                    _orgBuy.setListBill(list);
                    initBill();
                }
            }
        });

    }
}
