/*
 * Keeps orders in local SQLite tables arranged as a tree: order rows, goods rows keyed by oid,
 * comp rows keyed by ogid, and attr, extra and child rows keyed by ogcid. Subclasses supply the
 * table names, extra columns and bean construction. The constructor builds every query once from
 * them. Inserts write a whole tree and set the new row ids on the beans. Readers rebuild
 * BeanOrderBaseWithGoods by walking the tables downward. The upload readers turn orders without a
 * server id, and changed orders, into JSON, and setOids and sync write the server's answers back.
 */
package com.seldevan.mer.buy.goods;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.CallbackBbg;
import com.seldevan.common.util.DBBase;
import com.seldevan.common.util.NetBbg;
import com.seldevan.cons.OrderTypeNew;
import com.seldevan.cons.PayMethod;
import com.seldevan.mer.buy.BeanCartComp;
import com.seldevan.mer.goods.BeanGoods;
import com.seldevan.mer.buy.goods.BeanOrderBaseWithGoods.ItemAttr;
import com.seldevan.mer.buy.goods.BeanOrderBaseWithGoods.ItemChild;
import com.seldevan.mer.buy.goods.BeanOrderBaseWithGoods.ItemComp;
import com.seldevan.mer.buy.goods.BeanOrderBaseWithGoods.ItemExtra;
import com.seldevan.mer.buy.goods.BeanOrderBaseWithGoods.ItemGoods;
import com.vellerix.mer.app.DBTimeUploadOrder;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.device.printer.PrintCont;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单数据库操作基类
 */
public abstract class DBOrder extends DBBase {
	
	/**
	 * Finds the local row for a server order by shop, sn and order_time;
	 * batchInsertOrUpdateFromServer uses it to choose between update and insert.
	 */
	private final String _sqlExist = new StringBuilder()
				.append("select idloc from ")
				.append(getDBName())
				.append(" where sid = ? and sn = ? and order_time = ?")
				.toString();
	
	/**
	 * Picks orders placed before a cutoff whose time_set falls in a window; getUploadSetOgs binds
	 * the cutoff and the window start to the same value.
	 */
	private final String _sqlUploadSetOgs = new StringBuilder()
				.append("select idloc,id,status,time,total,order_time,sn from ")
				.append(getDBName())
				.append(" where sid = ? and order_time < ? and time_set between ? and ?")
				.toString();
	
	/**
	 * Picks orders that already have a server id and were placed and set before the cutoff, but
	 * whose time changed inside the window.
	 */
	private final String _sqlUploadSet = new StringBuilder()
				.append("select id,status,time,order_time,sn from ")
				.append(getDBName())
				.append(" where sid = ? and order_time < ? and time_set < ? and time between ? and ? and id > 0")
				.toString();
	
	/**
	 * Kept for neddSync, which needs a Context to reach DBTimeUploadOrder.
	 */
	private final Context _context;
	/**
	 * The abstract getters and append methods run here and in the field initializers, before any
	 * subclass constructor body, so they must not rely on subclass instance fields. Column order
	 * in each select is the index order the readers use.
	 */
	protected DBOrder(Context context) {
		super(context);
		_context=context;
		StringBuilder sbSql = new StringBuilder();
		/**解析表格时,各表的列从index 0 开始*/
		sbSql.append("select idloc,id,sn,total,order_time,status,pay_method,pay_status,sobid,worker,time,time_set,act_id,title");
		// Subclass columns follow title, so they start at index 14 in _sqlGetOrder but at index 13
		// in _sqlUploadOrder, which leaves out id; packUploadOrderOnline is given 13 for that
		// reason.
		appendOnlineInfo(sbSql);
		sbSql.append(" from ")
			.append(getDBName())
			.append(" where sid = ? and order_time between ? and ? order by order_time desc");
		_sqlGetOrder = sbSql.toString();
		
		sbSql.delete(0, sbSql.length());
		sbSql.append("select idloc,sn,total,order_time,status,pay_method,pay_status,sobid,worker,time,time_set,act_id,title");
		appendOnlineInfo(sbSql);
		sbSql.append(" from ")
			 .append(getDBName())
			 .append(" where sid = ? and order_time between ? and ? and id < 1");
		_sqlUploadOrder = sbSql.toString(); 
		
		sbSql.delete(0, sbSql.length());
		sbSql.append("select idloc,gid,name,abbr,price,amount,unit,num_pre");
		// The inshop columns start at index 8 here and at index 6 in _sqlUploadGoods, matching the
		// index passed to packUploadOrderGoodsInshop.
		appendInsho(sbSql);
		sbSql.append(" from ")
			.append(getDBGoodsName())
			.append(" where oid = ?");
		_sqlGetGoods = sbSql.toString();
		
		sbSql.delete(0, sbSql.length());
		sbSql.append("select idloc,gid,name,price,amount,unit");
		appendInsho(sbSql);
		sbSql.append(" from ")
			.append(getDBGoodsName())
			.append(" where oid = ?");
		_sqlUploadGoods = sbSql.toString();
		
		sbSql.delete(0, sbSql.length());
		sbSql.append("select idloc,price,amount,tag,remark");
		appendInsho(sbSql);
		// With idloc,price,amount,tag,remark before them, inshop columns start at index 5, the
		// index getUploadDataGoodsComp passes.
		sbSql.append(" from ")
			.append(getDBGoodsCompName())
			.append(" where ogid = ?");
		_sqlGetComp = sbSql.toString();
		
		sbSql.delete(0, sbSql.length());
		sbSql.append("select name,cook_together from ")
			.append(getDBGoodsAttrName())
			.append(" where ogcid = ?");
		_sqlGetAttr = sbSql.toString();
		
		sbSql.delete(0, sbSql.length());
		// Differs from _sqlGetAttr only by the avid and type columns, which the upload sends and
		// the bean reader does not need.
		sbSql.append("select avid,type,name,cook_together from ")
			.append(getDBGoodsAttrName())
			.append(" where ogcid = ?");
		_sqlUploadAttr = sbSql.toString();
		
		sbSql.delete(0, sbSql.length());
		sbSql.append("select name,price,amount,unit from ")
			.append(getDBGoodsExtraName())
			.append(" where ogcid = ?");
		_sqlGetExtra = sbSql.toString();
		
		sbSql.delete(0, sbSql.length());
		sbSql.append("select geid,name,price,amount,unit from ")
			.append(getDBGoodsExtraName())
			.append(" where ogcid = ?");
		_sqlUploadExtra = sbSql.toString();
		
		sbSql.delete(0, sbSql.length());
		sbSql.append("select name,amount from ")
			.append(getDBGoodsChildName())
			.append(" where ogcid = ?");
		_sqlGetChild = sbSql.toString();
		
		//最近有下单或修改的订单
		sbSql.delete(0, sbSql.length());
		sbSql.append("select idloc from ")
			.append(getDBName())
			.append(" where sid = ? and (time > ? or order_time > ?) limit 1");
		// Only existence matters, so limit 1; the same last-success time is bound to both time and
		// order_time.
		_sqlNeedSync = sbSql.toString();
		
		sbSql.delete(0, sbSql.length());
		sbSql.append("update ")
			.append(getDBName())
			.append(" set sync = ? where sid = ? and sync < ?");
		// Raises sync to the given value on every row of the shop that is still below it.
		_sqlSync = sbSql.toString();
		
		sbSql.delete(0, sbSql.length());
		sbSql.append("update ")
			.append(getDBName())
			.append(" set sync = ? where idloc = ?");
		_sqlSyncByIdLoc = sbSql.toString();
		
		sbSql.delete(0, sbSql.length());
		// Only orders placed after the bound time count, which getSnMax sets to the start of
		// today.
		sbSql.append("select sn from ")
			.append(getDBName())
			.append(" where sid = ? and order_time > ? order by sn desc limit 1");
		// This takes the largest sn value among the matching rows.
		_sqlGetSnMax = sbSql.toString();
		
		sbSql.delete(0, sbSql.length());
	}
	
	
	
	
/*
 *  增删改--------------------------------------------------------------------------------------------------------------------
 */
	
	
	void insert(Long sid, BeanCartBase order) {
		// Runs before any getter below, so sn, order time and the other values come from the
		// refreshed order.
		order.initOrderInfo();
		ContentValues values = new ContentValues();
		values.put("sn", order.getSn());
		values.put("worker", order.getUid());
		values.put("sid", sid);
		values.put("total", order.getTotal());
		values.put("status", order.getStatusDef());
		values.put("pay_method", order.getPayMethod());
		values.put("sobid", order.getSobid());
		values.put("pay_status", order.getPayStatus());
		values.put("order_time", order.getOrderTime());
		// New local orders start with time_set 0, sync "0" and no server id (0), which the upload
		// picks.
		values.put("id", 0);
		values.put("time_set", 0);
		values.put("sync", "0");
		
		// Runs after the common puts, so a subclass key with the same name replaces the value set
		// above.
		fillInsertValues(values, order);
		long id = dbm.insert(getDBName(), null, values);
		// The new row id becomes the order's idloc and the oid of each goods row written below.
		order.setIdLoc(id);
		// Each comp of the cart's goods is one goods row of the order, which the upload reads.
		for (BeanGoods goods : order.getListGoods())
			for (BeanCartComp comp : goods.getCart().getComps()) {
				ContentValues cvGoods = new ContentValues();
				cvGoods.put("oid", id);
				cvGoods.put("gid", goods.getId());
				cvGoods.put("name", goods.getName());
				cvGoods.put("price", comp.getPrice());
				cvGoods.put("unit", goods.getUnit());
				cvGoods.put("amount", comp.getAmount());
				// Goods are marked inshop unless the comp's order type is TYPE_CT_TAKEN_OFF.
				fillInsertGoodsInshopInfo(cvGoods, comp.getOrderType() != OrderTypeNew.TYPE_CT_TAKEN_OFF);
				dbm.insert(getDBGoodsName(), null, cvGoods);
			}
	}
	
	
	//批量增加线上订单开始
	void batchInsertOrUpdateFromServer(long sid,  List<BeanOrderBaseWithGoods> listOrder) {
		// The argument array is reused each pass; only sn and order_time change, and the shop id
		// stays fixed.
		final String[] args = new String[] {Long.toString(sid),  "",  ""};
		final String[] args_idloc = new String[] {""};
		for (BeanOrderBaseWithGoods order : listOrder) {
			args[1] = Integer.toString(order.getSn());
			args[2] = Long.toString(order.getOrderTime());
			Cursor c = dbm.rawQuery(_sqlExist, args);
			boolean exists = c.moveToNext();
			// 0 is a placeholder and is read only when a row exists.
			long idLocExist = exists ? c.getLong(0) : 0;
			c.close();
			if (exists) {
				//已存在,修改
				order.setIdLoc(idLocExist);	
				ContentValues values = getValuesCommon(order);
				args_idloc[0] = Long.toString(order.getIdLoc());
				dbm.update(getDBName(), values, "idloc = ?", args_idloc);
			} else {
				//不存在，插入
				insert(sid, order, "6");
			}
		}
	}
	
	//批量增加线上订单结束
	
	//todaySn最大值
	public int getSnMax(long sid) {
		// Returns 0 when the shop has no order placed since MyUtils.getTodayBegin().
		int rs=0;
		Cursor c = dbm.rawQuery(_sqlGetSnMax, new String[] {Long.toString(sid), Long.toString(MyUtils.getTodayBegin())});
		if (c.moveToNext())
			rs = c.getInt(0);
		c.close();
		return rs;
	}
	
	/**
	 * Local orders go to the current shop with sync "0", so sync() can later raise them.
	 */
	public void insert(BeanOrderBaseWithGoods order) {
		insert(ShopBean.getIns().getIdloc(), order, "0");
	}
	/**
	 * Builds on getValuesCommon and then adds the identity columns that only an insert sets. Each
	 * goods item then goes through insert(long, ItemGoods), which writes its comps and their
	 * attrs, extras and children in turn.
	 */
	private void insert(Long sid, BeanOrderBaseWithGoods order, String syn) {
		ContentValues values = getValuesCommon(order);
		values.put("sn", order.getSn());
		values.put("worker", order.getWorker());
		values.put("sid", sid);
		values.put("order_time", order.getOrderTime());
		values.put("sync", syn);
		
		long id = dbm.insert(getDBName(), null, values);
		order.setIdLoc(id);
		
		//goodss
		List<ItemGoods> goodses = order.getListGoods();
		int len = goodses.size();
		for (int i = 0; i < len; i++)
			insert(id, goodses.get(i));
	}
	/**
	 * Shared by insert and the server update. It leaves out sn, worker, sid and order_time, so an
	 * update keeps the order's identity.
	 */
	private ContentValues getValuesCommon(BeanOrderBaseWithGoods order) {
		ContentValues values = new ContentValues();
		values.put("id", order.getId());
		values.put("total", order.getTotal());
		values.put("status", order.getStatus());
		values.put("pay_method", order.getPayMethod());
		values.put("sobid", order.getSobid());
		values.put("pay_status", order.getPayStatus());
		values.put("time", order.getTime());
		
		fillInsertValues(values, order);
		return values;
	}
	
	/**
	 * 批量增加菜品
	 */
	protected void batchAddOgs(long oidloc, List<ItemGoods> list) {
		// Adds goods trees under an order that already exists, using the same per-goods insert as
		// a full order.
		int len = list.size();
		for (int i = 0; i < len; i++)
			insert(oidloc, list.get(i));
	}
	/**
	 * 插入一条菜品
	 */
	private void insert(long orderId, ItemGoods goods) {
		ContentValues values = new ContentValues();
		values.put("oid", orderId);
		values.put("gid", goods.getId());
		values.put("name", goods.getName());
		values.put("price", goods.getPrice());
		fillInsertGoodsInshopInfo(values, goods.isInshop());
		
		values.put("unit", goods.getUnit());
		values.put("amount", goods.getAmount());
		
		// The goods row id becomes the ogid of each comp row.
		Long id = dbm.insert(getDBGoodsName(), null, values);
		
		//comps
		if (goods.getListComp() != null) {
			for (ItemComp comp : goods.getListComp())
				insert(id, comp);
		}
	}
	
	/**
	 * 增加一条配置项
	 */
	private void insert(Long ogid, ItemComp comp) {
		ContentValues values = new ContentValues();
		values.put("ogid", ogid);
		values.put("tag", comp.getTag());
		values.put("price", comp.getPrice());
		values.put("amount", comp.getAmount());
		values.put("remark", comp.getRemark());
		values.put("inshop", comp.isInshop());
		
		// The comp row id becomes the ogcid of its attr, extra and child rows. These rows are
		// written whenever their list is non-null, but getOrderGoodsComp loads each list only when
		// the comp's tag passes the matching check.
		Long ogcid = dbm.insert(getDBGoodsCompName(), null, values);
		
		//attr
		if (comp.getListAttr() != null) {
			for (ItemAttr attr : comp.getListAttr())
				insert(ogcid, attr);
		}
		//extra
		if (comp.getListExtra() != null) {
			for (ItemExtra extra : comp.getListExtra())
				insert(ogcid, extra);
		}
		
		//child
		if (comp.getListChild() != null) {
			for (ItemChild child : comp.getListChild())
				insert(ogcid, child);
		}
	}
	private void insert(Long ogcid, ItemAttr attr) {
		ContentValues values = new ContentValues();
		values.put("ogcid", ogcid);
		values.put("avid", attr.getAvid());
		values.put("type", attr.getType());
		values.put("name", attr.getName());
		values.put("cook_together", attr.isCookTogether());
		
		dbm.insert(getDBGoodsAttrName(), null, values);
	}
	private void insert(Long ogcid, ItemExtra extra) {
		ContentValues values = new ContentValues();
		values.put("ogcid", ogcid);
		values.put("geid", extra.getEid());
		values.put("name", extra.getName());
		values.put("price", extra.getPrice());
		values.put("amount", extra.getAmount());
		values.put("unit", extra.getUnit());
		
		dbm.insert(getDBGoodsExtraName(), null, values);
	}
	private void insert(Long ogcid, ItemChild child) {
		ContentValues values = new ContentValues();
		values.put("ogcid", ogcid);
		values.put("gcid", child.getGcid());
		values.put("name", child.getName());
		values.put("amount", child.getAmount());
		
		dbm.insert(getDBGoodsChildName(), null, values);
	}
	
	/**
	 * Only the order table is addressed here.
	 */
	void del(long idLoc) {
		dbm.delete(getDBName(), "idloc=?", new String[] {Long.toString(idLoc)});
	}
	
	/**
	 * Applies status, payStatus and time from a server JSON object to one local order.
	 */
	void update(String idLoc, JSONObject jo) {
		ContentValues values = new ContentValues();
		values.put("status", BbgJSONUtil.getInt(jo, "status"));
		values.put("pay_status", BbgJSONUtil.getInt(jo, "payStatus"));
		values.put("time", BbgJSONUtil.getLong(jo, "time"));
		
		dbm.update(getDBName(), values, "idloc = ?", new String[] {idLoc});
	}
	
	/**
	 * Only BIT_ORDER_SHOP and BIT_DISPATCH write a counter; any other value returns without a
	 * database call. The count is taken from the bean, so the caller sets it first.
	 */
	public void updatePrintNum(BeanOrderBaseWithGoods order, int printCont){
		ContentValues contentValues = new ContentValues();
		switch (printCont) {
		case PrintCont.BIT_ORDER_SHOP:
			contentValues.put("print_num_receipt", order.getPrintNumReceipt());
			break;
		case PrintCont.BIT_DISPATCH:
			contentValues.put("print_num_kitchen", order.getPrintNumKitchen());
			break;

		default:
			return;
		}
		String where = "idloc=?";
		String[] whereArgs = new String[]{Long.toString(order.getIdLoc())};
		dbm.update(getDBName(), contentValues, where, whereArgs);
	}
	
	
/*
 *  查----------------------------------------------------------------------------------------------------------------------------
 */
	private final String _sqlGetOrder;
	private final String _sqlGetGoods;
	private final String _sqlGetComp;
	private final String _sqlGetAttr;
	private final String _sqlGetExtra;
	private final String _sqlGetChild;
	
	//指定时间范围内的订单(含商品)
	List<BeanOrderBaseWithGoods> getOrderList(long sid, long timeBegin, long timeEnd) {
		Cursor mCursor = dbm.rawQuery(_sqlGetOrder, new String[] {Long.toString(sid), Long.toString(timeBegin), Long.toString(timeEnd)});
		List<BeanOrderBaseWithGoods> list = new ArrayList<BeanOrderBaseWithGoods>(mCursor.getCount());
		BeanOrderBaseWithGoods order;
		while (mCursor.moveToNext()) {
			//order
			order = getOrderInstance(mCursor);
			
			//order goods 
			order.setListGoods(getOrderGoods(order.getIdLoc()));
			
			list.add(order);
		}
		mCursor.close();
		return list;
	}
	
	List<ItemGoods> getOrderGoods(long orderIdLoc) {
		Cursor mCursor = dbm.rawQuery(_sqlGetGoods, new String[] { Long.toString(orderIdLoc) });
		List<ItemGoods> listGoods = new ArrayList<BeanOrderBaseWithGoods.ItemGoods>(mCursor.getCount());
		while (mCursor.moveToNext()) {
			ItemGoods goods = new BeanOrderBaseWithGoods.ItemGoods(mCursor);
			// Column 0 is the goods row's idloc, which comp rows store as ogid.
			goods.setListComp(getOrderGoodsComp(Long.toString(mCursor.getLong(0))));

			listGoods.add(goods);
		}
		mCursor.close();
		return listGoods;
	}

	List<ItemComp> getOrderGoodsComp(String ogidLoc) {
		Cursor mCursor = dbm.rawQuery(_sqlGetComp, new String[] { ogidLoc });
		List<ItemComp> listComp = new ArrayList<BeanOrderBaseWithGoods.ItemComp>(mCursor.getCount());
		while (mCursor.moveToNext()) {
			ItemComp comp = new BeanOrderBaseWithGoods.ItemComp(mCursor);
			
			String ogcid = Long.toString(mCursor.getLong(0));
			int tag = comp.getTag();
			// Which child lists are filled depends on the tag: attrs for the 2 or 4 check, extras
			// for 16, children for 32.
			if (MyUtils.and(tag, 2) || MyUtils.and(tag, 4))// 规格
				comp.setListAttr(getOrderGoodsAttr(ogcid));
			if (MyUtils.and(tag, 16))// 配品
				comp.setListExtra(getOrderGoodsExtra(ogcid));
			if (MyUtils.and(tag, 32))// 套餐
				comp.setListChild(getOrderGoodsChild(ogcid));
			listComp.add(comp);
		}
		mCursor.close();
		return listComp;
	}
	
	List<ItemAttr> getOrderGoodsAttr(String ogcid) {
		Cursor mCursor = dbm.rawQuery(_sqlGetAttr, new String[] { ogcid });
		List<ItemAttr> listAttr = new ArrayList<BeanOrderBaseWithGoods.ItemAttr>(mCursor.getCount());
		while (mCursor.moveToNext()) 
			listAttr.add(new BeanOrderBaseWithGoods.ItemAttr(mCursor));
		mCursor.close();
		return listAttr;
	}
	List<ItemExtra> getOrderGoodsExtra(String ogcid) {
		Cursor mCursor = dbm.rawQuery(_sqlGetExtra, new String[] { ogcid });
		List<ItemExtra> listExtra = new ArrayList<BeanOrderBaseWithGoods.ItemExtra>(mCursor.getCount());
		while (mCursor.moveToNext()) 
			listExtra.add(new BeanOrderBaseWithGoods.ItemExtra(mCursor));
		mCursor.close();
		return listExtra;
	}
	ItemChild[] getOrderGoodsChild(String ogcid) {
		Cursor mCursor = dbm.rawQuery(_sqlGetChild, new String[] { ogcid });
		// The array is sized from the row count, and i starts at -1 so the first row lands at
		// index 0.
		ItemChild[] listChild = new ItemChild[mCursor.getCount()];
		int i = -1;
		while (mCursor.moveToNext()) {
			i++;
			listChild[i] = new BeanOrderBaseWithGoods.ItemChild(mCursor);
		}
		mCursor.close();
		return listChild;
	}
	/*
	 * 修改订单状态
	 */
	private void updateStatus(BeanOrderBaseWithGoods order, byte status, long time, CallbackBbg callback) {
		String[] argsOid= new String[] { Long.toString(order.getIdLoc()) };
		ContentValues values = new ContentValues();
		values.put("status", status);
		values.put("time", time);
		dbm.update(getDBName(), values, "idloc=?", argsOid);
		order.setStatus(status);
		callback.suc(status);
	}
	/**
	 * Orders with payStatus below 8 are cancelled locally with status 91 and no network call.
	 * Otherwise the server is asked first. A successful reply sets 91, while a failed reply or a
	 * non-200 response sets 90, and a failed reply also toasts the server message. In that branch
	 * the method returns before the status changes. The Handler is bound to the calling thread's
	 * Looper.
	 */
	public void cancelOrder(Context mContext,final BeanOrderBaseWithGoods order, final CallbackBbg callback) {
		final long time = System.currentTimeMillis();
		if (order.getPayStatus() < 8) {
			updateStatus(order, (byte) 91, time, callback);
			order.setStatus((short) 91);
		} else {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("id", order.getId());
			map.put("status", (byte) 91);
			map.put("editor", ShopBean.getIns().getUid());
			NetBbg.postBbgUi("loc/setOsStatus", map, false, new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (NetBbg.isCode200(msg)) {
						JSONObject jo = (JSONObject) msg.obj;
						if (NetBbg.isSuc(jo)) {
							updateStatus(order, (byte) 91, time, callback);
						}else{
							Toast.makeText(mContext,BbgJSONUtil.getString(jo, "msg"), Toast.LENGTH_SHORT).show();
							updateStatus(order, (byte) 90, time, callback);	
						}
					} else
						updateStatus(order, (byte) 90, time, callback);
				}
			});
		}
	}
	/**
	 * Also sets status 4 and bumps time to now. That makes the order newer than the last
	 * successful upload time, which neddSync checks.
	 */
	public void updatePayStatus(long idLoc, int payStatus) {
		String[] argsOid= new String[] { Long.toString(idLoc) };
		ContentValues values = new ContentValues();
		values.put("pay_status", payStatus);
		values.put("status", (byte) 4);
		values.put("time", System.currentTimeMillis());
		dbm.update(getDBName(), values, "idloc=?", argsOid);
	}
	/**
	 * Bumping time here marks the order as changed for neddSync in the same way.
	 */
	public void setIdServer(long idLoc, long id) {
		String[] argsOid= new String[] { Long.toString(idLoc) };
		ContentValues values = new ContentValues();
		values.put("id", id);
		values.put("time", System.currentTimeMillis());
		dbm.update(getDBName(), values, "idloc=?", argsOid);
	}
	
	
	
	
	/**
	 * jaRq and jaRs are parallel arrays: the i-th response id goes to rows with the i-th request's
	 * orderTime that still have id < 1. The match uses order_time alone. A missing entry raises
	 * JSONException, which is printed before the loop moves on.
	 */
	public void setOids(JSONArray jaRq, JSONArray jaRs) {
		Log.d("DBOrder", "jaRq="+jaRq+"---jaRs="+jaRs);
		if (jaRs == null || jaRq == null)
			return;
		
		final String[] sArgs = new String[1];
		int len = jaRq.length();
		// One ContentValues is reused; each put of id replaces the previous value.
		ContentValues values = new ContentValues(1);
		String table = getDBName();
		SQLiteDatabase dbm = this.dbm;
		for (int i = 0; i < len; i++) {
			try {
				values.put("id", jaRs.getLong(i));
				sArgs[0] = Long.toString(jaRq.getJSONObject(i).getLong("orderTime"));
				dbm.update(table, values, "order_time = ? and id < 1", sArgs);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	} 
	
	
/*
 *  同步--------------------------------------------------------------------
 */
	
	private final String _sqlUploadOrder, _sqlUploadGoods, _sqlUploadAttr, _sqlUploadExtra;
	
	/**
	 * Appends the inshop column or columns to the goods and comp selects; their first index is
	 * then passed to packUploadOrderGoodsInshop.
	 */
	abstract protected void appendInsho(StringBuilder sb);
	abstract protected void fillInsertGoodsInshopInfo(ContentValues values, boolean inshop);
	abstract protected void fillInsertValues(ContentValues values, BeanCartBase order);
	abstract protected void fillInsertValues(ContentValues values, BeanOrderBaseWithGoods order);
	
	/**
	 * Appends subclass order columns after title in both order selects.
	 */
	abstract protected void appendOnlineInfo(StringBuilder sb);
	
	abstract protected void packUploadOrderOnline(Cursor mCursor, JSONObject jo, int index) throws JSONException;
	abstract protected void packUploadOrderGoodsInshop(Cursor mCursor, JSONObject jo, int index) throws JSONException;
	
	/**
	 * Builds an order bean from a row of _sqlGetOrder, whose columns start with idloc,id,sn.
	 */
	abstract protected BeanOrderBaseWithGoods getOrderInstance(Cursor mCursor);
	
	/**
	 * Keys the last successful upload time that neddSync reads from DBTimeUploadOrder.
	 */
	abstract protected byte getOrderType();
	
	/**
	 * Called from field initializers and the constructor, so the names must be available before
	 * subclass construction finishes.
	 */
	abstract protected String getDBName();
	abstract protected String getDBGoodsName();
	abstract protected String getDBGoodsCompName();
	abstract protected String getDBGoodsAttrName();
	abstract protected String getDBGoodsExtraName();
	abstract protected String getDBGoodsChildName();
	
	
	//批量求取id为空的
	JSONArray getUploadData(String sidloc, long[] times) {
		Cursor mCursor = dbm.rawQuery(_sqlUploadOrder, new String[] { sidloc, Long.toString(times[1]), Long.toString(times[2])});
		if (mCursor.getCount() == 0) {
			mCursor.close();
			return null;
		}
		JSONArray array = new JSONArray();
		while(mCursor.moveToNext()) {
			JSONObject jo = new JSONObject();
			try {
				jo.put("sn", mCursor.getInt(1));
				jo.put("total", mCursor.getInt(2));
				jo.put("orderTime", mCursor.getLong(3));
				
				jo.put("status", mCursor.getInt(4));
				int payMethod = mCursor.getInt(5);
				jo.put("payMethod", payMethod);
				jo.put("payStatus", mCursor.getShort(6));
				// sobid is sent only for PAYMETHOD_ORG_BUY.
				if (payMethod == PayMethod.PAYMETHOD_ORG_BUY) 
					jo.put("sobid", mCursor.getLong(7));
				jo.put("worker", mCursor.getLong(8));
				// time, timeSet and actId are left out of the JSON when their column is null.
				if (!mCursor.isNull(9))
					jo.put("time", mCursor.getLong(9));
				if (!mCursor.isNull(10))
					jo.put("timeSet", mCursor.getLong(10));
				if (!mCursor.isNull(11))
					jo.put("actId", mCursor.getLong(11));
				jo.put("title", mCursor.getString(12));
				packUploadOrderOnline(mCursor, jo, 13);
				
				jo.put("goodses", getUploadDataGoods(mCursor.getLong(0)));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			array.put(jo);
		}
		mCursor.close();
		return array;
	}
	/**
	 * With times[1]=1000 and times[2]=2000, this returns orders placed before 1000 whose time_set
	 * is between 1000 and 2000, each with its goods tree.
	 */
	JSONArray getUploadSetOgs(String sidloc, long[] times) {
		String times1 = Long.toString(times[1]);
		Cursor mCursor = dbm.rawQuery(_sqlUploadSetOgs, new String[] { sidloc, times1, times1, Long.toString(times[2])});
		if (mCursor.getCount() == 0) {
			mCursor.close();
			return null;
		}
		JSONArray array = new JSONArray();
		while (mCursor.moveToNext()) {
			JSONObject jo = new JSONObject();
			try {
				// 列: idloc,id,status,time,total,order_time,sn
				jo.put("id", mCursor.getLong(1));
				jo.put("status", mCursor.getInt(2));
				jo.put("time", mCursor.getLong(3));
				jo.put("total", mCursor.getInt(4));
				jo.put("orderTime", mCursor.getLong(5));
				jo.put("sn", mCursor.getInt(6));
				
				jo.put("goodses", getUploadDataGoods(mCursor.getLong(0)));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			array.put(jo);
		}
		mCursor.close();
		return array;
	}
	
	
	
	/**
	 * Sends only the status fields without goods. It covers orders already known to the server
	 * whose time changed in the window, for example time 1500 with times 1000 and 2000.
	 */
	JSONArray getUploadDataSet(String sidloc, long[] times) {
		String times1 = Long.toString(times[1]);
		Cursor mCursor = dbm.rawQuery(_sqlUploadSet, new String[] { sidloc, times1, times1, times1, Long.toString(times[2])});
		if (mCursor.getCount() == 0) {
			mCursor.close();
			return null;
		}
		JSONArray array = new JSONArray();
		while (mCursor.moveToNext()) {
			JSONObject jo = new JSONObject();
			try {
				jo.put("id", mCursor.getLong(0));
				jo.put("status", mCursor.getInt(1));
				jo.put("time", mCursor.getLong(2));
				jo.put("orderTime", mCursor.getLong(3));
				jo.put("sn", mCursor.getInt(4));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			array.put(jo);
		}
		mCursor.close();
		return array;
	}
	
	/**
	 * Column 0, the local goods idloc, is not sent; it keys the comp lookup. The uploaded id is
	 * the goods gid.
	 */
	private JSONArray getUploadDataGoods(long orderId) throws JSONException {
		Cursor mCursor = dbm.rawQuery(_sqlUploadGoods, new String[] {Long.toString(orderId)});
		JSONArray array = new JSONArray();
		while (mCursor.moveToNext()) {
			JSONObject jo = new JSONObject();
			
			jo.put("id", mCursor.getLong(1));
			jo.put("name", mCursor.getString(2));
			jo.put("price", mCursor.getInt(3));
			jo.put("amount", mCursor.getInt(4));
			jo.put("unit", mCursor.getString(5));
			packUploadOrderGoodsInshop(mCursor, jo, 6);
			jo.put("comps", getUploadDataGoodsComp(mCursor.getLong(0)));
			
			array.put(jo);
		}
		mCursor.close();
		return array;
	}
	private JSONArray getUploadDataGoodsComp(long ogid) throws JSONException {
		// Reuses the read query because comps carry no server-side id. Children under tag 32 are
		// not uploaded.
		Cursor mCursor = dbm.rawQuery(_sqlGetComp, new String[] {Long.toString(ogid)});
		JSONArray array = new JSONArray();
		while (mCursor.moveToNext()) {
			JSONObject jo = new JSONObject();
			jo.put("price", mCursor.getInt(1));
			jo.put("amount", mCursor.getInt(2));
			int tag = mCursor.getInt(3);
			jo.put("tag", tag);
			jo.put("remark", mCursor.getString(4));
			packUploadOrderGoodsInshop(mCursor, jo, 5);
			
			String ogcid = Long.toString(mCursor.getLong(0));
			if (MyUtils.and(tag, 2) || MyUtils.and(tag, 4))// 规格
				jo.put("attrs", getUploadDataGoodsAttr(ogcid));
			if (MyUtils.and(tag, 16))// 配品
				jo.put("extras", getUploadDataGoodsExtra(ogcid));
			
			array.put(jo);
		}
		mCursor.close();
		return array;
	}
	private JSONArray getUploadDataGoodsAttr(String ogcid) throws JSONException {
		Cursor mCursor = dbm.rawQuery(_sqlUploadAttr, new String[] {ogcid});
		JSONArray array = new JSONArray();
		while (mCursor.moveToNext()) {
			JSONObject jo = new JSONObject();
			jo.put("id", mCursor.getLong(0));
			jo.put("type", mCursor.getInt(1));
			jo.put("name", mCursor.getString(2));
			// cook_together is stored as a number, and any value above 0 is sent as true.
			jo.put("cookTogether", mCursor.getInt(3) > 0 ? true : false);
			
			array.put(jo);
		}
		mCursor.close();
		return array;
	}
	private JSONArray getUploadDataGoodsExtra(String ogcid) throws JSONException {
		Cursor mCursor = dbm.rawQuery(_sqlUploadExtra, new String[] {ogcid});
		JSONArray array = new JSONArray();
		while (mCursor.moveToNext()) {
			JSONObject jo = new JSONObject();
			jo.put("id", mCursor.getLong(0));
			jo.put("name", mCursor.getString(1));
			jo.put("price", mCursor.getInt(2));
			jo.put("amount", mCursor.getInt(3));
			jo.put("unit", mCursor.getString(4));
			
			array.put(jo);
		}
		mCursor.close();
		return array;
	}
	
	private final String _sqlNeedSync, _sqlSync, _sqlSyncByIdLoc, _sqlGetSnMax;
	/**
	 * True when any order of the shop was placed or changed after the last successful upload for
	 * this order type.
	 */
	boolean neddSync(String sid) {
		showAllData(getDBName());
		String lastTimeSuc = DBTimeUploadOrder.getIns(_context).getTimeSuc(getOrderType());
		Cursor c = dbm.rawQuery(_sqlNeedSync, new String[] {sid, lastTimeSuc, lastTimeSuc });
		boolean rs = c.getCount() > 0;
		c.close();
		return rs;
	}
	void sync(String sid) {
		// Marks every row of the shop that is below "6" with "6".
		dbm.execSQL(_sqlSync, new Object[] {"6", sid, "6"});
	}
	/**
	 * Marks a single order, found by local id, with sync "6".
	 */
	void sync(long idLoc) {
		dbm.execSQL(_sqlSyncByIdLoc, new Object[] {"6", Long.toString(idLoc)});
	}
}
