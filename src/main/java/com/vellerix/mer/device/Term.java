/*
 * Wraps a `DeviceNet` with a display name and a role, and sends UTF-8 text to it through `write`.
 * Subclasses define `getRole` and `startInfoReceiver`. `init` calls `startInfoReceiver`, so the
 * handler from `setHandler` must be set before `init`. Equality and hash follow the bound device.
 */
package com.vellerix.mer.device;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.vellerix.mer.app.MyUtils;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * 终端抽象类，封装网络设备的连接状态与数据发送 <br>
 * 
 *  startInfoReceiver,多用于启动监听，返回信息是否被接收<br>
 */
abstract public class Term {
	/** UTF-8编码 **/
	public static final String CHARSET = "UTF-8";
	/** 失败标记 **/
	public static final char ERROR = '0';
	public static final int ROLE_BUYER = 1;
	public static final int ROLE_KITCHEN = 2;
	/** 成功标记 **/
	public static final char SUC = '1';
	/**业务场景接收更新的handler，需要在init前设置，否则不会被收到 **/
	protected Handler _handler;
	/**名称，如服务人员端，显示名称为用户姓名**/
	private String _name;
	
	/** 使用给出的名称 */
	protected Term(DeviceNet mDevice,String name){
		_name = name;
		_device = mDevice;
	}
	
	/** 不给出显示的名称时，以设备地址作为名称 */
	protected Term(DeviceNet mDevice){
		_device = mDevice;
		// `_name` has no initializer, so it is null here and the name always comes from
		// `addBugPrintAddrNull` on the device.
		if (_name == null) {
			_name = MyUtils.addBugPrintAddrNull(getClass(), _device,"Term-29");
		}
	}
	
	/**
	 * 一些准备需要做的工作，如启动监听信息返回
	 */
	public void init(final Context mContext){
		startInfoReceiver(mContext);
	}
	
	/**
	* 从消息值里解析出订单号
	* @param msg 消息值
	* @param start 消息里订单号的开始位置
	* @return 解析到订单号，解析失败则返回-1
	*/
	protected long parseOrderId(byte[] msg, int start) {
		try{
			// Decodes the bytes from start to the end as UTF-8 and trims them; e.g. message
			// "X:1024 " with start 2 gives 1024. Non-numeric text returns -1, while a start past
			// `msg.length` makes `copyOfRange` throw.
			String strOrderId = new String(Arrays.copyOfRange(msg, start, msg.length), Term.CHARSET).trim();
			return Long.valueOf(strOrderId);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	/**
	 * @return 角色
	 */
	abstract public int getRole();
	
	/***
	 * 启动监听，接收返回的信息
	 */
	protected abstract void startInfoReceiver(final Context mContext);

	public String getAddr() {
		if (_device != null) {
			return MyUtils.addBugPrintAddrNull(getClass(), _device,"Term-getAddr-55");
		}
		else 
			return null;
	}
	
	public void setHandler(Handler mHandler) {
		this._handler = mHandler;
	}

	/**
	 * 绑定dev
	 * */
	protected DeviceNet _device;
	
	/**
	 * 设备类型
	 * @return 没有设备时返回 -3
	 * */
	public int getType(){
		if (_device != null) {
			return _device.getType();
		}else 
			return -3;
	}
	
	/**
	 * 判断是否是wifi 链接方式
	 */
	public boolean isWifiConn(){
		return _device!=null?(_device instanceof DeviceWifi):false;
	}

	/**
	 * 数据发送，请在其它线程执行<br>
	 * 因为打印机很可能会阻塞发送数据流
	 * */
	public boolean write(String data) {
		boolean ret = false;
		try {
			Log.i("Term", "发送数据："+ data);
			// The text is encoded as UTF-8 and passed to the device's `write`, which may retry or
			// reconnect before returning.
			ret = _device.write(data.getBytes(CHARSET));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * 测试连接，返回本地设备的连接状态
	 */
	public boolean isConn(){
		return _device!=null?_device.isConn():false;
	}

	@Override
	public int hashCode() {
		// Two `Term` objects over equal devices count as one in hash-based collections.
		return _device.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof Term) {
			Term term = (Term) o;
			return _device.equals(term._device);
		}
		return false;
	}
}
