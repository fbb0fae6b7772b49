/*
 * Base for stream-based devices: subclasses open a connection and set `_outputStream`, and `write`
 * sends bytes through it.
 */
package com.vellerix.mer.device;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 用于socket或者URL的访问，IO的打印，主要包含输出流，输入流<br>
 * 	如wifi打印
 * <blockquote>
 * 	InputStream is = mSocket.getInputStream();<br>
 *	OutputStream os = mSocket.getOutputStream();<br>
 * </blockquote>
 * 
 *
 */
public abstract class DeviceNet extends DeviceBase {
	protected OutputStream _outputStream;// 输出流
	protected InputStream _inputStream;// 输入流

	protected DeviceNet(String addr) {
		super(addr);
	}
	/**
	 * 经过IO流向打印设备发送数据，初始化完毕，子类要做的就是写入IO流
	 */
	@Override
	protected boolean write(byte[] data) {
		boolean ret = true;
		try {
			// On an `IOException` it reconnects once via `conn` and retries the write once. If
			// reconnecting or the retry fails, the device is closed and false returned.
			_outputStream.write(data);
		} catch (IOException e) {
			e.printStackTrace();
			if (conn()) {
				try {
					_outputStream.write(data);
					return ret;
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			close();
			ret = false;
		}
		return ret;
	}
}
