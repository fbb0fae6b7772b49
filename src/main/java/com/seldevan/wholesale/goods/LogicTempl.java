/*
 * Lets the user pick a goods template from a dialog list and keeps that choice in step with the
 * goods record and the shop's default template. init finds the starting template by matching the
 * goods type against a fixed template array, falling back to the first entry. For new goods it may
 * open the picker at once. The dialog's adapter holds a pending row and a "set as default" flag,
 * and only the confirm button commits them through switchGoodsTempl, which tells the activity and
 * may post a new default to the server. packRq and rqSuc carry the chosen template id into the
 * request and the saved goods.
 */
package com.seldevan.wholesale.goods;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.seldevan.common.util.NetBbg;
import com.seldevan.common.widget.WdCourse;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

final class LogicTempl extends LogicBase<BeanGoods> {

    /**
     * Fixed list of candidate templates; an index here is also the row position in the picker
     * list.
     */
    private TemplBase[] templs;
    private TextView tvTempl;
    private AlertDialog _dialogTempl = null;
    private LayoutInflater _inf;
    private ShopBean _shop;
    /**
     * Local copy of the shop's default template id, used to pre-tick the "default" box on the
     * checked row.
     */
    private int _idTemplDef;
    private AdapterTempl _adapterGoodsTempl;
    /**
     * Index into templs of the committed template, which packRq sends; the adapter's pending row
     * only becomes this on confirm.
     */
    private int _posiCur;

    LogicTempl(ActGoods act, BeanGoods goods, boolean isSet) {
        super(act, null, goods, isSet);
    }

    @Override
    protected void init(ActGoodsBase act, BeanGoods goods, boolean isSet) {
        tvTempl = (TextView) act.findViewById(R.id.ga_tv_templ);
        act.findViewById(R.id.ga_v_templ).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogTemplate();
            }
        });

        _shop = ShopBean.getIns();
        _idTemplDef = _shop.getGoodsTemplDef();

        // Order matters: index 0 is the fallback when the goods type matches no template.
        templs = new TemplBase[]{new Templ0(), new Templ1()};

        // The goods type field holds a template id, so it is matched against each template's id.
        int idTempl = goods.getType();
        for (int i = 0, len = templs.length; i < len; i++) {
            if (templs[i].getTemplateId() == idTempl) {
                _posiCur = i;
                _templ = templs[i];
                // When creating goods (isSet false), the picker opens unless bit 1 of the shop's
                // local alert tag is set. For example, a tag of 3 gives 3 & 1 = 1, so there is no
                // dialog; a tag of 2 gives 0, so the dialog shows.
                if (!isSet && ((_shop.getTagAlertLoc() & 1) == 0)) {
                    showDialogTemplate();
                }
                break;
            }
        }

        // No id matched, so _posiCur stays 0 and this fallback agrees with it.
        if (_templ == null) {
            _templ = templs[0];
        }
    }

    TemplBase getTempl() {
        return _templ;
    }

    @Override
    boolean onActivityResult(int requestCode, Intent data) {
        return false;
    }

    @Override
    public boolean packRq(Map<String, Object> rqMap, BeanGoods goodsOrig) {
        // Uses the committed index rather than _templ, so the id sent follows the last confirmed
        // pick.
        rqMap.put("type", templs[_posiCur].getTemplateId());
        return false;
    }

    @Override
    void rqSuc(BeanGoods goods, JSONObject jo) {
        goods.setType(_templ.getTemplateId());
    }

    @Override
    void notifyTemplChanged(TemplBase templ) {
        // Shows the name of _templ; the templ argument is not read.
        tvTempl.setText(_templ.getTemplateName());
    }

    @Override
    void reset() {
    }

    @SuppressLint("InflateParams")
    private void showDialogTemplate() {
        // The dialog is built once and reused; each later show first resets the pending row to the
        // committed one, which discards a pick that was cancelled.
        if (_dialogTempl == null) {
            _inf = LayoutInflater.from(_act);
            _adapterGoodsTempl = new AdapterTempl();
            View v = _inf.inflate(R.layout.goods_d_templ, null);
            final CheckBox cbNotAlert = (CheckBox) v.findViewById(R.id.gdt_cb_no_alert);
            ListView lv = (ListView) v.findViewById(R.id.gdt_lv);
            lv.setAdapter(_adapterGoodsTempl);

            // The "don't alert" box mirrors bit 1 of the alert tag, the same bit init tests.
            cbNotAlert.setChecked(MyUtils.and(_shop.getTagAlertLoc(), 1));

            _dialogTempl = new AlertDialog.Builder(_act).
                    setTitle(R.string.goods_tv_template).
                    setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The alert preference is stored before the template switch, whether
                            // or not the template changed.
                            if (cbNotAlert.isChecked()) {
                                _shop.addTagAlertLoc(1);
                            } else {
                                _shop.subTagAlertLoc(1);
                            }

                            switchGoodsTempl();
                        }
                    }).
                    setNegativeButton(R.string.cancel, null).setView(v).create();
            _dialogTempl.show();
        } else {
            _adapterGoodsTempl._posiChecked = _posiCur;
            _adapterGoodsTempl.notifyDataSetChanged();
            _dialogTempl.show();
        }
    }

    private void switchGoodsTempl() {
        // If the row did not change, nothing else happens, even if "set as default" was ticked.
        if (_posiCur == _adapterGoodsTempl._posiChecked) {
            //没有切换模板
        } else {
            _posiCur = _adapterGoodsTempl._posiChecked;
            final TemplBase templ = templs[_posiCur];
            _act.notifyTemplChanged(templ);

            // Compares against the shop's stored default, so a template that is already the
            // default is never posted again.
            if (templ.getTemplateId() == _shop.getGoodsTemplDef()) {
                //当前模板已经是默认模板
            } else if (_adapterGoodsTempl._isSetAsDef) {
                setDefGoodsTempl(templ);
            }
        }
    }

    private void setDefGoodsTempl(final TemplBase templ) {
        // The local id and the shop's value are updated only when the server reports success; a
        // failed post leaves both unchanged.
        NetBbg.postBbgUi(new NetBbg.PostBbg() {

            @Override
            public void response(JSONObject jo) {
                if (NetBbg.isSuc(jo)) {
                    _idTemplDef = templ.getTemplateId();
                    _shop.setGoodsTemplDef(_idTemplDef);
                }
            }

            @Override
            public String urlPath() {
                return "shop/setGoodsTemplDef";
            }

            @Override
            public Map<String, Object> request() {
                Map<String, Object> map = new HashMap<>();
                map.put("id", _shop.getId());
                map.put("goodsTemplDef", templ.getTemplateId());
                return map;
            }
        });
    }

    /**
     * Keeps the dialog's unconfirmed selection apart from _posiCur, so Cancel needs no undo.
     */
    private final class AdapterTempl extends BaseAdapter {
        private int _posiChecked;
        private boolean _isSetAsDef;

        private AdapterTempl() {
            // The pending row starts at the committed template.
            _posiChecked = _posiCur;
        }

        @Override
        public int getCount() {
            return templs.length;
        }

        @Override
        public TemplBase getItem(int position) {
            return templs[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public void notifyDataSetChanged() {
            // Every refresh clears the default flag, including refreshes from radio clicks. The
            // flag therefore counts only if it is ticked after the row is chosen.
            _isSetAsDef = false;
            super.notifyDataSetChanged();
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(final int position, View v, ViewGroup parent) {
            final TemplBase templ = getItem(position);
            ViewHolder holder;
            if (v == null) {
                holder = new ViewHolder();
                v = _inf.inflate(R.layout.goods_item_templ, null);
                holder.rb = (RadioButton) v.findViewById(R.id.uim_rb);
                holder.tvDescr = (TextView) v.findViewById(R.id.uim_tv);
                holder.cbDef = (CheckBox) v.findViewById(R.id.uim_cb_def);
                holder.wc = (WdCourse) v.findViewById(R.id.uim_course);

                holder.rb.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The row position comes from the tag set in getView, because recycled
                        // rows change position.
                        _posiChecked = (Integer) v.getTag();
                        notifyDataSetChanged();
                    }
                });
                // Calling setChecked in getView can also fire this listener and so rewrite
                // _isSetAsDef.
                holder.cbDef.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        _isSetAsDef = isChecked;
                    }
                });

                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            holder.rb.setText(templ.getTemplateName());
            holder.rb.setTag(position);
            // Only the pending row shows the default box, ticked when its template is the current
            // default.
            if (_posiChecked == position) {
                holder.rb.setChecked(true);
                holder.cbDef.setVisibility(View.VISIBLE);
                holder.cbDef.setChecked(_idTemplDef == templ.getTemplateId());
            } else {
                holder.rb.setChecked(false);
                holder.cbDef.setVisibility(View.GONE);
            }

            // A course value of zero or less hides the course widget; a positive value is passed
            // to it through its tag.
            if (templ.getCourse() > 0) {
                holder.wc.setVisibility(View.VISIBLE);
                holder.wc.setTag(templ.getCourse());
            } else {
                holder.wc.setVisibility(View.GONE);
            }

            if (templ.getTemplateDescr() > 0) {
                // The int overload of setText treats the value as a string resource id, so zero or
                // less means no description.
                holder.tvDescr.setText(templ.getTemplateDescr());
                holder.tvDescr.setVisibility(View.VISIBLE);
            } else {
                holder.tvDescr.setVisibility(View.GONE);
            }

            return v;
        }

        private class ViewHolder {
            RadioButton rb;
            TextView tvDescr;
            CheckBox cbDef;
            WdCourse wc;
        }
    }
}
