/*
 * Drives the inspection report section of the goods editor: a day label that previews the report
 * on tap and offers modify or delete on long tap, and an add or update button. Reports are set
 * either straight through GoodsInspectionDialog, when the goods, factory and shop type allow it,
 * or locally by picking a file and a start date. A local file and date stay pending in _file and
 * _cldNew until the host activity calls packRqMap, reads getFile and passes the reply to rqSuc.
 * showDetail and setFactory feed the shared goods, factory module, factory and factory goods state
 * that most paths read, so they must run before the buttons are used, and the host must forward
 * onActivityResult here.
 */
package com.seldevan.ws.basic.goods;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.NetBbg;
import com.seldevan.common.util.PermissionsBbg;
import com.seldevan.common.widget.DialogProgressBbg;
import com.seldevan.cons.ShopType;
import com.seldevan.supply.buy.BeanSupplier;
import com.seldevan.supply.buy.BeanSupplyGoodsWsBasic;
import com.vellerix.mer.R;
import com.vellerix.mer.app.ISupplier;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

final class ModuleInspection{
	/**
	 * Request code for the file picker opened from the local modify dialog; onActivityResult uses
	 * it to tell that pick apart from the add picker, which uses R.id.sga_tv_add_inpection.
	 */
	private static final int REQUEST_CODE_LOCAL_MODIFY = R.id.sdai_et_time;
	private ActSupplyBasicGoods _act;
	/**
	 * Upload dialog used whenever a report is set directly rather than through the pending local
	 * file.
	 */
	private final GoodsInspectionDialog _inspectionDialog;
	private TextView tvAddInspection,tvInspection;
	
	ModuleInspection(ActSupplyBasicGoods act){
		_act=act;
		_inspectionDialog=new GoodsInspectionDialog(act);
		tvAddInspection=(TextView)act.findViewById(R.id.sga_tv_add_inpection);
		tvAddInspection.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				clickAddPdf();
			}
		});
		tvInspection=(TextView)act.findViewById(R.id.sga_tv_inspection);
		tvInspection.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the day label previews the current report only when one exists, meaning
				// its day is above zero; the one-element arrays act as out parameters filled by
				// resolveGoodsSetCerParams.
				IGoodsCer goodsCer = getCurrentGoodsCer();
				if (goodsCer != null && goodsCer.getCerDay() > 0) {
					long[] outId = new long[1];
					byte[] outSt = new byte[1];
					GoodsInspectionDialog.resolveGoodsSetCerParams(
							_goods, _factory, _factoryGoods, outId, outSt);
					IGoodsCer target = goodsCer;
					InspectionCerPreview.loadAndPreview(_act, _act.getWpp(),
							outId[0], outSt[0],
							(byte) 0,
							goodsCer.getCerDay(), goodsCer.getCer(),
							new InspectionCerPreview.CerConsumer() {
						@Override
						public void onCer(String cerFile) {
							// Stores the file name the preview produced back on the same goods or
							// factory goods that was previewed.
							target.setCer(cerFile);
						}
					});
				}
			}
		});
		tvInspection.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				IGoodsCer goodsCer = getCurrentGoodsCer();
				// The long tap is always consumed, even when there is no report to act on, so no
				// normal click follows it.
				if (goodsCer == null || goodsCer.getCerDay() <= 0) {
					return true;
				}
				showDialogInspectionOpt(goodsCer);
				return true;
			}
		});
		
	}
	
	/**
	 * Binds the goods and factory module that later calls read; clickAddPdf and
	 * shouldUploadCerOnAdd use _mf without a null check, so this must run before the add button is
	 * tapped.
	 */
	void showDetail(SupplyGoodsDO goods,ModuleFactory mf){
		_goods=goods;
		_mf=mf;
		int day = goods.getCerDay();
		if (day > 0){
			tvInspection.setText(MyUtils.getDayFull(day));
		}
		refreshAddBtnText();
	}
	private SupplyGoodsDO _goods;
	
	private ModuleFactory _mf;
	/*
	 * Set the factory. If the factory goods have an inspection report,
	 * display its day; update the add button state.
	 */
	final void setFactory(BeanSupplier factory,BeanSupplyGoodsWsBasic factoryGoods){
		_factory=factory;
		_factoryGoods=factoryGoods;
		if (factoryGoods != null && factoryGoods.getCerDay() > 0) {
			tvInspection.setText(MyUtils.getDayFull(factoryGoods.getCerDay()));
		} else {
			tvInspection.setText("");
		}
		refreshAddBtnText();

	}
	/*
	 * Apply the inspection report day taken from the factory to the factory goods
	 * and the goods, and refresh the display.
	 */
	void applyCerDayFromFactory(int cerDay) {
		if (_factoryGoods != null) {
			_factoryGoods.setCerDay(cerDay);
		}
		if (_goods != null) {
			_goods.setCerDay(cerDay);
		}
		if (cerDay > 0) {
			tvInspection.setText(MyUtils.getDayFull(cerDay));
		} else {
			tvInspection.setText("");
		}
		refreshAddBtnText();
	}
	/*
	 * Ask whether to fill in the inspection report now. On confirm the input dialog is opened;
	 * otherwise onDone runs directly.
	 */
	void promptFillCerFromFactory(final int localCerDay, final Runnable onDone) {
		// The dialog is not cancelable, so the only ways out are the two buttons: confirm opens
		// the fill-in dialog, while later runs onDone at once.
		new AlertDialog.Builder(_act)
				.setTitle(R.string.factory_fill_cer)
				.setMessage(R.string.factory_fill_cer)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						openFillCerDialog(localCerDay, onDone);
					}
				})
				.setNegativeButton(R.string.factory_fill_later, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (onDone != null) {
							onDone.run();
						}
					}
				})
				.setCancelable(false)
				.show();
	}

	/** Open the inspection report input dialog after confirming to fill in the inspection report. */
	private void openFillCerDialog(final int localCerDay, final Runnable onDone) {
		// Without goods there is nothing to attach a report to, so the caller's continuation runs
		// right away.
		if (_goods == null) {
			if (onDone != null) {
				onDone.run();
			}
			return;
		}
		long[] idArr = new long[1];
		byte[] stArr = new byte[1];
		GoodsInspectionDialog.resolveGoodsSetCerParams(_goods, _factory, _factoryGoods, idArr, stArr);

		// With a factory the report belongs to the factory goods, otherwise to the goods
		IGoodsCer cer = (_mf != null && _mf.hasFactory() && _factoryGoods != null)
				? _factoryGoods : _goods;
		GoodsInspectionDialog.Callback cb = new GoodsInspectionDialog.Callback() {
			@Override
			public void onSuccess(String cerFile, int cerDay) {
				// Here onDone runs only after a successful upload, once the new file and day have
				// been applied.
				onSetCerSuccess(cer, cerFile, cerDay);
				if (onDone != null) {
					onDone.run();
				}
			}
		};
		String goodsName = _goods.getName();
		// A positive localCerDay means a report already exists, so the modify form opens with the
		// chosen owner's current file; zero or below opens the add form.
		if (localCerDay > 0) {
			String currFile = cer != null ? cer.getCer() : null;
			_inspectionDialog.showModify(
					idArr[0], stArr[0], currFile, goodsName, cb, false);
		} else {
			_inspectionDialog.showAdd(
					idArr[0], stArr[0], goodsName, cb, false);
		}
	}

	/** Sync the add button text to the current data (with the report → update, without → add). */
	private void refreshAddBtnText() {
		// Update is shown whenever the factory goods or the goods has a positive day, following
		// getCurrentGoodsCer's preference.
		IGoodsCer g = getCurrentGoodsCer();
		boolean hasCer = g != null && g.getCerDay() > 0;
		tvAddInspection.setText(hasCer ? R.string.update : R.string.add1);
	}
	private void gotoActPdfSelect(){
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		// Any file type may be picked; the result comes back to onActivityResult with this
		// button's id as request code.
		intent.setType("*/*");
		intent.addCategory(Intent. CATEGORY_OPENABLE );
		_act.startActivityForResult(intent, R.id.sga_tv_add_inpection);
	}
	
	private boolean canOwnInspection() {
		// Central kitchen chains, factories and workshops own reports themselves; every other shop
		// type returns false.
		switch (ShopBean.getIns().getType()) {
		case ShopType.TYPE_CENTRAL_KITCHEN_CHAIN:
		case ShopType.TYPE_FACTORY:
		case ShopType.TYPE_WORKSHOP:
			return true;
		default:
			return false;
		}
	}
	/*
	 * Whether adding a report goes through the upload dialog directly:
	 * with a factory, only when the goods' factory goods is the selected factory goods;
	 * without a factory, only when the shop type may own inspection reports.
	 */
	private boolean shouldUploadCerOnAdd() {
		if (_goods == null) {
			return false;
		}
		// For example, goods whose factory goods id is 7 while the selected factory goods id is 9
		// fall through to the local file path instead.
		if (_mf.hasFactory()) {
			return _goods.getFactoryGoods() != null && _factoryGoods != null
					&& _goods.getFactoryGoods().getId() == _factoryGoods.getId();
		}
		return canOwnInspection();
	}
	private void clickAddPdf() {
		if (shouldUploadCerOnAdd()) {
			long[] idArr = new long[1];
			byte[] stArr = new byte[1];
			GoodsInspectionDialog.resolveGoodsSetCerParams(
					_goods, _factory, _factoryGoods, idArr, stArr);
			// Mirrors shouldUploadCerOnAdd: with a factory the report goes on the selected factory
			// goods, which that check has just proved non-null.
			final IGoodsCer target = _mf.hasFactory() ? _factoryGoods : _goods;
			_inspectionDialog.showAdd(idArr[0], stArr[0],
					new GoodsInspectionDialog.Callback() {
						@Override
						public void onSuccess(String cerFile, int cerDay) {
							onSetCerSuccess(target, cerFile, cerDay);
						}
					});
		}else{
			// Otherwise a local file is picked first; without read storage permission a watcher is
			// registered so the picker opens once permission is granted, and refused() supplies
			// the message resource.
			if (PermissionsBbg.hasPerm(_act, Manifest.permission.READ_EXTERNAL_STORAGE))
				gotoActPdfSelect();
			else{
				PermissionsBbg.addWatcherPermission(
						Manifest.permission.READ_EXTERNAL_STORAGE,
						new PermissionsBbg.WatcherPermission() {

							@Override
							public int refused() {
								return com.seldevan.common.R.string.permission_upload_pic;
							}

							@Override
							public void granted() {
								gotoActPdfSelect();
							}
						});
			}
		}
	}
	void onActivityResult(int requestCode, int resultCode, Intent data){
		// Cancelled picks and empty results are dropped before any routing.
		if (data == null || resultCode != Activity.RESULT_OK) {
			return;
		}
		// GoodsInspectionDialog gets the first chance to consume the result; only results it does
		// not claim are handled below.
		if (GoodsInspectionDialog.onActivityResult(requestCode, resultCode, data)) {
			return;
		}
		if (requestCode == REQUEST_CODE_LOCAL_MODIFY) {
			_file = data.getData();
			// If the local modify dialog is still showing, only its file label is refreshed;
			// otherwise a new modify dialog opens for the current report with the picked file
			// preselected.
			if (_dgModifyLocal != null && _dgModifyLocal.isShowing()) {
				((TextView) _dgModifyLocal.findViewById(R.id.sdai_tv_file))
						.setText(MyUtils.getFileNameFromUri(_act, _file));
			} else {
				showDialogInspectionModifyLocal(getCurrentGoodsCer());
			}
		} else {
			// Any other unclaimed request code, including the add picker's, opens the local add
			// dialog for the picked file.
			showDialogInspectionLocal(data.getData());
		}
	}
	
	/*
	 * The file is only stored when non-empty, or when the report is being cleared (cerDay<=0).
	 */
	private void applyCerChange(IGoodsCer target, String cerFile, int cerDay) {
		// A null file name is never stored, and an empty one only when clearing: a delete passing
		// "" and 0 blanks the file, while "" with day 30 keeps the old file and only updates the
		// day.
		if (target != null) {
			if (cerFile != null && (cerFile.length() > 0 || cerDay <= 0)) {
				target.setCer(cerFile);
			}
			target.setCerDay(cerDay);
		}
		if (_goods != null) {
			// The goods always mirrors the day, even when target is the factory goods, and is then
			// handed to LogicGoodsWsBasic.
			_goods.setCerDay(cerDay);
			LogicGoodsWsBasic.getIns().notifySetGoods(_goods);
		}
	}

	private void onSetCerSuccess(IGoodsCer target, String cerFile, int cerDay) {
		applyCerChange(target, cerFile, cerDay);
		tvInspection.setText(MyUtils.getDayFull(cerDay));
		refreshAddBtnText();
		// A direct upload supersedes any pending local file, so packRqMap no longer sends a day
		// for it.
		_file = null;
	}

	/**
	 * Start date accepted in either local dialog's date picker and read by packRqMap and rqSuc;
	 * null until a valid date is picked, and reset on cancel or modify.
	 */
	private Calendar _cldNew;
	private void showDialogInspectionLocal(Uri file) {
		String fileName = MyUtils.getFileNameFromUri(_act, file);
		_file=file;
		LayoutInflater inflater=LayoutInflater.from(_act);
		View v = inflater.inflate(R.layout.supply_d_add_inspection, null);
		((TextView)v.findViewById(R.id.sdai_tv_file)).setText(fileName);
		final EditText etTime=(EditText)v.findViewById(R.id.sdai_et_time);
		etTime.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The picker opens at the last accepted date; working on a clone means a rejected
				// pick leaves _cldNew unchanged.
				Calendar cld = _cldNew == null ? Calendar.getInstance()
						: (Calendar) _cldNew.clone();
				DatePickerDialog dpd = new DatePickerDialog(_act,
						new DatePickerDialog.OnDateSetListener() {
							@Override
							public void onDateSet(DatePicker view,
									int year, int monthOfYear,
									int dayOfMonth) {
								long cTime = System.currentTimeMillis();
								// Two checks on the picked start date: one year after it must not
								// be in the past, and the date itself must not be in the future. A
								// date thirteen months ago fails the first check, tomorrow fails
								// the second, and a month ago passes.
								cld.set(year + 1, monthOfYear, dayOfMonth);
								if (cld.getTimeInMillis() < cTime) {
									Toast.makeText(
											_act,
											R.string.certificate_t_expired,
											Toast.LENGTH_SHORT).show();
								} else {
									// Restores the picked year so the stored calendar holds the
									// start date itself.
									cld.set(Calendar.YEAR, year);
									if (cld.getTimeInMillis() > cTime) {
										Toast.makeText(
												_act,
												R.string.certificate_t_begin_error,
												Toast.LENGTH_SHORT)
												.show();
									} else {
										etTime.setText(MyUtils.getDayText(
												year, monthOfYear,
												dayOfMonth));
										_cldNew = cld;
									}
								}
							}
						}, cld.get(Calendar.YEAR), cld
								.get(Calendar.MONTH), cld
								.get(Calendar.DAY_OF_MONTH));
				dpd.show();
			}
		});
		// The positive button gets a null listener here and its real handler after show(), because
		// getButton returns null before the dialog is shown and a View listener keeps the dialog
		// open when validation fails.
		final AlertDialog dg = new AlertDialog.Builder(_act)
		.setTitle(R.string.supply_dt_add_inspection)
		.setView(v)
		.setPositiveButton(R.string.confirm, null)
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancel drops the pending file and date so packRqMap sends nothing.
				_file = null;
				_cldNew = null;
			}
		})
		.create();
		dg.show();
		dg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final String time=etTime.getText().toString().trim();
				if (time.length()==0){
					MyUtils.showToastNull(_act, R.string.inspection_report_time);
				}else{
					// Confirm only updates the label; the report is saved later through packRqMap
					// and rqSuc, with _file and _cldNew left pending.
					tvInspection.setText(time);
					refreshAddBtnText();
					dg.dismiss();
				}
			}
		});
	}
	/**
	 * Set by packRqMap when a pending day was put in the request, so rqSuc applies the reply only
	 * for that request.
	 */
	private boolean _hasChanged;
	/*
	 * Returns true when the request has to be stopped because no factory is set.
	 */
	boolean packRqMap(Map<String,Object> rqMap){
		// With no pending file the request is left untouched. A pending file needs an owner,
		// either the shop itself for owning shop types or a selected factory; with neither, a
		// toast is shown and true stops the request.
		if (_file!=null){
			if (canOwnInspection() || _factory != null) {
				rqMap.put("cerDay", MyUtils.getDay(_cldNew));
				_hasChanged = true;
			}else{
				MyUtils.showToastNull(_act, R.string.factory);
				return true;
			}
		}
		return false;
	}
	Uri getFile(){
		return _file;
		
	}
	void rqSuc(SupplyGoodsDO goods,JSONObject jo){
		if (_hasChanged){
			// The reply goes to the returned goods' factory goods when it has one, else to the
			// goods; the file name comes from the reply's file field and the day from the locally
			// picked date.
			IGoodsCer target = (goods.getFactoryGoods() != null)
					? goods.getFactoryGoods() : goods;
			applyCerChange(target,
					BbgJSONUtil.getString(jo, "file"),
					MyUtils.getDay(_cldNew));
			_hasChanged=false;
		}
	}

	private BeanSupplyGoodsWsBasic _factoryGoods;
	private BeanSupplier _factory;
	private Uri _file;
	/**
	 * Local modify dialog last shown, kept so a returning file pick can update its label in place.
	 */
	private AlertDialog _dgModifyLocal;
	/*
	 * Prefers whichever of factory goods and goods has an inspection report;
	 * without a report, falls back to the factory goods, then the goods.
	 */
	private IGoodsCer getCurrentGoodsCer() {
		// For example, factory goods with day 0 and goods with day 30 give the goods; with both at
		// 0 the factory goods is returned when set.
		if (_factoryGoods != null && _factoryGoods.getCerDay() > 0) {
			return _factoryGoods;
		}
		if (_goods != null && _goods.getCerDay() > 0) {
			return _goods;
		}
		return _factoryGoods != null ? _factoryGoods : _goods;
	}

	private void showDialogInspectionOpt(final IGoodsCer goodsCer) {
		new AlertDialog.Builder(_act)
		.setNegativeButton(com.seldevan.common.R.string.del, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				showDialogDelInspection(goodsCer);
			}
		})
		.setPositiveButton(R.string.modify, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Modify starts from a clean state, dropping any pending local file and date.
				_file = null;
				_cldNew = null;
				// GoodsInspectionDialog decides from the goods and shop type whether to go through
				// the upload dialog; otherwise the local modify dialog is used.
				if (GoodsInspectionDialog.shouldCallSetCer(_goods, ShopBean.getIns().getType())) {
					long[] idArr = new long[1];
					byte[] stArr = new byte[1];
					GoodsInspectionDialog.resolveGoodsSetCerParams(
							_goods, _factory, _factoryGoods, idArr, stArr);
					final IGoodsCer target = goodsCer;
					_inspectionDialog.showModify( idArr[0], stArr[0],
							goodsCer.getCer(), new GoodsInspectionDialog.Callback() {
								@Override
								public void onSuccess(String cerFile, int cerDay) {
									onSetCerSuccess(target, cerFile, cerDay);
								}
							});
				} else {
					showDialogInspectionModifyLocal(goodsCer);
				}
			}
		})
		.create().show();
	}

	private void showDialogDelInspection(final IGoodsCer goodsCer) {
		new AlertDialog.Builder(_act)
		.setTitle(R.string.dialog_alert)
		.setMessage(_act.getString(R.string.dm_del1)
				+ _act.getString(R.string.inspection_report)
				+ "?")
		.setNegativeButton(R.string.cancel, null)
		.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// resolveCerSidSt fills the shared holder with the owner id and type, and the type
				// is narrowed to byte for the request.
				if (resolveCerSidSt(sidStHolder)) {
					rqDelInspection(goodsCer, sidStHolder[0],
							(byte) sidStHolder[1]);
				}
			}
		})
		.create().show();
	}
	private final long[] sidStHolder = new long[2];
	/**
	 * Picks the report owner: with a factory, the selected factory, with a toast when none is
	 * selected; without one, the own shop, but only for owning shop types. It returns false when
	 * no owner applies, leaving out untouched.
	 */
	private boolean resolveCerSidSt(long[] out) {
		if (_goods == null) {
			return false;
		}
		if (_mf != null && _mf.hasFactory()) {
			if (_factory == null) {
				MyUtils.showToastNull(_act, R.string.factory);
				return false;
			}
			out[0] = _factory.getId();
			out[1] = _factory.getType();
			return true;
		}
		if (canOwnInspection()) {
			ISupplier sp = _act.getShop();
			out[0] = sp.getId();
			out[1] = sp.getType();
			return true;
		}
		return false;
	}

	private Map<String, Object> buildDelCerMap(IGoodsCer goodsCer,
			long sid, byte st) {
		// rqT carries the owner type and fk the owner id, next to the report id and the editing
		// user and device taken from ShopBean.
		Map<String, Object> map = new HashMap<String, Object>();
		ShopBean shop = ShopBean.getIns();
		map.put("id", goodsCer.getId());
		map.put("rqT", st);
		map.put("fk", sid);
		map.put("editor", shop.getUid());
		map.put("udid", shop.getUdid());
		return map;
	}

	private void rqDelInspection(final IGoodsCer goodsCer, long sid, byte st) {
		final DialogProgressBbg dgUploading = new DialogProgressBbg(
				_act, com.seldevan.common.R.string.uploading);
		Map<String, Object> map = buildDelCerMap( goodsCer, sid, st);
		NetBbg.postBbgUi("supply/delCer", map, false, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// On success the report is cleared with an empty file and day 0, which
				// applyCerChange stores; the progress dialog is dismissed on success and failure
				// alike.
				if (NetBbg.isSuc(msg)){
					applyCerChange(goodsCer, "", 0);
					tvInspection.setText("");
					refreshAddBtnText();
					MyUtils.showDialogSetOneItemSuc(_act);
				}
				dgUploading.dismiss();
			}
		});
	}
	private void gotoActPdfSelectForLocalModify() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("*/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		// Uses the date field's id as request code, which is REQUEST_CODE_LOCAL_MODIFY.
		_act.startActivityForResult(intent, R.id.sdai_et_time);
	}

	private void showDialogInspectionModifyLocal(IGoodsCer goodsCer) {
		LayoutInflater inflater=LayoutInflater.from(_act);
		View v = inflater.inflate(R.layout.supply_d_add_inspection, null);
		final EditText etTime = (EditText) v.findViewById(R.id.sdai_et_time);
		TextView tvFile = (TextView) v.findViewById(R.id.sdai_tv_file);
		// The label shows the newly picked file when one is pending, else the current report's
		// file name.
		if (_file != null) {
			tvFile.setText(MyUtils.getFileNameFromUri(_act, _file));
		} else {
			tvFile.setText(goodsCer.getCer());
		}
		View.OnClickListener pick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (PermissionsBbg.hasPerm(_act, Manifest.permission.READ_EXTERNAL_STORAGE)) {
					gotoActPdfSelectForLocalModify();
				} else {
					PermissionsBbg.addWatcherPermission(
							Manifest.permission.READ_EXTERNAL_STORAGE,
							new PermissionsBbg.WatcherPermission() {
								@Override
								public int refused() {
									return com.seldevan.common.R.string.permission_upload_pic;
								}
								@Override
								public void granted() {
									gotoActPdfSelectForLocalModify();
								}
							});
				}
			}
		};
		tvFile.setOnClickListener(pick);
		// Add can also be clicked to reselect the pdf
		TextView tvAdd = (TextView) v.findViewById(R.id.sdai_tv_add);
		if (tvAdd != null) {
			tvAdd.setOnClickListener(pick);
		}
		etTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same date rules as the add dialog: the start date must be no later than today
				// and no more than a year ago.
				Calendar cld = _cldNew == null ? Calendar.getInstance()
						: (Calendar) _cldNew.clone();
				DatePickerDialog dpd = new DatePickerDialog(_act,
						new DatePickerDialog.OnDateSetListener() {
							@Override
							public void onDateSet(DatePicker view,
									int year, int monthOfYear,
									int dayOfMonth) {
								long cTime = System.currentTimeMillis();
								cld.set(year + 1, monthOfYear, dayOfMonth);
								if (cld.getTimeInMillis() < cTime) {
									Toast.makeText(
											_act,
											R.string.certificate_t_expired,
											Toast.LENGTH_SHORT).show();
								} else {
									cld.set(Calendar.YEAR, year);
									if (cld.getTimeInMillis() > cTime) {
										Toast.makeText(
												_act,
												R.string.certificate_t_begin_error,
												Toast.LENGTH_SHORT)
												.show();
									} else {
										etTime.setText(MyUtils.getDayText(
												year, monthOfYear,
												dayOfMonth));
										_cldNew = cld;
									}
								}
							}
						}, cld.get(Calendar.YEAR), cld
								.get(Calendar.MONTH), cld
								.get(Calendar.DAY_OF_MONTH));
				dpd.show();
			}
		});
		final AlertDialog dg = new AlertDialog.Builder(_act)
				.setTitle(R.string.modify)
				.setView(v)
				.setPositiveButton(R.string.confirm, null)
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						_file = null;
						_cldNew = null;
					}
				})
				.create();
		dg.show();
		// Kept so onActivityResult can refresh the file label while this dialog stays open.
		_dgModifyLocal = dg;
		dg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String time=etTime.getText().toString().trim();
				if (time.length()==0){
					MyUtils.showToastNull(_act, R.string.inspection_report_time);
				}else if(_file==null){
					MyUtils.showToastNull(_act, R.string.certificate_t_no_pic);
				}else{
					// The label shows the day computed from _cldNew; the change is saved later
					// through packRqMap.
					tvInspection.setText(MyUtils.getDayFull(MyUtils.getDay(_cldNew)));
					refreshAddBtnText();
					dg.dismiss();
				}
			}
		});
	}

}
