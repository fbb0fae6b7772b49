/*
 * Queues HTTP POST requests in the net_request table and resends them on a Handler timer. add
 * stores a row and schedules a pass in 10 s. Each pass clears pending messages, loads every row
 * and posts them one at a time. A row is deleted, and the pass moves on, only when its request
 * reaches OnCode; an error stops the pass. A new check is always rescheduled, so rows stay until a
 * send succeeds.
 */
package com.vellerix.mer.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.seldevan.common.util.DBBase;

import java.util.HashMap;
import java.util.Map;

import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;

/**
 * 网络请求数据库表对象
 */
public final class DBNetRequest extends DBBase {

	/**
	 * 同步service线程
	 */
	private Handler _handler = new Handler(){
		// requestAgain runs first so that its removeMessages does not cancel the 100 s check
		// queued right after it.
		public void handleMessage(Message msg) {
			// 重新发送，requestAgain会移除消息队列的其他消息
			requestAgain();
			// 100s后重新检查
			sendEmptyMessageDelayed(0, 100000);
		}
	};
	
	/**
	 * 请求参数map
	 */
	private Map<String, Object> _mapParams = new HashMap<String, Object>();
	
	private Context _context;
	
	protected DBNetRequest(Context context) {
		super(context);
		this._context = context;
		// The first pass runs 120 s after construction.
		_handler.sendEmptyMessageDelayed(0, 120000);
	}
	
	/**
	 * 添加网络请求数据至数据库表
	 * @param url
	 * @param params
	 */
	public void add(String url, String params){
		ContentValues values = new ContentValues();
		values.put("url", url);
		values.put("params", params);
		dbm.insert("net_request", null, values);
		// 10s后重新请求
		_handler.sendEmptyMessageDelayed(0, 10000);
	}

	/**
	 * 重新发送网络请求
	 */
	private void requestAgain() {
		// 移除消息队列的所有消息，保证只有一个消息
		_handler.removeMessages(0);
		
		// The query has no ORDER BY, so rows come in whatever order the table returns them.
		Item[] list = getList();
		// 发送第i个，如果发送返回成功，发送第(i + 1)个，如果发送失败，等待下一轮定时重发，按顺序排列
		request(list, 0);
	}
	
	/**
	 * 获取数据
	 * @return
	 */
	private Item[] getList(){
		Cursor mCursor = dbm.rawQuery("select * from net_request", null);
		Item[] list = null;
		try{
			list = new Item[mCursor.getCount()];
		}catch(Exception ex){
			// If the count cannot be read, the pass sees no requests.
			list = new Item[0];
			return list;
		}
		int i = 0;
		while (mCursor.moveToNext()) {
			list[i++] = new Item(mCursor);				
		}
		mCursor.close();
		return list;
	}
	
	/**
	 * 请求网络
	 * @param list
	 */
	private void request(final Item[] list, final int index){

		if (index == list.length){
			// All items are sent, so the next check comes in 200 s. The 100 s message is also
			// pending, and whichever fires first clears the other.
			_handler.sendEmptyMessageDelayed(0, 200000);
			return;
		}
		
		final Item item = list[index];
		
		Log.i("DBNetRequest", "params = " + item.params);
		// The shared map is reused, and "data" is overwritten with each item's params before the
		// post.
		_mapParams.put("data", item.params);
		DhNet mDhNet = new DhNet(item.url, _mapParams);
		mDhNet.doPost(new NetTask(_context) {
			
			@Override
			public void onErray(Response response) {
				super.onErray(response);
				// The chain stops here; this item and the rest wait for the retry in 90 s.
				_handler.sendEmptyMessageDelayed(0, 90000);
			}
			
			@Override
			public void doInUI(Response response, Integer transfer) {
			}
			
			@Override
			public void OnCode(Response response) {
				super.OnCode(response);
				Log.i("DBNetRequest", "OnCode = " + response.jSON());
				// 删除数据库以及请求队列
				remove(item);
				// 请求下一个消息
				request(list, index + 1);
			}
		});
		
	}
	
	/**
	 * 删除请求
	 */
	private void remove(Item item){
		dbm.execSQL("delete from net_request where net_request_id = " + String.valueOf(item.id));
	}

	/**
	 * net_request表
	 */
	private class Item{
		/**
		 * Columns are read by position, so net_request must list id, url and params first.
		 */
		Item(Cursor mCursor){
			this.id = mCursor.getInt(0);
			this.url = mCursor.getString(1);
			this.params = mCursor.getString(2);
		}
		private Integer id;
		private String url;
		private String params;
	}

}
