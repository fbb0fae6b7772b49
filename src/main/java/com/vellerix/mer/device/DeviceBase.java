/*
 * Base for a device connection that owns a thread with its own Looper; the constructor starts the
 * thread, and conn and write post messages that run there in order. Subclasses supply the blocking
 * conn() and write(byte[]), which handleMessageInDeviceThread calls before reporting through the
 * request's callback. setConn tracks the connected flag and notifies registered listeners only
 * when it changes.
 */
package com.vellerix.mer.device;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.vellerix.mer.app.MyUtils;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public abstract class DeviceBase extends Thread {
	public final static int CONN_TYPE_WIFI = 0, CONN_TYPE_BLUETOOTH = -1, CONN_TYPE_USB = -2, CONN_TYPE_CLOUD = -3;
	/**
	 * volatile so callers spinning in write and conn see the Handler once the device thread
	 * assigns it in run.
	 */
	protected volatile Handler mHandler;
	private boolean _isConn;
	public final static int WHAT_DEVICE_CONN = 0, WHAT_DEVICE_WRITE = 1;
	public final static int WHAT_RS_FAIL = 0, WHAT_RS_SUC = 1;
	public final static String RESULT_ADDR = "A";
	private String _addr;
	/**
	 * The copy-on-write set lets listeners be added or removed from any thread, even while setConn
	 * iterates; adding the same listener twice has no effect.
	 */
	private Set<OnConnChangedListener> _setOnConnChangedListeners = new CopyOnWriteArraySet<>();

	protected DeviceBase(String addr) {
		_addr = addr;
		start();
	}

	public void write(BbgWriter callBack) {
		Log.i("DeviceBase", "write-32");
		// Busy-waits until run has created the Handler, since the thread started in the
		// constructor may not have reached that point yet.
		while (this.mHandler == null) {
			Thread.yield();
		}
		Message msg = this.mHandler.obtainMessage();
		msg.obj = callBack;
		msg.what = WHAT_DEVICE_WRITE;
		Log.i("DeviceBase", "write-39");
		this.mHandler.sendMessage(msg);
	}

	public void conn(CallbackConn callBack) {
		Log.i("DeviceBase", "conn");
		while (this.mHandler == null) {
			Thread.yield();
		}
		Message msg = this.mHandler.obtainMessage();
		msg.obj = callBack;
		msg.what = WHAT_DEVICE_CONN;
		this.mHandler.sendMessage(msg);
	}

	public final String getAddr() {
		// A missing address is logged, the flag is cleared directly without notifying listeners,
		// and an empty address is cached so this branch runs once.
		if (_addr == null) {
			// 这种方式通讯的不能不设置地址
			_isConn = false;
			MyUtils.addBugInfo(getClass(), 4, new StringBuilder("deviceType = " + getType() + "-name = " + getName()));
			_addr = "";
		}
		return _addr;
	}

	abstract public CharSequence getNameDef();

	abstract public int getType();

	public boolean isConn() {
		return _isConn;
	}

	abstract protected boolean conn();

	abstract protected boolean write(byte[] datas);

	public void close() {
		setConn(false);
	}

	protected void setConn(boolean isConn) {
		if (_isConn != isConn) {
			_isConn = isConn;
			for (OnConnChangedListener listener : _setOnConnChangedListeners) {
				listener.changed(isConn);
			}
		}
	}

	@Override
	public void run() {
		Looper.prepare();
		this.mHandler = new Handler(Looper.myLooper()) {
			@Override
			public void handleMessage(Message msg) {
				Log.d("DeviceBase", "mHandler-handleMessage-94");
				handleMessageInDeviceThread(msg);
			}
		};
		Looper.loop();
	}

	protected void handleMessageInDeviceThread(Message msg) {
		switch (msg.what) {
			case WHAT_DEVICE_CONN: {
				CallbackConn callbackConn = (CallbackConn) msg.obj;
				if (conn()) {
					setConn(true);
					callbackConn.suc();
				} else {
					callbackConn.fail();
				}
				break;
			}
			case WHAT_DEVICE_WRITE: {
				BbgWriter writer = (BbgWriter) msg.obj;
				byte[] datas = writer.getData();
				Log.d("DeviceBase", "handleMessageInDeviceThread-114-_isConn = " + _isConn);
				// A write first uses the current connection; if it is not connected or the write
				// fails, it reconnects once and writes again, and only then reports fail. Each
				// break leaves the switch right after suc.
				if (_isConn) {
					Log.d("DeviceBase", "handleMessageInDeviceThread-116");
					if (write(datas)) {
						Log.d("DeviceBase", "handleMessageInDeviceThread-118");
						writer.suc();
						break;
					}
				}
				Log.d("DeviceBase", "handleMessageInDeviceThread-123");
				if (conn()) {
					Log.d("DeviceBase", "handleMessageInDeviceThread-125");
					setConn(true);
					if (write(datas)) {
						Log.d("DeviceBase", "handleMessageInDeviceThread-128");
						writer.suc();
						break;
					}
				}
				Log.d("DeviceBase", "handleMessageInDeviceThread-133");
				writer.fail();
				break;
			}
		}
	}

	// 注册连接状态变化的监听
	public void setOnConnChangedListener(OnConnChangedListener onConnChangedListener) {
		_setOnConnChangedListeners.add(onConnChangedListener);
	}
	public void removeConnChangedListener(OnConnChangedListener onConnChangedListener) {
		_setOnConnChangedListeners.remove(onConnChangedListener);
	}

	public interface OnConnChangedListener {
		void changed(boolean isConn);
	}
}
