/*
 * Owns the app's local SQLite database through Android's SQLiteOpenHelper. getInstance builds one
 * shared helper, first renaming an older database file called bbgshop to the requested name. When
 * the database is first opened, the framework calls onCreate for a new file, or onUpgrade when the
 * stored version is below DB_VERSION. onCreate builds the whole current schema from one reused
 * StringBuilder, and onUpgrade walks a fall-through switch that applies each version's changes
 * from the stored version onward. Both send every statement through the private execSQL, which
 * runs it, logs any SQLException through MyUtils.addBugInfo and then empties the builder.
 */
package com.vellerix.mer.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

/**
 * Instances come only from getInstance, since the constructor is private, so every caller shares
 * the single helper held in mDbHelper.
 */
public final class DBHelper extends SQLiteOpenHelper {
	/**
	 * Schema version handed to SQLiteOpenHelper; a file whose stored version is lower gets
	 * onUpgrade(stored, 27). Raising it needs a matching upgrade case and the same change in
	 * onCreate, because onCreate always builds the newest layout directly and no upgrade step runs
	 * for a fresh install. The number is also written into execSQL's error log.
	 */
	private static final int DB_VERSION = 27;// db版本号
	/**
	 * Set on the first getInstance call and never replaced; later calls return it without looking
	 * at their own context or name.
	 */
	private static DBHelper mDbHelper = null;

	private DBHelper(Context context, String name) {
		// Passing null as the CursorFactory makes SQLiteOpenHelper use its default cursors.
		super(context, name, null, DB_VERSION);
	}

	/**
	 * Lazily creates the shared helper. Because the instance is kept after the first call, the
	 * name passed first fixes which database file is used for the life of the process; a different
	 * name passed later is ignored.
	 */
	protected static DBHelper getInstance(Context context, String name) {
		if (mDbHelper == null) {
			// 旧的默认数据库名为bbgshop，存在时改为新名称
			final File dbFile = context.getDatabasePath("bbgshop");
			// The rename is attempted only when a file with the old name exists, so a fresh
			// install skips it. After a successful rename the old name is gone, and the branch
			// does not run again on later starts.
			if (dbFile.exists()) {
				final File dbNewName = new File(dbFile.getParent(), name);
				// File.renameTo reports failure by returning false instead of throwing, so the
				// result has to be checked.
				boolean isRename = dbFile.renameTo(dbNewName);
				if (!isRename) {
					// A failed rename is only recorded, with tag -1, the path pieces and the
					// partition's total size. The helper is still built under the new name, so a
					// new empty database would be created and onCreate would run while the old
					// file stays where it is.
					MyUtils.addBugInfo(
							DBHelper.class,
							-1,
							"dbFile.getAbsolutePath = "
									+ dbFile.getAbsolutePath() + "-"
									+ "getName-" + dbFile.getName() + "-"
									+ "getParent-" + dbFile.getParent() + "-"
									+ "getPath-" + dbFile.getPath() + "-"
									+ "getTotalSpace-" + dbFile.getTotalSpace());
				}
				context.getDatabasePath(name);
			}
			// Constructing the helper does not open the file; SQLiteOpenHelper opens it, and runs
			// onCreate or onUpgrade, on the first getWritableDatabase or getReadableDatabase call.
			mDbHelper = new DBHelper(context, name);
		}
		return mDbHelper;
	}

	/**
	 * Called once, when the database file is new; it creates every table at the version-27 layout.
	 * Each table has an autoincrement integer idloc primary key, except goods_descr. No foreign
	 * keys or indexes are declared, so links between tables rest on plain integer columns that the
	 * writing code must keep consistent. Because execSQL swallows SQLException, a failing create
	 * is logged and the remaining tables are still created.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// One builder serves every statement. Each block appends exactly one complete create
		// statement, and the execSQL call after it runs and clears it. Appending two statements
		// before one execSQL would send both as one string, and SQLiteDatabase.execSQL runs only a
		// single statement.
		StringBuilder sql = new StringBuilder();
		// Rows inserted without print get 0 from its default. sync and is_paid have numeric
		// affinity and no default, so they stay null unless written.
		sql.append("create table order_info (")
				.append("idloc integer primary key autoincrement,")
				.append("id integer,")
				.append("sid integer,")
				.append("type integer,")
				.append("mid integer,")
				.append("mname text,")
				.append("uid integer,")
				.append("sn integer,")
				.append("name text,")
				.append("tel text,")
				.append("addr text,")
				.append("pay_method integer,")
				.append("pay_method_self text,")
				.append("org_buy text,")
				.append("time_expe text,")
				.append("cour_type integer,")
				.append("cour_id integer,")
				.append("cour_fee integer,")
				.append("cour_worker_id integer,")
				.append("cour_worker_name text,")
				.append("cour_worker_tel text,")
				.append("freight integer,")
				.append("remark text,")
				.append("title text,")
				.append("code integer,")
				.append("status integer,")
				.append("is_paid numeric,")
				.append("total integer,")
				.append("order_time integer,")
				.append("tip_point integer,")
				.append("tip_type integer,")
				.append("tip_num integer,")
				.append("tip_total integer,")
				.append("tag integer,")
				// 订单打印
				.append("print integer default 0,")
				.append("sync numeric);");
		execSQL(db, sql);
		sql.append("create table order_goods (")
				.append("idloc integer primary key autoincrement,")
				.append("oid integer,")
				.append("ot integer,")
				.append("gid integer,")
				.append("name text,")
				.append("amount integer,")
				.append("price integer,")
				.append("unit text);");
		execSQL(db, sql);
		sql.append("create table order_goods_comp (")
				.append("idloc integer primary key autoincrement,")
				.append("ogid integer,")
				.append("comp text,")
				.append("amount integer,")
				.append("order_type integer,")
				.append("price integer);");
		execSQL(db, sql);
		// 订单详情，这是其他本地订单涉及到的商品详情
		sql.append("create table order_goods_dispatch (")
				.append("idloc integer primary key autoincrement,")
				.append("order_id integer,")
				.append("order_goods_id integer,")
				.append("sn text,")
				.append("term_sn integer,")
				.append("status integer,")
				.append("prio integer,")
				.append("gid integer,")
				.append("name text,")
				.append("abbr text,")
				.append("amount integer,")
				.append("amount_finish integer default 0,")
				.append("amount_max integer,")
				.append("unit text,")
				.append("split_num integer default 1,")
				.append("type integer,")
				.append("time_expe integer,")
				.append("attr_normal text,")
				.append("attr_special text,")
				.append("extra text);");
		// In the order_goods_dispatch statement just run, amount_finish defaults to 0 and
		// split_num to 1, so inserts that leave them out still get those values.
		execSQL(db, sql);
		// 订单打印数
		sql.append("create table order_print (")
				.append("idloc integer primary key autoincrement,")
				.append("sid integer,")
				.append("oid integer,")
				.append("type integer,")
				.append("cont integer,")
				.append("num integer);");
		execSQL(db, sql);
		// Upgrade case 16 creates this same desk table; both column lists must stay identical, or
		// fresh and upgraded installs end up with different layouts.
		sql.append("create table desk (")
				.append("idloc integer primary key autoincrement,")
				.append("id integer,")
				.append("fk integer,")
				.append("name text);");
		execSQL(db, sql);

		// Upgrade case 13 creates this same table, so a change here must be made there too, in the
		// same column order and types.
		sql.append("create table time_upload_order (")
				.append("idloc integer primary key autoincrement,")
				.append("fk integer,").append("ot integer,")
				.append("time_start integer,").append("time_suc integer,")
				.append("uid integer);");
		execSQL(db, sql);
		// Four columns here, id, worker, time_set and desk_id, are added to older files by upgrade
		// cases 17, 15, 14 and 18. time_set's default 0 matches the one used in case 14.
		sql.append("create table order_shop (")
				.append("idloc integer primary key autoincrement,")
				.append("id integer,")
				.append("sn integer,")
				.append("uid integer,")
				.append("worker integer,")
				.append("sid integer,")
				.append("mid integer,")
				.append("pay_method integer,")
				.append("pay_status integer,")
				.append("sobid integer,")
				.append("title text,")
				.append("desk_id integer,")
				.append("total integer,")
				.append("total_final integer,")
				.append("status integer,")
				.append("order_time integer,")
				.append("time integer,")
				.append("time_set integer default 0,")
				.append("print_num_receipt integer,")
				.append("print_num_kitchen integer,")
				.append("act_id integer,").append("sync text);");
		execSQL(db, sql);
		// Differs from order_online_goods only by the inshop column. The comp table below likewise
		// differs from order_online_goods_comp only by inshop.
		sql.append("create table order_shop_goods (")
				.append("idloc integer primary key autoincrement,")
				.append("oid integer,").append("gid integer,")
				.append("type integer,").append("tag integer,")
				.append("inshop real,").append("name text,")
				.append("abbr text,").append("price integer,")
				.append("unit text,").append("num_pre integer,")
				.append("amount integer);");
		execSQL(db, sql);
		sql.append("create table order_shop_goods_comp (")
				.append("idloc integer primary key autoincrement,")
				.append("ogid integer,").append("tag integer,")
				.append("price integer,").append("amount integer,")
				.append("remark text,").append("inshop real);");
		execSQL(db, sql);
		sql.append("create table order_shop_goods_attr (")
				.append("idloc integer primary key autoincrement,")
				.append("ogcid integer,").append("avid integer,")
				.append("name text,").append("cook_together real,")
				.append("type integer);");
		execSQL(db, sql);
		sql.append("create table order_shop_goods_extra (")
				.append("idloc integer primary key autoincrement,")
				.append("ogcid integer,").append("geid integer,")
				.append("name text,").append("price integer,")
				.append("amount integer,").append("unit text);");
		execSQL(db, sql);
		sql.append("create table order_shop_goods_child (")
				.append("idloc integer primary key autoincrement,")
				.append("ogcid integer,").append("gcid integer,")
				.append("name text,").append("amount integer);");
		execSQL(db, sql);
		// id, worker and time_set are added to older files by upgrade cases 17, 15 and 25.
		// time_set carries the same default 0 there as here.
		sql.append("create table order_shop_online (")
				.append("idloc integer primary key autoincrement,")
				.append("id integer,")
				.append("worker integer,")
				.append("sid integer,")
				.append("mid integer,")
				.append("sn integer,")
				.append("uid integer,")
				.append("name text,")
				.append("tel text,")
				.append("aid integer,")
				.append("aids text,")
				.append("addr text,")
				.append("time_expe text,")
				.append("freight integer,")
				.append("cour_type integer,")
				.append("remark text,")
				.append("status integer,")
				.append("pay_method integer,")
				.append("pay_status integer,")
				.append("sobid integer,")
				.append("title text,")
				.append("total integer,")
				.append("order_time integer,")
				.append("time integer,")
				.append("time_set integer default 0,")
				.append("print_num_receipt integer,")
				.append("print_num_kitchen integer,")
				.append("act_id integer,")
				.append("sync text);");
		execSQL(db, sql);
		// Same columns as order_shop_goods apart from inshop, so code that copies rows between the
		// two cannot carry that value across.
		sql.append("create table order_online_goods (")
				.append("idloc integer primary key autoincrement,")
				.append("oid integer,")
				.append("gid integer,")
				.append("type integer,")
				.append("tag integer,")
				.append("name text,")
				.append("abbr text,")
				.append("price integer,")
				.append("unit text,")
				.append("num_pre integer,")
				.append("amount integer);");
		execSQL(db, sql);
		sql.append("create table order_online_goods_comp (")
				.append("idloc integer primary key autoincrement,")
				.append("ogid integer,").append("tag integer,")
				.append("price integer,").append("amount integer,")
				.append("remark text);");
		execSQL(db, sql);
		// The attr, extra and child tables for online orders have exactly the same columns as
		// their order_shop_goods_* counterparts above.
		sql.append("create table order_online_goods_attr (")
				.append("idloc integer primary key autoincrement,")
				.append("ogcid integer,").append("avid integer,")
				.append("name text,").append("cook_together real,")
				.append("type integer);");
		execSQL(db, sql);
		sql.append("create table order_online_goods_extra (")
				.append("idloc integer primary key autoincrement,")
				.append("ogcid integer,").append("geid integer,")
				.append("name text,").append("price integer,")
				.append("amount integer,").append("unit text);");
		execSQL(db, sql);
		sql.append("create table order_online_goods_child (")
				.append("idloc integer primary key autoincrement,")
				.append("ogcid integer,").append("gcid integer,")
				.append("name text,").append("amount integer);");
		execSQL(db, sql);

		sql.append("create table order_stall (")
				.append("idloc integer primary key autoincrement,")
				.append("sid integer,").append("mid integer,")
				.append("uid integer,").append("stall_id integer,")
				.append("pay_method integer,").append("pay_status integer,")
				.append("sobid integer,").append("total integer,")
				.append("order_time integer,").append("status integer,")
				.append("time integer,").append("title text,")
				.append("sync text);");
		execSQL(db, sql);
		sql.append("create table stall (")
				.append("idloc integer primary key autoincrement,")
				.append("sid integer,").append("id integer,")
				.append("sn integer,").append("name text,").append("addr text,")
				.append("tel text,").append("status integer,")
				.append("inshop real,").append("status_coop integer,")
				.append("tag integer);");
		execSQL(db, sql);
		// 配送订单表
		sql.append("create table cour_order (")
				.append("idloc integer primary key autoincrement,")
				.append("cour_worker_id integer,").append("order_id integer,")
				.append("amount real,").append("name text,")
				.append("contact text,").append("aid integer,")
				.append("addr_pre text,").append("addr text,")
				.append("time integer);");
		execSQL(db, sql);

		// 商品分类
		sql.append("create table cata (")
				.append("idloc integer primary key autoincrement,")
				.append("id integer,").append("sid integer,")
				.append("name text,").append("status integer,")
				.append("sn integer,").append("father integer,")
				.append("sync integer default 0,")
				.append("idsync integer default 0);");
		execSQL(db, sql);
		// 商品条形码
		sql.append("create table barcode (")
				.append("idloc integer primary key autoincrement,")
				.append("barcode text,").append("barcode_id integer,")
				.append("sid integer,").append("name text,")
				.append("ename text,").append("price integer,")
				.append("price_orig integer,").append("unit text,")
				.append("cid integer,").append("status integer,")
				.append("stock integer,").append("type integer,")
				.append("pic text,").append("time integer,")
				.append("brand text,").append("manufacture text,")
				.append("net_content text);");
		execSQL(db, sql);
		// 商品
		sql.append("create table goods_store (")
				.append("idloc integer primary key autoincrement,")
				.append("id integer,").append("sid integer,")
				.append("cid integer,").append("sn integer,")
				.append("label text,").append("status integer,")
				.append("gid_stall integer,").append("stall_id integer,")
				.append("price integer,").append("tax_type integer,")
				.append("tax integer);");
		execSQL(db, sql);
		sql.append("create table goods_store_price (")
				.append("idloc integer primary key autoincrement,")
				.append("gid integer,").append("source integer,")
				.append("price integer,").append("tax integer);");
		execSQL(db, sql);
		// sync and idsync default to 0 here, as in cata, extra, child and the other catalogue
		// tables, so newly inserted rows start at 0 unless given a value.
		sql.append("create table goods (")
				.append("idloc integer primary key autoincrement,")
				.append("id integer,").append("sid integer,")
				.append("cid integer,").append("name text,")
				.append("ename text,").append("sn integer,")
				.append("price integer,").append("price_orig integer,")
				.append("unit text,").append("status integer,")
				.append("tag integer,").append("type integer,")
				.append("label text,").append("pic text,")
				.append("num_min integer,").append("num_max integer,")
				.append("num_pre integer,").append("abs text,")
				.append("abbr text,").append("mark text,")
				.append("barcode text,").append("barcode_id integer,")
				.append("stock_def integer,").append("stock_real integer,")
				.append("stock integer,").append("sales integer,")
				.append("sync integer default 0,")
				.append("idsync integer default 0);");
		execSQL(db, sql);
		// Unlike the other tables, idloc here is a plain integer primary key without
		// autoincrement. An insert can give it an explicit value, and a missing value is assigned
		// by SQLite, which may reuse the key of a deleted top row.
		sql.append("create table goods_descr (")
				.append("idloc integer primary key,").append("descr text);");
		execSQL(db, sql);
		sql.append("create table gp (")
				.append("idloc integer primary key autoincrement,")
				.append("gid integer,").append("name text,").append("sn integer,")
				.append("gapid integer);");
		execSQL(db, sql);
		sql.append("create table gap (")
				.append("idloc integer primary key autoincrement,")
				.append("id integer,").append("gid integer,")
				.append("sn integer,").append("status integer,")
				.append("price integer,").append("price_orig integer,")
				.append("def numeric,").append("stock integer,")
				.append("avids text);");
		execSQL(db, sql);
		// 商品无属性非文本属性信息表
		sql.append("create table a0 (")
				.append("idloc integer primary key autoincrement,")
				.append("id integer,").append("sid integer,")
				.append("name text,").append("cook_together numeric,")
				.append("sync integer default 0,")
				.append("idsync integer default 0);");
		execSQL(db, sql);
		// 商品无属性非文本属性值信息表
		sql.append("create table av0 (")
				.append("idloc integer primary key autoincrement,")
				.append("id integer,").append("aid integer,")
				.append("name text,").append("sync integer default 0,")
				.append("idsync integer default 0);");
		execSQL(db, sql);
		// 商品有属性非文本属性信息表
		sql.append("create table a1 (")
				.append("idloc integer primary key autoincrement,")
				.append("id integer,").append("sid integer,")
				.append("name text,").append("cook_together numeric,")
				.append("sync integer,").append("idsync integer);");
		// Unlike a0, av0 and av1, the a1 table just created declares sync and idsync without a
		// default, so they read null when an insert leaves them out.
		execSQL(db, sql);
		// 商品有属性非文本属性值信息表
		sql.append("create table av1 (")
				.append("idloc integer primary key autoincrement,")
				.append("id integer,").append("aid integer,")
				.append("name text,").append("sync integer default 0,")
				.append("idsync integer default 0);");
		execSQL(db, sql);
		// 商品和属性关联(无属性)表
		sql.append("create table ga0 (")
				.append("idloc integer primary key autoincrement,")
				.append("gid integer,").append("aid integer,")
				.append("sn integer);");
		execSQL(db, sql);
		// 商品和属性关联(有属性)表
		sql.append("create table ga1 (")
				.append("idloc integer primary key autoincrement,")
				.append("gid integer,").append("aid integer,")
				.append("sn integer,").append("tag integer,")
				.append("num integer);");
		execSQL(db, sql);
		// 商品有属性文本属性值表
		sql.append("create table gav1 (")
				.append("idloc integer primary key autoincrement,")
				.append("gaid integer,").append("avid integer,")
				.append("def real);");
		execSQL(db, sql);
		// 商品加料信息表
		sql.append("create table extra (")
				.append("idloc integer primary key autoincrement,")
				.append("id integer,").append("sid integer,")
				.append("name text,").append("sn integer,")
				.append("status integer,").append("unit text,")
				.append("price integer,").append("price_orig integer,")
				.append("stock integer,").append("pic text,")
				.append("sync integer default 0,")
				.append("idsync integer default 0);");
		execSQL(db, sql);
		// 商品和加料关联表
		sql.append("create table ge (")
				.append("idloc integer primary key autoincrement,")
				.append("gid integer,").append("eid integer,")
				.append("sn integer);");
		execSQL(db, sql);
		// 子分类信息
		sql.append("create table child_cata (")
				.append("idloc integer primary key autoincrement,")
				.append("id integer,").append("sid integer,")
				.append("sn integer,").append("name text,")
				.append("status integer,")
				.append("sync integer default 0,")
				.append("idsync integer default 0);");
		execSQL(db, sql);
		// 子商品
		sql.append("create table child (")
				.append("idloc integer primary key autoincrement,")
				.append("id integer,").append("ccid integer,")
				.append("sn integer,").append("name text,")
				.append("status integer,").append("stock integer,")
				.append("unit text,").append("pic text,")
				.append("sync integer default 0,")
				.append("idsync integer default 0);");
		execSQL(db, sql);
		// 商品可以选择的子商品分类
		sql.append("create table g1cc (")
				.append("idloc integer primary key autoincrement,")
				.append("gid integer,").append("ccid integer,")
				.append("amount integer);");
		execSQL(db, sql);
		// 商品2里面含有的子商品
		sql.append("create table g2c (")
				.append("idloc integer primary key autoincrement,")
				.append("gid integer,").append("cid integer,")
				.append("num integer,").append("sn integer);");
		// g2c's num column is also added to older files by upgrade case 26, which sets it to 1 for
		// rows that already exist.
		execSQL(db, sql);
		// 增值服务信息表
		sql.append("create table pack (")
				.append("idloc integer primary key autoincrement,")
				.append("id integer,").append("sid integer,")
				.append("name text,").append("price integer,")
				.append("sync integer default 0,")
				.append("idsync integer default 0);");
		execSQL(db, sql);
		// 商品和包装关联表
		sql.append("create table goods_pack (")
				.append("idloc integer primary key autoincrement,")
				.append("gid integer,").append("pid integer);");
		execSQL(db, sql);
		sql.append("create table goods_dis_time (")
				.append("idloc integer primary key autoincrement,")
				.append("id integer,").append("sid integer,")
				.append("time integer,")
				.append("sync integer default 0,")
				.append("idsync integer default 0);");
		execSQL(db, sql);
		sql.append("create table goods_discount (")
				.append("idloc integer primary key autoincrement,")
				.append("gid integer,").append("num_limit integer,")
				.append("num_min integer,").append("gdtid integer,")
				.append("price integer,").append("type integer);");
		execSQL(db, sql);
		sql.append("create table putin (")
				.append("idloc integer primary key autoincrement,")
				.append("id integer,").append("sid integer,")
				.append("wid integer,").append("total integer,")
				.append("time integer,").append("month integer);");
		execSQL(db, sql);
		sql.append("create table putin_goods (")
				.append("idloc integer primary key autoincrement,")
				.append("id integer,").append("gid integer,")
				.append("fk integer,").append("price_buy integer,")
				.append("num integer,").append("stock integer,")
				.append("unit text,").append("time integer);");
		execSQL(db, sql);
		// 单位
		sql.append("create table unit (")
				.append("idloc integer primary key autoincrement,")
				.append("id integer,").append("gid integer,")
				.append("name text,").append("sn integer,").append("num integer);");
		execSQL(db, sql);
		// 价格级别
		sql.append("create table level (")
				.append("idloc integer primary key autoincrement,")
				.append("id integer,").append("sid integer,")
				.append("name integer,").append("sn integer,")
				.append("time integer);");
		execSQL(db, sql);
		sql.append("create table goods_price (")
				.append("idloc integer primary key autoincrement,")
				.append("id integer,").append("guid integer,")
				.append("lid integer,").append("price integer,")
				.append("price_orig integer);");
		execSQL(db, sql);
		// 代理商品配送点
		sql.append("create table level_dpm (")
				.append("idloc integer primary key autoincrement,")
				.append("id integer,").append("lid integer,").append("did integer,")
				.append("uid integer,").append("wid integer,").append("aid integer,")
				.append("name text,").append("abbr text,").append("abs text,")
				.append("no text,").append("addr text,").append("liaison text,")
				.append("tel text,").append("lng real,").append("lat real,")
				.append("time text,").append("sync text);");
		execSQL(db, sql);
		// 仓库
		sql.append("create table warehouse (")
				.append("idloc integer primary key autoincrement,")
				.append("id integer,").append("fk integer,")
				.append("name text,").append("addr text,")
				.append("lng real,").append("lat real);");
		execSQL(db, sql);
		// 货架
		sql.append("create table shelves (")
				.append("idloc integer primary key autoincrement,")
				.append("id integer,").append("fk integer,")
				.append("rw integer,").append("clm integer,")
				.append("level integer,").append("mark integer);");
		execSQL(db, sql);
		// 货架商品
		sql.append("create table shelves_goods (")
				.append("idloc integer primary key autoincrement,")
				.append("id integer,").append("fk integer,")
				.append("gid integer,").append("stock integer,")
				.append("detail text);");
		execSQL(db, sql);
		// 设备
		sql.append("create table term (")
				.append("idloc integer primary key autoincrement,")
				.append("name text,").append("addr text,")
				.append("role integer,").append("type integer);");
		execSQL(db, sql);
				// 打印机
		sql.append("create table printer (")
				.append("idloc integer primary key autoincrement,")
				.append("addr text,")
				.append("port integer,")
				.append("type integer,")
				.append("name text,")
				.append("width integer,")
				.append("height integer,")
				.append("is_cut numeric,")
				.append("cont integer,")
				.append("format integer,")
				.append("depart integer,")
				.append("align text,").append("tag integer,")
				.append("is_worker numeric);");
		execSQL(db, sql);
		// 打印记录
		sql.append("create table print_log (")
				.append("idloc integer primary key autoincrement,")
				.append("sid text,").append("cont text,")
				.append("status integer,").append("time integer,")
				.append("width integer,").append("height integer,")
				.append("align text);");
		execSQL(db, sql);
		sql.append("create table user_addr (")
				.append("idloc integer primary key autoincrement,")
				.append("id integer,").append("sid integer,")
				.append("tel text,").append("name text,").append("addr text,")
				.append("time text,").append("sync text,").append("num integer);");
		execSQL(db, sql);
		sql.append("create table team (")
				.append("idloc integer primary key autoincrement,")
				.append("id integer,").append("sid integer,")
				.append("name text,")
				.append("refresh_time integer);");
		execSQL(db, sql);

		sql.append("create table bug_info (")
				.append("idloc integer primary key autoincrement,")
				.append("tag integer,")
				.append("uid integer,")
				.append("sid integer,")
				.append("cont text,")
				.append("time integer);");
		execSQL(db, sql);
		sql.append("create table net_request (")
				.append("idloc integer primary key autoincrement,")
				.append("url text,")
				.append("params text);");
		execSQL(db, sql);
		// 主信息表
		sql.append("create table main (")
				.append("idloc integer primary key autoincrement,")
				.append("id integer,")
				.append("host_id integer,")
				.append("name text,")
				.append("status integer,")
				.append("mode integer,")
				.append("cour_mode integer,")
				.append("type integer,")
				.append("cata integer,")
				.append("order_type integer,")
				.append("tag integer,")
				.append("tag_msg integer,")
				.append("tag_stat text,")// 统计时间点（工作时间点）
				.append("fid integer,").append("wxid integer,")
				.append("dids text,")
				.append("sample integer,")
				.append("tag_alert_loc integer,")
				.append("tag_loc integer,")
				.append("goods_templ_def integer,")
				.append("printer_sn text,")
				.append("printer_brand integer,")
				.append("sn_shop integer,")
				.append("sn_online integer,")
				.append("time_settle integer,")
				.append("time_refresh_order integer,")
				.append("time_reset_stock integer,")
				.append("time_refresh_goods integer,")
				.append("cer_day integer,")
				.append("cers text,")
				.append("customer_ids text,")
				.append("second_screen_pics text,")
				.append("second_screen_videos text,").append("qrcodeb text,")
				.append("qrcodec text,").append("qrcoded text);");
		// The main table just created already holds every column that upgrade cases 4 to 22 add:
		// sample, cata, cer_day, cers, dids, customer_ids, wxid, qrcodeb, tag_loc,
		// second_screen_pics, second_screen_videos and tag_stat. A new column for main must be
		// added both here and in a new upgrade case.
		execSQL(db, sql);
		// 用户信息表
		sql.append("create table user (")
				.append("idloc integer primary key autoincrement,")
				.append("fk integer,").append("host_id integer,")
				.append("wid integer,").append("uid integer,")
				.append("udid integer,").append("name text,")
				.append("tel text,").append("account text,")
				.append("passwd text,").append("job integer,")
				.append("perm integer,").append("aids text,")
				.append("first_page integer,").append("offen_use integer,")
				.append("level integer,") // 用户等级
				.append("mode_buy integer,").append("sn integer);");
		// udid is part of the fresh layout here and is added to older files by upgrade case 24.
		execSQL(db, sql);
		// Upgrade case 23 creates this same table; the two column lists must match.
		sql.append("create table pay_self (")
				.append("idloc integer primary key autoincrement,")
				.append("id integer,").append("host_id integer,")
				.append("fk integer,").append("name text,")
				.append("descr text);");
		execSQL(db, sql);
	}

	/**
	 * Called when the stored version is below DB_VERSION. No case breaks before case 26, so
	 * execution enters at the case equal to oldVersion and falls through every later case,
	 * applying each version's changes in order. For example, oldVersion 24 runs cases 24, 25 and
	 * 26. A stored version below 4 matches no case and changes nothing. The result must match what
	 * onCreate builds.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Shared by every step below, following the same one-statement-then-execSQL rule as
		// onCreate.
		final StringBuilder sql = new StringBuilder();
		// 各版本依次贯穿执行升级语句
		switch (oldVersion) {
		// A column added without a default is null in rows that already exist. Each such alter is
		// therefore followed by an update that gives old rows a value; case 14 instead declares
		// default 0 and needs no update.
		case 4:
			// 新增是否是样本子段
			sql.append("alter table main add sample integer;");
			execSQL(db, sql);
			sql.append("update main set sample = 0;");
			execSQL(db, sql);
		case 5:
			// Flips bit 0 of sample in every main row and keeps the other bits: 0 becomes 1, 1
			// becomes 0, 6 becomes 7. A file coming from version 4 first has sample set to 0 by
			// case 4, so its rows end up with 1.
			final Cursor cur = db.rawQuery("select idloc,sample from main;",
					new String[] {});
			while (cur.moveToNext()) {
				int sample = cur.getInt(1);
				if ((sample & 1) == 1) {
					sample &= ~1;
				} else {
					sample |= 1;
				}
				final ContentValues values = new ContentValues();
				values.put("sample", sample);
				// Each row is written back by its idloc, read as a long from column 0 of the
				// query.
				db.update("main", values, "idloc=?",
						new String[] { Long.toString(cur.getLong(0)) });
			}
			// The cursor is closed before falling through, because the later cases run more
			// statements on the same database.
			cur.close();
		case 6:
			sql.append("alter table printer add tag integer;");
			execSQL(db, sql);
			sql.append("update printer set tag = 0;");
			execSQL(db, sql);
		case 7:
			sql.append("alter table main add cata integer;");
			execSQL(db, sql);
			sql.append("alter table main add cer_day integer;");
			execSQL(db, sql);
			sql.append("update main set cata = 0;");
			execSQL(db, sql);
		case 8:
			sql.append("alter table main add cers text;");
			execSQL(db, sql);
		case 9:
			sql.append("alter table main add dids text;");
			execSQL(db, sql);
		case 10:
			sql.append("alter table main add customer_ids text;");
			execSQL(db, sql);
		case 11:
			sql.append("alter table main add wxid integer;");
			execSQL(db, sql);
			sql.append("update main set wxid = 0;");
			execSQL(db, sql);

			sql.append("alter table main add qrcodeb text;");
			execSQL(db, sql);
		case 12:
			sql.append("alter table order_goods add oid integer;");
			execSQL(db, sql);
			sql.append("alter table order_goods add ot integer;");
			execSQL(db, sql);
			sql.append("alter table order_shop_goods add oid integer;");
			execSQL(db, sql);
			// Fills the new oid column of each existing row from its order_id value.
			sql.append("update order_shop_goods set oid = order_id;");
			execSQL(db, sql);
		case 13:
			sql.append("create table time_upload_order (")
					.append("idloc integer primary key autoincrement,")
					.append("fk integer,").append("ot integer,")
					.append("time_start integer,")
					.append("time_suc integer,").append("uid integer);");
			execSQL(db, sql);
		case 14:
			// The default 0 fills existing rows at once, so no update statement follows.
			sql.append("alter table order_shop add time_set integer default 0;");
			execSQL(db, sql);
		case 15:
			sql.append("alter table order_shop add worker integer;");
			execSQL(db, sql);
			sql.append("alter table order_shop_online add worker integer;");
			execSQL(db, sql);
			sql.append("alter table order_shop_online add time_set integer default 0;");
			execSQL(db, sql);
			// Only order_shop rows take uid as worker; the worker column added to
			// order_shop_online stays null in its existing rows.
			sql.append("update order_shop set worker = uid");
			execSQL(db, sql);
		case 16:
			sql.append("create table desk (")
					.append("idloc integer primary key autoincrement,")
					.append("id integer,").append("fk integer,")
					.append("name text);");
			execSQL(db, sql);
		case 17:
			sql.append("alter table order_shop add id integer;");
			execSQL(db, sql);
			sql.append("alter table order_shop_online add id integer;");
			execSQL(db, sql);
			// Existing rows of both order tables get id 0 in place of null.
			sql.append("update order_shop set id = 0");
			execSQL(db, sql);
			sql.append("update order_shop_online set id = 0");
			execSQL(db, sql);
		case 18:
			sql.append("alter table order_shop add desk_id integer;");
			execSQL(db, sql);
		case 19:
			sql.append("alter table main add tag_loc integer;");
			execSQL(db, sql);
			sql.append("update main set tag_loc = 0");
			execSQL(db, sql);
		// Version 20 has no changes of its own and continues straight into case 21.
		case 20:
		case 21:
			sql.append("alter table main add second_screen_videos text;");
			execSQL(db, sql);
			sql.append("alter table main add second_screen_pics text;");
			execSQL(db, sql);
		case 22:
			sql.append("alter table main add tag_stat text;");
			execSQL(db, sql);
			sql.append("update main set tag_stat = 0");
			execSQL(db, sql);
		case 23:
			sql.append("create table pay_self (")
					.append("idloc integer primary key autoincrement,")
					.append("id integer,").append("host_id integer,")
					.append("fk integer,").append("name text,")
					.append("descr text);");
			execSQL(db, sql);
		case 24:
			sql.append("alter table user add udid integer;");
			execSQL(db, sql);
			sql.append("update user set udid = 0");
			execSQL(db, sql);
		case 25:
			// A file upgraded from version 17 or lower already got this column in case 17 on the
			// way through. The check adds it only for files that started above 17 and so skipped
			// case 17.
			if (oldVersion > 17) {
				sql.append("alter table order_shop_online add id integer;");
				execSQL(db, sql);
			}
		case 26:
			sql.append("alter table g2c add num integer;");
			execSQL(db, sql);
			// Gives every existing g2c row a num of 1, the value new code can rely on.
			sql.append("update g2c set num =1;");
			execSQL(db, sql);
			// The only break ends the chain. A future case 27 must sit above this break, or the
			// break must move below it; otherwise upgrades from 26 or lower would stop before
			// reaching the new step.
			break;
		// Stored versions with no case of their own, such as 1 to 3, leave the schema unchanged.
		default:
			break;
		}
	}

	/**
	 * Runs one statement and never passes SQLException to the caller. A failure is printed and
	 * recorded through MyUtils.addBugInfo with tag 9, and the caller's next statement still runs.
	 * The message takes the form v=27sql=<statement>--e=<error>, built before the builder is
	 * cleared so that it still holds the statement text.
	 */
	private void execSQL(SQLiteDatabase db, StringBuilder sql) {
		try {
			db.execSQL(sql.toString());
		} catch (SQLException e) {
			// Only SQLException is caught; other runtime exceptions still leave this method, and
			// the builder is then not cleared.
			e.printStackTrace();
			// The builder is cleared whether or not the statement succeeded, which is what lets
			// onCreate and onUpgrade append the next statement to an empty builder. Without the
			// clear, the next call would send the old text joined to the new one.
			MyUtils.addBugInfo(getClass(), 9,
					new StringBuilder("v=").append(DB_VERSION).append("sql=")
							.append(sql).append("--e=").append(e.getMessage()));
		}
		// 清空以便复用
		sql.delete(0, sql.length());
	}
}
