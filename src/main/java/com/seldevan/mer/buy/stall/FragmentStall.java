/*
 * Records stall sales for the buy screen. The user picks a stall in a grid, types an amount on a
 * custom keyboard and either chains more amounts with "+" or settles. Each amount becomes a
 * BeanOrderStall in _listOrderChecked while MyTextWatcher keeps a running total. Settlement merges
 * orders by stall, prepends them to the visible order list and sends them to the printer. Whether
 * printing succeeds or fails, printFinish stores them in DBOrder and resets the input. Stall data
 * comes from LogicStall, locally or through a network request answered in handleSuc.
 */
package com.seldevan.mer.buy.stall;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.mer.buy.ActBuy;
import com.seldevan.mer.buy.FragmentBase;
import com.seldevan.mer.buy.ModeBuy;
import com.seldevan.mer.shop.stall.BeanStall;
import com.seldevan.mer.shop.stall.DBStall;
import com.seldevan.mer.shop.stall.LogicStall;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.SharedPref;
import com.vellerix.mer.device.BbgWriter;
import com.vellerix.mer.device.CallbackConn;
import com.vellerix.mer.device.printer.ActPrinter;
import com.vellerix.mer.device.printer.PrintUtil;
import com.vellerix.mer.device.printer.Printer;
import com.vellerix.mer.utils.KeyboardBuilder;
import com.vellerix.mer.utils.NetUtil;
import com.vellerix.mer.widget.CustomProgressDialog;
import com.vellerix.mer.widget.WdPayMethod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class FragmentStall extends FragmentBase implements NetUtil.NetRqSuc
{
    //		UI
    private TextView _tvTotal;	//	总计
    /**
     * Holds either a single amount or a "+"-separated chain such as "12+3.5+"; the text after the
     * last "+" is the amount still being typed.
     */
    private EditText _etMoney;	//	金额
    /**
     * _vTotal is visible only while more than one amount is chained, and reset() uses that
     * visibility to decide whether to leave multi-amount mode.
     */
    private View _vSettle, _vTotal;
    private GridView _gvStall;	//	摊位
    private ListView _lvOrder;	//	订单
    private WdPayMethod wdPayMethod;

    /**
     * Backs the order ListView: the last day's orders loaded from DBOrder, with each settlement's
     * orders inserted at the front.
     */
    private List<BeanOrderStall> _listOrder = new ArrayList<BeanOrderStall>();


    /**
     * Shared stall logic: supplies the buyer stall list, fetches it over the network when empty
     * and notifies registered watchers of changes.
     */
    private LogicStall _logicStall = LogicStall.getIns();
    private ArrayList<BeanStall> _listStall;
    private AdapterStall _adapterStall;
    private AdapterOrder _adapterOrder;
    //		选中的摊位对应的订单模板
    private BeanOrderStall _orderTmpl = new BeanOrderStall();
    /**
     * Orders of the transaction in progress, one per amount in entry order; MyTextWatcher assumes
     * its last element matches the last entry of its prices array.
     */
    private List<BeanOrderStall> _listOrderChecked = new ArrayList<BeanOrderStall>();
    /**
     * Amounts above this value need confirmation in showDialogTotalConfirm before they are added;
     * read from SharedPref in initNumColumns.
     */
    private float _max;	//	最大金额提醒线
    private MyTextWatcher _textWatcher = new MyTextWatcher();
    /**
     * Stays null when initPrinter finds no printer, which makes settleAfterChecked show
     * showDialogNoPrinter instead of printing.
     */
    private PrintFormat _format;
    private DBOrder _dbOrder;

    //	PRINT	打印机
    private Printer _printer;
    /**
     * Print result callback. Both outcomes end in printFinish, so orders are always saved; a
     * failure only marks them unprinted first.
     */
    private BbgWriter _callbakPrint = new BbgWriter()
    {
        // A Handler made with the default constructor binds to the looper of the thread creating
        // this field, so printFinish and its view updates run there rather than on the printer's
        // callback thread.
        Handler mHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                printFinish();
            }
        };

        @Override
        public void suc()
        {
            mHandler.sendEmptyMessage(0);
        }

        @Override
        public void fail()
        {
            // Runs before the handler message so the orders reach batchInsert in printFinish
            // already flagged as unprinted.
            for (BeanOrderStall order : _listOrderChecked)
            {
                order.setStatus(BeanOrderStall.STATUS_UNPRINTED);
            }
            mHandler.sendEmptyMessage(0);
        }
    };
    /**
     * Registered at the end of showData and removed in onDestroyView; it refreshes the grid when
     * LogicStall reports a change.
     */
    private LogicStall.WatcherStallBuyer _watcherStall = new LogicStall.WatcherStallBuyer()
    {
        @Override
        public void onChanged()
        {
            _adapterStall.notifyDataSetChanged();
        }
    };

    public FragmentStall(ActBuy actBuy, List<FragmentBase> listMode)
    {
        super(actBuy, listMode);
    }

    @Override
    public int getModeName()
    {
        return R.string.stall;
    }

    @Override
    public int getModeDescr()
    {
        return R.string.stall_descr;
    }

    @Override
    protected int getMode()
    {
        return ModeBuy.MODE_STALL;
    }

    @Override
    public String getCourse()
    {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saveInstanceState)
    {
        // Only looks up views and sets listeners; adapters and data are set in onActivityCreated
        // because they need the keyboard, DBOrder and the context.
        View view = inflater.inflate(R.layout.buy_stall_fg, container, false);

        _vSettle = view.findViewById(R.id.fbs_v_settle);
        _vTotal = view.findViewById(R.id.fbs_v_total);
        _tvTotal = (TextView)view.findViewById(R.id.fbs_tv_total);
        _etMoney = (EditText)view.findViewById(R.id.fbs_et_money);
        wdPayMethod = (WdPayMethod) view.findViewById(R.id.fbs_paymethod);
        _gvStall = (GridView)view.findViewById(R.id.fbs_gv_stall);
        _lvOrder = (ListView)view.findViewById(R.id.fbs_lv_order);
        // The settle area toggles the order list open or closed, but this listener is installed
        // only when the layout starts with the list hidden.
        if (_lvOrder.getVisibility() == View.GONE)
        {
            _vSettle.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (_lvOrder.getVisibility() == View.GONE)
                    {
                        _lvOrder.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        _lvOrder.setVisibility(View.GONE);
                    }
                }
            });
        }
        // Long-pressing an order starts the two-step delete: a one-button dialog, then a
        // confirmation showing the order's time, name and total.
        _lvOrder.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                showDialogDeleteOrder(position);
                return true;
            }
        });

        // Amounts come from the KeyboardBuilder keyboard set up in onActivityCreated.
        MyUtils.unshowKeyboard(_etMoney);
        // Sets the grid column count and loads _max before any amount can be checked.
        initNumColumns();
        UtilNetStall.getInstance(getContext());	// 初始化
        return view;
    }

    @Override
    public void onActivityCreated(Bundle saveInstanceState)
    {
        super.onActivityCreated(saveInstanceState);

        // The finish key settles the transaction; every other code this listener receives calls
        // add(true), which appends the current amount and a "+".
        new KeyboardBuilder(getActivity(), new KeyboardBuilder.OnKeyboardListener()
        {
            @Override
            public void onKey(int primaryCode, int[] keyCodes)
            {
                if (primaryCode == KeyboardBuilder.CODE_FINISH)
                {
                    settle();
                }
                else
                {
                    add(true);
                }
            }
        }, R.xml.keyboard_stall, R.id.fbs_keyboardview);
        // The order adapter must exist before showData runs, because showData notifies it after
        // loading the last day's orders.
        _dbOrder = DBOrder.getInstance(getContext());
        _adapterOrder = new AdapterOrder(getContext(), _listOrder);
        _lvOrder.setAdapter(_adapterOrder);
        _etMoney.requestFocus();

        // An empty stall list triggers a network request with this fragment as callback, and
        // handleSuc then calls showData; otherwise the cached list is shown at once.
        List<BeanStall> listStall = _logicStall.getListStallBuyer();
        if (listStall.isEmpty())
        {
            _logicStall.rqGetStallList(getContext(), this);
        }
        else
        {
            showData();
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Pairs with addWatcherBuyer in showData so LogicStall stops notifying an adapter whose
        // views are gone.
        _logicStall.removeWatcherBuyer(_watcherStall);
    }

    @Override
    protected void initPrinter()
    {
        final PrintUtil printUtil = PrintUtil.getInstance(getContext());
        // If no printer is returned, _format stays null and settlement later goes through
        // showDialogNoPrinter.
        _printer = printUtil.getPrinterNew(getContext(), 4);
        if (_printer == null)
        {
            printUtil.showDialogPrinterLack(getContext(), getContext().getString(R.string.print_cont_shop), getEventPrinter());
        }
        else
        {
            _format = new PrintFormat(_printer, getResources());
            // A printer that is not connected yet is connected behind a progress dialog; the
            // callback uses message 1 for success and 0 for failure.
            if (!_printer.isConn())
            {
                final CustomProgressDialog dialogInit = new CustomProgressDialog(getContext(), R.string.dialog_initing);
                dialogInit.show();
                _printer.conn(new CallbackConn()
                {
                    Handler mHandler = new Handler()
                    {
                        @Override
                        public void handleMessage(Message msg)
                        {
                            dialogInit.dismiss();
                            // Success only dismisses the progress dialog; failure also shows the
                            // connection error dialog.
                            if (msg.what == 0)
                            {
                                printUtil.showDialogPrinterConnError(getContext(), getContext().getString(R.string.print_cont_shop), getEventPrinter());
                            }
                        }
                    };

                    @Override
                    public void suc()
                    {
                        mHandler.sendEmptyMessage(1);
                    }

                    @Override
                    public void fail()
                    {
                        mHandler.sendEmptyMessage(0);
                    }
                });
            }
        }
    }

    @Override
    protected void initData()
    {
    }

    //	设置数据
    private void showData()
    {
        // Stall grid and its click listeners are set up here rather than in onCreateView because
        // the list may arrive only after the network request.
        _listStall = _logicStall.getListStallBuyer();
        _adapterStall = new AdapterStall(getContext(), _listStall);
        _gvStall.setAdapter(_adapterStall);
        _gvStall.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Selection is single-choice: tapping the checked stall unchecks it, and tapping
                // another first clears all checks through resetStall.
                BeanStall stallCur = _listStall.get(position);
                if (stallCur.isChecked())
                {
                    stallCur.setChecked(false);
                }
                else
                {
                    resetStall();
                    stallCur.setChecked(true);
                }
                _adapterStall.notifyDataSetChanged();
            }
        });
        _gvStall.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Long press offers to close the stall, which removes it from the grid.
                showDialogInshopClose(position);
                return true;
            }
        });

        //	加载最近一天的订单
        long timeCur = System.currentTimeMillis();
        _listOrder.clear();
        // The window is the last 24 hours: 24 * 60 * 60 * 1000 = 86,400,000 ms, which still fits
        // in an int before being subtracted from the long time.
        List<BeanOrderStall> listOrder = _dbOrder.getList(timeCur - 24 * 60 * 60 * 1000, timeCur);
        if (!listOrder.isEmpty())
        {
            _listOrder.addAll(listOrder);
            _adapterOrder.notifyDataSetChanged();
        }
        // Registered last because the watcher notifies _adapterStall, which exists only from this
        // point on.
        _logicStall.addWatcherBuyer(_watcherStall);
    }

    //	添加匹配摊位订单,成功则添加到列表
    private boolean add(boolean isClickAdd)
    {
        boolean bSuc = false;
        // getStallChecked already shows a toast when no stall is selected, so this method adds no
        // message of its own in that case.
        BeanStall stall = getStallChecked();
        if (stall != null)
        {
            Editable money = _etMoney.getText();
            int length = money.length();
            if (length < 1)
            {
                toast(R.string.abuy_fs_t_money_null);
            }
            else
            {
                String sMoney = money.toString();
                // For "12+3.5" the last "+" is at 2 and sMoney becomes "3.5" with length 3; length
                // must follow so the decimal checks below measure the segment only.
                int lastIndexAdd = sMoney.lastIndexOf("+");
                if (lastIndexAdd > 0)
                {
                    sMoney = sMoney.substring(lastIndexAdd + 1);
                    length = sMoney.length();
                }

                if (sMoney.startsWith("."))
                {
                    if (length == 1)
                    {
                        toast(R.string.abuy_fs_t_money_null);
                        return bSuc;
                    }
                    // ".5" becomes "0.5" and parses directly, while ".55" (original length 3) has
                    // two decimal digits and goes to confirmation.
                    sMoney = sMoney.replace(".", "0.");
                    if (length > 2)
                    {
                        showDialogTotalConfirm(stall, sMoney, isClickAdd);
                        return bSuc;
                    }
                }
                else
                {
                    // length - index counts the dot plus the digits after it: "12.3" gives 4 - 2 =
                    // 2 and is accepted; "12.34" gives 5 - 2 = 3 and needs confirmation.
                    int index = sMoney.lastIndexOf(".");
                    if (index > -1 && length - index > 2)
                    {
                        showDialogTotalConfirm(stall, sMoney, isClickAdd);
                        return bSuc;
                    }
                }

                try
                {
                    float fMoney = Float.parseFloat(sMoney);
                    // Amounts below 0.1 are rejected as empty, so "0" or "0.0" give the same toast
                    // as an empty field.
                    if (fMoney > _max)
                    {
                        showDialogTotalConfirm(stall, sMoney, isClickAdd);
                    }
                    else if (fMoney < 0.1f)
                    {
                        toast(R.string.abuy_fs_t_money_null);
                    }
                    else
                    {
                        add(stall, fMoney, isClickAdd);
                        bSuc = true;
                    }
                }
                catch (NumberFormatException e)
                {
                    e.printStackTrace();
                    toast(R.string.abuy_fs_t_money_error);
                }
            }
        }
        return bSuc;
    }

    /**
     * Appends one order built from the template, then clears the stall selection, so the next
     * amount needs a stall chosen again.
     */
    private void add(BeanStall stall, float fMoney, boolean isClickAdd)
    {
        BeanOrderStall order = _orderTmpl.clone();
        order.set(stall, fMoney);
        _listOrderChecked.add(order);

        // Only keyboard-driven adds append a "+"; settle's add(false) leaves the text as it is
        // because the transaction ends there.
        if (isClickAdd)
        {
            StringBuilder sb = new StringBuilder();
            CharSequence sMoney = _etMoney.getEditableText();
            sb.append(sMoney);
            _etMoney.setText(sb.append("+"));
            _etMoney.setSelection(sb.length());
            // The first chained amount starts multi-amount mode: the watcher starts tracking, the
            // total view shows the first amount and appears.
            if (_listOrderChecked.size() == 1)
            {
                _textWatcher.init(sMoney);
                // The watcher is attached only after the first "+" has been appended, which is why
                // init places its index one past the first amount's length.
                _etMoney.addTextChangedListener(_textWatcher);
                _tvTotal.setText(sMoney);
                _vTotal.setVisibility(View.VISIBLE);
            }
        }
        resetStall();
    }

    //	结算
    private void settle()
    {
        // add(false) must succeed for the last amount; when it opens the confirmation dialog
        // instead, that dialog's confirm button calls settleAfterChecked itself.
        if (add(false))
        {
            settleAfterChecked();
        }
    }

    private void settleAfterChecked()
    {
        int payMethod = wdPayMethod.getPayMethod();
        long orderTime = System.currentTimeMillis();
        // Stamps every order with the same pay method and time, then folds later orders of the
        // same stall into the earlier one; stalls A, B, A end up as A (combined) and B.
        for (int i = 0; i < _listOrderChecked.size(); i++)
        {
            BeanOrderStall order = _listOrderChecked.get(i);
            order.set(payMethod, orderTime);
            for (int j = i + 1; j < _listOrderChecked.size(); j++)
            {
                BeanOrderStall orderNew = _listOrderChecked.get(j);
                if (order.getStallId() == orderNew.getStallId())
                {
                    order.combine(orderNew);
                    _listOrderChecked.remove(j);
                    // Steps back after removal so the element that moved into index j is also
                    // compared.
                    j--;
                }
            }
        }
        // Inserted at the front so the newest orders head the list; the adapter is notified only
        // in printFinish.
        _listOrder.addAll(0, _listOrderChecked);

        if (_format != null)
        {
            exePrint();
        }
        else
        {
            showDialogNoPrinter();
        }
    }

    //	执行打印
    private void exePrint()
    {
        // Formats all checked orders as one print job; the result arrives through
        // _callbakPrint.suc or fail.
        _callbakPrint.setData(_format.formatOrder(_listOrderChecked));
        _printer.write(_callbakPrint);
    }

    private void showDialogNoPrinter()
    {
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.dialog_alert)
                .setMessage(R.string.d_no_printer)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Cancelling without a printer takes the failure path, so the orders are
                        // still saved, marked unprinted, and the input is reset.
                        _callbakPrint.fail();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        _callbakPrint.fail();
                    }
                })
                .setPositiveButton(R.string.dbt_set_go, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // After a printer is set up in ActPrinter, updatePrinter retries exePrint
                        // with the same pending orders; unregisteAfterUpdate returns true.
                        ActPrinter.registeEvent(new ActPrinter.EventPrinter()
                        {
                            @Override
                            public void updatePrinter()
                            {
                                exePrint();
                            }

                            @Override
                            public boolean unregisteAfterUpdate()
                            {
                                return true;
                            }
                        });
                        startActivity(new Intent(getContext(), ActPrinter.class));
                    }
                }).create().show();
    }

    //	打印后的处理
    private void printFinish()
    {
        // Runs for both print outcomes; batchInsert must come before reset, which clears
        // _listOrderChecked.
        _adapterOrder.notifyDataSetChanged();	//	更新列表显示
        _dbOrder.batchInsert(_listOrderChecked);	//	批量插入数据库
        reset();
    }

    /**
     * Keeps the "+" chain in the amount field in step with _listOrderChecked and the total view,
     * reacting to each insert or delete in the text.
     */
    private class MyTextWatcher implements TextWatcher
    {
        /**
         * Offset in the text where the amount after the last "+" begins.
         */
        int index;
        /**
         * Sum of the completed amounts only; the amount still being typed is added on top of it
         * for display.
         */
        float total;
        /**
         * Completed amounts in order, one per order in _listOrderChecked.
         */
        float[] prices;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
            // Only deletions are handled here; start + after is the first character that will be
            // removed.
            if (count > after)
            {
                if (s.charAt(start + after) == '+')
                {
                    // Deleting the last "+" reopens the previous amount: its order is dropped, its
                    // stall checked again and its price taken off the total.
                    if (index >= start + after)
                    {
                        BeanOrderStall orderRemove = _listOrderChecked.remove(prices.length - 1);
                        resetStall();
                        orderRemove.getStall().setChecked(true);
                        _adapterStall.notifyDataSetChanged();

                        total -= prices[prices.length - 1];
                        prices = Arrays.copyOf(prices, prices.length - 1);
                        // Scans backward for the previous "+" to move index to the start of the
                        // amount that is now last again.
                        for (int i = start - count; i > 0; i--)
                        {
                            if (s.charAt(i) == '+')
                            {
                                index = i + 1;
                                break;
                            }
                        }
                        // With no completed amounts left the field returns to single-amount style
                        // and the watcher is detached.
                        if (prices.length == 0)
                        {
                            resetMoneyAsSingleStall();
                        }
                    }
                    else
                    {
                        log("beforeTextChanged-index < start + after");
                    }
                }
                else
                {
                    // Deleting a digit shows the new total: for "12+3.5" with index 3, deleting
                    // "5" parses "3." as 3.0 and shows 15.
                    if (index < start + after)
                    {
                        _tvTotal.setText(MyUtils.round2(total + Float.parseFloat(s.subSequence(index, start + after).toString())));
                    }
                    else
                    {
                        _tvTotal.setText(MyUtils.round2(total));
                    }
                }
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            // Only insertions are handled; start + before is where the new text starts, which
            // covers a typed "+" and add's setText that replaces the whole field.
            if (count > before)
            {
                if (s.charAt(start + before) == '+')
                {
                    // When add(true) turns "12+3" into "12+3+", start is 0, before 4 and count 5;
                    // "3" from index 3 to 4 is recorded, total becomes 15 and index moves to 5.
                    if (index <= start + before)
                    {
                        float price = Float.parseFloat(s.subSequence(index, start + before).toString());
                        prices = Arrays.copyOf(prices, prices.length + 1);
                        prices[prices.length - 1] = price;
                        total += price;
                        index = start + count;
                        log("onTextChanged-index = " + index);
                    }
                }
                else
                {
                    // A typed digit updates the shown total with the partial amount; an
                    // unparseable segment such as "3.." has its last character removed instead.
                    try
                    {
                        float price = Float.parseFloat(s.subSequence(index, start + count).toString());
                        _tvTotal.setText(MyUtils.round2(total + price));
                    }
                    catch (NumberFormatException e)
                    {
                        _etMoney.getText().delete(s.length() - 1, s.length());
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s)
        {

        }

        /**
         * index is one past the amount's length, just after the "+" that add appends, so typing
         * resumes in a fresh segment; the field switches to the blue, smaller style.
         */
        void init(CharSequence sMoney)
        {
            index = sMoney.length() + 1;
            log("init-index = " + index);
            total = Float.parseFloat(sMoney.toString());
            prices = new float[] {total};

            _etMoney.setTextColor(getResources().getColor(R.color.text_color_blue));
            _etMoney.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.fbs_ts_money_small));
        }
    }

    //	显示确认总金额对话框
    private void showDialogTotalConfirm(final BeanStall stall, final String  sMoney, final boolean isClickAdd)
    {
        // The questioned amount is shown large so the user can check it; sMoney may already carry
        // the "0." prefix added by add.
        TextView tv = new TextView(getContext());
        tv.setText(sMoney);
        tv.setTextColor(getResources().getColor(R.color.app_style));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 50);
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.buy_stall_total_dt)
                .setView(tv)
                .setNegativeButton(R.string.buy_stall_total_dne, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Editable editable = _etMoney.getEditableText();
                        int length = editable.length();
                        // Removes the text after the last "+" at the end of the field, where the
                        // amount awaiting confirmation was typed.
                        editable.delete(editable.toString().lastIndexOf("+") + 1, length);
                    }
                })
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // On confirm the amount is added even above _max; for the settle path,
                        // settlement continues since add(false) had returned false.
                        float fMoney;
                        try
                        {
                            fMoney = Float.parseFloat(sMoney);
                        }
                        catch (NumberFormatException e)
                        {
                            e.printStackTrace();
                            toast(R.string.abuy_fs_t_money_error);
                            return;
                        }
                        add(stall, fMoney, isClickAdd);
                        if (!isClickAdd)
                        {
                            settleAfterChecked();
                        }
                    }
                })
                .create().show();
    }


    //	条目长按删除
    private void showDialogDeleteOrder(final int position)
    {
        new AlertDialog.Builder(getContext())
                .setPositiveButton(com.seldevan.common.R.string.del, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showDialogDeleteConfirm(position);
                    }
                }).create().show();
    }

    private void showDialogDeleteConfirm(final int position)
    {
        // The order is read at the position passed when the dialog opened, and the same position
        // is removed on confirm.
        final BeanOrderStall order = _listOrder.get(position);
        StringBuilder sb = new StringBuilder();
        sb.append(getResources().getString(R.string.buy_stall_dm_del))
                .append(MyUtils.getFormatDateWithSecond(order.getOrderTime()))
                .append(" ").append(order.getName())
                .append(" ")
                .append(MyUtils.getMoneyWithLabel(order.getTotal()));
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.dialog_alert)
                .setMessage(sb)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        BeanOrderStall order = _listOrder.remove(position);
                        // Deletes by the order's local id in addition to removing it from the list
                        // in memory.
                        _dbOrder.del(Long.toString(order.getIdLoc()), "3");
                        _adapterOrder.notifyDataSetChanged();
                    }
                })
                .create().show();
    }

    //	判断是否选中摊位
    private BeanStall getStallChecked()
    {
        // Returns the first checked stall; null also results when the stall list has not been
        // loaded yet.
        if (_listStall != null)
        {
            for (BeanStall stall : _listStall)
            {
                if (stall.isChecked())
                {
                    return stall;
                }
            }
        }
        toast(R.string.abuy_fs_t_stall_null);
        return null;
    }

    //	交易完成后重置数据
    private void reset()
    {
        // Clearing the text runs while the watcher may still be attached; it is detached
        // afterwards in resetMoneyAsSingleStall, and only if multi-amount mode was active.
        _etMoney.setText("");
        if (_vTotal.getVisibility() == View.VISIBLE)
        {
            resetMoneyAsSingleStall();
        }
        _listOrderChecked.clear();
    }

    //	重置为单摊位模式
    private void resetMoneyAsSingleStall()
    {
        // Detaches the watcher and restores the normal colour and large text size, undoing
        // MyTextWatcher.init.
        _vTotal.setVisibility(View.GONE);
        _etMoney.removeTextChangedListener(_textWatcher);
        _etMoney.setTextColor(getResources().getColor(R.color.app_style));
        _etMoney.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.fbs_ts_money));
    }

    private void resetStall()
    {
        // Called both for single-choice selection and after each added amount, so no stall stays
        // checked once its amount is recorded.
        for (BeanStall stall : _listStall)
        {
            stall.setChecked(false);
        }
        _adapterStall.notifyDataSetChanged();
    }

    //	长按摊位歇业
    private void showDialogInshopClose(final int posi)
    {
        // The stall is captured before the dialog opens; confirmation removes it by the same
        // position, marks it out of shop and saves that flag through DBStall.
        final BeanStall stall = _listStall.get(posi);
        StringBuilder sbMsg = new StringBuilder();
        sbMsg
                .append(getResources().getString(R.string.buy_stall_t_close_inshop_1))
                .append(stall.getName())
                .append(getResources().getString(R.string.buy_stall_t_close_inshop_2));
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.dialog_alert)
                .setMessage(sbMsg)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        _listStall.remove(posi);
                        _adapterStall.notifyDataSetChanged();
                        stall.setInshop(false);
                        DBStall.getIns(getContext()).setInshop(stall);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create().show();
    }

    @Override
    protected void initNumColumns()
    {
        // Applied in onCreateView; re-reading _max here lets a changed alert amount apply to the
        // next validation.
        _gvStall.setNumColumns(SharedPref.getIns().getColumnNumStall());
        _max = SharedPref.getIns().getMoneyAlertStall();
    }

    @Override
    protected void resetFromSaveInfo(Bundle saveInstanceState)
    {
        log("resetFromSaveInfo _listStall = " + _listStall);
    }

    @Override
    protected void scanSuc(CharSequence authCode)
    {
    }

    @Override
    public void handleSuc()
    {
        // Network callback for rqGetStallList: the stall list is filled now, so the grid and order
        // list can be shown.
        showData();
    }

    private void toast(int resId)
    {
        Toast.makeText(getContext(), resId, Toast.LENGTH_SHORT).show();
    }

    private void log(String msg)
    {
        Log.i("FragmentStall", msg);
    }
}
