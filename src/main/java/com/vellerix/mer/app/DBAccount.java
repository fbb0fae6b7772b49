/*
 * Stores and reads the current shop's settings in the local SQLite tables main, user and pay_self,
 * always choosing rows by the ids held in the ShopBean singleton. Rows of main are matched on the
 * shop's idloc and rows of user on its widloc, so ShopBean must already hold those ids before any
 * getter or setter runs. On login the base class calls fillDpmOfLoginSuc and fillUserOfLoginSuc to
 * map the server's JSON into column values. fillDpmOfLoginSuc also upserts the pay_self list, and
 * initMainSuc later loads those rows into the shop's in-memory map.
 */
package com.vellerix.mer.app;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.SparseArray;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.DBAccountBase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A process-wide singleton built once by initDBAccount; getIns returns null until that call has
 * run.
 */
public final class DBAccount extends DBAccountBase {
	
	/**
	 * ShopBean is captured once here, and every query below reads its current idloc, widloc or fid
	 * at the time of the call.
	 */
	private ShopBean _shop = ShopBean.getIns();
	
	protected DBAccount(Context context) {
		super(context);
	}
	
	private static DBAccount _db;
	
	/**
	 * Each call replaces the stored singleton, so callers holding an older instance keep using it.
	 */
	static DBAccount initDBAccount(Application mContext) {
		_db = new DBAccount(mContext);
		return _db;
	}

	public static DBAccount getIns() {
		return _db;
	}

	/**
	 * Returns true only when no main row has this exact serial and brand pair.
	 */
	public boolean unused(String printerSn, String printerBrand) {
		Cursor mCur = dbm.rawQuery("select idloc from main where printer_sn = ? and printer_brand = ?", new String[]{printerSn,printerBrand});
		try {
			return (mCur.getCount() == 0);
		} finally {
			mCur.close();
		}
	}
	
	/**
	 * Clears both printer columns on the current shop's main row; addPrinterCloud writes them back
	 * from ShopBean.
	 */
	public void delPrinterCloud(){
		dbm.execSQL("update main set printer_sn = null, printer_brand = null " +
				"where idloc = " + _shop.getIdloc() + ";");
	}
	
	public void addPrinterCloud(){
		ContentValues values = new ContentValues();
		values.put("printer_sn", _shop.getPrinterSn());
		values.put("printer_brand", _shop.getPrinterBrand());
		dbm.update("main", values, "idloc=?", new String[]{Long.toString(_shop.getIdloc())});
	}
	
	/**
	 * Copies six fields from ShopBean into the current shop's main row in a single update.
	 */
	public void syncShopBaseInfo() {
		ContentValues values = new ContentValues();
		values.put("name", _shop.getName());
		values.put("time_settle", _shop.getTimeSettle());
		values.put("tag", _shop.getTag());
		values.put("status", _shop.getStatus());
		values.put("cour_mode", _shop.getCourMode());
		values.put("cata", _shop.getCata());
		dbm.update("main", values, "idloc=?", new String[]{Long.toString(_shop.getIdloc())});
	}

	/**
	 * This setter and the single-column setters after it write only the database row; none of them
	 * changes the values held in ShopBean.
	 */
	void setShopName(String name) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		dbm.update("main", values, "idloc=?", new String[]{Long.toString(_shop.getIdloc())});
	}
	
	void setStatus(int status) {
		ContentValues values = new ContentValues();
		values.put("status", status);
		dbm.update("main", values, "idloc=?", new String[]{Long.toString(_shop.getIdloc())});
	}
	
	void setTagMsg(int tagMsg) {
		ContentValues values = new ContentValues();
		values.put("tag_msg", tagMsg);
		dbm.update("main", values, "idloc=?", new String[]{Long.toString(_shop.getIdloc())});
	}
	
	void setSample(byte sample) {
		ContentValues values = new ContentValues();
		values.put("sample", sample);
		dbm.update("main", values, "idloc=?", new String[]{Long.toString(_shop.getIdloc())});
	}
	
	void setTag(int tag) {
		ContentValues values = new ContentValues();
		values.put("tag", tag);
		dbm.update("main", values, "idloc=?", new String[]{Long.toString(_shop.getIdloc())});
	}
	
	void setCourMode(int courMode) {
		ContentValues values = new ContentValues();
		values.put("cour_mode", courMode);
		dbm.update("main", values, "idloc=?", new String[]{Long.toString(_shop.getIdloc())});
	}
	
	void setOrderType(int orderType) {
		ContentValues values = new ContentValues();
		values.put("order_type", orderType);
		dbm.update("main", values, "idloc=?", new String[]{Long.toString(_shop.getIdloc())});
	}
	
	void setTimeSettle(long timeSettle) {
		ContentValues values = new ContentValues();
		values.put("time_settle", timeSettle);
		dbm.update("main", values, "idloc=?", new String[]{Long.toString(_shop.getIdloc())});
	}
	
	void setGoodsTemplDef(int goodsTemplDef) {
		ContentValues values = new ContentValues();
		values.put("goods_templ_def", goodsTemplDef);
		dbm.update("main", values, "idloc=?", new String[]{Long.toString(_shop.getIdloc())});
	}
	
	void setTagAlertLoc(int tagAlertLoc) {
		ContentValues values = new ContentValues();
		values.put("tag_alert_loc", tagAlertLoc);
		dbm.update("main", values, "idloc=?", new String[]{Long.toString(_shop.getIdloc())});
	}
	
	void setTagLoc(int tagLoc) {
		ContentValues values = new ContentValues();
		values.put("tag_loc", tagLoc);
		dbm.update("main", values, "idloc=?", new String[]{Long.toString(_shop.getIdloc())});
	}

	/**
	 * Joins the array into one comma-separated string, for example ["a.jpg","b.jpg"] becomes
	 * "a.jpg,b.jpg". A null or empty array leaves the column unchanged.
	 */
	public void setSecondScreen(JSONArray ja) {
		if (ja == null || ja.length() <= 0) {
			return ;
		}

		StringBuilder sb = new StringBuilder();
		for (int i = 0, len = ja.length(); i < len; i++) {
			try {
				// Each element gets a leading comma, and substring(1) below drops the first one.
				// An element that getString rejects is skipped.
				sb.append(",").append(ja.getString(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		ContentValues values = new ContentValues();
		values.put("second_screen_pics", sb.substring(1));
		dbm.update("main", values, "idloc=?", new String[] { Long.toString(_shop.getIdloc()) });
	}

	/**
	 * Unlike main, the user table is keyed by the shop's widloc.
	 */
	public void setPasswd(String passwd) {
		ContentValues values = new ContentValues();
		values.put("passwd", passwd);
		dbm.update("user", values, "idloc=?", new String[]{Long.toString(_shop.getWidloc())});
	}
	
	public String getPasswd() {
		Cursor mCursor = dbm.rawQuery("select passwd from user where idloc = ?",new String[]{Long.toString(_shop.getWidloc())});
		try {
			// Returns an empty string, not null, when no user row matches.
			return mCursor.moveToNext()? mCursor.getString(0) : "";
		} finally {
			mCursor.close();
		}
	}

	public String getQrCode(char type) {
		// The column name is built from the char, so type 'a' reads column qrcodea; setQrCode
		// writes the same column.
		Cursor mCursor = dbm.rawQuery("select qrcode" + type + " from main where idloc = " + _shop.getIdloc(),new String[]{});
		try {
			return mCursor.moveToNext()? mCursor.getString(0) : null;
		} finally {
			mCursor.close();
		}
	}

	public void setQrCode(String qrcodec, char type) {
		ContentValues values = new ContentValues();
		values.put("qrcode" + type, qrcodec);
		dbm.update("main", values, "idloc=?",new String[]{Long.toString(_shop.getIdloc())});
	}

	public long getTimeRefreshGoods() {
		Cursor mCur = dbm.rawQuery("select time_refresh_goods from main where idloc = ?", new String[]{Long.toString(_shop.getIdloc())});
		try {
			// Returns 0 when no row exists, which callers see as "never refreshed".
			return mCur.moveToNext()? mCur.getLong(0) : 0L;
		} finally {
			mCur.close();
		}
	}

	public void setTimeRefreshGoods() {
		ContentValues values = new ContentValues();
		values.put("time_refresh_goods", System.currentTimeMillis());
		dbm.update("main", values, "idloc=?", new String[]{Long.toString(_shop.getIdloc())});
	}

	public int getDayCerMeat(){
		Cursor mCur = dbm.rawQuery("select cer_day from main where idloc = ?", new String[]{Long.toString(_shop.getIdloc())});
		try {
			// Both a missing row and a NULL cer_day yield 0.
			return mCur.moveToNext() && !mCur.isNull(0)? mCur.getInt(0) : 0;
		} finally {
			mCur.close();
		}
	}
	
	public String getCersMeat(){
		Cursor mCur = dbm.rawQuery("select cers from main where idloc = ?", new String[]{Long.toString(_shop.getIdloc())});
		try {
			return mCur.moveToNext()? mCur.getString(0) : null;
		} finally {
			mCur.close();
		}
	}
	
	/**
	 * Writes the day and the cers text together, so getDayCerMeat and getCersMeat read back one
	 * consistent pair.
	 */
	public void saveDayCerMeat(int dayCerMeat, String cers) {
		ContentValues values = new ContentValues();
		values.put("cer_day", dayCerMeat);
		values.put("cers", cers);
		dbm.update("main", values, "idloc=?", new String[] { Long.toString(_shop.getIdloc()) });
	}
	
	public void savefirstPage(int firstPage)
	{
		ContentValues values = new ContentValues();
		values.put("first_page", firstPage);
		dbm.update("user", values, "idloc=?",new String[] { Long.toString(_shop.getWidloc()) });
	}
	
	public void saveOffenUse(int offenUse)
	{
		ContentValues values = new ContentValues();
		values.put("offen_use", offenUse);
		dbm.update("user", values, "idloc=?",new String[] { Long.toString(_shop.getWidloc()) });
	}
	
	public void saveLevelDef(long levelDef)
	{
		ContentValues values = new ContentValues();
		values.put("level", levelDef);
		dbm.update("user", values, "idloc=?",new String[] { Long.toString(_shop.getWidloc()) });
	}

	@Override
	protected void fillDpmOfLoginSuc(ContentValues values, JSONObject jo) {
		values.put("status", BbgJSONUtil.getInt(jo,"status", 0));
		values.put("tag", BbgJSONUtil.getInt(jo,"tag", 0));
		values.put("type", BbgJSONUtil.getInt(jo,"type", 0));
		values.put("order_type", BbgJSONUtil.getInt(jo,"orderType", 0));
		values.put("mode", BbgJSONUtil.getInt(jo,"mode", 0));
		values.put("time_settle", BbgJSONUtil.getLong(jo,"timeSettle", 0L));
		values.put("cour_mode", BbgJSONUtil.getInt(jo,"courMode", 0));
		values.put("tag_msg", BbgJSONUtil.getInt(jo,"tagMsg", 0));
		long fid = BbgJSONUtil.getLong(jo,"fid", 0L);
		values.put("fid", fid);
		values.put("wxid", BbgJSONUtil.getLong(jo,"wxid", 0L));
		values.put("dids", BbgJSONUtil.getString(jo,"dids"));
		values.put("sample", BbgJSONUtil.getInt(jo,"sample", 0));
		values.put("goods_templ_def", BbgJSONUtil.getInt(jo,"goodsTemplDef", 0));
		values.put("printer_sn", BbgJSONUtil.getString(jo,"printerSn"));
		values.put("printer_brand", BbgJSONUtil.getInt(jo,"printerBrand"));
		values.put("cata", BbgJSONUtil.getInt(jo, "ctg", 0));
		values.put("tag_loc", BbgJSONUtil.getInt(jo, "tagLoc", 0));
		values.put("customer_ids", BbgJSONUtil.getString(jo, "customerIds"));
		values.put("tag_stat", BbgJSONUtil.getString(jo, "tagStat"));
		
		savePaySelives(jo, fid);
	}
	
	/**
	 * Upserts each paySelives entry into pay_self, keyed by (id, host_id). An existing row is
	 * updated in place through its idloc, and any other entry is inserted.
	 */
	private void savePaySelives(JSONObject jo, long fid) {
		JSONArray ja = BbgJSONUtil.getJSONArray(jo, "paySelives");
		if (ja == null || ja.length() <= 0) {
			return ;
		}
		
		// One ContentValues object is reused. host_id and fk are set once, while id, name and
		// descr are overwritten on every pass.
		ContentValues values = new ContentValues();
		
		String hostId = Short.toString(AppContext.utils.getHostId());
		values.put("host_id", hostId);
		values.put("fk", fid);
		
		for (int i = 0, len = ja.length(); i < len; i++) {
			JSONObject jsonObjectAt = BbgJSONUtil.getJSONObjectAt(ja, i);
			long id = BbgJSONUtil.getLong(jsonObjectAt, "id", 0L);
			values.put("id", id);
			values.put("name", BbgJSONUtil.getString(jsonObjectAt, "name"));
			values.put("descr", BbgJSONUtil.getString(jsonObjectAt, "descr"));
			
			Cursor cur = dbm.rawQuery("select idloc from pay_self where id = ? and host_id = ?;", new String[] { Long.toString(id), hostId });
			if (cur.moveToNext()) {
				dbm.update("pay_self", values, "idloc=?", new String[] { Long.toString(cur.getLong(0)) });
			} else {
				dbm.insert("pay_self", null, values);
			}
			cur.close();
		}
	}

	@Override
	protected void fillUserOfLoginSuc(ContentValues values, JSONObject jo) {
		values.put("aids", BbgJSONUtil.getString(jo,"aids"));
		values.put("first_page", BbgJSONUtil.getInt(jo,"firstPage", 0));
		values.put("offen_use", BbgJSONUtil.getInt(jo,"offenUse", 0));
		values.put("name", BbgJSONUtil.getString(jo,"myName"));
		values.put("tel", BbgJSONUtil.getString(jo,"myTel"));
	}

	/**
	 * These four finish hooks are left empty, so nothing extra happens after the main or user row
	 * is written.
	 */
	@Override
	protected void addMainFinish(long idloc, JSONObject jo) {}

	@Override
	protected void addUserFinish(long idloc, JSONObject jo) {}

	@Override
	protected void updateMainFinish(long idloc, JSONObject jo) {}

	@Override
	protected void updateUserFinish(long idloc, JSONObject jo) {}

	@Override
	protected boolean hasMyName() {
		return true;
	}

	@Override
	protected boolean hasMyTel() {
		return true;
	}

	@Override
	public String getInitUserParams() {
		// Comma-separated column list in which every name, including the last, is followed by a
		// comma.
		return "name,aids,first_page,offen_use,level,";
	}

	@Override
	public String getInitDpmParams() {
		return "status,mode,cour_mode,type,cata,order_type,tag,tag_msg,fid,wxid,dids,sample,time_settle,printer_sn,printer_brand,goods_templ_def,tag_alert_loc,tag_loc,customer_ids,";
	}

	public String[] getSecondScreen() {
		// Returns a two-element array of picture text and video text; both elements stay null when
		// no row matches.
		Cursor mCur = dbm.rawQuery("select second_screen_pics,second_screen_videos from main where idloc = ?;", new String[]{Long.toString(_shop.getIdloc())});
		String[] rs = new String[2];
		if (mCur.moveToNext()) {
			rs[0] = mCur.getString(0);
			rs[1] = mCur.getString(1);
		}
		mCur.close();
		
		return rs;
	}

	public void setSecondScreenVideos(String videos) {
		ContentValues values = new ContentValues();
		values.put("second_screen_videos", videos);
		
		dbm.update("main", values, "idloc = ?", new String[]{Long.toString(_shop.getIdloc())});
	}

	public int[] getTagStat() {
		// Parses the comma-separated tag_stat text into ints, so "3,0,7" gives {3,0,7}.
		Cursor cur = dbm.rawQuery("select tag_stat from main where idloc = ?;", new String[] { Long.toString(_shop.getIdloc()) });
		int[] is;
		try {
			if (cur.moveToNext()) {
				String txt = cur.getString(0);
				if (MyUtils.notEmpty(txt)) {
					String[] tmp = txt.split(",");
					int len = tmp.length;
					is = new int[len];
					for (int i = 0; i < len; i++) {
						is[i] = Integer.parseInt(tmp[i]);
					}
					return is;
				}
			}
		} finally {
			cur.close();
		}
		is = new int[1];
		
		return is;
	}
	
	public void setTagStat(String tagStat) {
		ContentValues values = new ContentValues();
		values.put("tag_stat", tagStat);
		dbm.update("main", values, "idloc=?", new String[]{Long.toString(_shop.getIdloc())});
	}

	@Override
	public void initMainSuc(Cursor curUser, long uidloc, Cursor curDpm,
			long didloc) {
		Cursor cur = dbm.rawQuery("select id,name from pay_self where fk = ? and host_id = ?;", new String[] { Long.toString(_shop.getFid()), Short.toString(AppContext.utils.getHostId()) });
		SparseArray<String> mapPaySelf = _shop.getPaySelfMap();
		while (cur.moveToNext()) {
			mapPaySelf.put(cur.getInt(0), cur.getString(1));
		}
		cur.close();
	}
}
