/*
 * Lists the workers of one entry, chosen by the position passed in the intent. A tap opens
 * ActOrder for that worker's orders, and a long press calls the worker's phone number. Workers are
 * cached on the entry; if none are cached yet, a GET request with the entry's did fetches them,
 * stores them on the entry and then binds them.
 */
package com.seldevan.mer.shop.orgBuy;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.seldevan.common.activity.BaseActLv;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.mer.hr.BeanWorker;
import com.vellerix.mer.app.MyUtils;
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
 * 联盟商通讯录技师列表(承载账单和订单)
 */

public class ActWorker extends BaseActLv {

    private ShopBean			_shop;
    private BeanOrgBuy	_orgBuy;
    private List<BeanWorker>	_listWorker;

    /**
     * Kept so that the same entry position can be forwarded to ActOrder, which looks the entry up
     * again in the shop's list.
     */
    private int _posiOrgBuy;

    private AdapterWorker	_adapterWorker;




    public ActWorker() {
        super();
        this._shop = ShopBean.getIns();
    }

    @Override
    protected void init() {

        _posiOrgBuy = this.getIntent().getIntExtra(AdapterOrgBuy.INTENT_EXTRA, 0);
        // With no extra the position defaults to 0, the first entry.
        _orgBuy = _shop.getListOrgBuy().get(_posiOrgBuy);

        initView();
    }

    private void initView() {
        wtb.setText(_orgBuy.getName());

        if (_orgBuy.isInitedWorker()) {
            initWorker();
        } else {
            rqGetWorker();
        }
    }

    private void rqGetWorker() {

        Map<String, Object> map = new HashMap<String, Object>();
        // The request sends the entry's did under "id", while the bill and order requests send its
        // sobid.
        map.put("id", _orgBuy.getDid());

        String url = MyProperUtil.getUrl(this, "get_org_buy_worker_list");
        DhNet dhNet = new DhNet(url, map);
        dhNet.doGet(new NetTask(this) {

            @Override
            public void doInUI(Response fromHttpResponse, Integer transfer) {
                // 120: worker list fetched successfully
                if (BbgJSONUtil.getInt(fromHttpResponse.jSON(), "code", 0) == 120) {
                    JSONArray ja = BbgJSONUtil.getJSONArray(fromHttpResponse.jSON(), "data");
                    List<BeanWorker> list = new ArrayList<BeanWorker>(ja.length());
                    for (int i = 0; i < ja.length(); i++) {
                        list.add(new BeanWorker(BbgJSONUtil.getJSONObjectAt(ja, i)));
                    }
                    // The list is stored on the entry before initWorker, which reads it back from
                    // there; other codes leave the list unbound.
                    _orgBuy.setListWorker(list);
                    initWorker();
                }
            }
        });

    }

    private void initWorker() {
        _listWorker = _orgBuy.getListWorker();
        _adapterWorker = new AdapterWorker(this, this._listWorker);
        lv.setAdapter(_adapterWorker);

        // Returning true consumes the long press, so the item click that opens the orders does not
        // also fire.
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int posi, long id) {
                MyUtils.call(ActWorker.this, _listWorker.get(posi).getTel());
                return true;
            }

        });
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int posi, long id) {
                // ActOrder resolves both positions against the same shared lists, so it shows this
                // exact worker only while those lists keep their order.
                Intent intent = new Intent(ActWorker.this, ActOrder.class);
                intent.putExtra(AdapterOrgBuy.INTENT_EXTRA, _posiOrgBuy);
                intent.putExtra(ActOrder.INTENT_EXTRA_POIS_WORKER, posi);
                startActivity(intent);

            }

        });

    }

}
