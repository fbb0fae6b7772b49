/*
 * Holds one goods attribute with its server id, local row id, name, cook-together flag and its
 * list of Value entries. Instances come from a JSON object whose "avs" array is turned into
 * Values, from a database Cursor row, or directly from ids and names. numChecked is a counter that
 * callers move through addChecked, subChecked, clearChecked and checkAll; it is kept apart from
 * each Value's own checked flag, and nothing here keeps the two in step.
 */
package com.seldevan.mer.goods;

import android.database.Cursor;

import com.seldevan.common.util.BbgJSONUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 商品属性
 *
 */
public final class BeanAttr {
    /**
     * id is the server id (0 when JSON lacks it); idloc is the local row id, set from the Cursor
     * or through setIdloc.
     */
    private long id, idloc;
    private String name;
    private boolean cookTogether;
    private List<Value> valueList;
    /**
     * isChecked only tests this for being above zero.
     */
    private int numChecked;// 已选中属性值的数量

    /**
     * Starts with an empty, mutable value list so values can be added later.
     */
    BeanAttr(long id, String name) {
        this.id = id;
        this.name = name;
        valueList = new ArrayList<>();
    }

    /**
     * Keeps the given list as is rather than making its own.
     */
    BeanAttr(long id, String name, boolean cookTogether, List<Value> values) {
        this.id = id;
        this.name = name;
        this.valueList = values;
        this.cookTogether = cookTogether;
    }

    public BeanAttr(JSONObject jo) {
        id = BbgJSONUtil.getLong(jo, "id", 0);
        name = BbgJSONUtil.getString(jo, "name");
        cookTogether = BbgJSONUtil.getBoolean(jo, "cookTogether", false);

        JSONArray jsonArray = BbgJSONUtil.getJSONArray(jo, "avs");
        // Each element of "avs" becomes a Value in array order.
        valueList = new ArrayList<>(jsonArray.length());
        for (int j = 0; j < jsonArray.length(); j++) {
            valueList.add(new Value(BbgJSONUtil.getJSONObjectAt(jsonArray, j)));
        }
    }

    /**
     * Expects columns in the order local id, server id, name, cook-together flag stored as an
     * integer (any positive value counts as true); valueList stays null until setValueList is
     * called.
     */
    public BeanAttr(Cursor cur) {
        idloc = cur.getLong(0);
        id = cur.getLong(1);
        name = cur.getString(2);
        cookTogether = cur.getInt(3) > 0;
    }

    public final long getIdloc() {
        return idloc;
    }

    public final void setIdloc(long idloc) {
        this.idloc = idloc;
    }

    public long getId() {
        return id;
    }

    void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    void addChecked() {
        numChecked++;
    }

    void subChecked() {
        numChecked--;
    }

    void clearChecked() {
        numChecked = 0;
    }

    void checkAll() {
        // Marks every value as checked by count; with three values numChecked becomes 3, and it
        // needs valueList to be set first.
        numChecked = valueList.size();
    }

    /** 是否有属性值处于选中状态 */
    boolean isChecked() {
        return numChecked > 0;
    }

    public boolean isCookTogether() {
        return cookTogether;
    }

    void setCookTogether(boolean cookTogether) {
        this.cookTogether = cookTogether;
    }

    public void setValueList(List<Value> valueList) {
        this.valueList = valueList;
    }

    public List<Value> getValueList() {
        return valueList;
    }

    /** 商品属性值 */
    public static class Value {
        private long id, idloc;
        private String name;
        private boolean isChecked;

        /**
         * Values built here start checked; those read from JSON or a Cursor start unchecked.
         */
        Value(long id, String name) {
            this.id = id;
            this.name = name;
            this.isChecked = true;
        }

        Value(JSONObject jo) {
            id = BbgJSONUtil.getLong(jo, "id", 0);
            name = BbgJSONUtil.getString(jo, "name");
        }

        /**
         * Reads local id, server id and name from columns 0, 1 and 2.
         */
        public Value(Cursor cur) {
            idloc = cur.getLong(0);
            id = cur.getLong(1);
            name = cur.getString(2);
        }

        public final long getIdloc() {
            return idloc;
        }

        public final void setIdloc(long idloc) {
            this.idloc = idloc;
        }

        public long getId() {
            return id;
        }

        void setName(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        boolean isChecked() {
            return isChecked;
        }

        void setChecked(boolean isChecked) {
            this.isChecked = isChecked;
        }
    }
}
