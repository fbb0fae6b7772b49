/*
 * Contract for any object that can report a name as a String.
 */
package com.vellerix.mer.bean;

public interface BaseName {

	public abstract String getName();

}
