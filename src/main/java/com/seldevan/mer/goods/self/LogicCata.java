package com.seldevan.mer.goods.self;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.seldevan.mer.goods.BeanCata;
import com.seldevan.mer.goods.BeanGoods;
import com.seldevan.mer.goods.ICata;
import com.seldevan.mer.goods.LogicGoods;
import com.vellerix.mer.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Two-level category picker. _cata is the category the goods item will be saved under.
 */
final class LogicCata extends LogicBase<BeanGoods> {

    private Spinner _spCata1;
    private Spinner _spCata2;
    private List<BeanCata> _listCata1;
    private List<BeanCata> _listCata2;
    private BeanCata _cata;
    private boolean _isSet;
    private ArrayAdapter<BeanCata> _adapterSpinner2;

    LogicCata(ActGoods act, TemplBase templ, BeanGoods goods, boolean isSet) {
        super(act, templ, goods, isSet);
        _isSet = isSet;
    }

    @Override
    protected void init(ActGoodsBase act, BeanGoods goods, boolean isSet) {
        _spCata1 = (Spinner) act.findViewById(R.id.ga_sp_cata1);
        _spCata2 = (Spinner) act.findViewById(R.id.ga_sp_cata2);
        _listCata2 = new ArrayList<>();
        _listCata1 = LogicGoods.getIns().getCatas();
        ArrayAdapter<BeanCata> adapterSpinner1 = new ArrayAdapter<>(
                act, android.R.layout.simple_spinner_dropdown_item, _listCata1);
        _spCata1.setAdapter(adapterSpinner1);
        _adapterSpinner2 = new ArrayAdapter<>(act,
                android.R.layout.simple_spinner_dropdown_item, _listCata2);
        _spCata2.setAdapter(_adapterSpinner2);

        BeanCata cata = goods.getCata();
        // The position path holds the level-1 index first. With fewer than two entries there is no
        // second level, so that spinner is hidden.
        int[] posiAddArr = cata.getPosi();
        _spCata1.setSelection(posiAddArr[0]);
        if (posiAddArr.length < 2) {
            _spCata2.setVisibility(View.INVISIBLE);
        } else {
            showSpCata2(_listCata1.get(posiAddArr[0]));
        }
        _cata = cata;

        _spCata1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                BeanCata cata = _listCata1.get(position);
                // Reference comparison. Picking a leaf makes it current. Otherwise its checked
                // sub-category, shown in the second spinner, becomes current.
                if (cata != _cata) {
                    if (cata.isLast()) {
                        _cata = cata;
                        _spCata2.setVisibility(View.INVISIBLE);
                    } else {
                        showSpCata2(cata);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        _spCata2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                BeanCata cata = _listCata2.get(position);
                if (_cata != cata) {
                    _cata = cata;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void showSpCata2(BeanCata cata) {
        _spCata2.setVisibility(View.VISIBLE);
        // _listCata2 is the list the adapter holds, so it is refilled in place rather than
        // replaced.
        _listCata2.clear();
        _listCata2.addAll(cata.getCatas());
        _adapterSpinner2.notifyDataSetChanged();
        _spCata2.setSelection(cata.getCataCheckedPosi());
        _cata = _listCata2.get(cata.getCataCheckedPosi());
    }

    @Override
    boolean onActivityResult(int requestCode, Intent data) {
        return false;
    }

    @Override
    boolean packRq(Map<String, Object> rqMap, BeanGoods goodsOrig, boolean isSet) {
        rqMap.put("cid", _cata.getId());
        rqMap.put("status", calStatus(goodsOrig.getStatus()));
        return false;
    }

    @Override
    void rqSuc(BeanGoods goods, JSONObject jo) {
        // Ids are unboxed so they compare by value. An edit in the same category needs no list
        // change, while a new item goes to the top.
        if (goods.getCata().getId().longValue() == _cata.getId().longValue()) {
            if (_isSet) {
                return;
            }
            _cata.addGoodsTop(goods);
        } else {
            // When editing, the item is removed from its old category before it is added to the
            // new one.
            if (_isSet)
                goods.getCata().removeGoods(goods);
            _cata.addGoodsTop(goods);
            // 需要上溯，这里是当前的数据
            ICata cata = _cata;
            int[] posiAddArr = _cata.getPosi();
            // Walks up the fathers, giving each the next index from the end of the path. For path
            // {2,5}, the father gets 5 and the grandfather gets 2. The loop stops at the first
            // ancestor that is not a BeanCata. Only an edit walks: a new item's category is checked
            // by MainFgGoods.addGoods, while the old one is still on screen.
            for (int i = posiAddArr.length; _isSet && cata instanceof BeanCata; ) {
                ICata _tmp = ((BeanCata) cata).getFather();
                _tmp.setCataCheckedPosi(posiAddArr[--i]);
                cata = _tmp;
            }
        }

        goods.setCata(_cata);
        // New goods are announced by ActGoods.addSuc (notifyAddGoods), so only an edit moved to
        // another category is announced here.
        if (_isSet) {
            LogicGoods.getIns().notifySetGoodsCata(goods);
        }
    }

    @Override
    void notifyTemplChanged(TemplBase templ) {
    }

    @Override
    void reset() {
        // no data
    }

    // lowest bit of the goods status follows the category status
    private int calStatus(int status) {
        // For example, status 6 becomes 7 when the category status is nonzero, and status 7
        // becomes 6 when the category status is 0.
        return _cata.getStatus() == 0 ? status & ~1 : status | 1;
    }
}
