/*
 * Tracks USB printers and the wrappers (DeviceUsbBBg) kept for them in one shared list, requests
 * USB permission, and shows the list in a ListView. A single instance is built by init and
 * returned by getIns, which gives null until init runs. Each Context passed to registerReceiver
 * gets a Registor whose receiver handles attach, detach and permission broadcasts; these update
 * the shared list and the adapter's checked row, then call that context's callback. getListUsb
 * fills the list once from UsbManager, and getDeviceUsbBbg appends later devices, matching them by
 * the address string from getAddr. A list click made before permission exists is parked in
 * _posiClick until the grant broadcast arrives.
 */
package com.vellerix.mer.device;

import android.annotation.SuppressLint;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.seldevan.common.util.CallbackBbg;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public final class UsbUtil {
    private static UsbUtil _ins;
    private UsbManager _manager;
    /**
     * Row index clicked while permission was still pending; -1 means none. Set in the item click
     * handler, then consumed and reset to -1 in granted.
     */
    private int _posiClick = -1;
    /**
     * At most one Registor per Context; registerReceiver replaces an existing entry, and
     * unregisterReceiver removes it.
     */
    private Map<Context, Registor> _mapRegistor = new HashMap<>();
    /**
     * Holds one context's broadcast receiver and the PendingIntent used for its permission
     * requests; as an inner class it reads the outer _manager, _adapter and _posiClick.
     */
    private class Registor {
        private Context _context;
        private PendingIntent _pi;
        private CallbackBbg _callback;
        Registor(Context mContext, CallbackBbg callback) {
            _context = mContext;
            // The system answers a permission request by broadcasting this intent with
            // EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED added, and the filter below routes that
            // reply back to this same receiver.
            _pi = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION), 0);
            IntentFilter intentFilter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            intentFilter.addAction(ACTION_USB_PERMISSION);
            mContext.registerReceiver(receiver, intentFilter);
            _callback = callback;
        }

        /**
         * Callers pass the context used as the map key, which is the same context the receiver was
         * registered on.
         */
        void unregisterReceiver(Context mContext) {
            mContext.unregisterReceiver(receiver);
        }

        private BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any exception is logged and reported under code 1, so a failing handler does not
                // escape onReceive.
                try {
                    String action = intent.getAction();
                    Log.d("UsbUtil", "action = " + action);
                    if (ACTION_USB_PERMISSION.equals(action)) {
                        // A denied request does nothing here, so the callback is not called and
                        // _posiClick keeps its value.
                        synchronized (this) {
                            boolean isGranted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                            if (isGranted) {
                                granted(intent);
                            }
                        }
                    } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                        attached(intent);
                    } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                        detached(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    MyUtils.addBugInfo(getClass(), 1, e.getMessage());
                }
            }
        };

        /**
         * Finds or creates the wrapper for the device and grants it. If a click was waiting, that
         * row is checked and passed to the select listener before the position is cleared.
         */
        private void granted(Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            DeviceUsbBBg deviceBbg = getDeviceUsbBbg(device);
            deviceBbg.grant(_manager);
            if (_adapter != null) {
                if (_posiClick > -1) {
                    _adapter.setCheckedPosi(_posiClick);
                    if (_onDeviceSelectListener != null) {
                        _onDeviceSelectListener.select(getListUsb().get(_posiClick));
                    }
                    _posiClick = -1;
                }
                _adapter.notifyDataSetChanged();
            }
            _callback.suc(device);
        }

        /**
         * A device with permission is granted at once; otherwise permission is requested and the
         * reply reaches granted.
         */
        private void attached(Intent intent) {
            Toast.makeText(_context, R.string.pp_t_usb_conn, Toast.LENGTH_SHORT).show();
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            addBugInfo(device);
            DeviceUsbBBg deviceBbg = getDeviceUsbBbg(device);
            deviceBbg.attach(device);
            if (_manager.hasPermission(device)) {
                deviceBbg.grant(_manager);
            } else {
                _manager.requestPermission(device, _pi);
            }
            if (_adapter != null) {
                _adapter.notifyDataSetChanged();
            }
        }

        /**
         * The wrapper stays in the list and is only marked detached; the callback also gets
         * detached devices, so callbacks must check the device's state themselves.
         */
        private void detached(Intent intent) {
            Toast.makeText(_context, R.string.pp_t_usb_unconn, Toast.LENGTH_SHORT).show();
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            DeviceUsbBBg deviceBbg = getDeviceUsbBbg(device);
            deviceBbg.detach();
            if (_adapter != null) {
                _adapter.notifyDataSetChanged();
            }
            _callback.suc(device);
        }


    }

    private UsbUtil(Context mContext) {
        _manager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
    }

    /**
     * Must run before getIns is used; a second call replaces the instance, along with its
     * registrations and list.
     */
    public static void init(Application mContext) {
        _ins = new UsbUtil(mContext);
    }

    public static UsbUtil getIns() {
        return _ins;
    }

    /**
     * Unregistering first keeps a context from ever holding two receivers from this class.
     */
    public void registerReceiver(Context mContext, CallbackBbg callback) {
        if (_mapRegistor.containsKey(mContext)) {
            unregisterReceiver(mContext);
        }
        _mapRegistor.put(mContext, new Registor(mContext, callback));
    }

    public void unregisterReceiver(Context mContext) {
        Registor registor = _mapRegistor.remove(mContext);
        if (registor != null) {
            registor.unregisterReceiver(mContext);
        }
    }

    /**
     * Reports the device's identifying fields under code 33, or a note that the device was null.
     */
    private void addBugInfo(UsbDevice usbDevice) {
        StringBuilder sbData;
        if (usbDevice != null) {
            sbData = new StringBuilder("DeviceClass=") .append(usbDevice.getDeviceClass())
                .append("，DeviceId=").append(usbDevice.getDeviceId())
                .append("，DeviceName=").append(usbDevice.getDeviceName())
                .append("，DeviceProtocol=").append(usbDevice.getDeviceProtocol())
                .append("，DeviceSubclass=") .append(usbDevice.getDeviceSubclass())
                .append("，InterfaceCount=").append(usbDevice.getInterfaceCount())
                .append("，ProductId=").append(usbDevice.getProductId())
                .append("，VendorId=").append(usbDevice.getVendorId());
        } else {
            sbData = new StringBuilder("usbDevice == null");
        }
        MyUtils.addBugInfo(getClass(), 33, sbData);
    }

    /**
     * Finds the wrapper for a saved address. An exact match is connected and returned. Otherwise
     * the part before the separator (vendor, product and serial) is matched: one prefix match is
     * returned unconnected, but a second one makes the choice ambiguous. In that case a new
     * wrapper built from addr, not added to the list, is returned. Example: with saved
     * "1234567^&/dev/bus/usb/001/002" and only "1234567^&/dev/bus/usb/001/005" listed, the second
     * is returned.
     */
    public DeviceUsbBBg getDeviceUsbBbgForInitPrinter(Context mContext, String addr) {
        List<DeviceUsbBBg> devices = getListUsb();
        String addrPre = addr.split(Pattern.quote(usbAddrSplit))[0];
        DeviceUsbBBg bg;
        int len = devices.size();

        for (int i = 0; i < len; i++) {
            String addrCur = devices.get(i).getAddr();
            if (addrCur.equals(addr)) {
                bg = conn(mContext, devices.get(i));
                return bg;
            } else if (addrCur.startsWith(addrPre)) {
                bg = devices.get(i);
                for (i++; i < len; i++) {
                    addrCur = devices.get(i).getAddr();
                    if (addrCur.equals(addr)) {
                        bg = conn(mContext, devices.get(i));
                        return bg;
                    } else if (addrCur.startsWith(addrPre)) {
                        bg = null;
                    }
                }
                return bg != null ? bg : new DeviceUsbBBg(addr);
            }
        }

        bg = new DeviceUsbBBg(addr);
        return bg;
    }

    /**
     * Connects only when needed; without permission the connection happens later, so the returned
     * device may not be connected yet.
     */
    private DeviceUsbBBg conn(Context mContext, DeviceUsbBBg device) {
        if (!device.isConn()) {
            reconnForce(mContext, device);
        }

        return device;
    }


    /**
     * Does nothing when the wrapper has no UsbDevice. With permission it connects at once.
     * Otherwise it reuses the context's Registor, whose own callback then gets the result. If
     * there is none, it adds a temporary one that connects this device on grant and then
     * unregisters itself.
     */
    public void reconnForce(Context mContext, DeviceUsbBBg device) {
        final UsbDevice usbDevice = device.getUsbDevice();
        if (usbDevice != null) {
            if (_manager.hasPermission(usbDevice)) {
                device.conn();
            } else {
                Registor registor = _mapRegistor.get(mContext);
                if (registor == null) {
                    registor = new Registor(mContext, new CallbackBbg() {
                        @Override
                        public void suc(Object rs) {
                            // The callback also runs on detach and for other devices, so both the
                            // device identity and the permission are checked.
                            if (usbDevice.equals(rs) && _manager.hasPermission(usbDevice)) {
                                device.conn();
                                unregisterReceiver(mContext);
                            }
                        }
                    });
                    _mapRegistor.put(mContext, registor);
                }
                _manager.requestPermission(usbDevice, registor._pi);
            }
        }
    }

    @SuppressLint("NewApi")
    private String getAddr(UsbDevice usbDevice) {
        String serialNumber = "";
        if (Build.VERSION.SDK_INT >= 21) {
            serialNumber = usbDevice.getSerialNumber();
            if (serialNumber != null) {
                serialNumber = serialNumber.trim();
            }
        }

        String addr = usbDevice.getVendorId() + "" + usbDevice.getProductId() + serialNumber + usbAddrSplit + usbDevice.getDeviceName();

        return addr;
    }

    /**
     * Splits an address into its identity part and its device-name part; it is quoted when
     * splitting because ^ is a regex metacharacter.
     */
    private final String usbAddrSplit = "^&";
    /**
     * Linear search by full address; with no match, a new wrapper is appended without the
     * printer-class check that getListUsb applies. The local serialNumber holds the whole address.
     */
    private DeviceUsbBBg getDeviceUsbBbg(UsbDevice usbDevice) {
        String serialNumber = getAddr(usbDevice);

        for (DeviceUsbBBg device : getListUsb()) {
            String addr = MyUtils.addBugPrintAddrNull(getClass(), device, "UsbUtil-getDeviceUsbBbg-161");
            if (addr.equals(serialNumber)) {
                return device;
            }
        }

        DeviceUsbBBg device = new DeviceUsbBBg(usbDevice, serialNumber, _manager);
        _list.add(device);
        return device;
    }

    private List<DeviceUsbBBg> _list;
    private AdapterUsb _adapter;
    /**
     * The adapter is created once, with the first call's context, and reused for later list views.
     * addrChecked marks the first row whose address equals it.
     */
    public void bindListView(Context mContext, ListView lv, String addrChecked) {
        final List<DeviceUsbBBg> list = getListUsb();
        if (_adapter == null) {
            _adapter = new AdapterUsb(mContext, list);
        }

        if (addrChecked != null) {
            for (int i = 0; i < list.size(); i++) {
                String addr = MyUtils.addBugPrintAddrNull(getClass(), list.get(i), "UsbUtil-bindListView-177-i=" + i);
                if (addr.equals(addrChecked)) {
                    _adapter.setCheckedPosi(i);
                    break;
                }
            }
        }

        lv.setAdapter(_adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // _list is the same list the adapter shows, since getListUsb ran above.
                DeviceUsbBBg device = _list.get(position);
                final UsbDevice usbDevice = device.getUsbDevice();
                if (usbDevice == null) {
                    Toast.makeText(mContext, R.string.usb_unexist, Toast.LENGTH_SHORT).show();
                    // Reports the clicked position, every row's name, address and device, and the
                    // manager's current device map under code 25.
                    StringBuilder sbInfo = new StringBuilder("position=").append(position).append("; ");
                    DeviceUsbBBg tmp;
                    for (int i = 0, len = _list.size(); i < len; i++) {
                        tmp = _list.get(i);
                        sbInfo.append(i).append(": name=").append(tmp.getName()).append(",addr=").append(tmp.getAddr()).append(",usbDevice=").append(tmp.getUsbDevice()).append(";");
                    }
                    sbInfo.append(_manager.getDeviceList());
                    MyUtils.addBugInfo(getClass(), 25, sbInfo);
                } else {
                    if (_manager.hasPermission(usbDevice)) {
                        device.conn();
                        _adapter.setCheckedPosi(position);
                        if (_onDeviceSelectListener != null) {
                            _onDeviceSelectListener.select(device);
                        }
                    } else {
                        // Only one pending click is kept; a later click overwrites it. A Registor
                        // for mContext must already exist, since its PendingIntent is read here.
                        _posiClick = position;
                        _manager.requestPermission(usbDevice, _mapRegistor.get(mContext)._pi);
                    }
                }

            }
        });
    }


    /**
     * Fills the list only on first use; later changes arrive through the attach and detach
     * broadcasts. A device is kept only when its first interface has the printer class; others are
     * reported under code 23.
     */
    private List<DeviceUsbBBg> getListUsb() {
        if (_list == null) {
            Map<String, UsbDevice> mapUsb = _manager.getDeviceList();
            _list = new ArrayList<>(mapUsb.size());
            DeviceUsbBBg deviceBbg;
            for (UsbDevice device : mapUsb.values()) {
                log("getListUsb=216-device = " + device);
                if (device.getInterface(0).getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                    deviceBbg = new DeviceUsbBBg(device, getAddr(device), _manager);
                    if (_manager.hasPermission(device)) {
                        deviceBbg.grant(_manager);
                    }
                    _list.add(deviceBbg);
                } else {
                    MyUtils.addBugInfo(getClass(), 23, device.toString());
                }

            }
        }

        return _list;
    }


    /**
     * Called from list clicks that already have permission and from grants that finish a pending
     * click.
     */
    public interface OnDeviceSelectListener {
        void select(DeviceUsbBBg device);
    }
    private OnDeviceSelectListener _onDeviceSelectListener;
    public void setOnDeviceSelectListener(OnDeviceSelectListener listener) {
        _onDeviceSelectListener = listener;
    }
    /**
     * The same action string is used by the PendingIntent and by the receiver's filter, so both
     * must stay equal.
     */
    private final String ACTION_USB_PERMISSION = "com.vellerix.mer.USB_PERMISSION";
    private void log(String msg) {
        Log.d("UsbUtil", msg);
    }
}
