/*
 * Shows a settings screen for the buy side, whose rows depend on the int extra under INTENT_TYPE,
 * and routes each tap through onClickCallBack to another screen, a dialog or a refresh. Every
 * setting changed here ORs its BIT_CODE_* flag into _resultCode, and _dataRs carries any new
 * serial number. exit hands both back to the caller through setResult, so the caller can test each
 * flag. onResume re-reads whether local data awaits upload. showTagLoc turns the shop's tag bit
 * fields into a one-line summary, and it runs again when the tag screen returns BIT_CODE_TAG_LOC.
 */
package com.seldevan.mer.buy;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.util.BbgConfigCommon;
import com.seldevan.common.widget.WdTopBar;
import com.seldevan.cons.ShopType;
import com.seldevan.mer.buy.addr.ActBuyAddr;
import com.seldevan.mer.buy.desk.ActDeskList;
import com.seldevan.mer.buy.stall.ActBuyBill;
import com.seldevan.mer.canteen.ActCanteenTag;
import com.seldevan.mer.canteen.ActSecondScreenVideo;
import com.seldevan.mer.canteen.CanteenMode;
import com.seldevan.mer.canteen.LocTagCt;
import com.seldevan.mer.filling.FillingGoodsDO;
import com.seldevan.mer.filling.LogicFilling;
import com.seldevan.mer.goods.BeanCata;
import com.seldevan.mer.goods.LogicGoods;
import com.seldevan.mer.shop.stall.ActShopStall;
import com.vellerix.mer.R;
import com.vellerix.mer.activity.ActScan;
import com.vellerix.mer.activity.ActTerm;
import com.vellerix.mer.app.DBAccount;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.SharedPref;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.device.printer.ActPrinter;
import com.vellerix.mer.service.ServiceNotice;

import java.util.List;

import net.duohuo.dhroid.ioc.annotation.InjectView;

public final class ActBuySetting extends BaseAct implements CanteenMode, LocTagCt {

	/**
	 * Each BIT_CODE_* value is a distinct power of two, so several can be ORed into one result
	 * code and tested separately. Some of them also serve as request codes for
	 * startActivityForResult.
	 */
	public static final int BIT_CODE_COLUMN_NUM = 4;
	public static final int BIT_CODE_DESK = 8;
	public static final int BIT_CODE_ORDER = 128;
	public static final int BIT_CODE_RESET_SN = 16;
	public static final int BIT_CODE_STALL_TOTAL_ALERT = 64;
	public static final int BIT_CODE_TAG_LOC = 32;
	static final int BIT_CODE_TERM = 2;
	public static final int BIT_SECOND_SCREEN = 256;

	/**
	 * Extra key in _dataRs under which the new serial-number start is returned to the caller.
	 */
	public static final String RESULT_SN = "a";

	/**
	 * Extra key for the screen type that onCreate reads. When it is absent the type defaults to 2.
	 */
	public static final String INTENT_TYPE = "A";

	@InjectView(click = "onClickCallBack", id = R.id.bs_bt_course)
	private Button btCourse;

	@InjectView(click = "onClickCallBack", id = R.id.bs_bt_scan)
	private Button btScan;

	@InjectView(click = "onClickCallBack", id = R.id.bs_bt_printer)
	private Button btPrinter;

	@InjectView(click = "onClickCallBack", id = R.id.bs_bt_bluetooth)
	private Button btBluetooth;

	@InjectView(click = "onClickCallBack", id = R.id.bs_bt_order)
	private Button btOrder;

	@InjectView(click = "onClickCallBack", id = R.id.bs_bt_addr)
	private Button btAddr;

	@InjectView(click = "onClickCallBack", id = R.id.bs_bt_stall)
	private Button btStall;

	@InjectView(click = "onClickCallBack", id = R.id.bs_bt_bill)
	private Button btBill;

	@InjectView(click = "onClickCallBack", id = R.id.bs_bt_reset_sn)
	private Button btResetSn;

	@InjectView(click = "onClickCallBack", id = R.id.bs_bt_restart)
	private View vRestart;

	@InjectView(click = "onClickCallBack", id = R.id.bs_bt_desk)
	private TextView btDesk;

	@InjectView(click = "onClickCallBack", id = R.id.bs_bt_second_screen)
	private TextView tvSecondScreen;

	@InjectView(click = "onClickCallBack", id = R.id.bs_v_upload)
	private View vUpload;

	@InjectView(click = "onClickCallBack", id = R.id.bs_v_update)
	private View vUpdateTime;

	@InjectView(click = "onClickCallBack", id = R.id.bs_v_stall_total_alert)
	private View vStallTotalAlert;

	@InjectView(id = R.id.abs_wtb)
	private WdTopBar wtb;

	@InjectView(id = R.id.bs_v_descr)
	private View vDescr;// 下面两个功能的描述

	@InjectView(id = R.id.bs_tv_stall_total_alert)
	private TextView tvStallTotalAlert;

	@InjectView(click = "onClickCallBack", id = R.id.bs_v_column_num)
	private View vGoodsColumnNum;

	@InjectView(id = R.id.bs_tv_title_column_num)
	private TextView tvTitleColumnNum;

	@InjectView(id = R.id.bs_tv_column_num)
	private TextView tvColumnNum;

	@InjectView(click = "onClickCallBack", id = R.id.bs_tv_tag_loc)
	private TextView tvTagLoc;

	@InjectView(id = R.id.bs_tv_update)
	private TextView tvGoodsUpdateTime;

	@InjectView(id = R.id.bs_tv_upload_no)
	private TextView tvUploadNoData;

	/**
	 * Set by checkUpload and read by the upload tap, which re-runs checkUpload first so the value
	 * is current.
	 */
	private boolean _needUpload;

	private SharedPref _spf = SharedPref.getIns();

	private int _type;

	/** startActivityForResult的返回值 */
	private int _resultCode = 0;

	/**
	 * Result data sent back in exit, filled only when the serial number is reset.
	 */
	private Intent _dataRs = new Intent();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_buy_setting);
		// The type must be read before initView, which chooses the visible rows from it.
		_type = getIntent().getIntExtra(INTENT_TYPE, 2);
		initView();
		startService(new Intent(this, ServiceNotice.class));
	}

	@Override
	protected void onResume() {
		super.onResume();
		checkUpload();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Merges the child screen's result code into the flags returned by exit. With 16 already
		// set and a child returning 32, _resultCode becomes 48.
		_resultCode |= resultCode;
		switch (resultCode) {
		// Matches only a child result of exactly BIT_CODE_TAG_LOC. The summary is then rebuilt
		// from the updated tag.
		case BIT_CODE_TAG_LOC:
			showTagLoc();
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Back is routed through exit so that the accumulated result is always set before
		// finishing.
		exit();
	}

	private void initView() {
		// Type 4 has no break, so it shows the address button and then runs all of type 2's steps.
		// Type 8 sets up the stall rows instead. Any other type leaves the layout unchanged.
		switch (_type) {
		case 4:// 店内
			btAddr.setVisibility(View.VISIBLE);
		case 2:// 自取
			btBluetooth.setVisibility(View.VISIBLE);
			btResetSn.setVisibility(View.VISIBLE);
			/** 商品更新,商品列数 */
			setTimeGoodsUpdateText();
			tvTitleColumnNum.setText(R.string.bs_tv_goods_column_num);
			tvColumnNum.setText(Integer.toString(_spf.getColumnNumGoods()));
			showTagLoc();
			break;
		case 8:
			tvTitleColumnNum.setText(R.string.bs_tv_stall_column_num);
			tvColumnNum.setText(Integer.toString(_spf.getColumnNumStall()));

			tvStallTotalAlert.setText(Integer.toString(_spf.getMoneyAlertStall()));
			vStallTotalAlert.setVisibility(View.VISIBLE);
			vUpdateTime.setVisibility(View.GONE);

			btStall.setVisibility(View.VISIBLE);
			btBill.setVisibility(View.VISIBLE);
			vDescr.setVisibility(View.GONE);
			break;
		}
	}

	/**
	 * 查看是否有数据需要上传
	 */
	private void checkUpload() {
		_needUpload = UtilUploadLocData.needUpload();
		// The "no data" label is shown only when nothing is waiting for upload.
		tvUploadNoData.setVisibility(_needUpload ? View.GONE : View.VISIBLE);
	}

	/**
	 * 设置商品已更新多久
	 */
	private void setTimeGoodsUpdateText() {
		// The formatted time of the last goods refresh, followed by the suffix string from
		// resources.
		StringBuilder sbTimeGoodsUpdate = new StringBuilder(MyUtils.getFormatDate(DBAccount
				.getIns().getTimeRefreshGoods()));
		sbTimeGoodsUpdate.append(getResources().getString(R.string.update));
		tvGoodsUpdateTime.setText(sbTimeGoodsUpdate);
	}

	public void onClickCallBack(View view) {
		switch (view.getId()) {
		case R.id.bs_bt_course:// 操作说明
			BbgConfigCommon.getIns().openVideo(this, 11);
			break;
		case R.id.bs_bt_scan:// 扫一扫
			startActivity(new Intent(this, ActScan.class));
			break;
		case R.id.bs_bt_printer:// 打印机设置
			startActivity(new Intent(this, ActPrinter.class));
			break;
		case R.id.bs_bt_bluetooth:// 蓝牙连接
			Intent iBt = new Intent(this, ActTerm.class);
			iBt.putExtra(ActTerm.INTENT_EXTRA_IS_CONN_TO_BUYER, false);
			// The terminal screen is opened with the flag false, and BIT_CODE_TERM is the request
			// code.
			startActivityForResult(iBt, BIT_CODE_TERM);
			break;
		case R.id.bs_bt_order:// 订单管理
			startActivityForResult(new Intent(this, ActOrder.class), BIT_CODE_ORDER);
			break;
		case R.id.bs_bt_bill:// 账单查询
			startActivity(new Intent(this, ActBuyBill.class));
			break;
		case R.id.bs_bt_addr:// 送餐地址
			startActivity(new Intent(this, ActBuyAddr.class));
			break;
		case R.id.bs_bt_stall:// 摊位管理
			startActivity(new Intent(this, ActShopStall.class));
			break;
		case R.id.bs_v_update:// 刷新商品
			// Filling-station shops refresh through LogicFilling's watcher. Every other shop type
			// requests all goods, and the label updates only on the success callback.
			switch (ShopBean.getIns().getType()) {
			case ShopType.TYPE_FILLING_STATION:
				refreshFillingGoods();
				break;
			default:
				LogicGoods.getIns().rqGetAllGoodsShop(this, new LogicGoods.CallbackGetAll() {

					@Override
					public void suc(List<BeanCata> catas) {
						setTimeGoodsUpdateText();
					}
				});
				break;
			}
			break;
		case R.id.bs_bt_reset_sn:// 重置订单序列号
			showDialogResetSn();
			break;
		case R.id.bs_v_column_num:// 商品列数
			showDialogNum(BIT_CODE_COLUMN_NUM);
			break;
		case R.id.bs_v_stall_total_alert:// 单个摊位总金额预警
			showDialogNum(BIT_CODE_STALL_TOTAL_ALERT);
			break;
		case R.id.bs_tv_tag_loc:
			startActivityForResult(new Intent(this, ActCanteenTag.class), BIT_CODE_TAG_LOC);
			break;
		case R.id.bs_bt_desk:
			startActivity(new Intent(this, ActDeskList.class));
			break;
		case R.id.bs_bt_second_screen:
			startActivityForResult(new Intent(this, ActSecondScreenVideo.class),
					ActBuySetting.BIT_SECOND_SCREEN);
			break;
		case R.id.bs_v_upload:// 上传数据
			checkUpload();
			if (!_needUpload) {
				// With nothing pending, the tap does nothing; the label already says so.
				break;
			}
			// A false return from upload is reported as uploading too often, and nothing starts.
			if (UtilUploadLocData.upload()) {
				toast(R.string.buy_bs_t_upload_begin);
			} else {
				toast(R.string.buy_bs_t_upload_frequently);
			}
			break;
		case R.id.bs_bt_restart:// 重启App
			MyUtils.restart(this);
			break;
		}
	}

	/** 更新玩具 */
	private void refreshFillingGoods() {
		LogicFilling logicFilling = LogicFilling.getIns();

		// Only init acts: it refreshes the time label and toasts once the refreshed list arrives.
		// The set, add and del callbacks are left empty.
		LogicFilling.FillingGoodsWatcher watcher = new LogicFilling.FillingGoodsWatcher() {

			@Override
			public boolean init(List<FillingGoodsDO> goodses) {
				setTimeGoodsUpdateText();
				toast(R.string.mb01_t_refresh);
				return true;
			}

			@Override
			public void set(FillingGoodsDO goodsDO) {
			}

			@Override
			public void add(FillingGoodsDO goodsDO) {
			}

			@Override
			public void del(FillingGoodsDO goodsDO, int posi) {
			}
		};

		// The watcher is registered before refresh is called, so the refreshed list reaches init.
		logicFilling.addGoodsWatcher(watcher);
		logicFilling.refresh(this);
	}

	private void exit() {
		// The caller receives every flag ORed in during this visit, or 0 if nothing changed.
		setResult(_resultCode, _dataRs);
		finish();
	}

	@SuppressLint("InflateParams")
	private void showDialogResetSn() {

		final View view = LayoutInflater.from(this).inflate(R.layout.dialog_reset_sn, null);
		// Both buttons start with null listeners. The positive one is replaced after show, because
		// getButton returns it only once the dialog is shown.
		final AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.bs_bt_reset_sn).setView(view)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.confirm, null).create();
		dialog.show();

		// Setting the button's own click listener stops the dialog closing on a click, so invalid
		// input keeps it open. Only dialog.cancel below closes it.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						CheckBox cbSnShop = (CheckBox) view.findViewById(R.id.dss_cb_shop);
						CheckBox cbSnOnline = (CheckBox) view.findViewById(R.id.dss_cb_online);
						// At least one of the two serial counters must be chosen. The
						// non-short-circuit | evaluates both checks.
						if (!(cbSnShop.isChecked() | cbSnOnline.isChecked())) {
							toast(R.string.bs_t_reset_sn_unchecked);
							return;
						}

						EditText etSn = (EditText) view.findViewById(R.id.dss_et_sn_begin);
						String snBegin = etSn.getText().toString().trim();
						if ("".equals(snBegin)) {
							toast(R.string.bs_t_reset_sn_null);
							return;
						}
						int iSnBegin;
						try {
							iSnBegin = Integer.parseInt(snBegin);
						} catch (NumberFormatException e) {
							// Text that will not parse as an int, such as a value beyond int
							// range, returns silently with the dialog still open.
							return;
						}
						// The same start value is saved to each checked counter. For example,
						// input " 0100 " is trimmed and parsed to 100.
						if (cbSnShop.isChecked()) {
							_spf.saveSnShop(iSnBegin);
						}
						if (cbSnOnline.isChecked()) {
							_spf.saveSnOnline(iSnBegin);
						}
						_dataRs.putExtra(RESULT_SN, iSnBegin);
						_resultCode |= BIT_CODE_RESET_SN;
						dialog.cancel();
					}
				});
	}

	/**
	 * Shows a number-entry dialog for the setting picked by code. It saves a changed value,
	 * updates the matching label and ORs code into the result. A code other than the two handled
	 * returns without a dialog.
	 */
	private void showDialogNum(final int code) {
		final EditText et = new EditText(this);
		int numCur;
		int titleId;
		switch (code) {
		case BIT_CODE_COLUMN_NUM:// 内容列数
			// The column count is stored separately for stall mode and for goods.
			if (_type == MODE_STALL) {
				numCur = _spf.getColumnNumStall();
				titleId = R.string.bs_tv_stall_column_num;
			} else {
				numCur = _spf.getColumnNumGoods();
				titleId = R.string.bs_tv_goods_column_num;
			}
			break;
		case BIT_CODE_STALL_TOTAL_ALERT:// 摊位集成费用预警值
			numCur = _spf.getMoneyAlertStall();
			titleId = R.string.bs_tv_stall_total_alert;
			break;
		default:
			return;
		}

		et.setText(Integer.toString(numCur));
		et.setInputType(InputType.TYPE_CLASS_NUMBER);
		et.setSelectAllOnFocus(true);
		// The starting value is copied into a final local so the click listener can detect an
		// unchanged entry.
		final int numOld = numCur;
		new AlertDialog.Builder(this).setTitle(titleId).setView(et)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						String s = et.getText().toString().trim();
						// Empty input is ignored and the dialog simply closes.
						if (s.length() > 0) {
							int num;
							try {
								num = Integer.parseInt(s);
							} catch (NumberFormatException e) {
								return;
							}
							// Re-entering the current value saves nothing and leaves the result
							// flag unset.
							if (num == numOld) {
								return;
							}

							switch (code) {
							case BIT_CODE_COLUMN_NUM:// 内容列数
								if (_type == MODE_STALL) {
									_spf.saveColumnNumStall(num);
								} else {
									_spf.saveColumnNumGoods(num);
								}
								// The label shows the text as typed. Input "05" is saved as 5 but
								// displayed as "05".
								tvColumnNum.setText(s);
								break;
							case BIT_CODE_STALL_TOTAL_ALERT:// 摊位集成费用预警值
								_spf.saveMoneyAlertStall(num);
								tvStallTotalAlert.setText(s);
								break;
							default:
								return;
							}
							_resultCode |= code;
						}
					}
				}).create().show();
	}

	/**
	 * 显示餐厅标签的设置
	 */
	private void showTagLoc() {
		// Reads the location, payment and online choices as bit fields of one int.
		int tag = ShopBean.getIns().getTagLoc();
		StringBuilder sb = new StringBuilder();
		Resources res = getResources();
		// 低两位: 位置方式
		switch (tag & 3) {
		case DESK_SINGLE:
			sb.append(res.getString(R.string.ct_tag_loc_desk_single));
			btDesk.setVisibility(View.VISIBLE);
			break;
		case DESK_GROUP:
			sb.append(res.getString(R.string.ct_tag_loc_desk_group));
			btDesk.setVisibility(View.VISIBLE);
			break;
		case SINGLE:
			sb.append(res.getString(R.string.ct_tag_loc_single));
			btDesk.setVisibility(View.GONE);
			break;
		}

		sb.append(", ");
		// 第三、四位: 支付方式
		switch (tag & 0xc) {
		case PAY_SCAN:
			sb.append(res.getString(R.string.ct_tag_loc_scan));
			appendPayImm(tag, sb, res);
			break;
		case PAY_CODE:
			sb.append(res.getString(R.string.pay_code_title));
			appendPayImm(tag, sb, res);
			break;
		default:
			sb.append(res.getString(R.string.ct_tag_loc_unpay));
			break;
		}

		// The online flag is tested separately, so it can appear alongside any location and pay
		// choice.
		if (MyUtils.and(tag, ONLINE)) {
			sb.append(", ").append(res.getString(R.string.ct_tag_loc_online));
		}
		tvTagLoc.setText(sb);
	}

	/**
	 * Appends the pay-later text when the PAY_LATER bit is set in tag, and the pay-immediately
	 * text otherwise.
	 */
	private void appendPayImm(int tag, StringBuilder sb, Resources res) {
		sb.append(", ").append(
				res.getString(MyUtils.and(tag, PAY_LATER) ? R.string.ct_tag_loc_pay_later
						: R.string.ct_tag_loc_pay_imm));
	}

	private void showDialogTagLoc() {
		LayoutInflater.from(this).inflate(R.layout.canteen_act_tag_loc, null);
	}
}
