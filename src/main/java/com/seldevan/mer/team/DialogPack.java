/*
 * Runs the team "pack" flow as a single shared instance: it lists goods for selection, checks and
 * connects the configured goods-label, dispatch and part printers, posts the chosen goods to the
 * server, then shows a result dialog from which print jobs are sent. showDialogPack creates or
 * reuses the instance and calls showDialog, which reloads the goods and runs initPrinter; that
 * either opens the pack dialog or an alert offering to continue, cancel or open printer settings.
 * Confirming the pack dialog calls rqPack, and the server reply becomes ItemGoodsPack,
 * ItemPackTeam and ItemCompPack objects that also update the teams and goods in place. Printer
 * flags, bit masks and lists are fields shared across these steps, so the steps depend on this
 * order.
 */
package com.seldevan.mer.team;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.seldevan.common.R;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.cons.ShopMode;
import com.seldevan.mer.shop.time.BeanCourTime;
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;

import org.json.JSONObject;

final class DialogPack
{
	/**
	 * Created on the first showDialogPack and dropped by resetDialog; every later show reuses its
	 * dialogs and adapters.
	 */
	private static DialogPack _dialog;
	private Context _context;
	private AlertDialog _dialogPack;
	private AlertDialog _dialogConfirm;
	private LayoutInflater _inflater;
	private BaseAdapter _adapter;
	private BaseAdapter _adapterGoodsPackRs;
	/**
	 * Created once in initDialog and refilled in place, so the adapter bound to it in initDialog
	 * stays valid across shows.
	 */
	private List<BeanItemGoods> _listGoods;
	private List<BeanTeam> _listTeam;
	/**
	 * Results of the last successful pack request, shown by the confirm dialog and read by
	 * print(); it is null until initDialogConfirm first runs.
	 */
	private List<ItemGoodsPack> _listGoodsPackRs;
	private MainTabTeam _mainFg;
	private ActPrinter.EventPrinter _eventPrinter;
	
	private Printer _printerLabel;
	private BeanPrintLog _logLabel;
	private PrintFormat _formatLabel;
	private Printer _printerKitchen;
	private BeanPrintLog _logKitchen;
	private PrintFormat _formatKitchen;
	private Printer _printerPart;
	private BeanPrintLog _logPart;
	private PrintFormat _formatPart;
	/**
	 * Reset in initPrinter, filled by failed connection callbacks, and OR-ed with _printerLack
	 * when the pack dialog is confirmed.
	 */
	private int _printerConnError = 0; // bits: 8 dispatch, 16 goods label, 64 part
	/**
	 * Set for each enabled content type whose getPrinterNew call returned null.
	 */
	private int _printerLack = 0; // bits: 8 dispatch, 16 goods label, 64 part
	private Resources _resources;
	private BeanCourTime _courTime;
	/**
	 * Number of connection callbacks still outstanding in connPrinter; the callback that finds it
	 * at 1 finishes the check.
	 */
	private int _printerNeedConnNum;
	private DBPrintLog _dbPrintLog;
	private ShopBean _shop = ShopBean.getIns();
	private BeanGoodsSum _goodsSum;
	/**
	 * True from each showing of the confirm dialog until its first confirm, so _needPrint is built
	 * from the checkboxes once per result and later confirms reprint with whatever bits remain.
	 */
	private boolean _isDialogConfirmFirstShow;
	/**
	 * Set from the print error dialog so the printer-update event reopens the confirm dialog.
	 */
	private boolean _showDialogConfirmAfterSetPrinter = false;
	
	private int _colorPos;
	private int _colorNeg;
	private int _colorAppStype;
	
	/**
	 * Content types to print for the current result; zeroed in showDialog, filled on the first
	 * confirm, and reduced by successful writes.
	 */
	private int _needPrint = 0;

	/**
	 * Caches context, inflater, resources and colours, then builds the pack dialog once; that
	 * dialog and its adapter are reused on every later show.
	 */
	private DialogPack(MainTabTeam mainFg)
	{
		_mainFg = mainFg;
		_context = mainFg.getContext();
		_inflater = LayoutInflater.from(_context);
		_resources = _context.getResources();
		
		_colorPos = _resources.getColor(R.color.blue_light);
		_colorNeg = _resources.getColor(R.color.black);
		_colorAppStype = _resources.getColor(com.vellerix.mer.R.color.app_style);
		
		initDialog(_context);
	}

	/**
	 * Only the first call uses mainFg to build the instance and its print log store; later calls
	 * ignore mainFg, so a different fragment only takes effect after resetDialog.
	 */
	static void showDialogPack(MainTabTeam mainFg, BeanGoodsSum goodsSum, BeanCourTime courTime,
			List<BeanTeam> listTeam)
	{
		if (_dialog == null)
		{
			_dialog = new DialogPack(mainFg);
			_dialog._dbPrintLog = new DBPrintLog(mainFg.getContext());
		}
		_dialog.showDialog(goodsSum, courTime, listTeam);
	}

	static void resetDialog()
	{
		_dialog = null;
	}

	/**
	 * The goods list is refilled and the team list and course time stored before initPrinter,
	 * because initPrinter may show the pack dialog at once and rqPack later reads these fields.
	 */
	private void showDialog(BeanGoodsSum goodsSum, BeanCourTime courTime, List<BeanTeam> listTeam)
	{
		_needPrint = 0;
		_listGoods.clear();
		_goodsSum = goodsSum;
		_listGoods.addAll(goodsSum.getList());
		_adapter.notifyDataSetChanged();
		_listTeam = listTeam;
		_courTime = courTime;
		
		initPrinter();
	}
	
	/**
	 * For each content bit enabled in AppContext.printCont it fetches that printer: a missing one
	 * sets a bit in _printerLack, an unconnected one is queued with the bits it serves. Missing
	 * printers win: if label is missing and dispatch is only unconnected, _printerLack is 16 and
	 * the no-printer alert appears without any connection attempt.
	 */
	private void initPrinter()
	{
		// Cleared so a recheck after the settings screen starts from no errors.
		_printerConnError = 0;
		_printerLack = 0;
		
		Map<Printer, Integer> mapUnConn = new HashMap<>();
		if (MyUtils.and(AppContext.printCont, PrintCont.BIT_GOODS_LABEL))
		{
			_printerLabel = PrintUtil.getInstance(_context).getPrinterNew(_context, PrintCont.BIT_GOODS_LABEL);
			if (_printerLabel == null)
			{
				_printerLack |= PrintCont.BIT_GOODS_LABEL;
			} else
			{
				_logLabel = new BeanPrintLog(_printerLabel);
				_formatLabel = PrintFormat.getInstance(_printerLabel);
				// Only the label format is initialised with its printer here.
				_formatLabel.initLabel(_printerLabel);
				if (!_printerLabel.isConn())
				{
					mapUnConn.put(_printerLabel, PrintCont.BIT_GOODS_LABEL);
				}
			}
		}

		if (MyUtils.and(AppContext.printCont, PrintCont.BIT_DISPATCH))
		{
			_printerKitchen = PrintUtil.getInstance(_context).getPrinterNew(_context, PrintCont.BIT_DISPATCH);
			if (_printerKitchen == null)
			{
				_printerLack |= PrintCont.BIT_DISPATCH;
			} else
			{
				_logKitchen = new BeanPrintLog(_printerKitchen);
				_formatKitchen = PrintFormat.getInstance(_printerKitchen);
				if (!_printerKitchen.isConn())
				{
					mapUnConn.put(_printerKitchen, PrintCont.BIT_DISPATCH);
				}
			}
		}

		if (MyUtils.and(AppContext.printCont, PrintCont.BIT_PART))
		{
			_printerPart = PrintUtil.getInstance(_context).getPrinterNew(_context, PrintCont.BIT_PART);
			if (_printerPart == null)
			{
				_printerLack |= PrintCont.BIT_PART;
			} else
			{
				_logPart = new BeanPrintLog(_printerPart);
				_formatPart = PrintFormat.getInstance(_printerPart);
				if (!_printerPart.isConn())
				{
					// When part and dispatch use the same printer object the map key is the same,
					// so this put replaces the dispatch entry with both bits; a failure then
					// reports 64 | 8 = 72 and names both contents.
					if (_printerPart == _printerKitchen) //share "dispatch"
					{
						mapUnConn.put(_printerPart, PrintCont.BIT_PART | PrintCont.BIT_DISPATCH);
					} else
					{
						mapUnConn.put(_printerPart, PrintCont.BIT_PART);
					}
				}
			}
		}

		// Connection is tried only when nothing is missing; an empty queue means every enabled
		// printer is already connected.
		if (_printerLack > 0)
		{
			showDialogNoPrinter(_printerLack);
		} else if (mapUnConn.isEmpty())
		{
			_dialogPack.show();
		} else
		{
			connPrinter(mapUnConn);
		}
	}
	
	/**
	 * Shows a progress dialog and calls conn on each queued printer; every callback posts a
	 * message, and each message either counts down or, when it is the last, closes the progress
	 * and shows the pack dialog or the error alert. Example with two printers where one fails: the
	 * first message lowers the count from 2 to 1, the second sees 1 and shows the error with the
	 * failed printer's bits.
	 */
	private void connPrinter(final Map<Printer, Integer> mapUnConn)
	{
		final CustomProgressDialog dialogProgress = new CustomProgressDialog(_context, com.vellerix.mer.R.string.asp_cpd_con);
		dialogProgress.show();
		
		// A Handler made without a Looper argument binds to the calling thread's Looper, so
		// connPrinter has to run on a thread that has one, such as the UI thread, and the
		// callbacks are handled there.
		final Handler mHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				// what 0 marks a failure; arg1 carries the content bits that printer was queued
				// with.
				if (msg.what == 0) // false
				{
					_printerConnError |= msg.arg1;
				}
				if (_printerNeedConnNum == 1)
				{
					dialogProgress.dismiss();
					if (_printerConnError == 0)
					{
						_dialogPack.show();
					}else
					{
						showDialogPrinterConnError(_printerConnError, false);
					}
				}else
				{
					_printerNeedConnNum --;
				}
			}
		};
		
		// The count is set to the number of queued printers before any conn call is made.
		_printerNeedConnNum = mapUnConn.size();
		for (final Printer printer : mapUnConn.keySet())
		{
			printer.conn(new CallbackConn()
			{
				@Override
				public void suc()
				{
					mHandler.sendEmptyMessage(1);
				}
					
				@Override
				public void fail()
				{
					// The failure message carries the queued bits of this printer so the error
					// text can name its contents.
					Message msg = mHandler.obtainMessage();
					msg.what = 0;
					msg.arg1 = mapUnConn.get(printer);
					mHandler.sendMessage(msg);
				}
			});
		}
	}
	
	/**
	 * Lists the missing content types before a shared message. Continue opens the pack dialog
	 * anyway, but _printerLack stays set, so confirming it later goes to the connection error
	 * alert instead of sending straight away.
	 */
	private void showDialogNoPrinter(int cont)
	{
		Resources mSources = _context.getResources();
		StringBuilder sbMsg = new StringBuilder(packContText(mSources, cont));
		sbMsg.append(mSources.getString(com.vellerix.mer.R.string.api_dm_conn_error));
		
		new AlertDialog.Builder(_context)
			.setTitle(com.vellerix.mer.R.string.dialog_alert)
			.setMessage(sbMsg)
			.setNegativeButton(com.vellerix.mer.R.string.cancel, null)
			.setNeutralButton(com.vellerix.mer.R.string.mteam_dbt_pack_continue, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					_dialogPack.show();
				}
			})
			.setPositiveButton(com.vellerix.mer.R.string.asp_d_set, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					gotoPrinter();
				}
			})
			.create()
			.show();
	}
	
	/**
	 * isFromPackDialog is true when the pack dialog was already confirmed, so Continue sends the
	 * request directly; otherwise Continue only opens the pack dialog.
	 */
	private void showDialogPrinterConnError(int cont, final boolean isFromPackDialog)
	{
		Resources mSources = _context.getResources();
		StringBuilder sbMsg = new StringBuilder(packContText(mSources, cont));
		sbMsg.append(mSources.getString(com.vellerix.mer.R.string.api_dm_conn_error));
		
		new AlertDialog.Builder(_context)
			.setTitle(com.vellerix.mer.R.string.dialog_alert)
			.setMessage(sbMsg)
			.setNegativeButton(com.vellerix.mer.R.string.cancel, null)
			.setNeutralButton(com.vellerix.mer.R.string.mteam_dbt_pack_continue, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					if (isFromPackDialog)
					{
						rqPack(_context);
					} else
					{
						_dialogPack.show();
					}
				}
			})
			.setPositiveButton(com.vellerix.mer.R.string.asp_d_set, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					gotoPrinter();
				}
			})
			.create()
			.show();
	}
	
	/**
	 * Registers an event that asks to be removed after one update, rerunning the full printer
	 * check on the shared instance when the printer screen reports a change, then opens that
	 * screen.
	 */
	private void gotoPrinter()
	{
		ActPrinter.registeEvent(new ActPrinter.EventPrinter()
		{
			@Override
			public void updatePrinter()
			{
				_dialog.initPrinter();
			}
			
			@Override
			public boolean unregisteAfterUpdate()
			{
				return true;
			}
		});
		_context.startActivity(new Intent(_context, ActPrinter.class));
	}
	
	/**
	 * Joins content names in a fixed order, dispatch, goods label, part, each of the first two
	 * followed by stop_sign. Without the part bit the last character, the trailing separator, is
	 * deleted: cont 8 | 16 gives dispatch, sign, label. cont 64 gives only the part name and cont
	 * 0 an empty builder.
	 */
	private StringBuilder packContText(Resources mSources, int cont)
	{
		StringBuilder sbMsg = new StringBuilder();
		String stopSign = mSources.getString(com.vellerix.mer.R.string.stop_sign);
		if (MyUtils.and(cont, PrintCont.BIT_DISPATCH))
		{
			sbMsg.append(mSources.getString(com.vellerix.mer.R.string.print_cont_dispatch)).append(stopSign);
		}
		if (MyUtils.and(cont, PrintCont.BIT_GOODS_LABEL))
		{
			sbMsg.append(mSources.getString(com.vellerix.mer.R.string.print_cont_goods_label)).append(stopSign);
		}
		if (MyUtils.and(cont, PrintCont.BIT_PART))
		{
			sbMsg.append(mSources.getString(com.vellerix.mer.R.string.print_cont_part));
		} else if (sbMsg.length() > 0)
		{
			sbMsg.deleteCharAt(sbMsg.length() - 1);
		}
		
		return sbMsg;
	}
	
	/**
	 * Inflates the pack layout, binds the goods adapter, wires the select-all and select-none
	 * buttons and builds the pack dialog. On confirm, any missing or failed printer bit shows the
	 * connection error alert with isFromPackDialog true, so the user can still send the request
	 * from there.
	 */
	@SuppressLint("InflateParams")
	private void initDialog(final Context context)
	{
		View v = LayoutInflater.from(context).inflate(com.vellerix.mer.R.layout.team_dialog_pack, null);
		ListView lv = (ListView) v.findViewById(com.vellerix.mer.R.id.tdp_lv);
		_listGoods = new ArrayList<>();
		_adapter = getAdapter(context, _listGoods);
		lv.setAdapter(_adapter);
		v.findViewById(com.vellerix.mer.R.id.tdp_bt_pack_all).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setCheckAll(true);
			}
		});
		v.findViewById(com.vellerix.mer.R.id.tdp_bt_pack_no).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setCheckAll(false);
			}
		});

		_dialogPack = new AlertDialog.Builder(context)
			.setTitle(com.vellerix.mer.R.string.mteam_dt_pack)
			.setView(v)
			.setNegativeButton(com.vellerix.mer.R.string.cancel, null)
			.setPositiveButton(com.vellerix.mer.R.string.confirm, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					int printerError = _printerConnError | _printerLack;
					if (printerError == 0)
					{
						rqPack(context);
					}else
					{
						showDialogPrinterConnError(printerError, true);
					}
				}
			})
			.create();
	}

	/**
	 * Changes only the model flags; the rows pick them up because getView reads each checkbox
	 * state from its goods.
	 */
	private void setCheckAll(boolean checked)
	{
		for (BeanItemGoods goods : _listGoods)
		{
			goods.setCheckedForPack(checked);
		}
		_adapter.notifyDataSetChanged();
	}

	/**
	 * Fills arrays sized for all goods with only the checked ones, using iPosi as the fill count,
	 * and posi keeps each pick's index in _listGoods so the reply can be matched back. Example:
	 * four goods with rows 1 and 3 checked give posi [1, 3, ...] and iPosi 2, and the arrays are
	 * trimmed to 2 before sending. Nothing is sent when no goods are checked.
	 */
	private void rqPack(final Context context)
	{
		long[] gids = new long[_listGoods.size()];
		boolean[] soldouts = new boolean[gids.length];
		final int[] posi = new int[gids.length];

		int i = 0, iPosi = 0;
		for (BeanItemGoods goods : _listGoods)
		{
			if (goods.isCheckedForPack())
			{
				// The gid string is parsed as a long, so a non-numeric gid throws
				// NumberFormatException here.
				gids[iPosi] = Long.parseLong(goods.getGid());
				soldouts[iPosi] = goods.isOfflineWhenPack();
				posi[iPosi++] = i;
			}
			i++;
		}

		if (iPosi != 0)
		{
			final int lengthPosi = iPosi;
			Map<String, Object> map = new HashMap<>();
			map.put("sid", _shop.getId());
			// The course time id is sent only when a course time was passed to showDialogPack.
			if (_courTime != null)
			{
				map.put("sctid", _courTime.getId());
			}
			map.put("gids", Arrays.copyOf(gids, iPosi));
			map.put("soldouts", Arrays.copyOf(soldouts, iPosi));
			map.put("editor", AppContext.uid);
			map.put("isSelf", _shop.getMode() == ShopMode.MODE_SELF);
			String url = MyProperUtil.getUrl(context, "team_pack");
			new DhNet(url, MyUtils.packPostData(map)).doPost(new NetTask(context)
			{
				@Override
				public void doInUI(Response response, Integer transfer)
				{
					// Only ok equal to 1 is handled; any other reply leaves goods and teams
					// unchanged and shows nothing.
					if (BbgJSONUtil.getInt(response.jSON(), "ok", 0) == 1)
					{
						JSONObject jo = BbgJSONUtil.getJSONObject(response.jSON(), "data");
						
						// Runs clearNew on each team's pack-tab goods before the ItemGoodsPack
						// constructors move the new amounts into the teams.
						clearNewTeamPack();
						
						List<ItemGoodsPack> listGoodsPackRs = new ArrayList<>(lengthPosi);
						for (int j = 0; j < lengthPosi; j++)
						{
							// posi maps each picked entry back to its row in _listGoods;
							// moveToPack gets the same indices afterwards, so the rows are read
							// before being moved.
							BeanItemGoods goods = _listGoods.get(posi[j]);
							JSONObject joGoods = BbgJSONUtil.getJSONObject(jo, goods.getGid());
							// Goods without an entry in the reply are left out of the result list,
							// yet their indices still reach moveToPack.
							if (joGoods != null) //may be null
							{
								listGoodsPackRs.add(new ItemGoodsPack(goods, joGoods));
								if (goods.isOfflineWhenPack() && goods.getSource() != null)
								{
									// Once the server returns an entry for it, goods marked to go
									// offline get stock -2 set on their source.
									goods.getSource().setStock(-2);
								}
							}
						}
						_mainFg.moveToPack(Arrays.copyOf(posi, lengthPosi));
						showDialogConfirm(context, listGoodsPackRs);
					}
				}
				
				private void clearNewTeamPack()
				{
					Iterator<BeanTeam> itr = _listTeam.iterator();
					while (itr.hasNext())
					{
						itr.next().getGoods(MainTabTeam.TAB_POSI_PACK).clearNew();
					}
				}
			});
		}
	}

	/**
	 * Row views are reused through a ViewHolder stored in the view tag.
	 */
	private BaseAdapter getAdapter(final Context context, final List<BeanItemGoods> listGoods)
	{
		return new BaseAdapter()
		{
			class ViewHolder
			{
				CheckBox cbName;
				CheckBox cbOffline;
			}
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				final BeanItemGoods goods = listGoods.get(position);
				ViewHolder holder;
				if (convertView == null)
				{
					holder = new ViewHolder();
					convertView = LayoutInflater.from(context).inflate(com.vellerix.mer.R.layout.team_item_goods_pack, null);
					holder.cbName = (CheckBox) convertView.findViewById(com.vellerix.mer.R.id.tigp_cb_name);
					holder.cbOffline = (CheckBox) convertView.findViewById(com.vellerix.mer.R.id.tigp_cb_offline);
					convertView.setTag(holder);
				} else
				{
					holder = (ViewHolder) convertView.getTag();
				}
				
				holder.cbName.setText(goods.getName());
				holder.cbName.setChecked(goods.isCheckedForPack());
				// The old listener is removed first so setChecked on a recycled row does not write
				// this goods' state into the goods the row showed before.
				holder.cbOffline.setOnCheckedChangeListener(null);
				holder.cbOffline.setChecked(goods.isOfflineWhenPack());

				holder.cbName.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// The CheckBox has already toggled itself, so flipping the model flag
						// keeps both in step.
						goods.setCheckedForPack(!goods.isCheckedForPack());
					}
				});
				
				holder.cbOffline.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
					{
						goods.setOfflineWhenPack(isChecked);
					}
				});
				
				return convertView;
			}

			@Override
			public long getItemId(int position)
			{
				return position;
			}

			@Override
			public Object getItem(int position)
			{
				return listGoods.get(position);
			}

			@Override
			public int getCount()
			{
				return listGoods.size();
			}
		};
	}

	/**
	 * The first-show flag is reset on every showing so each new result builds its own print mask
	 * on the first confirm.
	 */
	private void showDialogConfirm(Context context, List<ItemGoodsPack> listGoodsPackRs)
	{
		if (_dialogConfirm == null)
		{
			initDialogConfirm(context);
		}
		
		_isDialogConfirmFirstShow = true;
		_dialogConfirm.show();
		
		_listGoodsPackRs.clear();
		_listGoodsPackRs.addAll(listGoodsPackRs);
		_adapterGoodsPackRs.notifyDataSetChanged();
	}

	/**
	 * Top-level checkboxes start from the global print config. Label and kitchen clicks redraw the
	 * rows because each row checkbox shows its own flag ANDed with these. The dialog cannot be
	 * cancelled, so only the confirm button closes it.
	 */
	private void initDialogConfirm(final Context context)
	{
		_listGoodsPackRs = new ArrayList<>();
		View v = LayoutInflater.from(context).inflate(com.vellerix.mer.R.layout.team_dialog_pack_confirm, null);
		final CheckBox cbLabel = (CheckBox) v.findViewById(com.vellerix.mer.R.id.tdpc_cb_label);
		final CheckBox cbKitchen = (CheckBox) v.findViewById(com.vellerix.mer.R.id.tdpc_cb_kitchen);
		final CheckBox cbPart = (CheckBox) v.findViewById(com.vellerix.mer.R.id.tdpc_cb_part);
		
		cbLabel.setChecked(MyUtils.and(AppContext.printCont, PrintCont.BIT_GOODS_LABEL));
		cbKitchen.setChecked(MyUtils.and(AppContext.printCont, PrintCont.BIT_DISPATCH));
		cbPart.setChecked(MyUtils.and(AppContext.printCont, PrintCont.BIT_PART));
		
		_adapterGoodsPackRs = getAdapterGoodsPackRs(context, cbLabel, cbKitchen);
		ListView lv = (ListView) v.findViewById(com.vellerix.mer.R.id.tdpc_lv);
		lv.setAdapter(_adapterGoodsPackRs);
		
		cbLabel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				_adapterGoodsPackRs.notifyDataSetChanged();
			}
		});
		
		cbKitchen.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				_adapterGoodsPackRs.notifyDataSetChanged();
			}
		});
		
		_dialogConfirm = new AlertDialog.Builder(context).setTitle(com.vellerix.mer.R.string.mteam_dt_pack_rs).setView(v).setPositiveButton(com.vellerix.mer.R.string.confirm, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// _needPrint is zeroed only in showDialog, so the bits set here are cleared
					// only by successful writes until the next showDialog.
					if (_isDialogConfirmFirstShow)
					{
						_isDialogConfirmFirstShow = false;
						if (cbLabel.isChecked())
						{
							_needPrint |= PrintCont.BIT_GOODS_LABEL;
						}
						if (cbKitchen.isChecked())
						{
							_needPrint |= PrintCont.BIT_DISPATCH;
						}
						if (cbPart.isChecked())
						{
							_needPrint |= PrintCont.BIT_PART;
						}
					}
					print();
				}
			})
			.create();

		_dialogConfirm.setCanceledOnTouchOutside(false);
		_dialogConfirm.setCancelable(false);
	}

	/**
	 * For each bit set in _needPrint whose printer exists, formats the whole result list and sends
	 * it. Label and dispatch data are skipped when their formatter returns null.
	 */
	private void print()
	{
		if (MyUtils.and(_needPrint, PrintCont.BIT_GOODS_LABEL) && _printerLabel != null)
		{
			String data = _formatLabel.formatLabelTeam(_listGoodsPackRs);
			if (data != null)
			{
				print(_printerLabel, data, _formatLabel, _logLabel);
			}
		}

		if (MyUtils.and(_needPrint, PrintCont.BIT_DISPATCH) && _printerKitchen != null)
		{
			String data = _formatKitchen.formatKitchenTeam(_listGoodsPackRs);
			if (data != null)
			{
				print(_printerKitchen, data, _formatKitchen, _logKitchen);
			}
		}

		if (MyUtils.and(_needPrint, PrintCont.BIT_PART) && _printerPart != null)
		{
			String data = _formatPart.formatPartTeam(_listGoodsPackRs);
			print(_printerPart, data, _formatPart, _logPart);
		}
	}
	
	/**
	 * Stores the content in the log, writes the formatted bytes, and inserts the log with its
	 * outcome into the print log store on both success and failure.
	 */
	private void print(Printer printer, String data, final PrintFormat format, final BeanPrintLog log)
	{
		log.setCont(data);
		printer.write(new BbgWriter(format.rsBytes(data))
		{
			@Override
			public void suc()
			{
				log.setStatus(true);
				_needPrint &= ~PrintCont.BIT_DISPATCH;
				_dbPrintLog.insert(log);
			}

			@Override
			public void fail()
			{
				log.setStatus(false);
				_dbPrintLog.insert(log);
			}
		});
	}

	/**
	 * Shows a print error with a settings button; choosing it sets
	 * _showDialogConfirmAfterSetPrinter and registers the printer event so the confirm dialog
	 * returns after the printer screen reports an update. Returns the dialog already shown.
	 */
	@SuppressWarnings("unused")
	private AlertDialog showDialogErrorWhenPrint(int resId)
	{
		StringBuilder sbMsg = new StringBuilder();
		sbMsg.append(_resources.getString(resId));
		sbMsg.append(_resources.getString(com.vellerix.mer.R.string.dm_printer_conn_error));

		AlertDialog dialogRs = new AlertDialog.Builder(_context).setTitle(com.vellerix.mer.R.string.dialog_alert).setMessage(sbMsg).setPositiveButton(com.vellerix.mer.R.string.asp_d_set,
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						_showDialogConfirmAfterSetPrinter = true;
						registerEventPrinter();
						_context.startActivity(new Intent(_context, ActPrinter.class));
					}
				}).setNegativeButton(com.vellerix.mer.R.string.dbt_not_print, null).create();
		dialogRs.show();
		return dialogRs;
	}

	/**
	 * Each row shows one packed goods: total and change, its comps, a per-team list, and label and
	 * kitchen checkboxes. A row checkbox is checked only when both the top-level box and the item
	 * flag are; checking a row while the top-level box is off turns that box on and redraws every
	 * row.
	 */
	private BaseAdapter getAdapterGoodsPackRs(final Context context, final CheckBox cbLabelParent, final CheckBox cbKitchenParent)
	{
		return new BaseAdapter()
		{
			class ViewHolder
			{
				TextView tvName;
				TextView tvAmount;
				TextView tvAmountNew;
				ListView lvComp;
				
				ListView lvTeam;
				
				View vLabel;
				RadioButton rbAll;
				RadioButton rbRemark;
				
				CheckBox cbLabel;
				CheckBox cbKitchen;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				final ViewHolder holder;
				if (convertView == null)
				{
					convertView = _inflater.inflate(com.vellerix.mer.R.layout.team_item_pack_rs_goods, null);
					holder = new ViewHolder();
					holder.tvName = (TextView) convertView.findViewById(com.vellerix.mer.R.id.iotg_tv_name);
					holder.tvAmount = (TextView) convertView.findViewById(com.vellerix.mer.R.id.iotg_tv_amount);
					holder.tvAmountNew = (TextView) convertView.findViewById(com.vellerix.mer.R.id.iotg_tv_change);
					holder.lvComp = (ListView) convertView.findViewById(com.vellerix.mer.R.id.iotg_lv);
					
					holder.lvTeam = (ListView) convertView.findViewById(com.vellerix.mer.R.id.tiprg_lv_team);

					
					holder.vLabel = convertView.findViewById(com.vellerix.mer.R.id.tiprg_rg);
					holder.rbAll = (RadioButton) convertView.findViewById(com.vellerix.mer.R.id.tiprg_rb_all);
					holder.rbRemark = (RadioButton) convertView.findViewById(com.vellerix.mer.R.id.tiprg_rb_remark);
					holder.cbLabel = (CheckBox) convertView.findViewById(com.vellerix.mer.R.id.tiprg_cb_label);
					holder.cbKitchen = (CheckBox) convertView.findViewById(com.vellerix.mer.R.id.tiprg_cb_kitchen);

					holder.tvName.setTextColor(_colorAppStype);
					holder.tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
					
					holder.tvAmount.setTextColor(_colorAppStype);
					holder.tvAmount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
					convertView.setTag(holder);
				} else
				{
					holder = (ViewHolder) convertView.getTag();
				}
				
				final ItemGoodsPack item = _listGoodsPackRs.get(position);
				BeanItemGoods source = item.source;
				// Amounts come from the cloned source, so later changes to the live goods do not
				// change this row.
				holder.tvAmount.setText(Integer.toString(source.getAmount()));
				Util.showAndOrSub(holder.tvAmountNew, source.getAmountNew(), _colorPos, _colorNeg);
				// A single comp is folded into the name and the comp list is cleared; several
				// comps get their own list.
				if (source.getListComp().size() == 1)
				{
					holder.tvName.setText(Util.getGoodsNameWithComp0(source.getName(), source.getListComp()));
					holder.lvComp.setAdapter(null);
				} else
				{
					holder.tvName.setText(source.getName());
					holder.lvComp.setAdapter(new AdapterOrderTeamComp(context, source.getListComp()));
				}

				holder.lvTeam.setAdapter(getAdapterGoodsPackTeam(context, item.listTeam));

				holder.cbLabel.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Visibility follows the checkbox, which has already toggled by the time
						// onClick runs.
						notifyLabelVisible(holder, item);
						item.printLabel = holder.cbLabel.isChecked();
						if (holder.cbLabel.isChecked() && !cbLabelParent.isChecked())
						{
							cbLabelParent.setChecked(true);
							notifyDataSetChanged();
						}
					}
				});
				// setChecked does not fire the click listener, so refreshing the row from the
				// model cannot loop back into it.
				holder.cbLabel.setChecked(cbLabelParent.isChecked() && item.printLabel);
				notifyLabelVisible(holder, item);
				if (item.labelAll)
				{
					holder.rbAll.setChecked(true);
				}else
				{
					holder.rbRemark.setChecked(true);
				}
				
				holder.cbKitchen.setChecked(cbKitchenParent.isChecked() && item.printKitchen);
				holder.cbKitchen.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						item.printKitchen = holder.cbKitchen.isChecked();
						if (holder.cbKitchen.isChecked() && !cbKitchenParent.isChecked())
						{
							cbKitchenParent.setChecked(true);
							notifyDataSetChanged();
						}
					}
				});
				
				return convertView;
			}
			
			// The label options group is shown only while the row's label checkbox is checked.
			private void notifyLabelVisible(ViewHolder holder, ItemGoodsPack item)
			{
				if (holder.cbLabel.isChecked())
				{
					holder.vLabel.setVisibility(View.VISIBLE);
				}else
				{
					holder.vLabel.setVisibility(View.GONE);
				}
			}

			@Override
			public long getItemId(int position)
			{
				return position;
			}

			@Override
			public Object getItem(int position)
			{
				return _listGoodsPackRs.get(position);
			}

			@Override
			public int getCount()
			{
				return _listGoodsPackRs.size();
			}
		};
	}

	/**
	 * Lists each team's share of one packed goods with its amount and comps.
	 */
	private BaseAdapter getAdapterGoodsPackTeam(final Context context, final List<ItemPackTeam> listGoodsPackTeam)
	{
		return new BaseAdapter()
		{
			class ViewHolder
			{
				TextView tvName;
				TextView tvAmount;
				ListView lv;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				ViewHolder holder;
				if (convertView == null)
				{
					convertView = _inflater.inflate(com.vellerix.mer.R.layout.team_item_goods, null);
					holder = new ViewHolder();
					holder.lv = (ListView) convertView.findViewById(com.vellerix.mer.R.id.iotg_lv);
					holder.tvName = (TextView) convertView.findViewById(com.vellerix.mer.R.id.iotg_tv_name);
					holder.tvAmount = (TextView) convertView.findViewById(com.vellerix.mer.R.id.iotg_tv_amount);
					
					holder.tvName.setTextColor(_colorAppStype);
					holder.tvAmount.setTextColor(_colorAppStype);
					holder.tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
					
					convertView.setTag(holder);
				} else
				{
					holder = (ViewHolder) convertView.getTag();
				}

				ItemPackTeam team = listGoodsPackTeam.get(position);
				holder.tvAmount.setText(Integer.toString(team.amount));
				holder.tvName.setText(team.team.getName());
				// A single comp with an empty string means no real comps, so the comp list is
				// cleared.
				if (team.listComp.size() == 1 && team.listComp.get(0).getComp().length() == 0)
				{
					holder.lv.setAdapter(null);
				} else
				{
					holder.lv.setAdapter(new AdapterOrderTeamComp(context, team.listComp));
				}
				return convertView;
			}

			@Override
			public long getItemId(int position)
			{
				return position;
			}

			@Override
			public Object getItem(int position)
			{
				return listGoodsPackTeam.get(position);
			}

			@Override
			public int getCount()
			{
				return listGoodsPackTeam.size();
			}
		};
	}
	
	/**
	 * One goods' pack result, built from the reply object keyed by team id. The constructor also
	 * changes state outside itself: each team gets moveToPack and the goods gets combinePack.
	 */
	final class ItemGoodsPack
	{
		private BeanItemGoods source;
		/**
		 * printLabel starts true; labelAll and printKitchen come from bits 512 and 1024 of the
		 * source tag and stay false when there is no source.
		 */
		private boolean printLabel = true;
		private boolean labelAll;
		private boolean printKitchen;

		private List<ItemPackTeam> listTeam;

		private ItemGoodsPack(BeanItemGoods goodsInListNew, JSONObject jo)
		{
			if (goodsInListNew.getSource() != null)
			{
				int goodsTag = goodsInListNew.getSource().getTag();
				labelAll = MyUtils.and(goodsTag, 512);
				printKitchen = MyUtils.and(goodsTag, 1024);
			}

			// Example: a reply with team 5 amount 2 and team 7 amount 3 yields two ItemPackTeam
			// entries, amountAll 5, and their comps merged into listComp.
			listTeam = new ArrayList<>(jo.length());
			List<BeanItemGoods.ItemComp> listComp = new ArrayList<>();
			int amountAll = 0;
			Iterator<String> iteratorTeam = jo.keys();
			while (iteratorTeam.hasNext())
			{
				String key = iteratorTeam.next();
				BeanTeam team = getTeam(Long.parseLong(key));
				ItemPackTeam teamPack = new ItemPackTeam(team, BbgJSONUtil.getJSONObject(jo, key));
				listTeam.add(teamPack);
				amountAll += teamPack.amount;
				team.moveToPack(goodsInListNew, teamPack.amount, teamPack.listComp);
				combineComp(listComp, teamPack.listComp);
			}
			// The clone is taken before combinePack changes goodsInListNew, and its comps are
			// replaced by this pack's merged comps.
			this.source = goodsInListNew.clone();
			this.source.getListComp().clear();
			this.source.getListComp().addAll(listComp);
			goodsInListNew.combinePack(amountAll, listComp);
		}
		
		/**
		 * Merges by comp string: a match adds the child's amount, an unmatched child is added as a
		 * clone so the team's list stays separate. Example: main [a:2] with child [a:1, b:4]
		 * becomes [a:3, b:4]. The inner loop does not stop at the first match, so every equal
		 * entry in main is combined.
		 */
		private void combineComp(List<BeanItemGoods.ItemComp> listCompMain, List<ItemCompPack> listCompChild)
		{
			for (BeanItemGoods.ItemComp compChild : listCompChild)
			{
				String comp = compChild.getComp();
				boolean unExist = true;
				for (BeanItemGoods.ItemComp compMain : listCompMain)
				{
					if (compMain.getComp().equals(comp))
					{
						unExist = false;
						compMain.combine(compChild.getAmount());
					}
				}
				
				if (unExist)
				{
					listCompMain.add(compChild.clone());
				}
			}
		}

		/**
		 * Linear search by id; an unknown id gives a new BeanTeam with id 0 that is not in
		 * _listTeam.
		 */
		private BeanTeam getTeam(long teamId)
		{
			for (BeanTeam team : _listTeam)
			{
				if (team.getId().longValue() == teamId)
				{
					return team;
				}
			}
			return new BeanTeam(0L);
		}

		public boolean isPrintLabel()
		{
			return printLabel;
		}

		public boolean isLabelAll()
		{
			return labelAll;
		}
		
		public boolean isPrintKitchen()
		{
			return printKitchen;
		}

		public BeanItemGoods getSource()
		{
			return source;
		}

		public List<ItemPackTeam> getListTeam()
		{
			return listTeam;
		}
	}

	/**
	 * One team's share of a goods: "amount" defaults to 0, and "comps" is an object keyed by comp
	 * string.
	 */
	final class ItemPackTeam
	{
		private BeanTeam team;
		private int amount;

		private List<ItemCompPack> listComp;

		private ItemPackTeam(BeanTeam team, JSONObject jo)
		{
			this.team = team;
			
			listComp = new ArrayList<>(jo.length());
			amount = BbgJSONUtil.getInt(jo, "amount", 0);
			JSONObject joComp = BbgJSONUtil.getJSONObject(jo, "comps");
			Iterator<String> iterator = joComp.keys();
			while (iterator.hasNext())
			{
				String comp = iterator.next();
				listComp.add(new ItemCompPack(comp, BbgJSONUtil.getJSONObject(joComp, comp)));
			}
		}

		public BeanTeam getTeam()
		{
			return team;
		}

		public int getAmount()
		{
			return amount;
		}

		public List<ItemCompPack> getListComp()
		{
			return listComp;
		}
	}

	/**
	 * A comp amount from the reply plus its raw "addrs" object, kept as given.
	 */
	final class ItemCompPack extends BeanItemGoods.ItemComp
	{
		private JSONObject joAddr;

		ItemCompPack(String comp, JSONObject joComp)
		{
			super(comp, BbgJSONUtil.getInt(joComp, "amount", 0));
			this.joAddr = BbgJSONUtil.getJSONObject(joComp, "addrs");
		}
		
		public JSONObject getJoAddr()
		{
			return joAddr;
		}
	}
	
	/**
	 * Creates and registers the listener only while _eventPrinter is null; on update it reruns the
	 * printer check and reopens the confirm dialog if that was requested.
	 */
	private void registerEventPrinter()
	{
		Log.i("DialogPack", "updatePrinter-670");
		if (_eventPrinter == null)
		{
			Log.i("DialogPack", "updatePrinter-672");
			_eventPrinter = new ActPrinter.EventPrinter()
			{
				@Override
				public void updatePrinter()
				{
					Log.i("DialogPack", "updatePrinter");
					initPrinter();
					if (_showDialogConfirmAfterSetPrinter)
					{
						_dialogConfirm.show();
						_showDialogConfirmAfterSetPrinter = false;
					}
				}
				
				@Override
				public boolean unregisteAfterUpdate()
				{
					return true;
				}
			};
			ActPrinter.registeEvent(_eventPrinter);
		}
	}
}
