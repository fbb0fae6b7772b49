/*
 * Holds one freight template with an optional fee, minimum order, free-shipping threshold and
 * delay, each null when unset. getCont turns the set values into a readable line, and getName
 * falls back to that line when no name is given. Editing goes through a lazily made clone from
 * getCopyForSet; setSuc then copies the edited values back into this instance, so getCopyForSet
 * must run before setSuc.
 */
package com.seldevan.mer.shop.cour;

import com.seldevan.common.util.BbgJSONUtil;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;

import org.json.JSONObject;

public final class BeanFreight implements Cloneable {

    private Long id;

    private Integer fee;
    private String name;
    private Integer freePoint;
    private Integer minPoint;
    /**
     * Starts folded; only isfold and setfold read or change it.
     */
    private boolean fold = true;
    private boolean def;
    private Integer delayTime;
    private int index;

    /**
     * Blank template for a new slot. The name is empty, so getName shows the generated content,
     * and only index 0 starts as the default.
     */
    public BeanFreight(int index) {
        this.name = "";
        this.index = index;
        this.def = index == 0;
    }

    /**
     * The arguments are passed in set's order: minFreight becomes minPoint, freight becomes fee,
     * and freeFreight becomes freePoint.
     */
    BeanFreight(Long id, String name, Integer minFreight, Integer freight,
                Integer freeFreight, Integer delayTime, boolean def) {
        this.id = id;
        this.def = def;
        set(name, minFreight, freight, freeFreight, delayTime);
    }

    public BeanFreight(JSONObject jo) {
        id = BbgJSONUtil.getLong(jo, "id");
        fee = BbgJSONUtil.getInt(jo, "fee");
        freePoint = BbgJSONUtil.getInt(jo, "freePoint");
        minPoint = BbgJSONUtil.getInt(jo, "minPoint");
        delayTime = BbgJSONUtil.getInt(jo, "delayTime");
        name = BbgJSONUtil.getString(jo, "name");
        // A template whose JSON lacks "def" is treated as the default.
        def = BbgJSONUtil.getBoolean(jo, "def", true);
    }

    /**
     * Note the order: minPoint comes before fee, unlike the field order in the constructor.
     */
    void set(String name, Integer minPoint, Integer fee, Integer freePoint, Integer delayTime) {
        this.name = name;
        this.minPoint = minPoint;
        this.fee = fee;
        this.freePoint = freePoint;
        this.delayTime = delayTime;
    }

    public Long getId() {
        return id;
    }

    void setId(Long id) {
        this.id = id;
    }

    public Integer getFee() {
        return fee;
    }

    public Integer getFreePoint() {
        return freePoint;
    }

    public Integer getMinPoint() {
        return minPoint;
    }

    public Integer getDelayTime() {
        return delayTime;
    }

    void setDelayTime(Integer delayTime) {
        this.delayTime = delayTime;
    }

    public int getIndex() {
        return index;
    }

    boolean isfold() {
        return fold;
    }

    void setfold(boolean b) {
        fold = b;
    }

    public String getName() {
        return MyUtils.isEmpty(name) ? getCont() : name;
    }

    String getCont() {
        // Parts are added in a fixed order: fee, minimum, free threshold, delay. Each part after
        // the fee gets a leading space, so a template with no fee but a delay of 30 yields a
        // space, the delay label, "30" and the minute unit.
        StringBuilder sb = new StringBuilder();
        if (fee != null) {
            sb.append(MyUtils.getString(R.string.freight_fee)).append(
                    MyUtils.getMoneyWithLabel(fee));
        }
        if (minPoint != null) {
            sb.append(" ").append(MyUtils.getString(R.string.full))
                    .append(MyUtils.getMoneyWithLabel(minPoint))
                    .append(MyUtils.getString(R.string.sc_tv_min_freight));
        }
        if (freePoint != null) {
            sb.append(" ").append(MyUtils.getString(R.string.full))
                    .append(MyUtils.getMoneyWithLabel(freePoint))
                    .append(MyUtils.getString(R.string.sc_tv_free_freight));
        }
        if (delayTime != null) {
            sb.append(" ").append(MyUtils.getString(R.string.sc_tv_delay_time))
                    .append(delayTime)
                    .append(MyUtils.getString(R.string.minite));
        }
        // With every amount null the line is just the free-freight label.
        if (sb.length() < 1) {
            sb.append(MyUtils.getString(R.string.sc_tv_free_freight));
        }
        return sb.toString();
    }

    void setName(String name) {
        this.name = name;
    }

    boolean isDef() {
        return def;
    }

    void setDef(boolean b) {
        def = b;
    }

    private BeanFreight copyForSet;

    /**
     * Clones once and keeps the copy, so repeated calls hand back the same object and its edits
     * accumulate. The clone is shallow and copies every field as it is at that moment.
     */
    BeanFreight getCopyForSet() {
        if (copyForSet == null) {
            try {
                // The class implements Cloneable, so clone succeeds; if it ever threw, the copy
                // would stay null.
                copyForSet = (BeanFreight) this.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }
        return copyForSet;
    }

    void setSuc() {
        // Copies back only the delay, the free threshold, the fee, the minimum and the name. The
        // id, def, index and fold keep their current values.
        delayTime = copyForSet.delayTime;
        freePoint = copyForSet.freePoint;
        fee = copyForSet.fee;
        minPoint = copyForSet.minPoint;
        name = copyForSet.name;
    }

    @Override
    public String toString() {
        // Returns getName, so any view that renders items with toString shows the name or the
        // generated content.
        return getName();
    }
}
