/*
 * Holds one attribute of a goods item: the shared BeanAttr, its values with their checked flags, a
 * tag bit set, the maximum number num of checked values, and a queue of checked values in the
 * order they were checked. addChecked, removeChecked and setNum keep the queue and the isChecked
 * flags in step, dropping the oldest checked value when num is exceeded. copyParams carries tag,
 * num and checked state over from another instance. The getJo methods build maps of aid, tag, num
 * and values. clone copies the value list and queue, so checking values on a copy does not change
 * the source.
 */
package com.seldevan.mer.goods;

import com.seldevan.common.util.BbgJSONUtil;
import com.vellerix.mer.app.MyUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class BeanGa implements Cloneable {
    static final byte ATTR_MAX = 0x7F;
    /** 属性 */
    private BeanAttr attr;
    /** 属性值列表 */
    private ArrayList<ItemValue> listValue;
    /** 属性标记位 */
    private byte tag;
    /** 可选中的属性值数量 */
    private byte num;
    /** 按顺序记录选中的属性值 */
    private ArrayDeque<ItemValue> queueChecked;

    public BeanGa(BeanAttr attr) {
        this.attr = attr;
        listValue = new ArrayList<ItemValue>();
    }

    /**
     * Checked values are queued in list order until num is reached; later checked values keep
     * isChecked but stay out of the queue. For example, with num 1 and values 2 and 4 checked,
     * only value 2 is queued.
     */
    public BeanGa(BeanAttr attr, byte tag, byte num, ArrayList<ItemValue> avs) {
        this.attr = attr;
        this.tag = tag;
        this.num = num;
        listValue = avs;
        // The ArrayDeque capacity is only a sizing hint; the num limit itself is kept by
        // addChecked and setNum.
        queueChecked = new ArrayDeque<ItemValue>(num);

        // 初始化选中属性值,记录所有的默认选中的属性值（def字段记录)
        int len = avs.size();
        for (int i = 0; i < len; i++) {
            if (avs.get(i).isChecked) {
                queueChecked.add(avs.get(i));
                if (queueChecked.size() == num)
                    break;
            }
        }
    }

    /**
     * Starts with only the alert bit and num 1, and adds the necessary and price bits when isPrice
     * is true. The queue starts empty whatever the values' checked flags are.
     */
    BeanGa(BeanAttr attrDO, ArrayList<ItemValue> listValue, boolean isPrice) {
        attr = attrDO;
        tag = GaTag.GA_TAG_ALERT;
        num = 1;
        this.listValue = listValue;
        queueChecked = new ArrayDeque<ItemValue>(num);

        if (isPrice) {
            tag |= GaTag.GA_TAG_NECE | GaTag.GA_TAG_PRICE;
        }
    }

    BeanGa(JSONObject jo, BeanAttr attrDO, ArrayList<ItemValue> listValue) {
        attr = attrDO;
        tag = (byte) BbgJSONUtil.getInt(jo, "tag", 0);
        num = (byte) BbgJSONUtil.getInt(jo, "num", 0);
        this.listValue = listValue;
        queueChecked = new ArrayDeque<ItemValue>(num);

        // 初始化选中属性值,记录所有的默认选中的属性值（def字段记录)
        for (ItemValue value : listValue) {
            // push adds at the front, so the queue ends up in reverse list order and is not capped
            // at num. For example, checked A then B gives the queue B, A, and B is polled first.
            if (value.isChecked)
                queueChecked.push(value);
        }
    }

    /**
     * 在属性的属性值中查找avid，找到则添加到该属性对象的属性值列表中
     * @param avid 属性值ID
     * @param isDef 属性值是否是默认的
     * @return 属性值名称，未找到时为null
     */
    String addAvAndFindAvNameForAp(long avid, boolean isDef) {
        List<BeanAttr.Value> avs = attr.getValueList();
        int len = avs.size();
        // Searches the attribute's full value list by id. On a hit, the value is added to or
        // checked in listValue and its name is returned.
        for (int i = 0; i < len; i++) {
            if (avs.get(i).getId() == avid) {
                addToAvs(avs.get(i), isDef);
                return avs.get(i).getName();
            }
        }
        return null;
    }

    /** 属性值已在列表中时，默认的则设置为选中；否则添加到列表 */
    private void addToAvs(BeanAttr.Value av, boolean isDef) {
        int len = listValue.size();
        for (int i = 0; i < len; i++) {
            // Matching is by object identity. An entry already present can only be switched on by
            // isDef here, never switched off.
            if (listValue.get(i).av == av) {
                if (isDef) {
                    listValue.get(i).isChecked = true;
                }
                return;
            }
        }

        listValue.add(new BeanGa.ItemValue(av, isDef));
    }

    public long getId() {
        return attr.getId();
    }

    public long getIdloc() {
        return attr.getIdloc();
    }

    public String getName() {
        return attr.getName();
    }

    public byte getTag() {
        return tag;
    }

    public BeanAttr getAttr() {
        return attr;
    }

    /** 拷贝gaPre的tag、num和选中状态 */
    void copyParams(BeanGa gaPre) {
        // tag
        this.tag = gaPre.tag;

        // 属性值个数和选中列表
        this.num = gaPre.num;
        // Only values whose av object also appears in this listValue carry over, in gaPre's queue
        // order. Values not found keep their current isChecked.
        this.queueChecked = new ArrayDeque<ItemValue>(gaPre.num);

        // 按顺序添加入队列
        for (ItemValue avPre : gaPre.queueChecked) {
            for (ItemValue avCur : this.listValue) {
                if (avPre.av == avCur.av) {
                    avCur.isChecked = true;
                    this.queueChecked.add(avCur);
                    break;
                }
            }
        }

        // 没有选中的属性值且tag含0x02时，默认选中第一个属性值
        if (this.queueChecked.isEmpty() && MyUtils.and(this.tag, GaTag.GA_TAG_NECE)) {
            // This needs a non-empty listValue; the first value becomes the single default choice.
            listValue.get(0).isChecked = true;
            this.queueChecked.add(listValue.get(0));
        }
    }

    /** 设置或清除标记位 */
    void setTag(byte tag, boolean isChecked) {
        if(isChecked) {
            // The tag argument is a bit mask: setting ORs it in and clearing ANDs its complement,
            // leaving other bits unchanged.
            this.tag |= tag;
        } else {
            this.tag &= ~tag;
        }
    }

    /** 只包含：属性aid、tag */
    public Map<String, Object> getJoAttr0() {
        Map<String, Object> jo = new HashMap<String, Object>();
        jo.put("aid", attr.getId());
        jo.put("tag", tag);
        return jo;
    }

    /** 只包含：属性aid、tag、num、属性值集合 */
    public Map<String, Object> getJoAttrAdd() {
        // Every value in listValue is written with its avid and its checked state as def.
        Map<String, Object> jo = new HashMap<String, Object>();
        jo.put("aid", attr.getId());
        jo.put("tag", tag);
        jo.put("num", num);

        List<Map<String, Object>> jaValue = new ArrayList<Map<String, Object>>();
        for (ItemValue gav : listValue) {
            Map<String, Object> joValue = new HashMap<String, Object>();
            joValue.put("avid", gav.getId());
            joValue.put("def", gav.isChecked());
            jaValue.add(joValue);
        }
        jo.put("values", jaValue);
        return jo;
    }

    /** 只包含变化的(属性aid、tag、num、属性值集合) */
    public Map<String, Object> getJoAttrSet(BeanGa gaSource) {
        Map<String, Object> jo = new HashMap<String, Object>();
        jo.put("aid", attr.getId());

        // 判断是否变化：tag、属性值个数
        if (isAttrChanged(gaSource)) {
            jo.put("tag", tag);
            jo.put("num", num);
        }

        // 属性值集合（包括选中状态）有变化时
        if (!listValue.equals(gaSource.listValue)) {
            List<Map<String, Object>> jaValue = new ArrayList<Map<String, Object>>();
            for (ItemValue gav : listValue) {
                Map<String, Object> joValue = new HashMap<String, Object>();
                joValue.put("avid", gav.getId());
                joValue.put("def", gav.isChecked());
                jaValue.add(joValue);
            }
            jo.put("values", jaValue);
        }
        return jo;
    }

    public byte getNum() {
        return num;
    }

    /** 设置属性的数量，如果有选中的队列多于设置的num，则移除队首元素使个数小于等于num */
    void setNum(byte num) {
        // When num drops below the queue size, the oldest entries are polled and unchecked first.
        // For example, queue A, B, C with num 2 unchecks A and keeps B, C. The queue is then
        // rebuilt with the new capacity hint.
        if(this.num != num) {
            this.num = num;
            while(queueChecked.size() > num) {
                queueChecked.poll().setChecked(false);
            }
            ArrayDeque<ItemValue> queueTmp = queueChecked;
            queueChecked = new ArrayDeque<ItemValue>(num);
            queueChecked.addAll(queueTmp);
        }
    }

    public ArrayList<ItemValue> getListValue() {
        return listValue;
    }

    public ArrayDeque<ItemValue> getQueueChecked() {
        return queueChecked;
    }

    /** 选中一个属性值，选中数量已满时先取消队首的选中 */
    void addChecked(ItemValue value) {
        // When the queue is full, the head entry is polled and unchecked before the new value is
        // added at the tail.
        if(queueChecked.size() == num) {
            queueChecked.poll().setChecked(false);
        }
        value.setChecked(true);
        queueChecked.add(value);
    }

    /** 取消选中该属性值 */
    void removeChecked(ItemValue value) {
        // The value is unchecked even if it was not in the queue.
        value.setChecked(false);
        queueChecked.remove(value);
    }

    /** 判断tag或num是否改变 */
    private boolean isAttrChanged(BeanGa target) {
        if (tag != target.tag
                || num != target.num) {
            return true;
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if(o instanceof BeanGa) {
            BeanGa target = ((BeanGa)o);
            // attr is compared by identity, while listValue uses element equals.
            if(tag == target.tag && num == target.num && attr == target.attr && listValue.equals(target.listValue)) return true;
        }
        return false;
    }

    @Override
    public BeanGa clone() {
        BeanGa obj = null;
        try {
            obj = (BeanGa) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            // The fallback builds a plain instance, whose list and queue the following lines
            // replace.
            obj = new BeanGa(attr);
        }
        /** 必须复制集合，否则集合对象依然是引用传递 */
        obj.listValue = new ArrayList<ItemValue>(listValue.size());
        for(ItemValue value : listValue) obj.listValue.add(value.clone());
        // Each queued value is matched by identity to its index in the source list, so the clone's
        // queue points at the clone's own items. For example, a queued listValue[2] becomes
        // obj.listValue[2], and a value not in the list is cloned on its own.
        if (queueChecked != null) {
            obj.queueChecked = new ArrayDeque<ItemValue>(num);
            for (ItemValue value : queueChecked) {
                int i = 0;
                while (i < listValue.size() && listValue.get(i) != value) i++;
                obj.queueChecked.add(i < listValue.size() ? obj.listValue.get(i) : value.clone());
            }
        }
        return obj;
    }

    /** 属性值 */
    public static class ItemValue implements Cloneable {
        /**
         * The BeanAttr.Value is shared rather than copied and is compared by identity in equals
         * and across BeanGa.
         */
        private BeanAttr.Value av;
        /** 是否选中 */
        private boolean isChecked;

        public ItemValue(BeanAttr.Value av, boolean def) {
            this.av = av;
            isChecked = def;
        }

        /**
         * 获取属性值的ID
         * @return ID
         */
        public long getId() {
            return av.getId();
        }

        public long getIdloc() {
            return av.getIdloc();
        }

        /**
         * 获取属性值的名称
         * @return 名称
         */
        public String getName() {
            return av.getName();
        }

        /**
         * 判断该属性值的状态是否是被用户选中
         *
         * @return 是否被选中
         */
        public boolean isChecked() {
            return isChecked;
        }

        void setChecked(boolean isChecked) {
            this.isChecked = isChecked;
        }

        @Override
        public boolean equals(Object o) {
            if(o instanceof ItemValue) {
                ItemValue target = (ItemValue) o;
                if (av == target.av && isChecked == target.isChecked) return true;
            }
            return false;
        }

        /**
         * Shallow copy: the clone shares av, and only its isChecked is independent.
         */
        @Override
        protected ItemValue clone() {
            ItemValue obj = null;
            try {
                obj = (ItemValue) super.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            return obj;
        }
    }
}
