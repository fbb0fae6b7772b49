/*
 * Holds one customer feedback item and a summary of its latest reply, built either by parseOfItem
 * from a list entry or by the public constructor from a feedback JSON plus a separate reply JSON
 * text. setDetail later fills the name, phone and message thread. setMsg, updateMsgAfterDelLastMsg
 * and combineFeedback keep the summary fields msg, mtype, respWorker and timeResp in step with
 * that thread.
 */
package com.seldevan.feedback;

import com.seldevan.common.util.BbgJSONUtil;
import com.vellerix.mer.utils.RsOrderLong;
import com.seldevan.cons.MsgType;
import com.vellerix.mer.app.ShopBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//用户反馈
public final class FeedbackDO implements MsgType, RsOrderLong.IdRs {
	static final byte FEEDBACK_TYPE_SUGGEST = 0;// 建议
	static final byte FEEDBACK_TYPE_PRAISE = 1;// 表扬
	static final byte FEEDBACK_TYPE_COMPLAIN = 2;// 抱怨

	private long id;
	private long uid;
	private String name;
	private String tel;
	private byte type;// FEEDBACK_TYPE_
	private String cont;
	private String orgs;
	private String[] pics;

	/**
	 * mtype and msg summarise the latest message: its type and its text.
	 */
	private byte mtype;
	private String msg;
	private byte status;
	private long time;
	private long timeResp;
	private String respWorker;

	private List<FeedbackMsgDO> msgs;

	public static final byte FEEDBACK_STATUS_SAW = 1;// 商家端-已阅读
	public static final byte FEEDBACK_STATUS_SETTLED = 2;// 商家端-处理完毕

	/**
	 * Reads the fields shared by both entry points; "pics" is a comma-separated name list, so
	 * "a.jpg,b.jpg" becomes two entries, and pics stays null when the key is absent.
	 */
	private FeedbackDO(JSONObject jo) {
		uid = BbgJSONUtil.getLong(jo, "uid", 0);

		cont = BbgJSONUtil.getString(jo, "cont");
		orgs = BbgJSONUtil.getString(jo, "orgs");
		String picsTmp = BbgJSONUtil.getString(jo, "pics");
		if (picsTmp != null) {
			pics = picsTmp.split(",");
		}
		type = (byte) BbgJSONUtil.getInt(jo, "type", 0);

		time = BbgJSONUtil.getLong(jo, "time", 0);
	}

	public FeedbackDO(long id, JSONObject jo, String joRespText, long timeResp) {
		this(jo);
		this.id = id;

		// A null reply text leaves the summary empty; malformed text is logged, and fields
		// assigned before the failure keep their values.
		if (joRespText != null) {
			try {
				JSONObject joResp = new JSONObject(joRespText);
				mtype = (byte) BbgJSONUtil.getInt(joResp, "type", 0);
				msg = BbgJSONUtil.getString(joResp, "msg");
				this.timeResp = timeResp;
				respWorker = BbgJSONUtil.getString(joResp, "name");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * List entries carry the reply summary and status inline, while the public constructor takes
	 * them as separate arguments.
	 */
	public static FeedbackDO parseOfItem(JSONObject jo) {
		FeedbackDO ins = new FeedbackDO(jo);
		ins.id = BbgJSONUtil.getLong(jo, "id", 0);
		ins.timeResp = BbgJSONUtil.getLong(jo, "timeResp", 0);
		ins.mtype = (byte) BbgJSONUtil.getInt(jo, "mtype", 0);
		ins.msg = BbgJSONUtil.getString(jo, "msg");
		ins.status = (byte) BbgJSONUtil.getInt(jo, "status", 0);

		return ins;
	}

	public long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getUid() {
		return uid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public String getCont() {
		return cont;
	}

	public void setCont(String cont) {
		this.cont = cont;
	}

	final String getOrgs() {
		return orgs;
	}

	public String[] getPics() {
		return pics;
	}

	public byte getMtype() {
		return mtype;
	}
	
	public String getMsg() {
		return msg;
	}

	final String getRespWorker() {
		return respWorker;
	}

	// 商家回复顾客消息时 调用
	void setMsg(String msg) {
		this.msg = msg;
		respWorker = ShopBean.getIns().getMyName();
		timeResp = System.currentTimeMillis();
	}

	// 商家自己删除了最后一条消息时 调用
	void updateMsgAfterDelLastMsg() {
		// Needs setDetail to have run first, since msgs is only created there. An empty thread
		// resets the summary; otherwise the last message is copied, and respWorker changes only
		// when that message is not from the buyer.
		if (msgs.isEmpty()) {
			msg = null;
			mtype = 0;
			respWorker = null;
		} else {
			FeedbackMsgDO msgDO = msgs.get(msgs.size() - 1);
			msg = msgDO.getMsg();
			mtype = msgDO.getType();
			if (msgDO.getUid() != uid) {
				respWorker = msgDO.getName();
			}
		}
	}

	public byte getType() {
		return type;
	}

	public void setType(byte type) {
		this.type = type;
	}

	public byte getStatus() {
		return status;
	}

	public void setStatus(byte status) {
		this.status = status;
	}

	long getTimeResp() {
		return timeResp;
	}

	public long getTime() {
		return time;
	}

	@Override
	public long id() {
		return id;
	}

	List<FeedbackMsgDO> getMsgs() {
		return msgs;
	}

	void setDetail(JSONObject jo) {
		name = BbgJSONUtil.getString(jo, "name");
		tel = BbgJSONUtil.getString(jo, "tel");

		// The list is rebuilt on each call, replacing any earlier thread.
		JSONArray ja = BbgJSONUtil.getJSONArray(jo, "msgs");
		int len = ja.length();
		List<FeedbackMsgDO> msgs = new ArrayList<FeedbackMsgDO>(len);
		this.msgs = msgs;
		for (int i = 0; i < len; i++) {
			msgs.add(new FeedbackMsgDO(BbgJSONUtil.getJSONObjectAt(ja, i)));
		}
	}

	/**
	 * The thread list is shared with target, not copied, so later changes through either object
	 * affect both; name, tel, status and respWorker are left unchanged.
	 */
	void combineFeedback(FeedbackDO target) {
		msgs = target.msgs;
		time = target.time;
		timeResp = target.timeResp;
		msg = target.msg;
		mtype = target.mtype;
	}
}
