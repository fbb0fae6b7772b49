/*
 * Fixed configuration values for one deployment on UtilBaseInner, with host id 3, payment method
 * hidden, and its own address, domain and package prefix.
 */
package com.vellerix.mer.app;

import com.vellerix.mer.R;

public final class UtilsScy extends UtilBaseInner {

	@Override
	public boolean showPaymethod() {
		return false;
	}

	@Override
	public long ruleEffectiveDate() {
		return 1772875305452L;
	}

	@Override
	public String getIp() {
		return "http://203.0.113.3:8081";
	}

	@Override
	public String getDomainName() {
		return "http://campus-three.example:8081";
	}

	@Override
	public String getJpushAlias(long sid) {
		// Prefixes the id with 'd', so sid 42 gives "d42", the same letter getPreServer returns.
		return new StringBuilder().append('d').append(sid).toString();
	}

	@Override
	public int getServerName() {
		return R.string.v_scy;
	}

	@Override
	public String getApkPre() {
		return "scy";
	}

	@Override
	public short getHostId() {
		return 3;
	}

	@Override
	public char getPreServer() {
		return 'd';
	}
}
