/*
 * Holds one cart attribute of a goods, with its values and which of them are checked, and is built
 * inside the package by BeanCartComp. Two attributes are equal when they have the same tag, name
 * and values, in the same order and with the same checked state. The hash uses the tag alone,
 * which stays consistent because equal objects share a tag. clone copies the value array deeply,
 * and each cloned value goes back to its default checked state, so a clone starts from the goods'
 * defaults rather than from the current choice.
 */
package com.seldevan.mer.buy;

import java.util.Arrays;

/**
 * 购物车属性类(一个购物车分类中,包含多个属性,该类就是描述一个属性所包含的数据)
 * <br>
 * 该类无法直接new,也不应随意访问构造方法
 * <br>
 * 购物车品类信息,都必须通过购物车品类提供的方法获取
 */
public final class BeanBuyGa implements Cloneable {
	/**
	 * 购物车品类属性id
	 */
	private long id;
	private String name;

	/**
	 * 此属性参与打包类型
	 */
	private int tag;

	private byte num;

	/**
	 * 此属性是否是可凑单的
	 */
	private boolean cookTogether;

	/**
	 * 此属性所对应的属性值数组
	 */
	private ItemValue[] avs;
	
	//无参的私有构造,防止外部调用,避免new该类
	private BeanBuyGa(){}
	
	/**
	 * This is the only constructor open to the package; the private no-argument one serves only
	 * the clone fallback.
	 */
	BeanBuyGa(long id){
		this.id = id;
	}

	/**
	 * @return 此属性的名称
	 */
	public String getName() {
		return name;
	}
	void setName(String name){
		this.name = name;
	}

	/**
	 * @return the 此属性参与打包类型
	 */
	public int getTag() {
		return tag;
	}
	void setTag(int tag){
		this.tag = tag;
	}

	/**
	 * @return the 此属性可选中属性值的最大个数
	 */
	public byte getNum() {
		return num;
	}
	void setNum(byte num){
		this.num = num;
	}

	/**
	 * @return 此属性是否支持凑单
	 */
	public boolean isCookTogether() {
		return cookTogether;
	}

	public ItemValue[] getAvs() {
		return avs;
	}
	void setAvs(ItemValue[] avs) {
		this.avs = avs;
	}
	
	/**
	 * Appends the name of each checked value followed by split, e.g. a checked "Large" with " "
	 * gives "Large ". avs must be set before this is called.
	 */
	void appenValueChecked(StringBuilder sbAttr, String split){
		for (int i = 0; i < avs.length; i++){
			if (avs[i].isChecked())
				sbAttr.append(avs[i].name).append(split);
		}
	}

	@Override
	public int hashCode() {
		return this.tag;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof BeanBuyGa) {
			BeanBuyGa target = (BeanBuyGa) o;
			// Arrays.equals compares the values pairwise through ItemValue.equals, so their order
			// matters.
			return this.tag == target.tag &&
					this.name.equals(target.name) &&
					Arrays.equals(this.avs, target.avs);
		}

		return false;
	}
	
	@Override
	public BeanBuyGa clone(){
		BeanBuyGa obj;
		try {
			// super.clone copies every field shallowly, including id and num; the lines below then
			// replace the shared value array.
			obj = (BeanBuyGa) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			obj = new BeanBuyGa();
		}
		
		if (this.avs != null){
			obj.avs = new ItemValue[this.avs.length];
			for (int i = 0; i < this.avs.length; i++){
				// Each element is cloned, so changing a checked flag on the copy leaves the
				// original untouched.
				obj.avs[i] = this.avs[i].clone();
			}
		}
		
		obj.cookTogether = this.cookTogether;
		obj.name = this.name;
		obj.tag = this.tag;
		return obj;
	}

	/**
	 * 购物车品类属性值封装类
	 */
	public class ItemValue implements Cloneable {
		/**
		 * 购物车属性值id
		 */
		private long id;

		private String name;

		/**
		 * 此属性值是否选中
		 */
		private boolean checked;
		
		//默认是否选中
		private boolean def;
		
		private ItemValue(){}
		
		/**
		 * The starting checked state is also saved as def, which clone restores.
		 */
		ItemValue(long id, String name, boolean checked){
			this.id = id;
			this.name = name;
			this.checked = checked;
			this.def = checked;
		}

		/**
		 * @return the 此属性值的id
		 */
		public long getId() {
			return id;
		}

		/**
		 * @return the 此属性值的名称
		 */
		public String getName() {
			return name;
		}

		/**
		 * @return true:选中,false:未选中
		 */
		public boolean isChecked() {
			return checked;
		}

		public void setChecked(boolean checked){
			this.checked = checked;
		}

		@Override
		public int hashCode() {
			return (int) this.id;
		}

		@Override
		public boolean equals(Object o) {
			if (o instanceof ItemValue) {
				ItemValue target = (ItemValue) o;

				// Two values match only when they have the same id and the same checked state.
				return this.id == target.id && this.checked == target.checked;
			}

			return false;
		}
		
		@Override
		protected ItemValue clone(){
			ItemValue obj;
			try {
				obj = (ItemValue) super.clone();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
				obj = new ItemValue();
				obj.name = this.name;
				obj.id = this.id;
				obj.def = this.def;
			}
			// Both paths end here, so a cloned value is always at its default selection, not its
			// current one.
			obj.checked = def;
			return obj;
		}
	}
}
