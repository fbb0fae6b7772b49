/*
 * Represents one contract: the base's JSON or begin and end fields, plus a bname that also serves
 * as its name.
 */
package com.seldevan.certificate;

import com.seldevan.common.util.BbgJSONUtil;

import org.json.JSONObject;

/** 合同 */
public final class ContractDO extends CertificateDOBase {

	private String bname;
	
	ContractDO(JSONObject jo) {
		super(jo);
		bname = BbgJSONUtil.getString(jo, "bname");
		// A missing end key is read as 0.
		setEnd(BbgJSONUtil.getInt(jo, "end", 0));
	}
	
	ContractDO(String bname, int begin, int end) {
		super(begin, end);
		this.bname = bname;
	}

	public final String getBname() {
		return bname;
	}

	@Override
	String getName() {
		return bname;
	}

}
