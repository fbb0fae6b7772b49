/*
 * Shows the goods on one shelf of one warehouse and lets the user check each item against real
 * stock before sending the result to the server. The warehouse and shelf are picked by two intent
 * positions into the warehouse list held by LogicShelves. AdaShelvesGoods records each item's
 * change as an operation code and a change text. If the shelf has no goods list yet, onCreate
 * loads the goods catalogue and then the shelf stock before binding the adapter. Committing groups
 * the edited items into set, move and delete lists, posts them once, then updates the local
 * shelves and closes the page.
 */
package com.seldevan.mer.goods.shelves;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.NetBbg;
import com.seldevan.common.widget.WdTopBar;
import com.seldevan.mer.goods.BeanCata;
import com.seldevan.mer.goods.BeanGoods;
import com.seldevan.mer.goods.LogicGoods;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.ioc.annotation.InjectView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 展示某个货架上所有商品的页面
 */
public final class ActShelvesGoods extends BaseAct {
    /**
     * Intent extra keys: A carries the warehouse position and B the shelf position within that
     * warehouse, both defaulting to 0 when absent.
     */
    static final String INTENT_WAREHOUSE = "A";
    static final String INTENT_SHELVES = "B";

    private ShelvesDO _shelvesDO;
    /**
     * Goods of the current shelf, null until loaded, which onBackPressed and clickCommit check
     * before use.
     */
    private List<ShelvesGoodsDO> _goodses;
    private LogicShelves _logic = LogicShelves.getIns();

    @InjectView(id = R.id.gsag_wtb)
    private WdTopBar wtb;

    @InjectView(id = R.id.gsag_lv)
    private ListView lvGoods;

    @InjectView(id = R.id.gsag_bt_add_goods, click = "onClickCallback")
    private Button btAddGoods;

    @InjectView(id = R.id.gsag_bt_commit, click = "onClickCallback")
    private Button btCommit;

    private AdaShelvesGoods _adaShelvesGoods;
    /**
     * Warehouse position from the intent, passed to the adapter so its dialog can tell whether the
     * user chose another warehouse.
     */
    private int _posiWareHouse;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.goods_shelves_act_goods);

        // Both positions index lists held by LogicShelves, so those lists must already be loaded
        // and the positions in range when this page starts.
        _posiWareHouse = getIntent().getIntExtra(INTENT_WAREHOUSE, 0);
        WareHouseDO warehouseDO = _logic.getListWareHouse().get(_posiWareHouse);
        ShelvesDO shelvesDO = warehouseDO.getListShelves().get
                (getIntent().getIntExtra(INTENT_SHELVES, 0));
        _shelvesDO = shelvesDO;

        // The title is the warehouse name plus row-column when the shelf's row is above 0, e.g.
        // name "Main" with row 2 and column 3 gives "Main2-3"; otherwise it is the name alone.
        StringBuilder sbTitle = new StringBuilder(warehouseDO.getName());
        if (shelvesDO.getRow() > 0) {
            sbTitle.append(shelvesDO.getRow()).append("-").append(shelvesDO.getColumn());
        }
        wtb.setText(sbTitle);

        _goodses = shelvesDO.getGoodses();
        // A null list means this shelf was never fetched, so the server is asked; otherwise the
        // cached list is shown.
        if (shelvesDO.getGoodses() == null) {
            rqGetStock(shelvesDO);
        } else {
            showGoodses();
        }
    }

    /**
     * Loads the goods catalogue through LogicGoods.initData first, because each stock row only
     * carries a goods id (gid) that must be matched to a local BeanGoods.
     */
    private void rqGetStock(final ShelvesDO shelvesDO) {
        final LogicGoods logicGoods = LogicGoods.getIns();
        logicGoods.initData(this, new LogicGoods.CallbackGetAll() {
            @Override
            public void suc(List<BeanCata> listBeanCata) {
                NetBbg.getBbgUi(new NetBbg.GetBbg() {
                    @Override
                    public StringBuilder urlPathAndData() {
                        return new StringBuilder("wholesale/getShelvesStock")
                                .append("?fk=").append(shelvesDO.getId());
                    }

                    @Override
                    public void response(JSONObject jo) {
                        if (NetBbg.isSuc(jo)) {
                            final JSONArray jaGoods = BbgJSONUtil.getJSONArray(jo, "data");
                            final int len = jaGoods.length();
                            // initGoodses gives the shelf a new list for len items, which the loop
                            // fills through addToList.
                            _goodses = shelvesDO.initGoodses(len);

                            for (int i = 0; i < len; i++) {
                                JSONObject joItem = BbgJSONUtil.getJSONObjectAt(jaGoods, i);
                                BeanGoods goods = logicGoods.getGoods(BbgJSONUtil.getLong(joItem, "gid", 0L));
                                if (goods == null) {
                                    // 本地没有该商品时，重新获取全部商品后从当前位置继续处理
                                    final int index = i;
                                    // The callback resumes at index, so rows 0 to index-1 that
                                    // were already added are not added twice, and showGoodses runs
                                    // once, after the refresh.
                                    logicGoods.rqGetAllGoodsShop(ActShelvesGoods.this, new LogicGoods.CallbackGetAll() {
                                        @Override
                                        public void suc(List<BeanCata> listBeanCata) {
                                            for (int i = index; i < len; i++) {
                                                JSONObject joItem = BbgJSONUtil.getJSONObjectAt(jaGoods, i);
                                                // Rows from index on are looked up again in the
                                                // refreshed catalogue, with no second refresh.
                                                BeanGoods goods = logicGoods.getGoods(BbgJSONUtil.getLong(joItem, "gid", 0L));
                                                shelvesDO.addToList(new ShelvesGoodsDO(goods, joItem));
                                            }

                                            showGoodses();
                                        }
                                    });
                                    // Leaves the outer loop so the remaining rows are handled only
                                    // by the callback above.
                                    return;
                                }
                                shelvesDO.addToList(new ShelvesGoodsDO(goods, joItem));
                            }

                            showGoodses();
                        }
                    }
                });
            }
        });
    }

    /**
     * The adapter and the back button are bound only when the list has items; an empty shelf
     * leaves the list view without an adapter.
     */
    private void showGoodses() {
        if (!_goodses.isEmpty()) {
            _adaShelvesGoods = new AdaShelvesGoods(this, _posiWareHouse, _shelvesDO);
            lvGoods.setAdapter(_adaShelvesGoods);

            // 返回监听事件，在初始化的时候一定要来进行监听
            wtb.setOnClickListenerBack(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
    }

    public void onClickCallback(View v) {
        switch (v.getId()) {
            case R.id.gsag_bt_add_goods: // 添加商品
                showDialogAddGoods();
                break;
            case R.id.gsag_bt_commit: // 提交
                clickCommit();
                break;
            default:
                break;
        }
    }

    /**
     * Adding goods is not offered here; the dialog's positive button only places a call through
     * MyUtils.call.
     */
    private void showDialogAddGoods() {
        new AlertDialog.Builder(this).setTitle(R.string.dialog_alert).
                setMessage("暂未开通添加商品功能，如有需要，请联系示例商城开通")
                .setNegativeButton(R.string.cancel, null).
                setPositiveButton(R.string.lg_dbt_bbg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MyUtils.call(ActShelvesGoods.this, "13000000000");
                    }
                }).create().show();
    }

    @Override
    public void onBackPressed() {
        // If any item's isChecked() is true, leaving asks first. Commit sends the checks, the
        // negative button only closes the dialog so the user stays, and the neutral button
        // finishes without sending. With no such item, or a null list, back works normally.
        List<ShelvesGoodsDO> goodses = _goodses;
        final int len = goodses == null ? 0 : goodses.size();
        for (int i = 0; i < len; i++) {
            if (goodses.get(i).isChecked()) {
                new AlertDialog.Builder(this).setTitle(R.string.dialog_alert).
                        setMessage(R.string.asg_dm_back).
                        setPositiveButton(R.string.commit, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                clickCommit();
                            }
                        }).
                        setNegativeButton(R.string.asg_dbt_check, null).
                        setNeutralButton(R.string.back_confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).create().show();
                // Return after the first match so only one dialog is shown.
                return;
            }
        }
        super.onBackPressed();
    }

    /**
     * Builds one checkStock request from the items' operation codes: 4 delete, 8 stock change, 16
     * location move, 24 both. Items with no change text are left out, and any item for which
     * unChecked() is true stops the whole commit with a toast.
     */
    private void clickCommit() {
        List<ShelvesGoodsDO> goodses = _goodses;
        if (goodses == null) {
            return;
        }
        List<Map<String, Object>> rqListAdd = new ArrayList<Map<String, Object>>();
        List<Map<String, Object>> rqListSet = new ArrayList<Map<String, Object>>();
        List<Map<String, Object>> rqListMove = new ArrayList<Map<String, Object>>();
        List<Map<String, Object>> rqListDel = new ArrayList<Map<String, Object>>();

        int len = goodses.size();
        for (int i = 0; i < len; i++) {
            ShelvesGoodsDO goods = goodses.get(i);
            if (goods.unChecked()) {
                toast(R.string.asg_t_has_unchecked);
                return;
            }
            if (goods.getCont() == null) {
                continue;
            }

            Map<String, Object> map = new HashMap<String, Object>();
            if (goods.getRemark().length() > 0) {
                map.put("remark", goods.getRemark());
            }
            switch (goods.getOpt()) {
                case 4:
                    map.put("id", goods.getId());
                    rqListDel.add(map);
                    break;
                case 8:
                    map.put("sgid", goods.getId());
                    map.put("stockPre", goods.getStock());
                    map.put("stockNew", goods.getStockNew());
                    rqListSet.add(map);
                    break;
                // 24 is 8|16, so the item gets a stock entry in set and, through case 16, a move
                // entry as well.
                case 24:
                    // mapSet is kept apart from map because map goes into the move list below with
                    // different keys.
                    Map<String, Object> mapSet = new HashMap<String, Object>();
                    if (goods.getRemark().length() > 0) {
                    	mapSet.put("remark", goods.getRemark());
                    }
                    // 移动位置中的货架有库存变化
                    mapSet.put("sgid", goods.getId());
                    mapSet.put("stockPre", goods.getStock());
                    mapSet.put("stockNew", goods.getStockNew());
                    rqListSet.add(mapSet);
                    // 没有break，继续运行下面的代码
                case 16:
                    map.put("sgid", goods.getId());
                    map.put("shidNew", goods.getShelvesNew().getId());
                    map.put("detailPre", goods.getDetail());
                    map.put("detailNew", goods.getDetailNew());
                    rqListMove.add(map);
                    break;
                default:
                    break;
            }
        }

        // Seven keys: shop id, shelf id, warehouse id and the four operation lists.
        final Map<String, Object> rqMap = new HashMap<String, Object>(7);
        rqMap.put("sid", ShopBean.getIns().getId());
        rqMap.put("shid", _shelvesDO.getId());
        rqMap.put("wid", ShopBean.getIns().getWid());
        rqMap.put("add", rqListAdd);
        rqMap.put("set", rqListSet);
        rqMap.put("move", rqListMove);
        rqMap.put("del", rqListDel);
        NetBbg.postBbgUi(new NetBbg.PostBbg() {
            @Override
            public String urlPath() {
                return "wholesale/checkStock";
            }

            @Override
            public Map<String, Object> request() {
                return rqMap;
            }

            @Override
            public void response(JSONObject jo) {
                // After success the local model is brought in line, so reopening a shelf shows the
                // new state without another fetch.
                if (NetBbg.isSuc(jo)) {
                    List<ShelvesGoodsDO> goodses = _goodses;
                    int len = goodses.size();
                    for (int i = 0; i < len; i++) {
                        ShelvesGoodsDO goods = goodses.get(i);
                        switch (goods.getOpt()) {
                            case 4:
                                // After a deleted item is removed, i and len step back so the item
                                // that moves into slot i is still visited and the loop stays
                                // within the shorter list.
                                _shelvesDO.getGoodses().remove(i);
                                i--;
                                len--;
                                break;
                            case 16:
                            case 24:
                                ShelvesDO shelvesNew = goods.getShelvesNew();
                                // A move within the same shelf keeps the item here. A move
                                // elsewhere takes it off this shelf and adds it to the target only
                                // if that shelf's goods are loaded; an unloaded shelf is fetched
                                // when opened, as onCreate does for a null list.
                                if (_shelvesDO != shelvesNew) {
                                    _shelvesDO.getGoodses().remove(i);
                                    i--;
                                    len--;
                                    if (shelvesNew.getGoodses() != null) {
                                        shelvesNew.addToList(goods);
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        // rqSuc runs for every item visited, including the ones just removed.
                        goods.rqSuc();
                    }

                    showDialogCheckSuc();
                }
            }
        });
    }

    /**
     * Success dialog; confirming it closes the page.
     */
    private void showDialogCheckSuc() {
        new AlertDialog.Builder(this).setTitle(R.string.dialog_alert).
                setMessage(R.string.asg_dm_check_suc).
                setPositiveButton(R.string.known, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).create().show();
    }
}
