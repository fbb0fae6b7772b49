/*
 * A lazily created singleton that holds the last fetched message list and the adapter that
 * displays it, so other code can read the list or trigger a redraw. The cached list is set back to
 * null on each login reported by ShopBean.
 */
package com.seldevan.feedback.msg;

import com.seldevan.common.util.MainDOBase;
import com.vellerix.mer.app.ShopBean;

import java.util.List;

public final class LogicMsg {

	private static LogicMsg ins;

	private List<MsgNewDO> msgs;

	public List<MsgNewDO> getMsgs() {
		return msgs;
	}

	void setMsgs(List<MsgNewDO> msgs) {
		this.msgs = msgs;
	}

	private AdapterMsg adapterMsg;

	void bindAdapterMsg(AdapterMsg lvMsg) {
		adapterMsg = lvMsg;
	}

	/**
	 * bindAdapterMsg must have run before this call; the position argument is not used.
	 */
	public void notifyMsgDataChanged(int posi) {
		adapterMsg.notifyDataSetChanged();
	}

	private LogicMsg() {
		ShopBean.getIns().addLoginWatcher(new MainDOBase.LoginWatcher() {

			// 登录后，清理缓存
			@Override
			public void login() {
				msgs = null;
			}
		});
	}

	public static LogicMsg getIns() {
		if (ins == null) {
			ins = new LogicMsg();
		}
		return ins;
	}
}
