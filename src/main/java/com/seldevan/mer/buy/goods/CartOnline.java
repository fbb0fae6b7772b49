/*
 * Online shopping cart built on CartBase. It supplies the online order database and cart bean,
 * loads the shop's freight rules (fetching them over the network first if the shop has not loaded
 * them), and then renders the amount, total and freight text. Settlement is gated by the
 * fragment's address check, and receipts are formatted as online orders.
 */
package com.seldevan.mer.buy.goods;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.widget.ListView;
import android.widget.TextView;

import com.seldevan.mer.shop.cour.BeanFreight;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.utils.NetUtil;

/**
 * 购物车(线上)
 */
final class CartOnline extends CartBase {
	/**
	 * 
	 * @param fragment
	 *            所属Fragment
	 * @param lvCart
	 *            购物车列表
	 * @param tvAmount
	 *            数量控件
	 * @param tvTotal
	 *            总额控件
	 */
	protected CartOnline(FragmentOnline fragment, ListView lvCart,
			TextView tvAmount, TextView tvTotal) {
		super(fragment, lvCart, tvAmount, tvTotal);
	}
	
	private DBOrderOnline _dbOrderShopOnline;
	
	/**{@inheritDoc}*/
	@Override
	DBOrderOnline initDBOrder(Context mContext) {
		// The instance is kept in a field as well as returned to the base class.
		_dbOrderShopOnline = DBOrderOnline.getInstance(mContext);
		return _dbOrderShopOnline;
	}
	
	/**{@inheritDoc}*/
	@Override
	BeanCartBase initOrder() {
		return BeanCartOnline.getIns();
	}
	
	// /////////////////////////////////////////////////////总额与运费///////////////////////////////////////////////////////

	private TextView _tvFreight;
	private BeanFreight beanFreight;
	
	/**
	 * These templates come from resources, and showTotal edits them in place, so each call
	 * overwrites the number written by the previous call.
	 */
	private StringBuilder sbFreight, sbMinFreight;

	/**
	 * 初始化运费等，先获取商家信息，在实例化界面
	 * 
	 * @param tvFreight
	 *            运费控件
	 */
	void initFreight(TextView tvFreight) {
		_tvFreight = tvFreight;
		Resources res = _fragment.getResources();
		sbFreight = new StringBuilder(res.getString(R.string.abuy_tv_freight));
		sbMinFreight = new StringBuilder(res.getString(R.string.abuy_tv_min_freight));
		// The totals are only drawn after the freight fetch calls back, and the handler ignores
		// the message contents.
		if (_shop.isFreightUninited()) {
			NetUtil.getInstance().getFreight(
					_fragment.getContext(), new Handler() {
						@Override
						public void handleMessage(Message msg) {
							initFreight();
						}
					});
		} else {
			initFreight();
		}
	}
	
	private void initFreight() {
		// Only the first freight rule is used. An empty list leaves beanFreight null, so the total
		// is shown without freight.
		if(_shop.getListFreight().size() > 0){
			beanFreight = _shop.getListFreight().get(0);
		}
		showTotal();
	}
	
	@Override
	protected void showTotal() {
		_tvAmount.setText(Integer.toString(_cart.getAmount()));
		if (beanFreight == null) {
			_tvTotal.setText(MyUtils.getMoneyNum(_cart.getTotal()));
		} else if(beanFreight.getMinPoint() != null){
			int minFreight = beanFreight.getMinPoint();
			// For example, a minimum of 2000 and a total of 1500 give a balance of 500, so the
			// shortfall is shown and no freight is applied.
			int balance = minFreight - _cart.getTotal();
			if (balance <= 0) {
				showFeight();
			} else {
				_tvTotal.setText(MyUtils.getMoneyNum(_cart.getTotal()));
				// This keeps the template's first three and last three characters and puts the
				// shortfall between them.
				sbMinFreight.replace(3, sbMinFreight.length() - 3,
						Integer.toString(balance));
				_tvFreight.setText(sbMinFreight);
			}
		} else {
			showFeight();
		}
	}
	
	private void showFeight(){
		if (beanFreight.getFee() != null) {
			int freight = beanFreight.getFee();
			// Freight is charged only below a set free point. For example, a fee of 5, a free
			// point of 30 and a total of 20 show 25. Otherwise the cart's freight is cleared to
			// null.
			if (beanFreight.getFreePoint() != null && _cart.getTotal() < beanFreight.getFreePoint()) {
				// This keeps the first six characters and the last one.
				sbFreight.replace(6, sbFreight.length() - 1,
						Integer.toString(freight));
				_tvFreight.setText(sbFreight);
				_tvTotal.setText(MyUtils
						.getMoneyWithLabel(_cart.getTotal() + freight));
				((BeanCartOnline)_cart).setFreight(beanFreight.getFee());
			} else {
				_tvFreight.setText(R.string.abuy_tv_freight_null);
				((BeanCartOnline)_cart).setFreight(null);
				_tvTotal.setText(MyUtils.getMoneyWithLabel(_cart.getTotal()));			
			}
		} else {
			_tvFreight.setText("");
			_tvTotal.setText(MyUtils.getMoneyWithLabel(_cart.getTotal()));
		}
	}
	
	// /////////////////////////////////////////////////////外卖结算///////////////////////////////////////////////////////
	
	/**{@inheritDoc}*/
	@Override
	byte[] formatReceipt(FormatReceiptShop format) {
		return format.formatOrder((BeanCartOnline)_cart);
	}
	
	/**{@inheritDoc}*/
	@Override
	char getTermSn() {
		return 'B';
	}
	
	/**{@inheritDoc}*/
	@Override
	protected void swithToGoods() {
		((FragmentOnline) _fragment).swithToGoods();
	}
	
	/**{@inheritDoc}*/
	@Override
	boolean checkBeforeSettle() {
		// Settlement proceeds only if the fragment accepts this cart's address.
		return ((FragmentOnline)_fragment).checkAddr((BeanCartOnline)_cart);
	}

	
	@Override
	protected void reset() {
		super.reset();
	}
	
}
