/*
 * Screen for linking this device with other terminals over Wi-Fi or Bluetooth, in a buyer or
 * kitchen role chosen by an intent extra. onCreate sets up state, fills the lists in initView and
 * registers one BroadcastReceiver, which onDestroy unregisters. The receiver drives Bluetooth
 * discovery and pairing and reacts to connection and server broadcasts from ServiceTerm and
 * ServiceWifi. Clicks either start ServiceWifi or ServiceBle as a server, or connect to a stored
 * address as a client through DeviceCtrl. Every list change is written to the shared TermCtrl list
 * held in _listConnected, then the matching adapter is refreshed.
 */
package com.vellerix.mer.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.widget.WdTopBar;
import com.vellerix.mer.R;
import com.vellerix.mer.adapter.AdapterTerm;
import com.vellerix.mer.device.CallbackConn;
import com.vellerix.mer.device.DeviceBase;
import com.vellerix.mer.device.DeviceCtrl;
import com.vellerix.mer.device.DeviceWifi;
import com.vellerix.mer.device.Term;
import com.vellerix.mer.device.TermCtrl;
import com.vellerix.mer.device.TermDispatch;
import com.vellerix.mer.service.ServiceBle;
import com.vellerix.mer.service.ServiceTerm;
import com.vellerix.mer.service.ServiceWifi;
import com.vellerix.mer.widget.WdIp;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.duohuo.dhroid.ioc.annotation.InjectView;

/**
 * 初始化
 * 作为客户端请求服务器
 * 作为服务器等待客户端
 * */
public final class ActTerm extends BaseAct {
	
	/**
	 * Key of the boolean extra read in onCreate; true selects the buyer list and role, and a
	 * missing extra means false, the kitchen role.
	 */
	public static final String INTENT_EXTRA_IS_CONN_TO_BUYER = "A";
	
	@InjectView(id=R.id.abt_wtb)
	private WdTopBar wtb;
	@InjectView(click="onClickCallBack", id=R.id.abt_rb_wifi)
	private RadioButton _rbWifi;
	@InjectView(click="onClickCallBack", id=R.id.abt_rb_ble)
	private RadioButton _rbBle;
	@InjectView(id=R.id.abt_v_ble)
	private View _vBle;
	@InjectView(id=R.id.abt_v_wifi)
	private View _vWifi;
	@InjectView(id=R.id.abt_tv_ip)
	private TextView _tvIp;
	@InjectView(click="onClickCallBack", id=R.id.abt_bt_open)
	private TextView _btOpen;
	@InjectView(click="onClickCallBack", id=R.id.abt_bt_refresh)
	private TextView _btRefresh;
	@InjectView(id=R.id.abt_v_device)
	private View _vDevices;
	@InjectView(id=R.id.abt_tv_status)
	private TextView _tvStatus;
	@InjectView(id=R.id.abt_lv_connected)
	private ListView _lvConnected;
	@InjectView(id=R.id.abt_lv_bond)
	private ListView _lvBond;
	@InjectView(id=R.id.abt_lv_unbond)
	private ListView _lvUnbond;
	
	/**
	 * Request code passed with the discoverability request in openBleDiscover.
	 */
	private final int REQUEST_ENABLE_BT = 10;
	private boolean _isConnToBuyer;//作为买家还是卖家连接其他手机
	
	private AdapterTerm _adapterConnected;//连接过的设备
	/**
	 * Each label adapter mirrors the device list of the same kind, item for item, because a click
	 * position in _lvUnbond is used directly as an index into _listUnbond.
	 */
	private ArrayAdapter<String> _adapterBond, _adapterUnbond;//已配对, 未配对
	/**
	 * The list object returned by TermCtrl for the chosen role; adds and removes here go straight
	 * to that list.
	 */
	private List<Term> _listConnected;
	private BluetoothAdapter _bluetoothAdapter;
	private List<BluetoothDevice> _listBond;
	private List<BluetoothDevice> _listUnbond;
	private Resources _resources;
	
	private TermCtrl _termCtrl;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_bluetooth);
		
		_listBond = new ArrayList<BluetoothDevice>();
		_listUnbond = new ArrayList<BluetoothDevice>();
		_bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// Read before initView, which uses it to pick which TermCtrl list to show.
		_isConnToBuyer = getIntent().getBooleanExtra(INTENT_EXTRA_IS_CONN_TO_BUYER, false);
		_resources = getResources();
		_termCtrl = TermCtrl.getInstance(this);
		
		initView();
		// Registered only after initView, because the receiver writes to the adapters that
		// initView creates.
		initReceiver();
	}
	
	/**
	 * 初始化视图
	 * */
	private void initView() {
		// Only STATE_OFF shows the open button; any other adapter state, including turning on, is
		// reported as open.
		if(_bluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF) {
			_tvStatus.setText(R.string.close);
			_btOpen.setVisibility(View.VISIBLE);
		} else {
			_tvStatus.setText(R.string.open);
		}
		
		_listConnected = _isConnToBuyer ? _termCtrl.getListBuyer() : _termCtrl.getListKitchen();
		_adapterConnected = new AdapterTerm(this, _listConnected);
		_lvConnected.setAdapter(_adapterConnected);
		
		_adapterBond = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		_lvBond.setAdapter(_adapterBond);
		_adapterUnbond = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		_lvUnbond.setAdapter(_adapterUnbond);
		
		_lvConnected.setOnItemClickListener(_onItemClickListener);
		_lvConnected.setOnItemLongClickListener(_onItemLongClickListener);
		_lvBond.setOnItemClickListener(_onItemClickListener);
		_lvUnbond.setOnItemClickListener(_onItemClickListener);
	}
	
	private AdapterView.OnItemClickListener _onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The bonded list shares this listener but has no case here, so clicking a paired
			// device does nothing.
			switch(parent.getId()) {
			case R.id.abt_lv_connected:
				this.clickConnected(position);
				break;
			case R.id.abt_lv_unbond:
				try {
					// createBond 通过反射调用
					Method createBondMethod = BluetoothDevice.class.getMethod("createBond");
					createBondMethod.invoke(_listUnbond.get(position));
				} catch (NoSuchMethodException e1) {
					e1.printStackTrace();
				} catch (IllegalAccessException e2) {
					e2.printStackTrace();
				} catch (IllegalArgumentException e3) {
					e3.printStackTrace();
				} catch (InvocationTargetException e4) {
					e4.printStackTrace();
				}
				break;
			}
		}
		
		/**
		 * 连接已连接过的设备
		 * */
		void clickConnected(int position) {
			Term term = _listConnected.get(position);
			log("clickConnected-246");
			// A term that is already connected is ignored.
			if(term.isConn()) return;

			log("clickConnected-249");
			// Dispatch terms with an address are dialed as a client; other terms start this device
			// as a server on the term's own transport and tell the user that the other side must
			// connect.
			if(term instanceof TermDispatch) {
				log("clickConnected-252");
				String addr = term.getAddr();
				if(addr != null) {
					log("clickConnected-255");
					connAsClient(addr);
				} else log("clickConnected-259-没有地址的设备被点击");
			} else {//terminal
				if(term.getAddr() != null) {
					startAsServer(term.isWifiConn());
					showDialogClientUnconnected(term);
				}
			}
		}
		
	};
	
	private AdapterView.OnItemLongClickListener _onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			
			showDialogDel(position);
			
			return true;
		}

	};
	
	private BroadcastReceiver _receiver = new BroadcastReceiver() {
		// Kept between broadcasts so the dialog shown when discovery starts can be dismissed when
		// it finishes.
		ProgressDialog progressDialog = null;
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Bonded devices and devices already listed are skipped, so repeated ACTION_FOUND
				// broadcasts for one device add it once.
				if(device.getBondState() != BluetoothDevice.BOND_BONDED && !_listUnbond.contains(device)) {
					_listUnbond.add(device);
					_adapterUnbond.add(label(device));
				}
			} else if(BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
				BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Only a change into BONDED is handled; the device moves from the unpaired list to
				// the paired list, and its label moves with it.
				if(device.getBondState() == BluetoothDevice.BOND_BONDED) {
					_listBond.add(device);
					_listUnbond.remove(device);
					_adapterBond.add(label(device));
					_adapterUnbond.remove(label(device));
				}
			} else if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				// Only the switch to ON updates the screen, hiding the open button shown by
				// initView.
				if(_bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
					_tvStatus.setText("启动");
					_btOpen.setVisibility(View.GONE);
				}
			} else if(BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
				progressDialog = ProgressDialog.show(context, "请稍等...", "搜索蓝牙设备中...", true);
			} else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				// Discovery has already finished here; the progress dialog is closed only if a
				// start broadcast created it.
				_bluetoothAdapter.cancelDiscovery();
				if(progressDialog != null) progressDialog.dismiss();
			} else if(ServiceTerm.ACTION_CONN_CHANGED.equals(action)) {
				handleStatusChange(intent);
			} else if(ServiceTerm.ACTION_SERVER_STARTED.equals(action)) {
				toast(R.string.ablt_t_server_start);
			} else if(ServiceWifi.ACTION_BIND_EXCEPTION.equals(intent.getAction())) {
				showDialogOfBindException();
			}
		}
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with registerReceiver in initReceiver; without it the receiver would outlive the
		// activity.
		unregisterReceiver(_receiver);
	}
	
	/**
	 * Each radio button hides the other transport's panel; the chosen panel is shown by showIp, or
	 * by addBleDevice in the kitchen role.
	 */
	public void onClickCallBack(View view) {
		switch (view.getId()) {
		case R.id.abt_rb_wifi:
			_vBle.setVisibility(View.GONE);
			addWifiDevice();
			break;
		case R.id.abt_rb_ble:
			_vWifi.setVisibility(View.GONE);
			addBleDevice();
			break;
		case R.id.abt_bt_open:
			// enable returns before the radio is on; the screen updates when ACTION_STATE_CHANGED
			// reaches the receiver.
			_bluetoothAdapter.enable();
			break;
		case R.id.abt_bt_refresh:
			// Results arrive as ACTION_FOUND broadcasts, with a progress dialog shown between the
			// discovery-started and discovery-finished broadcasts.
			_bluetoothAdapter.startDiscovery();
			break;
		}
	}
	
	private void addWifiDevice() {
		showIp();
		// A buyer waits for clients as a Wi-Fi server; a kitchen is asked for the server's name
		// and address.
		if(_isConnToBuyer) startAsServer(true);
		else showDialogWifi();
	}
	
	private void showIp() {
		WifiManager wifiManage = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		// Turns Wi-Fi on when it is off, then shows this device's address so the other side can
		// enter it.
		if(!wifiManage.isWifiEnabled()) wifiManage.setWifiEnabled(true);
		WifiInfo wifiInfo = wifiManage.getConnectionInfo();
		_vWifi.setVisibility(View.VISIBLE);
		_tvIp.setText(intToIp(wifiInfo.getIpAddress()));
	}
	
	private String intToIp(int i) {  
        return (i & 0xFF) + "." + ((i >> 8) & 0xFF)   
            + "." + ((i >> 16) & 0xFF)   
            + "." + (i >> 24 & 0xFF); 
	}
	
	private void addBleDevice() {
		// A buyer makes itself discoverable and starts the Bluetooth server; a kitchen gets the
		// scan and pair panel instead.
		if(_isConnToBuyer) {
			openBleDiscover();
			startAsServer(false);
		} else _vBle.setVisibility(View.VISIBLE);
	}
	
	private void startAsServer(boolean isWifi) {
		Intent intent = getIntentOfService(isWifi);
		// Tells the started service to run as the listening side.
		intent.putExtra(ServiceTerm.INTENT_EXTRA_IS_SERVER, true);
		startService(intent);
	}
	
	/**
	 * 显示连接服务器地址对话框
	 * */
	private void showDialogWifi() {
		final View view = LayoutInflater.from(this).inflate(R.layout.dialog_add_device_wifi, null);
		// The confirm button starts with no listener and gets one after show, so the button no
		// longer dismisses the dialog by itself and a failed check can keep the dialog open.
		final AlertDialog dialog = new AlertDialog.Builder(this)
		.setTitle(R.string.ablt_d_title_wifi)
		.setView(view)
		.setNegativeButton(R.string.cancel, null)
		.setPositiveButton(R.string.confirm, null)
		.create();
		
		dialog.show();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText etName = (EditText) view.findViewById(R.id.dadw_et_name);
				WdIp wdIp = (WdIp) view.findViewById(R.id.dadw_wd_ip);
				
				String name = etName.getText().toString().trim();
				if(name.equals("")) {
					toast(R.string.ablt_t_device_name_null);
					return;
				}
				
				// When getIp returns null, nothing happens and the dialog stays open.
				String ip = wdIp.getIp();
				if(ip != null) {
					// The term is registered in TermCtrl under the given name, and the stored
					// kitchen term for this address is added to the shown list before the
					// connection attempt.
					DeviceWifi device = new DeviceWifi(ip, 54322);
					_termCtrl.addTermDispatch(device, name);
					_listConnected.add(_termCtrl.getTermKitchen(ip));
					_adapterConnected.notifyDataSetChanged();
					dialog.cancel();
					connAsClient(ip);
				}
			}
		});
	}
	
	private void connAsClient(final String addr) {
		// Built on the UI thread, where connAsClient is called, so the adapter refresh runs there
		// whatever thread calls suc.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				_adapterConnected.notifyDataSetChanged();
			}
		};
		
		// The address must already be registered in DeviceCtrl, as showDialogWifi does through
		// addTermDispatch, because conn is called on the lookup result without a null check.
		DeviceBase device = DeviceCtrl.getInstance().get(addr);
		device.conn(new CallbackConn() {
			
			@Override
			public void suc() {
				_termCtrl.getTermKitchen(addr).init(ActTerm.this);
				handler.sendEmptyMessage(0);
			}
			
			@Override
			public void fail() {}
		});
	}
	
	private Intent getIntentOfService(boolean isWifi) {
		return isWifi ? new Intent(this, ServiceWifi.class) : new Intent(this, ServiceBle.class);
	}
	
	/**
	 * 显示删除对话框
	 * @param position
	 */
	private void showDialogDel(final int position) {
		// The term is looked up when the dialog opens; on confirm it is removed from TermCtrl by
		// address and from the shown list by the same position.
		final Term termForDel = _listConnected.get(position);
		StringBuilder sbMessage = new StringBuilder();
		sbMessage.append(getResources().getString(R.string.at_d_del)).append(termForDel.getName());
		new AlertDialog.Builder(this)
		.setTitle(R.string.dialog_alert)
		.setMessage(sbMessage)
		.setNegativeButton(R.string.cancel, null)
		.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(_isConnToBuyer) {
					_termCtrl.delBuyer(termForDel.getAddr());
				} else {//kitchen
					_termCtrl.delKitchen(termForDel.getAddr());
					// Only a kitchen deletion reports RESULT_OK to the calling screen.
					setResult(RESULT_OK);
				}

				_listConnected.remove(position);
				_adapterConnected.notifyDataSetChanged();
			}
		}).create().show();
	}
	
	private void showDialogClientUnconnected(Term term) {
		StringBuilder sbMsg = new StringBuilder(term.getName());
		sbMsg.append(_resources.getString(R.string.at_d_msg_notice_client));
		new AlertDialog.Builder(ActTerm.this)
		.setTitle(R.string.dialog_alert)
		.setMessage(sbMsg)
		.setPositiveButton(R.string.known, null)
		.create().show();
	}
	
	private void openBleDiscover() {
		Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
		// A duration of 0 asks for the device to stay discoverable with no time limit.
		discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0);
		startActivityForResult(discoverableIntent, REQUEST_ENABLE_BT);
	}
	
	private void initReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
		intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);//bond(绑定)已经绑定
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);//手机蓝牙功能状态变化
		intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);//开始检索其他蓝牙设备
		intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);//结束检索其他蓝牙设备
		intentFilter.addAction(ServiceTerm.ACTION_CONN_CHANGED);//连接断开或连接建立
		intentFilter.addAction(ServiceTerm.ACTION_SERVER_STARTED);//服务器已启动
		intentFilter.addAction(ServiceWifi.ACTION_BIND_EXCEPTION);
		registerReceiver(_receiver, intentFilter);
	}
	
	private void handleStatusChange(Intent intent) {
		// Address of the terminal whose connection changed, as sent by ServiceTerm.
		String addr = intent.getStringExtra(ServiceTerm.NOTICE_ADDR);
		
		// With Bluetooth selected, the changed device leaves the paired list, so it no longer
		// appears among devices waiting to connect.
		if(_rbBle.isChecked()) this.removeFromListBond(addr);
		
		// A buyer adds a newly seen buyer term once; a kitchen only refreshes, because its terms
		// were added when entered.
		if(_isConnToBuyer) {
			Term termChanged = _termCtrl.getTermBuyer(addr);
			if(!_listConnected.contains(termChanged)) _listConnected.add(termChanged);
		}

		_adapterConnected.notifyDataSetChanged();
		// A missing status extra counts as false, so it also shows the error toast.
		if(!intent.getBooleanExtra(ServiceTerm.NOTICE_CONN_STATUS, false)) {
			toast(R.string.conn_status_error);
		}
		
		// Any connection change is reported as RESULT_OK to the caller.
		setResult(RESULT_OK);
	}
	
	private void removeFromListBond(String addr) {
		// Iterator removal lets the loop drop matches while walking the list, so every device with
		// this address is removed, not just the first.
		Iterator<BluetoothDevice> iterator = _listBond.iterator();
		while(iterator.hasNext()) {
			BluetoothDevice device = iterator.next();
			if(device.getAddress().equals(addr)) {
				iterator.remove();
				_adapterBond.remove(label(device));
			}
		}
		_adapterBond.notifyDataSetChanged();
	}
	
	/** The device's name, or its address when it has none. */
	private static String label(BluetoothDevice device) {
		return device.getName() != null ? device.getName() : device.getAddress();
	}
	
	/**
	 * Shown when ServiceWifi broadcasts that its server could not bind.
	 */
	private void showDialogOfBindException() {
		new AlertDialog.Builder(this)
		.setTitle(R.string.dialog_alert)
		.setMessage(R.string.at_d_msg_wifi_server_error)
		.setPositiveButton(R.string.confirm, null)
		.create().show();
	}
	
	private void showAcceptConfirm(BluetoothDevice device) {
		StringBuilder sbMsg = new StringBuilder();
		sbMsg.append(device.getName()).append(_resources.getString(R.string.ablt_d_connect_apply));
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.dialog_alert).setMessage(sbMsg.toString())
		.setNegativeButton(R.string.ablt_d_connect_refuse, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		dialog.setPositiveButton(R.string.ablt_d_connect_agree, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).create().show();
	}
	
	private void handleConnRefuseNotice(BluetoothDevice device) {
		toast(R.string.ablt_t_connect_refuse);
		Iterator<Term> iterator = _listConnected.iterator();
		if(iterator.hasNext()) {
			Term term = iterator.next();
			if(term.getAddr().equals(device.getAddress())) {
			}
			iterator.remove();
		}
		
		_adapterConnected.notifyDataSetChanged();
		_adapterBond.add(label(device));
		_listBond.add(device);
	}
	
	@Override
	protected void toast(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}
	
	@Override
	protected void log(String msg) {
		Log.i("ActBluetooth", msg);
	}
	
}
