package com.vellerix.mer.device;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.mer.kitchen.DBOrderGoodsDispatch;
import com.vellerix.mer.bean.DOOrderGoodsDispatch;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.duohuo.dhroid.net.JSONUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Buyer-side terminal. It reads frames whose first byte is an opcode, stores new orders and
 * rebroadcasts order events inside this app.
 */
public class TermBuyer extends Term {
	public static final String ACTION_BBG_DISPATCH = "ACTION_BBG_DISPATCH";
	public static final String EXTRA_TAG = "B";
	public static final String EXTRA_TYPE_TERM = "D";
	public static final String EXTRA_ADDR = "A";
	public static final String EXTRA_ORDER_ID = "G";

	/**
	 * Opcodes are ASCII digit chars sent as the first byte of a frame. TermDispatch writes the
	 * same constants, so both sides must change together.
	 */
	public static final char OPT_ADD_ORDER = '2';
	public static final char OPT_CANCEL_ORDER = '3';
	public static final char OPT_SET_ORDER = '4';
	public static final char OPT_URG_ORDER = '5';

	private DBOrderGoodsDispatch _dbOrderGoodsDispatch;

	TermBuyer(DeviceNet device, String sn) {
		super(device, sn);
	}

	TermBuyer(DeviceNet device) {
		super(device);
	}

	@Override
	public void init(Context context) {
		_dbOrderGoodsDispatch = DBOrderGoodsDispatch.getInstance(context);
		super.init(context);
	}

	@Override
	protected void startInfoReceiver(final Context mContext) {
		// Reads on a background thread until a frame starts with a zero byte or an IOException
		// occurs, then closes the device.
		new Thread() {
			public void run() {
				
				log("startInfoReceiver-addr = " + getAddr());
				
				byte[] buf = null;
				try {
					while (true) {
						// A fresh buffer is zero-filled, so bytes left over from a longer earlier
						// frame never trail a shorter one.
						buf = new byte[1024];
						int len = _device._inputStream.read(buf);
						// An add-order frame longer than one read goes on over the next reads
						// until its JSON object is whole.
						while (buf[0] == OPT_ADD_ORDER && !isWhole(buf, len)) {
							if (len == buf.length)
								buf = Arrays.copyOf(buf, len * 2);
							int more = _device._inputStream.read(buf, len, buf.length - len);
							if (more < 0)
								break;
							len += more;
						}
						// A read that fills nothing also leaves buf[0] at zero, so it ends the
						// loop the same way.
						if (buf[0] == (byte) 0)
							break;
						
						switch (buf[0]) {
						case OPT_ADD_ORDER:
							log("OPT_ADD_ORDER");
							saveNewOrder(mContext, buf);
							break;
						case OPT_CANCEL_ORDER:
						case OPT_URG_ORDER:
						case OPT_SET_ORDER:
							sendNoticeToDispatch(mContext, buf, getAddr());
							
							String msg = new String(Arrays.copyOfRange(buf, 1, buf.length), "UTF-8");
							log("cancel-order-751-id = " + msg.trim());
							break;
						default:
							break;
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				_device.close();
			}

		}.start();
	}
	
	/**
	 * Whether the first len bytes of an add-order frame hold its whole JSON object.
	 */
	private boolean isWhole(byte[] data, int len) throws UnsupportedEncodingException {
		if (len <= 2)
			return false;
		try {
			new JSONObject(new String(data, 2, len - 2, "UTF-8"));
			return true;
		} catch (JSONException e) {
			return false;
		}
	}

	/**
	 * 保存下单数据到DB，
	 * 返回收到下单命令。
	 * 
	 * @param data
	 * @throws IOException
	 */
	private void saveNewOrder(Context mContext, byte[] data) throws IOException {
		// Add-order frame layout: byte 0 is the opcode, byte 1 is a type char passed to getList,
		// and the rest is a UTF-8 JSON object.
		String goodsData = new String(Arrays.copyOfRange(data, 2, data.length), "UTF-8");
		log("goodsData = " + goodsData);
		
		List<DOOrderGoodsDispatch> duOrderGoodsDispatchs;
		try {
			JSONObject jsonObject = new JSONObject(goodsData);
			
			duOrderGoodsDispatchs = DOOrderGoodsDispatch.getList(jsonObject, (char)(data[1]));
			
			for(int i = 0; i < duOrderGoodsDispatchs.size(); i ++) {
				log("i = " + i + "--" + duOrderGoodsDispatchs.get(i).getName());
			}
			
			// Rows are written before the broadcast, so receivers reading the DB already see the
			// new order.
			_dbOrderGoodsDispatch.batchInsertOrUpdate(duOrderGoodsDispatchs);
			
			sendNoticeToDispatch(mContext, data, null);
			
			/**
			 * 返回收到下单命令。
			 */
			write("12" + duOrderGoodsDispatchs.get(0).getOrderId());
			
		} catch (JSONException e) {
			
			e.printStackTrace();
		}

	}
	
	/**
	 * 保存下单数据到DB，
	 * 返回收到下单命令。
	 * 
	 * @param data
	 * @throws IOException
	 */
	private void saveData(Context mContext, byte[] data) throws IOException {
		String goodsData = new String(Arrays.copyOfRange(data, 2, data.length), "UTF-8");
		log("goodsData = " + goodsData);
		
		List<DOOrderGoodsDispatch> listDispatch = new ArrayList<DOOrderGoodsDispatch>();
		
		try {
			
			long time = 0;
			JSONArray ja = new JSONArray(goodsData);
			for(int i = 0; i < ja.length(); i ++) {
				
				JSONObject jsonObject = BbgJSONUtil.getJSONObjectAt(ja, i);
				if (jsonObject == null) {
					log("tmp == null-1");
					String jsonStr = ja.getString(i);
					if (jsonStr == null) {
						log("tmp == null-2");
						continue;
					} else {
						log("tmp == null-3");
						jsonObject = new JSONObject(jsonStr);
					}
				}
				
				StringBuilder sb = new StringBuilder();
				JSONArray extras= JSONUtil.getJSONArray(jsonObject, "extras");
				for(int j= 0; j < extras.length(); j ++) {
					
					JSONObject extra = extras.getJSONObject(j);
					sb.append(JSONUtil.getString(extra, "name"));
					sb.append("x");
					sb.append(JSONUtil.getInt(extra, "amount"));
					sb.append(JSONUtil.getString(extra, "unit"));
					sb.append("^&");
				}
				if (sb.length() > 0) {
					// Drops the trailing two-char "^&" separator, e.g. "Eggx2pc^&Milkx1cup^&"
					// becomes "Eggx2pc^&Milkx1cup".
					sb.delete(sb.length() - 2, sb.length());
				}
				
				time = jsonObject.getLong("time");
				BbgJSONUtil.getString(jsonObject, "name");
				BbgJSONUtil.getString(jsonObject, "abbr");
				
				StringBuilder attrSb = new StringBuilder();
				StringBuilder spAttrSb = new StringBuilder();
				parseAttr(JSONUtil.getJSONArray(jsonObject, "attr0s"), attrSb, spAttrSb);
				parseAttr(JSONUtil.getJSONArray(jsonObject, "attr1s"), attrSb, spAttrSb);
				parseAttr(JSONUtil.getJSONArray(jsonObject, "attr2s"), attrSb, spAttrSb);
				parseAttr(JSONUtil.getJSONArray(jsonObject, "attr3s"), attrSb, spAttrSb);
				
				if (attrSb.length() > 0) {
					attrSb.delete(attrSb.length() - 2, attrSb.length());
				}
				String remark = BbgJSONUtil.getString(jsonObject, "remark");
				// With a remark, the trailing "^&" stays and separates the remark. Without one, it
				// is trimmed.
				if(remark != null) {
					spAttrSb.append(remark);
				} else {
					if (spAttrSb.length() > 0) {
						spAttrSb.delete(spAttrSb.length() - 2, spAttrSb.length());
					}
				}
				jsonObject.getInt("type");
				jsonObject.getString("sn");
				
			}
			
			_dbOrderGoodsDispatch.batchInsertOrUpdate(listDispatch);
			
			sendNoticeToDispatch(mContext, data, null);
			
			/**
			 * 返回收到下单命令。
			 */
			write("12" + time);
			
		} catch (JSONException e) {
			
			e.printStackTrace();
		}

	}
	
	/**
	 * Sorts attribute names: hasEffect ones go to spAttrSb, the rest to attrSb, each followed by
	 * "^&" for the caller to trim.
	 */
	private void parseAttr(JSONArray ja, StringBuilder attrSb, StringBuilder spAttrSb) {
		String attr = null;
		for(int i = 0; i < ja.length(); i ++) {
			JSONObject jsonObject = JSONUtil.getJSONObjectAt(ja, i);
			boolean hasEffect = JSONUtil.getBoolean(jsonObject, "hasEffect");
			if(hasEffect) {
				attr = JSONUtil.getString(jsonObject, "name");
				spAttrSb.append(attr);
				spAttrSb.append("^&");
				
			} else {
				attr = JSONUtil.getString(jsonObject, "name");
				attrSb.append(attr);
				attrSb.append("^&");
				
			}
		}
	}

	private void sendNoticeToDispatch(Context mContext, byte[] data, String addr) {
		Intent intent = new Intent();
		intent.setAction(TermBuyer.ACTION_BBG_DISPATCH);
		intent.setPackage(mContext.getPackageName());
		intent.putExtra(EXTRA_TAG, data[0]);
		// Cancel and urge carry the type char, the address and an order id read from byte 2. Set
		// carries only the address. Any other opcode carries only EXTRA_TAG.
		switch (data[0]) {
		case OPT_CANCEL_ORDER:
		case OPT_URG_ORDER:
			intent.putExtra(EXTRA_TYPE_TERM, (char) (data[1]));
			intent.putExtra(EXTRA_ADDR, addr);
			intent.putExtra(EXTRA_ORDER_ID, parse(data, 2));
			break;

		case OPT_SET_ORDER:
			intent.putExtra(EXTRA_ADDR, addr);
			break;
		}

		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}

	/**
	 * Returns -1 when the text is not a number. trim() also strips the zero padding, e.g. "3A42"
	 * plus zeros yields 42.
	 */
	private long parse(byte[] data, int start) {
		try {
			return Long.valueOf(new String(Arrays.copyOfRange(data, start,
					data.length), "UTF-8").trim());
		} catch (NumberFormatException e1) {
			e1.printStackTrace();
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		return -1;
	}

	@Override
	public int getRole() {
		return 1;
	}
	
	
	private void log(String msg) {
		Log.i("TermBuyer", msg);
	}

}
