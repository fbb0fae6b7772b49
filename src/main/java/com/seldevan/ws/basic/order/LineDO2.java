/*
 * Builds a tree of lines from JSON, where each node has an id, a name and child nodes read from
 * its orgs array, under a root named with the total label. Orders are added per deliver status:
 * addOrder puts an order into the root's sum and into every node on the path to the node whose id
 * equals the order's did. Each node keeps one SumDO per status that collects orders and merges
 * their goods by gid, and reset clears one status across the whole tree.
 */
package com.seldevan.ws.basic.order;

import android.util.SparseArray;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.MyUtils;
import com.vellerix.mer.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class LineDO2 {
    private long id;
    private String name;
    private List<LineDO2> lines;

    LineDO2() {
        name = MyUtils.getString(R.string.ss_total);
    }

    private LineDO2(JSONObject jo) {
        // A missing id becomes 0L. Children come from orgs, and a node without that array keeps
        // lines null, which makes it a leaf.
        id = BbgJSONUtil.getLong(jo, "id", 0L);
        name = BbgJSONUtil.getString(jo, "name");
        setLines(BbgJSONUtil.getJSONArray(jo, "orgs"));
    }

    /**
     * Root constructor: it takes the total label from this() and builds the top-level nodes from
     * ja.
     */
    LineDO2(JSONArray ja) {
        this();
        setLines(ja);
    }

    private void setLines(JSONArray ja) {
        if (ja != null) {
            int len = ja.length();
            lines = new ArrayList<>(len);
            for (int i = 0; i < len; i++) {
                lines.add(new LineDO2(BbgJSONUtil.getJSONObjectAt(ja, i)));
            }
        }
    }

    final long getId() {
        return id;
    }

    public final String getName() {
        return name;
    }

    /**
     * Clears only the given status's sums in this node and every descendant; sums for other
     * statuses stay.
     */
    void reset(int deliverStatus) {
        getSum(deliverStatus).reset();
        if (lines != null) {
            List<LineDO2> lines = this.lines;
            int len = lines.size();
            for (int i = 0; i < len; i++) {
                lines.get(i).reset(deliverStatus);
            }
        }
    }

    final List<LineDO2> getLines() {
        return lines;
    }

    private SparseArray<SumDO> mapSum = new SparseArray<>();

    /**
     * Creates an empty SumDO the first time a status is asked for, so callers never get null.
     */
    final SumDO getSum(int deliverStatus) {
        SumDO sumDO = mapSum.get(deliverStatus);
        if (sumDO == null) {
            sumDO = new SumDO();
            mapSum.put(deliverStatus, sumDO);
        }
        return sumDO;
    }

    /**
     * The root's own sum takes every order, even when no line id matches did.
     */
    void addOrder(int deliverStatus, WsBasicOrderDO order) {
        if (lines != null)
            addToLine(lines, deliverStatus, order.getDid(), order);
        getSum(deliverStatus).addOrder(order);
    }

    /**
     * Depth-first search for the node with id did. On a match that node adds the order, then each
     * ancestor adds it as the recursion unwinds, and the first match ends the search. Example: a
     * did under child B of A adds to B, then A, then the root in addOrder.
     */
    private boolean addToLine(List<LineDO2> lines, int deliverStatus, long did, WsBasicOrderDO order) {
        int len = lines.size();
        for (int i = 0; i < len; i++) {
            LineDO2 lineDO = lines.get(i);
            if (lineDO.getId() == did) {
                lineDO.getSum(deliverStatus).addOrder(order);
                return true;
            } else if (lineDO.getLines() != null) {
                if (addToLine(lineDO.getLines(), deliverStatus, did, order)) {
                    lineDO.getSum(deliverStatus).addOrder(order);
                    return true;
                }
            }

        }
        return false;
    }

    class SumDO {
        private List<WsBasicOgDO> ogs = new ArrayList<>();
        private List<WsBasicOrderDO> orders = new ArrayList<>();

        private void addOrder(WsBasicOrderDO order) {
            orders.add(order);
            WsBasicOgDO[] ogsAdd = order.getOgs();
            int len = ogsAdd.length;
            for (int i = 0; i < len; i++) {
                addOg(ogsAdd[i]);
            }
        }

        /**
         * Merges by gid: the first item with a gid is stored as a clone, and later items with that
         * gid only add their num to it. Example: nums 2 and 3 for one gid give a single entry of
         * 5.
         */
        private void addOg(WsBasicOgDO og) {
            List<WsBasicOgDO> ogs = this.ogs;
            long gid = og.getGid();
            int len = ogs.size();
            for (int i = 0; i < len; i++) {
                if (ogs.get(i).getGid() == gid) {
                    ogs.get(i).addNum(og.getNum());
                    return;
                }
            }
            ogs.add(og.clone());
        }

        final List<WsBasicOgDO> getOgs() {
            return ogs;
        }

        final List<WsBasicOrderDO> getOrders() {
            return orders;
        }

        private void reset() {
            ogs.clear();
            orders.clear();
        }

        /**
         * Orders whose did equals 49545907L count into numShop and all others into numCustomer.
         * GID_HALF items add num, GID_WHOLE items add num * 2, and other gids are ignored.
         * Example: one whole item with num 3 plus one half item with num 1 gives 7.
         */
        StringBuilder getTextSumChild() {
            int numShop = 0;
            int numCustomer = 0;
            List<WsBasicOrderDO> orders = this.orders;
            int len = orders.size();
            for (int i = 0; i < len; i++) {
                WsBasicOrderDO order = orders.get(i);
                WsBasicOgDO[] ogs = order.getOgs();
                if (order.getDid() != 49545907L) {
                    for (int j = 0; j < ogs.length; j++) {
                        WsBasicOgDO og = ogs[j];
                        if (og.getGid() == ConstRice.GID_HALF) {
                            numCustomer += og.getNum();
                        } else if (og.getGid() == ConstRice.GID_WHOLE) {
                            numCustomer += og.getNum() * 2;
                        }
                    }
                } else {
                    for (int j = 0; j < ogs.length; j++) {
                        WsBasicOgDO og = ogs[j];
                        if (og.getGid() == ConstRice.GID_HALF) {
                            numShop += og.getNum();
                        } else if (og.getGid() == ConstRice.GID_WHOLE) {
                            numShop += og.getNum() * 2;
                        }
                    }
                }
            }
            return new StringBuilder("二楼自营:").append(numShop).append("锅").append("，外包:").append(numCustomer).append("锅");
        }
    }
}
