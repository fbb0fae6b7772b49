/*
 * A list view that, on construction, sets up an adapter over its own message list, registers that
 * adapter with the LogicMsg singleton, and requests all messages for the current shop. A
 * successful response is parsed into MsgNewDO objects, inserted with RsOrderLong.addByDesc into a
 * new list, and stored in LogicMsg. That list is then copied into the local one and shown. Tapping
 * a feedback row opens ActFeedbackDetail with the row position.
 */
package com.seldevan.feedback.msg;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.NetBbg;
import com.vellerix.mer.utils.RsOrderLong;
import com.seldevan.feedback.ActFeedbackDetail;
import com.vellerix.mer.app.ShopBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ViewMsgFeedback extends ListView {

	private List<MsgNewDO> _msgs;
	private AdapterMsg _adaMsg;
	private LogicMsg _logic;

	public ViewMsgFeedback(Context context) {
		super(context);
		// _msgs must exist before initView runs, because the adapter keeps this exact list
		// instance.
		_msgs = new ArrayList<MsgNewDO>();
		_logic = LogicMsg.getIns();
		initView();
		rqGetMsg();
	}

	private void initView() {
		_adaMsg = new AdapterMsg(getContext(), _msgs);
		setAdapter(_adaMsg);
		_logic.bindAdapterMsg(_adaMsg);

		setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				switch (_msgs.get(position).getType()) {
				case MsgNewDO.TYPE_FEEDBACK:
					// The position indexes _msgs, which showMsgAll fills in the same order from
					// LogicMsg's list.
					Intent intentFeedback = new Intent(getContext(),
							ActFeedbackDetail.class);
					// Only the row position is passed, not the message id.
					intentFeedback.putExtra(ActFeedbackDetail.INTENT_EXTRA_NAME, position);
					getContext().startActivity(intentFeedback);
					break;

				default:
					break;
				}
			}
		});
	}

	/**
	 * Clearing and refilling keeps the same list object the adapter holds, so notifyDataSetChanged
	 * picks up the new rows. Assigning a new list to _msgs would leave the adapter on the old one.
	 */
	private void showMsgAll() {
		_msgs.clear();
		_msgs.addAll(_logic.getMsgs());
		_adaMsg.notifyDataSetChanged();
	}

	private void rqGetMsg() {
		NetBbg.getBbgUi(new NetBbg.GetBbg() {

			@Override
			public StringBuilder urlPathAndData() {
				// Builds msg/get_all?type=-1&fk=<shop id>&uid=<shop id>, with the same shop id in
				// both parameters.
				return new StringBuilder("msg/get_all").append("?type=")
						.append(-1).append("&fk=")
						.append(ShopBean.getIns().getId()).append("&uid=")
						.append(ShopBean.getIns().getId());
			}

			@Override
			public void response(JSONObject jo) {
				// A failed response returns early and leaves both the displayed list and LogicMsg
				// unchanged.
				if (!NetBbg.isSuc(jo)) {
					return;
				}

				JSONArray ja = BbgJSONUtil.getJSONArray(jo, "data");
				int len = ja.length();
				// Rows are collected in a new list that replaces the LogicMsg cache as a whole;
				// the displayed list changes only afterwards, in showMsgAll.
				List<MsgNewDO> msgs = new ArrayList<MsgNewDO>(len);
				for (int i = 0; i < len; i++) {
					RsOrderLong.addByDesc(msgs,
							new MsgNewDO(BbgJSONUtil.getJSONObjectAt(ja, i)));
				}
				_logic.setMsgs(msgs);
				showMsgAll();
			}
		});
	}
}
