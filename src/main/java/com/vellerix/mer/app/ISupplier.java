/*
 * Exposes a supplier's type, category and id.
 */
package com.vellerix.mer.app;

public interface ISupplier {
	
	byte getType();
	int getCata();
	long getId();
}
