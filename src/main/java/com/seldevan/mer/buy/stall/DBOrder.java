/*
 * Keeps stall orders in the local order_stall table and moves them between screens and the server.
 * Local sales are inserted with sync "0", server rows arrive with sync "6", and deletions set the
 * status to deleted. getUploadData and getUploadDataSet read the pending "0" and "3" rows, and
 * sync marks uploaded rows "6". Store screens query with the shop as sid and stall screens with
 * the shop as stall_id. A server merge overwrites a local row only when the local time is older.
 * One instance is created lazily and reused.
 */
package com.seldevan.mer.buy.stall;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.seldevan.common.util.DBBase;
import com.seldevan.cons.PayMethod;
import com.seldevan.mer.shop.stall.BeanStall;
import com.seldevan.mer.shop.stall.LogicStall;
import com.vellerix.mer.app.AppContext;
import com.vellerix.mer.app.ShopBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class DBOrder extends DBBase {
	/**
	 * Created on the first getInstance call; the context passed on later calls is ignored.
	 */
	private static DBOrder _dbOrder;
	private ShopBean mShop;
	private LogicStall _logicStall;

	private DBOrder(Context context) {
		super(context);
		mShop = ShopBean.getIns();
		_logicStall = LogicStall.getIns();
	}

	static DBOrder getInstance(Context context) {
		if (_dbOrder == null)
			_dbOrder = new DBOrder(context);
		return _dbOrder;
	}

	private void insert(BeanOrderStall order, String sync) {
		ContentValues values = new ContentValues();
		values.put("uid", order.getUid());
		values.put("sid", mShop.getId());
		values.put("pay_method", order.getPayMethod());
		values.put("total", order.getTotal());
		values.put("sobid", order.getSobid());
		values.put("stall_id", order.getStallId());
		values.put("order_time", order.getOrderTime());
		values.put("status", order.getStatus());
		values.put("sync", sync);

		// The new row id is written back so the caller's order carries its local id.
		long id = dbm.insert("order_stall", null, values);
		order.setIdLoc(id);
	}

	void batchInsert(List<BeanOrderStall> listOrder) {
		// Walks the list from its end, so the last element is inserted first.
		for (int i = listOrder.size() - 1; i > -1; i--)
			insert(listOrder.get(i), "0");
	}

	void batchInsertOrUpdateFromServerForStore(List<BeanOrderStall> listOrder) {
		String[] args = new String[] { Long.toString(mShop.getId()), "" };

		for (BeanOrderStall order : listOrder) {
			args[1] = Long.toString(order.getOrderTime());
			Cursor cursor = dbm
					.rawQuery(
							"select time from order_stall where sid = ? and order_time = ?",
							args);
			if (cursor.moveToNext()) {
				// A server row replaces a local one only when it carries a time and the local time
				// is missing or older; a local row with an equal or newer time is kept. Orders
				// with no local match are inserted.
				if (order.getTime() != null
						&& (cursor.isNull(0) || cursor.getLong(0) < order
								.getTime()))
					updateFromServerForStore(order, args);

			} else
				insertFromServerForStore(order);

			cursor.close();
		}
	}

	private void insertFromServerForStore(BeanOrderStall order) {
		ContentValues values = getValuesServer(order);
		values.put("sid", mShop.getId());
		values.put("uid", AppContext.uid);
		values.put("order_time", order.getOrderTime());
		values.put("sync", "6");

		// An order without items becomes one row, while an order with items becomes one row per
		// stall, all sharing sid, uid and order_time; getListStore later regroups them. The same
		// values object is reused, so only stall_id and total change between inserts.
		List<BeanOrderStall.Item> list = order.getListOrder();
		if (list == null) {
			values.put("stall_id", order.getStall().getId());
			values.put("total", order.getTotal());
			dbm.insert("order_stall", null, values);
		} else
			for (BeanOrderStall.Item item : list) {
				values.put("stall_id", item.getStall().getId());
				values.put("total", item.getTotal());
				dbm.insert("order_stall", null, values);
			}
	}

	private void updateFromServerForStore(BeanOrderStall order, String[] args) {
		// Matches on shop and order time alone, so every stall row of that order gets the same
		// status, time, pay method and sobid.
		dbm.update("order_stall", getValuesServer(order),
				"sid = ? and order_time = ?", args);
	}

	void batchInsertOrUpdateFromServerForStall(List<BeanOrderStall> listOrder,
			long storeId) {
		// Here the current shop is the stall: its id is matched against stall_id, and storeId
		// becomes sid on insert.
		String[] args = new String[] { Long.toString(mShop.getId()), "" };

		for (BeanOrderStall order : listOrder) {
			args[1] = Long.toString(order.getOrderTime());
			Cursor cursor = dbm
					.rawQuery(
							"select time from order_stall where stall_id = ? and order_time = ?",
							args);
			if (cursor.moveToNext()) {
				if (order.getTime() != null
						&& (cursor.isNull(0) || cursor.getLong(0) < order
								.getTime()))
					updateFromServerForStall(order, args);

			} else
				insertFromServerForStall(order, storeId);

			cursor.close();
		}
	}

	private void insertFromServerForStall(BeanOrderStall order, long storeId) {
		ContentValues values = getValuesServer(order);
		values.put("sid", storeId);
		values.put("uid", AppContext.uid);
		values.put("order_time", order.getOrderTime());
		values.put("sync", "6");
		values.put("stall_id", mShop.getId());
		values.put("total", order.getTotal());
		dbm.insert("order_stall", null, values);
	}

	private void updateFromServerForStall(BeanOrderStall order, String[] args) {
		dbm.update("order_stall", getValuesServer(order),
				"stall_id = ? and order_time = ?", args);
	}

	/**
	 * Fields shared by server inserts and updates; a null time is stored as null.
	 */
	private ContentValues getValuesServer(BeanOrderStall order) {
		ContentValues values = new ContentValues();
		values.put("status", order.getStatus());
		values.put("time", order.getTime());
		values.put("pay_method", order.getPayMethod());
		values.put("sobid", order.getSobid());
		return values;
	}

	List<BeanOrderStall> getList(long timeBegin, long timeEnd) {
		// Lists this user's live orders, newest first; status below STATUS_DEL leaves out deleted
		// rows, and stall_id sits at column 6 for the stall lookup.
		String sql = "select idloc,total,order_time,pay_method,sobid,status,stall_id from order_stall where sid = ? and order_time between ? and ? and status < ? and uid = ? order by order_time desc";
		Cursor mCursor = dbm.rawQuery(sql, new String[] {
				Long.toString(mShop.getId()), Long.toString(timeBegin),
				Long.toString(timeEnd),
				Integer.toString(BeanOrderStall.STATUS_DEL),
				Long.toString(AppContext.uid) });

		List<BeanOrderStall> listOrder = new ArrayList<BeanOrderStall>(
				mCursor.getCount());
		while (mCursor.moveToNext())
			listOrder.add(new BeanOrderStall(mCursor, _logicStall
					.getStall(mCursor.getLong(6))));
		mCursor.close();
		return listOrder;
	}

	List<BeanOrderStall> getListStore(long timeBegin, long timeEnd) {
		String sql = "select idloc,total,order_time,pay_method,sobid,status,uid,time,stall_id from order_stall where sid = ? and order_time between ? and ? order by order_time asc";
		Cursor mCursor = dbm.rawQuery(sql, new String[] {
				Long.toString(mShop.getId()), Long.toString(timeBegin),
				Long.toString(timeEnd) });

		List<BeanOrderStall> listOrder = new ArrayList<BeanOrderStall>(
				mCursor.getCount());

		// Rows come in ascending order time, and each row is compared only with the current group
		// head. For example, rows (t=100, user 1, stall 5), (t=100, user 1, stall 7), (t=200) give
		// two orders, the first holding both stalls as items.
		if (mCursor.moveToNext()) {
			BeanOrderStall order = new BeanOrderStall(mCursor, _logicStall
					.getStall(mCursor.getLong(8)));
			listOrder.add(order);

			while (mCursor.moveToNext()) {
				BeanOrderStall orderCur = new BeanOrderStall(mCursor,
						_logicStall.getStall(mCursor.getLong(8)));
				if (order.isSameOrder(orderCur))
					order.addItem(orderCur);
				else {
					listOrder.add(orderCur);
					order = orderCur;
				}
			}
		}
		mCursor.close();
		return listOrder;
	}

	List<BeanOrderStall> getListStall(long timeBegin, long timeEnd) {
		// Each row gets a new empty BeanStall, so stall name and address come from that object
		// rather than from a stall lookup.
		String sql = "select idloc,total,order_time,pay_method,sobid,status,uid,time from order_stall where stall_id = ? and order_time between ? and ? order by order_time asc";
		Cursor mCursor = dbm.rawQuery(sql, new String[] {
				Long.toString(mShop.getId()), Long.toString(timeBegin),
				Long.toString(timeEnd) });

		List<BeanOrderStall> listOrder = new ArrayList<BeanOrderStall>(
				mCursor.getCount());

		while (mCursor.moveToNext())
			listOrder.add(new BeanOrderStall(mCursor, new BeanStall()));

		mCursor.close();
		return listOrder;
	}

	List<BeanItemBill> getListBill(long timeBegin, long timeEnd) {
		// For each stall_id, sums totals and counts live orders in the range across all users of
		// the shop.
		String sql = "select stall_id,sum(total),count(*) from order_stall where sid = ? and status < ? and order_time between ? and ? group by stall_id";
		Cursor mCursor = dbm.rawQuery(sql, new String[] {
				Long.toString(mShop.getId()),
				Integer.toString(BeanOrderStall.STATUS_DEL),
				Long.toString(timeBegin), Long.toString(timeEnd) });

		List<BeanItemBill> rsList = new ArrayList<BeanItemBill>(
				mCursor.getCount());
		while (mCursor.moveToNext())
			rsList.add(new BeanItemBill(mCursor));

		mCursor.close();
		return rsList;
	}

	/**
	 * Deletion is a soft update: status becomes deleted and time becomes the current millis. A row
	 * already settled with sync "6" takes syncNew so the change gets uploaded. A row still pending
	 * keeps its sync and uploads with the deleted status.
	 */
	void del(String idLoc, String syncNew) {
		String sql = "select sync from order_stall where idloc = ?";
		Cursor mCursor = dbm.rawQuery(sql, new String[] { idLoc });
		if (mCursor.moveToNext()) {
			String sync = mCursor.getString(0);
			List<Object> bindArgs = new ArrayList<Object>();
			StringBuilder sb = new StringBuilder(
					"update order_stall set status = ");
			sb.append(BeanOrderStall.STATUS_DEL);
			if (sync.equals("6")) {
				sb.append(",sync = ?");
				bindArgs.add(syncNew);
			}
			sb.append(",time = ").append(System.currentTimeMillis())
					.append(" where idloc = ?");
			bindArgs.add(idLoc);

			dbm.execSQL(sb.toString(), bindArgs.toArray());
		}
		mCursor.close();
	}

	JSONArray getUploadData(String sid) {
		String sql = "select total,order_time,stall_id,pay_method,sobid,status,time from order_stall where sid = ? and sync = ?";
		Cursor mCursor = dbm.rawQuery(sql, new String[] { sid, "0" });

		// Returns null rather than an empty array when nothing is pending; sync skips null arrays.
		if (mCursor.getCount() == 0) {
			mCursor.close();
			return null;
		}

		JSONArray array = new JSONArray();
		while (mCursor.moveToNext()) {
			JSONObject jo = new JSONObject();
			try {
				jo.put("total", mCursor.getInt(0));
				jo.put("orderTime", mCursor.getLong(1));
				jo.put("stallId", mCursor.getLong(2));
				int payMethod = mCursor.getInt(3);
				jo.put("payMethod", payMethod);
				// sobid is sent only for the org-buy pay method, and time only when it is stored
				// as an integer, so a null time is left out of the JSON.
				if (payMethod == PayMethod.PAYMETHOD_ORG_BUY)
					jo.put("sobid", mCursor.getLong(4));
				jo.put("status", mCursor.getShort(5));
				if (mCursor.getType(6) == Cursor.FIELD_TYPE_INTEGER)
					jo.put("time", mCursor.getLong(6));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// A JSONException is only logged, and the partly filled object is still added.
			array.put(jo);
		}

		mCursor.close();
		return array;
	}

	JSONArray getUploadDataSet(String sid) {
		// Rows with sync "3" are sent with just their order time, stall, status and time.
		String sql = "select order_time,stall_id,status,time from order_stall where sid = ? and sync = ?";
		Cursor mCursor = dbm.rawQuery(sql, new String[] { sid, "3" });

		if (mCursor.getCount() == 0) {
			mCursor.close();
			return null;
		}

		JSONArray array = new JSONArray();
		while (mCursor.moveToNext()) {
			JSONObject jo = new JSONObject();
			try {
				jo.put("orderTime", mCursor.getLong(0));
				jo.put("stallId", mCursor.getLong(1));
				jo.put("status", mCursor.getInt(2));
				jo.put("time", mCursor.getLong(3));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			array.put(jo);
		}

		mCursor.close();
		return array;
	}

	boolean neddSync(String sid) {
		// True when at least one row of the shop has sync below "6"; limit 1 stops at the first
		// match.
		Cursor mCursor = dbm.rawQuery(
				"select idloc from order_stall where sid = ? and sync < ? limit 1",
				new String[] { sid, "6" });
		boolean need = mCursor.getCount() > 0;
		mCursor.close();
		return need;
	}

	void sync(String sid, JSONArray... listsUploaded) {
		// Only the uploaded rows are marked settled, each found by its order time and stall and
		// only while its time is still the one sent: rows added, deleted or changed after the
		// upload data was read stay pending for the next upload.
		String sql = "update order_stall set sync = ? where sid = ? and order_time = ? and stall_id = ? and time is ? and sync < ?";
		for (JSONArray array : listsUploaded)
			for (int i = 0; array != null && i < array.length(); i++) {
				JSONObject jo = array.optJSONObject(i);
				// opt returns null when the uploaded object had no time, and "time is ?" then
				// matches rows whose time is null, the same rows whose time the upload left out.
				dbm.execSQL(sql, new Object[] { "6", sid, jo.optLong("orderTime"), jo.optLong("stallId"), jo.opt("time"), "6" });
			}
	}
}
