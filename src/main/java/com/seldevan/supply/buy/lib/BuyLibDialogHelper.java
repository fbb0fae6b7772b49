/*
 * Static dialogs for the library purchase screens: confirm a removal, enter a count, pick a unit
 * and count, set a price, and check delivered goods before signing. Each reports back through a
 * one-method callback interface. Dialogs that validate input attach their positive-button listener
 * after show(), replacing the default auto-dismiss, so bad input shows a toast and leaves the
 * dialog open. The goods-check path first fetches order detail from the server when the order's
 * lines are missing or incomplete. It then lists those lines, and every line must be checked
 * before the sign callback runs.
 */
package com.seldevan.supply.buy.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.CallbackBbg;
import com.seldevan.common.util.NetBbg;
import com.seldevan.common.widget.DialogProgressBbg;
import com.seldevan.supply.SupplyOgDO;
import com.seldevan.supply.SupplyOrderDO;
import com.seldevan.supply.SupplyOrderDialogHelper;
import com.seldevan.supply.buy.BeanSupplyGoodsWsBasic;
import com.seldevan.supply.buy.SupplyGoodsUnitNumDialog;
import com.seldevan.wholesale.goods.BeanUnit;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;

import java.util.List;

import org.json.JSONObject;

final class BuyLibDialogHelper {
    private BuyLibDialogHelper() {
    }

    /**
     * The callback runs only on the positive button; cancel or dismissing the dialog does nothing.
     */
    static void showDialogRemoveGoods(Context context, CharSequence goodsName, final RemoveCallback callback) {
        String msg = context.getString(R.string.buy_lib_remove_goods_confirm, goodsName);
        new AlertDialog.Builder(context)
                .setTitle(R.string.dialog_alert)
                .setMessage(msg)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onConfirm();
                    }
                }).create().show();
    }

    interface RemoveCallback {
        void onConfirm();
    }

    /**
     * The title is built as name(unit), for example "Rice(bag)". hint is a string resource id, as
     * EditText.setHint(int) expects.
     */
    static void showDialogNumBase(final Context context, CharSequence goodsName, CharSequence goodsUnit, int hint,
                                  final NumCallback callback) {
        final EditText etNum = new EditText(context);
        etNum.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        etNum.setHint(hint);

        final AlertDialog dg = new AlertDialog.Builder(context)
                .setTitle(new StringBuilder(goodsName).append("(").append(goodsUnit).append(")"))
                .setView(etNum)
                .setPositiveButton(R.string.confirm, null)
                .setNegativeButton(R.string.cancel, null)
                .create();
        // show() has to run before getButton, since AlertDialog creates its buttons only when
        // shown. Replacing the listener afterwards is what stops the dialog closing on invalid
        // input.
        dg.show();
        dg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String sNum = etNum.getText().toString().trim();
                // Blank input and values below 1 each show a toast and keep the dialog open. Any
                // other value is capped at Short.MAX_VALUE, so 40000 from getIntMoney reaches the
                // callback as 32767, always between 1 and 32767.
                if (sNum.length() < 1) {
                    MyUtils.showToastNull(context, R.string.putin_buy_num);
                } else {
                    final int numNew = MyUtils.getIntMoney(etNum);
                    if (numNew < 1) {
                        Toast.makeText(context, R.string.t_num_min, Toast.LENGTH_SHORT).show();
                    } else {
                        callback.onNum((short) Math.min(numNew, Short.MAX_VALUE));
                        dg.dismiss();
                    }
                }
            }
        });
    }

    interface NumCallback {
        void onNum(int num);
    }

    /**
     * Reuses the shared unit-and-count dialog with this screen's hint. The count is capped at
     * Short.MAX_VALUE before the cast, so a large count can't wrap into a negative short.
     */
    static void showDialogAddGoods(Context context, BeanSupplyGoodsWsBasic goods, final AddCallback callback) {
        SupplyGoodsUnitNumDialog.show(context, goods, 0, false, R.string.buy_lib_hint_num_often, new SupplyGoodsUnitNumDialog.Callback() {
            @Override
            public void onConfirm(BeanUnit bu, int num, int displayPriceFen) {
                callback.onAdd(bu, (short) Math.min(num, Short.MAX_VALUE), displayPriceFen);
            }
        });
    }

    interface AddCallback {
        void onAdd(BeanUnit unit, short num, int displayPriceFen);
    }

    /**
     * The price field starts from the goods' current price via getMoneyNum. The unit field is only
     * filled in, and the callback receives the price alone.
     */
    static void showDialogSetPrice(final Context context, BeanSupplyGoodsWsBasic goods, final PriceCallback callback) {
        View v = LayoutInflater.from(context).inflate(R.layout.buy_lib_dialog_set_price, null);
        final EditText etPrice = (EditText) v.findViewById(R.id.bldsp_et_price);
        EditText etUnit = (EditText) v.findViewById(R.id.bldsp_et_unit);
        etPrice.setText(MyUtils.getMoneyNum(goods.getPrice()));
        etUnit.setText(goods.getUnit());

        final AlertDialog dg = new AlertDialog.Builder(context)
                .setTitle(goods.getName())
                .setView(v)
                .setPositiveButton(R.string.confirm, null)
                .setNegativeButton(R.string.cancel, null)
                .create();
        dg.show();
        dg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String price = etPrice.getText().toString().trim();
                // An empty field or a lone decimal point is rejected; other text goes to
                // getIntMoney as it is.
                if (!MyUtils.isNumNotEmpty(price)) {
                    MyUtils.showToastNull(context, R.string.goods_detail_price);
                } else {
                    callback.onPrice(MyUtils.getIntMoney(price));
                    dg.dismiss();
                }
            }
        });
    }

    interface PriceCallback {
        void onPrice(int price);
    }

    /**
     * If the order needs detail, a progress dialog covers a GET to getSupplyStatOrderDetail with
     * the order's rqT and id. On success the response's data is written into the order before the
     * check dialog opens. On failure the progress dialog is dismissed and no check dialog follows.
     * Otherwise the check dialog opens at once.
     */
    static void showDialogGoodsCheck(final Context context, final BeanBuyLibSupplier supplier, final SupplyOrderDO order, final GoodsCheckCallback callback) {
        if (needOrderDetail(order)) {
            final DialogProgressBbg dg = new DialogProgressBbg(context, R.string.loading);
            NetBbg.getBbgUi(new StringBuilder("shop/getSupplyStatOrderDetail").append("?rqT=").append(order.getRqT())
                    .append("&id=").append(order.getId()), false, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    dg.dismiss();
                    if (NetBbg.isSuc(msg)) {
                        JSONObject jo = (JSONObject) msg.obj;
                        order.setDetailFromStat(BbgJSONUtil.getJSONObject(jo, "data"));

                        showDialogGoodsCheckReady(context, supplier, order, callback);
                    }
                }
            });
        } else {
            showDialogGoodsCheckReady(context, supplier, order, callback);
        }
    }

    /**
     * Detail is needed when the line list is null or empty, or when any line id is 0 or below; ids
     * [5, 0] return true.
     */
    private static boolean needOrderDetail(SupplyOrderDO order) {
        List<SupplyOgDO> ogs = order.getOgs();
        if (ogs == null || ogs.isEmpty()) {
            return true;
        }

        for (int i = 0, len = ogs.size(); i < len; ++i) {
            if (ogs.get(i).getId() <= 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * The line list is checked again here because a fetched detail can still leave it empty; the
     * user then gets an exception toast and no dialog.
     */
    private static void showDialogGoodsCheckReady(final Context context, BeanBuyLibSupplier supplier, final SupplyOrderDO order,
                                                  final GoodsCheckCallback callback) {
        final List<SupplyOgDO> ogs = order.getOgs();
        if (ogs == null || ogs.isEmpty()) {
            Toast.makeText(context, R.string.dm_exception, Toast.LENGTH_SHORT).show();

            return;
        }

        GoodsCheckAdapter adapter = new GoodsCheckAdapter(context, order, ogs);
        ListView lv = new ListView(context);
        lv.setAdapter(adapter);

        final AlertDialog dg = new AlertDialog.Builder(context)
                .setTitle(R.string.order_opt_got_goods)
                .setView(lv)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.order_opt_got_goods, null)
                .create();
        dg.show();
        // The sign button is wired after show() so an unchecked line keeps the dialog open. The
        // dialog is dismissed before onSign runs.
        dg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (allOgChecked(context, ogs)) {
                    dg.dismiss();

                    callback.onSign();
                }
            }
        });
    }

    /**
     * A null numChangedSign marks a line not yet confirmed or corrected; the first one found shows
     * a toast and stops the scan.
     */
    private static boolean allOgChecked(Context context, List<SupplyOgDO> ogs) {
        for (int i = 0, len = ogs.size(); i < len; ++i) {
            if (ogs.get(i).getNumChangedSign() == null) {
                Toast.makeText(context, R.string.buy_lib_check_goods_before_sign, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        return true;
    }

    interface GoodsCheckCallback {
        void onSign();
    }

    /**
     * Rows come from the order's line list, and each row's id is the line id. Both row buttons
     * call the shared order helpers with the order's rqT and redraw the list when the request
     * succeeds.
     */
    static final class GoodsCheckAdapter extends BaseAdapter {
        final Context context;
        private final LayoutInflater inf;
        final SupplyOrderDO order;
        private final List<SupplyOgDO> ogs;

        GoodsCheckAdapter(Context context, SupplyOrderDO order, List<SupplyOgDO> ogs) {
            this.context = context;
            inf = LayoutInflater.from(context);
            this.order = order;
            this.ogs = ogs;
        }

        @Override
        public int getCount() {
            return ogs.size();
        }

        @Override
        public Object getItem(int position) {
            return ogs.get(position);
        }

        @Override
        public long getItemId(int position) {
            return ogs.get(position).getId();
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            final ViewHolder holder;
            // Views are found once per new row and kept in its tag, so recycled rows skip the
            // lookups.
            if (v == null) {
                v = inf.inflate(R.layout.buy_lib_dialog_item_goods_check, parent, false);

                holder = new ViewHolder();
                holder.tvModify = (TextView) v.findViewById(R.id.bldigc_tv_modify);
                holder.tvNumSource = (TextView) v.findViewById(R.id.bldigc_tv_num_source);
                holder.tvNum = (TextView) v.findViewById(R.id.bldigc_tv_num);
                holder.tvUnit = (TextView) v.findViewById(R.id.bldigc_tv_unit);
                holder.tvName = (TextView) v.findViewById(R.id.bldigc_tv_name);
                holder.tvCorrect = (TextView) v.findViewById(R.id.bldigc_tv_correct);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            final SupplyOgDO og = ogs.get(position);
            holder.tvName.setText(og.getName());
            holder.tvUnit.setText(og.getUnit());

            // A non-zero numChangedSign is a change counted in the same units as num × 100. It is
            // shown next to the original count: num 5 with change -150 passes 350 to getMoneyNum.
            // Zero means confirmed unchanged and shows the plain count text.
            Short numChangedSign = og.getNumChangedSign();
            if (numChangedSign != null) {
                holder.tvCorrect.setVisibility(View.GONE);
                if (numChangedSign != 0) {
                    holder.tvNumSource.setVisibility(View.VISIBLE);
                    holder.tvNumSource.setText(Integer.toString(og.getNum()));

                    holder.tvNum.setText(MyUtils.getMoneyNum(numChangedSign + og.getNum() * 100));
                } else {
                    holder.tvNumSource.setVisibility(View.GONE);
                    holder.tvNum.setText(og.getNumText());
                }
            } else {
                holder.tvNumSource.setVisibility(View.GONE);
                holder.tvNum.setText(og.getNumText());

                // Only unchecked rows show the correct button. It sends the line's hand-out change
                // value as the sign change and redraws the list on success.
                holder.tvCorrect.setVisibility(View.VISIBLE);
                holder.tvCorrect.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SupplyOrderDialogHelper.rqSetNumChangedSign(context, og, og.getNumChangedHandout(), order.getRqT(), new CallbackBbg() {
                            @Override
                            public void suc(Object rs) {
                                notifyDataSetChanged();
                            }
                        });
                    }
                });
            }

            // The modify button is wired on every bind, including checked rows, so a line's count
            // can still be changed after checking.
            holder.tvModify.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SupplyOrderDialogHelper.dialogChangeSignNum(context, og, order.getRqT(), new CallbackBbg() {
                        @Override
                        public void suc(Object rs) {
                            notifyDataSetChanged();
                        }
                    });
                }
            });

            return v;
        }

        private static final class ViewHolder {
            TextView tvModify;
            TextView tvNumSource;
            TextView tvNum;
            TextView tvUnit;
            TextView tvName;
            TextView tvCorrect;
        }
    }
}
