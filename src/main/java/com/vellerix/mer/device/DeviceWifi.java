/*
 * A TCP printer or terminal reached by host address and port. Instances are cached in a static map
 * by address only, so a second `getInstance` with another port returns the first instance
 * unchanged. `connSuc` takes the socket streams that `write` uses, and `write` retries failures by
 * reconnecting.
 */
package com.vellerix.mer.device;

import com.vellerix.mer.app.MyUtils;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

/**
 * wifi 对应的设备，端口号为访问的数据端口号
 *
 */
public final class DeviceWifi extends DeviceNet {

	private static Map<String,DeviceWifi> map  = new HashMap<String, DeviceWifi>();
	/** 端口 **/
	private int _port,_printNum=0;
	/** tcp ip 通讯的socket **/
	private Socket _socket;

	public final static int PORT_TERM = 54322,PORT_PRINTER = 9100;
	
	public DeviceWifi(String addr, int port) {
		super(addr);
		_port=port;
	}

	public static DeviceWifi getInstance(String addr, int port) {
		DeviceWifi ret = map.get(addr);
		if (ret == null) {
			ret = new DeviceWifi(addr, port);
			map.put(addr, ret);
		}
		return ret;
	}

	public DeviceWifi(Socket socket) throws IOException {
		// Wraps an already open socket: its remote address and port are used, its streams are
		// taken at once and the device is marked connected.
		this(socket.getInetAddress().getHostAddress(), socket.getPort());
		_socket=socket;
		connSuc();
		setConn(true);
	}

	@Override
	protected boolean write(byte[] data) {
		boolean ret = false;
		// _printNum counts failed attempts and is reset by a successful write. Once it
		// reaches 10, nothing is sent, the counter is reset and false is returned.
		if (_printNum < 10) {
		try {
			_outputStream.write(data);
			_outputStream.flush();
			_printNum = 0;
			ret = true;
		} catch (IOException e) {
			e.printStackTrace();
			try {
				_socket.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			// Each failure allows up to 20 connection tries before the recursive retry, so ten
			// failed writes cost at most 200 tries before false is returned.
			for (int i = 0; i<20 ; i++) {
				if (conn()) {
					break;
				}
			}
			_printNum++;
			ret = write(data);
		} 
		} else {
			_printNum = 0;
		}
		return ret;
	}

	@Override
	protected boolean conn() {
		try {
			String addr = MyUtils.addBugPrintAddrNull(getClass(), this,"DeviceWifi=conn-69");
			// The host comes from `addBugPrintAddrNull`; an I/O failure closes the device and
			// returns false.
			_socket = new Socket(addr, _port);
			connSuc();
			return true;
		} catch (UnknownHostException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
			close();
		}
		return false;
	}
	
	/**
	 * 连接成功后调用该方法
	 * @throws IOException 网络错误异常
	 */
	private void connSuc() throws IOException {
		// Streams are set only when the socket reports connected; otherwise the previous streams
		// stay.
		if (_socket.isConnected()) {
			_socket.setKeepAlive(true);
			_outputStream = _socket.getOutputStream();
			_inputStream=_socket.getInputStream();
		}
	}

	@Override
	public void close() {
		super.close();
		if (_socket != null) {
			try {
				_socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public int getType() {
		return 0;
	}

	@Override
	public CharSequence getNameDef() {
		return getAddr();
	}

	public int getPort() {
		return _port;
	}

	public void setPort(int port) {
		_port = port;
	}
}
