/*
 * Describes one certificate type: a byte id, a display name, a summary and a num value, read from
 * JSON or set directly. toString returns the name, so a list of these types shows their names.
 */
package com.seldevan.certificate;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.MyUtils;
import com.vellerix.mer.R;

import org.json.JSONObject;

public final class CertificateTypeDO {
	
	private byte id;
	/** 名称 */
	private String name;
	/** 简介 */
	private String abs;
	private byte num;
	
	CertificateTypeDO(byte id, String name){
		this.name = name;
		this.id = id;
	}

	CertificateTypeDO(JSONObject jo) {
		// Missing id or num keys become 0, and larger ints are cut to a byte.
		id = (byte)BbgJSONUtil.getInt(jo, "id", 0);
		name = BbgJSONUtil.getString(jo, "name");
		abs = BbgJSONUtil.getString(jo, "abs");
		num = (byte)BbgJSONUtil.getInt(jo, "num", 0);
	}
	
	/**
	 * Id stays 0 and the name comes from a string resource. LogicCertificate appends one of these
	 * to each parsed type list.
	 */
	CertificateTypeDO() {
		name =  MyUtils.getString(R.string.certificate_add_type);
	}
	
	final byte getId() { return id; }
	final String getName() { return name; }
	final String getAbs() { return abs; }
	final byte getNum() { return num; }
	
	@Override
	public String toString() { return name; }
}
