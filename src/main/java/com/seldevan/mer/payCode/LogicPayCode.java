/*
 * Holds a single shared instance that caches a list of QR code pay records for the payCode
 * package. The constructor registers a login watcher that drops the cached list on every login, so
 * a fresh list must be loaded afterwards.
 */
package com.seldevan.mer.payCode;

import com.seldevan.common.util.MainDOBase;
import com.vellerix.mer.app.ShopBean;

import java.util.List;

final class LogicPayCode {
	private static LogicPayCode ins;
	private List<QrcodePayDO> qrcodes;

	final List<QrcodePayDO> getQrcodes() {
		return qrcodes;
	}

	final void setQrcodes(List<QrcodePayDO> qrcodes) {
		this.qrcodes = qrcodes;
	}

	private LogicPayCode() {
		ShopBean.getIns().addLoginWatcher(new MainDOBase.LoginWatcher() {
			@Override
			public void login() {
				qrcodes = null;
			}
		});
	}

	/**
	 * Lazily creates the instance on first call with no locking, so the login watcher is
	 * registered exactly once per process.
	 */
	static LogicPayCode getIns() {
		if (ins == null) {
			ins = new LogicPayCode();
		}
		return ins;
	}
}
