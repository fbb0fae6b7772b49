/*
 * Gives an id and a child zone list, as BeanZone provides.
 */
package com.seldevan.mer.shop.zone;

import java.util.List;

/**
 * @category 作为Freight的设置对象
 */
public interface IZone {

	Long getId();

	List<BeanZone> getListZone();

}
