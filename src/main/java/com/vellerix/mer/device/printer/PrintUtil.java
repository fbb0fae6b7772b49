/*
 * Keeps one registry of printers loaded from DBPrinter for the whole process, indexed two ways: by
 * address in _mapPrinter and by content bit in _mapPrinterCont, where each slot holds the printer
 * that prints that content. Both maps are filled on the first getPrinterNew or getAllPrinter call.
 * They are emptied on logout, so the next read reloads them from the database.
 * addPrinter(Printer), setPrinter and del change the maps and the database together, and del also
 * closes the device and drops it from DeviceCtrl. The class also shows the delete-confirmation and
 * printer-problem dialogs and opens ActPrinter.
 */
package com.vellerix.mer.device.printer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.util.SparseArray;
import android.view.WindowManager;

import com.seldevan.common.util.MainDOBase;
import com.vellerix.mer.R;
import com.vellerix.mer.app.AppContext;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.device.DeviceCloud;
import com.vellerix.mer.device.DeviceCtrl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class PrintUtil implements PrintCont {
	private static PrintUtil _printUtil;
	private DBPrinter _dbPrinter;
	/**
	 * <addr, Printer>
	 */
	private Map<String, Printer> _mapPrinter = new HashMap<>();
	/**
	 * Maps a content bit to one printer. When several printers share a bit, the one added last
	 * wins, except for the bit-1 rule in addToMap.
	 */
	private SparseArray<Printer> _mapPrinterCont = new SparseArray<>();
	private DeviceCtrl _deviceCtrl;
	private Resources _resources;
	/**
	 * True until initPrinterList finishes and again after logout; while it is true, addToMap
	 * removes duplicate bit-1 printers.
	 */
	private boolean _unInited = true;
	/**
	 * Set while the connection-error dialog is up, so repeated errors don't stack dialogs.
	 */
	private boolean _isShowDialogError;
	private PrintUtil(Context mContext) {
		_dbPrinter = DBPrinter.getIns(mContext);
		_resources = mContext.getResources();
		_deviceCtrl = DeviceCtrl.getInstance();
		// On logout both maps are cleared and marked uninitialised, so the next access reads the
		// new shop's printers from the database.
		ShopBean.getIns().addLoginOutWatcher(new MainDOBase.LoginOutWatcher() {
			@Override
			public void loginOut() {
				_unInited = true;
				_mapPrinter.clear();
				_mapPrinterCont.clear();
			}
		});
	}

	/**
	 * Not synchronized. The first caller's Context supplies the database helper and the Resources
	 * used later for dialog text.
	 */
	public static PrintUtil getInstance(Context mContext) {
		if (_printUtil == null) {
			_printUtil = new PrintUtil(mContext);
		}
		return _printUtil;
	}
	
	/**
	 * Returns the printer assigned to content bit cont, or null when none is assigned.
	 */
	public Printer getPrinterNew(Context mContext, int cont) {
		if (_unInited) {
			initPrinterList(mContext);
		}
		return _mapPrinterCont.get(cont);
	}
	
	public List<Printer> getAllPrinter(Context mContext) {
		if (_unInited) {
			initPrinterList(mContext);
		}
		// Returns a copy, so callers can iterate over it while printers are added or deleted.
		return new ArrayList<>(_mapPrinter.values());
	}
	/**
	 * 初始化打印机
	 */
	private List<Printer> initPrinterList(Context mContext) {
		List<Printer>listPrinter = _dbPrinter.initAllPrinter(mContext);
		Printer printer;
		int printCont = 0;
		for (int i = 0, len=listPrinter.size(); i < len; i++) {
			printer = listPrinter.get(i);
			addToMap(printer);
			printCont |= printer.getCont();
		}
		// This only ever lowers AppContext.printCont, and it compares numbers rather than bits.
		// Printers with cont 1 and 4 give 5, so a stored 7 becomes 5 while a stored 3 is left
		// alone.
		if (printCont < AppContext.printCont) {
			AppContext.printCont = printCont;
		}
		// Set false only after the loop, so addToMap's duplicate rule applies to every printer
		// loaded here.
		_unInited = false;
		return listPrinter;
	}
	
	private void addToMap(Printer printer) {
		_mapPrinter.put(printer.getAddr(), printer);
		SparseArray<Printer>mapPrinterCont = _mapPrinterCont;
		int cont = printer.getCont();
		// Cont 16 is exclusive: such a printer takes only slot 16, and any other bits it has are
		// ignored.
		if (cont == 16) {
			mapPrinterCont.put(16, printer);
		} else {
			// 出单
			if (MyUtils.and(cont, 4)) mapPrinterCont.put(4, printer);
			if (MyUtils.and(cont, 8)) mapPrinterCont.put(8, printer);
			if (MyUtils.and(cont, 128)) mapPrinterCont.put(128, printer);
			if (MyUtils.and(cont, 32)) mapPrinterCont.put(32, printer);
			if (MyUtils.and(cont, 64)) mapPrinterCont.put(64, printer);
			// 小票：初始化时云打印机优先，去掉只打印小票的重复打印机
			if (MyUtils.and(cont, 1)) {
				// This rule applies only while loading. If slot 1 already holds a cloud printer
				// (type -3), the new printer does not take slot 1, and if bit 1 is its only
				// content it is dropped from _mapPrinter but kept in the database. The early
				// return still keeps any other slots set above. If the new printer is cloud and
				// the current holder prints only bit 1, the holder is dropped instead. After
				// loading, the last printer added simply wins.
				if (_unInited) {
					Printer printerCur = mapPrinterCont.get(1);
					if (printerCur != null) {
						if (printerCur.getType() == -3) {
							if (printer.getCont() == 1)
								_mapPrinter.remove(printer.getAddr());
							return;
						} else if (printer.getType() == -3 && printerCur.getCont() == 1) {
							_mapPrinter.remove(printerCur.getAddr());
						}
					}
				}
				mapPrinterCont.put(1, printer);
			}
		}
	}
	
	/**
	 * Points slot cont at printer without touching _mapPrinter or the database. SparseArray.append
	 * behaves like put when the key is not above the existing keys.
	 */
	void addPrinter(Printer printer, int cont) {
		_mapPrinterCont.append(cont, printer);
	}
	
	/**
	 * Frees only the slot; the printer keeps its cont bits and its entry in _mapPrinter.
	 */
	void delCont(int cont) {
		_mapPrinterCont.remove(cont);
	}
	
	/**
	 * Unlike addPrinter(printer, cont), this registers the printer under its address and all of
	 * its bits, and saves it.
	 */
	void addPrinter(Printer printer) {
		addToMap(printer);
		_dbPrinter.insert(printer);
	}
	
	void setPrinter(final Printer printer, String addrPre) {
		// Cloud printers (type -3) keep their map entry as it is. Other printers are re-keyed when
		// their address differs from addrPre. The database row is updated in both cases.
		if (printer.getType() != -3) {
			if (!printer.getAddr().equals(addrPre)) {
				_mapPrinter.remove(addrPre);
			}
			_mapPrinter.put(printer.getAddr(), printer);
		}
		_dbPrinter.update(printer);
	}

	/**
	 * Checks the database, not the in-memory maps.
	 */
	boolean isExist(String addr) {
		return _dbPrinter.isExistAddrPhy(addr);
	}

	void delPrinter(final Context mContext, final Printer printer, final CallbackDelPrinter callback) {
		StringBuilder sbMsg = new StringBuilder();
		Resources mResources = mContext.getResources();
		// The warning names the printer's contents only when it has at least one content bit.
		if (printer.getCont() > 0) {
			sbMsg.append(mResources.getString(R.string.ap_dm_del1))
			.append(printer.getContText(mResources))
			.append(mResources.getString(R.string.comma));
		}
		sbMsg.append(mResources.getString(R.string.ap_dm_del2));
		new AlertDialog.Builder(mContext)
		.setTitle(R.string.dialog_alert)
		.setMessage(sbMsg)
		.setNegativeButton(R.string.cancel, null)
		.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The local entry and the database row are removed first. For a cloud printer,
				// delSuc then runs only from the unbind success callback.
				del(printer.getAddr());
				if (printer.getType() != -3) {
					callback.delSuc(printer);
				} else {
					((DeviceCloud)printer.getDevice()).unBindPrinter(mContext, new DeviceCloud.CallbackUnbind() {
						@Override
						public void suc() { callback.delSuc(printer); }
					});
				}
			}
		}).create().show();
	}

	public void del(String addr) {
		// Does nothing when addr is not registered.
		Printer printer = _mapPrinter.remove(addr);
		if (printer != null) {
			_dbPrinter.del(addr);
			printer.close();
			int cont = printer.getCont();
			// Mirrors addToMap: a cont-16 printer owns only slot 16.
			if (cont == 16) {
				removeContOf(16, printer);
			} else {
				if (MyUtils.and(cont, 1)) removeContOf(1, printer);
				if (MyUtils.and(cont, 4)) removeContOf(4, printer);
				if (MyUtils.and(cont, 8)) removeContOf(8, printer);
				if (MyUtils.and(cont, 32)) removeContOf(32, printer);
				if (MyUtils.and(cont, 64)) removeContOf(64, printer);
				if (MyUtils.and(cont, 128)) removeContOf(128, printer);
			}
			_deviceCtrl.del(addr);
		}
	}
	
	private void removeContOf(int cont, Printer printer) {
		// Identity check, so a slot that has since been given to another printer is left alone.
		if (_mapPrinterCont.get(cont) == printer) {
			_mapPrinterCont.remove(cont);
		}
	}

	public Printer getPrinter(String addr) {
		return _mapPrinter.get(addr);
	}
	/**
	 * 弹出“设置打印机”对话框
	 */
	public void showDialogPrinterLack(final Context mContext, CharSequence msgContLack, final ActPrinter.EventPrinter eventPrinter) {
		final StringBuilder sbMsg = new StringBuilder(_resources.getString(R.string.d_no_printer1));
		sbMsg.append(msgContLack).append(_resources.getString(R.string.d_no_printer2));
		final AlertDialog noPrinterDialog = new AlertDialog.Builder(mContext)
		.setTitle(R.string.dialog_alert)
		.setMessage(sbMsg)
		.setNegativeButton(R.string.dbt_set_later, null)
		.setPositiveButton(R.string.dbt_set_go, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				gotoPrinter(mContext, eventPrinter);
				dialog.dismiss();
			}
		}).create();
		// A dialog shown from a non-Activity context needs a system alert window type. Errors from
		// show are printed rather than thrown.
		if (!(mContext instanceof Activity)) {// 非activity，使用内容系统弹窗特殊权限
			noPrinterDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		}
		try { noPrinterDialog.show(); } catch (Exception e) { e.printStackTrace(); }
	}

	/**
	 * 弹出“设置打印机”对话框
	 */
	public void showDialogPrinterConnError(final Context mContext, CharSequence msgContLack, final ActPrinter.EventPrinter eventPrinter) {
		// Does nothing while an error dialog is already up. The flag is cleared by the dismiss
		// listener, by the go button, or when show throws.
		if (!_isShowDialogError) {
			_isShowDialogError = true;
			final StringBuilder sbMsg = new StringBuilder(msgContLack);
			sbMsg.append(_resources.getString(R.string.ap_dm_cont_conn_error));
			final AlertDialog noPrinterDialog = new AlertDialog.Builder(mContext)
					.setTitle(R.string.dialog_alert)
					.setMessage(sbMsg)
					.setNegativeButton(R.string.dbt_set_later, null)
					.setPositiveButton(R.string.dbt_set_go, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							gotoPrinter(mContext, eventPrinter);
							dialog.dismiss();
							_isShowDialogError = false;
						}
					}).create();
			if (!(mContext instanceof Activity)) {// 非activity，使用内容系统弹窗特殊权限
				noPrinterDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			}
			try { noPrinterDialog.show(); } catch (Exception e) { e.printStackTrace(); _isShowDialogError = false; }
			noPrinterDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					_isShowDialogError = false;
				}
			});
		}
	}

	/**
	 * 跳转到设置打印机界面
	 */
	private void gotoPrinter(final Context mContext, ActPrinter.EventPrinter eventPrinter) {
		// Registers eventPrinter with ActPrinter before starting that screen.
		ActPrinter.registeEvent(eventPrinter);
		Intent intent = new Intent(mContext, ActPrinter.class);
		// Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
		if (!(mContext instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		mContext.startActivity(intent);
	}

	/**
	 * Called after a confirmed delete; for cloud printers, only once unbinding succeeds.
	 */
	interface CallbackDelPrinter {
		void delSuc(Printer printer);
	}
}
