/*
 * Keeps a buy screen's cart in step with its list view and totals, and stores and prints the order
 * at settle time. Goods are added, reduced, changed and merged into combos through _cart.
 * _posiGoodsCur tracks the selected row and _setPosiCombine, which is shared with AdapterCart,
 * holds the rows marked for combining; most changes end in showTotal and notifyAdapterCart.
 * initPrinter connects the receipt and kitchen printers and builds their formats and write
 * callbacks before settling, and settleExcu then stores the order and prints the parts set in
 * _printContNeed. Write results arrive on a Handler that clears pending bits and resets the cart
 * once every part succeeds.
 */
package com.seldevan.mer.buy.goods;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.mer.buy.BeanCartComp;
import com.seldevan.mer.buy.BeanCartGoods;
import com.seldevan.mer.goods.BeanGoods;
import com.vellerix.mer.R;
import com.vellerix.mer.app.AppContext;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.device.BbgWriter;
import com.vellerix.mer.device.CallbackConn;
import com.vellerix.mer.device.printer.ActPrinter;
import com.vellerix.mer.device.printer.PrintCont;
import com.vellerix.mer.device.printer.PrintUtil;
import com.vellerix.mer.device.printer.Printer;
import com.vellerix.mer.utils.MyProperUtil;
import com.vellerix.mer.widget.CustomProgressDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;

abstract class CartBase {
	protected final FragmentBuyBase _fragment;
	protected final BeanCartBase _cart;
	private Context _context;

	private AdapterCart _adapter;
	protected ListView _lvCart;
	protected TextView _tvAmount;
	protected TextView _tvTotal;
	/**
	 * Index into the cart's goods list of the selected row, or -1 when nothing is selected;
	 * getGoodsCur indexes with it unchecked, so callers must keep it in range.
	 */
	private int _posiGoodsCur = -1;
	/**
	 * Row positions marked for combining. The same set is handed to AdapterCart, so it must be
	 * renumbered whenever a row is removed, as subtrict does.
	 */
	private Set<Integer> _setPosiCombine = new HashSet<Integer>();
	private final DBOrder _dbOrder;
	protected final ShopBean _shop = ShopBean.getIns();
	private final long _sid;

	protected CartBase(FragmentBuyBase fragment, ListView lvCart,
			TextView tvAmount, TextView tvTotal) {
		_fragment = fragment;
		_context = fragment.getContext();
		_sid = _shop.getId();
		// initDBOrder and initOrder are abstract and run here, before the subclass constructor
		// body, so subclass fields are not yet set when they execute.
		_dbOrder = initDBOrder(_context);
		_cart = initOrder();

		_adapter = new AdapterCart(_context, this, _cart, _setPosiCombine);
		lvCart.setAdapter(_adapter);
		_lvCart = lvCart;
		_tvAmount = tvAmount;
		_tvTotal = tvTotal;
		// Also runs before the subclass constructor body; a subclass showTotal must cope with its
		// own fields still being null.
		showTotal();
	}

	/**
	 * Swaps each plain cart entry for the goods object with the same id in listGoodsNew and moves
	 * the existing BeanCartGoods onto it, so amounts and comps survive a goods reload. Combo rows
	 * and entries with no match keep their old object.
	 */
	final void notifyGoodsChanged(List<BeanGoods> listGoodsNew) {
		List<BeanGoods> listGoodsInOrder = _cart.listGoods;
		int posi, i;
		BeanCartGoods goodsCart;
		BeanGoods goodsNew;
		long gid;
		for (posi = 0; posi < listGoodsInOrder.size(); posi++) {
			goodsCart = listGoodsInOrder.get(posi).getCart();
			if (!goodsCart.isGoodsOfCombine()) {
				gid = listGoodsInOrder.get(posi).getId();
				for (i = 0; i < listGoodsNew.size(); i++)
					if (listGoodsNew.get(i).getId() == gid) {
						goodsNew = listGoodsNew.get(i);
						goodsNew.setCart(goodsCart);
						listGoodsInOrder.set(posi, goodsNew);
						break;
					}
			}
		}
	}

	/**
	 * A null getCart() means the goods is not yet in the cart, so it is appended and its new index
	 * becomes current. Otherwise the existing row is selected. The comp, its amount and price go
	 * into the goods and the totals.
	 */
	void addGoodsToCart(BeanGoods goods, BeanCartComp comp) {
		if (goods.getCart() == null) {
			_posiGoodsCur = _cart.getListGoods().size();
			_cart.getListGoods().add(goods);
			goods.setCart(new BeanCartGoods());
		} else
			_posiGoodsCur = _cart.getListGoods().indexOf(goods);
		// No comp given: one more of the goods' plain comp, which the first pick makes.
		if (comp == null && !goods.getCart().getComps().isEmpty()) {
			comp = goods.getCart().getComps().get(0);
			comp.add();
			// One more unit of an existing comp adds an amount of 1 and one unit price to the
			// totals.
			add(1, comp.getPrice());
		} else {
			if (comp == null) {
				comp = new BeanCartComp(goods);
				comp.setOrderType(_fragment.getOrderTypeDef());
			}
			goods.getCart().getComps().add(comp);
			// A new comp counts fully: for example, amount 2 at price 150 adds 2 to the amount and
			// 300 to the total.
			add(comp.getAmount(), comp.getAmount() * comp.getPrice());
		}
		notifyAdapterCart();
	}

	/**
	 * Refreshes the rows, scrolls to the current row and lets the fragment react; every cart
	 * change should end here so the views stay consistent.
	 */
	void notifyAdapterCart() {
		_adapter.notifyDataSetChanged();
		_lvCart.setSelection(_posiGoodsCur);
		_fragment.notifyCartChanged();
	}

	/**
	 * assigned amount allowed less than 1
	 */
	void add(int amount, int total) {
		_cart.add(amount, total);
		showTotal();
	}

	/**
	 * Takes the change off the cart totals first. The row is dropped only when the goods' own cart
	 * amount has reached 0, and its BeanCartGoods is reset and detached so a later add starts
	 * fresh.
	 */
	void subtrict(int amount, int total, BeanGoods goods) {
		_cart.subtrict(amount, total);
		showTotal();
		int indexGoods = _cart.getListGoods().indexOf(goods);
		BeanCartGoods goodsCart = goods.getCart();
		if (goodsCart.getAmount() == 0) {
			_cart.getListGoods().remove(indexGoods);
			goodsCart.reset();
			goods.setCart(null);
			_setPosiCombine.remove(indexGoods);
			// Marks above the removed row shift down by one: marks {1,3,4} with row 3 removed
			// become {1,4} and then {1,3}.
			List<Integer> listPosi = new ArrayList<Integer>(_setPosiCombine);
			_setPosiCombine.clear();
			for (int posi : listPosi)
				_setPosiCombine.add(posi > indexGoods ? posi - 1 : posi);
			// If the last row went, selection moves to the new last row; emptying the cart leaves
			// -1.
			if (indexGoods == _cart.getListGoods().size())
				indexGoods--;
			_posiGoodsCur = indexGoods;
		} else if (indexGoods != _posiGoodsCur)
			_posiGoodsCur = indexGoods;
		notifyAdapterCart();
	}

	/**
	 * Applies an amount and total change that the caller has already computed; it only re-selects
	 * the row when the goods differs from the current one.
	 */
	void set(int amountChanged, int totalCHanged, BeanGoods goods) {
		if (!getGoodsCur().equals(goods))// 仅仅点击
			_posiGoodsCur = _cart.getListGoods().indexOf(goods);
		add(amountChanged, totalCHanged);
		notifyAdapterCart();
	}

	BeanGoods getGoodsCur() {
		return _cart.getListGoods().get(_posiGoodsCur);
	}

	void showSelectedGoods() {
		if (_posiGoodsCur > -1) {
			BeanGoods goods = getGoodsCur();
			DialogGoodsDetail.showAsSet(_fragment, goods, goods.getCart()
					.getSelectedCompPosi());
		}
	}

	/**
	 * Builds a combo row. With a cart amount of exactly 2, every row goes in; above 2, at least
	 * two marked rows are needed and each must have an amount of at most 1; below 2 nothing
	 * happens.
	 */
	void combine() {
		List<BeanGoods> setGoods = new ArrayList<BeanGoods>();
		if (_cart.getAmount() == 2) {
			setGoods.addAll(_cart.getListGoods());
			_cart.getListGoods().clear();
		} else if (_cart.getAmount() > 2) {
			if (_setPosiCombine.size() < 2) {
				toast(R.string.abuy_t_combine_num_lack);
				return;
			} else {
				for (int posi : _setPosiCombine)
					if (_cart.getListGoods().get(posi).getCart().getAmount() > 1) {
						toast(R.string.abuy_t_combine_num_beyone);
						return;
					}
				for (int posi : _setPosiCombine)
					setGoods.add(_cart.getListGoods().get(posi));
				// remove from the highest position down so the lower positions stay valid
				List<Integer> listPosi = new ArrayList<Integer>(_setPosiCombine);
				Collections.sort(listPosi, Collections.<Integer> reverseOrder());
				for (int posi : listPosi)
					_cart.getListGoods().remove(posi);
			}
		} else {
			return;
		}
		// The combo is appended at the end, so its future index becomes the current position.
		_posiGoodsCur = _cart.getListGoods().size();// 购物车中添加了一个套餐
		BeanGoods comb = new BeanGoods();
		comb.setCart(new BeanCartGoods());
		comb.getCart().setCombined(setGoods);
		_cart.getListGoods().add(comb);
		_setPosiCombine.clear();
		_adapter.notifyDataSetChanged();
	}

	void switchCartVisible() {
		if (_lvCart.getVisibility() == View.VISIBLE)
			_lvCart.setVisibility(View.GONE);
		else
			_lvCart.setVisibility(View.VISIBLE);
	}

	/**
	 * An empty cart shows a toast and returns to the goods view; otherwise the subclass check
	 * decides whether settling runs now.
	 */
	final void checkAndSettle() {
		if (_cart.getListGoods().isEmpty()) {
			toast(R.string.abuy_t_cart_null);
			swithToGoods();
		} else {
			if (checkBeforeSettle())
				settleExcu();
		}
	}

	/**
	 * When _printContNeed is nonzero, print uses _dialogPrint, the printers and the callbacks,
	 * which only initPrinter creates.
	 */
	final void settleExcu() {
		_cart.setPayMethod(_fragment.getPayMethod());
		// The local stores and the order list key orders by the shop's local id.
		_dbOrder.insert(_shop.getIdloc(), _cart);
		print(_printContNeed);
	}

	/**
	 * Bits of the parts still being written; cleared one by one by CallbackWrite.
	 */
	private volatile int _printCont;
	private int _printContNeed = 0;
	/**
	 * Printer connections still awaited by the handler in initPrinter.
	 */
	private int _countPrinter = 0;
	/**
	 * Bits of the parts whose write failed in the current print run.
	 */
	private volatile int _printFail;
	/**
	 * Bits of the parts whose printer failed to connect.
	 */
	private volatile int _errorPrinter = 0;
	private Printer _printerReceipt;
	private Printer _printerKitchen;
	private CallbackWrite _callbackReceipt;
	private CallbackWrite _callbackKitchen;
	private FormatReceiptShop _formatReceipt;
	private FormatReceiptShop _formatKitchen;

	/**
	 * Length of the fixed dialog prefix; updateDialogMsg replaces only the text after it.
	 */
	private int _lengthMsgDialog;
	private StringBuilder _sbMsgDialog;
	private CustomProgressDialog _dialogPrint;

	/**
	 * A value of 0 finishes at once and resets the cart. Otherwise each requested part is written
	 * on its own printer, and the run ends in the CallbackWrite handler once every part has
	 * reported.
	 */
	private void print(int printCont) {
		if (printCont == 0)
			printfinish();
		else {
			_printCont = printCont;
			updateDialogMsg();
			_dialogPrint.show();
			_printFail = 0;
			if (MyUtils.and(printCont, PrintCont.BIT_ORDER_SHOP)) {// 需要打印小票
				_callbackReceipt.setData(formatReceipt(_formatReceipt));
				_printerReceipt.write(_callbackReceipt);
			}
			if (MyUtils.and(printCont, PrintCont.BIT_DISPATCH)) {// 需要打印厨房联
				_callbackKitchen.setData(_formatKitchen
						.formatKitchenPaper(_cart));
				_printerKitchen.write(_callbackKitchen);
			}
		}
	}

	/**
	 * Rewrites the tail of _sbMsgDialog to name the parts still pending. Any value other than a
	 * single part bit falls to the default and lists both parts.
	 */
	private void updateDialogMsg() {
		if (_printCont == 0)
			_dialogPrint.dismiss();
		else {
			Resources res = _context.getResources();
			switch (_printCont) {
			case PrintCont.BIT_ORDER_SHOP:
				_sbMsgDialog.replace(_lengthMsgDialog, _sbMsgDialog.length(),
						res.getString(R.string.print_cont_receipt_abbr));
				break;
			case PrintCont.BIT_DISPATCH:
				_sbMsgDialog.replace(_lengthMsgDialog, _sbMsgDialog.length(),
						res.getString(R.string.print_cont_dispatch));
				break;
			default:
				_sbMsgDialog
						.replace(_lengthMsgDialog, _sbMsgDialog.length(),
								res.getString(R.string.print_cont_receipt_abbr))
						.append(res.getString(R.string.stop_sign))
						.append(res.getString(R.string.print_cont_dispatch));
				break;
			}
			_dialogPrint.setMessage(_sbMsgDialog);
		}
	}

	/**
	 * Write callback for one print part. suc and fail only post a message, so the shared bit
	 * bookkeeping runs on the Handler's thread, the thread that built this callback in
	 * initPrinter.
	 */
	private class CallbackWrite extends BbgWriter {
		final int cont;
		Handler mHandlerWriter = new Handler() {
			public void handleMessage(android.os.Message msg) {
				// msg.what is 0 on success and the part bit on failure, so OR-ing it collects the
				// failed parts while this part leaves the pending set.
				_printCont &= ~cont;
				_printFail |= msg.what;
				updateDialogMsg();
				log("cont = " + cont + "--_printCont = " + _printCont
						+ "--_printFail = " + _printFail);
				// Only the last part to report ends the run: it resets the cart if nothing failed,
				// or else offers a retry.
				if (_printCont == 0)
					if (_printFail == 0)
						printfinish();
					else
						showDialogPrintFail();
			};
		};

		CallbackWrite(int cont) {
			this.cont = cont;
		}

		public void suc() {
			log("printSuc-cont = " + cont);
			// The cart's print count for this part is updated before the result is posted.
			_cart.addPrintNum(cont);
			mHandlerWriter.sendEmptyMessage(0);
		}

		public void fail() {
			log("printFail-cont = " + cont);
			mHandlerWriter.sendEmptyMessage(cont);
		}
	}

	/**
	 * Lists the failed parts. Print again reprints exactly _printFail; the settings button
	 * registers a one-shot printer event that reprints the failed parts still enabled in
	 * AppContext.printCont.
	 */
	private void showDialogPrintFail() {
		Resources res = _context.getResources();
		StringBuilder sbMsg = new StringBuilder();
		if (MyUtils.and(_printFail, PrintCont.BIT_ORDER_SHOP))
			sbMsg.append(res.getString(R.string.print_cont_receipt_abbr))
					.append(res.getString(R.string.stop_sign));
		if (MyUtils.and(_printFail, PrintCont.BIT_DISPATCH))
			sbMsg.append(res.getString(R.string.print_cont_dispatch)).append(
					res.getString(R.string.d_print_error));
		else
			sbMsg.replace(sbMsg.length() - 1, sbMsg.length(),
					res.getString(R.string.d_print_error));
		new AlertDialog.Builder(_context)
				.setTitle(R.string.dialog_alert)
				.setMessage(sbMsg)
				.setNegativeButton(R.string.order_opt_cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								cancelOrder();
							}
						})
				.setNeutralButton(R.string.dbt_print_again,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								print(_printFail);
							}
						})
				.setPositiveButton(R.string.dbt_set_go,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								ActPrinter.registeEvent(
										new ActPrinter.EventPrinter() {
											@Override
											public void updatePrinter() {
												print(_printFail
														& AppContext.printCont);
											}

											@Override
											public boolean unregisteAfterUpdate() {
												return true;
											}
										});
								_context.startActivity(new Intent(_context,
										ActPrinter.class));
							}
						}).create().show();
	}

	private void cancelOrder() {

	}

	/**
	 * Message holds the terminal letter and order sn, then one line per goods as amount(unit)name.
	 */
	private void showDialogNoticeKitchen() {
		BeanCartBase order = _cart;
		Resources res = _context.getResources();
		StringBuilder sbMsg = new StringBuilder(
				res.getString(R.string.aod_tv_sn));
		sbMsg.append(order.getTermSn()).append(order.getSn()).append("\n");
		for (BeanGoods goods : order.getListGoods())
			sbMsg.append(goods.getCart().getAmount()).append("(")
					.append(goods.getUnit()).append(")")
					.append(goods.getName()).append("\n");
		new AlertDialog.Builder(_context).setTitle(R.string.abuy_dt_notice_kitchen)
				.setMessage(sbMsg)
				.setPositiveButton(R.string.noticed, null).create().show();
	}

	void initPrinter() {
		// _printContNeed is rebuilt here from the enabled parts. Afterwards bits are removed only
		// by showDialogConnError.
		_printContNeed = 0;
		_errorPrinter = 0;
		_printerReceipt = null;
		_printerKitchen = null;
		PrintUtil printUtil = PrintUtil.getInstance(_context);
		final int printCont = AppContext.printCont;
		// The prefix length is recorded so later updates keep the prefix and swap only the tail.
		_sbMsgDialog = new StringBuilder(
				_context.getString(R.string.d_printer_cont_processing));
		_lengthMsgDialog = _sbMsgDialog.length();
		_dialogPrint = new CustomProgressDialog(_context)
				.setMessage(R.string.dialog_initing);
		_dialogPrint.show();

		// Collects one result per connection: a failure (what 0) ORs its part into _errorPrinter.
		// When the last awaited result arrives (_countPrinter 1), the dialog closes and any
		// failures are reported.
		final Handler mHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 0)
					_errorPrinter |= msg.arg1;
				if (_countPrinter == 1) {
					_dialogPrint.dismiss();// 全部确认
					if (_errorPrinter > 0)
						showDialogConnError();
				} else
					_countPrinter--;
			};
		};
		if (MyUtils.and(printCont, PrintCont.BIT_ORDER_SHOP)) {
			_printerReceipt = printUtil.getPrinterNew(_context, PrintCont.BIT_ORDER_SHOP);
			_formatReceipt = new FormatReceiptShop(_printerReceipt,
					getTermSn());
			_formatReceipt.initReceipt(_context.getResources());
			_callbackReceipt = new CallbackWrite(PrintCont.BIT_ORDER_SHOP);
			_printContNeed |= PrintCont.BIT_ORDER_SHOP;
		}
		if (MyUtils.and(printCont, PrintCont.BIT_DISPATCH)) {
			_printerKitchen = printUtil.getPrinterNew(_context, PrintCont.BIT_DISPATCH);
			_formatKitchen = new FormatReceiptShop(_printerKitchen,
					getTermSn());
			_formatKitchen.initKitchen(_context.getResources());
			_formatKitchen.initCancel(_context.getResources());
			_callbackKitchen = new CallbackWrite(PrintCont.BIT_DISPATCH);
			_printContNeed |= PrintCont.BIT_DISPATCH;
		}
		// The printers are the same reference when both are null or when one printer serves both
		// parts.
		if (_printerReceipt == _printerKitchen)
			if (_printerReceipt == null) {// 小票和厨房联都不需要打印
				_dialogPrint.dismiss();
				showDialogNoPrinter();
			} else {// 小票和厨房联共用一个打印机
				// A shared printer is connected once, so one result is awaited.
				_countPrinter = 1;
				conn(_printerReceipt, 12, mHandler);
			}
		else {// 需要多个打印机
			// Starts at two and drops one for each missing printer, so the count matches the
			// connections actually started.
			_countPrinter = 2;
			if (_printerReceipt != null)
				conn(_printerReceipt, PrintCont.BIT_ORDER_SHOP, mHandler);
			else
				_countPrinter--;
			if (_printerKitchen != null)
				conn(_printerKitchen, PrintCont.BIT_DISPATCH, mHandler);
			else
				_countPrinter--;
		}
	}

	/**
	 * Reports the result to the handler with what 1 for success and 0 for failure, and with the
	 * part carried in arg1.
	 */
	private void conn(Printer printer, final int cont, final Handler mHandler) {
		printer.conn(new CallbackConn() {
			@Override
			public void suc() {
				Message msg = Message.obtain();
				msg.arg1 = cont;
				msg.what = 1;
				mHandler.sendMessage(msg);
			}

			@Override
			public void fail() {
				Message msg = Message.obtain();
				msg.arg1 = cont;
				msg.what = 0;
				mHandler.sendMessage(msg);
			}
		});
	}

	private void showDialogNoPrinter() {
		new AlertDialog.Builder(_context).setTitle(R.string.dialog_alert)
				.setMessage(R.string.d_no_printer)
				.setNegativeButton(R.string.dbt_set_later, null)
				.setPositiveButton(R.string.dbt_set_go, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						_context.startActivity(new Intent(_context,
								ActPrinter.class));
					}
				}).create().show();
	}

	/**
	 * Failed parts are removed from _printContNeed and their printers nulled, so later settles
	 * skip them until initPrinter runs again.
	 */
	private void showDialogConnError() {
		StringBuilder sbMsg = new StringBuilder();
		Resources res = _context.getResources();
		if (MyUtils.and(_errorPrinter, PrintCont.BIT_ORDER_SHOP)) {
			sbMsg.append(res.getString(R.string.print_cont_shop));
			sbMsg.append(res.getString(R.string.stop_sign));
			_printerReceipt = null;
			_printContNeed &= ~PrintCont.BIT_ORDER_SHOP;
		}
		if (MyUtils.and(_errorPrinter, PrintCont.BIT_DISPATCH)) {
			sbMsg.append(res.getString(R.string.print_cont_dispatch));
			_printerKitchen = null;
			_printContNeed &= ~PrintCont.BIT_DISPATCH;
		} else
			sbMsg.deleteCharAt(sbMsg.length() - 1);
		PrintUtil.getInstance(_context).showDialogPrinterConnError(_context,
				sbMsg, _fragment.getEventPrinter());
	}

	/**
	 * A cont equal to BIT_ORDER_SHOP names the receipt; any other value names the dispatch paper.
	 */
	private void showDialogPrintError(int cont) {
		Resources res = _context.getResources();
		StringBuilder sbMsg = new StringBuilder(
				res.getString(R.string.ab_dm_buy_suc_print_fail));
		if (cont == PrintCont.BIT_ORDER_SHOP)
			sbMsg.append(res.getString(R.string.print_cont_shop));
		else
			sbMsg.append(res.getString(R.string.print_cont_dispatch));
		sbMsg.append(res.getString(R.string.d_print_error));
		new AlertDialog.Builder(_fragment.getContext())
				.setTitle(R.string.dialog_alert)
				.setMessage(sbMsg)
				.setNegativeButton(R.string.dbt_not_print, null)
				.setNeutralButton(R.string.asp_d_set,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								_context.startActivity(new Intent(_context,
										ActPrinter.class));
							}
						})
				.setPositiveButton(R.string.dbt_print_again,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}
						}).create().show();
	}

	private void printfinish() {
		reset();
	}

	protected void upload(final CharSequence authCode) {
		// The order is timed and numbered here, as the local insert does on the settle path.
		_cart.initOrderInfo();
		Map<String, Object> params = _cart.getRqParamsServer();
		params.put("sid", _sid);
		params.put("uid", AppContext.uid);
		params.put("type", _fragment.getOrderTypeDef());
		params.put("authCode", authCode);
		String url = MyProperUtil.getUrl(_fragment.getContext(), "add_oso");
		DhNet net = new DhNet(url, MyUtils.packPostData(params));
		net.doPost(new NetTask(_fragment.getContext()) {
			@Override
			public void doInUI(Response response, Integer transfer) {
				// A missing code reads as 0; only a code equal to 693 marks the local order as
				// synced.
				if (BbgJSONUtil.getInt(response.jSON(), "code", 0) == 693) {
					_dbOrder.sync(_cart.getIdLoc());
					// Printing follows only for uploads made with an auth code.
					if (authCode != null)
						print(_printContNeed);
				}
			}
		});
	}

	private void sendToKitchen() {
		_fragment.sendToKitchen(_cart);
	}

	/**
	 * Clears selection, cart, combine marks and the fragment, and writes "0" to both views
	 * directly rather than through showTotal.
	 */
	protected void reset() {
		_posiGoodsCur = -1;
		_cart.resetCart();
		_setPosiCombine.clear();
		_adapter.notifyDataSetChanged();
		_fragment.reset();
		_tvAmount.setText("0");
		_tvTotal.setText("0");
	}

	/**
	 * Called from the constructor, before subclass fields are initialised.
	 */
	abstract DBOrder initDBOrder(Context context);

	abstract BeanCartBase initOrder();

	protected abstract void showTotal();

	protected abstract void swithToGoods();

	/**
	 * Letter passed to FormatReceiptShop for both the receipt and kitchen formats.
	 */
	abstract char getTermSn();

	abstract byte[] formatReceipt(FormatReceiptShop format);

	/**
	 * Returning true lets checkAndSettle call settleExcu straight away.
	 */
	abstract boolean checkBeforeSettle();

	int getPosiGoodsCur() {
		return _posiGoodsCur;
	}

	void setPosiGoodsCur(int position) {
		_posiGoodsCur = position;
	}

	FragmentBuyBase getFragment() {
		return _fragment;
	}

	// -------------------------------------------------------tool method
	protected void toast(int resId) {
		Toast.makeText(_fragment.getContext(), resId, Toast.LENGTH_SHORT)
				.show();
	}

	private void log(String msg) {
		Log.i("CartBase", msg);
	}
}
