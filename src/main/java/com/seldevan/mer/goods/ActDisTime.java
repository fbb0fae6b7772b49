/*
 * Lets the user pick, add, edit and delete the shop's sale times in a radio-style list, then
 * return the chosen time's id to the calling screen. The selected id arrives in the intent extra
 * and is held in _idChecked. List taps change it, the footer row starts the date-then-time pickers
 * for a new entry, and long taps open edit and delete dialogs. Each add, edit or delete is posted
 * to the server first, and only on an "ok" of 1 are the in-memory list, the adapter and the local
 * goods database updated. The result is set on save, or when the entry originally passed in is
 * edited or deleted.
 */
package com.seldevan.mer.goods;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.seldevan.common.activity.BaseActLv;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.mer.goods.db.DBGoodsService;
import com.seldevan.mer.hr.ShopPerm;
import com.vellerix.mer.R;
import com.vellerix.mer.app.AppContext;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.utils.MyProperUtil;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;

/**
 * 选择或管理可售事件
 * <p>
 * 输入GoodsDisTime的id<br>
 * 返回GoodsDisTime的id
 */
public final class ActDisTime extends BaseActLv {

    /**
     * The same extra key carries the incoming selected id and the id returned in the result
     * intent.
     */
    public final static String INTENT_EXTRA_GTDID = "A";

    private DBGoodsService _dbGoods;
    private ShopBean _shop;

    private AdapterTime _adapter;

    private List<BeanDisTime> _listDisTime; // 可售事件列表

    /**
     * Zero means no time is selected. It is compared with each entry's id to decide which radio
     * button is checked.
     */
    private long _idChecked; // 选中的id
    /**
     * Kept fixed after init so that save can tell whether the selection changed and the server
     * callbacks can tell whether the caller's entry was touched.
     */
    private long _idCheckedSource; // 初始选中的id

    public ActDisTime() {
        _shop = ShopBean.getIns();
    }

    @Override
    protected void init() {
        _dbGoods = DBGoodsService.getIns(this);
        wtb.setText(R.string.adt_title);
        // The save button is only added when the shop has the goods permission. Without it the
        // result can still be set by the edit and delete callbacks.
        if (_shop.hasPerm(ShopPerm.PERM_GOODS)) {
            wtb.setTextRight(com.seldevan.common.R.string.save, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBtRightClick();
                }
            });
        }
        // A missing extra gives 0, so both fields start as "nothing selected".
        _idCheckedSource = _idChecked = getIntent().getLongExtra(INTENT_EXTRA_GTDID, 0);
        showDisTime();
    }

    /** 显示可售时段 */
    private void showDisTime() {
        // The footer is added before setAdapter. It sits at position _listDisTime.size(), which is
        // how onItemClick recognises it.
        View vFooter = LayoutInflater.from(this).inflate(R.layout.item_footer_bt, null);
        TextView tvFooter = (TextView) vFooter.findViewById(R.id.ifb);
        tvFooter.setText(R.string.adt_add_time);
        lv.addFooterView(vFooter);

        _listDisTime = _shop.getListDisTime();
        // A default is chosen only when the caller passed no selection.
        if (_idChecked == 0) { // 获取默认选中时间
            initIdCheckedDef();
        }
        _adapter = new AdapterTime();
        lv.setAdapter(_adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == _listDisTime.size()) {
                    showDatePacker(null, null);
                } else { // 设置为选中
                    BeanDisTime dtNew = _listDisTime.get(position);
                    // Past entries cannot be selected. Tapping the entry that is already selected
                    // clears the selection to 0.
                    if (dtNew.getTime() >= System.currentTimeMillis()) {
                        long idNew = _listDisTime.get(position).getId();
                        _idChecked = idNew == _idChecked ? 0 : idNew;
                        _adapter.notifyDataSetChanged();
                    } else {
                        toast(R.string.ag_t_time_error);
                    }
                }
            }
        });
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Long taps on the footer are ignored. Returning true consumes the gesture so no
                // ordinary click follows it.
                if (position < _listDisTime.size()) {
                    showDialogOpt(position);
                }
                return true;
            }
        });
    }

    /** 初始化初始选中的可售事件 */
    private void initIdCheckedDef() {
        // The loop never breaks, so the last future entry in list order wins. For [past, A, B]
        // with A and B in the future, B is selected.
        for (BeanDisTime dt : _listDisTime) {
            if (dt.getTime() > System.currentTimeMillis()) { // 只有未来的时间能选中
                _idChecked = dt.getId();
            }
        }
    }

    /** 右按钮点击：返回选中的id */
    private void onBtRightClick() {
        // The result is only set when the selection changed. Otherwise finish() leaves any result
        // already set by an edit or delete callback, or none at all.
        if (_idChecked != _idCheckedSource) {
            setDataReturned(_idChecked);
        }
        finish();
    }

    private void setDataReturned(long gdtid) {
        Intent data = new Intent();
        data.putExtra(INTENT_EXTRA_GTDID, gdtid);
        setResult(Activity.RESULT_OK, data);
    }

    /** 显示操作对话框 */
    private void showDialogOpt(final int position) {
        // The position is captured when the dialog is built, and both buttons act on the entry at
        // that index.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setNegativeButton(com.seldevan.common.R.string.del, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showDialogDel(position);
                    }
                })
                .setPositiveButton(R.string.modify, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showDialogSet(_listDisTime.get(position));
                    }
                }).create();
        dialog.show();
    }

    /** 显示日期选择器 */
    private void showDatePacker(final BeanDisTime dt, final TextView tvDate) {
        final Calendar cld = Calendar.getInstance();
        // A new entry starts one day ahead: 24 × 60 × 60 × 1000 = 86,400,000 ms after now. An
        // existing entry starts from its staged new time, or its saved time if none is staged.
        if (dt == null) {
            cld.setTimeInMillis(cld.getTimeInMillis() + 24L * 60 * 60 * 1000);
        } else {
            cld.setTimeInMillis(dt.getTimeNew() > 0 ? dt.getTimeNew() : dt.getTime());
        }
        DatePickerDialog dialog = new DatePickerDialog(this,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        if (dt == null) {
                            // For a new entry only the date is kept. Seconds and milliseconds are
                            // set to 59 and 999, so a 14:30 pick becomes 14:30:59.999.
                            cld.set(year, monthOfYear, dayOfMonth, 0, 0, 59);
                            cld.set(Calendar.MILLISECOND, 999);
                            // A null label tells showTimePacker that this is an add, so its
                            // callback posts the entry instead of staging a change.
                            showTimePacker(new BeanDisTime(cld.getTimeInMillis()), null);
                        } else {
                            // Editing changes only the date fields. The time of day already held
                            // in cld from the staged or saved time is kept.
                            cld.set(year, monthOfYear, dayOfMonth);
                            tvDate.setText(MyUtils.getFormatDateNoTime(cld));
                            dt.setTimeNew(cld.getTimeInMillis());
                        }
                    }
                }, cld.get(Calendar.YEAR), cld.get(Calendar.MONTH), cld.get(Calendar.DAY_OF_MONTH));
        dialog.show();
    }

    /** 显示时间选择器 */
    private void showTimePacker(final BeanDisTime dt, final TextView tvTime) {
        final Calendar cld = Calendar.getInstance();
        // When adding (tvTime null), the picker starts from the time built by the date step.
        cld.setTimeInMillis(tvTime != null && dt.getTimeNew() > 0 ? dt.getTimeNew() : dt.getTime());
        TimePickerDialog dialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                cld.set(Calendar.HOUR_OF_DAY, hourOfDay);
                cld.set(Calendar.MINUTE, minute);
                // The add path writes the saved time and posts it. The edit path only stages
                // timeNew and updates the label until the dialog is confirmed.
                if (tvTime == null) {
                    dt.setTime(cld.getTimeInMillis());
                    rqAddDisTime(dt);
                } else {
                    dt.setTimeNew(cld.getTimeInMillis());
                    tvTime.setText(MyUtils.getFormatTime(hourOfDay, minute));
                }
            }
        }, cld.get(Calendar.HOUR_OF_DAY), cld.get(Calendar.MINUTE), true);
        dialog.show();
    }

    /** 显示设置可售时段对话框 */
    private void showDialogSet(final BeanDisTime dt) {
        View v = LayoutInflater.from(this).inflate(R.layout.goods_dv_set_dis_time, null);
        final TextView tvDate = (TextView) v.findViewById(R.id.gdsdt_date);
        final TextView tvTime = (TextView) v.findViewById(R.id.gdsdt_time);
        // Each edit starts from the saved time, so a cancelled edit's picks are not carried over.
        dt.setTimeNew(dt.getTime());
        tvDate.setText(MyUtils.getFormatDateNoTime(dt.getTime()));
        tvTime.setText(MyUtils.getFormatTime(dt.getTime()));

        WdReleted wr = (WdReleted) v.findViewById(R.id.gdsdt_wr);
        wr.bind(dt);

        v.findViewById(R.id.gdsdt_date_v).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePacker(dt, tvDate);
            }
        });
        v.findViewById(R.id.gdsdt_time_v).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePacker(dt, tvTime);
            }
        });
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.adt_set_time)
                .setView(v)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Sends the staged timeNew. Cancelling leaves it staged, but the next edit
                        // resets it from the saved time.
                        rqSetDisTime(dt);
                    }
                }).create();
        dialog.show();
    }

    /** 显示删除可售事件对话框 */
    private void showDialogDel(final int position) {
        View v = LayoutInflater.from(this).inflate(R.layout.goods_dv_del_attr, null);
        WdReleted wr = (WdReleted) v.findViewById(R.id.gdda_wr);
        // The entry at the given index is looked up now, while rqDel looks it up again when the
        // delete is confirmed.
        wr.bind(_listDisTime.get(position));
        new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_alert)
                .setView(v)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.d_del_pos, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        rqDel(position);
                    }
                }).create().show();
    }

    /** 网络请求添加时间段 */
    private void rqAddDisTime(final BeanDisTime dt) {
        // Past or current times are rejected locally and never sent.
        if (dt.getTime() <= System.currentTimeMillis()) {
            toast(R.string.ag_t_time_error);
        } else {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("sid", _shop.getId());
            map.put("time", dt.getTime());
            String url = MyProperUtil.getUrl(this, "add_dis_time");
            new DhNet(url, MyUtils.packPostData(map)).doPost(new NetTask(this) {
                @Override
                public void doInUI(Response response, Integer transfer) {
                    // Only a response with "ok" equal to 1 changes state. The new server id comes
                    // from "data", defaulting to 0 if it is missing.
                    if (BbgJSONUtil.getInt(response.jSON(), "ok", 0) == 1) {
                        long id = BbgJSONUtil.getLong(response.jSON(), "data", 0L);
                        dt.setId(id);
                        // When nothing is selected, the first successfully added time becomes the
                        // selection.
                        if (_idChecked == 0) { // 设置默认id
                            _idChecked = dt.getId();
                        }
                        _listDisTime.add(dt);
                        _adapter.notifyDataSetChanged();
                        // The local database is written only after the server accepted the entry
                        // and the list was updated.
                        _dbGoods.addDisTime(dt);
                    }
                }
            });
        }
    }

    /** 网络请求修改时间段 */
    private void rqSetDisTime(final BeanDisTime dt) {
        // The staged time is checked, not the saved one, because that is the value sent in "time".
        if (dt.getTimeNew() <= System.currentTimeMillis()) {
            toast(R.string.ag_t_time_error);
        } else {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("id", dt.getId());
            map.put("sid", _shop.getId());
            map.put("time", dt.getTimeNew());
            String url = MyProperUtil.getUrl(this, "set_dis_time");
            new DhNet(url, MyUtils.packPostData(map)).doPost(new NetTask(this) {
                @Override
                public void doInUI(Response response, Integer transfer) {
                    if (BbgJSONUtil.getInt(response.jSON(), "ok", 0) == 1) {
                        // The row is redrawn only after updateSuc(), so the adapter reads the
                        // entry's state as it is after that call.
                        dt.updateSuc();
                        _adapter.notifyDataSetChanged();
                        // If the caller's original entry was edited, RESULT_OK is set with the
                        // unchanged id, so the caller gets a result even when the user leaves
                        // without saving.
                        if (dt.getId() == _idCheckedSource) {
                            setDataReturned(_idCheckedSource);
                        }
                        _dbGoods.setDisTime(dt);
                    }
                }
            });
        }
    }

    /** 网络请求删除可售时段 */
    private void rqDel(final int position) {
        final BeanDisTime dt = _listDisTime.get(position);
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("id", dt.getId());
        map.put("editor", AppContext.uid);
        // Goods ids are sent only when the entry has goods. Because of this guard the builder is
        // never empty when its last character is trimmed, so ids 5 and 9 become "5,9".
        if (dt.getListGoods().size() > 0) {
            map.put("sid", _shop.getId());
            StringBuilder sbGids = new StringBuilder();
            Iterator<BeanGoods> ite = dt.getListGoods().iterator();
            while (ite.hasNext()) {
                sbGids.append(ite.next().getId()).append(",");
            }
            map.put("gids", sbGids.delete(sbGids.length() - 1, sbGids.length()));
        }
        String url = MyProperUtil.getUrl(this, "del_dis_time");
        new DhNet(url, MyUtils.packPostData(map)).doPost(new NetTask(this) {
            @Override
            public void doInUI(Response response, Integer transfer) {
                if (BbgJSONUtil.getInt(response.jSON(), "ok", 0) == 1) {
                    // This removes the entry that was sent, wherever it now sits in the list.
                    _listDisTime.remove(dt);
                    _adapter.notifyDataSetChanged();
                    // Deleting the selected entry clears the selection.
                    if (dt.getId() == _idChecked) {
                        _idChecked = 0;
                    }
                    // If the caller's original entry is gone, the result carries whatever is
                    // selected now, which is 0 when that entry was also the selection.
                    if (dt.getId() == _idCheckedSource) {
                        setDataReturned(_idChecked);
                    }
                    _dbGoods.delDisTime(dt);
                }
            }
        });
    }

    /**
     * Reads _listDisTime directly, so notifyDataSetChanged() is needed after every list or
     * selection change.
     */
    private class AdapterTime extends BaseAdapter {

        @Override
        public int getCount() {
            return _listDisTime.size();
        }

        @Override
        public Object getItem(int position) {
            return _listDisTime.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Item ids are positions; the click handlers use positions and entry ids, not this
            // value.
            return position;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            // Each call inflates a new RadioButton and ignores the recycled view. The checked
            // state is derived only from _idChecked.
            RadioButton rb = (RadioButton) LayoutInflater.from(ActDisTime.this).inflate(R.layout.item_rb, null);
            final BeanDisTime disTime = _listDisTime.get(position);
            rb.setText(MyUtils.getFormatDate(disTime.getTime()));
            rb.setChecked(disTime.getId() == _idChecked);
            return rb;
        }
    }
}
