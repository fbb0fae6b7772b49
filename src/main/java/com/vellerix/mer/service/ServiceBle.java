/*
 * Accepts incoming Bluetooth RFCOMM connections when the service is started in server mode.
 * startServer opens one listening socket under the standard Serial Port Profile UUID and
 * broadcasts that the server started. A background thread then registers each accepted socket with
 * the terminal controller as a buyer terminal and broadcasts the connection. Client mode does
 * nothing here, and onDestroy closes the listening socket, which makes the blocking accept fail
 * and ends the thread.
 */
package com.vellerix.mer.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import com.vellerix.mer.device.DeviceBle;

import java.io.IOException;
import java.util.UUID;

public final class ServiceBle extends ServiceTerm{
    private final UUID	MY_UUID_SECURE   = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private BluetoothAdapter _bluetoothAdapter;//蓝牙适配器 
    BluetoothServerSocket _bleServerSocket =null;//蓝牙服务器Socket
    @Override
    public void onCreate() {
        super.onCreate();
    	_bluetoothAdapter =BluetoothAdapter.getDefaultAdapter();
    }
    @Override
    public void onDestroy() {
        if(_bleServerSocket !=null){
            try { _bleServerSocket.close(); } catch (IOException e) {e.printStackTrace();}
            _bleServerSocket =null;
        }
        super.onDestroy();
    }
	@Override
	protected	void startServer(){
        // A non-null socket means a server is already listening, so repeated start commands do not
        // open a second one.
        if(_bleServerSocket ==null){
	        try { 
				_bleServerSocket = _bluetoothAdapter.listenUsingRfcommWithServiceRecord("BBG", MY_UUID_SECURE);
		        sendNoticeOfServerStarted();
			} catch (IOException e) {e.printStackTrace();
				return;
			} 
	        if(_bleServerSocket !=null){
	            // The thread keeps its own reference, so it closes the socket it accepted on even
	            // after onDestroy has cleared the field.
	            final BluetoothServerSocket serverSocket = _bleServerSocket;
	            new Thread(){
	    	        @Override
	    	        public void run() {
	    	        	while(true){
	    	        		log("进入到AcceptThread线程-333");
	    	        		try {
								BluetoothSocket socket = serverSocket.accept();
	    	                    DeviceBle device =new DeviceBle(socket);
	    	                    _termCtrl.addTermBuyer(ServiceBle.this,device);
		                        sendNoticeOfConnStateChanged(socket.getRemoteDevice().getAddress(), true);
							} catch (IOException e) {
		    	        		log("进入到AcceptThread线程-343");
								e.printStackTrace();
								try { serverSocket.close(); } catch (IOException e2) {e2.printStackTrace();}
								// The field is cleared only if it still holds this socket, so a
								// later startServer can open a new one without a stale check
								// blocking it.
								if(_bleServerSocket == serverSocket) _bleServerSocket =null;
								break;
							}
	    	        	}
	    	        }
	        	}.start();
	        }
        }
	}
	@Override
	protected	void connAsClient(String addr){}
}
