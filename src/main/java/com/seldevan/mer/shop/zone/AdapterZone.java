/*
 * Shows a shop's delivery zones as a nested, expandable list whose last row adds a new zone, and
 * lets the user edit, rename, reorder, open/rest or delete each zone through dialogs. The
 * top-level adapter reads its zones from the shared shop singleton, and opening a row builds a
 * child adapter for that zone's sub-list, one layer deeper. Edits go through the add/edit dialog,
 * which stores its views and chosen coordinates in instance fields; the request builders then read
 * those fields, and each server reply updates the local zones and redraws the list. The reorder
 * dialog, its arrow buttons and the reorder request share the from/to fields.
 */
package com.seldevan.mer.shop.zone;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.mer.shop.cour.BeanFreight;
import com.vellerix.mer.R;
import com.vellerix.mer.adapter.AdapterSetOrder;
import com.vellerix.mer.app.AppContext;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.utils.MyProperUtil;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.ioc.InjectUtil;
import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.JSONUtil;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;

/**
 * 配送信息列表
 */
final class AdapterZone extends BaseAdapter implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Shared shop state: it supplies the top-level zone list, the freight templates, the default
     * freight, the shop id and the request type.
     */
    private ShopBean mCour = ShopBean.getIns();

    private Activity mContext;

    /**
     * Zones shown at this level; index lookups, additions, removals and reorders all act on this
     * list in place, so changes also reach the zone that owns it.
     */
    private List<BeanZone> listZone;
    private ListView lvCurrent;

    /**
     * Parent zone of this level; null only for the top level, and it decides between the
     * first-level and child request fields and the freight defaults.
     */
    private BeanZone fAddrBean;
    /**
     * Nesting depth: 0 for the top level, and each child adapter gets its parent's value plus one.
     */
    private int layer;

    /**
     * Coordinates last passed to setLatLng; they are sent only if the "yes" location option is
     * checked when the dialog is confirmed.
     */
    private Double _lat, _lng; // 经纬度
    private RadioButton _rbYes;
    private EditText _etAddr;
    private TextView tvLat, tvLng;
    private View vLatLng;

    /**
     * Dropdown of freight templates, shared by every nested adapter; when it is null the add/edit
     * dialog hides the freight section.
     */
    private ArrayAdapter<BeanFreight> _adapterFreight;

    /**
     * Top-level constructor: layer stays 0 and fAddrBean stays null, so requests from this level
     * use the shop id as the parent key.
     */
    AdapterZone(Activity mContext, ListView lvCurrent) {
        InjectUtil.inject(this);
        this.mContext = mContext;
        listZone = mCour.getListZone();
        this.lvCurrent = lvCurrent;
        List<BeanFreight> listFreight = mCour.getListFreight();
        // The freight dropdown is built only when there is more than one template to choose from
        // and the shop has tag 8192; otherwise no freight choice is offered anywhere in the tree.
        if (listFreight.size() > 1 && mCour.hasTag(8192)) {
            _adapterFreight = new ArrayAdapter<BeanFreight>(mContext,
                    android.R.layout.simple_dropdown_item_1line, mCour.getListFreight());
        }
        // 此构造函数被调用时创建第一级
    }

    /**
     * Child-level constructor used by showItemList; it works on the opened zone's own sub-list and
     * reuses the parent's freight adapter instead of building a new one.
     */
    AdapterZone(Activity mContext, List<BeanZone> listZone, BeanZone fAddrBean, int layer,
            ListView lvCurrent, ArrayAdapter<BeanFreight> adapterFreight) {
        InjectUtil.inject(this);
        this.mContext = mContext;
        this.listZone = listZone;
        this.fAddrBean = fAddrBean;
        this.lvCurrent = lvCurrent;
        this.layer = layer;
        this._adapterFreight = adapterFreight;
    }

    @Override
    public int getCount() {
        // One extra row beyond the zones, for the bottom "add" item drawn in getView.
        return listZone.size() + 1;
    }

    @Override
    public BeanZone getItem(int position) {
        // The extra bottom row has no zone, so its item is null.
        return (position < listZone.size()) ? listZone.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    @SuppressLint("InflateParams")
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        // Each call inflates a new row and a new holder, so the listeners below capture this row's
        // position and zone directly.
        if (position < listZone.size()) { // add the zone item
            view = LayoutInflater.from(mContext).inflate(R.layout.item_zone, null, false);
            final ViewHolder viewHolder = new ViewHolder();
            viewHolder.vTop = view.findViewById(R.id.iz_v);
            viewHolder.vName = view.findViewById(R.id.iz_v_name);
            viewHolder.tvName = (TextView) view.findViewById(R.id.iz_tv_name);
            viewHolder.tvStatus = (TextView) view.findViewById(R.id.iz_tv_status);
            viewHolder.tvFreight = (TextView) view.findViewById(R.id.iz_tv_freight);
            viewHolder.tvArrow = (TextView) view.findViewById(R.id.iz_tv_arrow);
            viewHolder.lv = (ListView) view.findViewById(R.id.iz_lv);

            viewHolder.vTop.setVisibility(View.VISIBLE);
            final BeanZone beanZone = listZone.get(position);
            // The status label is hidden for status 1 and shown for any other status.
            viewHolder.tvStatus.setVisibility(beanZone.getStatus() == 1 ? View.GONE : View.VISIBLE);
            viewHolder.tvName.setText(beanZone.getName());
            viewHolder.tvFreight.setText(beanZone.getFreightName());

            /* 建立子列表 */
            showItemList(beanZone, position, viewHolder);

            // 点击事件
            viewHolder.vName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles the open flag stored on the zone, then shows or hides the nested
                    // list to match.
                    beanZone.setOpened(!beanZone.isOpened());
                    showItemList(beanZone, position, viewHolder);
                }
            });
            // 长按显示对话框
            viewHolder.vName.setOnLongClickListener(new View.OnLongClickListener(){
                @Override
                public boolean onLongClick(View v) {
                    showOptDialog(position, beanZone);
                    return true; // true 表示该事件里面处理完成
                }
            });
            // tvName点击和长按事件
            viewHolder.tvName.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showOptDialog(position, beanZone);
                    return true; // true 表示该事件里面处理完成
                }
            });
            viewHolder.tvName.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    gotoActZoneDetail(beanZone);
                }
            });
        } else { // add bottom item
            ViewHolder viewHolder = new ViewHolder();
            view = LayoutInflater.from(mContext).inflate(R.layout.item_zone_bottom, null, false);
            viewHolder.btAdd = (TextView) view.findViewById(R.id.iz_bt1);
            viewHolder.btAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A null zone makes the dialog work in "add" mode, creating a sibling at this
                    // level.
                    showDialogAddr(null); // 添加地址
                }
            });
        }
        return view;
    }

    /**
     * 收集该地址及其各级上级地址的序号
     * @param zone 地址
     */
    private void gotoActZoneDetail(BeanZone zone) {
        int[] posis = new int[] { zone.getIndex() };
        while (zone.getfAddr() != null) {
            zone = zone.getfAddr();
            posis = Arrays.copyOf(posis, posis.length + 1);
            posis[posis.length - 1] = zone.getIndex();
        }
    }

    /**
     * Shows the nested list when the zone is open and swaps the arrow icon to match. A child
     * adapter is created only while layer is below 2, so sub-lists are built at layers 0 and 1 and
     * the tree shows three levels at most. Each opening builds a fresh adapter over the zone's
     * child list.
     */
    private void showItemList(final BeanZone beanZone, int position, ViewHolder viewHolder) {
        if (beanZone.isOpened()) {
            // 显示列表
            viewHolder.lv.setVisibility(View.VISIBLE);
            if (layer < 2) {
                // 调用构造函数
                List<BeanZone> listChild = beanZone.getListZone();
                AdapterZone adapterZone = new AdapterZone(mContext, listChild, beanZone, layer + 1,
                        viewHolder.lv, _adapterFreight);
                viewHolder.lv.setAdapter(adapterZone);
            }
            viewHolder.tvArrow.setCompoundDrawablesWithIntrinsicBounds(0,
                    0, R.drawable.ic_arrow_down, 0);
        } else {
            // 隐藏列表
            viewHolder.lv.setVisibility(View.GONE);
            viewHolder.tvArrow.setCompoundDrawablesWithIntrinsicBounds(0, 0, com.seldevan.common.R.drawable.ic_go, 0);
        }
    }

    /**
     * 设置地址
     * @param position
     * @param beanZone
     */
    private void showOptDialog(final int position, final BeanZone beanZone) {
        String[] items = new String[4];
        Resources resources = mContext.getResources();
        items[0] = resources.getString(R.string.shop_zone_d_modify);

        items[1] = resources.getString(beanZone.getStatus() == 1 ?
                        R.string.addr_set_status_rest : R.string.addr_set_status_normal);
        items[2] = resources.getString(R.string.set_order);
        items[3] = resources.getString(R.string.shop_zone_d_del);
        new AlertDialog.Builder(mContext).setItems(items,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                // 弹出对话框，更改地址
                                showDialogAddr(beanZone);
                                break;
                            case 1:// 设置地址状态
                                rqSetAddrStatus(beanZone);
                                break;

                            case 2:
                                showSetOrderDialog(position);
                                break;
                            case 3:
                                showDialogDel(beanZone); // 删除配送地址
                                break;
                            default:
                                break;
                        }
                    }
                }).create().show();
    }

    private String getAddr() {
        StringBuilder rs = new StringBuilder();
        if (fAddrBean != null) {
            rs.append(fAddrBean.getName());
        }
        rs.append(_etAddr.getText());
        return rs.toString().trim();
    }

    /**
     * Offers to replace the typed name with a name derived from the picked location; the negative
     * button just closes the dialog and keeps the current text.
     */
    private void showDialogAddrConfirm(final String addr) {
        StringBuilder message = new StringBuilder(mContext.getResources()
                .getString(R.string.sz_d_addr_update));
        message.append(addr);

        new AlertDialog.Builder(mContext)
            .setTitle(R.string.dialog_alert)
            .setMessage(message)
            .setNegativeButton(R.string.sz_d_bt_addr_latlng, null)
            .setPositiveButton(R.string.sz_d_bt_addr_update,
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Replaces the name field and moves the cursor to its end.
                    _etAddr.setText(addr);
                    _etAddr.setSelection(addr.length());
                }
            })
            .create().show();
    }

    /**
     * Needs showDialogAddr to have run first, because it uses the dialog's views kept in fields. A
     * null lat only hides the coordinate row; a non-null lat also expects non-null lng and addr. A
     * non-empty addr has the parent's full-name prefix removed, and the confirm dialog appears
     * only if the result differs from the trimmed text already in the field.
     */
    void setLatLng(Double lat, Double lng, String addr) {
        if (lat != null) {
            _lat = lat;
            _lng = lng;
            if (!addr.equals("")) { // 更改地址确认对话框
                addr = getAddrForUpdate(addr);
                if (!addr.equals(_etAddr.getText().toString().trim())) {
                    showDialogAddrConfirm(addr);
                }
            }

            tvLat.setText(lat.toString());
            tvLng.setText(lng.toString());
            vLatLng.setVisibility(View.VISIBLE);
            // Any coordinates received also select the "yes" location option, so they will be sent
            // when the dialog is confirmed.
            _rbYes.setChecked(true);
        } else {
            vLatLng.setVisibility(View.GONE);
        }
    }

    /**
     * Removes the parent's full name from the front, so a child keeps only its own part. Example:
     * parent full name "AB" and addr "ABC" give "C"; an addr that does not start with "AB" comes
     * back unchanged.
     */
    private String getAddrForUpdate(String addr) {
        if (fAddrBean != null) {
            String fName = fAddrBean.getNameContainsFatherName();
            if (addr.startsWith(fName)) {
                addr = addr.substring(fName.length());
            }
        }
        return addr;
    }

    @SuppressLint("InflateParams")
    private void showDialogAddr(final BeanZone beanZone) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.dialog_zone, null);
        RadioButton rbAsFather = null;
        Spinner spFreight = null;
        if (fAddrBean != null) { // 父地址
            v.findViewById(R.id.dz_v_father).setVisibility(View.VISIBLE);
            TextView tvAddrFather = (TextView) v.findViewById(R.id.dz_tv_addr_father);
            tvAddrFather.setText(fAddrBean.getNameContainsFatherName());
        }
        if (_adapterFreight != null) { // 配送信息
            v.findViewById(R.id.dz_v_freight).setVisibility(View.VISIBLE);
            rbAsFather = (RadioButton) v.findViewById(R.id.adf_rb_as_father);
            final RadioButton rbCustom = (RadioButton) v.findViewById(R.id.adf_rb_custom);
            final TextView tvFreightDef = (TextView) v.findViewById(R.id.adf_tv_freight);
            spFreight = (Spinner) v.findViewById(R.id.adf_sp_freight);
            // The radio buttons and spinner are only found when the freight section is shown;
            // otherwise they stay null and no freight is sent.
            initDataFreight(beanZone, spFreight, rbAsFather, rbCustom, tvFreightDef);
        }
        _etAddr = (EditText) v.findViewById(R.id.dz_et_addr);
        initViewOfLocation(v, false);

        AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
        if (beanZone == null) {
            dialog.setTitle(R.string.shop_zone_d_add);
        } else {
            dialog.setTitle(R.string.shop_zone_d_modify);
            _etAddr.setText(beanZone.getName());
            // In edit mode this passes the zone's own name, so the confirm prompt shows only if
            // the stripped name differs from the field's text.
            setLatLng(beanZone.getLat(), beanZone.getLng(), beanZone.getName());
        }
        final Spinner spinner = spFreight;
        final RadioButton button = rbAsFather;
        dialog.setView(v)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String addr = _etAddr.getText().toString().trim();
                    if (addr.equals("")) {
                        Toast.makeText(mContext, R.string.shop_zone_t_addr_null, Toast.LENGTH_SHORT)
                             .show();
                    } else {
                        BeanFreight freight = null;
                        // A freight goes into the request only when "custom" is chosen; choosing
                        // "as father" leaves it null, meaning inherited. The button is set in the
                        // same branch as the spinner, so it is non-null here.
                        if (spinner != null && !button.isChecked()) {
                            freight = (BeanFreight) spinner.getSelectedItem();
                        }
                        if (beanZone == null) { // 添加地址
                            newAddr(addr, freight);
                        } else {
                            setAddr(beanZone, addr, freight);
                        }
                    }
                }
            }).create().show();
    }

    /**
     * 初始化配送信息等
     * @param zone 地址
     * @param spFreight 配送模板
     * @param rbAsFather 同上级配送
     * @param rbCustom 自定义配送
     * @param tvFreightDef 默认配送
     */
    private void initDataFreight(final BeanZone zone, final Spinner spFreight,
            final RadioButton rbAsFather, final RadioButton rbCustom, final TextView tvFreightDef) {
        spFreight.setAdapter(_adapterFreight);
        rbAsFather.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    rbCustom.setChecked(false);
                    spFreight.setVisibility(View.GONE);
                    tvFreightDef.setVisibility(View.VISIBLE);
                }
            }
        });
        rbCustom.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    rbAsFather.setChecked(false);
                    spFreight.setVisibility(View.VISIBLE);
                    tvFreightDef.setVisibility(View.GONE);
                }
            }
        });

        BeanFreight freightDef;
        // At the top level the inherited freight is the shop default; below it, it is the parent's
        // resolved freight.
        if (fAddrBean == null) {
            rbAsFather.setText(R.string.def);
            freightDef = mCour.getFreightDef();
        } else {
            rbAsFather.setText(R.string.addr_same_father);
            freightDef = fAddrBean.getFreight(mCour);
        }
        tvFreightDef.setText(freightDef.getName());

        if (zone != null) {
            BeanFreight freightCustom = zone.getFreightSelf();
            if (freightCustom != null) { // 自定义
                rbCustom.setChecked(true);
                // The spinner index comes from the freight's own index, which assumes the template
                // order matches the dropdown's list.
                spFreight.setSelection(freightCustom.getIndex());
            } else {
                rbAsFather.setChecked(true);
            }
        } else {
            rbAsFather.setChecked(true);
            // For a new zone the spinner starts on the default template, so switching to "custom"
            // begins from it.
            spFreight.setSelection(freightDef.getIndex());
        }
    }

    /**
     * Finds the location views and stores them in fields for setLatLng. When isFirst is true the
     * "parent" option is hidden; showDialogAddr passes false.
     */
    private void initViewOfLocation(View v, boolean isFirst) {
        tvLat = (TextView) v.findViewById(R.id.vl_tv_lat);
        tvLng = (TextView) v.findViewById(R.id.vl_tv_lng);
        vLatLng = v.findViewById(R.id.vl_v_latlng);

        RadioButton rbNo = (RadioButton) v.findViewById(R.id.vl_rb_no);
        _rbYes = (RadioButton) v.findViewById(R.id.vl_rb_yes);
        RadioButton rbParent = (RadioButton) v.findViewById(R.id.vl_rb_parent);
        RadioButton rbChild = (RadioButton) v.findViewById(R.id.vl_rb_child);

        if (isFirst) { // 地址设置中，不可选父地址
            rbParent.setVisibility(View.GONE);
        }

        MyOnClickListenerOfLocation myOnClickListener = new MyOnClickListenerOfLocation(rbNo,
                rbParent, rbChild);
        rbNo.setOnClickListener(myOnClickListener);
        _rbYes.setOnClickListener(myOnClickListener);
        rbParent.setOnClickListener(myOnClickListener);
        rbChild.setOnClickListener(myOnClickListener);
    }

    /**
     * Makes the four location options mutually exclusive by unchecking the other three on each
     * click. Only the "no" option hides the coordinate row; the other options leave its visibility
     * as it is.
     */
    private class MyOnClickListenerOfLocation implements View.OnClickListener {
        RadioButton rbNo;
        RadioButton rbParent;
        RadioButton rbChild;

        private MyOnClickListenerOfLocation(RadioButton rbNo, RadioButton rbParent,
                RadioButton rbChild) {
            this.rbNo = rbNo;
            this.rbParent = rbParent;
            this.rbChild = rbChild;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.vl_rb_no: // 无经纬度
                    vLatLng.setVisibility(View.GONE);
                    setChecked(rbNo, _rbYes, rbParent, rbChild);
                    break;
                case R.id.vl_rb_yes: // 有精度
                    setChecked(_rbYes, rbNo, rbParent, rbChild);
                    break;
                case R.id.vl_rb_parent: // 上级地址 经纬度
                    setChecked(rbParent, _rbYes, rbNo, rbChild);
                    break;
                case R.id.vl_rb_child: // 下级地址 经纬度
                    setChecked(rbChild, _rbYes, rbNo, rbParent);
                    break;
                default:
                    break;
            }
        }

        private void setChecked(RadioButton rbChecked, RadioButton rbUnchecked1,
                RadioButton rbUnchecked2, RadioButton rbUnchecked3) {
            rbChecked.setChecked(true);
            rbUnchecked1.setChecked(false);
            rbUnchecked2.setChecked(false);
            rbUnchecked3.setChecked(false);
        }
    }

    private void showDialogDel(final BeanZone addr) {
        new AlertDialog.Builder(mContext)
            .setTitle(R.string.dialog_alert)
            .setMessage(R.string.shop_zone_d_del_msg)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(com.seldevan.common.R.string.del, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    rqDelAddr(addr);
                }
            })
            .create().show();
    }

    /**
     * Shared request fields for add and edit. Coordinates are included only when "yes" is checked
     * and a longitude was set, and "fid" only when a custom freight was chosen.
     */
    private Map<String, Object> getRqAddrData(String addr, BeanFreight freight) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("name", addr);
        if (_rbYes.isChecked() && _lng != null) {
            map.put("lng", _lng);
            map.put("lat", _lat);
        }
        if (freight != null) {
            map.put("fid", freight.getId());
        }
        map.put("rqType", mCour.getType());
        return map;
    }

    private void newAddr(final String addr, final BeanFreight freight) {
        Map<String, Object> map = getRqAddrData(addr, freight);
        // The coordinates are read back from the map, so the new local zone gets null coordinates
        // exactly when none were sent.
        final Double lat = (Double) map.get("lat");
        final Double lng = (Double) map.get("lng");

        final int index;
        if (fAddrBean != null) {
            map.put("fk", fAddrBean.getId()); // 父级ID
            // The new zone's index is the current sibling count, taken before the add. Example:
            // three siblings give index 3, the next slot.
            index = fAddrBean.getListZone().size();
            if (fAddrBean.getListZone().isEmpty()) {
                // Flags that this request creates the parent's first child.
                map.put("isFirstChild", true); // 创建的是上级地址的第一个子地址
            }
        } else {
            map.put("isFirst", true); // 是否第一级地址
            map.put("fk", mCour.getId());
            index = mCour.getListZone().size();
        }
        map.put("orgid", mCour.getId());

        String url = MyProperUtil.getUrl(mContext, "add_addr");
        new DhNet(url, MyUtils.packPostData(map)).doPost(new NetTask(mContext) {
            @Override
            public void doInUI(Response response, Integer transfer) {
                // On success the new id is read from "data" and the zone is appended locally, then
                // the list scrolls to it; on failure the server's "message" is shown.
                if (BbgJSONUtil.getInt(response.jSON(), "ok", 0) == 1) {
                    BeanZone beanZone = new BeanZone(JSONUtil.getLong(response.jSON(), "data"),
                            fAddrBean, addr, lat, lng, index, freight);
                    listZone.add(beanZone);
                    notifyDataSetChanged();
                    lvCurrent.setSelection(listZone.size() - 1);
                } else {
                    Toast.makeText(mContext, JSONUtil.getString(response.jSON(), "message"),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Sends an update only when isChanged reports a difference. On success the local zone takes
     * the new name, the coordinates actually sent, and the freight, which may be null to mean
     * inherited.
     */
    private void setAddr(final BeanZone beanZone, final String addr, final BeanFreight freight) {
        if (isChanged(beanZone, addr, freight)) {
            final Map<String, Object> map = getRqAddrData(addr, freight);
            map.put("id", beanZone.getId()); // ID
            String url = MyProperUtil.getUrl(mContext, "set_addr");
            new DhNet(url, MyUtils.packPostData(map)).doPost(new NetTask(mContext) {
                @Override
                public void doInUI(Response response, Integer transfer) {
                    if (BbgJSONUtil.getInt(response.jSON(), "ok", 0) == 1) {
                        beanZone.set(addr, (Double) map.get("lat"), (Double) map.get("lng"));
                        beanZone.setFreight(freight);
                        notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * 判断地址或配送模板是否已更改
     * @param beanZone
     * @param addr
     * @param freight
     * @return boolean True 已更改
     */
    private boolean isChanged(BeanZone beanZone, String addr, BeanFreight freight) {
        boolean ischanged = true;
        if (beanZone.getName().equals(addr)) {
            Long sfidPre = beanZone.getSfid();
            if (sfidPre == null) {
                if (freight == null) { // 未更改
                    ischanged = false;
                }
            } else {
                if (freight != null && sfidPre.longValue() == freight.getId().longValue()) { // 未更改
                    ischanged = false;
                }
            }
        }
        return ischanged;
    }

    /**
     * 设置地址状态（开店、休息）
     */
    private void rqSetAddrStatus(final BeanZone beanZone) {
        Map<String, Object> map = new HashMap<>();
        map.put("id", beanZone.getId());
        // Toggles between 1 and 2: status 1 becomes 2, and any other status becomes 1. The local
        // status changes only after the server confirms.
        final int newStatus = beanZone.getStatus() == 1 ? 2 : 1;
        map.put("status", newStatus);
        map.put("editor", AppContext.uid);
        String url = MyProperUtil.getUrl(mContext, "set_addr_status");
        new DhNet(url, MyUtils.packPostData(map))
                .doPost(new NetTask(mContext) {
                    @Override
                    public void doInUI(Response response, Integer transfer) {
                        if (BbgJSONUtil.getInt(response.jSON(), "ok", 0) == 1) {
                            beanZone.setStatus(newStatus);
                            notifyDataSetChanged();
                        }
                    }
                });
    }

    /**
     * 删除地址
     * @param addr
     */
    private void rqDelAddr(final BeanZone addr) {
        Map<String, Object> map = new HashMap<>();
        map.put("id", addr.getId());
        map.put("rqType", mCour.getType());
        String url = MyProperUtil.getUrl(mContext, "del_addr");
        new DhNet(url, MyUtils.packPostData(map))
                .doGet(new NetTask(mContext) {
                    @Override
                    public void doInUI(Response response, Integer transfer) {
                        if (BbgJSONUtil.getInt(response.jSON(), "ok", 0) == 1) {
                            // Removal is by object, and it happens before renumbering.
                            listZone.remove(addr); // 移除列表
                            // sn减一
                            for (int i = addr.getIndex(); i < listZone.size(); i++) {
                                BeanZone tmp = listZone.get(i);
                                tmp.setIndex(tmp.getIndex() - 1);
                            }
                            if (addr.getIndex() < listZone.size()) {
                                // Then renumbers the same tail so each stored index equals its
                                // list position.
                                updateIndex(addr.getIndex(), listZone.size() - 1);
                            }
                            notifyDataSetChanged();
                            toast(R.string.addr_t_del_suc);
                        }
                    }
                });
    }

    /**
     * Sets each zone's index to its position, from begin through end inclusive; both bounds must
     * be valid positions in listZone.
     */
    private void updateIndex(int begin, int end) {
        for (int i = begin; i <= end; i++) {
            listZone.get(i).setIndex(i);
        }
    }

    /**
     * from is the zone's position when the reorder dialog opens, and to is its current target; the
     * arrow buttons change to, and the confirm handler and rqSetAddrOrder read both.
     */
    private int from, to;
    @SuppressLint("InflateParams")
    private void showSetOrderDialog(int position) {
        to = from = position;
        AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
        View v = LayoutInflater.from(mContext).inflate(R.layout.dialog_set_order, null);
        final ListView lv = (ListView) v.findViewById(R.id.dso_lv);
        TextView btBottom = (TextView) v.findViewById(R.id.dso_bt_bottom);
        TextView btDown = (TextView) v.findViewById(R.id.dso_bt_down);
        TextView btUp = (TextView) v.findViewById(R.id.dso_bt_up);
        TextView btTop = (TextView) v.findViewById(R.id.dso_bt_top);
        dialog.setTitle(R.string.sz_dt_set_order);

        // The dialog reorders a copy of the names; listZone is changed only when the dialog is
        // confirmed.
        String[] names = new String[listZone.size()];
        int i = 0;
        for (BeanZone addr : listZone) {
            names[i++] = addr.getName();
        }
        final AdapterSetOrder adapter = new AdapterSetOrder(mContext, names);
        adapter.setSelectedItem(from);
        lv.setAdapter(adapter);
        // Scrolls so the selected row appears with up to two rows above it.
        if (to > 2) {
            lv.setSelection(to - 2);
        }
        MyOnClickListener myOnClickListener = new MyOnClickListener(lv, adapter, names);
        btBottom.setOnClickListener(myOnClickListener);
        btDown.setOnClickListener(myOnClickListener);
        btUp.setOnClickListener(myOnClickListener);
        btTop.setOnClickListener(myOnClickListener);

        dialog.setView(v);
        dialog.setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (from != to) {
                            // Moves the zone from its old position to the target and renumbers
                            // only the range between them. Example: from 3 and to 1 gives the
                            // order A,D,B,C, and indexes 1 to 3 are rewritten.
                            BeanZone addr = listZone.remove(from);
                            listZone.add(to, addr);
                            if (from < to) {
                                updateIndex(from, to);
                            } else {
                                updateIndex(to, from);
                            }

                            notifyDataSetChanged();
                            rqSetAddrOrder(addr);
                        }
                    }
                }).create().show();
    }

    /**
     * The parent key is the parent zone's id for nested zones and the shop id for the top level;
     * from and to are read from the fields at call time.
     */
    private void rqSetAddrOrder(BeanZone addr) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("fk", (addr.getfAddr() != null) ? addr.getfAddr().getId().longValue() : mCour.getId());
        map.put("from", from);
        map.put("to", to);
        map.put("rqType", mCour.getType());
        String url = MyProperUtil.getUrl(mContext, "set_addr_sn");
        new DhNet(url, MyUtils.packPostData(map)).doPost(new NetTask(mContext) {
            @Override
            public void doInUI(Response response, Integer transfer) {
                if (BbgJSONUtil.getInt(response.jSON(), "ok", 0) == 1) {
                    toast(R.string.addr_t_set_sn_suc);
                }
            }
        });
    }

    private void toast(int resId) {
        Toast.makeText(mContext, resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Moves the selected name within the names array and keeps to pointing at it; the highlighted
     * row and scroll position follow.
     */
    private class MyOnClickListener implements View.OnClickListener {
        private ListView lv;
        private AdapterSetOrder adapter;
        private Object[] items;

        public MyOnClickListener(ListView lv, AdapterSetOrder adapter, Object[] items) {
            this.lv = lv;
            this.adapter = adapter;
            this.items = items;
        }

        @Override
        public void onClick(View v) {
            // The currently selected name, placed at its new slot after the shift.
            Object obj = items[to];
            switch (v.getId()) {
                case R.id.dso_bt_bottom:
                    // Shifts every later name up one place and puts the selected one last.
                    // Example: A,B,C,D with to 1 gives A,C,D,B and to 3.
                    for (int i = to, end = listZone.size() - 1; i < end; i++) {
                        items[i] = items[i + 1];
                    }
                    items[listZone.size() - 1] = obj;
                    to = listZone.size() - 1;
                    break;
                case R.id.dso_bt_down:
                    if (to < items.length - 1) {
                        // The left index is taken before ++to runs, so the selected name swaps
                        // with its lower neighbor; at the last slot nothing changes.
                        items[to] = items[++to];
                        items[to] = obj;
                    }
                    break;
                case R.id.dso_bt_up:
                    if (to > 0) {
                        // The same swap in the other direction, skipped at the first slot.
                        items[to] = items[--to];
                        items[to] = obj;
                    }
                    break;
                case R.id.dso_bt_top:
                    // Shifts every earlier name down one place and puts the selected one first.
                    // Example: A,B,C,D with to 2 gives C,A,B,D and to 0.
                    for (int i = to; i > 0; i--) {
                        items[i] = items[i - 1];
                    }
                    items[0] = obj;
                    to = 0;
                    break;
                default:
                    break;
            }

            adapter.setSelectedItem(to);
            adapter.notifyDataSetChanged();
            if (to > 2) {
                lv.setSelection(to - 2);
            } else {
                lv.setSelection(0);
            }
        }
    }

    /**
     * Zone rows fill every field except btAdd; the bottom row fills only btAdd.
     */
    private class ViewHolder {
        View vTop, vName;
        TextView tvName, tvStatus, tvFreight, tvArrow;
        ListView lv;
        TextView btAdd;
    }
}
