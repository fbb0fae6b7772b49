/*
 * Lets the user pick a Bluetooth device and returns its address under the extra "A" with
 * RESULT_OK. initView checks the default adapter. With no adapter, a dialog ends the screen. If
 * Bluetooth is off, a dialog asks the system to turn it on and onActivityResult then fills the
 * lists; otherwise the lists are filled at once. Bonded devices come from the adapter. A search,
 * started only with fine location permission, feeds newly found devices into the second list
 * through the broadcast receiver. Picking a bonded device returns right away, while picking a
 * found device first connects through DeviceBle and returns only on success.
 */
package com.vellerix.mer.device;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.widget.WdTopBar;
import com.vellerix.mer.R;
import com.vellerix.mer.widget.CustomProgressDialog;

import java.util.ArrayList;
import java.util.List;

import net.duohuo.dhroid.ioc.annotation.InjectView;

/**
 * 打开蓝牙, 如果已经绑定或配对就返回
 * RESULT_OK 时返回设备地址 
 */
public final class ActBluetooth extends BaseAct{
	
	@InjectView(id = R.id.dab_wtb)
	private WdTopBar wtb;
	@InjectView(click = "onClickCallback", id = R.id.dab_tv_search)
	private TextView tvSearch;
	@InjectView(id = R.id.dab_tv_search_rs)
	private TextView tvSearchRs;
	@InjectView(id = R.id.dab_lv_bond)
	private ListView lvBond;
	@InjectView(id = R.id.dab_lv_unbond)
	private ListView lvUnbond;
	
	/**
	 * Request code sent with ACTION_REQUEST_ENABLE; onActivityResult matches it to know the enable
	 * prompt was answered.
	 */
	private final int REQUEST_ENABLE_BT = 1; 
	private BluetoothAdapter _bta; 
	/**
	 * Snapshot of the adapter's bonded set, copied into a list so rows can be looked up by
	 * position; found devices already in it are not added again.
	 */
	private List<BluetoothDevice> _listBond;
	/** 搜索到的未配对的设备 */
	private List<BluetoothDevice> _listUnbond;
	private AdapterBle _adapterBond;
	private AdapterBle _adapterUnbond; 
	private CustomProgressDialog _dialogProgress;
	/**
	 * Set when a tap on a found device cancels discovery, so the discovery-finished broadcast that
	 * follows keeps the paused text instead of the finished text; searchDevice clears it.
	 */
	private boolean _isSuspend;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_act_bluetooth);
		initView();
		
		//注册广播监听,注册蓝牙设备状态改变和搜索状态改变
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		// Registered before any search can start, so results from discovery reach the receiver;
		// onDestroy unregisters it to match.
		registerReceiver(receiver, filter);
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		//注销广播监听
		unregisterReceiver(receiver);
	}
	
	//处理开启蓝牙开关回调
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an accepted enable prompt fills the lists; if the user declines, nothing is listed
		// and the screen stays open.
		if (resultCode ==  Activity.RESULT_OK) {
			switch (requestCode) {
	        case REQUEST_ENABLE_BT:
				showDevices();
	            break;
			}
		}
	}
	
	//receiver广播监听处理
	private final BroadcastReceiver receiver =  new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            log("receiver-action = " + action);
            
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {//从意图下找到设备
                // 得到蓝牙设备
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Log.i("ActBluetooth", "搜索设备 = " + device.getAddress() + "-name = " + device.getName());
                // Discovery can report the same address more than once, and bonded devices can be
                // reported too; checking both lists keeps each address in a single row.
                if (unExist(_listBond, device.getAddress()) && unExist(_listUnbond, device.getAddress())) {
					_listUnbond.add(device);
					_adapterUnbond.notifyDataSetChanged();
				}
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                //状态改变的广播, 不处理
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                //搜索完成
            	if (!_isSuspend) {
            		tvSearchRs.setText(R.string.ab_tv_seach_finish);
				}
            	// Whether paused or finished, the button now offers a new search and the progress
            	// dialog shown by searchDevice is closed.
            	tvSearch.setText(R.string.ab_tv_seach_again);
            	_dialogProgress.dismiss();
            }
        }
    };
	
    //去连接
    private void conn(final String addr) {
    	
    	final CustomProgressDialog dialog = new CustomProgressDialog(this);	// 创建连接进度对话框
		dialog.setMessage(R.string.conn_bluetooth);
		dialog.show();
		
    	// The connection goes through the instance for this address; its callbacks only post
    	// messages, and the Handler below does the UI work.
    	final DeviceBle deviceBle = DeviceBle.getInstance(addr);
    	
    	//对方法连接结果回调处理
    	final Handler mHandler = new Handler(){
			
    		@Override
			public void handleMessage(Message msg) {
				// The connect dialog is cancelled for both outcomes; any message other than
				// WHAT_RS_SUC counts as failure and leaves the screen open.
				dialog.cancel();
				
				switch (msg.what) {
				case DeviceBase.WHAT_RS_SUC:
					checkDevice(addr);
					break;

				default:
					Toast.makeText(ActBluetooth.this, R.string.ab_t_conn_error, Toast.LENGTH_SHORT).show();
					break;
				}
			}
    		
    	};
		
    	//异步获取连接结果
		deviceBle.conn(new CallbackConn() {
			
			@Override
			public void suc() {
				mHandler.sendEmptyMessage(DeviceBase.WHAT_RS_SUC);
			}
			
			@Override
			public void fail() {
				mHandler.sendEmptyMessage(DeviceBase.WHAT_RS_FAIL);
			}
		});
	}
	
	/**
	 * Both list taps and a successful connection end here, returning the address in the extra "A".
	 */
	private void checkDevice(String addr) {
		Intent intent = new Intent();
		intent.putExtra("A", addr);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
	
	//初始化view
	private void initView() {
		_bta = BluetoothAdapter.getDefaultAdapter();
		if (_bta == null) {
			showDialogNoBlueTooth();
		} else {
			if (_bta.isEnabled()) {
				showDevices();
			} else {
				showDialogOpenBt();
			}
		}
	}
	
	private void showDevices() {
		// Each call rebuilds both lists and adapters, so devices found earlier are dropped.
		_listBond = new ArrayList<BluetoothDevice>(_bta.getBondedDevices());
		_listUnbond = new ArrayList<BluetoothDevice>();
		_adapterBond = new AdapterBle(this, _listBond);
		_adapterUnbond = new AdapterBle(this, _listUnbond);
		lvBond.setAdapter(_adapterBond);
		lvUnbond.setAdapter(_adapterUnbond);
		lvBond.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				BluetoothDevice device = _listBond.get(position);
				// The instance for a bonded device is obtained before returning, but no connection
				// is attempted, unlike a tap on a found device.
				DeviceBle.getInstance(device);
				checkDevice(device.getAddress());
			}
		});
		
		lvUnbond.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				BluetoothDevice device = _listUnbond.get(position);
				//暂停搜索
				if (_bta.isDiscovering()) {
					_isSuspend = true;
					_bta.cancelDiscovery();
					tvSearchRs.setText(R.string.ab_tv_seach_suspend);
					_dialogProgress.dismiss();
				}
				//连接
				conn(device.getAddress());
			}
		});
	}
	
	//点击回调
	public void onClickCallback(View v) {
		searchDevice();
	}
	
	/**
	 * search devices
	 * 需要定位权限
	 */
	private void searchDevice() {
		//startDiscovery,需要定位权限
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			// The progress dialog is made once and reused by later searches; the receiver
			// dismisses it when discovery finishes.
			if (_dialogProgress == null) {
				_dialogProgress = new CustomProgressDialog(this, R.string.search_bluetooth);
			}
			_dialogProgress.show();
			_isSuspend = false;
			boolean rs = _bta.startDiscovery();
			log("startDiscovery = " + rs + "==" + _bta.isDiscovering() + "-isEnabled = " + _bta.isEnabled());
		} else {
			showDialogPermissionLocation();
		}
	}
	
	
	private void showDialogPermissionLocation() {
		new AlertDialog.Builder(this).setTitle(R.string.dialog_alert)
		.setMessage(R.string.ab_dm_rq_location)
		.setNegativeButton(R.string.cancel, null)
		.setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Request code 10 is not checked in onRequestPermissionsResult, which looks only
				// at the permission name and grant.
				ActivityCompat.requestPermissions(ActBluetooth.this, new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION }, 10);
			}
		}).create().show();
	}
	
	@Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each entry is checked by name, so a granted ACCESS_FINE_LOCATION restarts the search,
        // while a denial does nothing.
        for (int i = 0; i < permissions.length; i++) {
            if (permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION) && grantResults[i] == PackageManager.PERMISSION_GRANTED) {//location
                searchDevice();
            }
        }
    }

	/**
	 * Both cancelling and backing out of this dialog close the screen, since nothing can be listed
	 * while Bluetooth is off.
	 */
	private void showDialogOpenBt() {
		// 提示框
		new AlertDialog.Builder(this)
				.setTitle(R.string.dialog_alert)
				.setMessage(R.string.setting_printer_blue_tooth_hint)
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						})
				.setPositiveButton(R.string.open_bluetooth,
						new DialogInterface.OnClickListener() { // 蓝牙开启

							@Override
							public void onClick(DialogInterface dialog, int which) {
								openBluetooth();
							}
						}).setOnCancelListener(new OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								finish();
							}
						}).create().show();
	}

	private void openBluetooth() {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
    }

	/**
	 * Shown when there is no Bluetooth adapter; every way out of the dialog finishes the screen.
	 */
	private void showDialogNoBlueTooth() {
		new AlertDialog.Builder(this).setTitle(R.string.dialog_alert)
		.setMessage(R.string.ab_t_no_bluetooth)
		.setPositiveButton(R.string.known,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
		.setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		}).create().show();
	}
	
	/**
	 * Linear scan by address that returns true for an empty list and false on the first match; for
	 * example, a list holding a device with address X gives false for X.
	 */
	private boolean unExist(List<BluetoothDevice> list, String addr) {
		for (BluetoothDevice device : list) {
			if (addr.equals(device.getAddress())) {
				return false;
			}
		}
		return true;
	}

}
