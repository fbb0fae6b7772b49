/*
 * Shows the shop's warehouses in a list and the selected warehouse's shelves in a grid, and lets
 * the user add, edit or delete warehouses and add rows or columns of shelves. The warehouse list
 * is cached in LogicShelves, and onCreate fetches it only when that cache is empty. Every
 * successful add of a warehouse or of shelves fetches the list again and rebuilds both adapters
 * through show(), while edits and deletes patch the local list in place. The selected index lives
 * in _posiWareHouse and survives reloads, clamped to the list size. The warehouse dialog can fill
 * in coordinates from the platform LocationManager: locationListener writes into the shared
 * longitude and latitude fields and the dialog's text view, and updates are removed when the
 * dialog is dismissed or the activity is destroyed.
 */
package com.seldevan.mer.goods.shelves;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.NetBbg;
import com.seldevan.common.util.PermissionsBbg;
import com.seldevan.common.widget.WdTopBar;
import com.vellerix.mer.R;
import com.vellerix.mer.app.AppContext;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.widget.WgInput;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.ioc.annotation.InjectView;

import org.json.JSONObject;

/**
 * 货架
 *
 */
public final class ActShelves extends BaseAct {

    @InjectView(id = R.id.gsa_wtb)
    private WdTopBar wtb;
    @InjectView(id = R.id.gsa_lv_warehouse)
    private ListView lvWarehouse;
    /**
     * Both tvAddWarehouse and tvShelves name onClickCallback as their click handler, which then
     * branches on the view id.
     */
    @InjectView(click = "onClickCallback", id = R.id.gsa_tv_add_warehouse)
    private TextView tvAddWarehouse;
    @InjectView(id = R.id.gsa_gv_shelve)
    private GridView gvShelve;
    @InjectView(click = "onClickCallback", id = R.id.gsa_tv_shelves)
    private TextView tvShelves;

    /**
     * Source of the cached warehouse list. A null list from it means no fetch has succeeded yet,
     * which onCreate uses to decide whether to request.
     */
    private LogicShelves _logic;
    /**
     * Read from _logic in show(). A delete removes entries from this list directly rather than
     * fetching again.
     */
    private List<WareHouseDO> _listWareHouse;
    private AdaWareHouse _adaWareHouse;
    /**
     * Backs _adaShelves. show() creates it empty, and setItemWareHouseSelected refills it from the
     * selected warehouse before notifying the adapter.
     */
    private List<ShelvesDO> _listShelves;
    private AdaShelves _adaShelves;
    /**
     * Index of the selected warehouse, kept across show() calls. rqAddWareHouse sets it to the
     * current list size so that, after the reload, the clamp in show() lands on the last
     * warehouse.
     */
    private int _posiWareHouse;

    /**
     * Text view inside whichever warehouse dialog was opened last. It is reassigned each time the
     * dialog opens, and location callbacks and permission refusal write into it.
     */
    private TextView tvLocationWareHouse;
    /**
     * Coordinates sent with a warehouse. They stay null until a fix arrives or an edited warehouse
     * supplies them, and are reset each time the warehouse dialog opens.
     */
    private Double longitude, latitude;
    /**
     * Set only by getPosition and kept so that updates can be removed on dialog dismiss and in
     * onDestroy. It is null until location is first requested, hence the null checks there.
     */
    private LocationManager locationManager;
    private String locationProvider;

    /**
     * Counts getPosition calls that found no enabled provider. It is only written to the log.
     */
    private int location = 0;

    /**
     * Only a new fix is acted on: it stores the coordinates and refreshes the dialog text.
     * Provider and status changes are ignored.
     */
    private LocationListener locationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            savePosition(location);
        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.goods_shelves_act);

        _logic = LogicShelves.init(this);
        // A null list means the warehouses were never fetched, so a request is made. Otherwise the
        // cached list is shown at once without a network call.
        if (_logic.getListWareHouse() == null) { //未请求
            rqGetList();
        } else {
            show();
        }

        wtb.setText(R.string.gsa_title_shelve);
        wtb.setTextRight(R.string.gsa_add_shelve, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no warehouse there is nowhere to put shelves, so the user is offered to add
                // a warehouse first instead of the shelves dialog.
                if (_listWareHouse.isEmpty()) {
                    shwoDialogNoWareHouse();
                } else {
                    showDialogShelves();
                }
            }
        });
    }


    @Override
    protected void onDestroy() {
        // locationManager stays null unless location was requested in a dialog, so it is checked
        // before removing updates.
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
        super.onDestroy();
    }

    /**
     * Fetches the warehouses, with their shelves, for the current shop by a GET with the shop id
     * as fk. Only a successful reply replaces the cache and rebuilds the screen; any other reply
     * leaves the screen as it was.
     */
    private void rqGetList() {
        NetBbg.getBbgUi(new NetBbg.GetBbg() {
            @Override
            public StringBuilder urlPathAndData() {
                return new StringBuilder("wholesale/getShelves").append("?fk=").append(ShopBean.getIns().getId());
            }

            @Override
            public void response(JSONObject jo) {
                if (NetBbg.isSuc(jo)) {
                    _logic.setListWareHouse(BbgJSONUtil.getJSONArray(jo, "data"));
                    show();
                }
            }
        });
    }

    /**
     * Rebuilds both adapters from the cached list and wires the click handlers. It runs on first
     * display and after every reload, so fresh adapters replace the old ones each time.
     */
    private void show() {
        _listWareHouse = _logic.getListWareHouse();
        _adaWareHouse = new AdaWareHouse(this, _listWareHouse);
        lvWarehouse.setAdapter(_adaWareHouse);
        _listShelves = new ArrayList<>();
        _adaShelves = new AdaShelves(this, _listShelves);
        gvShelve.setAdapter(_adaShelves);
        gvShelve.setVisibility(View.VISIBLE);
        // With an empty list nothing is selected, and the grid stays visible but holds no cells.
        if (_listWareHouse.size() > 0) {
            // The clamp restores the previous selection after a reload. For example,
            // _posiWareHouse 3 with 4 warehouses selects index 3, and with only 3 warehouses it
            // selects index 2.
            setItemWareHouseSelected(Math.min(_posiWareHouse, _listWareHouse.size() - 1));
        }

        lvWarehouse.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                log("lvWarehouse.setOnItemClickListener");
                setItemWareHouseSelected(position);
            }
        });
        // Long press opens the edit and delete options. Returning true marks the long click as
        // consumed, so no ordinary item click follows.
        lvWarehouse.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showDialogWareHouseOpt(position);
                return true;
            }
        });

        gvShelve.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A gap in the grid holds no shelf to open.
                if (_listShelves.get(position) == null) {
                    return;
                }
                // Sends the adapter's current warehouse index and the grid position. The position
                // indexes _listShelves directly, gaps included, so ActShelvesGoods receives the
                // cell index rather than a count of real shelves.
                Intent i = new Intent(ActShelves.this, ActShelvesGoods.class);
                i.putExtra(ActShelvesGoods.INTENT_WAREHOUSE, _adaWareHouse.getPosiCur());
                i.putExtra(ActShelvesGoods.INTENT_SHELVES, position);
                startActivity(i);
            }
        });
    }

    /**
     * Highlights a warehouse and shows its shelves or the add-shelves prompt. The caller must pass
     * an index inside _listWareHouse, because get(position) is called without a check.
     */
    private void setItemWareHouseSelected(int position) {
        _adaWareHouse.setItemSelected(position);
        _posiWareHouse = position;
        WareHouseDO whDO = _listWareHouse.get(position);
        // Each warehouse's shelf list must hold at least one entry. If the first entry has a row
        // of 1 or more, the warehouse has shelves. A row of 0 or less means none exist yet, so the
        // add-shelves prompt is shown instead of the grid. A grid may start with a gap, so its row
        // count is read first.
        if (whDO.getRowNum() > 0 || whDO.getListShelves().get(0).getRow() > 0) {  // 已有货架
            // The shelf list is cleared and refilled in place, and the grid takes the warehouse's
            // column count so the cells line up as rows of that width.
            _listShelves.clear();
            _listShelves.addAll(whDO.getListShelves());
            gvShelve.setNumColumns(whDO.getColumnNum());
            _adaShelves.notifyDataSetChanged();
            gvShelve.setVisibility(View.VISIBLE);
            tvShelves.setVisibility(View.GONE);
        } else {
            // No shelves yet: the grid is hidden and tvShelves is shown. Tapping it opens
            // ActShelvesGoods with only the warehouse index.
            gvShelve.setVisibility(View.GONE);
            tvShelves.setVisibility(View.VISIBLE);
        }
    }

    public void onClickCallback(View v) {
        switch (v.getId()) {
            case R.id.gsa_tv_add_warehouse:
                showDialogWareHouse(null);
                break;
            case R.id.gsa_tv_shelves:
                // Unlike a grid tap, no shelf index is put here, only the selected warehouse.
                Intent i = new Intent(this, ActShelvesGoods.class);
                i.putExtra(ActShelvesGoods.INTENT_WAREHOUSE, _posiWareHouse);
                startActivity(i);
                break;
        }
    }

    /**
     * 修改/删除 仓库
     */
    private void showDialogWareHouseOpt(final int position) {
        // Delete goes through a confirmation dialog before any request is sent. Modify reopens the
        // warehouse dialog with the existing object, which switches that dialog into edit mode.
        new AlertDialog.Builder(this)
                .setNegativeButton(com.seldevan.common.R.string.del, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showDialogDelWareHouse(position);
                    }
                })
                .setPositiveButton(R.string.modify, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showDialogWareHouse(_listWareHouse.get(position));
                    }
                })
                .create().show();
    }

    private void showDialogDelWareHouse(final int position) {
        // Confirmation names the warehouse, and only a confirming tap sends the delete request.
        MyUtils.showConfirmDialogDel(this, R.string.warehouse, _listWareHouse.get(position).getName(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                rqDelWareHouse(position);
            }
        });
    }

    /**
     * One dialog serves both adding (argument null) and editing a warehouse. Only adding shows the
     * shelf-layout inputs; editing pre-fills name, address and stored coordinates.
     */
    private void showDialogWareHouse(final WareHouseDO wareHouseDO) {
        View root = LayoutInflater.from(this).inflate(R.layout.goods_shelves_d_warehouse, null);
        final WgInput wiName = (WgInput) root.findViewById(R.id.gsdw_wi_name);
        final View vAddr = root.findViewById(R.id.gsdw_v_addr);
        final WgInput wiAddr = (WgInput) root.findViewById(R.id.gsdw_wi_addr);
        final CheckBox cbAsShop = (CheckBox) root.findViewById(R.id.gsdw_cb_as_shop);
        CheckBox cbLocation = (CheckBox) root.findViewById(R.id.gsdw_cb_location);
        tvLocationWareHouse = (TextView) root.findViewById(R.id.gsdw_tv_location);
        // Cleared so coordinates from an earlier dialog are not sent with this warehouse.
        longitude = latitude = null;
        cbAsShop.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Ticking 'as shop' hides the address input, and the address is then sent as null.
                vAddr.setVisibility(isChecked ? View.GONE : View.VISIBLE);
            }
        });
        cbLocation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Ticking starts the location lookup and shows its text; unticking only hides the
                // text.
                if (isChecked) {
                    requestLocation();
                    tvLocationWareHouse.setVisibility(View.VISIBLE);
                } else {
                    tvLocationWareHouse.setVisibility(View.GONE);
                }
            }
        });

        RadioButton rbHasShelves = null;
        WgInput wiColumn = null, wiRow = null, wiMark = null, wiLevel = null;
        if (wareHouseDO == null) { //新增
            // For the very first warehouse, 'as shop' is ticked and a default name is filled in.
            if (_listWareHouse.isEmpty()) {
                cbAsShop.setChecked(true);
                wiName.setText(getString(R.string.warehouse));
            }
            // Add mode only: shows the has-shelves option, and its check state toggles the row,
            // column, level and mark inputs.
            root.findViewById(R.id.gsdw_v_rg).setVisibility(View.VISIBLE);
            rbHasShelves = (RadioButton) root.findViewById(R.id.gsdw_rb_has_shelves);
            final View vShelves = root.findViewById(R.id.gsdw_v_shelves);
            vShelves.setVisibility(View.VISIBLE);
            wiColumn = (WgInput) root.findViewById(R.id.gsdw_wi_column);
            wiRow = (WgInput) root.findViewById(R.id.gsdw_wi_row);
            wiLevel = (WgInput) root.findViewById(R.id.gsdw_wi_level);
            wiMark = (WgInput) root.findViewById(R.id.gsdw_wi_mark);
            rbHasShelves.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    vShelves.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            wiName.setText(wareHouseDO.getName());
            // A null address means the warehouse uses the shop address, so 'as shop' is ticked.
            // Stored coordinates are restored and shown only when an address exists.
            if (wareHouseDO.getAddr() != null) {
                wiAddr.setText(wareHouseDO.getAddr());
                if (wareHouseDO.getLng() != null) {
                    longitude = wareHouseDO.getLng();
                    latitude = wareHouseDO.getLat();
                    showLocation();
                }
            } else {
                cbAsShop.setChecked(true);
            }
        }

        // Final copies let the button listener read these views. In edit mode they stay null, but
        // they are read only in the branch where wareHouseDO is null.
        final RadioButton rbHasShelvesEff = rbHasShelves;
        final WgInput wiRowEff = wiRow, wiColumnEff = wiColumn, wiLevelEff = wiLevel,
                wiMarkEff = wiMark;
        // The positive button gets a null listener here and its real one after show(). AlertDialog
        // dismisses itself after a builder listener runs, so this keeps the dialog open when a
        // check fails; getButton returns null before show().
        final AlertDialog ad = new AlertDialog.Builder(this)
                .setTitle(R.string.gsa_add_warehouse)
                .setView(root)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.confirm, null)
                .create();
        // Closing the dialog by any route stops location updates, since the coordinates are only
        // needed while it is open.
        ad.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (locationManager != null) {
                    locationManager.removeUpdates(locationListener);
                }
            }
        });
        ad.show();
        ad.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null from getText counts as a missing name. The address is checked only when
                // 'as shop' is not ticked.
                String name = wiName.getText();
                if (name == null) {
                    toast(R.string.t_name_null);
                } else {
                    String addr = null;
                    if (!cbAsShop.isChecked()) {
                        addr = wiAddr.getText();
                        if (addr == null) {
                            toast(R.string.ass_t_addr_null);
                            return;
                        }
                    }
                    if (wareHouseDO == null) { //新增
                        String row = null, column = null, level = null, mark = null;
                        // Row and column counts are parsed as integers and must be 1 or more.
                        // Level and mark are optional and sent as given, possibly null.
                        if (rbHasShelvesEff.isChecked()) {
                            row = wiRowEff.getText();
                            if (row == null || Integer.parseInt(row) < 1) {
                                toast(R.string.gsa_t_row_null);
                                return;
                            }
                            column = wiColumnEff.getText();
                            if (column == null || Integer.parseInt(column) < 1) {
                                toast(R.string.gsa_t_column_null);
                                return;
                            }
                            level = wiLevelEff.getText();
                            mark = wiMarkEff.getText();
                        }
                        rqAddWareHouse(name, addr, row, column, level, mark);
                    } else {
                        rqSetWareHouse(wareHouseDO, name, addr);
                    }
                    // Dismissed right after sending, without waiting for the reply. A failed reply
                    // leaves the list unchanged.
                    ad.dismiss();
                }
            }
        });

    }

    /**
     * Fields shared by add and edit requests. lat and lng are null when no location was obtained
     * and none was stored.
     */
    private Map<String, Object> getParamsWareHouse(String name, String addr) {
        Map<String, Object> rqMap = new HashMap<>();
        rqMap.put("name", name);
        rqMap.put("addr", addr);
        rqMap.put("lat", latitude);
        rqMap.put("lng", longitude);
        return rqMap;
    }

    private void rqAddWareHouse(final String name, final String addr, final String row, final String column, final String level, final String mark) {
        NetBbg.postBbgUi(new NetBbg.PostBbg() {
            @Override
            public String urlPath() {
                return "wholesale/addWareHouse";
            }

            @Override
            public Map<String, Object> request() {
                Map<String, Object> rqMap = getParamsWareHouse(name, addr);
                // Here fk is the shop id, whereas in the shelves request it is the warehouse id.
                rqMap.put("fk", ShopBean.getIns().getId());
                rqMap.put("row", row);
                rqMap.put("column", column);
                rqMap.put("level", level);
                rqMap.put("mark", mark);
                return rqMap;
            }

            @Override
            public void response(JSONObject jo) {
                if (NetBbg.isSuc(jo)) {
                    // Points the selection at the slot just past the current list. For example,
                    // with 3 warehouses this is 3, and the reloaded list of 4 then selects index
                    // 3.
                    _posiWareHouse = _listWareHouse.size();
                    rqGetList();
                }
            }
        });
    }

    /**
     * On success the local object is updated in place and the list redrawn, with no reload from
     * the server.
     */
    private void rqSetWareHouse(final WareHouseDO wareHouseDO, final String name, final String addr) {
        NetBbg.postBbgUi(new NetBbg.PostBbg() {
            @Override
            public String urlPath() {
                return "wholesale/setWareHouse";
            }

            @Override
            public Map<String, Object> request() {
                Map<String, Object> rqMap = getParamsWareHouse(name, addr);
                rqMap.put("id", wareHouseDO.getId());
                return rqMap;
            }

            @Override
            public void response(JSONObject jo) {
                if (NetBbg.isSuc(jo)) {
                    wareHouseDO.set(name, addr, latitude, longitude);
                    _adaWareHouse.notifyDataSetChanged();
                }
            }
        });
    }

    private void rqDelWareHouse(final int position) {
        NetBbg.postBbgUi(new NetBbg.PostBbg() {
            @Override
            public String urlPath() {
                return "wholesale/delWareHouse";
            }

            @Override
            public Map<String, Object> request() {
                // The request carries the warehouse id and the current user id as editor.
                Map<String, Object> rqMap = new HashMap<>(2);
                rqMap.put("id", _listWareHouse.get(position).getId());
                rqMap.put("editor", AppContext.uid);
                return rqMap;
            }

            @Override
            public void response(JSONObject jo) {
                if (NetBbg.isSuc(jo)) {
                    // Keeps the selection on a sensible item. Deleting at or before the selected
                    // index moves it down one: selected 2 and delete 0 gives 1, the same
                    // warehouse, while deleting the selected 2 selects 1. A delete after the
                    // selection only redraws the list.
                    _listWareHouse.remove(position);
                    if (position <= _posiWareHouse) {
                        if (_posiWareHouse > 0) {
                            setItemWareHouseSelected(_posiWareHouse - 1);
                        } else {
                            // The only warehouse was removed, so nothing is left to select and the
                            // shelf grid is emptied.
                            if (_listWareHouse.isEmpty()) {
                                _adaWareHouse.notifyDataSetChanged();
                                _listShelves.clear();
                                _adaShelves.notifyDataSetChanged();
                            } else {
                                setItemWareHouseSelected(0);
                            }
                        }
                    } else {
                        _adaWareHouse.notifyDataSetChanged();
                    }
                } else {
                    // A failed delete shows the server's message and leaves the list untouched.
                    Toast.makeText(ActShelves.this, BbgJSONUtil.getString(jo, "msg"), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void shwoDialogNoWareHouse() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_alert)
                .setMessage(R.string.gsa_dm_no_warehouse)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.gsa_add_warehouse, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showDialogWareHouse(null);
                    }
                })
                .create().show();
    }

    /**
     * Adds either whole rows or whole columns to the selected warehouse's grid. The request is
     * built from that warehouse's current row and column counts.
     */
    private void showDialogShelves() {
        View root = LayoutInflater.from(this).inflate(R.layout.goods_shelves_d_shelves, null);
        final RadioButton rbRow = (RadioButton) root.findViewById(R.id.gsds_rb_row);
        final RadioButton rbColumn = (RadioButton) root.findViewById(R.id.gsds_rb_column);
        final WgInput wiRow = (WgInput) root.findViewById(R.id.gsds_wi_row);
        final WgInput wiColumn = (WgInput) root.findViewById(R.id.gsds_wi_column);
        final WgInput wiLevel = (WgInput) root.findViewById(R.id.gsds_wi_level);
        final WgInput wiMark = (WgInput) root.findViewById(R.id.gsds_wi_mark);

        // The two options clear each other by hand and swap which count input is visible.
        // Whichever is checked decides the request fields.
        rbRow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    rbColumn.setChecked(false);
                    wiColumn.setVisibility(View.GONE);
                    wiRow.setVisibility(View.VISIBLE);
                }
            }
        });
        rbColumn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    rbRow.setChecked(false);
                    wiRow.setVisibility(View.GONE);
                    wiColumn.setVisibility(View.VISIBLE);
                }
            }
        });

        final AlertDialog ad = new AlertDialog.Builder(this)
                .setTitle(R.string.gsa_add_shelve)
                .setView(root)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.confirm, null)
                .create();
        ad.show();
        ad.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the selected warehouse as it is when confirm is tapped, not when the dialog
                // opened.
                WareHouseDO whDO = _listWareHouse.get(_posiWareHouse);
                Map<String, Object> rqMap = new HashMap<>(6);
                if (rbRow.isChecked()) { // 新增行
                    String row = wiRow.getText();
                    if (row == null || Integer.parseInt(row) < 1) {
                        toast(R.string.gsa_t_row_null);
                        return;
                    }
                    // New rows start after the last row and span every existing column. For
                    // example, 3 rows by 4 columns plus 2 rows sends rowBegin 4, rowAdd 2 and
                    // columnNum 4.
                    rqMap.put("rowBegin", whDO.getRowNum() + 1);
                    rqMap.put("rowAdd", row);
                    rqMap.put("columnNum", whDO.getColumnNum());
                } else if (rbColumn.isChecked()) { // 新增列
                    String column = wiColumn.getText();
                    if (column == null || Integer.parseInt(column) < 1) {
                        toast(R.string.gsa_t_column_null);
                        return;
                    }
                    // New columns start after the last column and span every existing row. For
                    // example, 3 rows by 4 columns plus 1 column sends columnBegin 5, columnAdd 1
                    // and rowNum 3.
                    rqMap.put("columnBegin", whDO.getColumnNum() + 1);
                    rqMap.put("columnAdd", column);
                    rqMap.put("rowNum", whDO.getRowNum());
                } else {
                    // Neither option is checked, so there is nothing to add and the dialog stays
                    // open.
                    toast(R.string.gsa_dm_add_shelves_error);
                    return;
                }

                // fk is the warehouse id here. Level and mark may be null.
                rqMap.put("fk", whDO.getId());
                rqMap.put("level", wiLevel.getText());
                rqMap.put("mark", wiMark.getText());
                rqAddShelves(rqMap);
                ad.dismiss();
            }
        });
    }

    private void rqAddShelves(final Map<String, Object> rqMap) {
        NetBbg.postBbgUi(new NetBbg.PostBbg() {
            @Override
            public String urlPath() {
                return "wholesale/addShelves";
            }

            @Override
            public Map<String, Object> request() {
                return rqMap;
            }

            @Override
            public void response(JSONObject jo) {
                // Reloads the whole list on success. _posiWareHouse is unchanged, so the same
                // warehouse stays selected with its new grid.
                if (NetBbg.isSuc(jo)) {
                    rqGetList();
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to PermissionsBbg as well as to the base class.
        PermissionsBbg.onRequestPermissionsResult(this, permissions, grantResults);
    }

    /**
     * 定位
     */
    private void requestLocation() {
        // With the permission already held, location starts at once. Otherwise a watcher is
        // registered; refusal writes a notice into the dialog text and grant starts location.
        if (PermissionsBbg.hasPerm(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            getPosition();
        } else {
            PermissionsBbg.addWatcherPermission(Manifest.permission.ACCESS_FINE_LOCATION, new PermissionsBbg.WatcherPermission() {
                @Override
                public int refused() {
                    tvLocationWareHouse.setText(R.string.t_no_permission_loaction);
                    return 0;
                }

                @Override
                public void granted() {
                    getPosition();
                }
            });
        }

    }

    /**
     * 定位
     */
    private void getPosition() {
        // 获取位置管理服务
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // 查找到服务信息
        List<String> providers = locationManager.getProviders(true);
        // Only enabled providers are considered, with GPS preferred over network. With neither,
        // the method returns with no location and only bumps the counter.
        if (providers.contains(LocationManager.GPS_PROVIDER)) {
            locationProvider = LocationManager.GPS_PROVIDER;
            Log.i("RegisterNextActivity", "location gps = " + location);
        } else if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
            locationProvider = LocationManager.NETWORK_PROVIDER;
            Log.i("RegisterNextActivity", "location network = " + location);
        } else {
            Log.i("RegisterNextActivity", "location = " + location);
            location++;
            return;
        }
        // 获取上次的位置，可能为null
        Location location;
        // The local Location shadows the int field location from here on. The last known fix may
        // be null.
        location = locationManager.getLastKnownLocation(locationProvider);

        // A stored fix shows coordinates at once. After that, updates at most every 3 seconds or 1
        // metre come through locationListener until they are removed.
        if (location != null) {
            savePosition(location);
        }

        // 监视地理位置变化，第二个和第三个参数分别为更新的最短时间minTime和最短距离minDistace
        locationManager.requestLocationUpdates(locationProvider, 3000, 1, locationListener);
    }

    /**
     * 保存位置
     */
    private void savePosition(Location location) {
        // 经度
        longitude = location.getLongitude();
        // 纬度
        latitude = location.getLatitude();
        // Each new fix overwrites both fields, so the latest one is what gets sent.
        showLocation();
    }

    /**
     * 显示定位
     */
    private void showLocation() {
        // Builds the text from string resources as longitude label, colon, value, comma, latitude
        // label, colon and value, using the current fields.
        Resources res = getResources();
        tvLocationWareHouse.setText(new StringBuilder(res.getString(R.string.longitude)).append(res.getString(R.string.colon))
                .append(longitude).append(res.getString(com.seldevan.common.R.string.comma))
                .append(res.getString(R.string.latitude)).append(res.getString(R.string.colon))
                .append(latitude));
    }

}
