/*
 * Form screen for adding a buyer to a price level, or for showing one already on a level list. In
 * add mode the user fills the fields and can scan a code to fill the number and look it up.
 * clickSave then checks the input and posts to org/addOrg when the app channel is checked, or to
 * level/addDpm otherwise. onAddSuc can then show a QR code that polls the server until a uid comes
 * back, and then shows the new account or closes. When the "A" extra is present, the record is
 * read from a level's list or ActSalesman's list and shown by showDpm, and save does nothing. GPS
 * or network fixes fill longitude and latitude, which the save path sends only while cbLocation is
 * checked.
 */
package com.seldevan.wholesale.level;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.level.LevelDO;
import com.seldevan.common.level.LevelDpmDO;
import com.seldevan.common.level.LogicLevel;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.NetBbg;
import com.seldevan.common.util.PermissionsBbg;
import com.seldevan.common.widget.WdTopBar;
import com.seldevan.cons.ShopType;
import com.vellerix.mer.R;
import com.vellerix.mer.app.AppContext;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.utils.QrcodeGenUtil;
import com.vellerix.mer.widget.WgInput;
import com.google.zxing.WriterException;
import com.karics.library.zxing.android.CaptureActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.ioc.annotation.InjectView;

import org.json.JSONObject;

public final class ActWsBuyer extends BaseAct implements ShopType {
    /**
     * Request code that onActivityResult matches to route the scanner's result to scanSuc.
     */
    private final int RQ_CODE_SCAN = 1;

    @InjectView(id = R.id.wlba_wtb)
    private WdTopBar wtb;
    @InjectView(id = R.id.wsba_sp_level)
    private Spinner spLevel;
    @InjectView(id = R.id.slba_v_shop_type)
    private View vShopType;
    @InjectView(id = R.id.wlba_rb_wholesale)
    private RadioButton rbWholesale;
    @InjectView(id = R.id.wlba_rb_factory)
    private RadioButton rbFactory;
    @InjectView(id = R.id.wlba_rb_workshop)
    private RadioButton rbWorkshop;
    @InjectView(id = R.id.wlba_rb_chain)
    private RadioButton rbChain;
    @InjectView(id = R.id.wlba_rb_canteen)
    private RadioButton rbCanteen;
    @InjectView(id = R.id.wsba_et_no)
    private EditText etNo;
    @InjectView(click = "onClickCallback", id = R.id.wsba_tv_scan)
    private TextView tvScan;
    @InjectView(id = R.id.wsba_wi_name)
    private WgInput wiName;
    @InjectView(id = R.id.wsba_wi_abbr)
    private WgInput wiAbbr;
    @InjectView(id = R.id.wsba_wi_abs)
    private WgInput wiAbs;
    @InjectView(id = R.id.wsba_wi_addr)
    private WgInput wiAddr;
    @InjectView(id = R.id.wsba_wi_liaison)
    private WgInput wiLiaison;
    @InjectView(id = R.id.wsba_wi_tel)
    private WgInput wiTel;
    @InjectView(id = R.id.wsba_cb_order_wx)
    private CheckBox cbOrderWx;
    @InjectView(id = R.id.wsba_cb_order_app)
    private CheckBox cbOrderApp;
    @InjectView(id = R.id.wlba_cb_account_tel)
    private CheckBox cbAccountTel;
    @InjectView(id = R.id.wsba_cb_location)
    private CheckBox cbLocation;
    @InjectView(id = R.id.slba_v_account)
    private View vAccount;
    @InjectView(id = R.id.wlba_et_account)
    private EditText etAccount;
    @InjectView(id = R.id.wlba_tv_time)
    private TextView tvTime;
    @InjectView(id = R.id.wlba_v_time)
    private View vTime;
    @InjectView(id = R.id.wsba_tv_location)
    private TextView tvLocation;
    @InjectView(id = R.id.wlba_tv_binded)
    private TextView tvBinded;
    @InjectView(click = "onClickCallback", id = R.id.wlba_tv_bind)
    private TextView tvBind;
    @InjectView(id = R.id.wsba_v_level)
    private View vLevel;

    @InjectView(click = "onClickCallback", id = R.id.wsba_bt_save)
    private Button btSave;

    /**
     * Shared LogicLevel instance; the spinner, selectedLevel and levelByIntent all read their
     * level lists from it.
     */
    private LogicLevel _logic = LogicLevel.getIns();
    /**
     * Starts at 1, the value buyerTypeOf falls back to for the canteen radio, which onCreate
     * checks by default. clickSave reads it again from the checked radio before posting.
     */
    private byte _buyerType = (byte) 1;
    /**
     * Radios that act as one choice; their shared listener unchecks the others, and clickSave
     * scans them in this order.
     */
    private RadioButton[] _buyerTypeRadios;
    /**
     * Spinner backing list: index 0 is always the ungraded level, followed by the real levels in
     * LogicLevel order.
     */
    private List<LevelDO> _levelsSelect;
    /**
     * Non-null only when an existing buyer is shown; clickSave returns at once in that case and
     * the bind link uses it.
     */
    private LevelDpmDO _dpm;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ws_level_buyer_act);
        // Built after setContentView because the injected views it holds are bound there.
        _buyerTypeRadios = new RadioButton[]{rbCanteen, rbWholesale, rbFactory, rbWorkshop, rbChain};
        rbCanteen.setChecked(true);

        // The spinner is filled before the intent branch below, so even in edit mode it holds a
        // selection, though vLevel is then hidden.
        initLevelSpinner();

        // Keeps a single radio checked. Unchecking the others calls this listener again with
        // isChecked false, and those calls are ignored, so only the newly checked radio sets
        // _buyerType.
        CompoundButton.OnCheckedChangeListener typeListener = new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    for (int i = 0; i < _buyerTypeRadios.length; i++) {
                        RadioButton rb = _buyerTypeRadios[i];
                        if (rb != buttonView) {
                            rb.setChecked(false);
                        }
                    }
                    _buyerType = buyerTypeOf(buttonView.getId());
                }
            }
        };
        for (int i = 0; i < _buyerTypeRadios.length; i++) {
            _buyerTypeRadios[i].setOnCheckedChangeListener(typeListener);
        }
        // Account and shop-type views exist only for the app channel; they show or hide with this
        // box.
        cbOrderApp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int i = isChecked ? View.VISIBLE : View.GONE;
                vAccount.setVisibility(i);
                vShopType.setVisibility(i);
            }
        });
        // Copies the phone, with spaces removed, into the account field only at the moment the box
        // becomes checked; later phone edits are copied again by clickSave.
        cbAccountTel.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    String tel = wiTel.getText() == null ? null : wiTel.getText().replace(" ", "");
                    if (tel != null) {
                        etAccount.setText(tel);
                    }
                }
            }
        });
        // Checking starts location updates; unchecking hides the text and stops updates if a
        // manager was set up.
        cbLocation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    tvLocation.setVisibility(View.VISIBLE);
                    requestLocation();
                } else {
                    tvLocation.setVisibility(View.GONE);
                    if (locationManager != null) {
                        locationManager.removeUpdates(locationListener);
                    }
                }
            }
        });

        // With no "A" extra the screen adds a new buyer; otherwise "A" indexes the dpm list of the
        // level named by "B", or without "B" the salesman's own list.
        int posi = getIntent().getIntExtra("A", -1);
        // The listeners above are attached first, so the setChecked calls here run them; for
        // example checking cbOrderApp also reveals the account and shop-type views.
        if (posi < 0) {
            wtb.setText(R.string.add_customer);
            if (ShopBean.getIns().getWxid() > 0) {
                cbOrderWx.setChecked(true);
            } else {
                cbOrderApp.setChecked(true);
            }

            cbLocation.setChecked(true);
            requestLocation();
        } else {
            // Showing a saved buyer: channels cannot change and the level picker is hidden, and
            // location comes only from the stored record.
            cbLocation.setChecked(false);
            cbLocation.setText(R.string.bi_d_neu);

            wtb.setText(R.string.ws_level_set_buyer);
            cbOrderApp.setEnabled(false);
            cbOrderWx.setEnabled(false);
            vLevel.setVisibility(View.GONE);

            int posiLevel = getIntent().getIntExtra("B", -1);
            // With "B" the record comes from that level's dpm list, resolved the same way as the
            // spinner position; without it, "A" indexes ActSalesman's static list.
            if (posiLevel >= 0) {
                LevelDO level = levelByIntent(posiLevel);
                _dpm = level.getDpms().get(posi);
            } else {
                _dpm = ActSalesman._listDpm.get(posi);
            }
            showDpm(_dpm);
        }
    }

    /**
     * Fills the spinner with the ungraded level plus all real levels, labelling any entry whose id
     * is 0 with the ungraded string, then selects the entry named by the "B" extra.
     */
    private void initLevelSpinner() {
        List<LevelDO> realLevels = _logic.getList();
        // Capacity is the real count plus one for the ungraded entry; a null list gives just that
        // single entry.
        _levelsSelect = new ArrayList<LevelDO>((null == realLevels ? 0 : realLevels.size()) + 1);
        _levelsSelect.add(_logic.getUngradedLevel());
        if (null != realLevels) {
            _levelsSelect.addAll(realLevels);
        }
        String[] names = new String[_levelsSelect.size()];
        for (int i = 0; i < names.length; i++) {
            LevelDO level = _levelsSelect.get(i);
            names[i] = level.getId() == 0 ? getString(R.string.ws_level_ungraded) : level.getName();
        }
        spLevel.setAdapter(new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, names));

        // Without "C", "B" counts only real levels, so 1 is added to skip the ungraded slot. For
        // example B=2 selects index 3, which is realLevels[2]. With no "B", 0+1 selects the first
        // real level; if there are none, size is 1 and the bound check below falls back to 0. With
        // "C" the value is already a spinner position.
        int displayPosi = getIntent().getIntExtra("B", 0);
        if (!getIntent().getBooleanExtra("C", false)) {
            displayPosi += 1;
        }
        if (displayPosi < 0) {
            displayPosi = 0;
        }
        if (displayPosi >= _levelsSelect.size()) {
            displayPosi = 0;
        }
        spLevel.setSelection(displayPosi);
    }

    /**
     * Returns the spinner's level, or the ungraded level when nothing valid is selected, so
     * callers never get null from here.
     */
    private LevelDO selectedLevel() {
        int posi = spLevel.getSelectedItemPosition();
        if (posi >= 0 && posi < _levelsSelect.size()) {
            return _levelsSelect.get(posi);
        }
        return _logic.getUngradedLevel();
    }

    /**
     * Maps a type radio id to the byte sent as the shop type in rqAddOrg; any id not listed,
     * including the canteen radio, yields 1.
     */
    private byte buyerTypeOf(int id) {
        return id == R.id.wlba_rb_wholesale ? (byte) 8 :
                id == R.id.wlba_rb_factory ? (byte) 11 :
                        id == R.id.wlba_rb_workshop ? (byte) 12 :
                                id == R.id.wlba_rb_chain ? (byte) 10 : (byte) 1;
    }

    /**
     * Fills the form from a stored record, setting only the fields that are non-null so layout
     * defaults stay otherwise.
     */
    private void showDpm(LevelDpmDO dpm) {
        wiName.setText(dpm.getName());
        if (dpm.getNo() != null) {
            etNo.setText(dpm.getNo());
        }
        if (dpm.getAbbr() != null) {
            wiAbbr.setText(dpm.getAbbr());
        }
        if (dpm.getAbs() != null) {
            wiAbs.setText(dpm.getAbs());
        }
        if (dpm.getAddr() != null) {
            wiAddr.setText(dpm.getAddr());
        }
        if (dpm.getLiaison() != null) {
            wiLiaison.setText(dpm.getLiaison());
        }
        if (dpm.getTel() != null) {
            wiTel.setText(dpm.getTel());
        }
        // An existing record cannot be rescanned; the creation time is shown instead.
        tvScan.setVisibility(View.GONE);

        vTime.setVisibility(View.VISIBLE);
        tvTime.setText(MyUtils.getFormatDate(dpm.getTime()));

        // Stored coordinates go into the same fields the live listener writes, so showLocation
        // prints them.
        if (dpm.getLat() != null) {
            tvLocation.setVisibility(View.VISIBLE);
            longitude = dpm.getLng();
            latitude = dpm.getLat();
            showLocation();
        }

        // Already bound: the rebind link appears only when the record's wid matches the current
        // shop or the shop isCap. Not bound: the link always appears, offering a first bind.
        if (dpm.getUid() != null) {
            tvBinded.setVisibility(View.VISIBLE);
            if (dpm.getWid() == ShopBean.getIns().getWid() || ShopBean.getIns().isCap()) {
                tvBind.setVisibility(View.VISIBLE);
                tvBind.setText(R.string.modify_bind);
            }
        } else {
            tvBind.setText(R.string.bind_wx);
            tvBind.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shared click target named in the click attribute of the injected scan, bind and save views.
     */
    public void onClickCallback(View v) {
        switch (v.getId()) {
            case R.id.wsba_tv_scan:
                openScan();
                break;

            case R.id.wlba_tv_bind:
                // Passing no Runnable means genQrcode finishes the screen once the code is
                // dismissed or a bind is seen.
                genQrcode(_dpm, null);
                break;

            case R.id.wsba_bt_save:
                clickSave();
                break;
        }
    }

    /**
     * With camera permission the scanner opens at once; otherwise a watcher is registered so that
     * granting it opens the scanner, and refusal does nothing.
     */
    private void openScan() {
        if (PermissionsBbg.hasPerm(this, Manifest.permission.CAMERA)) {
            startActivityForResult(new Intent(this, CaptureActivity.class), RQ_CODE_SCAN);
        } else {
            PermissionsBbg.addWatcherPermission(Manifest.permission.CAMERA, new PermissionsBbg.WatcherPermission() {
                @Override
                public void granted() {
                    startActivityForResult(new Intent(ActWsBuyer.this, CaptureActivity.class), RQ_CODE_SCAN);
                }

                public int refused() {
                    return 0;
                }
            });
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case RQ_CODE_SCAN:
                if (resultCode == Activity.RESULT_OK) {
                    scanSuc(data);
                }
                break;
        }
    }

    /**
     * Handles scanned text in three ways. Text containing ".gov.cn" with an "=" puts the piece
     * after the first "=" in the number field and looks it up; for "x.gov.cn/q?id=ABC" that is
     * "ABC". Text starting with "http:" offers to open it in a browser. Anything else, including a
     * ".gov.cn" text with no "=", shows an error toast and is logged.
     */
    private void scanSuc(Intent data) {
        final String cont = data.getCharSequenceExtra("codedContent").toString();
        log(cont);

        if (cont.contains(".gov.cn")) {
            // split yields one element when there is no "=", so the length check sends such text
            // to the error path below.
            String[] tmp = cont.split("=");
            if (tmp.length > 1) {
                etNo.setText(tmp[1]);
                etNo.clearFocus();
                // Clearing focus and clicking the name input moves input away from the number
                // field before the lookup runs.
                wiName.performClick();
                rqSearchByNo(etNo.getText().toString());
                return;
            }
        } else if (cont.startsWith("http:")) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.dialog_alert)
                    .setMessage(R.string.department_no_dm_web)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Uri uri = Uri.parse(cont);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        }
                    })
                    .create().show();
            return;
        }

        toast(R.string.department_no_t_san_error);
        MyUtils.addBugInfo(ActWsBuyer.class, 29, cont);
    }

    /**
     * Only numbers of length 15 or 18 are sent; others get an alert and no request. On success the
     * "data" object goes to showDialogSearchIdNoRs, and failures show nothing here.
     */
    private void rqSearchByNo(final String idNo) {
        if (idNo.length() != 18 && idNo.length() != 15) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.dialog_alert)
                    .setMessage(R.string.supply_t_idno_error)
                    .setPositiveButton(R.string.known, null)
                    .create().show();
            return;
        }
        NetBbg.getBbgUi(new StringBuilder("org/searchByNo").append("?idNo=").append(idNo), false, new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        if (NetBbg.isSuc(msg)) {
                            JSONObject jo = BbgJSONUtil.getJSONObject((JSONObject) msg.obj, "data");
                            showDialogSearchIdNoRs(idNo, jo);
                        }
                    }
                }
        );
    }

    /**
     * Lists the number, the name and, if the result has a shop with an address, that address. On
     * confirm the number is always written, while name, phone and address replace the form only
     * when the result has them.
     */
    private void showDialogSearchIdNoRs(final String idNo, JSONObject jo) {
        Resources res = getResources();
        StringBuilder sb = new StringBuilder();
        String colon = res.getString(R.string.colon);
        final String name = BbgJSONUtil.getString(jo, "name");
        final String tel = BbgJSONUtil.getString(jo, "tel");
        String shopAddr;
        JSONObject joShop = BbgJSONUtil.getJSONObject(jo, "shop");
        if (joShop != null) {
            shopAddr = BbgJSONUtil.getString(joShop, "addr");
        } else {
            shopAddr = null;
        }
        sb.append(res.getString(R.string.department_no)).append(colon).append(idNo).append("\n")
                .append(res.getString(R.string.department_name)).append(colon).append(name);
        if (shopAddr != null) {
            sb.append("\n").append(res.getString(R.string.addr)).append(colon).append(shopAddr);
        }
        // Copied into a final local because the confirm listener below captures it and shopAddr is
        // assigned on two branches.
        final String addr = shopAddr;
        new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_alert)
                .setMessage(sb)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        etNo.setText(idNo);
                        if (name != null) {
                            wiName.setText(name);
                        }
                        if (tel != null) {
                            wiTel.setText(tel);
                        }
                        if (addr != null) {
                            wiAddr.setText(addr);
                        }
                    }
                })
                .create().show();
    }

    /**
     * Checks the input in order (channel, name, account and buyer type for the app channel),
     * returning with a toast at the first failure, then sends one of two requests. It does nothing
     * when a stored record is shown.
     */
    private void clickSave() {
        if (_dpm != null) {
            return;
        }
        boolean needApp = cbOrderApp.isChecked();
        boolean needWx = cbOrderWx.isChecked();
        if (!needApp && !needWx) {
            toast(R.string.ws_buyer_need_channel);
            return;
        }

        String name = wiName.getText();
        if (null == name) {
            toast(R.string.t_name_null);
            return;
        }
        String noText = etNo.getText().toString().trim();
        // A blank number is sent as null rather than as an empty string.
        String no = noText.length() > 0 ? noText : null;
        String abbr = wiAbbr.getText();
        String abs = wiAbs.getText();
        String liaison = wiLiaison.getText();
        String tel = wiTel.getText() == null ? null : wiTel.getText().replace(" ", "");
        String addr = wiAddr.getText();
        Double lng;
        Double lat;
        // Coordinates are sent only while the box is checked; they stay null if no fix has arrived
        // yet.
        if (cbLocation.isChecked()) {
            lng = longitude;
            lat = latitude;
        } else {
            lng = null;
            lat = null;
        }

        String account;
        if (needApp) {
            // Copies the phone into the account again at save time, so the account follows later
            // phone edits while the box stays checked.
            if (cbAccountTel.isChecked()) {
                if (tel != null) {
                    etAccount.setText(tel);
                }
            }
            // Spaces inside the account are removed as well as trimmed, matching how the phone is
            // cleaned.
            account = etAccount.getText().toString().trim().replace(" ", "");
            if (account.length() < 1) {
                MyUtils.showToastNull(this, R.string.account);
                return;
            }

            boolean checked = false;
            // The first checked radio in array order decides the type; with none checked the save
            // stops.
            for (int i = 0; i < _buyerTypeRadios.length; i++) {
                if (_buyerTypeRadios[i].isChecked()) {
                    checked = true;
                    _buyerType = buyerTypeOf(_buyerTypeRadios[i].getId());
                    break;
                }
            }
            if (!checked) {
                toast(R.string.ws_buyer_need_type);
                return;
            }
        } else {
            account = null;
        }

        LevelDO level = selectedLevel();

        // The app channel needs a login account, so it goes through org/addOrg, whose response
        // handler always passes needApp true to onAddSuc. A WeChat-only buyer goes through
        // level/addDpm with needApp false and no account.
        if (needApp) {
            rqAddOrg(level, name, no, abbr, abs, liaison, tel, addr, lng, lat, account, needWx);
        } else {
            rqAddDpm(level, name, no,abbr, abs, liaison, tel, addr, lng, lat, needWx, false, null);
        }
    }

    /**
     * Posts the buyer as a new org with a login account. On success it builds the local record
     * from the server "data" plus the entered values, appends it to the level's list when that
     * list exists, and marks the result OK for the caller.
     */
    private void rqAddOrg(final LevelDO level,final String name,final String no,final String abbr,final String abs,final String liaison,final String tel,
    final String addr,final Double lng,final Double lat,final String account,final boolean needWx) {
        NetBbg.postBbgUi(new NetBbg.PostBbg() {
            @Override
            public void response(JSONObject jo) {
                if (NetBbg.isSuc(jo)) {
                    JSONObject data = BbgJSONUtil.getJSONObject(jo, "data");
                    LevelDpmDO dpm = new LevelDpmDO(data,  name,  no,  abbr,  abs,  liaison,  tel,  addr,  lng,  lat);
                    if (level.getDpms() != null) {
                        level.getDpms().add(dpm);
                    }
                    setResult(Activity.RESULT_OK);
                    onAddSuc(dpm, account, needWx,true);
                }
            }

            @Override
            public String urlPath() {
                return "org/addOrg";
            }

            @Override
            public Map<String, Object> request() {
                final ShopBean shop = ShopBean.getIns();
                Map<String, Object> rqMap = new HashMap<String, Object>();
                rqMap.put("rqT", 37);
                rqMap.put("account", account);
                rqMap.put("tel", tel);
                rqMap.put("orgName", name);
                rqMap.put("name", liaison);
                rqMap.put("no", no);
                rqMap.put("type", (byte) 1);
                rqMap.put("editor", shop.getUid());

                // Nesting: top level holds account and contact; "shop2025" holds type and address;
                // inside it "supplier" names the current shop and host, and "fromSupplier" holds
                // level, coordinates, abbr and abs.
                Map<String, Object> rqMapShop = new HashMap<String, Object>();
                rqMap.put("shop2025", rqMapShop);
                rqMapShop.put("type", _buyerType);
                rqMapShop.put("addr", addr);

                Map<String, Object> rqMapSupplier = new HashMap<String, Object>();
                rqMapShop.put("supplier", rqMapSupplier);
                rqMapSupplier.put("idFrom", shop.getId());
                rqMapSupplier.put("typeFrom", shop.getType());
                rqMapSupplier.put("hostId", AppContext.utils.getHostId());

                Map<String, Object> fromSupplier = new HashMap<String, Object>();
                rqMapShop.put("fromSupplier", fromSupplier);
                // The ungraded level has id 0 and sends no "lid" key.
                if (level.getId() != 0) {
                    fromSupplier.put("lid", level.getId());
                }
                fromSupplier.put("lng", lng);
                fromSupplier.put("lat", lat);
                fromSupplier.put("abbr", abbr);
                fromSupplier.put("abs", abs);
                return rqMap;
            }
        });
    }

    /**
     * Posts the buyer straight onto the level without a login account; the success path matches
     * rqAddOrg, appending to the level list and setting RESULT_OK before onAddSuc.
     */
    private void rqAddDpm(final LevelDO level,final String name,final String no,final String abbr,final String abs,final String liaison,final String tel,
    final String addr,final Double lng,final Double lat,final boolean needWx, final boolean needApp, final String account) {
        NetBbg.postBbgUi(new NetBbg.PostBbg() {
            @Override
            public void response(JSONObject jo) {
                if (NetBbg.isSuc(jo)) {
                    JSONObject data = BbgJSONUtil.getJSONObject(jo, "data");
                    LevelDpmDO dpm = new LevelDpmDO(data, name, no, abbr, abs, liaison, tel, addr, lng, lat);
                    if (level.getDpms() != null) {
                        level.getDpms().add(dpm);
                    }
                    setResult(Activity.RESULT_OK);
                    onAddSuc(dpm, account, needWx, needApp);
                }
            }

            @Override
            public String urlPath() {
                return "level/addDpm";
            }

            @Override
            public Map<String, Object> request() {
                ShopBean shop = ShopBean.getIns();
                Map<String, Object> rsMap = new HashMap<String, Object>();
                rsMap.put("bname", name);
                rsMap.put("no", no);
                rsMap.put("abbr", abbr);
                rsMap.put("abs", abs);
                rsMap.put("buname", liaison);
                rsMap.put("butel", tel);
                rsMap.put("addr", addr);
                rsMap.put("lng", lng);
                rsMap.put("lat", lat);

                rsMap.put("st", shop.getType());
                rsMap.put("auid", shop.getUid());//设置当前操作人员id
                rsMap.put("a", shop.getId());
                // As in rqAddOrg, no "lid" is sent for the ungraded level.
                if (level.getId() != 0) {
                    rsMap.put("lid", level.getId());
                }
                return rsMap;
            }
        });
    }

    /**
     * With the WeChat channel the QR code is shown first and the rest runs as its continuation:
     * the account dialog for app buyers, otherwise finish. Without WeChat the same choice is made
     * at once.
     */
    private void onAddSuc(final LevelDpmDO dpm, final String account, boolean needWx, final boolean needApp) {
        if (needWx) {
            genQrcode(dpm, new Runnable() {
                public void run() {
                    if (needApp) {
                        showDialogAddSuc(account);
                    } else {
                        finish();
                    }
                }
            });
        } else {
            if (needApp) {
                showDialogAddSuc(account);
            } else {
                finish();
            }
        }
    }

    /**
     * Non-cancelable, so the only way out is confirm, which finishes the screen after the user has
     * seen the new account.
     */
    private void showDialogAddSuc(String account) {
        View v = LayoutInflater.from(this).inflate(R.layout.account_add_suc, null);
        String appName = getString(AppContext.utils.getAppName());
        String serverName = getString(AppContext.utils.getServerName());
        ((TextView) v.findViewById(R.id.aas_tv_download)).setText(getString(R.string.bbg_download, serverName, appName));
        ((TextView) v.findViewById(R.id.aas_tv_account)).setText(account);
        ((TextView) v.findViewById(R.id.aas_tv_descr)).setText(R.string.supplier_opt_first_descr);
        new AlertDialog.Builder(this)
                .setTitle(R.string.account_add_dt_suc)
                .setView(v)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setCancelable(false)
                .create().show();
    }

    /**
     * With "C" the index is a display position resolved by LogicLevel; without it, the index goes
     * straight into the real level list, as in initLevelSpinner.
     */
    private LevelDO levelByIntent(int posiLevel) {
        if (getIntent().getBooleanExtra("C", false)) {
            return _logic.getLevelByDisplayPosi(posiLevel);
        }
        return _logic.getList().get(posiLevel);
    }

    /**
     * Fetches a prefix, appends "10" and the record's did, and shows the code in a dialog. The
     * code's width is 90% of the screen width; for example 1080 px gives 972. Cancel runs onDone,
     * or finishes when there is none.
     */
    private void genQrcode(final LevelDpmDO dpm, final Runnable onDone) {
        QrcodeGenUtil.getIns().getQrcodePre(this, 'd', new QrcodeGenUtil.Callback() {
            @Override
            public void suc(String qrcodePre) {
                StringBuilder url = new StringBuilder(qrcodePre);
                url.append("10").append(dpm.getDid());
                WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
                DisplayMetrics metrics = new DisplayMetrics();
                manager.getDefaultDisplay().getMetrics(metrics);
                try {
                    Bitmap bm = QrcodeGenUtil.getIns().createQRCode(url.toString(), metrics.widthPixels * 90 / 100);
                    ImageView im = new ImageView(ActWsBuyer.this);
                    im.setImageBitmap(bm);
                    final AlertDialog dg = new AlertDialog.Builder(ActWsBuyer.this)
                            .setTitle(R.string.scan_with_wx)
                            .setView(im)
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (onDone != null) {
                                        onDone.run();
                                    } else {
                                        finish();
                                    }
                                }
                            })
                            .setPositiveButton(R.string.qrcode_scan_finish, null)
                            .create();
                    dg.show();
                    // Set after show() and through getButton, so tapping it does not dismiss the
                    // dialog. It disables itself so polling starts only once, and retitles the
                    // dialog while rqScenResult waits.
                    dg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            v.setEnabled(false);
                            rqScenResult(dg, dpm, onDone);
                            dg.setTitle(R.string.cashier_tv_alert_scan_finish);
                        }
                    });
                } catch (WriterException e) {
                    e.printStackTrace();
                    if (onDone != null) {
                        onDone.run();
                    }
                }
            }
        });
    }

    /**
     * On a uid the record is updated, the dialog is closed and the flow continues as on cancel.
     * Each retry is a new request to this same method.
     */
    private void rqScenResult(final AlertDialog dg, final LevelDpmDO dpm, final Runnable onDone) {
        NetBbg.getBbgUi(new NetBbg.GetBbg() {
            @Override
            public void response(JSONObject jo) {
                // A missing or non-positive "data" counts as not yet bound. Polling goes on every
                // 1000 ms until a uid arrives, and stops once the dialog is no longer shown.
                if (!dg.isShowing()) {
                    return;
                }
                long uid = BbgJSONUtil.getLong(jo, "data", 0L);
                if (uid > 0) {
                    toast(R.string.qrcode_scan_finish);
                    dpm.setUid(uid);
                    dg.dismiss();
                    if (onDone != null) {
                        onDone.run();
                    } else {
                        finish();
                    }
                } else {
                    // not bound yet, poll again after a second
                    new Handler() {
                        public void handleMessage(android.os.Message msg) {
                            rqScenResult(dg, dpm, onDone);
                        }
                    }.sendEmptyMessageDelayed(0, 1000);
                }
            }

            @Override
            public StringBuilder urlPathAndData() {
                // Queries by the did that was encoded in the QR code.
                return new StringBuilder("wholesale/getWsDpmScanRs").append("?id=").append(dpm.getDid());
            }
        });
    }

    /**
     * Forwards grant results to PermissionsBbg, the same helper whose watchers openScan and
     * requestLocation register.
     */
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionsBbg.onRequestPermissionsResult(this, permissions, grantResults);
    }

    // 位置更新监听器
    private LocationListener locationListener = new LocationListener() {
        public void onStatusChanged(String provider, int status, Bundle arg2) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onProviderDisabled(String provider) {
        }

        public void onLocationChanged(Location location) {
            savePosition(location);
        }
    };

    /**
     * With fine-location permission updates start at once; otherwise a watcher starts them when
     * permission is granted, or shows a no-permission message when it is refused.
     */
    private void requestLocation() {
        if (PermissionsBbg.hasPerm(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            getPosition();
        } else {
            PermissionsBbg.addWatcherPermission(Manifest.permission.ACCESS_FINE_LOCATION, new PermissionsBbg.WatcherPermission() {
                public void granted() {
                    getPosition();
                }

                public int refused() {
                    tvLocation.setText(R.string.t_no_permission_loaction);
                    return 0;
                }
            });
        }
    }
    /**
     * Set either by live fixes or from a stored record in showDpm, and read by clickSave only
     * while cbLocation is checked.
     */
    private Double longitude;
    private Double latitude;
    /**
     * Null until getPosition runs; the null checks in the checkbox listener and onDestroy depend
     * on that.
     */
    private LocationManager locationManager;
    private String locationProvider;
    /**
     * Counts calls that found neither GPS nor network enabled; it is only logged.
     */
    private int location = 0;

    /**
     * Prefers GPS, then network, among enabled providers. If neither is enabled it returns without
     * a fix or listener. Otherwise it shows the last known fix at once and asks for updates at
     * least 3000 ms and 1 m apart.
     */
    private void getPosition() {
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = locationManager.getProviders(true); // 仅已启用的定位方式
        if (providers.contains(LocationManager.GPS_PROVIDER)) { // 判断定位方式
            // 如果GPS
            locationProvider = LocationManager.GPS_PROVIDER;
            Log.i("RegisterNextActivity", "location gps = " + location);
        } else if (providers.contains(LocationManager.NETWORK_PROVIDER)) { // 如果是Network
            locationProvider = LocationManager.NETWORK_PROVIDER;
            Log.i("RegisterNextActivity", "location network = " + location);
        } else {
            Log.i("RegisterNextActivity", "location = " + location);
            location++;
            return;
        }
        Location location = locationManager.getLastKnownLocation(locationProvider);
        if (location != null) {
            savePosition(location);
        }
        locationManager.requestLocationUpdates(locationProvider, 3000, 1, locationListener);
    }

    @Override
    protected void onDestroy() {
        // Stops updates so the listener does not outlive the activity.
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
        super.onDestroy();
    }

    private void savePosition(Location location) {

        this.longitude = location.getLongitude();
        this.latitude = location.getLatitude();
        showLocation();
    }

    /**
     * Writes the longitude and latitude, each after its label and a colon, with a comma between
     * the two parts.
     */
    private void showLocation() {
        Resources res = getResources();
        tvLocation.setText(new StringBuilder(res.getString(R.string.longitude)).append(res.getString(R.string.colon)).append(longitude)
                .append(res.getString(com.seldevan.common.R.string.comma)).append(res.getString(R.string.latitude)).append(res.getString(R.string.colon)).append(latitude));
    }

}
