/*
 * Contract for objects whose integer sequence number can be read and replaced.
 */
package com.vellerix.mer.bean;

public interface BaseSn {

	public abstract int getSn();

	public abstract void setSn(int sn);
}
