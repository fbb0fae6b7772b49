/*
 * Fixed configuration values for a local, non-production build, overriding BbgConfig so that one
 * server base address also serves as domain, file root and package server.
 */
package com.vellerix.mer.app;

import com.vellerix.mer.R;

public class UtilsLocal extends BbgConfig {
	/**
	 * Built from getIp() plus "/f/" when the instance is created, so getUrlOss and getApkServer
	 * return the same string and both follow any change to getIp.
	 */
	private final String	urlOss	= new StringBuilder(getIp()).append("/f/").toString();

	@Override
	public long ruleEffectiveDate() {
		return 1772875305452L;
	}

	@Override
	public boolean isProd() {
		return false;
	}

	@Override
	public boolean isNormal() {
		return false;
	}

	@Override
	public boolean showPaymethod() {
		return true;
	}

	@Override
	public String getIp() {
		return "http://192.168.31.106:8080";
	}

	@Override
	public String getDomainName() {
		return getIp();
	}

	@Override
	public String getUrlOss() {
		return urlOss;
	}

	@Override
	public String getApkServer() {
		return urlOss;
	}

	@Override
	public String getApkPre() {
		return "test";
	}

	@Override
	public String getJpushAlias(long sid) {
		return new StringBuilder().append('a').append(sid).toString();
	}

	@Override
	public int getServerName() {
		return R.string.v_local;
	}

	@Override
	public short getHostId() {
		return -1;
	}

	@Override
	public char getPreServer() {
		return 'z';
	}

}
