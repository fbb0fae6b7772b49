/*
 * Shows one online order and lets the shop act on it: accept, mark arrival, finish, cancel, mark
 * as picked up by the buyer, switch to self-delivery, assign a courier, call people, and print.
 * The order to show must first be passed to the static setOrderCur before the screen starts,
 * because onCreate reads it from the static _order. If that order has no detail yet, onCreate
 * fetches it and draws in the callback. Status changes go through NetUtil, whose callback posts a
 * message to _handlerSetStatus; on success the handler moves the order between the new, accepted
 * and cancelled lists and closes the screen.
 */
package com.seldevan.mer.order;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.CallbackBbg;
import com.seldevan.common.util.NetBbg;
import com.seldevan.common.widget.DialogProgressBbg;
import com.seldevan.common.widget.WdTel;
import com.seldevan.cons.CourMethod;
import com.seldevan.cons.PayMethod;
import com.seldevan.cons.PayStatus;
import com.seldevan.cons.ShopMode;
import com.seldevan.mer.hr.BeanWorker;
import com.seldevan.mer.hr.ShopPerm;
import com.seldevan.mer.shop.stall.LogicStall;
import com.vellerix.mer.R;
import com.vellerix.mer.app.AppContext;
import com.vellerix.mer.app.DBAccount;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.db.DBFactory;
import com.vellerix.mer.db.DBOrder;
import com.vellerix.mer.device.UsbUtil;
import com.vellerix.mer.device.printer.ActPrinter;
import com.vellerix.mer.device.printer.PrintCont;
import com.vellerix.mer.utils.MapUtil;
import com.vellerix.mer.utils.MyProperUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.JSONUtil;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields and helpers used here but not declared, such as _wtb, tvTotal, _vFreight, vBtgDispatch,
 * context and the ORDER_STATUS_ constants, are inherited from BaseActOrderDetailsOnline, whose
 * drawDetails and onClick run before this class adds its own parts.
 */
public final class ActOrderDetail extends BaseActOrderDetailsOnline {
    /**
     * Shop singleton that supplies mode, team and stall flags, permissions and the cached courier
     * worker list.
     */
    private ShopBean mShop = ShopBean.getIns();

    /**
     * Static, so it is shared by every instance of the screen and has to be set by setOrderCur
     * before the activity is created.
     */
    private static BeanOrder _order;
    /**
     * Cache of the first BeanOrder object seen for each order id; static, so entries stay until
     * clear() is called.
     */
    private static Map<Long, BeanOrder> mapOrder = new HashMap<Long, BeanOrder>();

    @InjectView(id = R.id.od_lv_goods)
    private ListView lvGoods;

    @InjectView(id = R.id.od_lv_sub)
    private ListView lvSub;

    @InjectView(id = R.id.od_tv_score_shop)
    private TextView tvScoreShop;

    @InjectView(click = "onClick", id = R.id.od_tv_buyer_tel_error)
    private TextView tvBuyerTelError;

    @InjectView(id = R.id.od_v_status)
    private View vStatus;

    @InjectView(id = R.id.od_v_pay_status)
    private View vPayStatus;

    @InjectView(id = R.id.od_v_score)
    private View vScore;

    @InjectView(id = R.id.od_tv_score_cour)
    private TextView tvScoreCour;

    @InjectView(click = "onClick", id = R.id.oad_v_cour)
    private View vCourOpt;

    @InjectView(id = R.id.aod_v_courier)
    private View vCour;

    @InjectView(id = R.id.aod_tv_courier_name)
    private TextView tvCourierName;

    @InjectView(click = "onClick", id = R.id.oad_tv_tel_cour)
    private TextView btTelCour;

    @InjectView(click = "onClick", id = R.id.aod_tv_set_cour)
    private TextView tvSetCour;

    @InjectView(id = R.id.aod_tv_time_last)
    private TextView tvTimeLast;

    @InjectView(id = R.id.aod_tv_pay_status)
    private TextView tvPayStatus;

    @InjectView(id = R.id.aod_tv_status)
    private TextView tvStatus;

    @InjectView(id = R.id.od_wcm_cour_worker)
    private WdTel wtCourWorker;

    @InjectView(click = "onClick", id = R.id.oad_bt_accept)
    private TextView btAccept;

    @InjectView(click = "onClick", id = R.id.oad_bt_arrive)
    private TextView btArrive;

    @InjectView(click = "onClick", id = R.id.oad_bt_finish)
    private TextView btFinish;

    @InjectView(click = "onClick", id = R.id.oad_bt_cancel)
    private TextView btCancel;

    @InjectView(click = "onClick", id = R.id.oad_bt_taken)
    private TextView btTaken;

    @InjectView(click = "onClick", id = R.id.oad_bt_self)
    private TextView btSelf;

    @InjectView(id = R.id.id_order_details_paymethod)
    private TextView tvPayMethod;

    /** 赔偿金 */
    @InjectView(id = R.id.oad_v_compensation)
    private View vCompensation;

    @InjectView(id = R.id.aod_tv_compensation)
    private TextView tvCompensation;

    /** 合计总计 */
    @InjectView(id = R.id.aod_tv_all)
    private TextView tvTotalAll;

    // region 初始化
    static final void setOrderCur(BeanOrder order) {
        // When the id is already cached, only the cached object's status is updated, and only if
        // the incoming order was refreshed later; for example, cached refresh 100 with status A
        // and incoming refresh 200 with status B leaves the cached object at status B.
        Long orderId = order.getId();

        BeanOrder ro = mapOrder.get(orderId);
        if (ro == null) {
            mapOrder.put(orderId, order);
        } else {
            if (ro.getTimeRefresh() < order.getTimeRefresh()) {
                ro.setStatus(order.getStatus());
            }
        }
        // The screen shows the passed object itself, not the cached one, even when the id was
        // already in the map.
        _order = order;
    }

    public final static void clear() {
        // Empties only the cache; _order keeps pointing at the last order that was set.
        mapOrder.clear();
    }

    /**
     * Local order store; setStatus writes new statuses into it, so it has to be obtained in
     * onCreate before any status change.
     */
    private DBOrder _dbOrder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _dbOrder = DBFactory.getDBOrder(this);

        // Re-initialises the printer each time the USB receiver reports success; the receiver is
        // removed again in onDestroy.
        UsbUtil.getIns().registerReceiver(this, new CallbackBbg() {
            @Override
            public void suc(Object rs) {
                OrderPrintUtil.getIns(ActOrderDetail.this).initPrinter(ActOrderDetail.this);
            }
        });

        BeanOrder order = _order;
        if (_order != null) {
            setOrder(order);
            // An order whose detail is already loaded is drawn at once; otherwise rqGetDetail
            // draws it once the response arrives.
            if (order.hasDetail()) {
                showOrder(order);
            } else {
                rqGetDetail(order);
            }

        } else {
            // Without a current order nothing is drawn and only a debug record with the cache size
            // is written.
            MyUtils.addBugInfo(getClass(), 24, "onCreate-148-map.size = " + mapOrder.size());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        UsbUtil.getIns().unregisterReceiver(this);
    }

    /**
     * drawDetails reads the static _order rather than the parameter, which is the same object when
     * called from onCreate or rqGetDetail.
     */
    private void showOrder(BeanOrder order) {
        drawDetails();
        if (order.getCourWorkerName() != null) {
            drawViewCour();
        } else if (order.getCourType() == CourMethod.THIRD) {
            int status = order.getStatus();
            // Both bounds are exclusive: status 18 through 90 triggers the courier fetch, while 17
            // and 91 do not.
            if (status > 17 && status < 91) {
                rqGetCourOnly();
            }
        }

        // Stall orders and team shops stop here, so they get no print button and checkStatus never
        // adjusts the action buttons.
        if (!_order.notStall() || mShop.isTeam())
            return;

        _wtb.setTextRight(R.string.print, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickPrint();
            }
        });
        checkStatus();
    }

    @Override
    protected void drawDetails() {
        // The base class draws the common fields first; the code below only adds goods, sub-items,
        // payment, status, scores and stock shortage.
        super.drawDetails();
        final BeanOrder orderBean = _order;
        // Kept in a final local so the stall-shortage handler below can refresh it once shortage
        // data arrives.
        final BaseAdapter adapterGoods = new AdapterOrderDetailGoods(this, orderBean.getListGoods());
        lvGoods.setAdapter(adapterGoods);

        if (orderBean.getListSub() != null) {
            lvSub.setAdapter(new AdapterSub(this, orderBean.getListSub()));
        }

        // Org-buy orders show the label followed by the order's org-buy value; every other pay
        // method is mapped to its online name.
        switch (orderBean.getPayMethod()) {
            case PayMethod.PAYMETHOD_ORG_BUY:
                StringBuilder sbPayMethod = new StringBuilder();
                sbPayMethod.append(this.getResources().getString(R.string.pay_method_org_buy)).append(" ")
                        .append(orderBean.getOrgBuy());
                tvPayMethod.setText(sbPayMethod);
                break;
            default:// 其它的一般情况=线上支付方式
                tvPayMethod.setText(MapUtil.getInstance().getPayMethodOnline(orderBean.getPayMethod()));
                break;
        }

        // With compensation, the grand total includes it: total 20.00 and compensation 5.00
        // display 25.00. With zero or less, neither view is touched here.
        if (orderBean.getFeeCompensation() > 0) {
            vCompensation.setVisibility(View.VISIBLE);
            tvCompensation.setText(MyUtils.getMoneyWithLabel(orderBean.getFeeCompensation()));
            tvTotalAll.setText(MyUtils.getMoneyWithLabel(orderBean.getTotal() + orderBean.getFeeCompensation()));
        }

        vStatus.setVisibility(View.VISIBLE);
        vPayStatus.setVisibility(View.VISIBLE);
        tvStatus.setText(orderBean.getStatusResId());
        final int paidRes = R.string.ss_paid;
        // Online payments count as paid when the serial number is above zero; offline payments
        // only when the pay status equals the paid constant.
        if (orderBean.getPayMethod() != PayMethod.PAYMETHOD_OFFLINE) {
            tvPayStatus.setText(orderBean.getSn() <= 0 ? R.string.unpaid : paidRes);
        } else {
            tvPayStatus.setText(orderBean.getPayStatus() != PayStatus.PAY_STATUAS_PAID ? R.string.unpaid : paidRes);
        }

        tvTimeLast.setText(MyUtils.getFormatDate(orderBean.getTimeLast()));
        // region 评价
        if (orderBean.getScore() > 0) {
            vScore.setVisibility(View.VISIBLE);
            tvScoreShop.append(Integer.toString(orderBean.getScore()));
            if (orderBean.getScoreCour() > 0) {
                tvScoreCour.setVisibility(View.VISIBLE);
                tvScoreCour.append(Integer.toString(orderBean.getScoreCour()));
            }
        } else if (orderBean.getCourType() == CourMethod.SELF) {
            if (orderBean.getStatus() == ORDER_STATUS_SHOP_ACCEPT || orderBean.getStatus() == ORDER_STATUS_COUR_ARRIVE) {
                tvBuyerTelError.setVisibility(View.VISIBLE);
            }
        }
        // endregion

        if (LogicStall.getIns().hasStallLack()) {
            LogicStall.getIns().rqGetStallLack(new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    adapterGoods.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Shows the courier block from the order's courier fields; it is called again after
     * rqGetCourOnly or rqSetCour update those fields.
     */
    private void drawViewCour() {
        BeanOrder order = _order;
        vCour.setVisibility(View.VISIBLE);
        tvCourierName.setText(order.getCourWorkerName());
        wtCourWorker.setText(order.getCourWorkerTel());
        // 不允许设置配送员：档口模式、下单超过24小时或状态为70
        if (mShop.isStall() || (System.currentTimeMillis() - order.getOrderTime()) > 86400000
                || order.getStatus() == ORDER_STATUS_GOT_GOODS) {
            tvSetCour.setVisibility(View.GONE);
        }
    }
    // endregion

    // region 事件

    /** 按订单状态与店铺模式显示操作按钮 */
    private void checkStatus() {
        int status = _order.getStatus();
        if (status >= 9) {// 己接受
            btAccept.setVisibility(View.GONE);
        }
        // Once the mode check matches, the status checks below are skipped.
        if (mShop.getMode() == ShopMode.MODE_STALL) {
            hideBtOpt(View.GONE);
        } else if (status >= 65) {
            if (status != ORDER_STATUS_REFUNDING) {
                hideBtOpt(View.GONE);
            } else {
                btArrive.setVisibility(View.GONE);
                btCancel.setVisibility(View.VISIBLE);
                btFinish.setVisibility(View.VISIBLE);
            }
        } else if (_order.getCourType() > 0 && status < 60) {
            vCourOpt.setVisibility(View.VISIBLE);
            // Self-delivery orders have no courier to call and are already self-delivered, so
            // those two buttons are hidden.
            if (_order.getCourType() == CourMethod.SELF) {
                btTelCour.setVisibility(View.GONE);
                btSelf.setVisibility(View.GONE);
            }
        } else {
            btArrive.setVisibility(View.GONE);
        }
    }

    /**
     * Arrive and finish are always hidden; only the cancel button's visibility is chosen by the
     * caller.
     */
    private void hideBtOpt(int visibilityCancel) {
        btArrive.setVisibility(View.GONE);
        btCancel.setVisibility(visibilityCancel);
        btFinish.setVisibility(View.GONE);
    }

    /** 确认取消订单 */
    private void cancelOrderSuc(int messageId) {
        if (mShop.getMode() == ShopMode.MODE_STALL) {
            toast(R.string.t_no_perm);
        } else if (!mShop.hasPerm(ShopPerm.PERM_FINANCE)) {
            toast(R.string.t_no_perm_finance);
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.dialog_alert)
                    .setMessage(messageId)
                    .setNeutralButton(R.string.od_dbt_not_cancel, null)
                    .setNegativeButton(R.string.order_details_d_unpayed_neg,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    MyUtils.call(ActOrderDetail.this, _order.getTel());
                                }
                            })
                    .setPositiveButton(R.string.order_opt_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setOrderStatus(ORDER_STATUS_CANCEL_SECCESS, R.string.order_details_t_order_cancel_suc);
                        }
                    })
                    .create()
                    .show();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.od_tv_buyer_tel_error:
                showDialogBuyerTelError();
                break;
            case R.id.aod_tv_set_cour:
                showDialogSetCour();
                break;

            case R.id.oad_bt_cancel:
                cancelOrderSuc(R.string.od_dm_cancel_suc_payed);
                break;
            case R.id.oad_bt_accept:
                setOrderStatus(ORDER_STATUS_SHOP_ACCEPT, R.string.order_details_t_order_accept);
                break;
            case R.id.oad_bt_arrive:
                clickArrive();
                break;
            case R.id.oad_bt_finish:
                getGoods();
                break;
            case R.id.oad_tv_tel_cour:
                clickTelCourWorker();
                break;
            case R.id.oad_bt_self:
                showDialogCourSelf();
                break;
            case R.id.oad_bt_taken:
                showDialogTaken();
                break;
            default:
                super.onClick(view);
                break;
        }
    }

    /**
     * On success the order is switched to buyer pickup locally, the freight row is hidden and the
     * total redrawn from the order; a failed response changes nothing on screen.
     */
    private void rqSetAsTaken() {
        NetBbg.postBbgUi(new NetBbg.PostBbg() {
            @Override
            public void response(JSONObject jo) {
                if (NetBbg.isSuc(jo)) {
                    _order.setCourMethodAsTaken();
                    _vFreight.setVisibility(View.GONE);
                    tvTotal.setText(MyUtils.getMoneyWithLabel(_order.getTotal()));
                    vCourOpt.setVisibility(View.GONE);
                }
            }

            @Override
            public String urlPath() {
                return "ct/setAsTaken";
            }

            @Override
            public Map<String, Object> request() {
                // Sends the order id, the editing user's id and the order type.
                Map<String, Object> rqMap = new HashMap<>(3);
                rqMap.put("id", _order.getId());
                rqMap.put("editor", ShopBean.getIns().getUid());
                rqMap.put("rqT", _order.getType());
                return rqMap;
            }
        });
    }

    /**
     * Only hides the self-delivery button on success; the order object itself is left unchanged
     * here.
     */
    private void rqSetCourType() {
        NetBbg.postBbgUi(new NetBbg.PostBbg() {
            @Override
            public void response(JSONObject jo) {
                if (NetBbg.isSuc(jo)) {
                    btSelf.setVisibility(View.GONE);
                }
            }

            @Override
            public String urlPath() {
                return "ct/setCourType";
            }

            @Override
            public Map<String, Object> request() {
                Map<String, Object> rqMap = new HashMap<>(3);
                rqMap.put("id", _order.getId());
                rqMap.put("courType", CourMethod.SELF);
                rqMap.put("editor", ShopBean.getIns().getUid());
                rqMap.put("rqT", _order.getType());
                return rqMap;
            }
        });
    }

    private void clickTelCourWorker() {
        // Uses the shop's cached courier list once it has been loaded; otherwise it is fetched
        // first and the dialog opens from the callback.
        if (mShop.isInitedOfCourWorker()) {
            showDialogTelCourWorker();
        } else {
            rqGetDutyCourWorker();
        }
    }

    /** 获取配送员 */
    private void rqGetDutyCourWorker() {
        Map<String, Object> map = new HashMap<>();
        map.put("cid", _order.getCourId());
        String url = MyProperUtil.getUrl(this, "get_duty_worker_list");
        new DhNet(url, map).doGet(true, "正在获取配送员信息", new NetTask(this) {
            @Override
            public void doInUI(Response res, Integer transfer) {
                if (BbgJSONUtil.getInt(res.jSON(), "ok", 0) == 1) {
                    JSONArray array = BbgJSONUtil.getJSONArray(res.jSON(), "data");
                    int length = array.length();
                    if (length < 1) {
                        ActOrderDetail.this.toast(R.string.aod_t_no_cour_worker);
                    } else {
                        List<BeanWorker> listCourWorker = new ArrayList<>(length);
                        for (int i = 0; i < length; i++) {
                            listCourWorker.add(BeanWorker.getInstanceCourWorkerDuty(BbgJSONUtil.getJSONObjectAt(array, i)));
                        }
                        mShop.setListCourWorker(listCourWorker);
                        showDialogTelCourWorker();
                    }
                }
            }
        });
    }

    /**
     * With an empty list no dialog opens; tapping an entry calls that worker's phone.
     */
    private void showDialogTelCourWorker() {
        final List<BeanWorker> list = mShop.getListCourWorker();
        if (list.size() > 0) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.aod_dt_tel_cour_worker)
                    .setAdapter(new AdapterCourWorker(this, list), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MyUtils.call(ActOrderDetail.this, list.get(which).getTel());
                        }
                    })
                    .create()
                    .show();
        }
    }

    /**
     * Confirming switches the order to self-delivery through rqSetCourType.
     */
    private void showDialogCourSelf() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_alert)
                .setMessage(R.string.aod_dm_cour_self)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        rqSetCourType();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create()
                .show();
    }

    /**
     * Confirm marks the order as picked up by the buyer; the neutral button calls the buyer
     * instead.
     */
    private void showDialogTaken() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_alert)
                .setMessage(R.string.aod_dm_cour_taken)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        rqSetAsTaken();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .setNeutralButton(R.string.order_details_d_cancel_neg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MyUtils.call(ActOrderDetail.this, _order.getTel());
                    }
                })
                .create()
                .show();
    }
    // endregion

    // region 查询常买顾客所有订单电话
    private void showDialogBuyerTelError() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_alert)
                .setMessage(R.string.od_buyer_tel_error_dm)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(com.seldevan.common.R.string.query, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        rqQueryBuyerTel();
                    }
                })
                .create()
                .show();
    }

    /**
     * Fetches all phone numbers linked to the buyer's uid. With fewer than two numbers there is
     * nothing else to offer, so a notice is shown; a failed response shows nothing.
     */
    private void rqQueryBuyerTel() {
        NetBbg.getBbgUi(new NetBbg.GetBbg() {
            @Override
            public void response(JSONObject jo) {
                if (NetBbg.isSuc(jo)) {
                    JSONArray jaTel = BbgJSONUtil.getJSONArray(jo, "data");
                    int len = jaTel.length();
                    if (len >= 2) {
                        String telCur = _order.getTel();
                        // Holds every number except the current one. For data [A,
                        // B, C] with current B, tels becomes [A, C].
                        List<String> tels = new ArrayList<>(len);
                        for (int i = 0; i < len; i++) {
                            try {
                                String tel = jaTel.getString(i);
                                if (!tel.equals(telCur)) {
                                    tels.add(tel);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // If every entry equals the current number, the list dialog opens with no
                        // items.
                        showDialogAllTel(tels.toArray(new String[0]));
                    } else {
                        new AlertDialog.Builder(ActOrderDetail.this)
                                .setTitle(R.string.dialog_alert)
                                .setMessage(R.string.od_buyer_tel_dm_no_more)
                                .setPositiveButton(R.string.known, null)
                                .create()
                                .show();
                    }
                }
            }

            @Override
            public StringBuilder urlPathAndData() {
                return new StringBuilder("user/getTels")
                        .append("?uid=").append(_order.getUid());
            }
        });
    }

    /**
     * Each tap dials the number at the tapped index of the same array.
     */
    private void showDialogAllTel(final String[] tels) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.od_buyer_tel_dt_call)
                .setItems(tels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MyUtils.call(ActOrderDetail.this, tels[which]);
                    }
                })
                .create()
                .show();
    }
    // endregion

    // region 打印

    @Override
    protected char setTermSn() {
        // Fixed character returned to the base class for this screen.
        return '1';
    }

    private void clickPrint() {
        // The print button is hidden while printing starts and shown again at the end of
        // printOrder.
        _wtb.setVisibilityRightTv(View.GONE);
        printOrder();
    }

    private void printOrder() {
        // A printCont below 1 means no print content is set, so the user is offered the printer
        // settings screen instead of printing.
        if (AppContext.printCont < 1) {
            new AlertDialog.Builder(this).setTitle(R.string.dialog_alert)
                    .setMessage(R.string.order_details_d_no_device)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(ActOrderDetail.this, ActPrinter.class));
                        }
                    }).create().show();
        } else {
            printOpt();
        }
        _wtb.setVisibilityRightTv(View.VISIBLE);
    }

    private void clickArrive() {
        // Sends the arrive status; the success toast shows only after the handler's success
        // branch.
        setOrderStatus(ORDER_STATUS_COUR_ARRIVE, R.string.od_arrive_suc);
        // The finish button stays unclickable after this unless the request fails.
        btFinish.setClickable(false);
    }

    private void getGoods() {
        // Same pattern as clickArrive: the finish button is disabled until the request fails, in
        // which case the handler enables it again.
        setOrderStatus(ORDER_STATUS_COUR_FINISH, R.string.order_details_t_cour_finish);
        btFinish.setClickable(false);
    }

    private void showChoiceCourWayDialog() {
    }

    /**
     * Asking for the status the order already has sends no request; it shows a toast and closes
     * the screen.
     */
    private void setOrderStatus(int statusEnd, int resourceId) {
        int statusPre = _order.getStatus();
        if (statusEnd != statusPre) {
            _dialogSetStatus = new DialogProgressBbg(this, R.string.requesting);
            _dialogSetStatus.show();
            // The previous status travels with the callback so the handler knows which order list
            // the order is leaving.
            NetUtil.getIns(this).rqSetStatus(_order, statusEnd,
                    getOnSetStatusCallback(statusPre, resourceId));
        } else {
            Toast.makeText(context, R.string.t_set_order_status_same,
                    Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Each outcome becomes a message for _handlerSetStatus, so dialogs, toasts and list changes
     * run in that handler and not in the callback.
     */
    private NetUtil.OnSetStatusCallback getOnSetStatusCallback(
            final int statusPre, final int resourceId) {
        return new NetUtil.OnSetStatusCallback() {
            @Override
            public void onSuc() {
                Message msg = Message.obtain();
                // arg1 carries the status before the change and arg2 the toast text resource for
                // success.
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
            public void onFail(BeanOrder orderBean, int code, CharSequence msg) {
                Message message = new Message();
                message.what = HANDLER_WHAT_FAIL;
                // The failure text travels in obj and is shown as the dialog message.
                message.obj = msg;
                _handlerSetStatus.sendMessage(message);
            }
        };
    }

    /**
     * Message codes for _handlerSetStatus.
     */
    private final int HANDLER_WHAT_SUC = 0, HANDLER_WHAT_NET_ERROR = 1,
            HANDLER_WHAT_FAIL = 2;
    /**
     * Created with the default constructor while the activity is built, so it handles messages on
     * that thread's looper. The progress dialog is dismissed first for every outcome.
     */
    private Handler _handlerSetStatus = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (_dialogSetStatus != null) {
                _dialogSetStatus.dismiss();
            }

            switch (msg.what) {
                case HANDLER_WHAT_SUC:
                    int statusPre = msg.arg1;
                    // The new status is read from _order, not from the requested value.
                    int statusEnd = _order.getStatus();
                    // An order leaving the seen state is removed from the new-order list and added
                    // to the cancelled list or the accepted list. For example, seen to cancelled
                    // goes from new to cancelled.
                    if (statusPre == ORDER_STATUS_SAW) {
                        LogicOrderNew.getIns(ActOrderDetail.this).delOrder(_order.getId());
                        if (statusEnd == ORDER_STATUS_CANCEL_SECCESS) {
                            LogicHandled.getInsCancel().addOrder(_order);
                        } else {
                            LogicHandled.getInsAccept().addOrder(_order);
                        }
                    } else {
                        if (statusEnd == ORDER_STATUS_CANCEL_SECCESS) {
                            // A cancel from refunding leaves both lists as they are; any other
                            // cancel moves the order from accepted to cancelled.
                            if (statusPre != ORDER_STATUS_REFUNDING) {
                                LogicHandled.getInsAccept().delOrder(_order);
                                LogicHandled.getInsCancel().addOrder(_order);
                            }
                        } else {
                            LogicHandled.getInsAccept().notifyDataSetChanged();
                        }
                    }
                    // The screen always closes after a success, with RESULT_OK for the caller.
                    setResult(RESULT_OK);
                    toast(msg.arg2);
                    finish();
                    break;

                case HANDLER_WHAT_NET_ERROR:
                    // Re-enables the finish button that clickArrive or getGoods disabled.
                    btFinish.setClickable(true);
                    showDialogNetError();
                    break;

                case HANDLER_WHAT_FAIL:
                    btFinish.setClickable(true);
                    showDialogOnFailSetStatus(msg.obj.toString());
                    break;
            }
        }
    };

    @Override
    protected void handleCancelSuc() {
    }

    @Override
    protected void setStatus(int statusEnd) {
        // Writes the new status for this order id into the local order store.
        _dbOrder.update(_order.getId(), statusEnd);
    }

    private void showDialogNetError() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_alert)
                .setMessage(R.string.dm_net_error_set_status)
                .setPositiveButton(R.string.known, null)
                .create()
                .show();
    }

    private DialogProgressBbg _dialogSetStatus;

    /** 设置状态失败：恢复状态显示并提示失败信息 */
    private void showDialogOnFailSetStatus(CharSequence msg) {
        // Redraws the status text from the order before showing the server's failure message.
        tvStatus.setText(_order.getStatusResId());
        new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_alert)
                .setMessage(msg)
                .setPositiveButton(R.string.known, null)
                .create()
                .show();
    }

    /**
     * Goods are requested only when the order has no goods list yet: rqGoods is true exactly when
     * getListGoods() is null. On success the detail is stored in the order and the order is drawn.
     */
    private void rqGetDetail(final BeanOrder order) {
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
                return new StringBuilder("ct/getOrderDetailShop")
                        .append("?rqAll=true&id=").append(order.getId())
                        .append("&type=").append(order.getType())
                        .append("&rqGoods=").append(order.getListGoods() == null);
            }
        });
    }

    // region 只获取配送信息
    private void rqGetCourOnly() {
        // Only the order id and the shop's order type are sent.
        Map<String, Object> map = new HashMap<>();
        map.put("id", _order.getId());
        map.put("rqType", mShop.getOrderType());

        String url = MyProperUtil.getUrl(this, "get_order_cour_only");
        new DhNet(url, map).doGet(new NetTask(this) {
            @Override
            public void doInUI(Response res, Integer transfer) {
                // Only a response whose code field is 68 is applied; any other code leaves the
                // courier block as it is.
                if (BbgJSONUtil.getInt(res.jSON(), "code", 0) == 68) {
                    _order.setCourInfo(JSONUtil.getJSONObject(res.jSON(), "data"));
                    drawViewCour();
                }
            }

        });
    }
    // endregion

    /** 显示不为空的打印内容，如小票、标签 */
    private void printOpt() {
        // Sized 3 although at most two slots are filled, so the default branch trims it with
        // copyOf.
        PrintContName[] items = new PrintContName[3];
        int i = 0;
        Resources resources = getResources();
        final int printCont = AppContext.printCont;
        if (MyUtils.and(printCont, PrintCont.BIT_RECEIPT)) {
            items[i++] = new PrintContName(resources.getString(R.string.print_cont_receipt_abbr), PrintCont.BIT_RECEIPT);
        }
        if (MyUtils.and(printCont, PrintCont.BIT_GOODS_LABEL)) {
            items[i++] = new PrintContName(resources.getString(R.string.print_cont_goods_label), PrintCont.BIT_GOODS_LABEL);
        }

        final PrintContName[] itemsReal;
        switch (i) {
            case 0:
                showDialogNoPrintCont();
                break;

            case 1:
                // With one enabled kind the whole printCont value is passed on, not just the
                // matching bit.
                print(printCont);
                break;

            default:
                // With both kinds enabled, i is 2, so the array is cut to length 2 and holds no
                // null entries for the dialog.
                itemsReal = i < 3 ? Arrays.copyOf(items, i) : items;
                showDialogPrintChoice(itemsReal, printCont);
                break;
        }
        // Shows the print button again, even while a choice dialog is still open.
        _wtb.setVisibilityRightTv(View.VISIBLE);
    }

    /** 没有可打印的内容，该如何处理 */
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
                }).create().show();
    }

    /**
     * The print button's listener is set after show(), so clicking it with nothing checked gives a
     * toast and the dialog stays open.
     */
    private void showDialogPrintChoice(final PrintContName[] itemsReal, final int printCont) {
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
        dialogChoice.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int printCont = 0;
                for (int i = 0; i < checkedItems.length; i++) {
                    if (checkedItems[i]) {
                        // Chosen flags are ORed together: with both rows checked the result is
                        // BIT_RECEIPT | BIT_GOODS_LABEL.
                        printCont |= itemsReal[i].cont;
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

    /**
     * Uses the same status callback as setOrderStatus with the accept message, so a reported
     * success runs the handler's success branch and closes the screen.
     */
    private void print(int printCont) {
        final int statusPre = _order.getStatus();
        OrderPrintUtil.getIns(this).printOrder(this, _order, printCont, new DialogProgressBbg(this, R.string.d_printer_processing),
                getOnSetStatusCallback(statusPre, R.string.order_details_t_order_accept));
    }

    @Override
    protected void showBtDispatch() {
        final int status = _order.getStatus();
        // The dispatch buttons show only for new, seen or accepted orders, always without the
        // dispatch-cancel button; other statuses leave them unchanged.
        if (status == ORDER_STATUS_SHOP_ACCEPT || status == ORDER_STATUS_SAW || status == ORDER_STATUS_NEW) {
            vBtgDispatch.setVisibility(View.VISIBLE);
            btnDispatchCancel.setVisibility(View.GONE);
        }
    }

    @Override
    protected void toast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void toast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /** 打印内容的多选条目：显示名称并携带打印内容标志 */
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

    /** 设置配送员 */
    private void showDialogSetCour() {
        final EditText et = new EditText(this);
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.aod_dt_input_passwd)
                .setView(et)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.confirm, null)
                .create();
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String passwd = et.getText().toString().trim();
                // The input is trimmed first, so input made only of spaces counts as empty.
                if (passwd.equals("")) {
                    toast(com.seldevan.common.R.string.t_passwd_null);
                } else if (!DBAccount.getIns().getPasswd().equals(passwd)) {
                    toast(R.string.t_passwd_error);
                } else {
                    showDialogCourInfo();
                    dialog.cancel();
                }
            }
        });
    }

    /**
     * Reuses the register layout for the courier account and hides its repeat-password field. Both
     * fields must be non-empty after trimming before the dialog closes and the request is sent.
     */
    private void showDialogCourInfo() {
        final View v = LayoutInflater.from(this).inflate(R.layout.dialog_register, null);
        v.findViewById(R.id.id_dr_repassword).setVisibility(View.GONE);
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.aod_dt_input_cour)
                .setView(v)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.confirm, null)
                .create();
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText etUsername = (EditText) v.findViewById(R.id.id_dr_username);
                EditText etPasswd = (EditText) v.findViewById(R.id.id_dr_password);
                String username = etUsername.getText().toString().trim();
                if (username.equals("")) {
                    toast(R.string.t_account_null);
                } else {
                    String passwd = etPasswd.getText().toString().trim();
                    if (passwd.equals("")) {
                        toast(com.seldevan.common.R.string.t_passwd_null);
                    } else {
                        dialog.cancel();
                        rqSetCour(username, passwd);
                    }
                }
            }
        });
    }

    /**
     * Posts the order id, order type, courier account, password and editor uid. Code 49 applies
     * the returned courier info and redraws the courier block; the server message is toasted for
     * every response that reaches doInUI.
     */
    private void rqSetCour(String username, String passwd) {
        Map<String, Object> map = new HashMap<>();
        map.put("id", _order.getId());
        map.put("rqType", mShop.getOrderType());
        map.put("courUsername", username);
        map.put("courPasswd", passwd);
        map.put("editor", AppContext.uid);

        String url = MyProperUtil.getUrl(this, "set_order_cour");
        new DhNet(url, MyUtils.packPostData(map)).doPost(new NetTask(this) {
            @Override
            public void doInUI(Response res, Integer transfer) {
                if (BbgJSONUtil.getInt(res.jSON(), "code", 0) == 49) {
                    _order.setCourInfo(BbgJSONUtil.getJSONObject(res.jSON(), "data"));
                    drawViewCour();
                }

                ActOrderDetail.this.toast(BbgJSONUtil.getString(res.jSON(), "message"));
            }

        });
    }
    // endregion
}
