/*
 * Holds a privilege's display value together with string resource ids for its label and unit, as
 * the privilege adapter shows them.
 */
package com.seldevan.mer.shop.vip;

final class BeanVipPrivilege {
	private int resType;
	private String value;
	private int resUnit;

	BeanVipPrivilege(int resType, String value, int resUnit) {
		this.resType = resType;
		this.value = value;
		this.resUnit = resUnit;
	}

	int getResType() {
		return resType;
	}

	String getValue() {
		return value;
	}

	int getResUnit() {
		return resUnit;
	}

}
