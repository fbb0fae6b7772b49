/*
 * Backs a screen where each print purpose is a WdPrinterCont slot that holds one Printer and is
 * given its own bit value in initView. Printers come from PrintUtil, plus a cloud printer built
 * from the shop's settings. showPrinter binds each printer to the slots its cont names and queues
 * unconnected ones for connAllUnconn. Picking or adding a printer goes through a choice dialog or
 * ActPrinterInfo, whose result returns to the slot remembered in _wpcCur. Leaving runs packCont,
 * which ORs the checked slots into one mask, warns about unconnected printers, and confirmSave
 * stores the mask and notifies the static EventPrinter listeners.
 */
package com.vellerix.mer.device.printer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.CallbackBbg;
import com.seldevan.common.widget.WdTopBar;
import com.seldevan.cons.ShopTagSupply;
import com.seldevan.cons.ShopType;
import com.vellerix.mer.R;
import com.vellerix.mer.app.AppContext;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.SharedPref;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.device.CallbackConn;
import com.vellerix.mer.device.DeviceBase;
import com.vellerix.mer.device.DeviceCloud;
import com.vellerix.mer.device.UsbUtil;
import com.vellerix.mer.utils.MyProperUtil;
import com.vellerix.mer.utils.NetUtil;
import com.vellerix.mer.widget.CustomProgressDialog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;

import org.json.JSONObject;

// 添加打印机页面
public final class ActPrinter extends BaseAct implements PrintCont {
	@InjectView(id = R.id.pa_wpc_receipt)
	private WdPrinterCont wpcReceipt; // 小票打印机
	@InjectView(id = R.id.pa_wpc_label)
	private WdPrinterCont wpcLabel; // 标签打印机或"蓝牙打印标签"
	@InjectView(id = R.id.pa_wpc_shop)
	private WdPrinterCont wpcShop;
	@InjectView(id = R.id.pa_wpc_kitchen)
	private WdPrinterCont wpcKitchen;
	@InjectView(id = R.id.pa_wpc_cour)
	private WdPrinterCont wpcCour;
	@InjectView(id = R.id.pa_wpc_part)
	private WdPrinterCont wpcPart;
	@InjectView(id = R.id.pa_wpc_sample)
	private WdPrinterCont wpcSample;
	@InjectView(id = R.id.pa_wtb)
	private WdTopBar wtb;
	@InjectView(id = R.id.pa_cb_print_imm)
	private CheckBox cbPrintImm;

	/**
	 * Set by an ActPrinterInfo result, by choosePrinter and by setHasChanged. packCont reads it
	 * together with the mask comparison to decide whether back may leave without asking.
	 */
	private boolean _hasChanged; // 标识有否更改
	private ShopBean _shop = ShopBean.getIns();
	private List<Printer> _listPrinter;
	private PrintUtil _printUtil;
	/**
	 * Handed to every slot's setPrinter, so deleting a printer from any slot drops it from
	 * _listPrinter and unbinds it from every slot its cont names.
	 */
	private PrintUtil.CallbackDelPrinter _callbackDelPrinter = new PrintUtil.CallbackDelPrinter() {
		@Override
		public void delSuc(Printer printer) {
			_listPrinter.remove(printer);
			notifyContAfterPrinterDel(printer);
		}
	};

	// 如果有关联打印机
	private void notifyContAfterPrinterDel(Printer printer) {
		// Mirrors setPrinter(Printer): a printer carrying the label value 16 is unbound from the
		// label slot only and returns early, while the other values add up. For example, cont 9 (1
		// | 8) unbinds the receipt and kitchen slots.
		int cont = printer.getCont();
		if (MyUtils.and(cont, 16)) {
			wpcLabel.unbindPrinter();
			return;
		}
		if (MyUtils.and(cont, 1))
			wpcReceipt.unbindPrinter();
		if (MyUtils.and(cont, 4))
			wpcShop.unbindPrinter();
		if (MyUtils.and(cont, 8))
			wpcKitchen.unbindPrinter();
		if (MyUtils.and(cont, 32))
			wpcCour.unbindPrinter();
		if (MyUtils.and(cont, 64))
			wpcPart.unbindPrinter();
		if (MyUtils.and(cont, 128))
			wpcSample.unbindPrinter();
	}

	/**
	 * Filled by showPrinter, saveWpc and addPrinterUnconn, and cleared at the start of each
	 * packCont. saveWpc can add null when a checked slot has no printer.
	 */
	private Set<Printer> _setPrinterUnconn = new HashSet<Printer>();
	private Set<Long> _sidsGotCloud;
	private WdPrinterCont _wpcCur;
	/**
	 * Static, so listeners registered through registeEvent outlive any one instance of this
	 * screen; confirmSave walks and prunes it.
	 */
	private static Set<EventPrinter> _setEvent = new HashSet<EventPrinter>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.printer_act);
		// When the USB receiver reports, the slots are rebound and reconnected through
		// showPrinter. The registration is paired with the unregister in onDestroy.
		UsbUtil.getIns().registerReceiver(this, new CallbackBbg() {
			public void suc(Object bean) {
				showPrinter();
			}
		});
		// Must be set before initView, which loads the printer list from it.
		_printUtil = PrintUtil.getInstance(this);
		initView();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// -1 is Activity.RESULT_OK. Extra "B" carries the printer address, which is looked up in
		// PrintUtil and bound to the slot that started the request. The address check keeps
		// _listPrinter to one entry per address.
		if (resultCode == -1) {
			_hasChanged = true;
			String addr = data.getStringExtra("B");
			Printer printer = _printUtil.getPrinter(addr);
			_wpcCur.setPrinter(printer, _callbackDelPrinter);
			boolean has = false;
			for (Printer tmp : _listPrinter) {
				if (addr.equals(tmp.getAddr())) {
					has = true;
					break;
				}
			}
			if (!has) {
				_listPrinter.add(printer);
			}
		} else {
			// Any other result marks the pending add on that slot as failed; _wpcCur is set by
			// addPrinter or setPrinter before ActPrinterInfo opens.
			if (_wpcCur != null) {
				_wpcCur.addFail();
			} else {
				MyUtils.addBugInfo(ActPrinter.class, 15, "124-_wpcCur = null");
				return;
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		UsbUtil.getIns().unregisterReceiver(this);
	}

	@Override
	public void onBackPressed() {
		back();
	}

	private void back() {
		packCont(true);
	}

	private void initView() {
		// The list is loaded before the slots are initialised and before showPrinter iterates it.
		_listPrinter = _printUtil.getAllPrinter(this);
		// Each slot's value is what saveWpc ORs into the saved mask; with receipt and kitchen
		// checked the mask is 1 | 8 = 9.
		wpcReceipt.init(this, 1);
		wpcShop.init(this, 4);
		wpcKitchen.init(this, 8);
		wpcLabel.init(this, 16);
		wpcCour.init(this, 32);
		wpcPart.init(this, 64);
		wpcSample.init(this, 128);
		wtb.setOnClickListenerRight(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The right button saves straight through checkSave, while back first checks for
				// changes.
				packCont(false);
			}
		});
		wtb.setOnClickListenerBack(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});
		// showPrinterCloud runs after showPrinter, so a cloud printer replaces whatever the
		// receipt slot got from the list.
		showPrinter();
		showPrinterCloud();
		showPrintImm();
	}

	private void showPrintImm() {
		// Only these four shop types show the checkbox. Toggling it sends the tag request at once,
		// apart from the save flow.
		switch (_shop.getType()) {
		case ShopType.TYPE_WHOLESALER:
		case ShopType.TYPE_CENTRAL_KITCHEN_CHAIN:
		case ShopType.TYPE_FACTORY:
		case ShopType.TYPE_WORKSHOP:
			cbPrintImm.setChecked(MyUtils.and(_shop.getTag2(), ShopTagSupply.TAG_AUTO_PRINT));
			cbPrintImm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					NetUtil.rqSetTag(0, ShopTagSupply.TAG_AUTO_PRINT, isChecked);
				}
			});
			break;
		default:
			cbPrintImm.setVisibility(View.GONE);
			break;
		}
	}

	// 向服务器请求云设备
	private void rqGetPrinterCloud() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("sid", _shop.getId());
		String url = MyProperUtil.getUrl(this, "get_printer");
		new DhNet(url, map).doGet(new NetTask(this) {
			@Override
			public void doInUI(Response response, Integer transfer) {
				int ok = BbgJSONUtil.getInt(response.jSON(), "ok", 0);
				if (ok == 1) {
					JSONObject jo = BbgJSONUtil.getJSONObject(response.jSON(), "data");
					_shop.setPrinterCloud(BbgJSONUtil.getString(jo, "msn"), BbgJSONUtil.getInt(jo, "brand"));
					AppContext.printCont |= 1;
					DeviceCloud lpc = DeviceCloud.getInstance(_shop);
					Printer printer = new Printer(lpc);
					_printUtil.addPrinter(printer);
					_listPrinter.add(printer);
					wpcReceipt.setPrinter(printer, _callbackDelPrinter);
					wpcReceipt.init(ActPrinter.this, 1);
				}
				if (_sidsGotCloud == null) {
					_sidsGotCloud = new HashSet<Long>();
				}
				_sidsGotCloud.add(_shop.getId());
			}
		});
	}

	private void showPrinter() {
		for (Printer printer : _listPrinter) {
			setPrinter(printer);
			// Only printers assigned to at least one slot (cont > 0) that are not connected are
			// queued for reconnecting.
			if (!printer.isConn() && printer.getCont() > 0) {
				_setPrinterUnconn.add(printer);
			}
		}
		if (_setPrinterUnconn.size() > 0) {
			connAllUnconn();
		}
	}

	private void showPrinterCloud() {
		// The cloud printer exists only when the shop has a printer brand. It sets the receipt bit
		// in the global mask and is bound to the receipt slot without being added to _listPrinter;
		// init runs again after binding.
		if (_shop.getPrinterBrand() != null) {
			AppContext.printCont |= 1;
			DeviceCloud lpc = DeviceCloud.getInstance(_shop);
			Printer printer = new Printer(lpc);
			wpcReceipt.setPrinter(printer, _callbackDelPrinter);
			wpcReceipt.init(ActPrinter.this, 1);
		}
	}

	private void setPrinter(Printer printer) {
		int cont = printer.getCont();
		if (MyUtils.and(cont, 16)) {
			wpcLabel.setPrinter(printer, _callbackDelPrinter);
			return;
		}
		if (MyUtils.and(cont, 1))
			wpcReceipt.setPrinter(printer, _callbackDelPrinter);
		if (MyUtils.and(cont, 4))
			wpcShop.setPrinter(printer, _callbackDelPrinter);
		if (MyUtils.and(cont, 8))
			wpcKitchen.setPrinter(printer, _callbackDelPrinter);
		if (MyUtils.and(cont, 32))
			wpcCour.setPrinter(printer, _callbackDelPrinter);
		if (MyUtils.and(cont, 64))
			wpcPart.setPrinter(printer, _callbackDelPrinter);
		if (MyUtils.and(cont, 128))
			wpcSample.setPrinter(printer, _callbackDelPrinter);
	}

	void addPrinterUnconn(Printer printer) {
		_setPrinterUnconn.add(printer);
	}

	void setHasChanged() {
		_hasChanged = true;
	}

	private void packCont(boolean isBack) {
		// Rebuilt from the slots as they are now, so queued printers from earlier passes do not
		// linger.
		_setPrinterUnconn.clear();
		int cont = 0;
		StringBuilder sbUnconn = new StringBuilder();
		cont = saveWpc(wpcReceipt, cont, sbUnconn);
		cont = saveWpc(wpcShop, cont, sbUnconn);
		cont = saveWpc(wpcKitchen, cont, sbUnconn);
		cont = saveWpc(wpcLabel, cont, sbUnconn);
		cont = saveWpc(wpcCour, cont, sbUnconn);
		cont = saveWpc(wpcPart, cont, sbUnconn);
		cont = saveWpc(wpcSample, cont, sbUnconn);
		if (isBack) {
			// Back leaves silently only when nothing was marked changed and the new mask equals
			// the stored one; otherwise the user is asked.
			if (!_hasChanged && AppContext.printCont == cont) {
				finish();
				return;
			}
			showDialogHasChanged(sbUnconn, cont);
		} else {
			checkSave(sbUnconn, cont);
		}
	}

	private void checkSave(StringBuilder sbUnconn, int cont) {
		if (sbUnconn.length() == 0) {
			confirmSave(cont);
			return;
		}
		showDialogHasUnconn(sbUnconn, cont);
	}

	private int saveWpc(WdPrinterCont wpc, int contCur, StringBuilder sbUnconn) {
		// Unchecked slots add nothing. A checked slot with no printer, or with an unconnected one,
		// adds its text plus a separator to sbUnconn and queues that printer, which may be null.
		if (wpc.isChecked()) {
			contCur |= wpc.getCont();
			Printer printer = wpc.getPrinter();
			if (printer == null || !printer.isConn()) {
				_setPrinterUnconn.add(wpc.getPrinter());
				sbUnconn.append(wpc.getText()).append(getResources().getString(R.string.stop_sign));
			}
			if (printer == null) {
				MyUtils.addBugInfo(getClass(), 26, "contCur=" + contCur);
			}

		}
		return contCur;
	}

	private void showDialogHasChanged(final StringBuilder sbUnconn, final int cont) {
		// "Unsave" leaves without storing anything; "save" still goes through checkSave, so the
		// unconnected-printer warning can follow.
		new AlertDialog.Builder(this).setTitle(R.string.dialog_alert).setMessage(R.string.dm_changed).setNegativeButton(R.string.unsave, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		}).setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				checkSave(sbUnconn, cont);
			}
		}).create().show();
	}

	private void showDialogHasUnconn(StringBuilder sbUnconn, final int cont) {
		Resources mResources = getResources();
		// Wraps the collected slot names in quote marks, overwriting the separator that saveWpc
		// appended after the last name, then appends the warning text.
		sbUnconn.insert(0, mResources.getString(R.string.double_quote_left));
		sbUnconn.replace(sbUnconn.length() - 1, sbUnconn.length(), mResources.getString(R.string.double_quote_left));
		sbUnconn.append(mResources.getString(R.string.ap_dm_has_unconn));
		// Cancel keeps the screen open, the neutral button retries connecting every queued
		// printer, and the positive button saves anyway.
		new AlertDialog.Builder(this).setTitle(R.string.dialog_alert).setMessage(sbUnconn).setNegativeButton(R.string.cancel, null).setNeutralButton(R.string.api_dbt_conn_again, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				connAllUnconn();
			}
		}).setPositiveButton(R.string.asp_d_save, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				confirmSave(cont);
			}
		}).create().show();
	}

	private void connAllUnconn() {
		log("connAllUnconn");
		final CustomProgressDialog dialog = new CustomProgressDialog(this);
		dialog.setMessage(R.string.asp_cpd_con);
		dialog.show();
		// Iterates a copy so changes to _setPrinterUnconn during the chain do not break the
		// iterator.
		connPrinter(new HashSet<Printer>(_setPrinterUnconn).iterator(), dialog);
	}

	/**
	 * Connects the printers one at a time. The next connect starts only after the previous one
	 * reports back, and the progress dialog closes after the last one. The iterator runs over a
	 * copy of _setPrinterUnconn, so entries added while this chain runs do not disturb it.
	 */
	private void connPrinter(final Iterator<Printer> iterator, final CustomProgressDialog dialog) {
		final Printer printer = iterator.next();
		// Null entries come from saveWpc for checked slots without a printer; they are logged and
		// skipped, and the chain continues.
		if (printer != null) {
			printer.conn(new CallbackConn() {
				// A Handler built here uses the looper of the thread running connPrinter, so suc
				// and fail can be called from any thread while the toast and the next step run on
				// that looper.
				Handler mHandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						StringBuilder sbToast = new StringBuilder(printer.getName());
						if (msg.what == DeviceBase.WHAT_RS_SUC) {
							sbToast.append(getResources().getString(R.string.conn_status_suc));
						} else {
							sbToast.append(getResources().getString(R.string.conn_status_error));
						}
						Toast.makeText(ActPrinter.this, sbToast, Toast.LENGTH_SHORT).show();
						if (iterator.hasNext()) {
							connPrinter(iterator, dialog);
						} else {
							try {
								dialog.dismiss();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				};

				public void suc() {
					mHandler.sendEmptyMessage(DeviceBase.WHAT_RS_SUC);
				}

				public void fail() {
					mHandler.sendEmptyMessage(DeviceBase.WHAT_RS_FAIL);
				}
			});
		} else {
			MyUtils.addBugInfo(getClass(), 35, "printer=" + printer + "-_setPrinterUnconn.size=" + _setPrinterUnconn.size() + "-AppContext.printCont=" + AppContext.printCont);
			if (iterator.hasNext()) {
				connPrinter(iterator, dialog);
			} else {
				dialog.dismiss();
			}
		}
	}

	private void confirmSave(int cont) {
		// The mask is kept both in memory and in SharedPref, and every printer in the list is
		// written back through DBPrinter in one batch.
		AppContext.printCont = cont;
		SharedPref.getIns().savePrintCont(cont);
		DBPrinter.getIns(this).batchUpdateCont(_listPrinter);

		setResult(RESULT_OK);
		finish();
		// Listeners run after finish() has been requested. Those returning true from
		// unregisteAfterUpdate are removed through the iterator. An exception stops the loop, so
		// later listeners are not called for this save.
		Iterator<EventPrinter> iterator = _setEvent.iterator();
		try {
			while (iterator.hasNext()) {
				EventPrinter event = iterator.next();
				event.updatePrinter();
				if (event.unregisteAfterUpdate())
					iterator.remove();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 显示添加打印机的Dialog
	void addPrinter(final WdPrinterCont wpc) {
		// The slot is remembered for onActivityResult and the dialog callbacks. With no known
		// printers there is nothing to choose, so the form for a new printer opens directly.
		_wpcCur = wpc;
		if (_listPrinter.isEmpty()) {
			gotoPrinterParams(null, wpc.getCont());
		} else {
			showDialogChoicePrinter(wpc);
		}
	}

	/**
	 * Opens ActPrinterInfo with the bound printer's address so its settings can be edited.
	 */
	void setPrinter(WdPrinterCont wpc) {
		_wpcCur = wpc;
		gotoPrinterParams(wpc.getPrinter(), wpc.getCont());
	}

	private void showDialogChoicePrinter(final WdPrinterCont wpc) {
		List<Printer> listPrinter = _listPrinter;
		// Preselects the entry whose address and type both match the slot's printer; -1 leaves
		// nothing selected.
		int checkedItem = -1;
		if (wpc.getPrinter() != null) {
			String addr = wpc.getPrinter().getAddr();
			for (int i = 0; i < listPrinter.size(); i++) {
				if (listPrinter.get(i).getAddr().equals(addr) && listPrinter.get(i).getType() == wpc.getPrinter().getType()) {
					checkedItem = i;
					break;
				}
			}
		}
		final AdapterPrinter adapterPrinter = new AdapterPrinter(this, listPrinter, checkedItem);
		// Cancel and dismissing the dialog both mark the add as failed; the positive button opens
		// the form for a new printer.
		final AlertDialog dialogChoice = new AlertDialog.Builder(this).setTitle(R.string.pa_dt_choice_printer).setAdapter(adapterPrinter, null).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				_wpcCur.addFail();
			}
		}).setPositiveButton(R.string.pa_dbt_add, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				gotoPrinterParams(null, wpc.getCont());
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				_wpcCur.addFail();
			}
		}).create();
		dialogChoice.show();
		dialogChoice.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Moving a slot off its cloud printer to a different printer first needs the
				// unbind confirmation. On success the cloud printer is removed from the list and
				// from PrintUtil before the new choice is applied.
				final Printer printerNew = _listPrinter.get(position);
				if (wpc.getPrinter() != null) {
					// -3：云打印机
					if (wpc.getPrinter().getType() == -3) {
						if (wpc.getPrinter().getPrinterId() != printerNew.getPrinterId()) {
							DeviceCloud lpc = (DeviceCloud) wpc.getPrinter().getDevice();
							lpc.showDialogUnbind(ActPrinter.this, R.string.dc_dm_change_cloud_to_other, new DeviceCloud.CallbackUnbind() {
								@Override
								public void suc() {
									_listPrinter.remove(wpc.getPrinter());
									adapterPrinter.notifyDataSetChanged();
									_printUtil.del(wpc.getPrinter().getAddr());
									clickDialogPrinterItem(wpc, dialogChoice, printerNew);
								}
							});
							return;
						}
					}
				}
				clickDialogPrinterItem(wpc, dialogChoice, printerNew);
			}
		});
		dialogChoice.getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				// A long press deletes the printer. On success the entry at that position is
				// removed, the slots using it are unbound and the dialog closes. Returning true
				// consumes the long press so the item click does not also fire.
				PrintUtil.getInstance(ActPrinter.this).delPrinter(ActPrinter.this, _listPrinter.get(position), new PrintUtil.CallbackDelPrinter() {
					@Override
					public void delSuc(Printer printer) {
						_listPrinter.remove(position);
						notifyContAfterPrinterDel(printer);
						if (_wpcCur != null) {
							_wpcCur.addFail();
							dialogChoice.dismiss();
							_wpcCur.setChecked(true);
						} else {
							MyUtils.addBugInfo(getClass(), 15, "ActPrint");
							dialogChoice.dismiss();
							return;
						}
					}
				});
				return true;
			}
		});
	}

	private void clickDialogPrinterItem(final WdPrinterCont wpc, final AlertDialog dialog, final Printer printer) {
		// The label slot refuses a printer already assigned to another purpose, and other slots
		// refuse a printer assigned as a label printer; an unassigned printer (cont 0) fits
		// either. For example, slot 16 with printer cont 1 fails, slot 1 with cont 16 fails, and
		// slot 16 with cont 0 passes.
		if (wpc.getCont() == 16 && printer.getCont() > 0 && printer.getCont() != 16 || wpc.getCont() != 16 && printer.getCont() == 16) {
			toast(R.string.ac_dm_choice_printer_for_goods_label_error);
			return;
		}
		if (printer.isConn()) {
			// A cloud printer may only go on the receipt slot, whose value is 1.
			if (printer.getType() == -3 && wpc.getCont() != 1) {
				toast(R.string.ap_dm_bind_cloud_error);
				return;
			}
			choosePrinter(wpc, dialog, printer);
		} else {
			// An unconnected printer is connected first; the result either binds it through
			// choosePrinter or offers the connection-error choices.
			final CustomProgressDialog progressDialog = new CustomProgressDialog(this);
			progressDialog.setMessage(R.string.asp_cpd_con);
			progressDialog.show();
			printer.conn(new CallbackConn() {
				final Handler mHandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						progressDialog.dismiss();
						if (msg.what == DeviceBase.WHAT_RS_SUC) {
							choosePrinter(wpc, dialog, printer);
						} else {
							showDialogConnError(wpc, dialog, printer);
						}
					}
				};

				public void suc() {
					mHandler.sendEmptyMessage(DeviceBase.WHAT_RS_SUC);
				}

				public void fail() {
					mHandler.sendEmptyMessage(DeviceBase.WHAT_RS_FAIL);
				}
			});
		}
	}

	private void choosePrinter(final WdPrinterCont wpc, final AlertDialog dialogChoice, final Printer printer) {
		wpc.setPrinter(printer, _callbackDelPrinter);
		dialogChoice.dismiss();
		_hasChanged = true;
		// A non-label printer narrower than 32 is set to width 32 with left alignment, and its
		// form is opened so it can be adjusted. A label printer whose height is still -1 also
		// opens its form.
		if (wpc.getCont() != 16) {
			if (printer.getWidth() < 32) {
				printer.set(32, -1, FormatBase.ALIGN_LEFT, printer.isCut());
				gotoPrinterParams(printer, wpc.getCont());
			}
		} else {
			if (printer.getHeight() == -1) {
				gotoPrinterParams(printer, wpc.getCont());
			}
		}
	}

	private void showDialogConnError(final WdPrinterCont wpc, final AlertDialog dialogPrinterChoice, final Printer printer) {
		// Retry reruns the whole pick with a fresh connection attempt. Confirm-add binds the
		// printer without a connection. Rebind opens the new-printer form only when exactly one
		// printer is known.
		new AlertDialog.Builder(this).setTitle(R.string.dialog_alert).setMessage(R.string.ap_dm_conn_error).setNegativeButton(R.string.api_dbt_conn_again, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				clickDialogPrinterItem(wpc, dialogPrinterChoice, printer);
			}
		}).setNeutralButton(R.string.ap_dbt_confirm_add, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				wpc.setPrinter(printer, _callbackDelPrinter);
				dialog.dismiss();
				dialogPrinterChoice.dismiss();
			}
		}).setPositiveButton(R.string.pw_tv_rebind, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (_listPrinter.size() == 1) {
					gotoPrinterParams(null, wpc.getCont());
				}
			}
		}).create().show();
	}

	/**
	 * The slot value is always passed; the address is passed only when editing an existing
	 * printer, so null means a new one. Request code 0 is not checked in onActivityResult.
	 */
	private void gotoPrinterParams(Printer printer, int cont) {
		Intent intent = new Intent(this, ActPrinterInfo.class);
		intent.putExtra(ActPrinterInfo.INTENT_CONT, cont);
		if (printer != null) {
			intent.putExtra(ActPrinterInfo.INTENT_ADDR, printer.getAddr());
		}
		startActivityForResult(intent, 0);
	}

	ShopBean getShop() {
		return _shop;
	}

	/**
	 * Static registration; listeners stay in the set until unregisteEvent is called or they opt
	 * out after an update in confirmSave.
	 */
	public static void registeEvent(EventPrinter event) {
		_setEvent.add(event);
	}

	public static void unregisteEvent(EventPrinter event) {
		_setEvent.remove(event);
	}

	/**
	 * Implemented by code that must refresh after printer settings are saved, and called from
	 * confirmSave.
	 */
	public static interface EventPrinter {
		void updatePrinter();

		// 是否刷新后，取消注册；如果不注册，则之后每次刷新都执行
		boolean unregisteAfterUpdate();
	}

}
