/*
 * Groups kitchen dispatch items for one dish into capacity-limited entries, each holding attribute
 * groups (type, attr, extra) that in turn hold order items ranked by priority and then ogdId. An
 * entry's amount is the sum of its groups' amounts, which are the sums of their items' amounts,
 * and it is checked against amountMax. Public methods fill, split, merge and move items between
 * entries, push any overflow into caller-supplied lists and report split or merged ogdIds to
 * DBOrderGoodsDispatch. Most insertion paths keep listAttr ordered by each group's first item, so
 * listAttr.get(0).listOrder.get(0) serves as the entry's head for comparison, priority and
 * removal.
 */
package com.seldevan.mer.kitchen;

import android.database.Cursor;

import com.seldevan.cons.OrderTypeNew;
import com.seldevan.cons.Prio;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * 按菜品、口味分类的派货item
 */
public final class BeanDispatchGoods implements OrderTypeNew, Prio, Comparable<BeanDispatchGoods> {
    /**
     * Dish id from cursor column 2; together with attrSpecial it defines equals and hashCode of
     * the entry.
     */
    private long gid;
    private String abbr;
    private String name;
    private String attrSpecial;
    /**
     * Running total of every order item amount in listAttr; kept in step by internal_orderAdd,
     * remove, split and merge.
     */
    private int amount;
    /**
     * Capacity of one entry; canAdd, removeReduntantItem, setReplaceItemForMoveNext and split
     * measure amount against it.
     */
    private int amountMax;
    /**
     * Stays null until setTimeFinish stamps the current time.
     */
    private Date timeFinish;
    /**
     * Incremented once per successful kitchen print; printNumLabel counts label prints the same
     * way, and neither is reset here.
     */
    private int printNumKitchen;
    private int printNumLabel;
    /**
     * Ids of the order items held; a split piece shares its source's id, so the set keeps a single
     * entry for both.
     */
    private Set<Long> ogdIds = new HashSet<>();
    private List<BeanDispatchGoodsAttr> listAttr = new ArrayList<>();

    public void printLabelSuc() {
        printNumLabel++;
    }

    public void printKitchenSuc() {
        printNumKitchen++;
    }

    public int getPrintNumLabel() {
        return printNumLabel;
    }

    public int getPrintNumKitchen() {
        return printNumKitchen;
    }

    /**
     * Items sharing one key of type, attr and extra; amount is the sum of its items' amounts, and
     * listOrder is kept in ItemOrder order by the add paths.
     */
    public class BeanDispatchGoodsAttr implements Comparable<BeanDispatchGoodsAttr> {
        /**
         * One dispatch row identified by ogdId, with its priority, serial and quantity; isSplit
         * marks a row that was cut into pieces or is such a piece.
         */
        public class ItemOrder implements Comparable<ItemOrder> {
            private long ogdId;
            private int amount;
            private int prio;
            private String sn;
            private boolean isSplit;

            private ItemOrder(long ogdId , int prio , String sn , int amount) {
                this.ogdId = ogdId;
                this.amount = amount;
                this.prio = prio;
                this.sn = sn;
            }

            /**
             * Carves amount off this item into a new item with the same id, prio and sn and flags
             * both as split; for example 5 split by 2 leaves 3 here and returns a piece of 2.
             * Callers adjust group and entry totals themselves.
             */
            private ItemOrder getSplitOrderItem(int amount) {
                BeanDispatchGoodsAttr.ItemOrder rs = new BeanDispatchGoodsAttr.ItemOrder(ogdId , prio , sn , amount);
                this.amount -= amount;
                rs.isSplit = true;
                this.isSplit = true;

                return rs;
            }

            public int getAmount() {
                return amount;
            }

            public long getOgdId() {
                return ogdId;
            }

            public String getSn() {
                return sn;
            }

            public int getPrio() {
                return prio;
            }

            public boolean isSplit() {
                return isSplit;
            }

            /**
             * Hash and equality use only ogdId, so a split piece equals its source and a HashSet
             * keeps just one of them.
             */
            @Override
            public int hashCode() {
                return (int) ogdId;
            }

            @Override
            public boolean equals(Object o) {
                return ogdId == ((ItemOrder) o).ogdId;
            }

            /**
             * Lower prio value ranks first, then lower ogdId; for example prio 1 against prio 2
             * gives -1, and the same prio and id gives 0.
             */
            @Override
            public int compareTo(ItemOrder another) {
                if (prio == another.prio) {
                    return ogdId == another.ogdId ? 0 : ogdId > another.ogdId ? 1 : -1;
                } else {
                    return prio >= another.prio ? 1 : -1;
                }
            }
        }

        private int type;
        private int amount;
        private String attr;
        private String extra;
        private List<ItemOrder> listOrder;

        /**
         * Builds a group from one cursor row holding a single item whose priority is urg.
         */
        private BeanDispatchGoodsAttr(long orderGoodsDispatchId, int type, String sn, int amount, String attr, String extra, int urg) {
            this.type = type;
            this.attr = attr;
            this.extra = extra;
            this.amount = amount;

            listOrder = new ArrayList<>();
            listOrder.add(new BeanDispatchGoodsAttr.ItemOrder(orderGoodsDispatchId, urg, sn, amount));
        }

        /**
         * Copies only the key fields; the constructors that chain here set amount and listOrder
         * afterwards.
         */
        private BeanDispatchGoodsAttr(BeanDispatchGoodsAttr attrSource) {
            type = attrSource.type;
            attr = attrSource.attr;
            extra = attrSource.extra;
        }

        /**
         * Wraps one item in a fresh group with the same key, which is how items are handed to
         * other entries and lists.
         */
        private BeanDispatchGoodsAttr(BeanDispatchGoodsAttr attr, ItemOrder itemOrder) {
            this(attr);
            this.amount = itemOrder.amount;
            this.listOrder = new ArrayList<>();
            this.listOrder.add(itemOrder);
        }

        /**
         * Stores the passed list itself as listOrder, alongside the given amount.
         */
        private BeanDispatchGoodsAttr(BeanDispatchGoodsAttr attr, int amount, List<ItemOrder> orderListSource) {
            this(attr);
            this.amount = amount;
            this.listOrder = orderListSource;
        }

        /**
         * Fast path: if the child's single item ranks after this group's last item it is appended;
         * otherwise the ordered insert in add places or merges it.
         */
        private void addLast(BeanDispatchGoodsAttr attrChild, DBOrderGoodsDispatch dbOrderGoodsDispatch) {
            BeanDispatchGoodsAttr.ItemOrder orderChild = attrChild.listOrder.get(0);

            if (orderChild.compareTo(getLastItem()) > 0) {
                this.listOrder.add(orderChild);
                this.amount += attrChild.amount;
            } else {
                add(attrChild, dbOrderGoodsDispatch);
            }
        }

        /**
         * Total grows first; the scan counts items ranking before the child, inserts the child
         * before the first item ranking after it, or on an equal item (same prio and ogdId) folds
         * the amounts together and takes isSplit from dbOrderGoodsDispatch.merge. If nothing ranks
         * after it, it is appended.
         */
        private void add(BeanDispatchGoodsAttr attrChild, DBOrderGoodsDispatch dbOrderGoodsDispatch) {
            this.amount += attrChild.amount;

            BeanDispatchGoodsAttr.ItemOrder orderChild = attrChild.listOrder.get(0);
            int i = 0;
            for (BeanDispatchGoodsAttr.ItemOrder orderCur : this.listOrder) {
                int rsCompare = orderChild.compareTo(orderCur);
                if (rsCompare > 0)
                    i++;
                else if (rsCompare < 0) {
                    this.listOrder.add(i, orderChild);
                    return;
                } else if (rsCompare == 0) {
                    orderCur.amount += orderChild.amount;
                    orderCur.isSplit = dbOrderGoodsDispatch.merge(orderChild.ogdId);
                    return;
                }
            }
            listOrder.add(orderChild);
        }

        /**
         * Returns 0 when the item ends up first in this group, 1 when it is moved but not first,
         * -1 when absent. A match on the first item is updated in place without reordering.
         */
        private int setPrio(long ogdId, int prio) {
            Iterator<ItemOrder> iteratorOrder = listOrder.iterator();

            // Assumes listOrder is not empty.
            ItemOrder order = iteratorOrder.next();
            if (order.ogdId == ogdId) {
                order.prio = prio;
                return 0;
            } else {
                while (iteratorOrder.hasNext()) {
                    order = iteratorOrder.next();
                    if (order.ogdId == ogdId) {
                        order.prio = prio;

                        // The item is taken out and reinserted so the list stays ordered under its
                        // new priority.
                        iteratorOrder.remove();
                        return add(order) ? 0 : 1;
                    }
                }

                return -1;
            }
        }

        /**
         * Inserts after every item ranking at or before the new one, so ties go last; returns true
         * only when it lands at index 0. With prios [1,3] and a new prio 2, i reaches 1 and false
         * is returned.
         */
        private boolean add(ItemOrder orderPrio) {
            int i = 0;

            for (ItemOrder order : listOrder) {
                if (orderPrio.compareTo(order) >= 0)
                    i++;
                else {
                    listOrder.add(i, orderPrio);
                    return i < 1;
                }
            }

            listOrder.add(orderPrio);
            return i < 1;
        }

        /**
         * The lowest-ranked item of an ordered list; ArrayList.get throws on an empty list.
         */
        private BeanDispatchGoodsAttr.ItemOrder getLastItem() {
            return this.listOrder.get(this.listOrder.size() - 1);
        }

        public int getAmount() {
            return amount;
        }

        public String getAttr() {
            return attr;
        }

        /**
         * Lists each item as sn-prio with a trailing comma; items A prio 1 and B prio 2 give
         * "A-1,B-2,".
         */
        public String getSn() {
            StringBuilder rs = new StringBuilder();
            for (ItemOrder itemOrder : listOrder) {
                rs.append(itemOrder.sn).append("-").append(itemOrder.prio).append(",");
            }

            return rs.toString();
        }

        public String getExtra() {
            return extra;
        }

        public int getType() {
            return type;
        }

        /**
         * Three in-shop type constants map to one string resource, three taken constants to
         * another, and every other type to the online one.
         */
        int getTypeResid() {
            switch (type) {
                case TYPE_CT_INSHOP_ON:
                case TYPE_CT_INSHOP_SCAN:
                case TYPE_CT_INSHOP_OFF:
                    return R.string.inshop;
                case TYPE_CT_TAKEN_ON:
                case TYPE_CT_TAKEN_SCAN:
                case TYPE_CT_TAKEN_OFF:
                    return R.string.taken;
                default:
                    return R.string.order_online;
            }
        }

        public List<ItemOrder> getListOrder() {
            return listOrder;
        }

        /**
         * Groups rank by their first items, which is the order internal_attrAdd maintains in
         * listAttr.
         */
        @Override
        public int compareTo(BeanDispatchGoodsAttr another) {
            ItemOrder order = listOrder.get(0), orderAnother = another.listOrder.get(0);
            return order.compareTo(orderAnother);
        }

        /**
         * Hashing by type alone is consistent with equals, which also compares attr and extra;
         * listAttr.indexOf relies on equals to find a group with the same key.
         */
        @Override
        public int hashCode() {
            return type;
        }

        @Override
        public boolean equals(Object o) {
            BeanDispatchGoodsAttr target = (BeanDispatchGoodsAttr) o;
            return type == target.type
                    && (
                        attr == null ? target.attr == null : attr.equals(target.attr)
                    ) && (
                        extra == null ? target.extra == null : extra.equals(target.extra)
                    );
        }
    }

    /**
     * Reads the current row: 0 ogdId, 1 sn, 2 gid, 3 name, 4 abbr, 5 attr, 6 attrSpecial, 7 extra,
     * 8 type, 9 amount, 10 amountMax, 11 priority. The cursor must already be positioned.
     */
    public BeanDispatchGoods(Cursor mCursor) {
        long ogdId = mCursor.getLong(0);
        gid = mCursor.getLong(2);
        abbr = mCursor.getString(4);
        name = mCursor.getString(3);
        attrSpecial = mCursor.getString(6);
        amount = mCursor.getInt(9);
        amountMax = mCursor.getInt(10);

        ogdIds.add(ogdId);
        listAttr.add(new BeanDispatchGoodsAttr(ogdId, mCursor.getInt(8), mCursor.getString(1), amount, mCursor.getString(5), mCursor.getString(7), mCursor.getInt(11)));
    }

    /**
     * Single-group entry built from a removed group; its amount is that group's amount, as used by
     * removeForUrg.
     */
    private BeanDispatchGoods(BeanDispatchGoods goodsSource, BeanDispatchGoodsAttr attrSource) {
        gid = goodsSource.gid;
        abbr = goodsSource.abbr;
        name = goodsSource.name;
        attrSpecial = goodsSource.attrSpecial;
        amountMax = goodsSource.amountMax;
        amount = attrSource.amount;

        ogdIds.add(attrSource.listOrder.get(0).ogdId);
        this.listAttr.add(attrSource);
    }

    /**
     * 添加list中的BeanDispatchGoodsAttr，直至当前对象满足AmountMax，将被完全添加的BeanDispatchGoodsAttr，添加至
     * 返回对象的listAttr中，将被拆分的BeanDispatchGoodsAttr，添加至list的第一项供后续继续添加
     */
    public BeanDispatchGoods(BeanDispatchGoods goodsSource, List<BeanDispatchGoodsAttr> list, DBOrderGoodsDispatch dbOrderGoodsDispatch) {
        gid = goodsSource.gid;
        abbr = goodsSource.abbr;
        name = goodsSource.name;
        attrSpecial = goodsSource.attrSpecial;
        amountMax = goodsSource.amountMax;

        // Local amount shadows the field and holds the remaining capacity.
        int amount = amountMax;
        int indexAttr;
        BeanDispatchGoodsAttr attrSource, attr;
        BeanDispatchGoodsAttr.ItemOrder orderSource;
        // Stops once capacity hits zero or the list runs out; each list group is read through its
        // first item only.
        for (Iterator<BeanDispatchGoodsAttr> iterator = list.iterator(); amount > 0 && iterator.hasNext() ; ) {
            attrSource = iterator.next();
            indexAttr = this.listAttr.indexOf(attrSource);

            orderSource = attrSource.listOrder.get(0);
            if (indexAttr > -1) {
                attr = this.listAttr.get(indexAttr);
                // Same key already present: the item is appended without reordering and the group
                // total raised.
                attr.listOrder.add(orderSource);
                attr.amount += orderSource.amount;
            } else {
                this.listAttr.add(attrSource);
                attr = attrSource;
            }

            // Raises the entry total by the full item before any split, so the split below
            // subtracts only the excess.
            internal_orderAdd(orderSource);

            if (amount < orderSource.amount) {
                orderSource = split(attr, orderSource, orderSource.amount - amount);
                // The split is recorded under the id shared by both pieces.
                dbOrderGoodsDispatch.split(orderSource.ogdId);

                //剩下的部分，写回至sourceList中
                list.set(0, new BeanDispatchGoodsAttr(attrSource, orderSource));
                break;
            } else {
                amount -= orderSource.amount;

                iterator.remove(); //此时当前项应为list中的第一项
            }
        }
    }

    /**
     * 在goods的listOrder末尾添加goodsOrderItem，不能对listAttr进行排序，后期会抽取listOrder第一个Item
     */
    public void add(BeanDispatchGoods goodsChild, DBOrderGoodsDispatch dbOrderGoodsDispatch) {
        addLast(goodsChild.listAttr.get(0), dbOrderGoodsDispatch);
    }

    /**
     * 按Order插入，如果OrderItem不能并入，且原本不能并入amountMax，表示当前listOrder无法继续添加当前OrderItem，即其后的所有
     * OrderItem均无法并入，故返回，若返回true，抽取时可只抽取listOrder第一项。
     */
    public boolean addHighPrio(BeanDispatchGoods goodsChild, List<BeanDispatchGoodsAttr> listAttrReplaced, DBOrderGoodsDispatch dbOrderGoodsDispatch) {
        BeanDispatchGoodsAttr attrChild = goodsChild.listAttr.get(0);
        BeanDispatchGoodsAttr.ItemOrder orderChild = attrChild.listOrder.get(0);

        boolean rs;
        if (canAdd(orderChild)) {
            // Evaluated before insertion, against the head as it was.
            rs = orderChild.compareTo(this.listAttr.get(0).listOrder.get(0)) < 0;

            internal_orderAdd(orderChild);

            BeanDispatchGoodsAttr attrCur;
            boolean replace;
            int index = this.listAttr.indexOf(attrChild);
            if (index < 0) {
                // New key: the group is placed by its first item.
                internal_attrAdd(attrChild);
            } else if (index < 1) {
                this.listAttr.get(0).addLast(attrChild, dbOrderGoodsDispatch);
            } else {
                attrCur = this.listAttr.get(index);

                // If the child becomes the head of the entry or of its own group, the group's
                // first item changes, so it is merged by ordered insert and then removed and
                // reinserted to keep listAttr ordered.
                if (rs) {
                    replace = true;
                } else if (orderChild.compareTo(attrCur.listOrder.get(0)) < 0) {
                    replace = true;
                } else {
                    replace = false;
                }

                if (replace) {
                    attrCur.add(attrChild, dbOrderGoodsDispatch);
                    this.listAttr.remove(index);
                    internal_attrAdd(attrCur);
                } else {
                    attrCur.addLast(attrChild, dbOrderGoodsDispatch);
                }
            }
            // The add may push amount past amountMax; the excess is trimmed into listAttrReplaced.
            this.removeReduntantItem(listAttrReplaced, dbOrderGoodsDispatch);
        } else {
            listAttrReplaced.add(attrChild);
            rs = false;
        }

        return rs;
    }

    /**
     * While over capacity, the lowest-ranked item across all groups is removed whole, or, if it
     * exceeds the excess, only the excess is split off. Each removal is prepended, so
     * listAttrReplaced ends with higher-ranked pieces first. Example: amountMax 10, amount 13,
     * last item 2 is removed leaving 1; the next last item of 5 is split by 1.
     */
    private void removeReduntantItem(List<BeanDispatchGoodsAttr> listAttrReplaced, DBOrderGoodsDispatch dbOrderGoodsDispatch) {
        int amountRemove = amount - this.amountMax;

        while (amountRemove > 0) {
            int[] indexes = indexOfLastOrderItem();

            BeanDispatchGoodsAttr.ItemOrder lastOrder = listAttr.get(indexes[0]).listOrder.get(indexes[1]);
            if (amountRemove < lastOrder.amount) {
                lastOrder = split(listAttr.get(indexes[0]), lastOrder, amountRemove);
                dbOrderGoodsDispatch.split(lastOrder.ogdId);

                listAttrReplaced.add(0, new BeanDispatchGoodsAttr(listAttr.get(indexes[0]), lastOrder));
                break;
            } else {
                listAttrReplaced.add(0, remove(indexes[0], indexes[1]));
            }

            // Reached only on whole removal; lastOrder still holds the removed amount.
            amountRemove -= lastOrder.amount;
        }
    }

    /**
     * With room left any item is accepted; when full the child must outrank the last item of the
     * last group in listAttr.
     */
    private boolean canAdd(BeanDispatchGoodsAttr.ItemOrder orderChild) {
        if (this.amount < this.amountMax)
            return true;
        else {
            BeanDispatchGoodsAttr attrLast = listAttr.get(listAttr.size() - 1);
            BeanDispatchGoodsAttr.ItemOrder orderLast = attrLast.listOrder.get(attrLast.listOrder.size() - 1);
            return orderChild.compareTo(orderLast) < 0;
        }
    }

    /**
     * Compares each group's last item and keeps the lowest ranked, the later index winning ties;
     * returns the group index and that item's index.
     */
    private int[] indexOfLastOrderItem() {
        int indexAttr = listAttr.size() - 1;
        BeanDispatchGoodsAttr attrLast = listAttr.get(indexAttr);

        for (int i = indexAttr - 1; i > -1; i--) {
            BeanDispatchGoodsAttr attrTmp = listAttr.get(i);
            if (attrLast.getLastItem().compareTo(attrTmp.getLastItem()) < 0) {
                indexAttr = i;
                attrLast = attrTmp;
            }
        }

        return new int[]{indexAttr, attrLast.listOrder.size() - 1};
    }

    /**
     * Linear search returning the group and item indexes; when absent the group index is -1 and
     * callers check only that slot.
     */
    private int[] indexOfOrderItem(long ogdId) {
        int[] rs = new int[2];
        for (BeanDispatchGoodsAttr attr : listAttr) {
            rs[1] = 0;

            for (BeanDispatchGoodsAttr.ItemOrder order : attr.listOrder) {
                if (order.ogdId == ogdId)
                    return rs;

                rs[1]++;
            }

            rs[0]++;
        }
        rs[0] = -1;
        return rs;
    }

    /**
     * Index of the group whose first item ranks highest, the earliest winning ties; listAttr must
     * not be empty.
     */
    private int indexOfFirstAttr() {
        int i = 1, indexAttr = 0;
        BeanDispatchGoodsAttr attrFirst, attrTmp;
        Iterator<BeanDispatchGoodsAttr> iterator = listAttr.iterator();
        attrFirst = iterator.next();

        while (iterator.hasNext()) {
            attrTmp = iterator.next();
            if (attrTmp.compareTo(attrFirst) < 0) {
                attrFirst = attrTmp;
                indexAttr = i;
            }

            i++;
        }

        return indexAttr;
    }

    /**
     * 将listAttrIn中的BeanDispatchGoodsAttr并入当前对象，超出amountMax的部分放入listAttrOut，返回第一项是否改变
     *
     * @param listAttrIn 不为空
     */
    public boolean addForMoveNext(List<BeanDispatchGoodsAttr> listAttrIn, List<BeanDispatchGoodsAttr> listAttrOut, DBOrderGoodsDispatch dbOrderGoodsDispatch) {
        BeanDispatchGoodsAttr mainAttrFirst = this.listAttr.get(0);
        BeanDispatchGoodsAttr.ItemOrder mainOrderFirst = mainAttrFirst.listOrder.get(0);

        int indexAttrMob = listAttrIn.size() - 1, indexAttrMob1 = indexAttrMob - 1;
        BeanDispatchGoodsAttr attrMob = listAttrIn.get(indexAttrMob);
        BeanDispatchGoodsAttr.ItemOrder orderMobLast = attrMob.listOrder.get(0);
        long ogdIdMerged = -1, ogdIdSplited = -1;

        if (mainOrderFirst.ogdId != orderMobLast.ogdId) {
            addForMoveNext(attrMob, dbOrderGoodsDispatch);
        } else {
            ogdIdMerged = mainOrderFirst.ogdId;
            // ogdIds is untouched because the id is already present.
            merge(mainAttrFirst, mainOrderFirst, orderMobLast);
        }

        for (; indexAttrMob1 > -1 ; indexAttrMob1--){
            addForMoveNext(listAttrIn.get(indexAttrMob1), dbOrderGoodsDispatch);
        }

        if (this.amount > this.amountMax) {
            ogdIdSplited = setReplaceItemForMoveNext(listAttrOut, ogdIdSplited);
        }

        dbOrderGoodsDispatch.updateSplit(ogdIdMerged, ogdIdSplited);

        return mainOrderFirst.ogdId != this.listAttr.get(0).listOrder.get(0).ogdId;
    }

    /**
     * Same routing as addHighPrio but always inserts in order: a non-head group is removed, merged
     * and reinserted so listAttr stays ordered by first item. Totals are raised afterwards.
     */
    private void addForMoveNext(BeanDispatchGoodsAttr goodsAttr, DBOrderGoodsDispatch dbOrderGoodsDispatch) {
        int index = this.listAttr.indexOf(goodsAttr);
        if (index < 0) {
            internal_attrAdd(goodsAttr);
        } else if (index < 1) {
            this.listAttr.get(0).add(goodsAttr, dbOrderGoodsDispatch);
        } else{
            BeanDispatchGoodsAttr goodsAttrLocal = this.listAttr.remove(index);
            goodsAttrLocal.add(goodsAttr, dbOrderGoodsDispatch);
            internal_attrAdd(goodsAttrLocal);
        }

        internal_orderAdd(goodsAttr.listOrder.get(0));
    }

    /**
     * Inserts before the first group that ranks after the new one, so ties go after existing
     * groups.
     */
    private void internal_attrAdd(BeanDispatchGoodsAttr attrNew) {
        int index = 0;
        for (BeanDispatchGoodsAttr attrCur : listAttr) {
            if (attrNew.compareTo(attrCur) < 0) {
                listAttr.add(index, attrNew);
                return;
            } else {
                index++;
            }
        }

        listAttr.add(attrNew);
    }

    /**
     * Removes lowest-ranked items until amount equals amountMax: a removal landing exactly on the
     * cap stops, one still above recurses, and one that would drop below is split by the excess
     * instead. Example: amount 12, max 10, last item 5 gives 7 below 10, so 2 is split off and its
     * id returned. Recursion appends higher-ranked items to rsList before the item popped first.
     */
    private long setReplaceItemForMoveNext(List<BeanDispatchGoodsAttr> rsList, long splitedId) {
        int[] indexesLast = indexOfLastOrderItem();
        BeanDispatchGoodsAttr attrLast = listAttr.get(indexesLast[0]);

        BeanDispatchGoodsAttr.ItemOrder itemOrderLast = attrLast.listOrder.get(indexesLast[1]);
        itemOrderLast.isSplit = false;
        if (this.amount - itemOrderLast.amount == this.amountMax) {
            remove(indexesLast[0], indexesLast[1]);
        } else if (this.amount - itemOrderLast.amount > this.amountMax) {
            remove(indexesLast[0], indexesLast[1]);

            splitedId = setReplaceItemForMoveNext(rsList, splitedId);
        } else {
            itemOrderLast = split(attrLast, itemOrderLast, this.amount - this.amountMax);
            splitedId = itemOrderLast.ogdId;
        }

        rsList.add(new BeanDispatchGoodsAttr(attrLast, itemOrderLast));

        return splitedId;
    }

    /**
     * 从当前对象的前端移除数量为num的order，放入attrListMob中
     * @return 被拆分的order的ogdId，否则-1
     */
    public long removeForMovePre(List<BeanDispatchGoodsAttr> attrListMob, int num) {
        return removeForMovePre(attrListMob, num, -1);
    }

    /**
     * Takes the highest-ranked item: if it exceeds num, num is split off; otherwise it is removed
     * whole and the rest is taken recursively while any amount remains. Example: num 5, first item
     * 3 is removed, then 2 is split from a following 4.
     */
    private long removeForMovePre(List<BeanDispatchGoodsAttr> rsAttrList, int num, long ogdIdSplited) {
        int index = indexOfFirstAttr();
        BeanDispatchGoodsAttr attr = this.listAttr.get(index);
        BeanDispatchGoodsAttr.ItemOrder rs = attr.listOrder.get(0);

        if (rs.amount > num) {
            rs = split(attr, rs, num);
            ogdIdSplited = rs.ogdId;
            rsAttrList.add(new BeanDispatchGoodsAttr(attr, rs));
        } else {
            rsAttrList.add(remove(index, 0));

            if (rs.amount < num && amount > 0) {
                ogdIdSplited = removeForMovePre(rsAttrList, num - rs.amount, ogdIdSplited);
            }
        }

        return ogdIdSplited;
    }

    /**
     * The first moved group is checked against this entry's lowest-ranked item; with the same
     * ogdId the amounts are merged and that id returned, otherwise -1. The rest are appended by
     * addLast. listAttrMob must not be empty.
     */
    public long fillingForMovePre(List<BeanDispatchGoodsAttr> listAttrMob, DBOrderGoodsDispatch dbOrderGoodsDispatch) {
        long ogdIdMerged = -1;

        Iterator<BeanDispatchGoodsAttr> iteratorAttr = listAttrMob.iterator();
        BeanDispatchGoodsAttr attrNew = iteratorAttr.next();

        BeanDispatchGoodsAttr.ItemOrder orderNew = attrNew.listOrder.get(0);
        int[] indexes = indexOfLastOrderItem();
        BeanDispatchGoodsAttr mainAttr = this.listAttr.get(indexes[0]);
        BeanDispatchGoodsAttr.ItemOrder mainOrder = mainAttr.listOrder.get(indexes[1]);
        if (mainOrder.ogdId != orderNew.ogdId) {
            addLast(attrNew, dbOrderGoodsDispatch);
        } else {
            merge(mainAttr, mainOrder, orderNew);
            ogdIdMerged = orderNew.ogdId;
        }

        while (iteratorAttr.hasNext()) {
            attrNew = iteratorAttr.next();
            addLast(attrNew, dbOrderGoodsDispatch);
        }

        return ogdIdMerged;
    }

    /**
     * Existing key goes to that group's addLast; a new key ranking after the last group is
     * appended; otherwise it is inserted in order. Totals are raised afterwards.
     */
    private void addLast(BeanDispatchGoodsAttr attrNew, DBOrderGoodsDispatch dbOrderGoodsDispatch) {
        int index = listAttr.indexOf(attrNew);
        if (index > -1)
            listAttr.get(index).addLast(attrNew, dbOrderGoodsDispatch);
        else if (attrNew.compareTo(listAttr.get(listAttr.size() - 1)) > 0)
            listAttr.add(attrNew);
        else
            internal_attrAdd(attrNew);

        internal_orderAdd(attrNew.listOrder.get(0));
    }

    /**
     * Returns true only when the removed item was the entry's head; an absent id also gives false.
     */
    public boolean remove(long ogdId) {
        if (ogdId == listAttr.get(0).listOrder.get(0).ogdId) {
            remove(0, 0);
            return true;
        }

        int[] indexes = indexOfOrderItem(ogdId);
        if (indexes[0] > -1)
            remove(indexes[0], indexes[1]);
        return false;
    }

    /**
     * 移除ogdId指定order，成功则返回BeanDispatchGoods，否则返回null
     */
    public BeanDispatchGoods removeForUrg(long ogdId) {
        int[] indexes = indexOfOrderItem(ogdId);
        return indexes[0] > -1 ? new BeanDispatchGoods(this, remove(indexes[0], indexes[1])) : null;
    }

    /**
     * The Set ignores a repeated id, so rejoined pieces keep one entry.
     */
    private void internal_orderAdd(BeanDispatchGoodsAttr.ItemOrder order) {
        amount += order.amount;

        ogdIds.add(order.ogdId);
    }

    /**
     * A group with one item is dropped whole; otherwise only the item is removed and the group
     * total reduced. The item is returned in a new group with the same key.
     */
    private BeanDispatchGoodsAttr remove(int indexAttr, int indexOrder) {
        BeanDispatchGoodsAttr attr = listAttr.get(indexAttr);
        BeanDispatchGoodsAttr.ItemOrder order = attr.listOrder.get(indexOrder);

        if (attr.listOrder.size() < 2)
            listAttr.remove(indexAttr);
        else {
            attr.listOrder.remove(indexOrder);
            attr.amount -= order.amount;
        }

        amount -= order.amount;
        ogdIds.remove(order.ogdId);

        return new BeanDispatchGoodsAttr(attr, order);
    }

    public long getGid() {
        return gid;
    }

    public int getAmount() {
        return amount;
    }

    public int getAmountMax() {
        return amountMax;
    }

    public String getName() {
        return name;
    }

    public Date getTimeFinish() {
        return timeFinish;
    }

    public void setTimeFinish() {
        this.timeFinish = new Date();
    }

    public boolean contains(Long ogdId) {
        return this.ogdIds.contains(ogdId);
    }

    /**
     * Treats zero or a negative amount as empty.
     */
    public boolean isEmpty(){
        return amount < 1;
    }

    /**
     * Checks only the head item against PRIO_NORMAL.
     */
    public boolean isLowestPrio() {
        return this.listAttr.get(0).listOrder.get(0).prio == PRIO_NORMAL;
    }

    /**
     * Changes the head item's priority without reordering.
     */
    public void setPrio(int prio) {
        this.listAttr.get(0).listOrder.get(0).prio = prio;
    }

    /**
     * The head group is tried first and its result answers directly. Otherwise each later group is
     * tried, indexAttr tracking its position from 1; if the item becomes first in its group, the
     * group is removed and reinserted because its rank changed. The result tells whether the item
     * is now the entry's head.
     */
    public boolean setPrio(long ogdId, int prio) {
        int rs, indexAttr = 1;
        Iterator<BeanDispatchGoodsAttr> iterator = listAttr.iterator();
        BeanDispatchGoodsAttr attr = iterator.next();

        if ((rs = attr.setPrio(ogdId, prio)) > -1)
            return rs == 0;

        while (iterator.hasNext()) {
            attr = iterator.next();

            rs = attr.setPrio(ogdId, prio);
            if (rs == 1)
                break;

            if (rs == 0) {
                // The list is changed right before break, so the iterator is not used again.
                internal_attrAdd(listAttr.remove(indexAttr));
                break;
            }
            indexAttr++;
        }

        return ogdId == this.listAttr.get(0).listOrder.get(0).ogdId;
    }

    public Set<Long> getOgdIds() {
        return ogdIds;
    }

    /**
     * Collects items flagged isSplit; equality by ogdId keeps one per id.
     */
    public Set<BeanDispatchGoods.BeanDispatchGoodsAttr.ItemOrder> getSplitedOrders() {
        Set<BeanDispatchGoods.BeanDispatchGoodsAttr.ItemOrder> rs = new HashSet<BeanDispatchGoods.BeanDispatchGoodsAttr.ItemOrder>();
        Iterator<BeanDispatchGoods.BeanDispatchGoodsAttr.ItemOrder> iteratorOrder;
        BeanDispatchGoods.BeanDispatchGoodsAttr.ItemOrder order;

        for (Iterator<BeanDispatchGoods.BeanDispatchGoodsAttr> iteratorAttr = this.listAttr.iterator(); iteratorAttr.hasNext() ; ) {
            iteratorOrder = iteratorAttr.next().listOrder.iterator();

            while (iteratorOrder.hasNext()) {
                order = iteratorOrder.next();
                if (order.isSplit)
                    rs.add(order);
            }
        }

        return rs;
    }

    public List<BeanDispatchGoodsAttr> getListAttr() {
        return listAttr;
    }

    /**
     * Entries rank by their head items.
     */
    @Override
    public int compareTo(BeanDispatchGoods another) {
        BeanDispatchGoodsAttr.ItemOrder itemMain = listAttr.get(0).listOrder.get(0),
                itemAnother = another.listAttr.get(0).listOrder.get(0);

        return itemMain.compareTo(itemAnother);
    }

    public boolean needFillData() {
        return this.amount < this.amountMax;
    }

    /**
     * Negative when the entry is over capacity.
     */
    public int numRemaining() {
        return this.amountMax - this.amount;
    }

    public boolean needSplit() {
        return this.amount > this.amountMax;
    }

    /**
     * Whether adding amountMain would exceed the capacity.
     */
    public boolean needSplit(int amountMain) {
        return this.amount + amountMain > this.amountMax;
    }

    /**
     * Falls back from abbr to the first char of name, then to an empty string.
     */
    public String getAbbr() {
        return MyUtils.notEmpty(abbr) ? abbr : MyUtils.notEmpty(this.name) ? this.name.substring(0, 1) : "";
    }

    public String getAttrSpecial() {
        return attrSpecial;
    }

    /**
     * Cuts the head item into new entries: first amountMax minus amountPre, then full amountMax
     * pieces while the total still exceeds the cap. Example: max 10, amount 27, amountPre 4 gives
     * pieces 6, 10 and 10 with 1 left; the database receives the count 4, this entry included.
     */
    public List<BeanDispatchGoods> split(int amountPre, DBOrderGoodsDispatch dbOrderGoodsDispatch) {
        BeanDispatchGoodsAttr attrSource = listAttr.get(0);
        BeanDispatchGoodsAttr.ItemOrder itemOrder = attrSource.listOrder.get(0);

        List<BeanDispatchGoods> rsList = new ArrayList<>();
        rsList.add(new BeanDispatchGoods(this, new BeanDispatchGoodsAttr(attrSource, itemOrder.getSplitOrderItem(this.amountMax - amountPre))));

        attrSource.amount -= this.amountMax - amountPre;
        this.amount -= this.amountMax - amountPre;
        while (this.amount > this.amountMax) {
            rsList.add(new BeanDispatchGoods(this, new BeanDispatchGoodsAttr(attrSource, itemOrder.getSplitOrderItem(this.amountMax))));

            attrSource.amount -= this.amountMax;
            this.amount -= this.amountMax;
        }

        dbOrderGoodsDispatch.split(itemOrder.ogdId, rsList.size() + 1);

        return rsList;
    }

    /**
     * Lowers the entry and group totals before carving; ogdIds is unchanged since the piece keeps
     * its id.
     */
    private BeanDispatchGoodsAttr.ItemOrder split(BeanDispatchGoodsAttr attr, BeanDispatchGoodsAttr.ItemOrder order, int amount) {
        this.amount -= amount;
        attr.amount -= amount;

        return order.getSplitOrderItem(amount);
    }

    /**
     * Folds the child's whole amount into the head item, its group and the total; the child's ids
     * are not added.
     */
    public void mergeForUrg(BeanDispatchGoods goodsChild) {
        this.amount += goodsChild.amount;
        listAttr.get(0).amount += goodsChild.amount;
        listAttr.get(0).listOrder.get(0).amount += goodsChild.amount;
    }

    /**
     * Pieces rejoined: all three totals rise and the main item's split flag is cleared.
     */
    private void merge(BeanDispatchGoodsAttr mainAttr, BeanDispatchGoodsAttr.ItemOrder mainOrder, BeanDispatchGoodsAttr.ItemOrder childOrder) {
        mainAttr.amount += childOrder.amount;
        mainOrder.amount += childOrder.amount;
        this.amount += childOrder.amount;
        mainOrder.isSplit = false;
    }

    /**
     * Sets the flag on the head item only.
     */
    public void setSplit(boolean isSplit) {
        listAttr.get(0).listOrder.get(0).isSplit = isSplit;
    }

    /**
     * Hash from gid alone, consistent with equals comparing gid and attrSpecial.
     */
    @Override
    public int hashCode() {
        return (int) gid;
    }

    @Override
    public boolean equals(Object o) {
        BeanDispatchGoods target = (BeanDispatchGoods) o;

        return gid == target.gid
                && (
                    attrSpecial == null ? target.attrSpecial == null : attrSpecial.equals(target.attrSpecial)
                );
    }
}
