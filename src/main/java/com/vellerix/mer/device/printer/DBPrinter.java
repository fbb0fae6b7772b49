/*
 * Manages the printer table through one lazily created shared instance. insertCloud syncs the type
 * -3 rows: it deletes those that DBAccount reports unused, then adds a row for the shop's printer
 * serial and brand if none exists. initAllPrinter turns every row into a Printer, skipping type -3
 * rows whose addr is not the shop's serial. insert writes the new row id back into the Printer,
 * and update, updateUsb and batchUpdateCont then use that id as the idloc key.
 */
package com.vellerix.mer.device.printer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.seldevan.common.util.DBBase;
import com.vellerix.mer.app.DBAccount;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.device.DeviceCloud;

import java.util.ArrayList;
import java.util.List;

public final class DBPrinter extends DBBase {
    private static DBPrinter dbPrinter;

    /**
     * The instance is created on the first call with that call's context; contexts passed on later
     * calls are ignored.
     */
    public static DBPrinter getIns(Context mContext) {
        if (dbPrinter == null) {
            dbPrinter = new DBPrinter(mContext);
        }
        return dbPrinter;
    }

    private ShopBean _shop = ShopBean.getIns();

    private DBPrinter(final Context mContext) {
        super(mContext);
    }

    /**
     * 清除不再使用的虚拟网络打印机，当前店铺的虚拟网络打印机不存在时加入
     */
    public void insertCloud(DBAccount dbAccount) {
        // The type is passed as a string because query arguments are strings.
        final String typeCloud = Integer.toString(-3);
        Cursor mCursor = dbm.rawQuery("select addr, port, idloc from printer where type = ?",
                new String[]{typeCloud});
        while (mCursor.moveToNext()) {
            // Column 0 is addr and column 1 is port; for these rows the lookup below stores the
            // printer serial in addr and the brand in port.
            if (dbAccount.unused(mCursor.getString(0), mCursor.getString(1))) {
                dbm.execSQL("delete from printer where idloc = " + mCursor.getString(2) + ";");
            }
        }
        mCursor.close();

        // 检查是否已经存在打印机
        mCursor = dbm
                .rawQuery("select idloc from printer where addr = ? and port = ? and type = ?",
                        new String[]{_shop.getPrinterSn(), _shop.getPrinterBrand().toString(), typeCloud});
        // A true result from moveToNext means at least one matching row already exists, so no
        // duplicate is added.
        boolean exist = mCursor.moveToNext();
        if (!exist) {
            insert(new Printer(DeviceCloud.getInstance(_shop)));
        }
        mCursor.close();
    }

    void insert(Printer printer) {
        ContentValues values = getValues(printer);
        // The type is written only on insert; getValues leaves it out, so update never changes a
        // printer's type.
        values.put("type", printer.getType());
        // The returned row id becomes the printer's id.
        printer.setPrinterId(dbm.insert("printer", null, values));
    }

    void update(Printer printer) {
        ContentValues values = getValues(printer);
        dbm.update("printer", values, "idloc=?", new String[]{Long.toString(printer.getPrinterId())});
    }

    /**
     * Only addr and name change here; every other column keeps its stored value.
     */
    void updateUsb(Printer printer, String addrNew) {
        ContentValues values = new ContentValues();
        values.put("addr", addrNew);
        values.put("name", printer.getName().toString());
        dbm.update("printer", values, "idloc=?", new String[]{Long.toString(printer.getPrinterId())});
    }

    /**
     * This column set is shared by insert and update and excludes both type and idloc.
     */
    private ContentValues getValues(Printer printer) {
        ContentValues values = new ContentValues();
        values.put("addr", printer.getAddr());
        values.put("name", printer.getName().toString());
        values.put("width", printer.getWidth());
        values.put("height", printer.getHeight());
        values.put("is_cut", printer.isCut());
        values.put("cont", printer.getCont());
        values.put("format", printer.getFormat());
        values.put("depart", printer.getDepart());
        values.put("align", printer.getAlign());
        values.put("tag", printer.getTag());
        values.put("port", printer.getPort());
        return values;
    }

    /**
     * 加载打印机数据
     */
    List<Printer> initAllPrinter(Context mContext) {
        showAllData("printer");
        Cursor mCursor = dbm.rawQuery(
                "select type,addr,idloc,name,cont,format,depart,width,height,align,is_cut,tag,port from printer order by is_worker desc;",
                null);
        List<Printer> listPrinter = new ArrayList<Printer>(mCursor.getCount());
        final ShopBean shop = _shop;
        while (mCursor.moveToNext()) {
            if (mCursor.getInt(0) == -3) {// 虚拟网络打印机（和当前的打印机编号必须相同）
                if (!mCursor.getString(1).equals(_shop.getPrinterSn())) {
                    continue;
                }
            }
            listPrinter.add(new Printer(mContext, mCursor, shop));
        }
        mCursor.close();
        showAllData("printer");
        return listPrinter;
    }

    /**
     * 是否存在相应的printer
     */
    boolean isExistAddrPhy(String addrPhy) {
        // Matches on addr alone, whatever the printer type.
        Cursor mCursor = dbm.rawQuery("select name from printer where addr = ?",
                new String[]{addrPhy});
        boolean rs = mCursor.moveToNext();
        mCursor.close();
        return rs;
    }

    /**
     * 删除相应的printer
     *
     * @param addr
     */
    void del(String addr) {
        // Exceptions are printed and swallowed, so the caller cannot tell whether the delete
        // succeeded.
        try {
            dbm.delete("printer", "addr = ?", new String[]{addr});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 批量更新打印参数
     */
    void batchUpdateCont(List<Printer> listPrinter) {
        // One ContentValues is reused for every printer; both keys are overwritten before each
        // update, so no value carries over from the previous printer.
        ContentValues values = new ContentValues();
        for (Printer printer : listPrinter) {
            values.put("cont", printer.getCont());
            values.put("format", printer.getFormat());
            dbm.update("printer", values, "idloc=?", new String[]{Long.toString(printer.getPrinterId())});
        }
    }

    /**
     * The tag is stored from a byte value.
     */
    void updateTag(long idloc, byte tag) {
        ContentValues values = new ContentValues();
        values.put("tag", tag);
        dbm.update("printer", values, "idloc=?",
                new String[]{Long.toString(idloc)});
    }
}
