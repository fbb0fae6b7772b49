/*
 * Reports the current server, host, URL and push-alias settings.
 */
package com.vellerix.mer.app;

public interface IUtils {
	
	int getServerName();
	
	String getIpBbg();
	
	boolean isNormal();
	
	boolean isProd();
	
	String getUrlPic();
	
	String getUrlOss();
	
	String getIp();
	
	short getHostId();
	
	String getApkPre();
	
	String getJpushAlias(Long widloc);
}
