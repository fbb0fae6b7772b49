/*
 * Contract for an owner of a BeanCata list that tracks the checked entry by position and holds its
 * adapter.
 */
package com.seldevan.mer.goods;

import java.util.List;

public interface ICata {
	Long getId();

	long getIdloc();

	List<BeanCata> getCatas();

	BeanCata getCataChecked();

	int getCataCheckedPosi();

	void setCataCheckedPosi(int posi);

	void addCataNew(BeanCata cNew);

	void setAdaC(AdaC adaC);

	AdaC getAdapter();
}
