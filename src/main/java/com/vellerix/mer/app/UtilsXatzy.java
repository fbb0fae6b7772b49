/*
 * Fixed configuration values for one deployment on UtilBaseInner, with host id 4, payment method
 * hidden, and its own address, domain and package prefix.
 */
package com.vellerix.mer.app;

import com.vellerix.mer.R;

public final class UtilsXatzy extends UtilBaseInner {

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
		return "http://203.0.113.4:8093";
	}

	@Override
	public String getDomainName() {
		return "http://campus-four.example:8093";
	}

	@Override
	public String getJpushAlias(long sid) {
		// Uses the two-letter prefix "em", so sid 42 gives "em42", unlike the single letter 'e'
		// from getPreServer.
		return new StringBuilder().append("em").append(sid).toString();
	}

	@Override
	public int getServerName() {
		return R.string.v_xatzy;
	}

	@Override
	public String getApkPre() {
		return "xatzy";
	}

	@Override
	public short getHostId() {
		return 4;
	}

	@Override
	public char getPreServer() {
		return 'e';
	}
}
