/*
 * Hosts the order screen with five pages: four order lists for successive stages and a replenish
 * list. Each list is wired to its own stage logic and to the logic of the next stage. A toolbar
 * button switches all four stage logics between list and stat mode together. Picture picking goes
 * through a permission check and ActPicCheck, and onActivityResult sends each result, by request
 * code, either to the order picture dialog or to the meat certificate flow. That flow keeps the
 * day values in fields set by clickAddMeatCer, previews the first picture, checks local and server
 * records for the day, and then uploads.
 */
package com.seldevan.ws.basic.order;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.seldevan.base.FgOrderBase;
import com.seldevan.certificate.CertificateUploadDialog;
import com.seldevan.common.pic.ActPicCheck;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.CallbackBbg;
import com.seldevan.common.util.NetBbg;
import com.seldevan.common.util.PermissionsBbg;
import com.seldevan.common.widget.ImageViewBbg;
import com.seldevan.cons.GoodsCata;
import com.seldevan.supply.basic.ActStatSupply;
import com.seldevan.supply.buy.ActBuyBeverage;
import com.seldevan.ws.basic.goods.GoodsInspectionDialog;
import com.vellerix.mer.R;
import com.vellerix.mer.app.DBAccount;
import com.vellerix.mer.app.ShopBean;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class FgOrderWsBasic extends FgOrderBase {
    private LogicOrderNew _logicNew;
    private LogicWsOrder _logicAccept, _logicHandout, _logicArrive;
    private ViewOrderList _vNew, _vAccept, _vHandout, _vArrive;
    private ViewReplenishList _vReplenish;

    @Override
    protected View[] getViewPages() {
        final Context ctx = getContext();
        NetUtil.init(ctx);
        final ShopBean shop = ShopBean.getIns();
        if (shop.getId() == ConstRice.SID_RICE) LineDO.getInsXjtuSelf();
        _logicNew = LogicOrderNew.getIns(ctx);
        _logicAccept = LogicWsOrder.getInsAccept();
        _logicHandout = LogicWsOrder.getInsHandout();
        _logicArrive = LogicWsOrder.getInsArrive();
        // Each list gets its own stage logic plus the next stage's logic, forming the chain new,
        // accept, handout, arrive. The arrive list has no next stage, so it receives null.
        _vNew = new ViewOrderList(ctx, this, _logicNew, _logicAccept);
        _vAccept = new ViewOrderList(ctx, this, _logicAccept, _logicHandout);
        _vHandout = new ViewOrderList(ctx, this, _logicHandout, _logicArrive);
        _vArrive = new ViewOrderList(ctx, this, _logicArrive, null);
        _vReplenish = new ViewReplenishList(ctx);

        // The right toolbar text names the mode a tap switches to. It starts with the stat label
        // because the screen opens in list mode.
        getWtb().setText(R.string.order_mode_stat, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchMode();
            }
        });
        // Only shops whose category is BEVERAGE get the left button, and its result comes back
        // under REQUEST_CODE_BEVERAGE.
        if (shop.getCata() == GoodsCata.BEVERAGE) {
            getWtb().setTextLeft(R.string.ws_replace_customer_buy, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivityForResult(new Intent(getContext(), ActBuyBeverage.class), REQUEST_CODE_BEVERAGE);
                }
            });
        }

        // The page order here must match getTabs and the index passed to setCurrentItem(1) in
        // onActivityResult, which expects the accept list at index 1.
        return new View[]{_vNew, _vAccept, _vHandout, _vArrive, _vReplenish};
    }

    private boolean _isListMode = true;

    /**
     * Switches all four stage logics at once and flips _isListMode. Going to stat mode hands the
     * logics to LogicLine, going back calls switchToListMode on each, and the toolbar label always
     * shows the opposite mode.
     */
    void switchMode() {
        if (_isListMode) {
            LogicLine.getIns().switchToStatMode(_logicNew, _logicAccept, _logicHandout, _logicArrive);
            _isListMode = false;
            getWtb().setText(R.string.order_mode_list);
        } else {
            _isListMode = true;
            _logicNew.switchToListMode();
            _logicAccept.switchToListMode();
            _logicHandout.switchToListMode();
            _logicArrive.switchToListMode();
            getWtb().setText(R.string.order_mode_stat);
        }
    }

    @Override
    protected CallbackBbg getCallbackUsbRegister() {
        return new CallbackBbg() {
            @Override
            public void suc(Object rs) {
                OrderPrintUtil.getIns(getContext()).initPrinter(getContext());
            }
        };
    }

    @Override
    protected String[] getTabs() {
        // Index 3 of the resource array is overwritten with the arrived label so that it lines up
        // with _vArrive, the fourth page.
        String[] tabs = getResources().getStringArray(R.array.order_tabs_ws);
        tabs[3] = getString(R.string.tab_order_arrived);
        return tabs;
    }

    @Override
    protected int defItemPosi() {
        // The screen opens on page 0, the new-order list.
        return 0;
    }

    @Override
    protected Class getStatCls() {
        return ActStatSupply.class;
    }

    boolean isListMode() {
        return _isListMode;
    }

    /**
     * The three request codes are distinct so the switch in onActivityResult can tell the flows
     * apart. A result that GoodsInspectionDialog or CertificateUploadDialog claims first never
     * reaches that switch.
     */
    private final int REQUEST_CODE_ORDER = 1;
    private final int REQUEST_CODE_MEAT_CER = 2;
    private final int REQUEST_CODE_BEVERAGE = 3;

    @Override
    public void onResume() {
        super.onResume();
        long now = System.currentTimeMillis();
        // Pages refresh only when more than 999999 ms have passed since the time stored on
        // _logicNew. After a refresh that time is set to now, so repeated resumes inside that
        // window skip reloading.
        if (now - _logicNew.getTimeResume() > 999999) {
            _vNew.resume(this);
            _vAccept.resume(this);
            _vHandout.resume(this);
            _vArrive.resume(this);
            if (_vReplenish != null) _vReplenish.resume();
            _logicNew.setTimeResume(now);
        }
    }

    private CallbackBbg _callbackAddPics;
    private WsBasicOrderDO _order;
    private DialogAddPics _dgAddPics;

    /**
     * The order and callback are stored in fields because the picker result arrives later, in
     * onActivityResult. Clearing _dgAddPics makes that result build a new dialog. Without the read
     * storage permission, the picker starts only from the watcher's granted callback.
     */
    void clickAddPic(WsBasicOrderDO order, CallbackBbg callbackAddPics) {
        _dgAddPics = null;
        _order = order;
        _callbackAddPics = callbackAddPics;
        if (PermissionsBbg.hasPerm(getActivity(), "android.permission.READ_EXTERNAL_STORAGE")) {
            gotoActPicSelect(REQUEST_CODE_ORDER);
        } else {
            PermissionsBbg.addWatcherPermission("android.permission.READ_EXTERNAL_STORAGE", new PermissionsBbg.WatcherPermission() {
                @Override
                public int refused() {
                    return com.seldevan.common.R.string.permission_upload_pic;
                }

                @Override
                public void granted() {
                    gotoActPicSelect(REQUEST_CODE_ORDER);
                }
            });
        }
    }

    private void gotoActPicSelect(int requestCode) {
        startActivityForResult(new Intent(getActivity(), ActPicCheck.class), requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The two dialogs see every result first. When either returns true the result is consumed
        // and super is not called.
        if (GoodsInspectionDialog.onActivityResult(requestCode, resultCode, data)) return;
        if (CertificateUploadDialog.onActivityResult(requestCode, resultCode, data)) return;
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_ORDER:
                    // clickAddPic drops the last dialog, so each pick it starts creates one with
                    // the order and callback of that moment.
                    if (_dgAddPics == null) {
                        _dgAddPics = new DialogAddPics(getActivity(), _order, data, ShopBean.getIns(), _callbackAddPics);
                    } else {
                        _dgAddPics.addPics(data);
                    }
                    break;
                case REQUEST_CODE_MEAT_CER:
                    // The picked paths are passed on as they are, and showDialogCerMeat ignores an
                    // empty array.
                    String[] pics = data.getStringArrayExtra(ActPicCheck.RS_PICS);

                    showDialogCerMeat(pics);
                    break;
                case REQUEST_CODE_BEVERAGE:
                    // After a purchase placed through ActBuyBeverage, the accept logic is notified
                    // and the accept list is shown as page 1.
                    LogicWsOrder.getInsAccept().notifyDataSetChanged();
                    setCurrentItem(1);
                    break;
            }
        }
    }

    private int _today, _cerDayLast;

    /**
     * _today and _cerDayLast are kept for the whole certificate flow: the upload button, the
     * server query and the upload request all read them after the picker returns.
     */
    void clickAddMeatCer(int today, int cerDayLast) {
        _today = today;
        _cerDayLast = cerDayLast;
        if (PermissionsBbg.hasPerm(getActivity(), "android.permission.READ_EXTERNAL_STORAGE")) {
            gotoActPicSelect(REQUEST_CODE_MEAT_CER);
        } else {
            PermissionsBbg.addWatcherPermission("android.permission.READ_EXTERNAL_STORAGE", new PermissionsBbg.WatcherPermission() {
                @Override
                public int refused() {
                    return com.seldevan.common.R.string.permission_upload_pic;
                }

                @Override
                public void granted() {
                    gotoActPicSelect(REQUEST_CODE_MEAT_CER);
                }
            });
        }
    }

    /**
     * Only the first picture is previewed, though all of them are uploaded later. An empty array
     * shows no dialog.
     */
    private void showDialogCerMeat(final String[] pics) {
        if (pics.length > 0) {
            ImageView iv = new ImageView(getContext());
            iv.setImageBitmap(BitmapFactory.decodeFile(pics[0]));
            new AlertDialog.Builder(getContext()).setTitle("请检查检疫检验证明图片是否正确").setView(iv)
                    .setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.upload, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // When _today is past _cerDayLast the server is asked directly. Otherwise a
                    // locally saved certificate string for the day is shown first, and the server
                    // is asked only when none is stored. Example: today 12 and last 11 goes
                    // straight to checkCerExist.
                    if (_today > _cerDayLast) {
                        checkCerExist(pics);
                    } else {
                        String cers = DBAccount.getIns().getCersMeat();
                        if (cers != null) {
                            showDialogCerTodayExist(pics, cers);
                        } else {
                            checkCerExist(pics);
                        }
                    }
                }
            }).create().show();
        }
    }

    private void checkCerExist(final String[] pics) {
        // Asks the server for the day's certificates. Null data means none exist yet, so the
        // pictures are uploaded at once. An existing value is saved locally, marks the upload done
        // on _logicNew, and leads to a prompt about uploading again. A failed request does
        // nothing.
        NetBbg.getBbgUi(new StringBuilder("shop/getMeatCers").append("?id=").append(ShopBean.getIns().getId()).append("&day=").append(_today), new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (NetBbg.isSuc(msg)) {
                    String cers = BbgJSONUtil.getString((JSONObject) msg.obj, "data");
                    if (cers == null) {
                        rqAddCers(pics);
                    } else {
                        DBAccount.getIns().saveDayCerMeat(_today, cers);
                        _logicNew.setCerUploadSuc();
                        showDialogCerTodayExist(pics, cers);
                    }
                }
            }
        });
    }

    private void showDialogCerTodayExist(final String[] pics, final String cersExist) {
        // The existing value is a comma-separated list and only its first entry is displayed; for
        // example "a,b" shows a.
        String[] picsExist = cersExist.split(",");
        ImageViewBbg iv = new ImageViewBbg(getContext());
        iv.setImagePublic(new String[]{"ce"}, picsExist[0], true);
        new AlertDialog.Builder(getContext()).setTitle("下图为今天已上传的图片，是否重新上传？").setView(iv)
                .setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.upload, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                rqAddCers(pics);
            }
        }).create().show();
    }

    private void rqAddCers(String[] pics) {
        // The shop id goes under fk and the day under day. The pictures and the size argument 400
        // * 1024, which is 409600, go to postBbgPics.
        Map<String, Object> rqMap = new HashMap<>();
        rqMap.put("fk", ShopBean.getIns().getId());
        rqMap.put("day", _today);
        NetBbg.postBbgPics("shop/addMeatCers", rqMap, pics, 400 * 1024, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // On success the returned data string is saved as the day's certificate and
                // _logicNew is marked, the same as checkCerExist does when the server already has
                // one.
                if (NetBbg.isSuc(msg)) {
                    JSONObject jo = (JSONObject) msg.obj;
                    Toast.makeText(getContext(), "上传成功", Toast.LENGTH_SHORT).show();
                    DBAccount.getIns().saveDayCerMeat(_today, BbgJSONUtil.getString(jo, "data"));
                    _logicNew.setCerUploadSuc();
                }
            }
        });
    }
}
