/*
 * A dated certificate whose type id and name are read from a CertificateTypeDO, so the type must
 * be non-null before getType or getName is called.
 */
package com.seldevan.certificate;

import org.json.JSONObject;

final public class CertificateDO extends CertificateDOBase {

	private CertificateTypeDO typeDO;

	public CertificateDO(final JSONObject jo,
			final CertificateTypeDO typeDO) {
		super(jo);
		setType(typeDO);
	}

	CertificateDO(final CertificateTypeDO typeDO, final int begin, final int end) {
		super(begin, end);
		setType(typeDO);
	}

	private void setType(final CertificateTypeDO typeDO) {
		this.typeDO = typeDO;
	}

	/**
	 * Swaps the type while keeping the id, picture and dates.
	 */
	final void updateType(final CertificateTypeDO typeDO) {
		setType(typeDO);
	}

	final byte getType() {
		return typeDO.getId();
	}

	@Override
	final String getName() {
		return typeDO.getName();
	}

	final CertificateTypeDO getTypeDO() {
		return typeDO;
	}
}
