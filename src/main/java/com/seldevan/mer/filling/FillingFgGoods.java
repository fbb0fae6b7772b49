/*
 * Lists the shop's filling goods and lets the user open, add or delete them. On activity creation
 * it asks the LogicFilling singleton for the cached goods, shows them at once if they are loaded,
 * and registers a watcher so that a later refresh, addition or edit redraws the list; the watcher
 * is removed again in onDestroy. The list shown is the very list the singleton holds, so deleting
 * a row after the server confirms removes it for every screen, and other watchers are then told
 * through notifyDel. A long press asks for confirmation before the delete request is posted.
 */
package com.seldevan.mer.filling;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.seldevan.common.util.NetBbg;
import com.seldevan.common.widget.WdTopBar;
import com.seldevan.cons.ShopMode;
import com.seldevan.cons.ShopStatus;
import com.vellerix.mer.R;
import com.vellerix.mer.app.AppContext;
import com.vellerix.mer.app.ShopBean;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.ioc.InjectUtil;
import net.duohuo.dhroid.ioc.annotation.InjectView;

import org.json.JSONObject;

public final class FillingFgGoods extends Fragment implements ShopStatus, ShopMode {
    @InjectView(id = R.id.ffg_wtb)
    private WdTopBar wtb;
    @InjectView(id = R.id.ffg_lv)
    private ListView lv;

    /**
     * Same list object as LogicFilling holds, not a copy; changes made here change the shared
     * cache.
     */
    private List<FillingGoodsDO> _listGoods;
    private AdapterGoods _adapterGoods;


    private LogicFilling _logic = LogicFilling.getIns();


    /**
     * Registered in onActivityCreated and removed in onDestroy, so callbacks arrive only while the
     * fragment is alive.
     */
    private LogicFilling.FillingGoodsWatcher _goodsWatcher = new LogicFilling.FillingGoodsWatcher() {
        @Override
        public boolean init(List<FillingGoodsDO> goodses) {
            showGoods();
            // Returning false keeps the watcher registered for later refreshes.
            return false;
        }

        @Override
        public void add(FillingGoodsDO goodsDO) {
            _adapterGoods.notifyDataSetChanged();
        }

        @Override
        public void set(FillingGoodsDO goodsDO) {
            _adapterGoods.notifyDataSetChanged();
        }

        // Left empty: rows this fragment deletes are already removed and redrawn in rqDel before
        // notifyDel is called.
        @Override
        public void del(FillingGoodsDO goodsDO, int posi) {
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.filling_fg_goods, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        InjectUtil.inject(this);

        wtb.setOnClickListenerRight(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opened without a position extra, unlike a row click.
                startActivity(new Intent(getContext(), ActFillingGoods.class));
            }
        });
        // goods not loaded yet are shown through the watcher once the refresh finishes
        if(_logic.init(getContext()) != null)
            showGoods();
        _logic.addGoodsWatcher(_goodsWatcher);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        _logic.removeGoodsWatcher(_goodsWatcher);
    }

    private void showGoods() {
        // By the time a refresh notifies watchers, the singleton's list is already set, so this
        // call returns it without starting another refresh.
        _listGoods = _logic.init(getContext());
        _adapterGoods = new AdapterGoods(getContext(), _listGoods);
        lv.setAdapter(_adapterGoods);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getContext(), ActFillingGoods.class);
                intent.putExtra(ActFillingGoods.INTENT_EXTRA_POSI, position);
                startActivity(intent);
            }
        });
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning true consumes the long press so the normal item click does not also
                // fire.
                showDialogDel(position);
                return true;
            }
        });
    }

    private void showDialogDel(final int posi) {
        Resources res = getResources();
        // The goods object is captured now, so the delete targets this item even if the list
        // shifts before the user confirms.
        final FillingGoodsDO goodsDel = _listGoods.get(posi);
        new AlertDialog.Builder(getContext()).setTitle(R.string.dialog_alert)
                .setMessage(new StringBuilder(res.getString(R.string.dm_del1))
                        .append(goodsDel.getName()).append(res.getString(R.string.dm_del2)))
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.d_del_pos, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        rqDel(goodsDel, posi);
                    }
                }).create().show();
    }

    private void rqDel(final FillingGoodsDO goodsDel, final int posi) {
        NetBbg.postBbgUi(new NetBbg.PostBbg() {
            @Override
            public void response(JSONObject jo) {
                if (NetBbg.isSuc(jo)) {
                    // Removes the row from the shared list first, then tells other watchers,
                    // passing the position it had at removal.
                    int idx = _listGoods.indexOf(goodsDel);
                    // indexOf compares by reference, since FillingGoodsDO does not override
                    // equals; if a refresh or logout has replaced the list, the old object is not
                    // found and nothing is removed.
                    if (idx < 0)
                        return;
                    _listGoods.remove(idx);
                    _adapterGoods.notifyDataSetChanged();
                    _logic.notifyDel(goodsDel, idx);
                }
            }

            @Override
            public String urlPath() {
                return "filling/delGoods";
            }

            @Override
            public Map<String, Object> request() {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("id", goodsDel.getId());
                // fk carries the current shop id and editor the logged-in user id.
                map.put("fk", ShopBean.getIns().getId());
                map.put("editor", AppContext.uid);
                return map;
            }
        });
    }

    private void showToastPermCap() {
        Toast.makeText(getContext(), R.string.t_perm_cap, Toast.LENGTH_SHORT).show();
    }

    private void showToastNoPerm() {
        Toast.makeText(getContext(), R.string.t_no_perm, Toast.LENGTH_SHORT).show();
    }
}
