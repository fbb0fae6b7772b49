package com.seldevan.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.vellerix.mer.R;
import com.vellerix.mer.TestEnv;
import com.vellerix.mer.activity.ActMain;
import com.vellerix.mer.activity.LoginActivity;
import com.vellerix.mer.app.ShopBean;

import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Feedback: a buyer's suggestion shows in the list, and the shop answers it in the detail. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackJobsTest {

	/** A buyer's feedback of this month, as the buyers' side leaves it on the server. */
	private static void buyerWrites(long id, String cont) throws Exception {
		Calendar cld = Calendar.getInstance();
		// the buyers' app, not this one, writes feedback: the record goes straight into the stand-in
		java.lang.reflect.Method coll = stub.server.StubServer.class.getDeclaredMethod("coll", String.class);
		coll.setAccessible(true);
		@SuppressWarnings("unchecked")
		java.util.List<JSONObject> held = (java.util.List<JSONObject>) coll.invoke(null, "feedback");
		held.add(new JSONObject().put("id", id).put("fk", ShopBean.getIns().getId())
				.put("month", (cld.get(Calendar.YEAR) - 2000) * 100 + cld.get(Calendar.MONTH))
				.put("uid", 40001).put("cont", cont).put("type", 0).put("time", System.currentTimeMillis())
				.put("name", "Amy").put("tel", "13900001234"));
	}

	@Test
	public void answerFeedback() throws Exception {
		LoginActivity login = TestEnv.login();
		buyerWrites(9501, "More chilli please");
		ActMain main = TestEnv.openMe(login);
		main.findViewById(R.id.mt3_bt_feedback).performClick();
		ActFeedbackList list = TestEnv.next(main, ActFeedbackList.class);
		ListView lv = (ListView) list.findViewById(R.id.fam_lv);
		TestEnv.waitFor("feedback list", () -> LogicFeedback.getIns().getFeedbackList().size() == 1
				&& ShadowToast.getTextOfLatestToast() != null);
		// the screen has its title and back, and the switch says what it turns on
		assertEquals(list.getString(R.string.feedback_title), text(list.findViewById(R.id.wtb_tv_title)));
		assertTrue(list.findViewById(R.id.wtb_back).isShown());
		TextView label = list.findViewById(R.id.fam_ws).findViewById(R.id.ws_title);
		assertEquals(list.getString(R.string.feedback_ws_name), text(label));
		assertTrue(label.getWidth() > 0 && label.getHeight() < lv.getHeight());
		assertEquals(9501, LogicFeedback.getIns().getFeedbackList().get(0).getId());

		lv.performItemClick(null, 0, 0);
		Intent it = shadowOf(list).getNextStartedActivity();
		assertEquals(ActFeedbackDetail.class.getName(), it.getComponent().getClassName());
		ActFeedbackDetail det = Robolectric.buildActivity(ActFeedbackDetail.class, it).setup().get();
		assertEquals("More chilli please", ((TextView) det.findViewById(R.id.fad_tv_cont)).getText().toString());
		ListView chat = (ListView) det.findViewById(R.id.fad_lv_msg);
		TestEnv.waitFor("detail", () -> chat.getAdapter() != null);
		int before = chat.getAdapter().getCount();

		((EditText) det.findViewById(R.id.fad_et_msg)).setText("Done, thanks!");
		det.findViewById(R.id.fad_tv_send).performClick();
		TestEnv.waitFor("reply sent", () -> chat.getAdapter().getCount() == before + 1);
		assertEquals("", ((EditText) det.findViewById(R.id.fad_et_msg)).getText().toString());
		JSONObject msg = TestEnv.stored("feedback.msg").get(0);
		assertEquals("Done, thanks!", msg.optString("msg"));
		assertEquals(9501, msg.optLong("fk"));
		assertEquals(40001, msg.optLong("buyer"));
		assertEquals("Done, thanks!", ((FeedbackMsgDO) chat.getAdapter().getItem(before)).getMsg());

		// the [Phone call] quick reply is stored as type 32 and the chat shows it as such
		det.findViewById(R.id.fad_tv_tel_use).performClick();
		TestEnv.waitFor("call reply sent", () -> chat.getAdapter().getCount() == before + 2);
		assertEquals(32, TestEnv.stored("feedback.msg").get(1).optInt("type"));
		String tel = det.getString(R.string.msg_tel);
		assertEquals(tel, TestEnv.text(chat.getAdapter().getView(before + 1, null, chat), R.id.ci_tv_msg_right));

		// after a new login the thread opens again with both replies
		ShopBean.getIns().loginOut();
		main = TestEnv.openMe(TestEnv.logIn());
		main.findViewById(R.id.mt3_bt_feedback).performClick();
		list = TestEnv.next(main, ActFeedbackList.class);
		TestEnv.waitFor("feedback list again", () -> LogicFeedback.getIns().getFeedbackList().size() == 1);
		((ListView) list.findViewById(R.id.fam_lv)).performItemClick(null, 0, 0);
		ListView chat2 = (ListView) TestEnv.next(list, ActFeedbackDetail.class).findViewById(R.id.fad_lv_msg);
		TestEnv.waitFor("detail again", () -> chat2.getAdapter() != null);
		assertEquals("Done, thanks!", TestEnv.text(chat2.getAdapter().getView(before, null, chat2), R.id.ci_tv_msg_right));
		assertEquals(tel, TestEnv.text(chat2.getAdapter().getView(before + 1, null, chat2), R.id.ci_tv_msg_right));
	}

	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	/** The list walks back one month a page, from January into December of the year before. */
	@Test
	public void monthStepsBackOverNewYear() {
		LogicFeedback logic = LogicFeedback.getIns();
		logic.setMonth(2601); // February 2026 (months count from 0)
		logic.addNewMonthData(new java.util.ArrayList<FeedbackDO>());
		assertEquals(2600, logic.getMonth());
		logic.addNewMonthData(new java.util.ArrayList<FeedbackDO>());
		assertEquals(2511, logic.getMonth());
	}
}
