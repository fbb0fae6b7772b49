/*
 * Lists the goods in the canteen cart for one cart mode, where each goods item holds one or more
 * components (BeanCartComp) with their own price and amount. An item with one component shows a
 * single quantity widget. An item with several shows a nested ListView driven by AdapterParams,
 * one row per component. Plus and minus change a component amount and the running total in
 * LogicGoodsCanteen, and going down from the goods' minimum deletes the whole item. Check boxes
 * record row positions in a set that getPosiCombine hands out, and each action calls
 * delayAutoRestart.
 */
package com.seldevan.mer.canteen;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.seldevan.mer.buy.WdCartNum;
import com.seldevan.mer.goods.BeanGoods;
import com.vellerix.mer.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/************************************************************************
 * <pre>
 * File       : AdapterCart.java
 * Description: 购物车列表
 * </pre>
 ***********************************************************************/
@SuppressLint("InflateParams")
final class AdapterCart extends BaseAdapter {

    /**
     * Holds the positions of checked rows. It lives in the adapter because every row view is
     * rebuilt in getView.
     */
    private Set<Integer> _setPosiCombine = new HashSet<Integer>();

    /** 商品列表 */
    private final List<BeanGoods> _listGoods;

    /** xml数据转换器 */
    private final LayoutInflater _inflater;

    /** 购物车模式 */
    private final int _canteenMode;

    private ActCanteen _actCanteen;

    private LogicGoodsCanteen _logicCantennGoods;

    AdapterCart(ActCanteen actCanteen, LogicGoodsCanteen logicCantennGoods,
            List<BeanGoods> listGoods, int cantennMode) {
        _actCanteen = actCanteen;
        _logicCantennGoods = logicCantennGoods;
        _listGoods = listGoods;
        _inflater = LayoutInflater.from(actCanteen);
        _canteenMode = cantennMode;
    }

    @Override
    @SuppressLint("ViewHolder")
    public View getView(final int position, View v, ViewGroup parent) {
        // Inflates a fresh row every time and never reuses v, so listeners and nested adapters
        // never carry over from another position.
        v = _inflater.inflate(R.layout.buy_goods_item_cart, null);

        final BeanGoods goods = _listGoods.get(position);
        final BeanCartGoods cart = goods.getCart(_canteenMode);

        TextView tvName = (TextView) v.findViewById(R.id.igbc_tv_name);
        final CheckBox cb = (CheckBox) v.findViewById(R.id.idbc_cb);
        final WdCartNum widgetAmount = (WdCartNum) v.findViewById(R.id.igbc_wa);

        // Restored before the listener below is attached, so setting it does not add or remove the
        // position.
        cb.setChecked(_setPosiCombine.contains(position));

        // 参数小于2个属性, 直接显示
        if (cart.getComps().size() < 2) {
            // This branch reads index 0, so the cart must hold at least one component.
            final BeanCartComp goodsParams = cart.getComps().get(0);
            tvName.setText(new StringBuilder(goods.getName()).append(goodsParams.getName()));

            widgetAmount.setVisibility(View.VISIBLE);

            widgetAmount.setOnAddSubListener(new WdCartNum.OnAddSubListener() {
                @Override
                public int sub() {
                    _actCanteen.delayAutoRestart();
                    // Compares the whole cart amount with the goods' minimum. With minimum 1 and
                    // amount 2, minus subtracts one price from the total and decrements the
                    // component. With amount 1, delGoods removes the goods from the cart and the
                    // widget gets 0.
                    if (cart.getAmount() > goods.getNumMin()) {
                        _logicCantennGoods.subTotal(goodsParams.getPrice(), 1);
                        return goodsParams.sub();
                    } else {
                        _logicCantennGoods.delGoods(cart, position);
                        return 0;
                    }
                }

                @Override
                public int getNum() {
                    return cart.getAmount();
                }

                @Override
                public int add() {
                    _actCanteen.delayAutoRestart();
                    // Adds one unit of this component's price to the running total before
                    // incrementing the component, mirroring sub.
                    _logicCantennGoods.addTotal(goodsParams.getPrice(), 1);
                    return goodsParams.add();
                }
            });

            tvName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The settings dialog is opened for component index 0, the only component in
                    // this branch.
                    _logicCantennGoods.showDialogSet(position, 0);
                    _actCanteen.delayAutoRestart();
                }
            });
            // 参数大于1个, 采用listview, 并隐藏数量控件
        } else {
            tvName.setText(goods.getName());

            widgetAmount.setVisibility(View.GONE);

            ListView lv = (ListView) v.findViewById(R.id.igbc_lv);
            // Each component gets its own row with its own quantity widget, which is why the outer
            // widget is hidden.
            lv.setAdapter(new AdapterParams(cart, position));
        }

        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Updates the set on every toggle, so getPosiCombine reflects the boxes as they
                // are checked now.
                if (cb.isChecked())
                    _setPosiCombine.add(position);
                else
                    _setPosiCombine.remove(position);

                _actCanteen.delayAutoRestart();
            }
        });
        return v;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        return _listGoods.get(position);
    }

    @Override
    public int getCount() {
        return _listGoods.size();
    }

    /**
     * Returns the live set rather than a copy, so callers see later toggles and share its contents
     * with this adapter.
     */
    final Set<Integer> getPosiCombine(){
        return _setPosiCombine;
    }

    /**
     * Lists the components of one goods item inside its cart row. _posiGoods ties each action back
     * to the outer row's position for delGoods and showDialogSet.
     */
    private class AdapterParams extends BaseAdapter {

        private List<BeanCartComp> _listParams;

        private BeanGoods _goods;

        private int _posiGoods;
        
        private BeanCartGoods _goodsCart;

        AdapterParams(BeanCartGoods goodsCart, int posiGoods) {
            _listParams = goodsCart.getComps();
            _posiGoods = posiGoods;
            _goodsCart = goodsCart;
            
            _goods = _listGoods.get(posiGoods);
        }

        @Override
        public int getCount() {
            return _listParams.size();
        }

        @Override
        public Object getItem(int position) {
            return _listParams.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View v, ViewGroup parent) {
            v = _inflater.inflate(R.layout.buy_cart_item_comp, null, false);

            final BeanCartComp goodsParams = _listParams.get(position);
            TextView tv = (TextView) v.findViewById(R.id.igbci_name);
            tv.setText(goodsParams.getName());

            WdCartNum widgetAmount = (WdCartNum) v.findViewById(R.id.igbci_wa);
            widgetAmount.setOnAddSubListener(new WdCartNum.OnAddSubListener() {
                @Override
                public int sub() {
                    _actCanteen.delayAutoRestart();
                    // As in the outer row, the minimum is checked against the whole goods item's
                    // amount. Above the minimum, a component with amount 2 drops to 1, while a
                    // component with amount 1 is decremented, removed from the list and the
                    // adapter refreshed, so its row disappears. At or below the minimum the whole
                    // goods item is deleted. In both removal cases 0 goes back to the widget.
                    if (_goodsCart.getAmount() > _goods.getNumMin()) {
                        _logicCantennGoods.subTotal(goodsParams.getPrice(), 1);

                        if (goodsParams.getAmount() > 1) {
                            return goodsParams.sub();
                        } else {
                            goodsParams.sub();
                            _listParams.remove(position);
                            notifyDataSetChanged();
                        }
                    } else {
                        _logicCantennGoods.delGoods(_goodsCart, _posiGoods);
                    }
                    return 0;
                }

                @Override
                public int getNum() {
                    return goodsParams.getAmount();
                }

                @Override
                public int add() {
                    _actCanteen.delayAutoRestart();
                    _logicCantennGoods.addTotal(goodsParams.getPrice(), 1);
                    return goodsParams.add();
                }
            });

            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _actCanteen.delayAutoRestart();
                    // Opens the settings dialog for this component by outer goods position and
                    // component index.
                    _logicCantennGoods.showDialogSet(_posiGoods, position);
                }
            });
            return v;
        }
    }
}
