/*
 * An Android screen where a shop operator picks beverage goods by category for one customer, keeps
 * a running unit count and price total, and submits the selection as an order. Static fields keep
 * the supplier, customer and an orders map alive across instances, so setCustomer must run before
 * the activity starts. On first creation the supplier is built from the current shop and its
 * detail is fetched from the server. Later creations redraw from the cached supplier and recount
 * totals. Quantity changes flow from the goods adapters through one listener into the totals and
 * the cart list.
 */
package com.seldevan.supply.buy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.LongSparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.certificate.ActCertificate;
import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.NetBbg;
import com.seldevan.common.widget.DialogProgressBbg;
import com.seldevan.common.widget.WdTel;
import com.seldevan.common.widget.WdTopBar;
import com.seldevan.supply.ActStatSupplyCustomer;
import com.seldevan.supply.AdapterOrderSupply;
import com.seldevan.supply.SupplyOrderWsDO;
import com.seldevan.supply.basic.CustomerDO;
import com.seldevan.ws.basic.goods.ActSupplyBasicGoods;
import com.seldevan.ws.basic.order.LogicWsOrder;
import com.seldevan.ws.basic.order.WsBasicOgDO;
import com.seldevan.ws.basic.order.WsBasicOrderDO;
import com.vellerix.mer.R;
import com.vellerix.mer.app.AppContext;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.ioc.annotation.InjectView;

import org.json.JSONObject;

/**
 * 饮品服务 - 点菜
 */
public final class ActBuyBeverageCustomer extends BaseAct implements AdaCWsBasic.IOwner {

    /**
     * Request code for the goods editor; an OK result for it redraws both the category goods list
     * and the cart list.
     */
    private final int RQ_CODE_GOODS = 9;

    /**
     * Static so the loaded catalogue, quantities and cart survive into the next instance; null
     * means no detail has been requested yet, which selects the first-start branch in onCreate.
     */
    private static BeanSupplier _supplier;

    /**
     * Read in onCreate without a null check, so it must be set through setCustomer before the
     * activity is launched.
     */
    private static CustomerDO _customer;

    /**
     * Created together with the supplier on the first start and keyed by customer id.
     */
    private static LongSparseArray<List<SupplyOrderWsDO>> _mapOrders;

    private AdaCWsBasic _adaC;

    /**
     * Both adapters get the same add/subtract listener, so a change made in either the category
     * list or the cart updates the same totals.
     */
    private AdapterSupplyGoodsWsBasic _adapterGoods, _adapterGoodsCart;

    private AdapterOrderSupply _adapterOrder;
    /**
     * _goodses is a working list refilled on each category switch; _goodsesCart is the supplier's
     * own cart list, so its contents persist with the static supplier.
     */
    private List<BeanSupplyGoodsWsBasic> _goodses, _goodsesCart;

    @InjectView(id = R.id.saw_wtb)
    private WdTopBar wtb;

    @InjectView(id = R.id.saw_wt)
    private WdTel wt;

    @InjectView(id = R.id.saw_tv_cer, click = "onClickCallback")
    private TextView tvCer;

    @InjectView(id = R.id.saw_tv_liaison)
    private TextView tvLiaison;

    @InjectView(id = R.id.saw_lv_cata)
    private ListView lvCata;

    @InjectView(id = R.id.saw_lv_goods)
    private ListView lvGoods;

    @InjectView(id = R.id.saw_lv_orders)
    private ListView lvOrders;

    @InjectView(id = R.id.saw_line_order_bottom)
    private View lineOrderBottom;

    @InjectView(id = R.id.saw_v_bottom, click = "onClickCallback")
    private View vTotal;

    @InjectView(id = R.id.saw_tv_account)
    private TextView tvAccount;

    @InjectView(id = R.id.saw_tv_total)
    private TextView tvTotal;

    @InjectView(id = R.id.saw_tv_commit, click = "onClickCallback")
    private TextView tvCommit;

    @InjectView(id = R.id.saw_tv_num)
    private TextView tvNum;

    @InjectView(id = R.id.saw_bg_cart, click = "onClickCallback")
    private View vBgCart;

    @InjectView(id = R.id.saw_v_cart)
    private View vCart;

    @InjectView(id = R.id.saw_lv_cart)
    private ListView lvCart;

    @InjectView(id = R.id.saw_tv_clear, click = "onClickCallback")
    private TextView tvClearCart;

    /**
     * _num counts units and _total sums price times units; two units at 350 plus one at 500 give
     * _num 3 and _total 1200.
     */
    private int _total, _num;
    private BeanCataWsBasic[] _catas;


    static void setCustomer(CustomerDO customer) {
        _customer = customer;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.supplier_act_wholesale);

        // Captured so the statistics listener keeps this customer even if the static field is
        // replaced later.
        final CustomerDO customer = _customer;
        wtb.setText(customer.getName());
        wt.setText(customer.getTel());
        wtb.setTextRight(R.string.statistics, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActBuyBeverageCustomer.this,
                        ActStatSupplyCustomer.class);
                // The customer goes to the statistics screen both as an id extra and through its
                // static setter.
                intent.putExtra(ActStatSupplyCustomer.INTENT_ID, customer.getId());
                ActStatSupplyCustomer.setCustomer(customer);
                startActivity(intent);
            }
        });

        // Cached path: showDetail must run first because showTotalInit iterates the _catas it
        // assigns, and the totals are recounted since a new instance starts with zero.
        if (_supplier != null) {
            showDetail(_supplier);
            showTotalInit();

            if (_mapOrders.get(_customer.getId()) != null) {
                showOrders();
            }
        } else {
            // First start: the supplier takes the current shop's id, name and type, and the screen
            // is filled only when the detail request answers.
            final ShopBean shop = ShopBean.getIns();
            _supplier = new BeanSupplier(shop.getId(), shop.getName(), shop.getType());
            _mapOrders = new LongSparseArray<>();
            rqSupplier(_supplier);
        }
    }

    private long _startTime;
    {
        // Instance initializer, so the time is taken when the instance is constructed, before
        // onCreate.
        _startTime = System.currentTimeMillis();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The app restarts if this instance returns to the foreground more than 23,200,000 ms
        // (about 6.4 hours) after it was created.
        if (System.currentTimeMillis() - _startTime > 23200000) {
            MyUtils.restart(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only OK results cause a redraw; the lists are simply redrawn from whatever state their
        // goods objects now hold.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1:
                    _adapterOrder.notifyDataSetChanged();
                    break;
                case RQ_CODE_GOODS://编辑商品
                    _adapterGoods.notifyDataSetChanged();
                    _adapterGoodsCart.notifyDataSetChanged();
                    break;
            }
        }
    }

    private void rqSupplier(final BeanSupplier supplier) {
        final DialogProgressBbg dg = new DialogProgressBbg(this, R.string.loading);
        // The progress dialog is dismissed only inside the response callback, after the detail has
        // been stored and shown.
        NetBbg.getBbgUi(new NetBbg.GetBbg() {
            @Override
            public void response(JSONObject jo) {
                supplier.setDetail(jo);
                showDetail(supplier);
                dg.dismiss();
            }

            @Override
            public StringBuilder urlPathAndData() {
                // For supplier id 12, type 2 and customer id 7 this builds
                // "supply/getWx?id=12&st=2&did=7"; the did part is left out when no customer is
                // set.
                final StringBuilder sb = new StringBuilder("supply/getWx").append("?id=")
                        .append(supplier.getId())
                        .append("&st=").append(supplier.getType());

                if (_customer != null) {
                    sb.append("&did=").append(_customer.getId());
                }

                return sb;
            }
        });
    }

    /**
     * The certificate link is hidden and the totals redrawn whatever happens, but the adapters are
     * built only when the supplier has a catalogue.
     */
    private void showDetail(BeanSupplier supplier) {
        tvCer.setVisibility(View.GONE);

        BeanCataWsBasic[] catas = supplier.getCatas();
        _catas = catas;
        if (catas != null) {
            _adaC = new AdaCWsBasic(ActBuyBeverageCustomer.this, this, catas);
            lvCata.setAdapter(_adaC);

            AdapterSupplyGoodsWsBasic.AddSubListener listener = new AdapterSupplyGoodsWsBasic.AddSubListener() {
                @Override
                public void notify(BeanSupplyGoodsWsBasic goods, int numChanged) {
                    // numChanged is a signed delta, so adding one unit at price 300 raises _num by
                    // 1 and _total by 300, and removing it lowers both.
                    _num += numChanged;
                    _total += goods.getPrice() * numChanged;
                    showTotal();

                    // A new quantity equal to the delta means the goods went from zero to positive
                    // (0 plus 1 gives 1), so it joins the cart; a quantity of zero means it left.
                    if (goods.getNum() == numChanged) {//++
                        _goodsesCart.add(goods);
                        _adapterGoodsCart.notifyDataSetChanged();
                    } else if (goods.getNum() == 0) {//--
                        _goodsesCart.remove(goods);
                        _adapterGoodsCart.notifyDataSetChanged();
                    }

                    // Category rows are redrawn after every quantity change.
                    _adaC.notifyDataSetChanged();
                }
            };
            _goodses = new ArrayList<>();
            _adapterGoods = new AdapterSupplyGoodsWsBasic(ActBuyBeverageCustomer.this,
                    _goodses, listener);
            lvGoods.setAdapter(_adapterGoods);
            int len = catas.length;
            // Preselects the first category that has goods; if every category is empty, none is
            // selected and the goods list stays empty.
            for (int i = 0; i < len; ++i) {
                if (catas[i].getGoodses().size() > 0) {
                    _adaC.setItemSelected(i);
                    break;
                }
            }

            // The cart adapter wraps the supplier's own list, so a recreated activity shows the
            // same cart.
            _goodsesCart = supplier.getCart();
            _adapterGoodsCart = new AdapterSupplyGoodsWsBasic(ActBuyBeverageCustomer.this,
                    _goodsesCart, listener);
            lvCart.setAdapter(_adapterGoodsCart);

            lvGoods.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position,
                                        long id) {
                    // The editor receives the supplier, the currently checked category and the
                    // tapped goods through a static setter before it is started for a result.
                    ActSupplyBasicGoods.setGoods(_supplier,
                            _catas[_adaC.getPosiChecked()], _goodses.get(position));
                    startActivityForResult(new Intent(ActBuyBeverageCustomer.this,
                            ActSupplyBasicGoods.class), RQ_CODE_GOODS);
                }
            });
        }

        showTotal();
    }

    /**
     * Recounts from scratch over every goods in every category: goods at price 300 with 2 units
     * plus one with 0 units give num 2 and total 600.
     */
    private void showTotalInit() {
        BeanCataWsBasic[] catas = _catas;
        int total = 0, num = 0;
        for (final BeanCataWsBasic cata : catas) {
            List<BeanSupplyGoodsWsBasic> goodses = cata.getGoodses();
            int lenj = goodses.size();
            for (int j = 0; j < lenj; ++j) {
                BeanSupplyGoodsWsBasic goods = goodses.get(j);
                if (goods.getNum() > 0) {
                    num += goods.getNum();
                    total += goods.getNum() * goods.getPrice();
                }
            }
        }
        _total = total;
        _num = num;
        showTotal();
    }

    private void showOrders() {

    }



    /**
     * Callback from the category adapter; goods are copied into the working list, so clearing it
     * never empties the category's own list.
     */
    @Override
    public void setSelectedCata(int posi) {
        _goodses.clear();

        BeanCataWsBasic cata = _catas[posi];
        List<BeanSupplyGoodsWsBasic> goodsesCur = cata.getGoodses();
        if (goodsesCur != null && goodsesCur.size() > 0) {
            _goodses.addAll(goodsesCur);
        }

        _adapterGoods.notifyDataSetChanged();
    }


    /**
     * Bound through the click attribute of the injected views; each case matches one of those view
     * ids.
     */
    public void onClickCallback(View v) {
        switch (v.getId()) {
            case R.id.saw_v_bottom: {
                hideOrShowCart();
                break;
            }
            case R.id.saw_tv_commit: {
                clickAddOrder();
                break;
            }
            case R.id.saw_tv_cer:
                Intent intent = new Intent(this, ActCertificate.class);
                // Forwards the int extra "A" from this activity's own intent, defaulting to 0.
                intent.putExtra("A", getIntent().getIntExtra("A", 0));
                startActivity(intent);
                break;
            case R.id.saw_bg_cart: { //关闭购物车
                hideCart();
                break;
            }
            case R.id.saw_tv_clear: { //清空已选
                showDialogClearCart();
                break;
            }
        }
    }

    /**
     * The main list is redrawn on close because quantities may have changed inside the cart.
     */
    private void hideCart() {
        vCart.setVisibility(View.GONE);
        _adapterGoods.notifyDataSetChanged();
    }

    private void hideOrShowCart() {
        if (vCart.getVisibility() == View.VISIBLE) {
            hideCart();
        } else {
            vCart.setVisibility(View.VISIBLE);
            _adapterGoodsCart.notifyDataSetChanged();
        }
    }

    private void showDialogClearCart() {
        new AlertDialog.Builder(this).setTitle(R.string.dialog_alert)
                .setMessage(R.string.clear_cart_dm)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Quantities must be reset before the cart list is cleared, because
                        // clearCart walks that list to find the goods to reset.
                        clearCart();

                        _num = 0;
                        _total = 0;
                        _goodsesCart.clear();
                        _adapterGoods.notifyDataSetChanged();
                        _adaC.notifyDataSetChanged();
                        hideCart();
                        showTotal();
                    }
                })
                .create().show();
    }

    /**
     * Resets each goods in the cart but leaves the list itself for the caller to clear.
     */
    private void clearCart() {
        List<BeanSupplyGoodsWsBasic> goodsesCart = _goodsesCart;
        int len = goodsesCart.size();
        for (int i = 0; i < len; ++i) {
            goodsesCart.get(i).reset();
        }
    }

    private void showTotal() {
        tvNum.setText(Integer.toString(_num));
        tvTotal.setText(MyUtils.getMoneyWithLabel(_total));

        // The clear button shows only while at least one unit is chosen.
        tvClearCart.setVisibility(_num > 0 ? View.VISIBLE : View.GONE);
    }

    private void clickAddOrder() {
        // With no units chosen only a toast is shown; otherwise the order is sent only after the
        // user confirms.
        if (_num < 1) {
            toast(R.string.abuy_t_no_goods);
        } else {
            new AlertDialog.Builder(this).setTitle(R.string.dialog_alert)
                    .setMessage("您是否确认提交订单？")
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            rqAddOrder();
                        }
                    })
                    .create().show();
        }
    }

    private void rqAddOrder() {
        final DialogProgressBbg dialog = new DialogProgressBbg(this, R.string.requesting);

        // The body carries the customer as did, the supplier as fk and st, the operator's uid,
        // name and tel, the total, payMethod 1, scene 3 as a short, plus terminal and host ids.
        final Map<String, Object> rqMap = new HashMap<>();
        final ShopBean shop = ShopBean.getIns();
        rqMap.put("did", _customer.getId());
        rqMap.put("fk", _supplier.getId());
        rqMap.put("st", _supplier.getType());
        rqMap.put("uid", shop.getUid());
        rqMap.put("uname", shop.getMyName());
        rqMap.put("tel", shop.getMyTel());
        rqMap.put("total", _total);
        rqMap.put("payMethod", 1);
        rqMap.put("term", AppContext.utils.getTerm());
        rqMap.put("scene", (short) 3);
        rqMap.put("host", AppContext.utils.getHostId());
        final BeanCataWsBasic[] catas = _catas;
        final int len = catas.length;

        // Sized by the number of categories, which is only an initial capacity.
        final List<Map<String, Object>> rqOgs = new ArrayList<>(len);
        rqMap.put("ogs", rqOgs);
        // One entry per selected goods item.
        final List<WsBasicOgDO> ogList = new ArrayList<>(len);

        // Every goods with a positive quantity in any category goes into the order, not just the
        // cart list; a goods with id 5, 2 units and numBase 0 becomes {gid 5, num 2, norms}.
        for (int i = 0; i < len; ++i) {
            List<BeanSupplyGoodsWsBasic> goodses = catas[i].getGoodses();
            int lenj = goodses.size();
            for (int j = 0; j < lenj; ++j) {
                BeanSupplyGoodsWsBasic goods = goodses.get(j);
                if (goods.getNum() > 0) {
                    Map<String, Object> mapOg = new HashMap<>(2);
                    mapOg.put("gid", goods.getId());
                    mapOg.put("num", goods.getNum());
                    if (goods.getNumBase() > 0) {
                        mapOg.put("numBase", goods.getNumBase());
                    }
                    mapOg.put("norms", goods.getNorms());
                    rqOgs.add(mapOg);
                    ogList.add(new WsBasicOgDO(goods));
                }
            }
        }
        // One snapshot of the selected lines is shared by the success handler and the append flow.
        final WsBasicOgDO[] ogs = ogList.toArray(new WsBasicOgDO[0]);

        NetBbg.postBbgUi(new NetBbg.PostBbg() {
            @Override
            public void response(JSONObject jo) {
                // On success the order is recorded locally with the server's id and sn, each 0 if
                // missing, and the total is handed back as the result code.
                if (NetBbg.isSuc(jo)) {
                    LogicWsOrder.getInsAccept().addOrderFromBeverage(new WsBasicOrderDO(_customer,
                            BbgJSONUtil.getLong(jo, "id", 0), BbgJSONUtil.getInt(jo, "sn", 0),
                            _total, ogs));

                    setResult(_total);
                    showDialogAddSuc(R.string.dm_add_order_suc);
                    // This runs after finish has been requested, clearing the static cart so the
                    // next instance starts empty.
                    clearCart();
                    _goodsesCart.clear();
                } else {
                    int code = BbgJSONUtil.getInt(jo, "code", 0);
                    switch (code) {
                        case 950://订单已存在,询问是否追加OGS
                            // The reply's data field holds the existing order's id, 0 if absent,
                            // and the same lines are offered for appending.
                            showDialogAddSameMeal(BbgJSONUtil.getLong(jo, "data", 0), rqOgs, ogs);
                            break;
                        default:
                            Toast.makeText(ActBuyBeverageCustomer.this, BbgJSONUtil.getString(jo,
                                    "msg"), Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
                // The progress dialog is dismissed on both success and failure.
                dialog.dismiss();
            }

            @Override
            public String urlPath() {
                return "supply/addOrderNew";
            }

            @Override
            public Map<String, Object> request() {
                return rqMap;
            }
        });
    }


    //追加订单流程
    private void showDialogAddSameMeal(final long oid, final List<Map<String, Object>> rqOgs,
                                       final WsBasicOgDO[] ogs) {
        // Only the confirm button sends the append request; cancel leaves the selection untouched.
        new AlertDialog.Builder(this).setTitle(R.string.dialog_alert).setMessage("该餐次已下单，不能重复下单，"
                + "但是可以追加商品，您是否需要追加本次选中的商品呢？")
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton("追加商品", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        rqAddOgs(oid, rqOgs, ogs);
                    }
                })
                .create().show();
    }

    //追加订单流程
    private void rqAddOgs(final long oid, final List<Map<String, Object>> rqOgs,
                          final WsBasicOgDO[] ogs) {
        // No progress dialog is shown for this request; failures surface only as a toast with the
        // server's msg.
        NetBbg.postBbgUi(new NetBbg.PostBbg() {
            @Override
            public void response(JSONObject jo) {
                if (NetBbg.isSuc(jo)) {
                    // The local orders list is updated before the success message finishes the
                    // activity.
                    addToOrder(oid, ogs);
                    showDialogAddSuc(R.string.dm_add_ogs_suc);
                } else {
                    Toast.makeText(ActBuyBeverageCustomer.this, BbgJSONUtil.getString(jo,
                            "msg"), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public String urlPath() {
                return "ck/addOgs";
            }

            @Override
            public Map<String, Object> request() {
                Map<String, Object> rqMap = new HashMap<>();
                rqMap.put("id", oid);
                rqMap.put("ogs", rqOgs);
                // totalChanged is the current _total, read when request() builds the body.
                rqMap.put("totalChanged", _total);
                rqMap.put("editor", ShopBean.getIns().getUid());
                return rqMap;
            }

            // Does nothing without an order adapter; otherwise it scans the supplier's orders and
            // redraws the list when one has the appended order's id.
            private void addToOrder(long oid, WsBasicOgDO[] ogs) {
                if (_adapterOrder == null) {
                    return;
                }
                List<SupplyOrderWsDO> orders = _supplier.getOrders();
                SupplyOrderWsDO orderDO;
                int len = orders.size();
                for (int i = 0; i < len; ++i) {
                    orderDO = orders.get(i);
                    if (orderDO.getId() == oid) {
                        _adapterOrder.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    /**
     * The toast is shown and the activity finishes, but callers keep running their remaining
     * statements after this returns.
     */
    private void showDialogAddSuc(int msgid) {
        toast(msgid);
        finish();
    }

}
