/*
 * Shows the drinking-water goods list and the shop's deposit, both read from the shared
 * LogicWaterGoods. If the data is not loaded yet, it asks LogicWaterGoods to initialise and draws
 * the screen when refreshAllGoods arrives. Tapping an item hands it to ActGoodsWater. The buttons
 * open the put-in screen or the shelves screen, or open a dialog that posts a new deposit to the
 * server and updates the cached value and label on success.
 */
package com.seldevan.water.goods;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.common.util.NetBbg;
import com.seldevan.mer.goods.putin.ActGoodsPutIn;
import com.seldevan.mer.goods.shelves.ActShelves;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.ioc.InjectUtil;
import net.duohuo.dhroid.ioc.annotation.InjectView;

import org.json.JSONObject;

/**
 * 商品管理-饮用水
 */
public final class FgGoodsWater extends Fragment {
    public FgGoodsWater() {

    }


    @InjectView(id = R.id.wfgw_lv)
    private ListView lvGoods;
    @InjectView(click = "onClickCallback", id = R.id.wfgw_tv_set)
    private TextView tvSet;
    @InjectView(id = R.id.wfgw_tv_deposit)
    private TextView tvDeposit;
    @InjectView(click = "onClickCallback", id = R.id.wfgw_tv_add_goods)
    private TextView tvAddGoods;
    @InjectView(click = "onClickCallback", id = R.id.wfgw_tv_check_stock)
    private TextView tvCheckStock;

    private List<WaterGoodsDO> _goodsList;
    private com.seldevan.mer.goods.AdapterGoods<WaterGoodsDO> _adaGoods;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.water_fg_goods_water, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        InjectUtil.inject(this);

        // Registered before init runs, so a refreshAllGoods notification raised by that load is
        // not missed.
        _logic.addGoodsWatcher(_waterGetAll);

        if (_logic.getWaterGoodses() != null) {
            show();
        } else {
            _logic.init(getContext());
        }
    }

    private LogicWaterGoods.GoodsWatcherGetAll _waterGetAll = new LogicWaterGoods.GoodsWatcherGetAll() {
        @Override
        public void refreshAllGoods() {
            show();
        }
    };

    /**
     * Writes the deposit label, rebuilds the adapter over the current goods list and registers the
     * item-change watcher.
     */
    private void show() {
        tvDeposit.setText(MyUtils.getMoneyWithLabel(_logic.getDeposit()));

        _goodsList = _logic.getWaterGoodses();
        _adaGoods = new com.seldevan.mer.goods.AdapterGoods<>(getContext(), _goodsList);
        lvGoods.setAdapter(_adaGoods);

        _logic.addWaterGoodsWatcher(_watcher);

        lvGoods.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes _goodsList, the same list the adapter displays. The item is
                // passed through the static setter before the activity starts.
                ActGoodsWater.setGoods(_goodsList.get(position));

                Intent intent = new Intent(getContext(), ActGoodsWater.class);
                startActivity(intent);
            }
        });
    }

    private LogicWaterGoods.WaterGoodsWatcher _watcher = new LogicWaterGoods.WaterGoodsWatcher() {
        @Override
        public void notifyWaterGoodsChanged() {
            _adaGoods.notifyDataSetChanged();
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both watchers are removed only when the fragment itself is destroyed.
        _logic.removeWaterGoodsWatcher(_watcher);
        _logic.removeGoodsWatcher(_waterGetAll);
    }

    public void onClickCallback(View v) {
        // tvDeposit has no click binding, so only these three ids can arrive here.
        switch (v.getId()) {
            case R.id.wfgw_tv_set:
                clickSet();
                break;
            case R.id.wfgw_tv_add_goods:
                clickAddGoods();
                break;
            case R.id.wfgw_tv_check_stock:
                clickCheckStock();
                break;
        }
    }

    private void clickCheckStock() {
        startActivity(new Intent(getActivity(), ActShelves.class));
    }

    private LogicWaterGoods _logic = LogicWaterGoods.getIns();

    private void clickSet() {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.dialog_et, null);

        final EditText etDeposit = (EditText) v.findViewById(R.id.det);
        // Numeric keyboard that also allows a decimal point.
        etDeposit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        final Resources res = getResources();
        // Prefilled with the current deposit, with the cursor placed at the end.
        etDeposit.setText(MyUtils.getMoneyNum(_logic.getDeposit()));
        etDeposit.setSelection(etDeposit.getText().length());

        final AlertDialog dg = new AlertDialog.Builder(getContext())
                .setTitle(new StringBuilder(res.getString(R.string.modify)).append(' ').append(res.getString(R.string.water_deposit)))
                .setView(v)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(com.seldevan.common.R.string.save, null)
                .create();
        dg.show();

        // getButton returns the button only after show. Replacing its listener keeps the dialog
        // open on empty input, so it closes only through dg.dismiss.
        dg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String sDeposit = etDeposit.getText().toString().trim();
                if (sDeposit.length() == 0) {
                    Toast.makeText(getContext(), new StringBuilder(res.getString(R.string.water_deposit)).append(res.getString(R.string.t_cannot_null)), Toast.LENGTH_SHORT).show();
                } else {
                    // The text is converted with MyUtils.getIntMoney before the request. The
                    // dialog closes at once, without waiting for the response.
                    rqSetDeposit(MyUtils.getIntMoney(sDeposit));
                    dg.dismiss();
                }
            }
        });

    }

    private void clickAddGoods() {
        // A fresh WaterGoodsDO is handed over before the put-in screen opens with TARGET_WATER.
        ActGoodsWater.setGoods(new WaterGoodsDO());
        Intent intent = new Intent(getContext(), ActGoodsPutIn.class);
        intent.putExtra(ActGoodsPutIn.INTENT_NAME_TARGET, ActGoodsPutIn.TARGET_WATER);
        startActivity(intent);
    }

    private void rqSetDeposit(final int deposit) {
        NetBbg.postBbgUi(new NetBbg.PostBbg() {
            @Override
            public String urlPath() {
                return "water/setDeposit";
            }

            @Override
            public Map<String, Object> request() {
                Map<String, Object> map = new HashMap<>();
                // The shop id is sent as "id" alongside the new deposit.
                map.put("id", ShopBean.getIns().getId());
                map.put("deposit", deposit);
                return map;
            }

            @Override
            public void response(final JSONObject jo) {
                // Only a success updates both the cached deposit and the label. A failure leaves
                // the old value showing.
                if (NetBbg.isSuc(jo)) {
                    _logic.setDeposit(deposit);
                    tvDeposit.setText(MyUtils.getMoneyWithLabel(deposit));
                }
            }
        });
    }


}
