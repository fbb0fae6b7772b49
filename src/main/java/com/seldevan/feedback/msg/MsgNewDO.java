/*
 * A message record parsed from one JSON object of the message list. Its id is also returned
 * through RsOrderLong.IdRs.
 */
package com.seldevan.feedback.msg;

import com.seldevan.common.util.BbgJSONUtil;
import com.vellerix.mer.utils.RsOrderLong;
import com.seldevan.feedback.FeedbackDO;

import org.json.JSONException;
import org.json.JSONObject;

public final class MsgNewDO implements RsOrderLong.IdRs {
	public static final byte TYPE_FEEDBACK = 0;
	public static final byte MSG_TYPE_WORKER = 127;

	private long id;
	private byte type;
	private FeedbackDO feedbackDO;

	public long getId() {
		return id;
	}

	public byte getType() {
		return type;
	}

	public FeedbackDO getFeedbackDO() {
		return feedbackDO;
	}

	/**
	 * Missing numeric fields default to 0. The "cont" value is read as a string and parsed again
	 * as a JSON object. If that parse throws, the exception is only printed and feedbackDO stays
	 * null.
	 */
	protected MsgNewDO(JSONObject jo) {
		id = BbgJSONUtil.getLong(jo, "id", 0L);
		type = (byte) BbgJSONUtil.getInt(jo, "type", 0);

		long contId = BbgJSONUtil.getLong(jo, "contId", 0L);
		try {
			feedbackDO = new FeedbackDO(contId,
					new JSONObject(BbgJSONUtil.getString(jo, "cont")),
					BbgJSONUtil.getString(jo, "resp"),
					BbgJSONUtil.getLong(jo, "time", 0L));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public long id() {
		return id;
	}
}
