/*
 * Holds one attribute, the values of it offered for a goods item (listValue), a tag bit field and
 * num, which is how many values may be checked at once. queueChecked keeps the checked values in
 * the order they were checked, so when it is full the oldest is unchecked first. The class builds
 * submission maps: the full attribute when adding, or only the parts that differ from a source
 * copy when editing. clone gives a copy with its own value list, so an edited copy can be compared
 * with the original.
 */
package com.seldevan.ct.store.goods1;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.mer.goods.BeanAttr;
import com.vellerix.mer.app.MyUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class BeanGa implements Cloneable {

	/**
	 * Wraps one attribute value together with its checked flag.
	 */
	public static class ItemValue implements Cloneable{
		private BeanAttr.Value av;
		private boolean isChecked;
		
		public ItemValue(BeanAttr.Value av, boolean def) {
			super();
			this.av = av;
			this.isChecked = def;
		}	
		
		public long getId() {
			return av.getId();
		}
		public long getIdloc() {
			return av.getIdloc();
		}
		public String getName() {
			return av.getName();
		}

		public boolean isChecked() {
			return isChecked;
		}
		void setChecked(boolean isChecked) {
			this.isChecked = isChecked;
		}
		
		@Override
		public boolean equals(Object o) {
			if (o instanceof ItemValue) {
				final ItemValue target = (ItemValue) o;
				return av == target.av && isChecked == target.isChecked;
			}
			return false;
		}
		
		@Override
		protected ItemValue clone() {
			ItemValue value = null;
			try {
				value = (ItemValue) super.clone();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
			return value;
		}
		
	}
	
	private BeanAttr attr;
	private byte tag;
	private byte num;
	private ArrayList<ItemValue> listValue;
	/** 选中的值的数量不能超过num */
	private ArrayDeque<ItemValue> queueChecked;
	
	static final byte ATTR_MAX = 127;

	public BeanGa(BeanAttr attr) {
		this.attr = attr;
		this.listValue = new ArrayList<ItemValue>();
	}
	
	/**
	 * tag starts at 4 and num at 1. With isPrice, bits 2 and 1 are added, which makes tag 7. The
	 * queue starts empty.
	 */
	BeanGa(BeanAttr attrDO, ArrayList<ItemValue> listValue, boolean isPrice) {
		super();
		this.attr = attrDO;
		this.tag = (byte) 4;
		
		this.num = 1;
		this.listValue = listValue;
		
		this.queueChecked = new ArrayDeque<ItemValue>(num);
		if (isPrice) {
			this.tag = (byte) (tag | 2 | 1);
		}
	}

	/**
	 * Checked values are queued in list order until num is reached. Checked values after that
	 * point keep their flag but are not queued.
	 */
	public BeanGa(BeanAttr attr,byte tag,byte num,ArrayList<ItemValue> avs) {
		this.attr = attr;
		this.tag = tag;
		this.num = num;
		this.listValue = avs;
		
		this.queueChecked = new ArrayDeque<ItemValue>(num);
		for (int i = 0, len = avs.size(); i < len; i++) {
			if (avs.get(i).isChecked) {
				queueChecked.add(avs.get(i));
				if (queueChecked.size() == num) {
					break;
				}
			}	
		}
	}
	//从JSON构造
	BeanGa(JSONObject jo,BeanAttr attrDO,ArrayList<BeanGa.ItemValue> listValue) {
		this.attr = attrDO;
		// tag and num are narrowed to bytes, keeping only their low 8 bits.
		this.tag = (byte)BbgJSONUtil.getInt(jo, "tag", 0);
		this.num = (byte)BbgJSONUtil.getInt(jo, "num", 0);
		this.listValue = listValue;
		
		this.queueChecked = new ArrayDeque<ItemValue>(num);
		for (ItemValue gav : listValue) {
			if (gav.isChecked) {
				// Checked values are queued in list order up to num.
				queueChecked.add(gav);
				if (queueChecked.size() == num) {
					break;
				}
			}
		}
	}

	/**
	 * Looks up the value by id in the attribute's full value list, adds it to listValue or marks
	 * the existing entry, and returns its name. Returns null when the id is not found.
	 * queueChecked is not updated.
	 */
	String addAvAndFindAvNameForAp(long avid, boolean isDef) {
		List<BeanAttr.Value> avs = attr.getValueList();
		for (int i = 0, len = avs.size(); i < len; i++) {
			if (avs.get(i).getId() == avid) {
				addToAvs(avs.get(i),isDef);
				return avs.get(i).getName();
			}
		}
		return null;
	}
	/**
	 * Entries are matched by identity. An existing entry can only be set to checked here, so isDef
	 * false leaves its flag as it was.
	 */
	private void addToAvs(BeanAttr.Value av,boolean isDef) {
		for (int i = 0, len = listValue.size(); i < len; i++) {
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

	
	/**
	 * Takes tag, num and the checked selection from gaPre, matching values by identity of the
	 * underlying attribute value. Checked values of gaPre that are absent from this list are
	 * dropped.
	 */
	void copyParams(BeanGa gaPre) {
		this.tag = gaPre.tag;
		this.num = gaPre.num;
		
		this.queueChecked = new ArrayDeque<ItemValue>(num);
		for (ItemValue avPre : gaPre.queueChecked) {
			for (ItemValue avCur : listValue) {
				if (avPre.av == avCur.av) {
					avCur.isChecked = true;
					queueChecked.add(avCur);
					break;
				}
			}
		}
		
		// When nothing matched and MyUtils.and(tag, 2) holds, the first value is checked instead,
		// which requires a non-empty listValue.
		if (queueChecked.isEmpty() && MyUtils.and(tag, (byte) 2)) {
			listValue.get(0).setChecked(true);
			queueChecked.add(listValue.get(0));
		}
	}
	/**
	 * Sets or clears the given bits: with tag 7, setTag(2, false) leaves 5.
	 */
	void setTag(byte tag,boolean isChecked) {
		if (isChecked) {
			this.tag |= tag;
		} else {
			this.tag &= ~tag;
		}
	}
	
	public Map<String, Object> getJoAttr0() {
		Map<String, Object> jo = new HashMap<String, Object>();
		jo.put("aid", attr.getId());
		jo.put("tag", tag);
		return jo;
	}

	public Map<String, Object> getJoAttrAdd() {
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

	/**
	 * aid is always sent. tag and num are sent only when either differs from gaSource, and the
	 * full value list is sent when it differs by equals, which compares order, value identity and
	 * checked flags.
	 */
	public Map<String, Object> getJoAttrSet(BeanGa gaSource) {
		Map<String, Object> jo = new HashMap<String, Object>();
		jo.put("aid", attr.getId());
		
		if (isAttrChanged(gaSource)) {
			jo.put("tag", tag);
			jo.put("num", num);
		}

		//值列表有变化时，提交全部值
		if (listValue.equals(gaSource.listValue) == false) {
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

	/**
	 * @return the num
	 */
	public byte getNum() {
		return num;
	}

	/**
	 * @param num the num to set
	 */
	void setNum(byte num) {
		// When num drops, the oldest checked values are unchecked until the queue fits: queue
		// [a,b,c] with num 2 unchecks a and keeps [b,c]. The queue is then copied into a new deque
		// sized for num.
		if (this.num != num) {
			this.num = num;
			while (queueChecked.size() > num) {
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
	void addChecked(ItemValue value) {
		// When full, the head (oldest) value is unchecked and removed before the new one is added
		// at the tail. With num 1 the new value replaces the old.
		if (queueChecked.size() == num) {
			queueChecked.poll().setChecked(false);
		}
		value.setChecked(true);
		queueChecked.add(value);
	}
	/**
	 * The value is unchecked before it is removed. Removing it by equals still finds the same
	 * object, because that object compares equal to itself.
	 */
	void removeChecked(ItemValue value) {
		value.setChecked(false);
		queueChecked.remove(value);
	}

	private boolean isAttrChanged(BeanGa target) {
		return !(tag == target.tag && num == target.num);
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof BeanGa) {
			BeanGa target = (BeanGa) o;
			return tag == target.tag
					&& num == target.num
					&& attr == target.attr
					&& listValue.equals(target.listValue);// ArrayList已实现equals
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
			// The fallback keeps only attr, so tag and num start at 0.
			obj = new BeanGa(attr);
		}
		// listValue is copied item by item and queueChecked is rebuilt from the copies. attr stays
		// shared with this object.
		obj.listValue = new ArrayList<ItemValue>(listValue.size());
		for (ItemValue value : listValue) {
			obj.listValue.add(value.clone());
		}
		// queueChecked is null for instances built with the single-argument constructor. Each
		// queued value is found in the original list by identity, and its copy at the same index
		// is queued, so the clone's queue points into the clone's own list.
		if (queueChecked != null) {
			obj.queueChecked = new ArrayDeque<ItemValue>(num);
			for (ItemValue value : queueChecked) {
				for (int i = 0, len = listValue.size(); i < len; i++) {
					if (listValue.get(i) == value) {
						obj.queueChecked.add(obj.listValue.get(i));
						break;
					}
				}
			}
		}
		return obj;
	}
}
