/*
 * Keeps the current shop's address book as table rows with a sync state, plus an in-memory list of
 * the rows not marked 4 for deletion. The single instance loads that list for the shop's local id,
 * and again on each login. When the list loads empty, it asks UtilNetAddr for the server's
 * addresses, which come back through batchInsertOrUpdate. Local adds, edits and deletions write
 * sync 0, 3 and 4, and server data writes 6; UtilNetAddr uploads the rows below 6 and settles them
 * through updateId and sync.
 */
package com.seldevan.mer.buy.addr;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.seldevan.common.util.DBBase;
import com.seldevan.common.util.MainDOBase;
import com.vellerix.mer.app.ShopBean;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;

public final class DBUserAddr extends DBBase {
	private static DBUserAddr db;

	/**
	 * db is set before init so that the getInstance call reached through UtilNetAddr from init
	 * returns this instance instead of building another.
	 */
	public static DBUserAddr getInstance(Context context) {
		if (db == null) {
			db = new DBUserAddr(context);
			db.init(context);
		}
		return db;
	}

	private List<BeanUserAddr> _listAll;
	private ShopBean mShop = ShopBean.getIns();
	private final String sqlInitAddrList, sqlGetAddrListUnsync;

	private DBUserAddr(final Context context) {
		super(context);

		// Both queries bind "4" and differ only in the sync test: the first keeps every row not
		// marked for deletion, the second only rows below 4, which are the ones uploaded.
		StringBuilder sbSql = new StringBuilder(
				"select idloc, id,tel,name,addr,time,num from user_addr where sid = ? and sync ");
		int i = sbSql.length();
		sqlInitAddrList = sbSql.append("<> ? order by num desc,idloc desc")
				.toString();
		sqlGetAddrListUnsync = sbSql.replace(i, sbSql.length(), "< ? order by num desc").toString();

		// Reloads the list on each login, reading the shop id anew.
		ShopBean.getIns().addLoginWatcher(new MainDOBase.LoginWatcher() {

			@Override
			public void login() {
				init(context);
			}
		});
	}

	private void init(Context context) {
		_listAll=initAddrList();
		if (_listAll.isEmpty()) {
			UtilNetAddr.getInstance(context).getUserAddrList(context,null);
		}
	}

	/**
	 * Moves the listed entry equal to userAddr forward by the count its addNum returns, so the
	 * list stays ordered by count descending; nothing is written here, batchUpdateNum stores
	 * counts. Ties don't move it. Example: counts [5,3,3,2] and the entry at index 3 gets 4: it is
	 * removed, index 1 (3) is smaller, index 0 (5) is not, so it goes in at 1, giving [5,4,3,3].
	 */
	public void updateAddrNum(BeanUserAddr userAddr) {
		List<BeanUserAddr> list = _listAll;
		int index=list.indexOf(userAddr);
		BeanUserAddr addr = list.get(index);
		int num=addr.addNum();
		if(index>0){
			int numPrev=list.get(index-1).getNum();
			if(num>numPrev){
				list.remove(index);

				// 向前找到第一个次数不小于当前次数的位置，插到它后面
				int i=index-2;
				for (; i >-1 ; i--) {
					int numI = list.get(i).getNum();
					if(numI<num){
					}
					else {
						break;
					}
				}

				list.add(i+1, addr);
			}
		}

	}

	/**
	 * Writes each listed entry's count to its row by idloc.
	 */
	public void batchUpdateNum() {
		Iterator<BeanUserAddr> iterator = _listAll.iterator();
		ContentValues values = new ContentValues();
		while (iterator.hasNext()) {
			BeanUserAddr addr = iterator.next();
			values.put("num", addr.getNum());
			dbm.update("user_addr", values, "idloc=?",
					new String[] { Long.toString(addr.getUserAddrId()) });
		}
	}

	/**
	 * 本地新增时，若已存在相同记录或已补全无地址的记录，则不再插入
	 */
	void insert(BeanUserAddr userAddr, boolean vaEmpty) {
		// With vaEmpty false (server data) the row is stored with sync 6 without checks. A new row
		// starts at count 0 and goes to the front of the list, and userAddr takes the returned row
		// id as its idloc; a matched existing record instead lends userAddr its idloc.
		boolean needAdd = true;
		if (vaEmpty) {
			if (isExist(userAddr)) {
				needAdd = false;
			} else if (userAddr.getAddr().length() > 0
					&& updateAddrForNoAddrBefore(userAddr)) {
				needAdd = false;
			}
		}

        if (needAdd) {
			ContentValues values = new ContentValues();
			values.put("id", userAddr.getId());
			values.put("sid", mShop.getIdloc());
			values.put("tel", userAddr.getTel());
			values.put("name", userAddr.getName());
			values.put("addr", userAddr.getAddr());
			values.put("sync", vaEmpty ? "0" : "6");
			values.put("num", 0);
			values.put("time", userAddr.getTime());
			long id = dbm.insert("user_addr", null, values);
			userAddr.setUserAddrId(id);
			_listAll.add(0, userAddr);

		}
	}

	/**
	 * 列表里是否已存在地址、姓名、手机号都相同的记录
	 */
	private boolean isExist(BeanUserAddr userAddr) {
		// true here means a match was found, and its idloc is copied to userAddr.
		boolean
				needAdd=false;
		for (BeanUserAddr tmp : _listAll) {
			if (tmp.getAddr().equals(userAddr.getAddr())
					&& tmp.getName().equals(userAddr.getName())
					&& tmp.getTel().equals(userAddr.getTel())
					) {
				needAdd = true;
				userAddr.setUserAddrId(tmp.getUserAddrId());
				break;
			}
		}
		return needAdd;
	}

	/**
	 * 如果数据库里同姓名、同手机号，已经存在一条没有地址的，那直接更新为当前的地址
	 */
	private boolean updateAddrForNoAddrBefore(BeanUserAddr userAddr) {
		// Sync 3 makes the filled-in row upload as a change.
		boolean needAdd=false;
		for (BeanUserAddr tmp : _listAll) {
			if (tmp.getAddr().length() == 0
					&& tmp.getName().equals(userAddr.getName())
					&& tmp.getTel().equals(userAddr.getTel())) {
				userAddr.setUserAddrId(tmp.getUserAddrId());
				ContentValues values = new ContentValues();
				values.put("addr", userAddr.getAddr());
				values.put("sync", "3");
				dbm.update("user_addr", values, "idloc=?",
						new String[] { Long.toString(tmp.getUserAddrId()) });
				needAdd=true;
				break;
			}
		}
		return needAdd;
	}

	/**
	 * vaEmpty true, a local edit, sets sync 3; false, server data, sets 6. The listed entry equal
	 * to bean is replaced, or bean is appended when none is found.
	 */
	void update(BeanUserAddr bean, boolean vaEmpty) {
		ContentValues values = new ContentValues();
		values.put("tel", bean.getTel());
		values.put("name", bean.getName());
		values.put("addr", bean.getAddr());
		values.put("sync", vaEmpty ? "3" : "6");
		dbm.update("user_addr", values, "idloc=?",
				new String[] { Long.toString(bean.getUserAddrId()) });
		int indexOf=_listAll.indexOf(bean);
		if (indexOf>-1) {
			_listAll.set(indexOf, bean);
		}
		else {
			_listAll.add(bean);
		}
	}

	/**
	 * Writes the server id that an upload gave the address to its row, keyed by local idloc, and
	 * to the listed address.
	 */
	void updateId(BeanUserAddr bean) {
		ContentValues values = new ContentValues();
		values.put("id", bean.getId());
		dbm.update("user_addr", values, "idloc=?",
				new String[] { Long.toString(bean.getUserAddrId()) });
		int indexOf = _listAll.indexOf(bean);
		if (indexOf > -1) {
			_listAll.get(indexOf).setId(bean.getId());
		}
	}

	/**
	 * A row never uploaded (server id 0) is deleted at once. An uploaded one gets sync 4, drops
	 * out of the list queries and joins the next upload's idsDel until sync deletes its row.
	 */
	void del(BeanUserAddr bean) {
		_listAll.remove(bean);
		if (bean.getId() == 0) {
			dbm.delete("user_addr", "idloc=?",
					new String[] { Long.toString(bean.getUserAddrId()) });
		} else {
			ContentValues values = new ContentValues();
			values.put("sync", "4");
			
			dbm.update("user_addr", values, "idloc=?",
					new String[] { Long.toString(bean.getUserAddrId()) });
		}
	}

	/**
	 * Merges server addresses by server id: unknown ids are inserted with sync 6, and known rows
	 * with sync 6 are overwritten under their idloc.
	 */
	void batchInsertOrUpdate(List<BeanUserAddr> list) {
		for (BeanUserAddr addr : list) {
			String sql = "select idloc, sync from user_addr where id = ?";
			Cursor mCursor = dbm.rawQuery(sql, new String[] { Long.toString(addr.getId()) });
			if (mCursor.moveToNext()) {
				// Rows with local changes or pending deletion keep their local state.
				if (mCursor.getInt(1) == 6) {
					addr.setUserAddrId(mCursor.getLong(0));
					update(addr, false);
				}
			} else {
				insert(addr, false);
			}
			mCursor.close();
		}
	}

	/**
	 * After a successful upload, the uploaded rows with sync 0 or 3 become 6, each found by idloc
	 * and only while it still holds what was sent, and the rows marked 4 whose ids were sent in
	 * idsDel are deleted. Rows added, changed or deleted meanwhile stay for the next upload.
	 */
	void sync(List<BeanUserAddr> listAddr, JSONArray idsDel) {
		// Using is rather than = lets null fields still compare equal.
		for (BeanUserAddr addr : listAddr)
			dbm.execSQL("update user_addr set sync = ? where idloc = ? and tel is ? and name is ? and addr is ? and sync < ?",
					new Object[] { "6", addr.getUserAddrId(), addr.getTel(), addr.getName(), addr.getAddr(), "4" });
		for (int i = 0; idsDel != null && i < idsDel.length(); i++)
			dbm.execSQL("delete from user_addr where id = ? and sync = ?", new Object[] { idsDel.optLong(i), "4" });
	}

	public static final int SEARCH_TYPE_TEL = 0;
	public static final int SEARCH_TYPE_NAME = 1;
	public static final int SEARCH_TYPE_ADDR = 2;
	/**
	 * 检索地址簿
	 */
	void search(int type, List<BeanUserAddr> listRs, CharSequence contTel,
			String contName, String contAddr) {
		// Appends to listRs, without clearing it, the listed entries whose field for type contains
		// the query, passed as contTel for every type. contName and contAddr hold the other two
		// fields' text in the caller's order, and an empty one matches anything.
		switch (type) {
		case SEARCH_TYPE_TEL:
			searchTel(listRs, contTel, contName, contAddr);
			break;
		case SEARCH_TYPE_NAME:
			searchName(listRs, contTel, contName, contAddr);
			break;
		case SEARCH_TYPE_ADDR:
			searchAddr(listRs, contTel, contName, contAddr);
			break;
		default:
			break;
		}
	}

	/**
	 * After text is appended, narrows the previous results in place: any entry containing the
	 * longer query also contains the shorter, so no fresh search is needed.
	 */
	void trimRsAfterAdd(int type, List<BeanUserAddr> listRs, CharSequence contNew) {
		switch (type) {
		case SEARCH_TYPE_TEL:
			trimTelRsAfterAdd(listRs, contNew);
			break;
		case SEARCH_TYPE_NAME:
			trimNameRsAfterAdd(listRs, contNew);
			break;
		case SEARCH_TYPE_ADDR:
			trimAddrRsAfterAdd(listRs, contNew);
			break;
		default:
			break;
		}
	}

	private void searchTel(List<BeanUserAddr> listRs, CharSequence contTel,
			String contName, String contAddr) {
		Iterator<BeanUserAddr> iterator = _listAll.iterator();
		while (iterator.hasNext()) {
			BeanUserAddr bean = iterator.next();
			if (bean.getTel() != null
					&& bean.getTel().contains(contTel)
					&& (contName.length() <= 0 || contName.equals(bean
					.getName()))
					&& (contAddr.length() <= 0 || contAddr.equals(bean
					.getAddr()))
					) {
				listRs.add(bean);
			}
		}
	}

	private void trimTelRsAfterAdd(List<BeanUserAddr> listRs,
			CharSequence contNew) {
		Iterator<BeanUserAddr> iterator = listRs.iterator();
		while (iterator.hasNext()) {
			BeanUserAddr bean = iterator.next();
			if (!bean.getTel().contains(contNew))
				iterator.remove();
		}
	}

	/**
	 * Here contName holds the tel field's text and is compared with the tel.
	 */
	private void searchName(List<BeanUserAddr> listRs, CharSequence contTel,
			String contName, String contAddr) {
		List<BeanUserAddr> listAll = _listAll;
		for (int i = 0, len = listAll.size(); i < len; i++) {
			BeanUserAddr bean = listAll.get(i);
			if (bean.getName() != null
					&& bean.getName().contains(contTel)
					&& (contName.length() <= 0 || contName
							.equals(bean.getTel()))
					&& (contAddr.length() <= 0 || contAddr.equals(bean
							.getAddr()))
					) {
				listRs.add(bean);
			}

		}
	}

	private void trimNameRsAfterAdd(List<BeanUserAddr> listRs,
			CharSequence contNew) {
		Iterator<BeanUserAddr> iterator = listRs.iterator();
		while (iterator.hasNext()) {
			BeanUserAddr bean = iterator.next();
			if (!bean.getName().contains(contNew))
				iterator.remove();
		}
	}

	/**
	 * Here contAddr holds the tel field's text and is compared with the tel.
	 */
	private void searchAddr(List<BeanUserAddr> listRs, CharSequence contTel,
			String contName, String contAddr) {
		List<BeanUserAddr> listAll = _listAll;
		for (int i = 0, len = listAll.size(); i < len; i++) {
			BeanUserAddr bean = listAll.get(i);
			if (bean.getAddr() != null
					&& bean.getAddr().contains(contTel)
					&& (contName.length() <= 0 || contName.equals(bean
							.getName()))
					&& (contAddr.length() <= 0 || contAddr
							.equals(bean.getTel()))
					) {
				listRs.add(bean);
			}

		}
	}

	private void trimAddrRsAfterAdd(List<BeanUserAddr> listRs,
			CharSequence contNew) {
		Iterator<BeanUserAddr> iterator = listRs.iterator();
		while (iterator.hasNext()) {
			BeanUserAddr bean = iterator.next();
			if (!bean.getAddr().contains(contNew))
				iterator.remove();
		}
	}

	List<BeanUserAddr> getUserAddrList() {
		return _listAll;
	}

	/**
	 * Most used first, then highest idloc first among equal counts.
	 */
	private List<BeanUserAddr> initAddrList() {
		String[] sa = { Long.toString(mShop.getIdloc()), "4" };
		Cursor mCursor = dbm.rawQuery(
				sqlInitAddrList, sa);
		List<BeanUserAddr> addrList = new ArrayList<BeanUserAddr>(
				mCursor.getCount());
		while (mCursor.moveToNext()) {
			addrList.add(new BeanUserAddr(mCursor));
		}
		mCursor.close();
		return addrList;
	}

	/**
	 * UtilNetAddr sends these in this order and pairs the reply's ids with it.
	 */
	List<BeanUserAddr> getUserAddrListUnsync() {
		String[] sa = { Long.toString(mShop.getIdloc()), "4" };
		Cursor mCursor = dbm.rawQuery(sqlGetAddrListUnsync, sa);
		List<BeanUserAddr> addrList = new ArrayList<BeanUserAddr>(
				mCursor.getCount());
		while (mCursor.moveToNext()) {
			addrList.add(new BeanUserAddr(mCursor));
		}
		mCursor.close();
		return addrList;
	}

	JSONArray getUserAddrListDelUnsync() {
		String sql = "select id from user_addr where sid = ? and sync = ? order by num desc";
		String[] sa = { Long.toString(mShop.getIdloc()), "4" };
		Cursor mCursor = dbm.rawQuery(sql, sa);
		JSONArray array = new JSONArray();
		while (mCursor.moveToNext()) {
			array.put(mCursor.getLong(0));
		}
		mCursor.close();
		return array;
	}

	/**
	 * True when any of the shop's rows has sync below 6; one row suffices.
	 */
	boolean needSync() {
		String sql = "select idloc from user_addr where sid = ? and sync < ? limit 1";
		Cursor mCursor = dbm.rawQuery(sql,
				new String[] { Long.toString(mShop.getIdloc()), "6" });

		boolean hasUnsynced = mCursor.getCount() > 0;
		mCursor.close();
		return hasUnsynced;
	}

}
