/*
 * Common contract for category tree nodes: id, child list, selected child and its adapter.
 */
package com.seldevan.ct.store.goods1;

import java.util.List;

public interface ICata {

	/**ICata的ID*/
	Long getId();

	long getIdloc();

	/**
	 * 子分类列表
	 */
	List<BeanCata> getCatas();
	
	void addCataNew(BeanCata cata);
	
	int getCataCheckedPosi();
	BeanCata getCataChecked();

	void setCataCheckedPosi(int posi);
	
	void setAdaC(AdaC adaCLast);

	AdaC getAdapter();
}
