/*
 * Declares what a category holder exposes: ids, categories, the checked category and its position,
 * the adapter, and adding a new category.
 */
package com.seldevan.wholesale.goods;

import java.util.List;

public interface ICata
{
	public abstract Long getId();

	public abstract long getIdloc();

	public abstract List<BeanCata> getCatas();

	public abstract BeanCata getCataChecked();
	
	public abstract void setAdaC(AdaC adaC);
	
	public abstract AdaC getAdapter();

	public abstract int getCataCheckedPosi();
	
	public abstract void setCataCheckedPosi(int CataCheckedPosi);
	
	public abstract void addCataNew(BeanCata cataSource);

}
