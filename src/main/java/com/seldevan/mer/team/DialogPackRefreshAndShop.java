/*
 * Runs the pack step for one shop time slot: it checks that a printer exists and is connected for
 * each enabled print content, asks the server to pack the team orders, then prints totals and
 * receipts. showDialog starts the flow on one shared instance. initPrinter looks up printers, and
 * a missing one leads to a dialog. Unconnected printers are connected together, with their results
 * counted on a Handler, and every continue path ends in rqPack. A successful response is grouped
 * by team into _mapTeam and _mapAll, and print sends the output to the kitchen, part and receipt
 * printers, logging each write through DBPrintLog.
 */
package com.seldevan.mer.team;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.cons.ShopMode;
import com.seldevan.mer.order.BeanOrderGoods;
import com.seldevan.mer.shop.time.BeanCourTime;
import com.vellerix.mer.R;
import com.vellerix.mer.app.AppContext;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.device.BbgWriter;
import com.vellerix.mer.device.CallbackConn;
import com.vellerix.mer.device.printer.ActPrinter;
import com.vellerix.mer.device.printer.BeanPrintLog;
import com.vellerix.mer.device.printer.DBPrintLog;
import com.vellerix.mer.device.printer.PrintCont;
import com.vellerix.mer.device.printer.PrintUtil;
import com.vellerix.mer.device.printer.Printer;
import com.vellerix.mer.utils.MyProperUtil;
import com.vellerix.mer.widget.CustomProgressDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DialogPackRefreshAndShop {

	/**
	 * Single shared instance: showDialog reuses it, so maps, logs and printer fields carry over
	 * between runs, and resetDialog drops it so the next showDialog builds a new one for the given
	 * mainFg.
	 */
	private static DialogPackRefreshAndShop _dialog;

	private MainTabTeam _mainFg;
	private Context _context;
	private Resources _resources;
	private ShopBean _shop = ShopBean.getIns();

	/**
	 * Format tied to the receipt printer, set by initPrinter only when a receipt printer is found;
	 * print uses it for every order receipt.
	 */
	private PrintFormat _format;

	private BeanCourTime _courTime;

	/** 打印内容 */
	private int _needPrint = AppContext.printCont;
	private BeanPrintLog _logReceipt;
	private BeanPrintLog _logKitchen;
	private BeanPrintLog _logPart;
	private Printer _printerReceipt;
	private Printer _printerKitchen;
	private Printer _printerPart;
	private DBPrintLog _dbPrintLog;

	/**
	 * Goods totals summed across every team of the last pack response, keyed by goods id; cleared
	 * by rqPack and filled by ItemTeam.addOrder.
	 */
	private Map<Long, ItemGoods> _mapAll = new HashMap<Long, ItemGoods>();
	/**
	 * Teams of the last pack response keyed by team id, each holding its orders and its own goods
	 * totals.
	 */
	private Map<Long, ItemTeam> _mapTeam = new HashMap<Long, ItemTeam>();
	/**
	 * Content bits read by showDialogPrinterError to name which contents failed.
	 */
	private int _printError;
	/**
	 * Bitwise OR of the content bits of every printer whose connection attempt failed in the
	 * current connPrinter run.
	 */
	private int _printerConnError;
	/**
	 * Countdown of connection results still expected; the Handler finishes the run when the last
	 * one arrives.
	 */
	private int _printerNeedConnNum;
	/**
	 * Set when the user goes to printer settings from showDialogErrorWhenPrint; the printer event
	 * callback resets it.
	 */
	private boolean _showDialogConfirmAfterSetPrinter = false;
	private ActPrinter.EventPrinter _eventPrinter;

	private DialogPackRefreshAndShop(MainTabTeam mainFg) {
		_mainFg = mainFg;
		_context = mainFg.getContext();
		_resources = _context.getResources();
		_dbPrintLog = new DBPrintLog(_context);
	}

	/**
	 * Printers are cleared before each run, so a printer whose content is no longer enabled is not
	 * used by print. With no print content set (printCont below 1) it skips all printer checks and
	 * packs at once.
	 */
	static void showDialog(MainTabTeam mainFg, BeanCourTime courTime) {
		if (_dialog == null) {
			_dialog = new DialogPackRefreshAndShop(mainFg);
		}
		_dialog._needPrint = AppContext.printCont;
		_dialog._courTime = courTime;
		_dialog._printerReceipt = null;
		_dialog._printerKitchen = null;
		_dialog._printerPart = null;
		if (AppContext.printCont < 1) {
			_dialog.rqPack();
		} else {
			_dialog.initPrinter();
		}
	}

	static void resetDialog() {
		_dialog = null;
	}

	/**
	 * Looks up a printer for each content bit enabled in AppContext.printCont. Missing contents
	 * are collected in printerLack, and unconnected printers go into mapUnConn with the content
	 * bits they serve. One printer object may serve several contents, so its bits merge into one
	 * map entry and it is connected once. Any missing printer stops here with a dialog; otherwise
	 * connPrinter takes over.
	 */
	private void initPrinter() {
		int printerLack = 0;
		Map<Printer, Integer> mapUnConn = new HashMap<Printer, Integer>();
		if (MyUtils.and(AppContext.printCont, PrintCont.BIT_RECEIPT)) {
			_printerReceipt = PrintUtil.getInstance(_context).getPrinterNew(
					_context, PrintCont.BIT_RECEIPT);
			if (_printerReceipt == null) {
				printerLack = printerLack | 16;
			} else {
				_logReceipt = new BeanPrintLog(_printerReceipt);
				_format = PrintFormat.getInstance(_printerReceipt);
				_format.initReceiptNet(_resources, _printerReceipt);
				_format.initLabel(_printerReceipt);
				if (!_printerReceipt.isConn()) {
					mapUnConn.put(_printerReceipt, 16);
				}
			}
		}
		if (MyUtils.and(AppContext.printCont, PrintCont.BIT_DISPATCH)) {
			_printerKitchen = PrintUtil.getInstance(_context).getPrinterNew(
					_context, PrintCont.BIT_DISPATCH);
			if (_printerKitchen == null) {
				printerLack = printerLack | PrintCont.BIT_DISPATCH;
			} else {
				_logKitchen = new BeanPrintLog(_printerKitchen);
				if (!_printerKitchen.isConn()) {
					// When the kitchen and receipt printers are the same object, the value is 24 (8
					// | 16). This merges into the receipt entry put just above.
					if (mapUnConn.containsKey(_printerKitchen)) {
						mapUnConn.put(_printerKitchen, mapUnConn.get(_printerKitchen) | 8);
					} else {
						mapUnConn.put(_printerKitchen, PrintCont.BIT_DISPATCH);
					}
				}
			}
		}
		if (MyUtils.and(AppContext.printCont, PrintCont.BIT_PART)) {
			_printerPart = PrintUtil.getInstance(_context).getPrinterNew(_context,
					PrintCont.BIT_PART);
			if (_printerPart == null) {
				printerLack = printerLack | PrintCont.BIT_PART;
			} else {
				_logPart = new BeanPrintLog(_printerPart);
				if (!_printerPart.isConn()) {
					// Same merge as for the kitchen printer: a printer already listed for earlier
					// contents gains the part bit instead of a second entry.
					Integer contExist = mapUnConn.get(_printerPart);
					if (contExist != null) {
						mapUnConn.put(_printerPart, contExist | PrintCont.BIT_PART);
					} else {
						mapUnConn.put(_printerPart, PrintCont.BIT_PART);
					}
				}
			}
		}
		if (printerLack > 0) {
			showDialogPrinterLack(_context, printerLack);
		} else {
			connPrinter(mapUnConn);
		}
	}

	/**
	 * An empty map means all printers are already connected, so packing starts at once. Otherwise
	 * each printer's conn callback posts a message to a Handler made on the calling thread, so
	 * counting and dialogs run there. Success sends what 1; failure sends what 0 with the
	 * printer's content bits in arg1.
	 */
	private void connPrinter(final Map<Printer, Integer> mapUnConn) {
		_printerConnError = 0;
		if (mapUnConn.isEmpty()) {
			rqPack();
			return;
		}
		final CustomProgressDialog dialogProgress = new CustomProgressDialog(
				_context, R.string.asp_cpd_con);
		dialogProgress.show();
		// Each message first ORs in any failure bits, then either finishes (a count of 1 means
		// this is the last expected result) or decrements. Example with two printers: the first
		// result takes the count from 2 to 1. The second sees 1, dismisses the progress dialog,
		// and packs if no bits were collected, else shows the error dialog.
		final Handler mHandler = new Handler() {
			@Override
			public void handleMessage(android.os.Message msg) {
				if (msg.what == 0) {
					_printerConnError = _printerConnError | msg.arg1;
				}
				if (_printerNeedConnNum == 1) {
					dialogProgress.dismiss();
					if (_printerConnError == 0) {
						// 连接全部成功
						rqPack();
					} else {
						showDialogPrinterConnError(_printerConnError);
					}
				} else {
					_printerNeedConnNum--;
				}
			}
		};
		// Set before any conn call, so the count is in place before the first result is handled.
		_printerNeedConnNum = mapUnConn.size();
		for (final Printer printer : mapUnConn.keySet()) {
			printer.conn(new CallbackConn() {
				@Override
				public void suc() {
					mHandler.sendEmptyMessage(1);
				}

				@Override
				public void fail() {
					Message msg = mHandler.obtainMessage();
					msg.what = 0;
					msg.arg1 = mapUnConn.get(printer);
					mHandler.sendMessage(msg);
				}
			});
		}
	}

	/**
	 * The message lists the failed contents, then the connection error text. The user may cancel,
	 * pack anyway, or open printer settings, which re-checks printers after an update.
	 */
	private void showDialogPrinterConnError(int cont) {
		Resources mResources = _context.getResources();
		StringBuilder sbMsg = new StringBuilder(packContText(mResources, cont));
		sbMsg.append(mResources.getString(R.string.api_dm_conn_error));
		new AlertDialog.Builder(_context)
				.setTitle(R.string.dialog_alert)
				.setMessage(sbMsg)
				.setNegativeButton(R.string.cancel, null)
				.setNeutralButton(R.string.mteam_dbt_pack_continue, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						rqPack();
					}
				})
				.setPositiveButton(R.string.asp_d_set, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						gotoPrinter();
					}
				}).create().show();
	}

	/**
	 * Places the names of the missing contents between the two no-printer texts, then offers the
	 * same three choices as the connection error dialog.
	 */
	private void showDialogPrinterLack(final Context mContext, int cont) {
		Resources mResources = _context.getResources();
		StringBuilder sbMsg = new StringBuilder(mResources.getString(R.string.d_no_printer1));
		sbMsg.append(packContText(mResources, cont)).append(mResources.getString(R.string.d_no_printer2));
		new AlertDialog.Builder(_context)
				.setTitle(R.string.dialog_alert)
				.setMessage(sbMsg)
				.setNegativeButton(R.string.cancel, null)
				.setNeutralButton(R.string.mteam_dbt_pack_continue, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						rqPack();
					}
				})
				.setPositiveButton(R.string.asp_d_set, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						gotoPrinter();
					}
				}).create().show();
	}

	/**
	 * The registered event runs initPrinter on the shared instance after the settings screen
	 * reports an update. It asks to be unregistered afterwards, so each visit re-runs the checks
	 * once.
	 */
	private void gotoPrinter() {
		ActPrinter.registeEvent(new ActPrinter.EventPrinter() {
			@Override
			public void updatePrinter() {
				_dialog.initPrinter();
			}

			@Override
			public boolean unregisteAfterUpdate() {
				return true;
			}
		});
		_context.startActivity(new Intent(_context, ActPrinter.class));
	}

	/**
	 * Joins the names of the dispatch, goods label and part contents present in cont, with the
	 * stop sign between them. The part name gets no trailing sign; when part is absent, the last
	 * character (the trailing sign) is removed, which relies on the sign being one character.
	 * Example: dispatch and part bits give dispatch name, sign, part name; dispatch alone gives
	 * just its name; no matching bits give an empty text.
	 */
	private StringBuilder packContText(Resources mResources,
			int cont) {
		StringBuilder sbMsg = new StringBuilder();
		String stopSign = mResources.getString(R.string.stop_sign);
		if (MyUtils.and(cont, PrintCont.BIT_DISPATCH)) {
			sbMsg.append(mResources.getString(R.string.print_cont_dispatch)).append(stopSign);
		}
		if (MyUtils.and(cont, PrintCont.BIT_GOODS_LABEL)) {
			sbMsg.append(mResources.getString(R.string.print_cont_goods_label)).append(stopSign);
		}
		if (MyUtils.and(cont, PrintCont.BIT_PART)) {
			sbMsg.append(mResources.getString(R.string.print_cont_part));
		} else if (sbMsg.length() > 0) {
			sbMsg.deleteCharAt(sbMsg.length() - 1);
		}
		return sbMsg;
	}

	/**
	 * Second confirmation before packing, reached from the continue choice of
	 * showDialogPrinterError.
	 */
	private void showDialogPack() {
		new AlertDialog.Builder(_context)
				.setTitle(R.string.dialog_alert)
				.setMessage(R.string.mteam_tv_pack_alert)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.mteam_dbt_pack_continue, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						rqPack();
					}
				}).create().show();
	}

	/**
	 * Lists each failed content in _printError followed by a comma, then drops the final character
	 * so the list has no trailing comma. At least one of the three bits must be set for there to
	 * be a character to drop.
	 */
	private void showDialogPrinterError(final Context mContext) {
		StringBuilder sbMsg = new StringBuilder();
		String comma = _resources.getString(com.seldevan.common.R.string.comma);
		if (MyUtils.and(_printError, PrintCont.BIT_RECEIPT)) {
			sbMsg.append(_resources.getString(R.string.print_cont_receipt_abbr))
					.append(comma);
		}
		if (MyUtils.and(_printError, PrintCont.BIT_DISPATCH)) {
			sbMsg.append(_resources.getString(R.string.print_cont_dispatch))
					.append(comma);
		}
		if (MyUtils.and(_printError, PrintCont.BIT_PART)) {
			sbMsg.append(_resources.getString(R.string.print_cont_part))
					.append(comma);
		}
		sbMsg.deleteCharAt(sbMsg.length() - 1);
		sbMsg.append(_resources.getString(R.string.dm_printer_conn_error));
		new AlertDialog.Builder(mContext)
		.setTitle(R.string.dialog_alert)
		.setMessage(sbMsg)
		.setPositiveButton(R.string.asp_d_set, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				registerEventPrinter();
				mContext.startActivity(new Intent(mContext, ActPrinter.class));
			}
		})
		.setNegativeButton(
				R.string.mteam_dbt_pack_continue,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showDialogPack();
					}
				}).create().show();
	}

	/**
	 * Choosing settings sets _showDialogConfirmAfterSetPrinter and registers the shared printer
	 * event, so initPrinter runs after the update; not printing just closes the dialog.
	 */
	private void showDialogErrorWhenPrint(int resId) {
		StringBuilder sbMsg = new StringBuilder();
		sbMsg.append(_resources.getString(resId));
		sbMsg.append(_resources.getString(R.string.dm_printer_conn_error));
		new AlertDialog.Builder(_context)
				.setTitle(R.string.dialog_alert)
				.setMessage(sbMsg)
				.setPositiveButton(R.string.asp_d_set, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						_showDialogConfirmAfterSetPrinter = true;
						registerEventPrinter();
						_context.startActivity(new Intent(_context, ActPrinter.class));
					}
				})
				.setNegativeButton(R.string.dbt_not_print, null).create()
				.show();
	}

	/** 打包 */
	private void rqPack() {
		// The request names the shop, the time slot, whether the shop runs in self mode, and the
		// acting user.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("sid", _shop.getId());
		map.put("sctid", _courTime.getId());
		map.put("isSelf", _shop.getMode() == ShopMode.MODE_SELF);
		map.put("editor", AppContext.uid);
		final String url = MyProperUtil.getUrl(_context, "team_pack");
		DhNet net = new DhNet(url, MyUtils.packPostData(map));
		net.doPostInDialog(new NetTask(_context) {
			@Override
			public void doInUI(Response response, Integer transfer) {
				// Only a response with ok equal to 1 is handled; otherwise nothing is printed and
				// no goods are moved.
				if (BbgJSONUtil.getInt(response.jSON(), "ok", 0) == 1) {
					JSONArray array = BbgJSONUtil.getJSONArray(response.jSON(), "data");
					// Both maps are cleared before any order is added because addOrder adds
					// amounts onto existing entries; without this the previous pack's totals would
					// add into the new ones.
					_mapTeam.clear();
					_mapAll.clear();
					int length = array.length();
					List<BeanTeam> listTeam = _shop.getTeamList();
					for (int i = 0; i < length; i++) {
						JSONObject jo = BbgJSONUtil.getJSONObjectAt(array, i);
						BeanItemOrderPrint order = new BeanItemOrderPrint(jo, listTeam);
						Long teamId = BbgJSONUtil.getLong(jo, "teamId");
						// Orders are grouped by their teamId; the first order of a team creates
						// its ItemTeam, named by getTeamName.
						ItemTeam team = _mapTeam.get(teamId);
						if (team == null) {
							team = new ItemTeam(getTeamName(teamId));
							_mapTeam.put(teamId, team);
						}
						team.addOrder(order);
					}
					// Printing starts before the fragment moves goods to the pack tab; print gives
					// each write a callback that records its result in the print log.
					print();
					_mainFg.moveAllToPack();
				}
			}

			private void clearNewTeamPack(List<BeanTeam> listTeam) {
				Iterator<BeanTeam> itr = listTeam.iterator();
				while (itr.hasNext()) {
					BeanTeam next = itr.next();
					next.getGoods(MainTabTeam.TAB_POSI_PACK).clearNew();
				}
			}
		});
	}

	/**
	 * Linear search over the shop's team list; an id with no match gives an empty name.
	 */
	private String getTeamName(long teamId) {
		List<BeanTeam> listTeam = _shop.getTeamList();
		for (BeanTeam team : listTeam) {
			if (team.getId().longValue() == teamId) {
				return team.getName();
			}
		}
		return "";
	}

	/**
	 * Snapshot of one goods line; amount starts at that line's amount, and ItemTeam.addOrder adds
	 * later lines with the same goods id onto it.
	 */
	class ItemGoods {
		private String name;
		private String unit;
		private int amount;

		private ItemGoods(BeanOrderGoods goods) {
			name = goods.getName();
			unit = goods.getUnit();
			amount = goods.getAmount();
		}

		public String getName() {
			return name;
		}

		public String getUnit() {
			return unit;
		}

		public int getAmount() {
			return amount;
		}
	}

	private class ItemTeam {
		private List<BeanItemOrderPrint> listOrder;
		private Map<Long, ItemGoods> mapGoods;
		private String name;

		private ItemTeam(String name) {
			listOrder = new ArrayList<BeanItemOrderPrint>();
			mapGoods = new HashMap<Long, ItemGoods>();
			this.name = name;
		}

		/**
		 * Each goods line counts twice: toward the all-team entry in _mapAll and toward this
		 * team's mapGoods. Each map gets its own ItemGoods, so the two totals never share an
		 * object. Example: team A orders goods 5 x2, team B goods 5 x3, then team A goods 5 x1:
		 * _mapAll holds 6, A holds 3, B holds 3.
		 */
		void addOrder(BeanItemOrderPrint order) {
			listOrder.add(order);
			for (BeanOrderGoods goods : order.getListGoods()) {
				Long gid = goods.getGid();
				ItemGoods goodsAll = _mapAll.get(gid);
				if (goodsAll == null) {
					// A goods id missing from _mapAll cannot yet be in any team's map, since
					// rqPack clears both together.
					_mapAll.put(gid, new ItemGoods(goods));
					mapGoods.put(gid, new ItemGoods(goods));
				} else {
					goodsAll.amount += goods.getAmount();
					ItemGoods goodsTeam = mapGoods.get(gid);
					if (goodsTeam == null) {
						mapGoods.put(gid, new ItemGoods(goods));
					} else {
						goodsTeam.amount += goods.getAmount();
					}
				}
			}
		}
	}

	/**
	 * The event object is built and registered only while _eventPrinter is null; its update runs
	 * initPrinter and resets _showDialogConfirmAfterSetPrinter.
	 */
	private void registerEventPrinter() {
		Log.i("DialogPack", "updatePrinter-670");
		if (_eventPrinter == null) {
			Log.i("DialogPack", "updatePrinter-672");
			_eventPrinter = new ActPrinter.EventPrinter() {
				@Override
				public void updatePrinter() {
					Log.i("DialogPack", "updatePrinter");
					initPrinter();
					if (_showDialogConfirmAfterSetPrinter) {
						_showDialogConfirmAfterSetPrinter = false;
					}
				}
				@Override
				public boolean unregisteAfterUpdate() {
					return true;
				}
			};
			ActPrinter.registeEvent(_eventPrinter);
		}
	}

	/**
	 * Sends up to three kinds of output. The kitchen printer gets the all-team goods totals under
	 * the team title. The part printer gets each team's goods totals under its name. The receipt
	 * printer gets every order, formatted with _format. Each kind is skipped when initPrinter did
	 * not set its printer.
	 */
	private void print() {
			if (_printerKitchen != null) {
				print(_printerKitchen, PrintFormat.getInstance(_printerKitchen).formatKitchenTeam(
						_mapAll.values(), _resources.getString(R.string.title_team)),
						_logKitchen);
			}
			for (ItemTeam team : _mapTeam.values()) {
				if (_printerPart != null) {
					print(_printerPart, PrintFormat.getInstance(_printerPart).formatKitchenTeam(
							team.mapGoods.values(),
							team.name),
							_logPart);
				}
				if (_printerReceipt != null) {
					for (BeanItemOrderPrint order : team.listOrder) {
						print(_printerReceipt, _format.formatOrder(order), _logReceipt);
					}
				}
			}
	}

	/**
	 * Stores the text in the log and writes the bytes from the printer's PrintFormat. On either
	 * result it sets the log status and inserts the log into the print log database. The same log
	 * object serves every write to its printer, so its content is overwritten before each write. A
	 * success also clears the dispatch bit from _needPrint.
	 */
	private void print(final Printer printer, String data,
			final BeanPrintLog log) {
		log.setCont(data);
		printer.write(new BbgWriter(PrintFormat.getInstance(printer).rsBytes(data)) {
			@Override
			public void suc() {
				log.setStatus(true);
				_needPrint &= ~PrintCont.BIT_DISPATCH;
				_dbPrintLog.insert(log);
			}

			@Override
			public void fail() {
				log.setStatus(false);
				_dbPrintLog.insert(log);
			}
		});
	}
}
