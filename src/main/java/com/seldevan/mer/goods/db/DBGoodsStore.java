/*
 * Handles convenience-store goods in table goods_store, with per-source prices in
 * goods_store_price rows keyed by the goods idloc as gid. set replaces a goods item's price rows
 * wholesale: it updates the goods row, deletes its price rows and reinserts them from the bean's
 * price list. Bulk deletion clears goods rows by shop, then walks the category tree and deletes
 * the price rows of leaf goods. delByStallId walks LogicGoods' categories and removes matching
 * goods from both memory and database.
 */
package com.seldevan.mer.goods.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.seldevan.mer.goods.BeanAttrPrice;
import com.seldevan.mer.goods.BeanCata;
import com.seldevan.mer.goods.BeanGoods;
import com.seldevan.mer.goods.GoodsTag;
import com.seldevan.mer.goods.LogicGoods;
import com.vellerix.mer.app.MyUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 便利店的数据库操作
 * <p>
 */
public final class DBGoodsStore extends DBGoodsBase{

    private final String TABLE_NAME = "goods_store";
    /**
     * Set only by the package constructor used by DBGoodsService; an instance built through getIns
     * leaves it null.
     */
    private DBGoods _dbGoods;

    private static DBGoodsStore ins;
    private DBGoodsStore(Context context) {
        super(context);
    }

    // 参数保证 dbGoods 已经进行初始化了
    DBGoodsStore(Context context, DBGoods dbGoods) {
        super(context);
        _dbGoods = dbGoods;
    }

    public static DBGoodsStore getIns(Context context){
        if(ins ==null){
            ins=new DBGoodsStore(context);
        }
        return ins;
    }

    void delAll(String[] argsSid,List<BeanCata> catas) {
        dbm.delete(TABLE_NAME, "sid=?", argsSid);
        // Price rows are keyed by gid, not sid, so they are found through the in-memory category
        // tree rather than by shop.
        delAll(catas);
    }

    private void delAll(List<BeanCata> catas) {
        for (int i=0,len= catas.size();i<len;i++){
            BeanCata cata = catas.get(i);
            if(cata.getCatas() == null){
                delAllGoods(cata.getListNormal());
                delAllGoods(cata.getListOffline());
            }else{
                delAll(cata.getCatas());
            }
        }
    }

    private void delAllGoods(List<BeanGoods> goodses) {
        SQLiteDatabase dbm = this.dbm;
        String[] argsGid = new String[1];
        BeanGoods goods;
        for (int i=0,len=goodses.size();i<len;i++){
            goods = goodses.get(i);
            // Only goods whose tag passes MyUtils.and against TAG_ATTR0 have their price rows
            // deleted. One reused argument array serves every delete.
            if (MyUtils.and(goods.getTag(), GoodsTag.TAG_ATTR0)){
                argsGid[0] = Long.toString(goods.getIdloc());
                dbm.delete("goods_store_price", "gid=?", argsGid);
            }
        }
    }

    /**
     * Returns an open cursor of distinct stall_id values for the shop; the caller must close it.
     */
    Cursor getStallIds(String[] argsSid){
        return dbm.rawQuery("select stall_id from goods_store where sid = ? group by stall_id;"
                , argsSid);
    }

    @Override
    protected String getDbGoodsName() {
        return TABLE_NAME;
    }

    @Override
    protected void addDetail(BeanGoods goods) {

    }

    @Override
    protected void addSim(BeanGoods goods) {

    }

    @Override
    void del(BeanGoods goods) {
        String[] args = new String[]{Long.toString(goods.getIdloc())};
        // Price rows are removed before the goods row. The same idloc string serves as gid for one
        // delete and as idloc for the other.
        dbm.delete("goods_store_price", "gid = ?", args);
        dbm.delete(TABLE_NAME, "idloc = ?", args);
    }

    @Override
    protected void getAll(BeanCata father) {
        // cid is inlined into the SQL rather than bound, and rows come back with the highest sn
        // first.
        Cursor mCur = dbm.rawQuery("select "
                +"idloc,id,sn,label,status"
                +",gid_stall,stall_id,price,tax_type,tax"
                +" from "+ getDbGoodsName()+" where cid = " + father.getIdloc()
                + " order by sn desc;", null);
        List<BeanGoods> goodsNormal = new ArrayList<BeanGoods>();
        List<BeanGoods> goodsOffline = new ArrayList<BeanGoods>();
        while (mCur.moveToNext()) {

        }
        mCur.close();
    }

    @Override
    protected void set(BeanGoods goods) {
        ContentValues values = getCommonValueAddAndSet(goods);

        String[] args = new String[]{Long.toString(goods.getIdloc())};
        dbm.update(getDbGoodsName(), values, "idloc = ?", args);
        // Old price rows are dropped and the bean's current list is reinserted, so sources removed
        // from the bean disappear from the table.
        dbm.delete("goods_store_price", "gid=?", args);
        insertGoodsSourePrice(goods);

    }

    private void insertGoodsSourePrice(BeanGoods goods) {
        ArrayList<BeanAttrPrice> attrPrices = goods.getAps();
        // An empty list leaves the goods with no price rows after set's delete.
        if(attrPrices.size()<=0)
            return;
        long gid=goods.getIdloc();
        ContentValues values=new ContentValues();
        // gid is put once; source, price and tax are overwritten on each pass over the shared
        // ContentValues.
        values.put("gid",gid);
        for (BeanAttrPrice ap : attrPrices) {
            values.put("source",ap.getId());
            values.put("price",ap.getPrice());
            values.put("tax",ap.getTax());
            dbm.insert("goods_store_price", null, values);
        }
    }

    private ContentValues getCommonValueAddAndSet(BeanGoods goods) {
        goods.getStore();
        return new ContentValues();
    }

    @Override
    void delAll() {

    }

    /**
     * @param listGoods
     */
    @Deprecated
    public void batchSetStatus(List<BeanGoods> listGoods){
        for (BeanGoods goods : listGoods) {
            setStatus(goods);
        }
    }

    private void setStatus(BeanGoods goods){
        int status = goods.getStatus();
        long idloc = goods.getIdloc();
        // status and idloc are numbers, so they are concatenated straight into the UPDATE
        // statement.
        dbm.execSQL("update "+ getDbGoodsName() +" set status = "
                +status+" where idloc = "+idloc);
    }

    /**
     * 删除指定的 stallId 下的商品信息
     * @param stallId
     */
    @Deprecated
    public void delByStallId(long stallId) {
        delByStallIdCata(LogicGoods.getIns().getCatas(), stallId);
    }

    private void delByStallIdCata(List<BeanCata> listCata, long stallId) {
        Iterator<BeanCata> itr = listCata.iterator();
        BeanCata cata;
        while (itr.hasNext()) {
            cata = itr.next();
            if(cata.isLast()){
                delByStallIdGoods(cata.getListNormal(),stallId);
                delByStallIdGoods(cata.getListOffline(), stallId);
            }else{
                delByStallIdCata(cata.getCatas(), stallId);
            }
        }
    }

    private void delByStallIdGoods(List<BeanGoods> listGoods, long stallId){
        Iterator<BeanGoods> itr = listGoods.iterator();
        BeanGoods goods;
        while (itr.hasNext()) {
            goods = itr.next();
            if (goods.getStore().getStallId() == stallId) {
                // Removal goes through the iterator so the in-memory list can shrink while it is
                // being walked. del then deletes the goods row and its price rows.
                itr.remove();
                del(goods);
            }
        }
    }

}
