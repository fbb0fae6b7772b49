package com.vellerix.mer.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.vellerix.mer.app.MyUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Bluetooth RFCOMM printer. One instance per address is cached in the static map.
 */
public final class DeviceBle extends DeviceNet {
    private static Map<String, DeviceBle> map = new HashMap<>();
    /**
     * The well-known Serial Port Profile UUID.
     */
    private final UUID _uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private BluetoothDevice _device;
    private BluetoothSocket _socket;

    /**
     * Wraps a socket that is already connected and registers it under the remote address.
     */
    public DeviceBle(BluetoothSocket socket) {
        super(socket.getRemoteDevice().getAddress());
        _socket = socket;
        setConn(connSuc());
    }

    private DeviceBle(String addr) {
        super(addr);
    }

    public static DeviceBle getInstance(String addr) {
        synchronized (map) {
            DeviceBle result = map.get(addr);
            if (result == null) {
                result = new DeviceBle(addr);
                map.put(addr, result);
            }
            return result;
        }
    }

    public static DeviceBle getInstance(BluetoothDevice device) {
        String addr = device.getAddress();
        synchronized (map) {
            DeviceBle result = map.get(addr);
            if (result == null) {
                result = new DeviceBle(addr);
                map.put(addr, result);
                // _device is set only when the instance is created here. A cached instance keeps its
                // earlier value.
                result._device = device;
            }
            return result;
        }
    }

    private boolean connSuc() {
        boolean conn = true;
        try {
            _outputStream = _socket.getOutputStream();
            _inputStream = _socket.getInputStream();
            String addr = MyUtils.addBugPrintAddrNull(getClass(), this, "DeviceBle-connSuc-53");
            // Replaces any instance cached under the same address with this one.
            synchronized (map) {
                map.put(addr, this);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Stream setup failed, so the socket is closed and the connection is reported as
            // failed.
            close();
            conn = false;
        }
        return conn;
    }

    @Override
    protected boolean conn() {
        boolean conn = false;
        // If the adapter is off, this only asks to enable it and reports failure. A later attempt
        // must connect.
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            BluetoothAdapter.getDefaultAdapter().enable();
            Log.i("DeviceBluetooth", "61-BluetoothAdapter.getDefaultAdapter().isEnabled() = false");
        } else {
            String addr = getAddr();
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(addr);
            this._device = device;
            if (this._socket != null) {
                try {
                    this._socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                this._socket = device.createRfcommSocketToServiceRecord(_uuid);
                _socket.connect();
                conn = connSuc();
            } catch (IOException e) {
                Log.i("DeviceBluetooth", "45-建立通道异常--" + device.getName());
                e.printStackTrace();
                try {
                    // Before the single retry, the sockets of every cached device, including this
                    // one, are closed.
                    closeAll();
                    this._socket = device.createRfcommSocketToServiceRecord(_uuid);
                    _socket.connect();
                    conn = connSuc();
                } catch (IOException e1) {
                    Log.i("DeviceBluetooth", "49-建立通道异常--" + device.getName());
                    e1.printStackTrace();
                }
            }
        }
        return conn;
    }

    private void closeAll() {
        Collection<DeviceBle> cDeviceBluetooths;
        synchronized (map) {
            cDeviceBluetooths = new ArrayList<>(map.values());
        }
        for (DeviceBle deviceBle : cDeviceBluetooths) {
            deviceBle.close();
        }
    }

    public void close() {
        super.close();
        if (this._socket != null) {
            try {
                this._socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getType() {
        return DeviceBase.CONN_TYPE_BLUETOOTH;
    }

    @Override
    public CharSequence getNameDef() {
        if (this._device == null) {
            String addr = MyUtils.addBugPrintAddrNull(getClass(), this, "DeviceBle-getNameDef-120");
            // If no device is stored, it is looked up from the address.
            this._device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(addr);
            if (_device == null) {
                return "";
            }
        }
        return _device.getName();
    }
}
