/*
 * Runs the courier dispatch screen. On start it loads the shop's boxes from the server into a grid
 * and lists the boxes whose status is 0 in a spinner; the spinner chooses the box that receives
 * orders. Confirming an order number looks it up on the server, lets the user pick one when
 * several orders match, then files the chosen order into the selected box. mHandler is handed to
 * the grid adapter and also posted to by rqSetBoxStatus, and keeps the spinner entries in step
 * with listBox. A chain of three dialogs moves checked orders from one box to another.
 */
package com.vellerix.mer.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.common.account.ActSwitchAccount;
import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.util.UpdateManager;
import com.seldevan.common.widget.WdTopBar;
import com.vellerix.mer.R;
import com.vellerix.mer.adapter.AdapterBoxMigr;
import com.vellerix.mer.adapter.AdapterBoxOrder;
import com.vellerix.mer.adapter.AdapterDispatch;
import com.vellerix.mer.app.AppContext;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.bean.BeanBox;
import com.vellerix.mer.bean.BeanBox.ItemOrder;
import com.vellerix.mer.utils.MyProperUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.JSONUtil;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 地址调度、物流调度
 *
 */
public final class ActDispatchCour extends BaseAct {

    /**
     * Message codes for mHandler; in every message arg1 is the box's position in listBox, and for
     * HANDLER_BOX arg2 is passed on as posiSn.
     */
    public static final int HANDLER_ADD = 1;            //添加物流箱
    public static final int HANDLER_REMOVE = 2;         //移除物流箱
    public static final int HANDLER_SET = 3;            //设置状态
    public static final int HANDLER_BOX = 4;            //详情、调度
    public static final int HANDLER_PRINT = 5;          //打印

    //listview数据集
    private List<BeanBox> listBox;
    /**
     * Spinner entries, one per box with status 0; HANDLER_ADD inserts by ascending bid, while
     * entries loaded at start keep the server's order.
     */
    private List<BoxItem> listSn;
    //listview、adapter
    private AdapterDispatch adapterDispatch;
    /**
     * Shows each BoxItem by its toString, the box sn; it must be notified after every change to
     * listSn.
     */
    private ArrayAdapter<BoxItem> adapterSn;
    //boxItem, BeanBox order
    private BoxItem boxItem;
    /**
     * Order chosen for the pending add; rqAddOrderToBox captures it when the request is sent.
     */
    private ItemOrder order;
    /**
     * Candidates from the last multi-match lookup, indexed the same as the choice dialog's rows.
     */
    private ItemOrder[] orders;
    /**
     * Server id of the chosen order; -1 means none has been chosen, and showDialogOrder resets it
     * to -1.
     */
    private long orderId = -1;

    private UpdateManager updateManager;
    private boolean isConfirmClicked = false; //防重复点击
    /**
     * Shared shop singleton; it supplies the sbid request parameter and decides the top bar's
     * right-hand action.
     */
    private ShopBean mShop = ShopBean.getIns();


    @InjectView(id=R.id.adc_wtb)
    private WdTopBar wtb;
    @InjectView(id=R.id.ad_et_order_sn)
    private EditText etOrderSn;
    @InjectView(id=R.id.ad_sp_box_sn)
    private Spinner spBoxSn;
    @InjectView(id=R.id.ad_gv)
    private GridView gvBox;
    /**
     * Taps are routed by the injector to onClickCallBack, which starts the order lookup.
     */
    @InjectView(click="onClickCallBack", id=R.id.ad_bt)
    private TextView btConfirm;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_dispatch_cour);
        // The extra defaults to true, so the update check also runs when the activity is started
        // without it.
        if (getIntent().getBooleanExtra(LoginActivity.INTENT_AUTO_LOGIN, true)) {
            this.updateManager = new UpdateManager(this);
            this.updateManager.checkNewVersion(false);
        }
        init();//init other
    }


    /**
     * Views and adapters must exist before the box list request, because its reply fills listBox
     * and listSn and notifies both adapters.
     */
    private void init() {
        initView();
        rqGetBoxList();
    }


    //init view, event
    private void initView() {
        //top bar
        View.OnClickListener listenerLeft = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mShop.isCap();
                finish();
            }
        };
        // For isCap shops the right-hand button opens the main screen; for others it opens account
        // switching.
        if (mShop.isCap()) {
            wtb.setTextRight(R.string.ad_tv_main, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ActDispatchCour.this, ActMain.class);
                    startActivity(intent);
                }
            });
        } else {
            wtb.setTextRight(R.string.setting_switch, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(ActDispatchCour.this, ActSwitchAccount.class));
                }
            });

        }

        //gridview 数据集，adapter
        listBox = new ArrayList<>();
        // The adapter shares listBox itself, so the grid reflects in-place edits once it is
        // notified.
        adapterDispatch = new AdapterDispatch(this, listBox, mHandler);
        gvBox.setAdapter(adapterDispatch);

        //spinner boxSn 数据集，adapter
        listSn = new ArrayList<BoxItem>();
        adapterSn = new ArrayAdapter<BoxItem>(this, android.R.layout.simple_list_item_1, listSn);
        spBoxSn.setAdapter(adapterSn);
        spBoxSn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The chosen entry becomes the target box for rqAddOrderToBox.
                ActDispatchCour.this.boxItem = listSn.get(position);
                
                //选中物流箱
                listBox.get(boxItem.index).setChecked(listBox);
                // Redraws the grid and scrolls to the box the entry points at through its stored
                // listBox index.
                adapterDispatch.notifyDataSetChanged();
                gvBox.smoothScrollToPosition(boxItem.index);
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
    }


    /**
     * Runs on the main thread, so it may touch the spinner and adapters directly.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Read before the switch for every code, so arg1 must be a valid listBox position even
            // for codes that ignore it.
            BeanBox bx = listBox.get(msg.arg1);
            long bid = bx.getId();

            switch (msg.what) {
            case HANDLER_ADD: //insert box sn before the first boxItem whose bid is greater, if any
                int j;
                for (j=0; j<listSn.size(); j++) {
                    if (listSn.get(j).bid > bid) {
                        listSn.add(j, new BoxItem(bx, msg.arg1));
                        spBoxSn.setSelection(j);
                        break;
                    }
                }
                if (j == listSn.size()) {//otherwise append box sn at the end
                    listSn.add(j, new BoxItem(bx, msg.arg1));
                    spBoxSn.setSelection(j);
                }
                break;
            // Looks the entry up by bid rather than position, so it works even though spinner
            // order differs from grid order.
            case HANDLER_REMOVE: {
                int i;
                for (i=0; i<listSn.size(); i++) {
                    if (listSn.get(i).bid == bid) {
                        listSn.remove(i);
                        // When the removed entry was the selection, the entry now at the same slot
                        // is selected, or the last one; with 3 entries, removing slot 2 gives
                        // min(2, 1) = 1. An empty list leaves boxItem null.
                        if (boxItem != null && boxItem.bid == bid) {
                            boxItem = null;
                            if (!listSn.isEmpty()) {
                                int k = Math.min(i, listSn.size() - 1);
                                boxItem = listSn.get(k);
                                spBoxSn.setSelection(k);
                            }
                        }
                        break;
                    }
                }
                break;
            }
            // Swaps in a fresh BoxItem so the spinner shows the box's current sn; a box with no
            // entry is ignored.
            case HANDLER_SET: {
                for (int i=0; i<listSn.size(); i++) {
                    if (listSn.get(i).bid == bid) {
                        listSn.set(i, new BoxItem(bx, msg.arg1));
                        break;
                    }
                }
                break;
            }
            // arg2 is passed on as posiSn and decides which orders start checked in the detail
            // list.
            case HANDLER_BOX:
                showDialogBoxDetail(bx, msg.arg1, msg.arg2);
                break;
            case HANDLER_PRINT:
                print(bx, msg.arg1);
                break;

            default: break;
            }

            //刷新boxSn spinner
            adapterSn.notifyDataSetChanged();

        }
    };


    //click
    public void onClickCallBack(View v) {
        // ad_bt is the only id handled; an empty order number sends no request.
        switch (v.getId()) {
        default: break;
        case R.id.ad_bt: {  //查询
            String sn = etOrderSn.getText().toString();//订单编号不能为空
            if (MyUtils.notEmpty(sn))
                rqSnToId(sn);
            break;
        }
        }

    }


    /* start network request */

    //获取运单信息
    private void rqGetBoxList() {
        // Asks for this shop's boxes for the current user; a reply code of 1026 means success.
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("sbid", mShop.getId());//商户ID
        param.put("uid", AppContext.uid);//调度员ID

        String url = MyProperUtil.getUrl(this, "get_box_list");
        DhNet net = new DhNet(url ,param);
        net.doGet(new NetTask(this) {
            @Override
            public void doInUI(Response response, Integer transfer) {
                int code = JSONUtil.getInt(response.jSON(),"code");
                if(1026 == code){
                    JSONArray jsonArray = JSONUtil.getJSONArray(response.jSON(),"data");
                    // Each index i is the box's listBox position only because listBox is empty
                    // when init calls this.
                    for (int i=0; i<jsonArray.length(); i++) {
                        JSONObject joData = JSONUtil.getJSONObjectAt(jsonArray, i);
                        BeanBox bulkScan = new BeanBox(joData);
                        ActDispatchCour.this.listBox.add(bulkScan);
                        // Only boxes with status 0 get a spinner entry.
                        if (0 == bulkScan.getStatus())
                            listSn.add(new BoxItem(bulkScan, i));
                    }
                    // Defaults the target box to the first open box, so an order can be added
                    // without touching the spinner.
                    if (listSn.size() > 0)
                        boxItem = listSn.get(0);
                    adapterDispatch.notifyDataSetChanged();
                    adapterSn.notifyDataSetChanged();
                }
            }
        });
    }

    // 运单号 -> orderId
    private void rqSnToId(final String sn) {
        // Resolves an order number to server orders; code 1038 means the lookup succeeded.
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("sn", sn);//物流单号
        param.put("sbid", mShop.getId());//商户ID

        String url = MyProperUtil.getUrl(this, "sn_to_id");
        DhNet net = new DhNet(url, param);
        net.doGet(new NetTask(this) {
            @Override
            public void doInUI(Response response, Integer transfer) {
                if (1038 == JSONUtil.getInt(response.jSON(), "code")) {
                    JSONArray jsonArray = JSONUtil.getJSONArray(response.jSON(), "data");
                    // No match only shows a toast, one match is added at once, and two or more go
                    // to a choice dialog.
                    if (jsonArray.length() < 1) {
                        Toast.makeText(ActDispatchCour.this, R.string.ad_t_no_order, Toast.LENGTH_SHORT).show();
                    } else if (jsonArray.length() >= 2) {
                        // ss holds the row labels for the choice dialog, taken from each
                        // ItemOrder's toString.
                        String[] ss = new String[jsonArray.length()];
                        orders = new ItemOrder[ss.length];
                        for (int i=0; i<ss.length; i++) {
                             JSONObject joAt = JSONUtil.getJSONObjectAt(jsonArray, i);
                             orders[i] = new ItemOrder(joAt, JSONUtil.getString(joAt, "name"), JSONUtil.getString(joAt, "contact"));
                             ss[i] = orders[i].toString();
                         }
                        showDialogOrder(ss, sn);
                    } else {
                        // The single match becomes the pending order and is filed straight into
                        // the selected box.
                        order = new ItemOrder(JSONUtil.getJSONObjectAt(jsonArray, 0));
                        orderId = order.getId();
                        rqAddOrderToBox(sn);
                    }
                }
            }
        });
    }


    // 订单编号存入物流箱
    private void rqAddOrderToBox(final String sn) {
        // Stops with a toast when no box is selected or an earlier add is still waiting for its
        // reply.
        if (boxItem == null)
            Toast.makeText(this, R.string.ad_t_no_box, Toast.LENGTH_SHORT).show();
        else if (isConfirmClicked)
            Toast.makeText(this, R.string.ad_t_confirm_clicked, Toast.LENGTH_SHORT).show();
            else {
                // Set before sending and cleared in the reply handler whatever the code, so one
                // request is in flight at a time.
                isConfirmClicked = true;
                // Box and order are captured now, because the spinner or the order dialog may
                // change boxItem and order before the reply.
                final BoxItem target = boxItem;
                final ItemOrder sent = order;
                Map<String, Object> param = new HashMap<>();
                param.put("bid", boxItem.bid);//物流箱ID
                param.put("orderId", orderId);//运单ID
                param.put("editor", AppContext.uid);
                // type is 1 when the number starts with the digit zero, otherwise 0; "0123" gives
                // 1 and "123" gives 0.
                param.put("type", sn.startsWith("0")? 1 : 0);
                String url = MyProperUtil.getUrl(this, "add_order_to_box");
                DhNet net = new DhNet(url,MyUtils.packPostData(param));

                net.doPost(new NetTask(this) {
                    @Override
                    public void doInUI(Response response, Integer transfer) {
                        // Code 1028 means the order was stored; only then is the list updated and
                        // the input cleared for the next scan.
                        if (1028 == JSONUtil.getInt(response.jSON(), "code")) {
                            // Appends the order and box captured when the request was sent, which
                            // are the ones stored on the server.
                            listBox.get(target.index).getOrderList().add(sent);
                            adapterDispatch.notifyDataSetChanged();//通知适配器数据源改变
                            etOrderSn.setText("");
                        }
                        isConfirmClicked = false;
                    }
                });
            }
    }

    //设置物流箱状态
    private void rqSetBoxStatus(final BeanBox bx, final int status, final int position) {
        // Sends the new status for one box; code 1025 means it was applied.
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("id", bx.getId());
        param.put("status", status); // 0, 1
        param.put("editor", AppContext.uid);

        String url = MyProperUtil.getUrl(this, "set_box_status");
        DhNet net = new DhNet(url,MyUtils.packPostData(param));
        net.doPost(new NetTask(this) {
             @Override
             public void doInUI(Response response, Integer transfer) {
                 // Local status changes only after the server accepts it.
                 if (1025 == JSONUtil.getInt(response.jSON(), "code")) {
                     bx.setStatus(status);
                     adapterDispatch.notifyDataSetChanged();

                     Message msg = Message.obtain();
                     msg.arg1 = position;
                     // Status 0 adds the box to the spinner, any other status removes it; the
                     // message carries position so the handler can find the box.
                     msg.what = status == 0? HANDLER_ADD : HANDLER_REMOVE;
                     mHandler.sendMessage(msg);//通知mHandler，操作::BoxSn
                 }
                 // The server's message is shown whether or not the change succeeded.
                 Toast.makeText(ActDispatchCour.this, JSONUtil.getString(response.jSON(), "message"),
                         Toast.LENGTH_SHORT).show();
             }
        });
    }

    //批量调度物流箱
    private void rqTransBox(final int posiPre, final int postEnd, final List<ItemOrder> orderList) {
        // Asks the server to move the listed orders into the box at postEnd; code 1027 means it
        // did.
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("bid", listBox.get(postEnd).getId());
        // Only the order ids are sent, in the order of orderList.
        long[] orderIds = new long[orderList.size()];
        for (int i=0; i<orderIds.length; i++)
            orderIds[i] = orderList.get(i).getId();
        param.put("orderIds", orderIds);

        String url = MyProperUtil.getUrl(this, "trans_box");
        DhNet net = new DhNet(url,MyUtils.packPostData(param));
        net.doPost(new NetTask(this) {
             @Override
             public void doInUI(Response response, Integer transfer) {
                 if (1027 == JSONUtil.getInt(response.jSON(), "code")) {
                     // Local lists change only on success: the orders leave the source box and are
                     // appended to the destination.
                     listBox.get(posiPre).getOrderList().removeAll(orderList);
                     listBox.get(postEnd).getOrderList().addAll(orderList);
                     // Moves the grid to the destination box so the moved orders can be seen.
                     gvBox.setSelection(postEnd);
                     adapterDispatch.notifyDataSetChanged();
                }
            }
        });
    }



    //more than one order recognized for the sn
    private void showDialogOrder(String[] ss, final String sn) {
        // Cleared first so that Confirm with no row chosen shows a toast instead of reusing an
        // earlier order.
        order = null;
        orderId = -1;

        // No row starts checked (-1); each tap stores the order at that row from the orders array.
        AlertDialog dialog = new AlertDialog.Builder(this)
           .setTitle(R.string.ad_d_title_order)
           .setSingleChoiceItems(ss, -1, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                order = orders[which];
                orderId = order.getId();
              }
           })
           .setNegativeButton(R.string.cancel, null)
           .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Confirm needs a chosen row and then runs the same guarded add as a single match.
                if (order == null)
                    Toast.makeText(ActDispatchCour.this, R.string.ad_t_no_order, Toast.LENGTH_SHORT).show();
                else
                    rqAddOrderToBox(sn);
              }
           }).create();
           dialog.show();
    }


    /**
     * 查看详情，物流箱调度
     * position: msg.arg1
     */
    private void showDialogBoxDetail(final BeanBox bx, final int position, final int posiSn) {
        // Shows the box sn, its amount and its orders; Cancel closes, the neutral button starts a
        // move, and the positive button prints.
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_box_detail, null);
          ((TextView) view.findViewById(R.id.dbd_tv_box_sn)).setText(bx.getSn());
          ((TextView) view.findViewById(R.id.dbd_tv_sum)).setText(bx.getAmount()+"");

          final ListView lvOrder = (ListView) view.findViewById(R.id.dbd_lv_order);
          // The adapter works on the box's own order list, the same one the neutral handler reads
          // by index.
          AdapterBoxOrder adapterBoxOrder = new AdapterBoxOrder(this, bx.getOrderList(), 2, posiSn);
          lvOrder.setAdapter(adapterBoxOrder);

          // Neutral and positive get no listener here; they are set after show so a tap does not
          // close the dialog by default.
          final AlertDialog dialog = new AlertDialog.Builder(this)
             .setTitle(R.string.ad_d_title_detail)
             .setView(view)
             .setNegativeButton(R.string.cancel, null)
             .setNeutralButton(R.string.ad_d_detail_neu, null)
             .setPositiveButton(R.string.print, null).create();
          // getButton returns the buttons only once the dialog is shown, so show must come first.
          dialog.show();

          // BUTTON3 is the neutral button, the one labelled for moving orders.
          dialog.getButton(DialogInterface.BUTTON3).setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                  List<ItemOrder> orderList = new ArrayList<>();
                  // Order i is read from its row's checkbox; a row that is not laid out counts with
                  // the check it is drawn with (every order, or the one asked for).
                  for (int i=0; i<lvOrder.getCount(); i++) {
                      // getChildAt returns null for positions outside the laid-out rows, which
                      // sends those rows to the fallback rule.
                      View row = lvOrder.getChildAt(i - lvOrder.getFirstVisiblePosition());
                      if (row != null ? ((CheckBox) row.findViewById(R.id.ibo_cb_addr)).isChecked() : posiSn < 0 || posiSn == i)
                          orderList.add(bx.getOrderList().get(i));
                  }
                  // With no checked order the dialog stays open and shows a toast.
                  if (orderList.size() > 0) {
                      // Dismissed, not cancelled, and passed along so Cancel in the next dialogs
                      // can show it again.
                      dialog.dismiss(); //隐藏对话框
                      showDialogMigr(position, orderList, dialog); //选择新的物流箱
                  } else {
                    Toast.makeText(ActDispatchCour.this, R.string.ad_t_migr, Toast.LENGTH_SHORT).show();
                  }
              }
          });

          // BUTTON1 is the positive (print) button; printing runs the same path as HANDLER_PRINT.
          dialog.getButton(DialogInterface.BUTTON1).setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                 print(bx, position);
                 dialog.cancel();
              }
          });
    }


    /**
     * Lists every box for choosing the move's destination; posiPre is the source box's position in
     * listBox.
     */
    private void showDialogMigr(final int posiPre, final List<ItemOrder> orderList, final AlertDialog dialogDetail) {
        ListView lv = new ListView(this);
        // The adapter is given listBox itself, and the destination is read from each box's
        // isChecked flag.
        AdapterBoxMigr adapterBoxMigr = new AdapterBoxMigr(this, listBox);
        lv.setAdapter(adapterBoxMigr);
        // Cancel returns to the detail dialog; Confirm gets its listener after show.
        final AlertDialog dialog = new AlertDialog.Builder(this)
               .setTitle(R.string.ad_d_title_migr)
               .setView(lv)
               .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                      dialogDetail.show();
                      dialog.cancel();
                  }
               }).setPositiveButton(R.string.confirm, null).create();
            dialog.show();

            // Confirm closes this dialog first and then looks for the destination.
            dialog.getButton(DialogInterface.BUTTON1).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    int i;
                    // The first checked box in listBox order wins; when none is checked, a toast
                    // shows and neither dialog stays visible.
                    for (i=0; i<listBox.size(); i++) {
                        if (listBox.get(i).isChecked()) {
                            break;
                        }
                    }
                    if (i < listBox.size())
                        showDialogBoxMigrConfirm(posiPre, i, orderList, dialogDetail, dialog);
                    else
                        Toast.makeText(ActDispatchCour.this, R.string.ad_t_migr_box, Toast.LENGTH_SHORT).show();
                }
            });
    }


    /**
     * Shows the destination box's current orders and, in a second list, the orders about to be
     * moved, before sending the move.
     */
    private void showDialogBoxMigrConfirm(final int posiPre, final int posiEnd, final List<ItemOrder> orderList, 
            final AlertDialog dialogDetail, final AlertDialog dialogMigr) {
        // posiEnd is the destination's listBox position, which rqTransBox receives unchanged.
        BeanBox beanBox = listBox.get(posiEnd);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_box_detail, null);
            ((TextView) view.findViewById(R.id.dbd_tv_box_sn)).setText(beanBox.getSn());
            ((TextView) view.findViewById(R.id.dbd_tv_sum)).setText(beanBox.getAmount()+"");

            ListView lvOrder = (ListView) view.findViewById(R.id.dbd_lv_order);
            ListView lvOrderNew = (ListView) view.findViewById(R.id.dbd_lv_order_new);
            // Both lists use mode 1, unlike the detail dialog, which uses mode 2 with posiSn.
            AdapterBoxOrder adapterBoxOrder = new AdapterBoxOrder(this, beanBox.getOrderList(), 1);
            AdapterBoxOrder adapterBoxOrderNew = new AdapterBoxOrder(this, orderList, 1);
            lvOrder.setAdapter(adapterBoxOrder);
            lvOrderNew.setAdapter(adapterBoxOrderNew);
            // The second list is made visible here, since the detail dialog shares this layout
            // without it.
            lvOrderNew.setVisibility(View.VISIBLE);

            // Cancel goes back to the box chooser; Confirm gets its listener after show.
            final AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.ad_d_title_confirm)
                            .setView(view)
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Shows the chooser again, which this dialog's caller
                                    // dismissed.
                                    dialogMigr.show();
                                    dialog.cancel();
                                }
                            }).setPositiveButton(R.string.confirm, null).create();
            dialog.show();

            // Confirm sends the move and closes the whole chain; the grid updates only when the
            // reply reports success.
            dialog.getButton(DialogInterface.BUTTON1).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The request is sent before the dialogs are cancelled; the lists it uses are
                    // held by the request.
                    rqTransBox(posiPre, posiEnd, orderList);
                    dialogDetail.cancel();
                    dialogMigr.cancel();
                    dialog.cancel();
                }
            });
    }


    /**
     * Printing marks the box done: status 1 on success also removes it from the spinner through
     * HANDLER_REMOVE.
     */
    private void print(BeanBox beanBox, int position) {
        // A box whose amount is 0 is not printed and only shows a toast.
        if (beanBox.getAmount() > 0) {
            beanBox.setTime();//物流箱打印时间
            // setTime is called before the request, so the time is set even if the server refuses
            // the status.
            rqSetBoxStatus(beanBox, 1, position);
        } else {
            Toast.makeText(this, R.string.id_t_no_order, Toast.LENGTH_SHORT).show();
        }
    }


    /* end network request */



    @Override
    protected void toast(int resId) {
        // Short toast with a string resource; it is shown on this activity.
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }


    @Override
    protected void log(String msg) {
        // Logs at info level under the activity's tag.
        Log.i("ActDispatchCour", msg);
    }


    /**
     * Spinner entry for one open box: the box's server id for lookups and its sn for display.
     */
    private class BoxItem {
        private long bid;
        private String sn;

        /**
         * Position of the box in listBox, used to find and check the box in the grid; it must stay
         * valid while the entry exists.
         */
        private int index;

        BoxItem(BeanBox bx, int index) {
            this.bid = bx.getId();
            this.sn = bx.getSn();
            this.index = index;
        }

        @Override
        public String toString() {
            // ArrayAdapter labels each spinner row with this value.
            return sn;
        }
    }

}
