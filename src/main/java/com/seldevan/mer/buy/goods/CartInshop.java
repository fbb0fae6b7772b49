/*
 * Cart for in-shop orders that also mirrors the running total to a display through the bound
 * IWoyouService. The binding completes asynchronously, so woyouService stays null until
 * onServiceConnected, which then sends _sbTotal. showTotal and swithToGoods skip the display while
 * it is null. Settling never starts directly from this cart: checkBeforeSettle switches the
 * fragment to scan mode instead.
 */
package com.seldevan.mer.buy.goods;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.widget.ListView;
import android.widget.TextView;

import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;

import woyou.aidlservice.jiuiv5.IWoyouService;

final class CartInshop extends CartBase {
	private IWoyouService woyouService;
	private ServiceConnection connService = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			woyouService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			woyouService = IWoyouService.Stub.asInterface(service);
			// Sends whatever _sbTotal holds at connect time, which may be only its first
			// character.
			sendToSunmiLcd(_sbTotal);
		}
	};

	protected CartInshop(FragmentBuyBase fragment, ListView lvCart,
			TextView tvAmount, TextView tvTotal) {
		super(fragment, lvCart, tvAmount, tvTotal);
		_sbTotal = new StringBuilder(fragment.getResources().getString(
				R.string.money));
		Intent intent = new Intent();
		intent.setPackage("woyou.aidlservice.jiuiv5");
		intent.setAction("woyou.aidlservice.jiuiv5.IWoyouService");
		fragment.getActivity().bindService(intent, connService,
				Context.BIND_AUTO_CREATE);
	}

	@Override
	DBOrderShop initDBOrder(Context mContext) {
		return DBOrderShop.getInstance(mContext);
	}

	@Override
	BeanCartBase initOrder() {
		return BeanCartInshop.getIns();
	}

	@Override
	protected void showTotal() {
		_tvAmount.setText(Integer.toString(_cart.getAmount()));
		CharSequence total = MyUtils.getMoneyNum(_cart.getTotal());
		_tvTotal.setText(total);
		if (woyouService != null)
			sendToSunmiLcd(_sbTotal.replace(1, _sbTotal.length(),
					total.toString()));
	}

	private StringBuilder _sbTotal;

	private void sendToSunmiLcd(StringBuilder sbCont) {
		try {
			woyouService.sendLCDString(sbCont.toString(), null);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	byte[] formatReceipt(FormatReceiptShop format) {
		return format.formatOrder((BeanCartInshop) _cart);
	}

	@Override
	char getTermSn() {
		return 'A';
	}

	@Override
	protected void swithToGoods() {
		if (woyouService != null)
			sendToSunmiLcd(_sbTotal.delete(1, _sbTotal.length()));
	}

	@Override
	boolean checkBeforeSettle() {
		_fragment.setScanMode(true);
		// Always false, so checkAndSettle never reaches settleExcu from this class.
		return false;
	}

}
