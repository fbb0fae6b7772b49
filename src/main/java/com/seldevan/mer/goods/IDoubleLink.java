/*
 * Link that can read and replace a reference to its previous link.
 */
package com.seldevan.mer.goods;

public interface IDoubleLink {
	IDoubleLink getPre();

	void setPre(IDoubleLink lPre);
}
