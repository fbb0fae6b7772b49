/*
 * Shows one wholesale order's details and lets the seller advance or cancel it, attach or delete
 * pictures, print it, or open a replenish request. Callers pick the order first through a static
 * setOrderCur overload. That overload caches the order by id in a static map and sets the static
 * current order, shop and list-notify flag, which onCreate then reads. onCreate fills the header
 * fields, then renders the full detail directly or fetches it from the server first. Status
 * changes go through NetUtil with a callback that posts its result to a Handler, which finishes
 * the screen on success or shows a dialog on network error or failure.
 */
package com.seldevan.ws.basic.order;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.pic.ActPicCheck;
import com.seldevan.common.pic.AdapterPicPub;
import com.seldevan.common.pic.WdPicPreview;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.CallbackBbg;
import com.seldevan.common.util.NetBbg;
import com.seldevan.common.util.PermissionsBbg;
import com.seldevan.common.widget.DialogProgressBbg;
import com.seldevan.common.widget.WdTel;
import com.seldevan.common.widget.WdTopBar;
import com.seldevan.cons.OrderStatusNew;
import com.seldevan.mer.order.AdapterSub;
import com.seldevan.supply.SupplyOrderDO;
import com.seldevan.supply.SupplyOrderWsDO;
import com.seldevan.supply.basic.CustomerDO;
import com.seldevan.supply.stock.GoodsReplenishDO;
import com.seldevan.supply.stock.LogicReplenish;
import com.vellerix.mer.R;
import com.vellerix.mer.app.AppContext;
import com.vellerix.mer.app.ISupplier;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.device.UsbUtil;
import com.vellerix.mer.device.printer.ActPrinter;
import com.vellerix.mer.device.printer.PrintCont;
import com.vellerix.mer.utils.MapUtil;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.ioc.annotation.InjectView;

import org.json.JSONObject;

/**
 * Implementing OrderStatusNew lets the ORDER_STATUS_* constants be used unqualified in the
 * switches below.
 */
public final class ActOrderDetail extends BaseAct implements OrderStatusNew {
    @InjectView(id = R.id.woad_wtb)
    private WdTopBar _wtb;
    @InjectView(id = R.id.woad_wt_buyer)
    private WdTel wtBuyer;
    @InjectView(id = R.id.woad_tv_addr)
    private TextView tvAddr;//收货地址
    @InjectView(id = R.id.woad_liaison)
    private TextView tvLiaison;//客户联系人及电话;
    @InjectView(id = R.id.woad_name_buyer)
    private TextView tvNameBuyer;//买家名称
    @InjectView(id = R.id.woad_tv_time)
    private TextView tvTime;//下单时间
    @InjectView(id = R.id.woad_tv_sn)
    private TextView tvSn;//订单号

    @InjectView(id = R.id.woad_lv_goods)
    private ListView lvGoods;//商品
    @InjectView(id = R.id.woad_lv_sub)
    private ListView lvSub;

    @InjectView(id = R.id.woad_wpp)
    private WdPicPreview wpp;
    @InjectView(id = R.id.woad_gv_pics)
    private GridView gvPics;

    private AdapterPicPub _adapterPic;
    private DialogAddPics _dgAddPics;

    @InjectView(id = R.id.woad_tv_status)
    private TextView tvStatus;
    @InjectView(id = R.id.woad_tv_total)
    private TextView tvTotal;
    @InjectView(id = R.id.woad_tv_total_changed)
    private TextView tvTotalChanged;
    @InjectView(id = R.id.woad_tv_paymethod)
    private TextView tvPayMethod;
    @InjectView(id = R.id.woad_tv_remark)
    private TextView tvRmark;
    @InjectView(id = R.id.woad_tv_time_last)
    private TextView tvTimeLast;

    @InjectView(id = R.id.oad_bt_cancel, click = "onClickCallback")
    private TextView btCancel;
    @InjectView(id = R.id.oad_bt_accept,
            click = "onClickCallback")
    private TextView btOptNext;
    @InjectView(id = R.id.oad_bt_annex, click = "onClickCallback")//附件
    private TextView btAnnex;
    /**
     * Static current order, set by setOrderCur before the activity starts and nulled in onDestroy.
     * Nearly every handler here reads it, so it must be non-null from onCreate on.
     */
    private static WsBasicOrderDO _order;
    /**
     * When a status change succeeds, the handler copies _order's status into this object.
     */
    private static SupplyOrderDO _orderBuyer;//只在采购详情中传入，其他null

    /**
     * Counterpart whose type is sent as "st" with requests and which is handed to the goods
     * adapter, NetUtil, LogicReplenish and DialogAddPics.
     */
    private static ISupplier _shop;
    /**
     * Set to true by the WsBasicOrderDO and CustomerDO overloads and to false by the buyer-side
     * overload; it is forwarded to NetUtil.rqSetStatus.
     */
    private static boolean notifyOrderList;

    /**
     * Cache keyed by order id, so reopening an order reuses the instance that already holds its
     * detail. It outlives activity instances until clear() is called.
     */
    private static Map<Long, WsBasicOrderDO> mapOrder = new HashMap<>();

    /**
     * Package-level shortcut that uses the ShopBean singleton as the shop.
     */
    static final void setOrderCur(WsBasicOrderDO order) {
        setOrderCur(order, ShopBean.getIns());
    }

    /**
     * The map keeps the first instance cached for an id, yet _order is still set to the passed
     * object. Example: calling twice with two objects for id 7 leaves the first in the map while
     * _order is the second.
     */
    public static final void setOrderCur(WsBasicOrderDO order, ISupplier shop) {
        //save to mem
        Long orderId = order.getId();
        WsBasicOrderDO orderExist = mapOrder.get(orderId);
        if (orderExist == null) {
            mapOrder.put(orderId, order);
        }
        _order = order;
        notifyOrderList = true;
        _shop = shop;
    }

    /**
     * Seller-side entry from a SupplyOrderDO. It reuses the cached wrapper for the id if there is
     * one; otherwise it wraps the order, which the cast requires to be a SupplyOrderWsDO, and
     * fills the buyer info from customerDO.
     */
    public static final void setOrderCur(SupplyOrderDO order, CustomerDO customerDO) {
        Long orderId = order.getId();
        _order = mapOrder.get(orderId);
        if (_order == null) {
            _order = new WsBasicOrderDO((SupplyOrderWsDO) order);
            _order.set(customerDO);
            mapOrder.put(orderId, _order);
        }
        notifyOrderList = true;
        _shop = ShopBean.getIns();
    }

    /**
     * Buyer-side entry. It also keeps the raw order in _orderBuyer for the later status sync,
     * gives a new wrapper the current ShopBean as counterpart info, and turns list notification
     * off.
     */
    public static final void setOrderCur(SupplyOrderDO order, ISupplier shop) {
        Long orderId = order.getId();
        _order = mapOrder.get(orderId);
        _orderBuyer = order;
        if (_order == null) {
            _order = new WsBasicOrderDO((SupplyOrderWsDO) order);
            _order.set(ShopBean.getIns());
            mapOrder.put(orderId, _order);
        }
        notifyOrderList = false;
        _shop = shop;
    }

    /**
     * Empties only the cache; _order and the other static fields keep their values.
     */
    public static final void clear() {
        mapOrder.clear();
    }

    /**
     * Exposes the static flag to other classes in the package.
     */
    boolean isNotifyOrderList() {
        return notifyOrderList;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ws_order_act_detail);

        //print
        UsbUtil.getIns().registerReceiver(this, new CallbackBbg() {
            @Override
            public void suc(Object rs) {
                OrderPrintUtil.getIns(ActOrderDetail.this).initPrinter(ActOrderDetail.this);
            }
        });
        // setOrderCur must have run first, because order.hasDetail() below dereferences this
        // value.
        WsBasicOrderDO order = _order;
        showBaseInfo(order);
        // An order that already holds its detail, from the cache or an earlier fetch, renders at
        // once; otherwise rqGetDetail renders it when the response arrives.
        if (order.hasDetail()) {
            showOrder(order);
        } else {
            rqGetDetail(order);
        }
    }

    @Override
    public void onBackPressed() {
        // While the full-size picture preview is visible, Back only hides the preview instead of
        // leaving the screen.
        if (wpp.getVisibility() != View.VISIBLE) {
            super.onBackPressed();
        } else {
            wpp.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Static current orders are cleared so the next screen cannot pick up this one; mapOrder
        // keeps its entries.
        UsbUtil.getIns().unregisterReceiver(this);
        _orderBuyer = null;
        _order = null;
    }

    /**
     * Fills the fields known before the detail is loaded; a null order leaves them untouched.
     */
    private void showBaseInfo(WsBasicOrderDO order) {
        if (order != null) {
            tvAddr.setText(order.getAddr());
            tvNameBuyer.setText(order.getName());
            tvLiaison.setText(order.getLiaison());
            wtBuyer.setText(order.getTel());

            tvTime.setText(new StringBuilder(getString(R.string.order_time))
                    .append(MyUtils.getFormatDate(order.getOrderTime())));
            // A positive serial number is shown after its label; zero or a negative value shows
            // the unpaid text instead.
            if (order.getSn() > 0) {
                tvSn.setText(new StringBuilder(getString(R.string.order_sn_colon)).append(order.getSn()));
            } else {
                tvSn.setText(R.string.unpaid);
            }

            // Only two statuses hide buttons at this stage. Seen hides the annex button; cancelled
            // hides annex, cancel and next-step. checkStatus may change visibility again once the
            // detail is shown.
            switch (order.getStatus()) {
                case ORDER_STATUS_SAW:
                    btAnnex.setVisibility(View.GONE);
                    break;
                case ORDER_STATUS_CANCEL_SECCESS:
                    btAnnex.setVisibility(View.GONE);
                    btCancel.setVisibility(View.GONE);
                    btOptNext.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Binds the attachment grid to the order's picture names under the "ce" directory segment. A
     * tap opens the preview at that position, and a long press offers deletion.
     */
    private void showPics(WsBasicOrderDO order) {
        String[] dirPics = {"ce"};
        _adapterPic = new AdapterPicPub(this, dirPics, order.getPics(), 5, false);
        gvPics.setAdapter(_adapterPic);
        //点击大图
        gvPics.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                wpp.set(new String[]{"ce"}, _adapterPic.getPics(), position, true);
            }
        });
        //删图
        gvPics.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showDialogDelPic(position);
                return true;
            }
        });
    }

    /**
     * The dialog previews the picture decoded from the external files directory plus its name.
     * Confirming posts the delete, together with the remaining names, to the server.
     */
    private void showDialogDelPic(int position) {
        List<String> pics = _adapterPic.getPics();
        ImageView iv = new ImageView(this);
        iv.setImageBitmap(BitmapFactory.decodeFile(new StringBuilder(MyUtils.getExternalFilesDir(new String[]{"ce"}))
                .append(pics.get(position)).toString()));
        new AlertDialog.Builder(this)
                .setTitle(R.string.dm_del_annex)
                .setView(iv)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(com.seldevan.common.R.string.del_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Map<String, Object> map = new HashMap<>();
                        map.put("id", _order.getId());
                        map.put("editor", ShopBean.getIns().getUid());
                        map.put("picDel", pics.get(position));
                        map.put("st", _shop.getType());

                        // Builds the remaining names as a comma list without the deleted one.
                        // Example: [a,b,c] with position 1 gives ",a,c", and dropping the first
                        // char gives "a,c". With one picture no "pics" key is sent and the new
                        // value is null.
                        int len = pics.size();
                        StringBuilder picsNew = len != 1 ? new StringBuilder() : null;
                        if (len != 1) {
                            for (int i = 0; i < len; i++) {
                                if (i != position) {
                                    picsNew.append(",").append(pics.get(i));
                                }
                            }
                            picsNew.deleteCharAt(0);
                            map.put("pics", picsNew);
                        }
                        final StringBuilder builder = picsNew;

                        // The reply handler mirrors the deletion locally: it updates the order's
                        // pics string and the adapter list, then deletes the local file.
                        NetBbg.postBbgUi("supply/delOrderPics", map, false, new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                //server 已经删除ok,此处只是对json和本地文件操作
                                String s = builder != null ? builder.toString() : null;
                                _order.setPics(s);
                                // pics is the adapter's own list, so the name is removed from it
                                // before setPics refreshes the grid from the joined string.
                                String picDel = pics.remove(position);
                                _adapterPic.setPics(s);
                                File f = new File(MyUtils.getExternalFilesDir(new String[]{"ce"}).concat(picDel));
                                f.delete();
                            }
                        });
                    }
                })
                .create().show();
    }

    /**
     * checkStatus runs first so the action buttons match the status before the lists and fields
     * are filled.
     */
    private void showOrder(WsBasicOrderDO o) {
        checkStatus();
        lvGoods.setAdapter(new AdapterOrderDetailGoods(this, o, _shop));
        if (o.getSubs() != null) {
            lvSub.setAdapter(new AdapterSub(this, o.getSubs()));
        }

        // A long press on a goods row only shows an alert with a confirm button that does nothing
        // further.
        lvGoods.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                new AlertDialog.Builder(ActOrderDetail.this)
                        .setTitle(R.string.dialog_alert)
                        .setPositiveButton(R.string.ad_d_title_confirm, null)
                        .create().show();
                return true;
            }
        });

        //支付方式
        switch (o.getPayMethod()) {
            // For pay method 128 the label is set to an empty text; any other value gets its label
            // from MapUtil.
            case 128:
                StringBuilder sbPayMethod = new StringBuilder();
                tvPayMethod.setText(sbPayMethod);
                break;
            default:
                tvPayMethod.setText(MapUtil.getInstance().getPayMethodOnline(o.getPayMethod()));
                break;
        }


        // Address and liaison are written again here so they show the order's values as of detail
        // rendering.
        tvAddr.setText(o.getAddr());
        tvLiaison.setText(o.getLiaison());

        tvStatus.setText(o.getStatusResId());
        tvTotal.setText(MyUtils.getMoneyWithLabel(o.getTotal()));
        tvTotalChanged.setText(o.getTotalChangedHandoutText());

        tvTimeLast.setText(MyUtils.getFormatDate(o.getTime()));
        //附件
        showPics(o);


        //打印管理
        byte status = o.getStatus();
        // The print action appears only for statuses from ORDER_STATUS_NEW up to, but not
        // including, ORDER_STATUS_CANCEL_SECCESS, which relies on the numeric order of those
        // constants.
        if (status < ORDER_STATUS_CANCEL_SECCESS && status >= ORDER_STATUS_NEW) {
            _wtb.setTextRight(R.string.print, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickPrint();
                }
            });
        }
    }

    /**
     * Sets the next-step button label for each status. Got-goods, sender-confirmed and stocked-in
     * also put a replenish action in the top bar. Any status without a case hides all three action
     * buttons.
     */
    private void checkStatus() {
        switch (_order.getStatus()) {
            case ORDER_STATUS_NEW:
            case ORDER_STATUS_SAW:
                btOptNext.setText(R.string.order_opt_accept);
                break;
            case ORDER_STATUS_SHOP_ACCEPT:
                btOptNext.setText(R.string.wso_opt_handout);
                break;
            case ORDER_STATUS_SHOP_HAND_OUT:
                btOptNext.setText(R.string.mteam_opt_arrived);
                break;
            case ORDER_STATUS_COUR_ARRIVE:
                btOptNext.setVisibility(View.GONE);
                break;
            case ORDER_STATUS_GOT_GOODS:
                btOptNext.setVisibility(View.VISIBLE);
                btOptNext.setText(R.string.order_opt_sender_confirm);
                showReplenishEntry();
                break;
            case ORDER_STATUS_SENDER_CONFIRM:
            case ORDER_STATUS_STOCK_IN:
                btOptNext.setVisibility(View.GONE);
                showReplenishEntry();
                break;
            default:
                btCancel.setVisibility(View.GONE);
                btOptNext.setVisibility(View.GONE);
                btAnnex.setVisibility(View.GONE);
                break;
        }
    }

    private void showReplenishEntry() {
        // Puts the replenish action into the top bar's right text slot.
        _wtb.setTextRight(R.string.order_opt_start_replenish, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogStartReplenish();
            }
        });
    }

    /**
     * The reason typed in the EditText is trimmed before it is sent.
     */
    private void dialogStartReplenish() {
        final EditText et = new EditText(this);
        et.setHint(R.string.replenish_reason_hint);

        new AlertDialog.Builder(this)
                .setTitle(R.string.order_opt_start_replenish)
                .setView(et)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Replenish items come from the order's goods; if none result, an error
                        // toast is shown and nothing is submitted.
                        List<Map<String, Object>> items = LogicReplenish.itemsFromWsOgs(_order.getOgs());
                        if (items.isEmpty()) {
                            Toast.makeText(ActOrderDetail.this, R.string.dm_exception, Toast.LENGTH_SHORT).show();
                        } else {
                            // The request is tagged FROM_SELLER and carries the order, its did
                            // value and the shop; the Runnable shows a confirmation toast.
                            LogicReplenish.getIns().add(
                                    _order.getId(),
                                    _order.getDid(),
                                    _shop.getId(),
                                    _shop.getType(),
                                    GoodsReplenishDO.FROM_SELLER,
                                    et.getText().toString().trim(),
                                    items,
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(ActOrderDetail.this, R.string.order_opt_start_replenish, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                        }
                    }
                })
                .show();
    }

    /**
     * Asks for the status after the current one. Courier-arrived and later statuses have no case
     * here, so a tap on the button does nothing for them.
     */
    private void handleBtOptNext() {
        switch (_order.getStatus()) {
            case ORDER_STATUS_NEW:
            case ORDER_STATUS_SAW:
                setOrderStatus(ORDER_STATUS_SHOP_ACCEPT, R.string.order_details_t_order_accept);
                break;
            case ORDER_STATUS_SHOP_ACCEPT:
                setOrderStatus(ORDER_STATUS_SHOP_HAND_OUT, R.string.wso_t_handout);
                break;
            case ORDER_STATUS_SHOP_HAND_OUT:
                setOrderStatus(ORDER_STATUS_COUR_ARRIVE, R.string.order_status_cour_arrive);
                break;
            case ORDER_STATUS_GOT_GOODS://反馈
                setOrderStatus(ORDER_STATUS_SENDER_CONFIRM, R.string.order_opt_sender_confirm);
                break;
        }
    }

    /**
     * The neutral button keeps the order, the negative one dials the buyer's phone, and the
     * positive one requests the cancelled status.
     */
    private void cancelOrderSuc(int messageId) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_alert)
                .setMessage(messageId)
                .setNeutralButton(R.string.od_dbt_not_cancel, null)
                .setNegativeButton(R.string.order_details_d_unpayed_neg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MyUtils.call(ActOrderDetail.this, _order.getTel());
                    }
                })
                .setPositiveButton(R.string.order_opt_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setOrderStatus(ORDER_STATUS_CANCEL_SECCESS, R.string.order_details_t_order_cancel_suc);
                    }
                })
                .create().show();
    }

    //监听
    public void onClickCallback(View view) {
        // Click target named in the @InjectView annotations of the three buttons.
        switch (view.getId()) {
            case R.id.oad_bt_cancel:
                cancelOrderSuc(R.string.od_dm_cancel_suc_payed);
                break;
            case R.id.oad_bt_accept:
                handleBtOptNext();
                break;
            case R.id.oad_bt_annex:
                clickAddPic();
                break;
        }
    }

    //点击添加附件
    private void clickAddPic() {
        // With read permission granted, the picker opens at once. Otherwise a watcher is
        // registered that opens the picker when permission is granted and supplies the message
        // resource shown on refusal.
        if (PermissionsBbg.hasPerm(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            gotoActPicSelect();
        } else {
            PermissionsBbg.addWatcherPermission(Manifest.permission.READ_EXTERNAL_STORAGE, new PermissionsBbg.WatcherPermission() {
                @Override
                public int refused() {
                    return com.seldevan.common.R.string.permission_upload_pic;
                }

                @Override
                public void granted() {
                    gotoActPicSelect();
                }
            });
        }
    }

    private void gotoActPicSelect() {
        // Request code 0 is not checked in onActivityResult; any result with RESULT_OK is treated
        // as a picture selection.
        startActivityForResult(new Intent(this, ActPicCheck.class), 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            // The first selection creates DialogAddPics with a callback; later selections add to
            // that same dialog. On upload the callback hides the annex button and appends the new
            // names to the grid.
            if (_dgAddPics == null) {
                CallbackBbg callback = new CallbackBbg() {
                    @Override
                    public void suc(Object jo) {
                        btAnnex.setVisibility(View.GONE);
                        _adapterPic.addPics(jo.toString());
                    }
                };
                _dgAddPics = new DialogAddPics(this, _order, data, _shop, callback);
            } else {
                _dgAddPics.addPics(data);
            }
        }
    }

    //print opt
    private void clickPrint() {
        // The print text is hidden while printing is set up and shown again at the end of
        // printOrder and printOpt.
        _wtb.setVisibilityRightTv(View.GONE);
        printOrder();
    }

    private void printOrder() {
        // printCont holds the configured print-content bits, so a value below 1 means nothing is
        // configured; the dialog then offers the printer settings screen.
        if (AppContext.printCont < 1) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.dialog_alert)
                    .setMessage(R.string.order_details_d_no_device)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(ActOrderDetail.this, ActPrinter.class));
                        }
                    })
                    .create().show();
        } else {
            printOpt();
        }
        _wtb.setVisibilityRightTv(View.VISIBLE);
    }

    //外部加减数量后更新
    void updateTotalAfterChangeNum() {
        // Only the total label is refreshed, read from _order at call time.
        tvTotal.setText(MyUtils.getMoneyWithLabel(_order.getTotal()));
    }

    private void setOrderStatus(int statusEnd, final int resourceId) {
        final int statusPre = _order.getStatus();
        // If the target status equals the current one, no request is sent; a toast is shown and
        // the screen closes.
        if (statusEnd != statusPre) {
            NetUtil.init(this);
            NetUtil.getIns().rqSetStatus(
                    this,
                    _shop,
                    _order,
                    statusEnd,
                    true,
                    notifyOrderList,
                    getOnSetStatusCallback(statusPre, resourceId));
        } else {//状态未变
            Toast.makeText(context, R.string.t_set_order_status_same, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private NetUtil.OnSetStatusCallback getOnSetStatusCallback(final int statusPre, final int resourceId) {
        // The callbacks only post messages, so dialogs, toasts and finish() run in
        // _handlerSetStatus on the looper that built the activity. On success arg2 carries the
        // toast string resource.
        return new NetUtil.OnSetStatusCallback() {
            @Override
            public void onSuc() {
                Message msg = Message.obtain();
                msg.arg1 = statusPre;
                msg.arg2 = resourceId;
                msg.what = HANDLER_WHAT_SUC;
                _handlerSetStatus.sendMessage(msg);
            }

            @Override
            public void onNoNet(String url, Map<String, Object> rqMap) {
                _handlerSetStatus.sendEmptyMessage(HANDLER_WHAT_NET_ERROR);
            }

            @Override
            public void onFail(WsBasicOrderDO orderBean, int code, CharSequence msg) {
                // The failure text travels in obj and is shown by showDialogOnFailSetStatus.
                Message message = new Message();
                message.what = HANDLER_WHAT_FAIL;
                message.obj = msg;
                _handlerSetStatus.sendMessage(message);
            }
        };
    }

    /**
     * Message codes that tell _handlerSetStatus which outcome the status callback reported.
     */
    private final int HANDLER_WHAT_SUC = 0;
    private final int HANDLER_WHAT_NET_ERROR = 1;
    private final int HANDLER_WHAT_FAIL = 2;
    /**
     * Created as a field initialiser, so it is bound to the looper of the thread that constructs
     * the activity.
     */
    private Handler _handlerSetStatus = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLER_WHAT_SUC:
                    // Success syncs the buyer-side order, reports RESULT_OK to the caller, toasts
                    // the resource in arg2, and closes the screen.
                    if (_orderBuyer != null) {
                        _orderBuyer.setStatus(_order.getStatus());
                    }
                    setResult(RESULT_OK);
                    toast(msg.arg2);
                    finish();
                    break;
                case HANDLER_WHAT_NET_ERROR:
                    showDialogNetError();
                    break;
                case HANDLER_WHAT_FAIL:
                    showDialogOnFailSetStatus(msg.obj.toString());
                    break;
            }
        }
    };

    private void showDialogNetError() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_alert)
                .setMessage(R.string.dm_net_error_set_status)
                .setPositiveButton(R.string.known, null)
                .create().show();
    }

    private void showDialogOnFailSetStatus(CharSequence msg) {
        // The status label is reset from the order before the server's message is shown.
        tvStatus.setText(_order.getStatusResId());
        new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_alert)
                .setMessage(msg)
                .setPositiveButton(R.string.known, null)
                .create().show();
    }

    /**
     * GETs supply/getOrderDetail. t is 1 when the order already has a goods list and 2 otherwise.
     * Example: id 42 with no goods and shop type 3 gives "supply/getOrderDetail?id=42&t=2&st=3".
     * Only a successful response stores "data" on the order and renders it.
     */
    private void rqGetDetail(final WsBasicOrderDO order) {
        NetBbg.getBbgUi(new NetBbg.GetBbg() {
            @Override
            public void response(JSONObject jo) {
                if (NetBbg.isSuc(jo)) {
                    order.setDetail(BbgJSONUtil.getJSONObject(jo, "data"));
                    showOrder(order);
                }
            }

            @Override
            public StringBuilder urlPathAndData() {
                return new StringBuilder("supply/getOrderDetail")
                        .append("?id=")
                        .append(order.getId())
                        .append("&t=")
                        .append(order.getOgs() != null ? 1 : 2)
                        .append("&st=").append(_shop.getType());
            }
        });
    }

    //print
    private void printOpt() {
        // Room for the two content kinds checked below; only the filled slots are used.
        PrintContName[] items = new PrintContName[2];

        // Starts at -1 and is pre-incremented, so each added kind lands in the next free slot.
        byte i = -1;
        Resources rs = getResources();
        int cont = AppContext.printCont;
        // Each configured bit adds a labelled entry carrying that same bit.
        if (MyUtils.and(cont, PrintCont.BIT_RECEIPT)) {//小票
            items[++i] = new PrintContName(rs.getString(R.string.print_cont_receipt_abbr), PrintCont.BIT_RECEIPT);
        }
        if (MyUtils.and(cont, PrintCont.BIT_GOODS_LABEL)) {//商品标签
            items[++i] = new PrintContName(rs.getString(R.string.print_cont_goods_label), PrintCont.BIT_GOODS_LABEL);
        }

        // i is the index of the last filled item, so the filled count is i + 1
        switch (i) {
            case -1:
                showDialogNoPrintCont();
                break;
            // With exactly one kind configured, printing starts at once using the whole configured
            // value.
            case 0:
                print(cont);
                break;
            // With both kinds configured, i is 1, so the copy has 2 entries and the user picks
            // from them; i cannot reach 3 with this array.
            default:
                showDialogPrintChoice(i < 3 ? Arrays.copyOf(items, i + 1) : items, cont);
                break;
        }
        // Restores the print text that clickPrint hid.
        _wtb.setVisibilityRightTv(View.VISIBLE);
    }

    private void showDialogNoPrintCont() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_alert)
                .setMessage(R.string.od_dm_no_print_cont)
                .setNegativeButton(R.string.dbt_not_print, null)
                .setPositiveButton(R.string.dbt_set_go, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(ActOrderDetail.this, ActPrinter.class));
                    }
                })
                .create().show();
    }

    /**
     * Every entry starts unchecked, and the array tracks the ticks. The positive listener is
     * replaced after show() so the dialog stays open when nothing is chosen.
     */
    private void showDialogPrintChoice(final PrintContName[] itemsReal, int cont) {
        final boolean[] checkedItems = new boolean[itemsReal.length];
        final AlertDialog dialogChoice = new AlertDialog.Builder(this)
                .setTitle(R.string.dt_choose_print_cont)
                .setMultiChoiceItems(itemsReal, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        checkedItems[which] = isChecked;
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.print, null)
                .create();
        dialogChoice.show();

        final int length = checkedItems.length;
        dialogChoice.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int printCont = 0;

                // ORs the bits of the ticked entries. Example: both ticked gives BIT_RECEIPT |
                // BIT_GOODS_LABEL, while none ticked gives 0 and a toast asking for a choice.
                for (byte b = 0; b < length; b++) {
                    if (checkedItems[b]) {
                        printCont |= itemsReal[b].cont;
                    }
                }
                if (printCont > 0) {
                    print(printCont);
                    dialogChoice.dismiss();
                } else {
                    toast(R.string.aod_t_choose_printer);
                }
            }
        });
    }

    private void print(int cont) {
        // Printing reuses the status-change callback, so success toasts
        // order_details_t_order_accept and closes the screen just like a status change.
        final int statusPre = _order.getStatus();
        OrderPrintUtil.getIns(this).printOrder(
                this,
                _order,
                cont,
                new DialogProgressBbg(this, R.string.d_printer_processing),
                getOnSetStatusCallback(statusPre, R.string.order_details_t_order_accept));
    }

    /**
     * Overload for a plain String message; the int calls elsewhere use a resource id.
     */
    private void toast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * A CharSequence so it can be passed straight to setMultiChoiceItems as the label, while also
     * carrying the print-content bit the label stands for.
     */
    private class PrintContName implements CharSequence {
        private String name;
        private int cont;

        PrintContName(String name, int cont) {
            this.name = name;
            this.cont = cont;
        }

        @Override
        public int length() {
            return name.length();
        }

        @Override
        public char charAt(int index) {
            return name.charAt(index);
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            return name.subSequence(start, end);
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
