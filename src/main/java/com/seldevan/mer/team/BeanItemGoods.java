/*
 * Holds one goods line of a pack list: its gid, total amount and a per-comp breakdown sorted by
 * comp name, each with amountNew as the change since the last clearNew. Items are built and
 * updated from JSON with an "amount" total and a "comps" map; the part of the total that no named
 * comp covers goes to a comp with the empty name, kept first. addGoods, addGoodsPack and
 * combinePack fold other amounts in and record the change the same way.
 */
package com.seldevan.mer.team;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.mer.goods.BeanGoods;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public final class BeanItemGoods implements Cloneable {
    private String gid;
    private List<ItemComp> listComp;
    private BeanGoods goods;
    private int amount, amountNew;
    private boolean offlineWhenPack;
    private boolean isCheckedForPack = true;

    BeanItemGoods(String gid, JSONObject jo) {
        this.gid = gid;
        // A new item counts its whole amount as new; its comps start with no change.
        amountNew = amount = BbgJSONUtil.getInt(jo, "amount", 0);
        jo = BbgJSONUtil.getJSONObject(jo, "comps");
        listComp = new ArrayList<>(jo.length());
        addNewComp(jo, amount, false);
    }

    void setGoodsInfo(BeanGoods goods) {
        this.goods = goods;
    }

    /**
     * Each existing comp takes its new value out of the map, and amountCompDefNew is reduced by it
     * so only the uncovered rest reaches the empty-named comp in addNewComp. Missing comps are
     * dropped when already 0, otherwise zeroed with a negative change; the empty-named comp is
     * left to addNewComp.
     */
    void update(JSONObject jo) {
        int amountCompDefNew = BbgJSONUtil.getInt(jo, "amount", 0);
        amountNew = amountCompDefNew - amount;
        amount = amountCompDefNew;

        jo = BbgJSONUtil.getJSONObject(jo, "comps");
        Iterator<ItemComp> iterator = listComp.iterator();
        ItemComp comp;
        Object obj;
        int amountCompNew;
        while (iterator.hasNext()) {
            comp = iterator.next();
            obj = jo.remove(comp.comp);
            if (obj != null) {
                // For an Integer value, hashCode is the int itself.
                amountCompNew = obj.hashCode();

                comp.amountNew = amountCompNew - comp.amount;
                comp.amount = amountCompNew;
                amountCompDefNew -= amountCompNew;
            } else {
                if (comp.amount == 0) {
                    iterator.remove();
                } else {
                    if (comp.comp.length() > 0) {
                        comp.amountNew = 0 - comp.amount;
                        comp.amount = 0;
                    }
                }
            }
        }
        addNewComp(jo, amountCompDefNew, true);
    }

    void removeAll() {
        amountNew = 0 - amount;
        amount = 0;
        listComp.clear();
    }

    /**
     * Comps already at 0 are dropped here; the others keep their amount.
     */
    void clearNew() {
        amountNew = 0;
        Iterator<ItemComp> iterator = listComp.iterator();
        ItemComp comp;
        while (iterator.hasNext()) {
            comp = iterator.next();
            if (comp.amount != 0) {
                comp.amountNew = 0;
            } else {
                iterator.remove();
            }
        }
    }

    /**
     * Inserts each comp after all comps not greater than it, keeping ascending name order, and
     * subtracts it from amountCompDef. A positive remainder goes to the empty-named comp, which
     * sorts before any other name; with no comps at all nothing is added. Example: amount 10 with
     * comps {a: 4} gives [("", 6), (a, 4)].
     */
    private void addNewComp(JSONObject joMapComp, int amountCompDef, boolean isUpdate) {
        int j;
        Iterator<ItemComp> iterator;
        if (joMapComp.length() > 0) {
            Iterator<String> iteratorComp = joMapComp.keys();
            String comp;
            ItemComp itemComp;
            int amountComp;
            while (iteratorComp.hasNext()) {
                comp = iteratorComp.next();
                amountComp = BbgJSONUtil.getInt(joMapComp, comp, 0);
                itemComp = new ItemComp(comp, amountComp);
                if (isUpdate) {
                    itemComp.amountNew = amountComp;
                }

                amountCompDef -= amountComp;

                for (j = 0, iterator = listComp.iterator(); iterator.hasNext(); ) {
                    if (itemComp.compareTo(iterator.next()) >= 0) {
                        j++;
                    } else {
                        break;
                    }
                }
                listComp.add(j, itemComp);
            }
        }
        if (listComp.size() > 0) {
            ItemComp compFirst = listComp.get(0);
            if (amountCompDef > 0) {
                if (compFirst.comp.length() == 0) {
                    compFirst.amountNew = amountCompDef - compFirst.amount;
                    compFirst.amount = amountCompDef;
                } else {
                    listComp.add(0, new ItemComp("", amountCompDef));
                }
            }
        }
    }

    /**
     * amountNew becomes the added amount rather than adding to a pending change.
     */
    void addGoods(BeanItemGoods goodsStatusPre) {
        amountNew = goodsStatusPre.amount;
        amount += amountNew;
        addComp(goodsStatusPre.listComp, 0, 0);
    }

    void addGoodsPack(int amount, List<? extends ItemComp> listCompNewMoveIn) {
        amountNew = amount;
        this.amount += amount;
        addComp(listCompNewMoveIn, 0, 0);
    }

    /**
     * Recursive merge of two name-sorted comp lists: equal names combine with the added amount as
     * the change, a smaller incoming comp is inserted at iCur as the same instance, not a copy,
     * and the rest is appended once this list ends.
     */
    private void addComp(List<? extends ItemComp> listCompNewMoveIn, int iCur, int iTarget) {
        if (iCur == listComp.size()) {
            listComp.addAll(listCompNewMoveIn.subList(iTarget, listCompNewMoveIn.size()));
        } else {
            if (iTarget != listCompNewMoveIn.size()) {
                ItemComp compCur = listComp.get(iCur);
                ItemComp compTarget = listCompNewMoveIn.get(iTarget);
                switch (Integer.signum(compCur.compareTo(compTarget))) {
                    case -1:
                        addComp(listCompNewMoveIn, iCur + 1, iTarget);
                        break;
                    case 0:
                        compCur.amountNew = compTarget.amount;
                        compCur.amount += compCur.amountNew;
                        addComp(listCompNewMoveIn, iCur + 1, iTarget + 1);
                        break;
                    default:
                        listComp.add(iCur, compTarget);
                        addComp(listCompNewMoveIn, iCur + 1, iTarget + 1);
                        break;
                }
            }
        }
    }

    /**
     * Sets each held comp from the same-named comp in listCompNew, removing matches from that
     * list, or zeroes it; incoming comps with no held match are not added.
     */
    void combinePack(int amountAllNew, List<ItemComp> listCompNew) {
        amountNew = amountAllNew - amount;
        amount = amountAllNew;

        ItemComp compCur;
        ItemComp compTarget;
        Iterator<ItemComp> iterator = listComp.iterator();
        while (iterator.hasNext()) {
            compCur = iterator.next();
            compTarget = removeComp(listCompNew, compCur);
            if (compTarget != null) {
                compCur.amountNew = compTarget.amount - compCur.amount;
                compCur.amount = compTarget.amount;
            } else {
                compCur.amountNew = 0 - compCur.amount;
                compCur.amount = 0;
            }
        }
    }

    private ItemComp removeComp(List<ItemComp> listCompNew, ItemComp compCur) {
        String sComp = compCur.comp;
        for (Iterator<ItemComp> iterator = listCompNew.iterator(); iterator.hasNext(); ) {
            ItemComp comp = iterator.next();
            if (comp.comp.equals(sComp)) {
                iterator.remove();
                return comp;
            }
        }
        return null;
    }

    String getGid() {
        return gid;
    }

    public String getName() {
        return goods != null ? goods.getName() : ("deleted-" + gid);
    }

    String getUnit() {
        return goods != null ? goods.getUnit() : "";
    }

    /**
     * Items without goods sort after all others and never before each other.
     */
    boolean isBefore(BeanItemGoods target) {
        if (goods == null) {
            return false;
        } else if (target.goods == null) {
            return true;
        }

        return goods.isBefore(target.goods);
    }

    BeanGoods getSource() {
        return goods;
    }

    public int getAmount() {
        return amount;
    }

    int getAmountNew() {
        return amountNew;
    }

    boolean isCheckedForPack() {
        return isCheckedForPack;
    }

    void setCheckedForPack(boolean isChecked) {
        this.isCheckedForPack = isChecked;
    }

    boolean isOfflineWhenPack() {
        return offlineWhenPack;
    }

    void setOfflineWhenPack(boolean offlineWhenPack) {
        this.offlineWhenPack = offlineWhenPack;
    }

    public List<ItemComp> getListComp() {
        return listComp;
    }

    /**
     * Object.clone copies fields shallowly, so a clone shares listComp and its ItemComp objects
     * with the original.
     */
    @Override
    protected BeanItemGoods clone() {
        try {
            return (BeanItemGoods) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * One comp's amount and change; ordering is by name, so the empty name comes first.
     */
    public static class ItemComp implements Comparable<ItemComp>, Cloneable {
        private String comp;
        private int amount, amountNew;

        ItemComp(String comp, int amount) {
            this.comp = comp;
            this.amount = amount;
        }

        public int getAmount() {
            return amount;
        }

        int getAmountNew() {
            return amountNew;
        }

        /**
         * Changes amount without touching amountNew.
         */
        void combine(int amount) {
            this.amount += amount;
        }

        public String getComp() {
            return comp;
        }

        @Override
        public int compareTo(ItemComp another) {
            return comp.compareTo(another.comp);
        }

        @Override
        protected ItemComp clone() {
            try {
                return (ItemComp) super.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
                return new ItemComp(comp, amount);
            }
        }
    }
}
