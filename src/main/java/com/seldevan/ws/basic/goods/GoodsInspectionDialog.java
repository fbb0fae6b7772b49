/*
 * Runs the flow for attaching an inspection report to a goods record: each public entry (from a
 * notice, modify or add) resets the per-run fields, stores this instance in the static _active
 * slot and opens a system file chooser. The host Activity must pass its result to the static
 * onActivityResult, which gives the chosen Uri to the active instance; that instance then opens a
 * dialog where the user picks a report date. On confirm, the file is uploaded with the map from
 * buildSetCerMap to supply/setGoods. The response handler clears state and reports success through
 * a Runnable, a Callback, a toast or a success dialog. The static helpers decide whether setGoods
 * should be called and which id and st to send.
 */
package com.seldevan.ws.basic.goods;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.certificate.DialogNotice;
import com.seldevan.certificate.NoticeConstType;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.NetBbg;
import com.seldevan.common.util.PermissionsBbg;
import com.seldevan.common.widget.DialogProgressBbg;
import com.seldevan.cons.ShopType;
import com.seldevan.supply.buy.BeanSupplier;
import com.seldevan.supply.buy.BeanSupplyGoodsWsBasic;
import com.vellerix.mer.R;
import com.vellerix.mer.app.AppContext;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 商品检验报告弹窗：选择文件、日历选报告日期、上传并调用 supply/setGoods。
 * 用 {@link #_active} 记录当前实例，供文件选择结果分派。
 */
public final class GoodsInspectionDialog implements NoticeConstType {

    /**
     * onActivityResult ignores any result whose request code differs from this value, so the host
     * Activity's other request codes must not reuse it.
     */
    private static final int REQUEST_CODE_PDF = 323;

    /** 当前活跃弹窗；供静态 {@link #onActivityResult} 分派选择结果 */
    private static GoodsInspectionDialog _active;

    /**
     * Every UI call, dialog and chooser launch goes through this Activity.
     */
    private final Activity _act;
    /**
     * Set from the chooser result in handlePdfSelected; cleared on cancel, on a successful upload
     * and at the start of every entry method.
     */
    private Uri _file;
    /**
     * Holds the report date only after the picker accepts it; confirm passes it to MyUtils.getDay,
     * and the picker reopens on it when it is non-null.
     */
    private Calendar _cldNew;
    /**
     * Target id and st are kept on the instance because the chooser result arrives later through
     * the static dispatcher, not through the calling method.
     */
    private long _setCerId;
    private byte _setCerSt;
    /**
     * Run after success only in the notice flow; the modify and add entries set it to null.
     */
    private Runnable _onSuccessRunnable;
    private boolean _fromNotice;
    /**
     * Chooses the add title over the modify title when no goods name is given.
     */
    private boolean _isAdd;
    private String _goodsName;
    /** 当前显示的报告弹窗 */
    private AlertDialog _dg;

    /**
     * 成功回调参数：服务端返回的文件名与报告日期（天）
     */
    public interface Callback {
        void onSuccess(String cerFile, int day);
    }

    /**
     * Null in the notice flow; in the other flows it receives the server file name and the day
     * after upload.
     */
    private Callback _callback;
    /**
     * Shown as the file label when no file Uri is set; the add flow always clears it.
     */
    private String _cerFileHint;
    /** true：setGoods 成功后仅 toast，不弹 {@code showDialogSetOneItemSuc} 对话框 */
    private boolean _toastOnSuc;

    public GoodsInspectionDialog(Activity act) {
        this._act = act;
    }

    /**
     * 转发 Activity 的选择结果；仅当本类的请求被处理时返回 true。
     */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // A mismatched code returns false so that the caller can handle its own results.
        if (requestCode != REQUEST_CODE_PDF) {
            return false;
        }
        // A cancelled or failed pick releases the active slot but still returns false, even though
        // the request code matched.
        if (resultCode != Activity.RESULT_OK) {
            if (_active != null) {
                _active.clearActiveIfSelf();
            }
            return false;
        }
        // Without an active instance or result Intent there is nothing to dispatch to.
        if (_active == null || data == null) {
            return false;
        }
        return _active.handlePdfSelected(data);
    }

    /**
     * 从通知进入：选择文件后弹出报告弹窗。
     * @param noticeJo 需含 {@code type}、{@code id}、{@code name}。
     */
    public void showFromNotice(JSONObject noticeJo, long[] idsRelated, Runnable onSuccess) {
        if (!GoodsInspectionDialog.isActivityValid(_act)) {
            return;
        }
        // A missing "type" becomes 0 and a missing "id" becomes 0L; an unmapped type reaches the
        // default branch of noticeTypeToShopType and yields st 0.
        byte noticeType = (byte) BbgJSONUtil.getInt(noticeJo, "type", 0);
        long id = BbgJSONUtil.getLong(noticeJo, "id", 0L);
        byte st = noticeTypeToShopType(noticeType);
        // All per-run fields are reset so that values from an earlier run of the same instance do
        // not leak into this one.
        _onSuccessRunnable = onSuccess;
        _setCerId = id;
        _setCerSt = st;
        _fromNotice = true;
        _isAdd = false;
        _toastOnSuc = false;
        _goodsName = BbgJSONUtil.getString(noticeJo, "name");
        _callback = null;
        _cerFileHint = null;
        _file = null;
        _cldNew = null;
        // Registered before the chooser starts so that the later result can find this instance; a
        // show call on another instance replaces it.
        _active = this;
        pickPdf();
    }

    /**
     * 修改商品检验报告。
     */
    public void showModify(long id, byte st, String cerFileHint, Callback callback) {
        // Delegates with no goods name and toastOnSuc false, so success shows the success dialog.
        showModify(id, st, cerFileHint, null, callback, false);
    }

    /**
     * 修改商品检验报告，带商品名称（弹窗标题）
     */
    public void showModify(long id, byte st, String cerFileHint, String goodsName, Callback callback) {
        showModify(id, st, cerFileHint, goodsName, callback, false);
    }

    /**
     * 修改商品检验报告；{@code toastOnSuc} 为 true 时成功仅提示 {@code R.string.goods_detail_dt_finish}
     */
    public void showModify(long id, byte st, String cerFileHint, String goodsName, Callback callback,
            boolean toastOnSuc) {
        if (!GoodsInspectionDialog.isActivityValid(_act)) {
            return;
        }
        _onSuccessRunnable = null;
        _goodsName = goodsName;
        _setCerId = id;
        _setCerSt = st;
        _callback = callback;
        _fromNotice = false;
        _isAdd = false;
        _toastOnSuc = toastOnSuc;
        // The existing report name stays visible as the file label until a new file is chosen.
        _cerFileHint = cerFileHint;
        _file = null;
        _cldNew = null;
        _active = this;
        pickPdf();
    }

    /**
     * 新增/补充检验报告。
     */
    public void showAdd(long id, byte st, Callback callback) {
        showAdd(id, st, null, callback, false);
    }

    /**
     * 新增/补充检验报告，带商品名称（弹窗标题）
     */
    public void showAdd(long id, byte st, String goodsName, Callback callback) {
        showAdd(id, st, goodsName, callback, false);
    }

    /**
     * 新增/补充检验报告；{@code toastOnSuc} 为 true 时成功仅提示 {@code R.string.goods_detail_dt_finish}
     */
    public void showAdd(long id, byte st, String goodsName, Callback callback, boolean toastOnSuc) {
        if (!GoodsInspectionDialog.isActivityValid(_act)) {
            return;
        }
        _onSuccessRunnable = null;
        _goodsName = goodsName;
        _setCerId = id;
        _setCerSt = st;
        _callback = callback;
        _fromNotice = false;
        _isAdd = true;
        _toastOnSuc = toastOnSuc;
        // The add flow has no existing report, so no hint is shown.
        _cerFileHint = null;
        _file = null;
        _cldNew = null;
        _active = this;
        pickPdf();
    }

    /**
     * 商品有效，且有厂家商品或店铺类型不为 8 时才调用 setGoods。
     */
    public static boolean shouldCallSetCer(SupplyGoodsDO goods, byte shopType) {
        // Example: a wholesaler shop with no factory goods gives false, and an id of 0 gives false
        // whatever the shop type.
        return goods != null && goods.getId() != 0
                && (goods.getFactoryGoods() != null || shopType != ShopType.TYPE_WHOLESALER);
    }

    /** setGoods 的 id 与 st：有厂家及厂家商品时取厂家的，否则取本店商品与店铺类型。 */
    public static void resolveGoodsSetCerParams(SupplyGoodsDO goods, BeanSupplier factory,
            BeanSupplyGoodsWsBasic factoryGoods, long[] outId, byte[] outSt) {
        // outId and outSt act as one-element output arrays, and both are written in either branch.
        // The factory branch needs both factory and factoryGoods to be non-null; otherwise goods
        // must be non-null.
        ShopBean shop = ShopBean.getIns();
        if (factoryGoods != null && factory != null) {
            outId[0] = factoryGoods.getId();
            outSt[0] = factory.getType();
        } else {
            outId[0] = goods.getId();
            outSt[0] = shop.getType();
        }
    }

    /** 通知类型映射为本地 st */
    public static byte noticeTypeToShopType(byte noticeType) {
        // Maps notice goods types to shop types; any other value falls to 0.
        switch (noticeType) {
            case NoticeConstType.TYPE_GOODS_FACTORY:
                return ShopType.TYPE_FACTORY;
            case NoticeConstType.TYPE_GOODS_WORKSHOP:
                return ShopType.TYPE_WORKSHOP;
            case NoticeConstType.TYPE_GOODS_CHAIN:
                return ShopType.TYPE_CENTRAL_KITCHEN_CHAIN;
            case NoticeConstType.TYPE_GOODS_SUPPLIER:
                return ShopType.TYPE_WHOLESALER;
            default:
                return 0;
        }
    }

    /**
     * Builds the setGoods form: op selects the set-certificate operation, st and id name the
     * target, and cerDay is the report day. editor and udid come from the ShopBean singleton and
     * apk from the app version.
     */
    public static Map<String, Object> buildSetCerMap(int day, long id, byte st) {
        Map<String, Object> map = new HashMap<>();
        ShopBean shop = ShopBean.getIns();
        map.put("op", ConstSetSupplyGoodsOp.OP_SET_CER);
        map.put("st", st);
        map.put("id", id);
        map.put("cerDay", day);
        map.put("editor", shop.getUid());
        map.put("udid", shop.getUdid());
        map.put("apk", AppContext.utils.getVersion());
        return map;
    }

    /**
     * Dismisses any dialog left from an earlier pick, so choosing again from inside the dialog
     * replaces it instead of stacking a second one. The saved id, st, hint, callback and notice
     * flag reopen it.
     */
    private boolean handlePdfSelected(Intent data) {

            this._file = data.getData();
            if (_dg != null && _dg.isShowing()) {
                _dg.dismiss();
            }
            openModifyDialog(_setCerId, _setCerSt, _cerFileHint, _callback, _fromNotice);
            return true;
    }

    private void openModifyDialog(final long id, final byte st, final String cerFileHint, final Callback callback,
            final boolean fromNotice) {
        // Re-stores the parameters so that the fields match what the confirm handler and the later
        // chooser results will read.
        _active = this;
        _setCerId = id;
        _setCerSt = st;
        _cerFileHint = cerFileHint;
        _callback = callback;
        _fromNotice = fromNotice;
        final View v = LayoutInflater.from(_act).inflate(R.layout.supply_d_add_inspection, null);
        final EditText etTime = (EditText) v.findViewById(R.id.sdai_et_time);
        final TextView tvFile = (TextView) v.findViewById(R.id.sdai_tv_file);
        final TextView tvAdd = (TextView) v.findViewById(R.id.sdai_tv_add);
        // Label priority: the chosen file's name, then a non-empty hint, then blank.
        if (this._file != null) {
            tvFile.setText(MyUtils.getFileNameFromUri(_act, this._file));
        } else if (cerFileHint != null && cerFileHint.length() > 0) {
            tvFile.setText(cerFileHint);
        } else {
            tvFile.setText("");
        }
        // Picking again from the dialog re-enters the chooser, and its result flows back through
        // handlePdfSelected, which rebuilds this dialog.
        View.OnClickListener pickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickPdf();
            }
        };
        tvFile.setOnClickListener(pickListener);
        // The layout may not contain the add view, hence the null check.
        if (tvAdd != null) {
            tvAdd.setOnClickListener(pickListener);
        }
        bindDatePicker(etTime);

        final CharSequence title;
        // Title priority: a non-empty goods name, then the add title for notice or add flows, then
        // the modify title.
        if (_goodsName != null && _goodsName.length() > 0) {
            title = _goodsName;
        } else if (fromNotice) {
            title = _act.getString(R.string.supply_dt_add_inspection);
        } else if (_isAdd) {
            title = _act.getString(R.string.supply_dt_add_inspection);
        } else {
            title = _act.getString(R.string.modify);
        }
        // The positive button gets a null listener so that AlertDialog does not dismiss on tap;
        // the real listener is attached after show(), when getButton can return it.
        final AlertDialog dg = new AlertDialog.Builder(_act)
                .setTitle(title)
                .setView(v)
                .setPositiveButton(R.string.confirm, null)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel releases the active slot and discards the chosen file and date.
                        clearActiveIfSelf();
                        _file = null;
                        _cldNew = null;
                    }
                })
                .create();
        _dg = dg;
        dg.show();
        dg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The date is checked before the file, and the dialog stays open on either failure
                // so the user can correct it.
                if (etTime.getText().toString().trim().length() == 0) {
                    MyUtils.showToastNull(_act, R.string.inspection_report_time);
                } else if (_file == null) {
                    MyUtils.showToastNull(_act, R.string.certificate_t_no_pic);
                } else {
                        // A non-empty date text normally comes from the picker callback, which
                        // also sets _cldNew.
                        int day = MyUtils.getDay(_cldNew);
                        rqSetCer(dg, day, _file, id, st, callback, fromNotice);

                }
            }
        });
    }

    private void bindDatePicker(final EditText etTime) {
        etTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A clone is used so that the adjustments below do not change the accepted date
                // unless both checks pass.
                final Calendar cld = _cldNew == null ? Calendar.getInstance()
                        : (Calendar) _cldNew.clone();
                DatePickerDialog psd = new DatePickerDialog(_act, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        long now = System.currentTimeMillis();
                        // 报告一年后到期：已过期则提示
                        cld.set(year + 1, month, dayOfMonth);
                        if (cld.getTimeInMillis() < now) {
                            Toast.makeText(_act, R.string.certificate_t_expired, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // 报告日期不能晚于现在
                        cld.set(Calendar.YEAR, year);
                        if (cld.getTimeInMillis() > now) {
                            Toast.makeText(_act, R.string.certificate_t_begin_error, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        etTime.setText(MyUtils.getDayText(year, month, dayOfMonth));
                        // Stored only after both checks pass; the time of day comes from the
                        // calendar the picker started with.
                        _cldNew = cld;
                    }
                }, cld.get(Calendar.YEAR), cld.get(Calendar.MONTH), cld.get(Calendar.DAY_OF_MONTH));
                psd.show();
            }
        });
    }

    private void pickPdf() {
        // Without the read permission, a watcher is registered that launches the chooser once
        // permission is granted; refused supplies the message string resource.
        if (PermissionsBbg.hasPerm(_act, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            gotoActPdfSelect();
        } else {
            PermissionsBbg.addWatcherPermission(Manifest.permission.READ_EXTERNAL_STORAGE,
                    new PermissionsBbg.WatcherPermission() {
                        @Override
                        public int refused() {
                            return com.seldevan.common.R.string.permission_upload_pic;
                        }

                        @Override
                        public void granted() {
                            gotoActPdfSelect();
                        }
                    });
        }
    }

    private void gotoActPdfSelect() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        _act.startActivityForResult(intent, REQUEST_CODE_PDF);
    }

    private void rqSetCer(final AlertDialog dg, final int day, final Uri file, final long id, final byte st,
            final Callback callback, final boolean fromNotice) {
        // Dismissed at the end of the response handler on both success and failure.
        final DialogProgressBbg dgUploading = new DialogProgressBbg(_act, com.seldevan.common.R.string.uploading);
        Map<String, Object> map = buildSetCerMap(day, id, st);
        final String path = "supply/setGoods";
        // The response JSONObject arrives in msg.obj on this Handler.
        NetBbg.postBbgFile(_act, path, map, file, false, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                JSONObject jo = (JSONObject) msg.obj;
                if (NetBbg.isSuc(jo)) {
                    // On success, the notice cache is invalidated, the returned file name is read
                    // from data, the selections are cleared, the dialog is closed and the active
                    // slot is released.
                    DialogNotice.invalidate();
                    jo = BbgJSONUtil.getJSONObject(jo, "data");
                    String cerFile = BbgJSONUtil.getString(jo, "file");
                    _file = null;
                    _cldNew = null;
                    dg.dismiss();
                    clearActiveIfSelf();
                    // In the notice flow, the callback (null there) is skipped and the Runnable
                    // runs instead; outside it, a null callback means no feedback beyond the
                    // dialog closing.
                    if (fromNotice) {
                        if (GoodsInspectionDialog.isActivityValid(_act)) {
                            Toast.makeText(_act, R.string.dbt_modify_suc, Toast.LENGTH_SHORT).show();
                        }
                        if (_onSuccessRunnable != null) {
                            _onSuccessRunnable.run();
                        }
                    } else if (callback != null) {
                        callback.onSuccess(cerFile, day);
                        if (_toastOnSuc) {
                            if (GoodsInspectionDialog.isActivityValid(_act)) {
                                Toast.makeText(_act, R.string.goods_detail_dt_finish, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            MyUtils.showDialogSetOneItemSuc(_act);
                        }
                    }
                } else {
                    // On failure, the server's msg is shown and the dialog stays open so the user
                    // can retry.
                    Toast.makeText(_act, BbgJSONUtil.getString(jo, "msg"), Toast.LENGTH_SHORT).show();
                }
                dgUploading.dismiss();
            }
        });
    }

    private void clearActiveIfSelf() {
        // Releases the slot only if this instance holds it, so a stale instance cannot clear a
        // newer one's registration.
        if (_active == this) {
            _active = null;
        }
    }

    /**
     * Activity 为空、正在结束或已销毁时视为无效。
     */
    private static boolean isActivityValid(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return false;
        }
        // Activity.isDestroyed exists from API 17 (JELLY_BEAN_MR1), so older versions rely only on
        // the isFinishing check.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !activity.isDestroyed();
    }
}
