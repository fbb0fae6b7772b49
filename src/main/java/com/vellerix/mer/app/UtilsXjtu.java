/*
 * Fixed configuration values for one deployment on UtilBaseInner, with host id 1, payment method
 * hidden, and its own address, domain and package prefix.
 */
package com.vellerix.mer.app;

import com.vellerix.mer.R;

public final class UtilsXjtu extends UtilBaseInner {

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
		// No port is given here or in getDomainName, so HTTP's default port 80 applies.
		return "http://203.0.113.1";
	}

	@Override
	public String getDomainName() {
		return "http://campus-one.example";
	}

	@Override
	public String getJpushAlias(long sid) {
		return new StringBuilder().append('b').append(sid).toString();
	}

	@Override
	public int getServerName() {
		return R.string.v_xjtu;
	}

	@Override
	public String getApkPre() {
		return "xjtu";
	}

	@Override
	public short getHostId() {
		return 1;
	}

	@Override
	public char getPreServer() {
		return 'b';
	}
}
