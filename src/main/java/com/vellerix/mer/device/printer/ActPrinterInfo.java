/*
 * Lets the user add a printer, or edit a saved one, for one print-content type. Bluetooth, Wi-Fi
 * and cloud devices are picked in other activities and handled in onActivityResult; USB devices
 * are picked from a list on this page. The user also sets paper width, height, alignment and
 * cutter, then saves, which connects through the Printer first. The CallBackConn handler then
 * stores the printer through PrintUtil and returns its address to the caller. Any device pick or
 * option change sets _hasChanged so back() asks before leaving, and paramQuery filters the
 * print-log list that is reloaded after each option change.
 */
package com.vellerix.mer.device.printer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.util.CallbackBbg;
import com.seldevan.common.widget.WdTopBar;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.device.ActBluetooth;
import com.vellerix.mer.device.ActCloud;
import com.vellerix.mer.device.ActWifi;
import com.vellerix.mer.device.BbgWriter;
import com.vellerix.mer.device.CallbackConn;
import com.vellerix.mer.device.DeviceBase;
import com.vellerix.mer.device.DeviceBle;
import com.vellerix.mer.device.DeviceCloud;
import com.vellerix.mer.device.DeviceUsbBBg;
import com.vellerix.mer.device.UsbUtil;
import com.vellerix.mer.widget.CustomProgressDialog;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import net.duohuo.dhroid.ioc.annotation.InjectView;

/**
 * 添加打印机和配置打印机
 */
public final class ActPrinterInfo extends BaseAct implements PrintCont {

	/**
	 * Intent extra keys: the caller passes the content type under INTENT_CONT and, for an existing
	 * printer, its address under INTENT_ADDR; exitAfterSaveSuc returns the saved address under
	 * INTENT_ADDR.
	 */
	static final String INTENT_CONT = "A";
	static final String INTENT_ADDR = "B";
	static final String INTENT_NAME = "E";
	static final String INTENT_USB = "L";

	/**
	 * Request codes given to startActivityForResult and switched on in onActivityResult to tell
	 * which picker returned.
	 */
	private final int REQUEST_BT = 1;
	private final int REQUEST_WIFI = 2;
	private final int REQUEST_CLOUD = 3;

	@InjectView(id = R.id.app_wtb)
	private WdTopBar wtb;

	@InjectView(id = R.id.app_v_width_stick)
	private View vWidthStick;

	// wifi
	@InjectView(id = R.id.pai_v_wifi, click = "onClickCallBack")
	private View vWIFI;
	@InjectView(id = R.id.pai_tv_wifi)
	private TextView tvWIFI;
	@InjectView(id = R.id.pai_rb_wifi)
	private RadioButton rbWIFI;

	// bt
	@InjectView(id = R.id.pai_v_bt, click = "onClickCallBack")
	private View vBT;
	@InjectView(id = R.id.pai_tv_bt)
	private TextView tvBT;
	@InjectView(id = R.id.pai_rb_bt)
	private RadioButton rbBT;

	// usb
	@InjectView(id = R.id.pai_v_usb, click = "onClickCallBack")
	private View vUSB;
	@InjectView(id = R.id.pai_lv_usb)
	private ListView lvUSB;
	@InjectView(id = R.id.pai_rb_usb)
	private RadioButton rbUSB;

	// cloud
	@InjectView(id = R.id.pai_v_cloud, click = "onClickCallBack")
	private View vCloud;
	@InjectView(id = R.id.pai_tv_cloud)
	private TextView tvCloud;
	@InjectView(id = R.id.pai_rb_cloud)
	private RadioButton rbCloud;

	@InjectView(id = R.id.pp_et_name)
	private EditText etName;

	@InjectView(id = R.id.pai_v_width)
	private View vWidth;

	@InjectView(id = R.id.app_v_height)
	private View vHeight;

	@InjectView(id = R.id.pai_v_align)
	private View vAlign;

	@InjectView(id = R.id.pp_rb_80, click = "onClickCallBack")
	private RadioButton rbPaperW80; // 纸张宽度: 80
	@InjectView(id = R.id.pp_rb_57, click = "onClickCallBack")
	private RadioButton rbPaperW57; // 纸张宽度: 57
	@InjectView(id = R.id.pp_rb_40, click = "onClickCallBack")
	private RadioButton rbPaperW40;
	@InjectView(id = R.id.pp_rb_30, click = "onClickCallBack")
	private RadioButton rbPaperW30;

	@InjectView(id = R.id.pp_rb_h40, click = "onClickCallBack")
	private RadioButton rbPaperH40;

	@InjectView(id = R.id.pp_rb_h30, click = "onClickCallBack")
	private RadioButton rbPaperH30;

	@InjectView(id = R.id.pp_rb_h20, click = "onClickCallBack")
	private RadioButton rbPaperH20;

	@InjectView(id = R.id.pp_rb_no, click = "onClickCallBack")
	private RadioButton rbPaperHNo;

	@InjectView(id = R.id.pp_rb_paper_align_left)
	private RadioButton rbAlignLeft;
	@InjectView(id = R.id.pp_rb_paper_align_right)
	private RadioButton rbAlignRight;

	// 切刀
	@InjectView(id = R.id.app_v_cutter)
	private View vCutter;
	@InjectView(id = R.id.pp_rb_has)
	private RadioButton rbCutter;
	@InjectView(id = R.id.pp_rb_not_has)
	private RadioButton rbNotCutter;

	@InjectView(id = R.id.pp_lv_log)
	private ListView lvLog;

	@InjectView(id = R.id.pai_v_has_printer)
	private View vHasPrinter;
	@InjectView(click = "onClickCallBack", id = R.id.pp_tv_test)
	private TextView tvTest;

	/** 前一个界面传来的打印内容类型 */
	private int _cont;

	/** 页面传来的值，暂当作 《是否已经设定》的判断，未设定时为null,之后需要判断是否已经改变，需再定义一个变量 */
	private String _addr;
	/**
	 * Keeps the address the page was opened with, so setPrinter() passes it to PrintUtil alongside
	 * the possibly changed printer.
	 */
	private String _addrPre;
	private Printer _printer;
	/**
	 * _isSet is true only when an address came in the intent, and it chooses between the edit path
	 * (setPrinter) and the add path (addPrinter, addPrinterOfConnected) at every save. _hasChanged
	 * is set by device picks and option changes and makes back() prompt.
	 */
	private boolean _isSet;
	private boolean _hasChanged;

	private UsbUtil _usbUtil;
	private ShopBean mShop = ShopBean.getIns();

	private DBPrintLog _dbPrintLog;
	private List<BeanPrintLog> _listLog;
	private AdapterLog _adapterLog;
	/**
	 * Filter for _dbPrintLog.getList: slot 0 is the shop id, 1 the width, 2 the height, 3 the
	 * alignment. onCreate starts it at 32, -1 and left, and later code overwrites single slots
	 * before calling updateLog.
	 */
	private String[] paramQuery;

	private CustomProgressDialog dialogConn;
	private PrintUtil _printUtil;
	/**
	 * One reused instance, so each conn call must first overwrite its message ids and print data
	 * through setData.
	 */
	private CallBackConn _callBackConn = new CallBackConn();

	/**
	 * Write-result callback shared by test print, reprint and print-after-connect; setData must
	 * receive the bytes before each _printer.write. suc and fail post to a Handler bound to the
	 * thread that built this activity, so the toast runs there even if the device reports from
	 * another thread.
	 */
	private BbgWriter _callBackWrite = new BbgWriter() {
		private Handler mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == DeviceBase.WHAT_RS_SUC) {
					ActPrinterInfo.this.toast(R.string.app_tv_log_suc);
				}
				else {
					ActPrinterInfo.this.toast(R.string.app_tv_log_error);
				}
			}
		};

		@Override
		public void suc() {
			mHandler.sendEmptyMessage(DeviceBase.WHAT_RS_SUC);
		}

		@Override
		public void fail() {
			mHandler.sendEmptyMessage(DeviceBase.WHAT_RS_FAIL);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.printer_act_info);
		_dbPrintLog = new DBPrintLog(this);
		_printUtil = PrintUtil.getInstance(this);
		// Defaults to 0 when absent, which matches no case in initInfo, so no title is set by this
		// code.
		_cont = getIntent().getIntExtra(INTENT_CONT, 0);
		_addr = getIntent().getStringExtra(INTENT_ADDR);
		// A non-null address means an existing printer is being edited; its stored Printer is
		// looked up now so initView can fill the form from it.
		if (_addr != null) {
			_isSet = true;
			_addrPre = _addr;
			_printer = _printUtil.getPrinter(_addr);
		}

		// The shop id is query slot 0 and is never reassigned while the page lives.
		String sid = Long.toString(mShop.getIdloc());
		paramQuery = new String[] { sid, Integer.toString(32), Integer.toString(-1), FormatBase.ALIGN_LEFT };
		initView();
	}

	/**
	 * 选择打印机后的回调，地址不同时记为改变了打印机
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 选中了
		if (resultCode == RESULT_OK) {
			// Every picker returns the chosen address under extra "A"; the Wi-Fi picker also sends
			// a port under "B".
			String addr = data.getStringExtra("A");
			// 不相等才执行操作
			if (_addr == null || !_addr.equals(addr)) {
				// Picking the same address again does nothing; a new one marks the page changed
				// and reveals the test and log area.
				_addr = addr;
				_hasChanged = true;
				showBtTest();

				long pId;
				// Content type, database id and the old default name are read from the previous
				// Printer before it is replaced, so the new Printer keeps the id and type.
				// Example: editing printer id 7 and then picking another Bluetooth device gives a
				// new Printer that still has id 7.
				int cont = _printer == null ? _cont : _printer.getCont();
				pId = _printer == null ? 0 : _printer.getPrinterId();
				// s holds the old printer's name only when it was a default name, otherwise it is
				// empty; a blank field is refilled in either case.
				String s = _printer == null || !_printer.isDefName() || _printer.getName() == null ? "" : _printer.getName().toString();
				switch (requestCode) {

				case REQUEST_BT:
					// Bluetooth and Wi-Fi show the width, alignment and cutter rows, while cloud
					// hides them and the test button.
					setVisiblilityCloud(View.VISIBLE);
					_printer = new Printer(addr);
					notifyChecked(rbBT, rbWIFI, rbUSB, rbCloud);
					// The cast expects new Printer(addr) to wrap a DeviceBle.
					DeviceBle deviceBt = (DeviceBle) _printer.getDevice();
					String addrBt = MyUtils.addBugPrintAddrNull(getClass(), deviceBt, "ActPrinterInfo-onActivityResult-181");
					tvBT.setText(new StringBuilder(deviceBt.getNameDef()).append("\n").append(addrBt));
					etName.setText(deviceBt.getNameDef());
					tvTest.setVisibility(View.VISIBLE);
					break;

				case REQUEST_WIFI:
					setVisiblilityCloud(View.VISIBLE);
					// The port is 0 when the picker sends none.
					int port = data.getIntExtra("B", 0);
					_printer = new Printer(addr, port);
					notifyChecked(rbWIFI, rbBT, rbUSB, rbCloud);
					tvWIFI.setText(new StringBuilder(_printer.getAddr()));
					tvTest.setVisibility(View.VISIBLE);
					break;

				case REQUEST_CLOUD:
					setVisiblilityCloud(View.GONE);
					// Cloud printers are built from DeviceCloud.getInstance(mShop) rather than
					// from the returned address.
					DeviceCloud cloud = DeviceCloud.getInstance(mShop);
					_printer = new Printer(cloud);
					notifyChecked(rbCloud, rbBT, rbWIFI, rbUSB);
					tvCloud.setText(_printer.getName());
					tvTest.setVisibility(View.GONE);
					break;
				}

				// Carry over the content type and id captured before the switch.
				_printer.setCont(cont);
				_printer.setPrinterId(pId);
				// The field is refilled only when it is blank or still shows the previous
				// printer's default name, so any other typed name is kept.
				String nameCur = etName.getText().toString().trim();
				if (nameCur.length() == 0 || nameCur.equals(s)) {
					etName.setText(_printer.getName());
					etName.setSelection(etName.getText().length());
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The USB receiver is registered only once initUsbUtil has run, so it is unregistered only
		// in that case.
		if (_usbUtil != null) {
			_usbUtil.unregisterReceiver(this);
		}
	}

	private void initView() {
		_listLog = new ArrayList<BeanPrintLog>();
		_adapterLog = new AdapterLog(this, _listLog);
		lvLog.setAdapter(_adapterLog);

		// initInfo runs first because it sets the title and row visibility for the content type;
		// initSetInfo may then hide the device-only rows for a cloud printer.
		initInfo();

		if (_isSet) {
			initSetInfo();
		}
		else {
			initDef();
		}

		wtb.setOnClickListenerRight(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clickSave();
			}
		});

		wtb.setOnClickListenerBack(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				back();
			}
		});

		// Only the left button has a listener: when it becomes unchecked, query slot 3 switches to
		// right alignment and the log list reloads.
		rbAlignLeft.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				_hasChanged = true;
				paramQuery[3] = isChecked ? FormatBase.ALIGN_LEFT : FormatBase.ALIGN_RIGHT;
				updateLog();
			}
		});

		// Only rbCutter is watched; a change of its checked state either way marks the page
		// changed.
		rbCutter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				_hasChanged = true;
			}
		});

		lvLog.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int posi, long id) {
				showDialogOpt(posi);
				// Returning true consumes the long press, so the item click does not also open the
				// log.
				return true;
			}
		});

		lvLog.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int posi, long id) {
				gotoActLog(posi);
			}
		});
	}

	@Override
	public void onBackPressed() {
		back();
	}

	private void back() {
		// The save prompt appears only when something changed and a printer exists; otherwise the
		// page simply closes.
		if (_hasChanged && _printer != null) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.dialog_alert)
					.setMessage(R.string.dm_changed)
					.setNegativeButton(R.string.unsave, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					})
					.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Saving here runs the normal save path, which can still stop on an
							// empty name or wait on a connection.
							clickSave();
						}
					})
					.create()
					.show();
		}
		else {
			finish();
		}
	}

	private void showDialogOpt(final int posi) {
		new AlertDialog.Builder(this)
				.setNegativeButton(R.string.app_log_opt_detail, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						gotoActLog(posi);
					}
				})
				.setPositiveButton(R.string.app_log_opt_print, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						printAgain(posi);
					}
				})
				.create()
				.show();
	}

	/**
	 * Opens log entry posi, identified by the current printer's address plus the entry's content
	 * and time; without a printer it only shows a toast.
	 */
	private void gotoActLog(int posi) {
		if (_printer == null) {
			toast(R.string.api_t_no_printer);
			return;
		}
		Intent intent = new Intent(this, ActPrintLog.class);
		intent.putExtra(ActPrintLog.INTENT_EXTRA_ADDR, _printer.getAddr());
		intent.putExtra(ActPrintLog.INTENT_EXTRA_CONT, _listLog.get(posi).getCont());
		intent.putExtra(ActPrintLog.INTENT_EXTRA_TIME, _listLog.get(posi).getTime());
		startActivity(intent);
	}

	/**
	 * 重新打印
	 */
	private void printAgain(int posi) {
		if (_printer == null) {
			toast(R.string.api_t_no_printer);
			return;
		}
		byte[] dataPrint;
		try {
			// A reprint re-encodes the stored text as GB18030 bytes; getBytes with a charset name
			// declares UnsupportedEncodingException, hence the catch.
			dataPrint = _listLog.get(posi).getCont().getBytes("GB18030");
		}
		catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			toast(R.string.pp_t_format_error);
			return;
		}

		// When not connected, conn connects first and CallBackConn.suc writes dataPrint; because
		// the data is non-null, a successful connection only shows a toast and saves nothing.
		if (_printer.isConn()) {
			_callBackWrite.setData(dataPrint);
			_printer.write(_callBackWrite);
		}
		else {
			conn(R.string.ip_bt_test_suc, R.string.dm_printer_conn_error, dataPrint);
		}

	}

	/**
	 * 初始化界面信息
	 */
	private void initInfo() {
		// Content type 16 gets its own title, shows the height and sticker-width rows, and skips
		// the switch.
		if (_cont == 16) {
			wtb.setText(R.string.print_cont_goods_label);
			vHeight.setVisibility(View.VISIBLE);
			vWidthStick.setVisibility(View.VISIBLE);
			return;
		}

		switch (_cont) {
		case 1:
			// The cloud option is offered only for type 1, and only when the shop is not a team.
			if (!mShop.isTeam()) {
				vCloud.setVisibility(View.VISIBLE);
			}
			wtb.setText(R.string.print_cont_receipt_new);
			break;
		case 4:
			wtb.setText(R.string.print_cont_shop);
			break;
		case 8:
			wtb.setText(R.string.print_cont_dispatch);
			vHeight.setVisibility(View.VISIBLE);
			vWidthStick.setVisibility(View.VISIBLE);
			break;
		case 32:
			wtb.setText(R.string.print_cont_cour);
			break;
		case 64:
			wtb.setText(R.string.print_cont_part);
			break;
		case 128:
			wtb.setText(R.string.print_cont_sample);
			break;
		}
	}

	/**
	 * 默认状态，当且仅当未设定的打印机显示此界面
	 */
	private void initDef() {
		// New printers start at W40, H30 and right alignment for type 16, and at W57 with no
		// height otherwise. These setChecked calls run before initView attaches its listeners, so
		// they do not mark the page changed.
		if (_cont == 16) {
			rbPaperH30.setChecked(true);
			rbAlignRight.setChecked(true);
			rbPaperW40.setChecked(true);
		}
		else {
			rbPaperW57.setChecked(true);
			rbPaperHNo.setChecked(true);
		}
	}

	private void initSetInfo() {
		// If no printer is stored for _addr, a bug entry is recorded and the form keeps its layout
		// state.
		_printer = _printUtil.getPrinter(_addr);
		if (_printer == null) {
			MyUtils.addBugInfo(getClass(), 13, "addr = " + _addr);
			return;
		}

		etName.setText(_printer.getName());
		showBtTest();
		// Type -3 is the cloud case below; for it the paper rows are hidden instead of filled.
		if (_printer.getType() != -3) {
			initPaperWidth();
			initPaperHeight();
			initAlign();
		}
		else {
			setVisiblilityCloud(View.GONE);
		}
		// The query is aligned with the stored settings so updateLog lists logs for this printer's
		// width, height and alignment.
		paramQuery[1] = Integer.toString(_printer.getWidth());
		paramQuery[2] = Integer.toString(_printer.getHeight());

		// 切刀状态
		if (_printer.isCut()) {
			rbCutter.setChecked(true);
		}
		else {
			rbNotCutter.setChecked(true);
		}

		paramQuery[3] = _printer.getAlign();

		// The type picks the connection radio and its label: -3 cloud, -1 Bluetooth, 0 Wi-Fi and
		// -2 USB. For USB the list is bound with the saved address passed as addrChecked.
		switch (_printer.getType()) {
		case -3:
			DeviceCloud deviceCloud = (DeviceCloud) _printer.getDevice();
			rbCloud.setChecked(true);
			tvCloud.setText(deviceCloud.getNameDef());
			break;

		case -1:
			DeviceBle deviceBt = (DeviceBle) _printer.getDevice();
			rbBT.setChecked(true);
			String addr = MyUtils.addBugPrintAddrNull(getClass(), deviceBt, "ActPrinterInfo-initSetInfo-BlueTooth-397");
			tvBT.setText(new StringBuilder(deviceBt.getNameDef()).append("\n").append(addr));
			break;

		case 0:
			rbWIFI.setChecked(true);
			tvWIFI.setText(_printer.getAddr());
			break;

		case -2:
			initUsbUtil(_addr);
			rbUSB.setChecked(true);
			break;
		}

		updateLog();
	}

	/**
	 * Shows or hides the width, alignment and cutter rows together; cloud printers use GONE and
	 * device printers use VISIBLE.
	 */
	private void setVisiblilityCloud(int visibility) {
		vWidth.setVisibility(visibility);
		vAlign.setVisibility(visibility);
		vCutter.setVisibility(visibility);
	}

	private void showBtTest() {
		vHasPrinter.setVisibility(View.VISIBLE);
	}

	/**
	 * Refills the same list object the adapter holds, then refreshes the view.
	 */
	private void updateLog() {
		_listLog.clear();
		_listLog.addAll(_dbPrintLog.getList(paramQuery));
		_adapterLog.notifyDataSetChanged();
	}

	// 初始化打印纸宽度选项卡
	private void initPaperWidth() {
		// Maps the stored width to its button (18→W30, 24→W40, 32→W57, 48→W80), the reverse of
		// getWidth; any other value leaves the width buttons unchanged.
		switch (_printer.getWidth()) {
		case 18:
			rbPaperW30.setChecked(true);
			break;
		case 24:
			rbPaperW40.setChecked(true);
			break;
		case 32:
			rbPaperW57.setChecked(true);
			break;
		case 48:
			rbPaperW80.setChecked(true);
			break;
		}
	}

	// 初始化打印纸高度选项卡
	private void initPaperHeight() {
		// Heights 5, 7 and 12 map to H20, H30 and H40; any other value, including -1, selects no
		// height.
		switch (_printer.getHeight()) {
		case 5:
			rbPaperH20.setChecked(true);
			break;
		case 7:
			rbPaperH30.setChecked(true);
			break;
		case 12:
			rbPaperH40.setChecked(true);
			break;
		default:
			rbPaperHNo.setChecked(true);
			break;
		}
	}

	// 初始化打印纸对齐选项
	private void initAlign() {
		// ac must be non-null because equals is called on it.
		String ac = _printer.getAlign();
		if (ac.equals(FormatBase.ALIGN_RIGHT)) {
			rbAlignRight.setChecked(true);
		}
		else { // 默认居左
			rbAlignLeft.setChecked(true);
		}
	}

	// 注册点击事件
	public void onClickCallBack(View view) {
		// Click handler wired by @InjectView for the device rows, the test button and the paper
		// buttons. Each paper button passes its stored value, for example pp_rb_57 gives width 32
		// and pp_rb_h30 gives height 7.
		switch (view.getId()) {
		case R.id.pai_v_cloud:
			startActivityForResult(new Intent(this, ActCloud.class), REQUEST_CLOUD);
			break;

		case R.id.pai_v_bt:
			gotoPrinter(new Intent(this, ActBluetooth.class), REQUEST_BT);
			break;

		case R.id.pai_v_wifi:
			Intent intentWifi = new Intent(this, ActWifi.class);
			// The address of an existing Wi-Fi printer is handed to the picker under extra "A".
			if (_printer != null && _printer.getType() == 0) {
				intentWifi.putExtra("A", _printer.getAddr());
			}
			gotoPrinter(intentWifi, REQUEST_WIFI);
			break;

		case R.id.pai_v_usb:
			clickUsb();
			break;

		case R.id.pp_tv_test:
			printTestMsg();
			break;

		case R.id.pp_rb_57:
			checkedWidth(rbPaperW57, 32);
			break;
		case R.id.pp_rb_80:
			checkedWidth(rbPaperW80, 48);
			break;
		case R.id.pp_rb_40:
			checkedWidth(rbPaperW40, 24);
			break;
		case R.id.pp_rb_30:
			checkedWidth(rbPaperW30, 18);
			break;

		case R.id.pp_rb_no:
			checkedHeight(rbPaperHNo, -1);
			break;

		case R.id.pp_rb_h20:
			checkedHeight(rbPaperH20, 5);
			break;

		case R.id.pp_rb_h30:
			checkedHeight(rbPaperH30, 7);
			break;
		case R.id.pp_rb_h40:
			checkedHeight(rbPaperH40, 12);
			break;
		}
	}

	private void clickUsb() {
		log("clickUsb-477");
		rbUSB.setChecked(true);
		log("clickUsb-479-_usbUtil = " + _usbUtil);
		// The USB list is bound on the first USB click only; later clicks just recheck the radio.
		if (_usbUtil == null) {
			initUsbUtil(null);
		}
	}

	private void initUsbUtil(String addrChecked) {
		try {
			log("initUsbUtil-486");
			_usbUtil = UsbUtil.getIns();
			log("initUsbUtil-488");
			// Binds the device list first, then registers the receiver and the selection listener;
			// any exception is recorded and printed rather than thrown.
			_usbUtil.bindListView(this, lvUSB, addrChecked);
			log("initUsbUtil-490");
			_usbUtil.registerReceiver(this, new CallbackBbg() {

				@Override
				public void suc(Object obj) {
					// 暂时不在此实现逻辑
				}
			});

			log("initUsbUtil-492");
			_usbUtil.setOnDeviceSelectListener(new UsbUtil.OnDeviceSelectListener() {

				@Override
				public void select(DeviceUsbBBg deviceBbg) {
					// Selecting a USB device sets _addr to its address, which exitAfterSaveSuc
					// returns and addPrinterOfConnected checks for an existing entry.
					_addr = MyUtils.addBugPrintAddrNull(ActPrinterInfo.class, deviceBbg, "ActPrinterInfo-initUsbUtil-490");

					// With no printer yet, a new one is built from the device; otherwise the
					// existing printer switches to this USB device and the device rows and test
					// button are shown.
					if (_printer == null) {
						_printer = new Printer(deviceBbg);
						showBtTest();
					}
					else {
						_printer.setDeviceUsb(deviceBbg);
						setVisiblilityCloud(View.VISIBLE);
						tvTest.setVisibility(View.VISIBLE);
					}

					// The name field follows the device name only while the printer still uses a
					// default name; selectAll lets one keystroke replace it.
					if (_printer.isDefName()) {
						etName.setText(deviceBbg.getNameDef());
						etName.selectAll();
					}
				}
			});

			log("initUsbUtil-509");
		}
		catch (Exception e) {
			log("initUsbUtil-511");
			MyUtils.addBugInfo(getClass(), 17, e.getMessage());
			e.printStackTrace();
		}

	}

	// 当前选中云端打印机时，选择其他打印机之前需要先解绑云端打印机
	private void gotoPrinter(final Intent intent, final int requestCode) {
		// While cloud is selected, the picker opens only from the unbind dialog's success
		// callback.
		if (rbCloud.isChecked()) {
			((DeviceCloud) _printer.getDevice()).showDialogUnbind(this, R.string.dc_dm_change_cloud_to_other, new DeviceCloud.CallbackUnbind() {
				@Override
				public void suc() {
					startActivityForResult(intent, requestCode);
				}
			});
		}
		else {
			startActivityForResult(intent, requestCode);
		}
	}

	/**
	 * 选中第一个单选按钮，取消其余三个
	 */
	private void notifyChecked(RadioButton rbChecked, RadioButton rbUnChecked1, RadioButton rbUnChecked2, RadioButton rbUnChecked3) {
		// The four connection radios are set by hand, unchecking the other three explicitly.
		rbChecked.setChecked(true);
		rbUnChecked1.setChecked(false);
		rbUnChecked2.setChecked(false);
		rbUnChecked3.setChecked(false);
	}

	/**
	 * 保存，之前回判断行为 已设定 未设定
	 */
	private void clickSave() {
		// Saving needs a printer and a non-blank trimmed name; _isSet then chooses edit or add.
		if (_printer == null) {
			toast(R.string.api_t_no_printer);
		}
		else {
			String name = etName.getText().toString().trim();
			if (MyUtils.isEmpty(name)) {
				toast(R.string.asp_sb_t_printer_name_null);
			}
			else {
				if (_isSet) {
					setPrinter(name);
				}
				else {
					addPrinter(name);
				}
			}
		}
	}

	private void checkedWidth(RadioButton rbWidth, int width) {
		// Unchecks every width button, checks the chosen one and puts its value in query slot 1.
		// Example: tapping W80 sets paramQuery[1] to "48" and reloads the log list.
		_hasChanged = true;
		rbPaperW80.setChecked(false);
		rbPaperW30.setChecked(false);
		rbPaperW40.setChecked(false);
		rbPaperW57.setChecked(false);
		rbWidth.setChecked(true);
		paramQuery[1] = Integer.toString(width);
		updateLog();
	}

	private void checkedHeight(RadioButton rbHeight, int height) {
		// The same pattern for height in query slot 2; for example, tapping no height sets it to
		// "-1".
		_hasChanged = true;
		rbPaperHNo.setChecked(false);
		rbPaperH20.setChecked(false);
		rbPaperH30.setChecked(false);
		rbPaperH40.setChecked(false);
		rbHeight.setChecked(true);
		paramQuery[2] = Integer.toString(height);
		updateLog();
	}

	/**
	 * 获取 打印对齐选择
	 */
	private String getAlign() {
		return rbAlignLeft.isChecked() ? FormatBase.ALIGN_LEFT : FormatBase.ALIGN_RIGHT;
	}

	/**
	 * 获取 纸张宽度
	 */
	private int getWidth() {
		// Checks W57, W80 and W40 in that order and falls back to 18, so a group with none of
		// those checked reads as W30.
		return rbPaperW57.isChecked() ? 32 : rbPaperW80.isChecked() ? 48 : rbPaperW40.isChecked() ? 24
				: 18;
	}

	/**
	 * 获取 纸张高度
	 */
	private int getHeight() {
		// Falls back to 12 when none of no height, H20 or H30 is checked.
		return rbPaperHNo.isChecked() ? -1
				: rbPaperH20.isChecked() ? 5 : rbPaperH30.isChecked() ? 7 : 12;
	}

	/**
	 * 获取 是否有切刀
	 */
	private boolean isCutter() {
		// A hidden cutter row, as for cloud printers, always reads as no cutter.
		return vCutter.getVisibility() == View.VISIBLE && rbCutter.isChecked();
	}

	/**
	 * 添加打印机
	 */
	private void addPrinter(final String name) {
		// The form values go into _printer before connecting, so the saved or retried record
		// carries them.
		_printer.set(getWidth(), getHeight(), getAlign(), isCutter());
		_printer.setName(name);
		// If already connected, it saves at once. Otherwise conn passes null data, so CallBackConn
		// saves on success or offers save-anyway and retry on failure.
		if (_printer.isConn()) {
			toast(R.string.asp_t_add_suc);
			addPrinterOfConnected();
		}
		else {
			conn(R.string.asp_t_add_suc, R.string.asp_sb_t_printer_conn_error, null);
		}
	}

	/**
	 * 设置打印机
	 */
	private void setPrinter(String name) {
		_printer.set(getWidth(), getHeight(), getAlign(), isCutter());
		_printer.setName(name);

		// The same connect-then-save split as addPrinter, ending in the edit path.
		if (!_printer.isConn()) {
			conn(R.string.asp_t_set_suc, R.string.asp_sb_t_printer_conn_error, null);
		}
		else {
			setPrinter();
		}
	}

	// 测试打印
	private void printTestMsg() {
		// Applies the current form settings to the printer, even unsaved ones, and formats a test
		// page from them.
		_printer.set(getWidth(), getHeight(), getAlign(), rbCutter.isChecked());
		byte[] dataTest = new FormatTest(_printer).formatText(getResources());

		if (_printer.isConn()) {
			_callBackWrite.setData(dataTest);
			_printer.write(_callBackWrite);
		}
		else {
			conn(R.string.ip_bt_test_suc, R.string.dm_printer_conn_error, dataTest);
		}
	}

	// 打印机不存在时添加，然后退出
	private void addPrinterOfConnected() {
		// Adds only if no stored printer has _addr, so re-adding an existing address just closes
		// the page.
		if (!_printUtil.isExist(_addr)) {
			_printUtil.addPrinter(_printer);
		}
		exitAfterSaveSuc();
	}

	/**
	 * 设置打印机
	 */
	private void setPrinter() {
		// Updates the record under the address the page opened with, which can differ from the
		// printer's current address.
		_printUtil.setPrinter(_printer, _addrPre);
		exitAfterSaveSuc();
	}

	private void exitAfterSaveSuc() {
		Intent intent = new Intent();
		// The caller receives the final address under INTENT_ADDR with RESULT_OK.
		intent.putExtra(INTENT_ADDR, _addr);
		setResult(RESULT_OK, intent);
		finish();
	}

	private void conn(int residSuc, int residFail, byte[] printDataAfterConnected) {
		// One progress dialog is created lazily and reused; the connection handler cancels it.
		if (dialogConn == null) {
			dialogConn = new CustomProgressDialog(this, R.string.asp_cpd_con);
		}
		dialogConn.show();
		// setData must come before conn because the same callback object serves every attempt.
		_callBackConn.setData(residSuc, residFail, printDataAfterConnected);
		_printer.conn(_callBackConn);
	}

	private void showDialogConnError(final int residSuc) {
		new AlertDialog.Builder(this)
				.setTitle(R.string.dialog_alert)
				.setMessage(R.string.api_dm_conn_error)
				.setNegativeButton(R.string.asp_d_save, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Saving after a failed connection uses the same add/edit split as a
						// successful one.
						if (_isSet) {
							setPrinter();
						}
						else {
							addPrinterOfConnected();
						}
					}
				})
				.setPositiveButton(R.string.api_dbt_conn_again, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A retry passes null data, keeping it a save attempt, and -1 as the
						// failure message; that value is not read on the save path, since a
						// null-data failure shows this dialog again.
						conn(residSuc, -1, null);
					}
				})
				.create()
				.show();
	}

	/** 连接后回调 */
	private class CallBackConn implements CallbackConn {

		/**
		 * String ids for the toast after a connection succeeds and after a print attempt fails.
		 */
		private int residSuc;
		private int residFail;
		/** 非空  此时执行操作是测试打印   null 此时执行添加、修改打印机 */
		private byte[] dataForPrint;

		// 用于回调
		private Handler mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Closes the progress dialog first. On success it shows a toast and, only for a
				// save attempt (null data), stores the printer; on failure a save attempt gets the
				// save-anyway and retry dialog, and a print attempt only a toast.
				dialogConn.cancel();
				if (msg.what == DeviceBase.WHAT_RS_SUC) {
					toast(residSuc);
					// 如果是测试打印，则到此结束
					if (dataForPrint == null) {
						if (_isSet) {
							setPrinter();
						}
						else {
							addPrinterOfConnected();
						}
					}
				}
				else {
					// 添加、修改时提示连接失败对话框，测试打印时提示失败
					if (dataForPrint == null) {
						showDialogConnError(residSuc);
					}
					else {
						toast(residFail);
					}
				}
			}
		};

		@Override
		public void suc() {
			// For a print attempt the data is written before the success message is posted, so
			// this toast reports the connection while the write result arrives separately through
			// _callBackWrite.
			if (dataForPrint != null) {
				_callBackWrite.setData(dataForPrint);
				_printer.write(_callBackWrite);
			}
			mHandler.sendEmptyMessage(DeviceBase.WHAT_RS_SUC);
		}

		@Override
		public void fail() {
			mHandler.sendEmptyMessage(DeviceBase.WHAT_RS_FAIL);
		}

		void setData(int residSuc, int residFail, byte[] printDataAfterConnected) {
			this.dataForPrint = printDataAfterConnected;
			this.residSuc = residSuc;
			this.residFail = residFail;
		}
	}

	@Override
	protected void toast(int residId) {
		Toast.makeText(this, residId, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void log(String msg) {
		Log.d("ActPrinterInfo", msg);
	}
}
