/*
 * Lists the shop's pay QR codes in ascending serial order and lets the shop choose, per code,
 * whether payment notices go to a speaker or to the phone. It also builds a bind link for each
 * code that can be copied. The list is fetched once by rqGetPayCodes and kept in the LogicPayCode
 * singleton, so later openings reuse it through showQrcodes without a request. Long-pressing a row
 * opens showDialogQrcodeOpt, whose single option calls setClient, and a successful reply changes
 * that cached object in place and redraws the list.
 */
package com.seldevan.mer.payCode;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.NetBbg;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.utils.QrcodeGenUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.ioc.annotation.InjectView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 收款码管理
 */
public final class ActPayCodeManage extends BaseAct {
    private LayoutInflater _inf;
    private ShopBean _shop = ShopBean.getIns();
    /**
     * Shared holder of the code list; a non-null list there means it was already fetched.
     */
    private LogicPayCode _logic = LogicPayCode.getIns();

    private List<QrcodePayDO> _qrcodes;
    private AdapterQrcode _adapterQrcode;
    private long _qridPay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActPayCodeManage.this.setContentView(R.layout.pay_code_act_manager);

        init();
    }

    /**
     * No request is made while the cached list is non-null, so the codes shown come from the first
     * successful fetch.
     */
    protected void init() {
        _inf = LayoutInflater.from(this);

        if (_logic.getQrcodes() == null) {
            rqGetPayCodes();
        } else {
            showQrcodes();
        }
    }

    @InjectView(click = "onClickCallback", id = R.id.pcam_tv_speaker)
    private TextView tvSpeaker;
    @InjectView(click = "onClickCallback", id = R.id.pcam_tv_add)
    private TextView tvAddPayCode;
    @InjectView(id = R.id.pcam_lv)
    private ListView lv;


    public void onClickCallback(View v) {
        switch (v.getId()) {
            case R.id.pcam_tv_speaker:
                (new AlertDialog.Builder(this)).setTitle(R.string.dialog_alert).setMessage("使用收款音响后，不用手机，就可以直接收到到账提醒和到账金额的显示，收款音响需使用示例平台配套的，否则不能接收到账提醒，详情请咨询示例平台").setNegativeButton(R.string.known, null).setPositiveButton(com.seldevan.common.R.string.ask_bbg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MyUtils.call(ActPayCodeManage.this, "13000000000");
                    }
                }).create().show();
                break;
            case R.id.pcam_tv_add:
                MyUtils.showDialogRsNoCodeBbg(this, "您可以一张收款码打印多张，也可以添加新的收款码，添加新的收款码，可以统计每个收款码各自收款金额，如有需要，请联系示例平台");
                break;

        }
    }

    private void rqGetPayCodes() {
        NetBbg.getBbgUi(new StringBuilder("qrcode/getQrcodesPay").append("?sid=").append(_shop.getId()), false, new Handler() {
            public void handleMessage(Message msg) {
                // Only a successful reply stores and shows the list. On failure the cache stays
                // null, so the next opening tries again.
                if (NetBbg.isSuc(msg)) {
                    JSONObject jo = (JSONObject) msg.obj;

                    JSONArray ja = BbgJSONUtil.getJSONArray(jo, "data");
                    final int len = ja.length();
                    final List<QrcodePayDO> list = new ArrayList<>(len);
                    for (int i = 0; i < len; ++i) {
                        addToList(list, new QrcodePayDO(BbgJSONUtil.getJSONObjectAt(ja, i)));
                    }
                    _logic.setQrcodes(list);
                    showQrcodes();
                }
            }

            // 按序号升序插入
            void addToList(List<QrcodePayDO> list, QrcodePayDO cur) {
                final byte sn = cur.getSn();
                for (int i = 0, len = list.size(); i < len; ++i) {
                    if (list.get(i).getSn() > sn) {
                        list.add(i, cur);
                        return;
                    }
                }
                list.add(cur);
            }
        });
    }

    private void showQrcodes() {
        // _qrcodes is the same list object held by the singleton, so in-place changes are seen by
        // both.
        _qrcodes = _logic.getQrcodes();
        _adapterQrcode = new AdapterQrcode();
        lv.setAdapter(_adapterQrcode);

        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showDialogQrcodeOpt(position);
                // Returning true consumes the long press so no ordinary click follows.
                return true;
            }
        });
    }

    private void showDialogQrcodeOpt(final int position) {
        CharSequence[] opts = new CharSequence[1];
        Resources res = getResources();
        final QrcodePayDO codeDO = _qrcodes.get(position);
        // The offered target is the opposite of the current one. A code with a nonzero clientId,
        // shown as speaker, offers the phone, and one with clientId 0 offers the speaker.
        opts[0] = new StringBuilder().append(res.getString(R.string.set_as)).append(res.getString(codeDO.getClientId() != 0 ? R.string.mobile_phone : R.string.pay_code_speaker)).append(res.getString(R.string.pay_code_notice));
        new AlertDialog.Builder(this).setItems(opts, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setClient(codeDO);
            }
        }).create().show();
    }

    private void setClient(final QrcodePayDO codeDO) {
        final Map<String, Object> map = new HashMap<>(3);
        map.put("id", codeDO.getId());
        // Moving to the speaker sends the kept clientIdBak, while moving to the phone sends no
        // clientId at all; the map is sized for these at most three keys.
        if (codeDO.getClientId() == 0) {
            map.put("clientId", codeDO.getClientIdBak());
        }
        map.put("udid", ShopBean.getIns().getUdid());
        NetBbg.postBbgUi("mqtt/setPayCodeClient", map, new Handler() {
            public void handleMessage(Message msg) {
                if (NetBbg.isSuc(msg)) {
                    // Changed only after the server accepts, then every row is redrawn to show the
                    // new target.
                    codeDO.setClientSuc();
                    _adapterQrcode.notifyDataSetChanged();
                }
            }
        });
    }

    private void showDialogDownload(QrcodePayDO qrcodeDO) {
        StringBuilder sbQrcode = new StringBuilder().append(qrcodeDO.getQrid());
        // 左侧补零到7位
        for (int i = sbQrcode.length(); i < 7; ++i) {
            // insert(0, 0) adds the digit 0 at the front, so qrid 42 becomes 0000042; a qrid of
            // seven or more digits is left as is.
            sbQrcode.insert(0, 0);
        }
        StringBuilder sbLink = new StringBuilder(QrcodeGenUtil.getIns().getLinkBindInWx('a', sbQrcode.toString()));
        // After the bind link come a 0, the digit count of the code id and the id itself; for id
        // 1234 this appends 041234, followed by the URL-encoded shop name.
        sbLink.append("0").append(Long.toString(qrcodeDO.getId()).length()).append(qrcodeDO.getId());
        try {
            sbLink.append(URLEncoder.encode(ShopBean.getIns().getName(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        new AlertDialog.Builder(this).setTitle(R.string.dialog_alert).setMessage(new StringBuilder(getString(R.string.pay_code_dm_download)).append(sbLink)).setNegativeButton(R.string.cancel, null).setPositiveButton(com.seldevan.common.R.string.copy, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Copies only the link, without the message text shown before it in the dialog.
                MyUtils.copy(ActPayCodeManage.this, sbLink);
            }
        }).create().show();
    }

    private class AdapterQrcode extends BaseAdapter {
        @Override
        public int getCount() {
            return _qrcodes.size();
        }

        @Override
        public QrcodePayDO getItem(int position) {
            return _qrcodes.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            ViewHolder holder;
            if (v == null) {
                v = _inf.inflate(R.layout.shop_item_qrcode_pay, null);
                holder = new ViewHolder();
                holder.tvSn = (TextView) v.findViewById(R.id.siqp_tv_sn);
                holder.tvDownload = (TextView) v.findViewById(R.id.siqp_tv_opt);
                holder.tvNotice = (TextView) v.findViewById(R.id.siqp_tv_spk);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            final QrcodePayDO qrcodeDO = _qrcodes.get(position);
            holder.tvSn.setText(Byte.toString(qrcodeDO.getSn()));
            // Reset on every bind because a recycled row may have belonged to another code.
            holder.tvDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDialogDownload(qrcodeDO);
                }
            });
            holder.tvNotice.setText(getString(qrcodeDO.getClientId() != 0 ? R.string.pay_code_speaker : R.string.mobile_phone));
            return v;
        }
    }

    private class ViewHolder {
        private TextView tvSn, tvDownload, tvNotice;
    }
}
