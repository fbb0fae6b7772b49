/*
 * Shows the shop's pay-code orders for the current day, with totals and counts for paid, cancelled
 * and unpaid orders, and lets a paid order be cancelled. onCreate starts rqGetList, and its
 * handler rebuilds the order lists, fills the six summary views and sets a fresh AdapterOrder on
 * the list view. Each paid row's cancel button opens showDialogCancel, which leads to rqCancel.
 * rqCancel changes the status of the shared bean in place and redraws the rows, while the summary
 * totals stay as they were until the next fetch.
 */
package com.seldevan.mer.payCode;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.NetBbg;
import com.seldevan.common.util.UpdateManager;
import com.seldevan.common.widget.DialogProgressBbg;
import com.seldevan.common.widget.WdTopBar;
import com.seldevan.cons.FirstPage;
import com.seldevan.cons.OrderStatusNew;
import com.seldevan.mer.order.ActStat;
import com.vellerix.mer.R;
import com.vellerix.mer.activity.ActMain;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.ioc.annotation.InjectView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 收款码模块
 */
public final class ActPayCode extends BaseAct {
    /**
     * _ordersAll holds every fetched order and _ordersCur is the list the adapter reads. Both are
     * rebuilt on each successful fetch and hold the same bean objects, so a status change made
     * through one is seen through the other.
     */
    private List<BeanOrderPay> _ordersAll, _ordersCur;
    private AdapterOrder _adaOrder;
    /**
     * Start time of the last fetch in milliseconds, used by the refresh button to allow at most
     * one request per three seconds.
     */
    private long _refreshTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The annotated view fields, including wtb, are read right after this call, so they must
        // already be filled in by then.
        this.setContentView(R.layout.pay_code_act);

        // The fetch replies through a Handler, so the top bar setup below finishes before any
        // order is shown. It also sets _refreshTime, so pressing refresh within three seconds of
        // opening only shows the warning toast.
        rqGetList();

        wtb.setTextRight(R.string.statistics, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ActPayCode.this, ActStat.class));
            }
        });

        // 12: 收款码为首页
        if (ShopBean.getIns().getFirstPage() == FirstPage.FIRST_PAGE_PAY_CODE) {
            // When this screen is the shop's first page, the back button is hidden and the left
            // text opens the main screen instead. The version check also runs only in this case.
            this.wtb.setGoneBack();

            wtb.setTextLeft(R.string.main, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(ActPayCode.this, ActMain.class));
                }
            });

            (new UpdateManager(this)).checkNewVersion(false);
        }

        this.wtb.setOnClickListenerTitle(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActPayCode.this.startActivity(new Intent(ActPayCode.this, ActPayCodeManage.class));
            }
        });
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }

    @InjectView(id = R.id.pca_wtb)
    private WdTopBar wtb;
    @InjectView(click = "onClickCallback", id = R.id.pca_tv_refresh)
    private TextView tvRefresh;
    @InjectView(click = "onClickCallback", id = R.id.pca_tv_speaker)
    private TextView tvSpeaker;
    @InjectView(id = R.id.pca_orders)
    private ListView lvOrder;
    @InjectView(id = R.id.pca_total)
    private TextView tvTotalSuc;
    @InjectView(id = R.id.pca_num)
    private TextView tvNumSuc;
    @InjectView(id = R.id.pca_total_cancel)
    private TextView tvTotalCancel;
    @InjectView(id = R.id.pca_num_cancel)
    private TextView tvNumCancel;
    @InjectView(id = R.id.pca_total_unpaid)
    private TextView tvTotalUnpaid;
    @InjectView(id = R.id.pca_num_unpaid)
    private TextView tvNumUnpaid;

    /**
     * Bound through the click attribute of the injected views; the speaker button opens the same
     * management screen as tapping the title.
     */
    public void onClickCallback(View v) {
        switch (v.getId()) {
            case R.id.pca_tv_speaker:
                startActivity(new Intent(this, ActPayCodeManage.class));
                break;
            case R.id.pca_tv_refresh:
                // Example: a refresh pressed 2500 ms after the last fetch started is refused with
                // a toast, while one at 3001 ms starts a new fetch.
                if (System.currentTimeMillis() - _refreshTime > 3000) {
                    rqGetList();
                } else {
                    toast(R.string.refresh_frequently);
                }
                break;

        }
    }

    private void rqGetList() {
        _refreshTime = System.currentTimeMillis();
        final DialogProgressBbg dg = new DialogProgressBbg(this, R.string.loading);
        // Requests the orders of shop fk for the current day as formatted by MyUtils.getDay. The
        // progress dialog closes on any reply, but on failure nothing else runs, so the previous
        // list and totals stay on screen.
        NetBbg.getBbgUi(new StringBuilder("qrcode/getList").append("?fk=").append(ShopBean.getIns().getId()).append("&day=").append(MyUtils.getDay(Calendar.getInstance())), false, new Handler() {
            public void handleMessage(Message msg) {
                dg.dismiss();
                if (NetBbg.isSuc(msg)) {
                    JSONObject jo = (JSONObject) msg.obj;
                    JSONArray ja = BbgJSONUtil.getJSONArray(jo, "data");
                    final int len = ja.length();
                    int totalSuc = 0, numSuc = 0, totalUnpaid = 0, numUnpaid = 0, totalCancel = 0, numCancel = 0;
                    _ordersAll = new ArrayList<>(len);
                    _ordersCur = new ArrayList<>(len);
                    BeanOrderPay orderDO;
                    byte status;
                    JSONObject jo1;
                    int total;
                    // Walks the array from its last element to its first, so the rows show orders
                    // in reverse server order; for three orders the rows are elements 2, 1 and 0.
                    for (int i = len - 1; i >= 0; --i) {
                        jo1 = BbgJSONUtil.getJSONObjectAt(ja, i);
                        orderDO = new BeanOrderPay(jo1);
                        // setDetail adds the paid total, feeSub and pay method, which the row
                        // views need beyond the fields the constructor reads.
                        orderDO.setDetail(jo1);
                        _ordersAll.add(orderDO);
                        status = orderDO.getStatus();
                        // The buckets sum the entered amount, not the amount paid; for example,
                        // two unpaid orders of 500 and 300 give totalUnpaid 800 and numUnpaid 2.
                        total = orderDO.getFeeInput();
                        // 小于4: 未支付, 91: 已取消
                        if (status < 4) {
                            totalUnpaid += total;
                            ++numUnpaid;
                        } else if (status == OrderStatusNew.ORDER_STATUS_CANCEL_SECCESS) {
                            totalCancel += total;
                            ++numCancel;
                        } else {
                            totalSuc += total;
                            ++numSuc;
                        }
                    }
                    _ordersCur.addAll(_ordersAll);

                    final String unitDan = getString(R.string.unit_order);
                    tvTotalSuc.setText(MyUtils.getMoneyWithLabel(totalSuc));
                    tvNumSuc.setText(new StringBuilder().append(numSuc).append(unitDan));
                    tvTotalCancel.setText(MyUtils.getMoneyWithLabel(totalCancel));
                    tvNumCancel.setText(new StringBuilder().append(numCancel).append(unitDan));
                    tvTotalUnpaid.setText(MyUtils.getMoneyWithLabel(totalUnpaid));
                    tvNumUnpaid.setText(new StringBuilder().append(numUnpaid).append(unitDan));

                    // A new adapter is made after each fetch. rqCancel relies on _adaOrder
                    // existing, which holds because cancel buttons only appear in rows this
                    // adapter draws.
                    _adaOrder = new AdapterOrder();
                    lvOrder.setAdapter(_adaOrder);
                }
            }
        });
    }

    private void showDialogCancel(final BeanOrderPay orderDO) {
        // The message shows the order time with seconds and the amount actually paid. The negative
        // button has no listener, so it only closes the dialog.
        new AlertDialog.Builder(this).setTitle(R.string.dialog_alert).setMessage(this.getString(R.string.pay_code_cancel_order, MyUtils.getFormatTimeHasSecond(orderDO.getTime()), MyUtils.getMoneyWithLabel(orderDO.getTotalPay()))).setNegativeButton(R.string.od_dbt_not_cancel, null).setPositiveButton(R.string.order_opt_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                rqCancel(orderDO);
            }
        }).create().show();
    }

    private void rqCancel(final BeanOrderPay orderDO) {
        final Map<String, Object> map = new HashMap<>();
        // Sent as a byte so the value matches the status type; 91 is the cancelled status
        // counted in rqGetList.
        map.put("status", OrderStatusNew.ORDER_STATUS_CANCEL_SECCESS);
        map.put("id", orderDO.getId());
        map.put("editor", ShopBean.getIns().getUid());
        // Posts without a progress dialog. The local status changes only after the reply passes
        // two checks: an HTTP 200 and a success flag in the body.
        NetBbg.postBbgUi("qrcode/setPayOrderStatus", map, false, new Handler() {
            public void handleMessage(Message msg) {
                if (NetBbg.isCode200(msg)) {
                    JSONObject jo = (JSONObject) msg.obj;

                    if (NetBbg.isSuc(jo)) {
                        // Updates the bean shared by both order lists, so once redrawn the row
                        // shows as cancelled with no button; the summary counts are not
                        // recalculated.
                        orderDO.setStatus(OrderStatusNew.ORDER_STATUS_CANCEL_SECCESS);
                        _adaOrder.notifyDataSetChanged();
                    } else {
                        // A body that reports failure shows the server's msg text, while a non-200
                        // reply is dropped without any message.
                        Toast.makeText(ActPayCode.this, BbgJSONUtil.getString(jo, "msg"), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Draws one row per entry of _ordersCur. The colours are looked up once in the constructor
     * rather than on every bind.
     */
    private class AdapterOrder extends BaseAdapter {
        private final LayoutInflater _inf = LayoutInflater.from(ActPayCode.this);
        private final int _cGreen, _cRed,_cGray;

        AdapterOrder() {
            final Resources res = ActPayCode.this.getResources();
            _cGreen = res.getColor(com.seldevan.common.R.color.green_wx);
            _cRed = res.getColor(R.color.red);
            _cGray = res.getColor(R.color.gray_dark);
        }

        @Override
        public int getCount() {
            return _ordersCur.size();
        }

        @Override
        public Object getItem(int position) {
            return _ordersCur.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled: a view is inflated and its children cached in a ViewHolder only
            // when no old view is passed in.
            if (v == null) {
                v = _inf.inflate(R.layout.pay_code_item, null);
                holder = new ViewHolder();
                holder.tvTime = (TextView) v.findViewById(R.id.pci_tv_time);
                holder.tvStatus = (TextView) v.findViewById(R.id.pci_tv_status);
                holder.tvPayMethod = (TextView) v.findViewById(R.id.pci_tv_paymethod);
                holder.tvBtCancel = (TextView) v.findViewById(R.id.pci_tv_opt);
                holder.tvFeeInput = (TextView) v.findViewById(R.id.pci_tv_total);
                holder.tvReal = (TextView) v.findViewById(R.id.pci_tv_real);
                holder.tvSub = (TextView) v.findViewById(R.id.pci_tv_dis);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            final BeanOrderPay orderDO = _ordersCur.get(position);
            holder.tvTime.setText(MyUtils.getFormatTimeHasSecond(orderDO.getTime()));
            holder.tvFeeInput.setText(MyUtils.getMoneyWithLabel(orderDO.getFeeInput()));
            holder.tvReal.setText(MyUtils.getMoneyWithLabel(orderDO.getTotalPay()));
            holder.tvSub.setText(MyUtils.getMoneyWithLabel(orderDO.getFeeSub()));

            holder.tvPayMethod.setText(orderDO.getPayMethodResid());

            final byte status = orderDO.getStatus();
            // 4 到 85 之间为已支付, 可取消
            if (status < 4 || status > 85) {
                // Unpaid and cancelled rows hide the cancel button; a status of 91 is above 85, so
                // it shows as cancelled in gray.
                holder.tvBtCancel.setVisibility(View.GONE);
                if (status < 4) {
                    holder.tvStatus.setText(R.string.unpaid);
                    holder.tvStatus.setTextColor(_cRed);
                } else {
                    holder.tvStatus.setText(R.string.tab_order_canceled);
                    holder.tvStatus.setTextColor(_cGray);
                }
            } else {
                holder.tvStatus.setText(R.string.ss_paid);
                holder.tvStatus.setTextColor(_cGreen);
                holder.tvBtCancel.setVisibility(View.VISIBLE);
                // The listener is set again on every bind because a recycled row may have held
                // another order. When the button is hidden, its old listener stays but cannot be
                // tapped.
                holder.tvBtCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showDialogCancel(orderDO);
                    }
                });
            }
            return v;
        }
    }


    private class ViewHolder {
        private TextView tvTime, tvStatus, tvPayMethod, tvBtCancel, tvFeeInput, tvReal, tvSub;
    }
}
