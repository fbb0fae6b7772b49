/*
 * Fixed configuration values for one deployment on UtilBaseInner, with host id 2, payment method
 * shown, and its own address, domain and package prefix.
 */
package com.vellerix.mer.app;

import com.vellerix.mer.R;

public final class UtilsXiyi extends UtilBaseInner {

	@Override
	public boolean showPaymethod() {
		return true;
	}

	@Override
	public long ruleEffectiveDate() {
		return 1772875305452L;
	}

	@Override
	public String getIp() {
		return "http://203.0.113.2:8800";
	}

	@Override
	public String getDomainName() {
		return "http://campus-two.example:8800";
	}

	@Override
	public String getJpushAlias(long sid) {
		// Prefixes the id with 'c', so sid 42 gives "c42", the same letter getPreServer returns.
		return new StringBuilder().append('c').append(sid).toString();
	}

	@Override
	public int getServerName() {
		return R.string.v_xiyi;
	}

	@Override
	public String getApkPre() {
		return "xiyi";
	}

	@Override
	public short getHostId() {
		return 2;
	}

	@Override
	public char getPreServer() {
		return 'c';
	}
}
