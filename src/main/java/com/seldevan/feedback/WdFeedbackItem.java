/*
 * A compound row view that inflates its own layout and fills it from one feedback record:
 * organisation, content, a type label with a matching background, the submit time, and a reply
 * block whenever a reply message exists. The constructor looks up the child views and loads the
 * three type backgrounds and two colours once. Because of that, setFeedback only assigns text,
 * visibility and colours on each bind. Both timestamps go through showTimeMsg, which picks a
 * display format by how far the time lies before the start of today.
 */
package com.seldevan.feedback;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seldevan.common.util.MyUtils;
import com.vellerix.mer.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class WdFeedbackItem extends LinearLayout {

	private TextView tvType;
	private TextView tvOrgs;
	/**
	 * 反馈内容条目cont
	 */
	private TextView tvCont;
	/**
	 * 反馈回应resp item
	 */
	private TextView tvResp;
	/**
	 * 反馈time item
	 */
	private TextView tvTime;
	/**
	 * 反馈回应人respor
	 */
	private TextView tvRespor;
	/**
	 * 反馈回应时间
	 */
	private TextView tvTimeResp;
	private View vResp;

	/**
	 * Backgrounds for the type label, one for each feedback type that setFeedback handles. They
	 * are loaded once and shared by every bind of this row.
	 */
	private Drawable _bgTypeSuggest;
	private Drawable _bgTypePraise;
	private Drawable _bgTypeComplain;

	/**
	 * Text colours for the responder and reply time: _cApp when a worker name is present, _cRed
	 * when the buyer string is shown instead.
	 */
	private int _cApp;
	private int _cRed;

	/**
	 * Context.getDrawable(int) exists only from API 21, so the drawables are loaded through
	 * Resources, which works on every API level.
	 */
	@SuppressLint("NewApi")
	public WdFeedbackItem(Context context, AttributeSet attrs) {
		super(context, attrs);

		// With attachToRoot set to true, the layout's views become children of this view and the
		// returned v is this view, so the lookups below search inside it.
		View v = LayoutInflater.from(context).inflate(
				R.layout.feedback_wg_item, this, true);
		tvType = (TextView) v.findViewById(R.id.fi_tv_type);
		tvOrgs = (TextView) v.findViewById(R.id.fi_tv_orgs);
		tvCont = (TextView) v.findViewById(R.id.fi_tv_cont);
		tvResp = (TextView) v.findViewById(R.id.fi_tv_resp);
		tvTime = (TextView) v.findViewById(R.id.fi_tv_time);

		tvRespor = (TextView) v.findViewById(R.id.fi_tv_respor);
		tvTimeResp = (TextView) v.findViewById(R.id.fi_tv_time_resp);

		vResp = v.findViewById(R.id.fi_v_resp);

		_bgTypeSuggest = context.getResources().getDrawable(
				com.seldevan.common.R.drawable.bt_app);
		_bgTypePraise = context.getResources().getDrawable(R.drawable.bt_green_wx);
		_bgTypeComplain = context.getResources().getDrawable(R.drawable.bt_red);

		_cApp = context.getResources().getColor(R.color.app_style);
		_cRed = context.getResources().getColor(R.color.red_dark);
	}

	public void setFeedback(final FeedbackDO feedbackDO) {
		tvOrgs.setText(feedbackDO.getOrgs());
		tvCont.setText(feedbackDO.getCont());
		
		// Visibility is set in both branches because the adapter reuses rows, and a previous bind
		// may have left the reply views visible.
		if(feedbackDO.getMsg() == null){
			vResp.setVisibility(GONE);
			tvResp.setVisibility(GONE);
		}else{
			vResp.setVisibility(VISIBLE);
			tvResp.setVisibility(VISIBLE);
			// An mtype of 0 shows the message text itself; any other value shows the fixed picture
			// placeholder string.
			tvResp.setText(feedbackDO.getMtype() == 0 ? feedbackDO.getMsg() : getResources().getString(R.string.msg_pic));
			
			// Text and both colours are set in each branch, so a reused row never keeps the
			// previous record's responder colour.
			if(feedbackDO.getRespWorker() != null){
				tvRespor.setText(feedbackDO.getRespWorker());
				tvRespor.setTextColor(_cApp);
				tvTimeResp.setTextColor(_cApp);
			}else{
				tvRespor.setText(R.string.feedback_buyer);
				tvRespor.setTextColor(_cRed);
				tvTimeResp.setTextColor(_cRed);
			}
			showTimeMsg(tvTimeResp, feedbackDO.getTimeResp());
		}
		
		// A type value outside the three constants leaves the label's earlier text and background
		// as they were.
		switch (feedbackDO.getType()) {
		case FeedbackDO.FEEDBACK_TYPE_PRAISE:
			tvType.setText(R.string.praise);
			tvType.setBackground(_bgTypePraise);
			break;
		case FeedbackDO.FEEDBACK_TYPE_SUGGEST:
			tvType.setText(R.string.suggest);
			tvType.setBackground(_bgTypeSuggest);
			break;
		case FeedbackDO.FEEDBACK_TYPE_COMPLAIN:
			tvType.setText(R.string.complain);
			tvType.setBackground(_bgTypeComplain);
			break;

		default:
			break;
		}

		showTimeMsg(tvTime, feedbackDO.getTime());
	}

	/**
	 * Measures time against local midnight today (timeRefer). Today shows HH:mm, the previous 24
	 * hours show the yesterday string, and the five days before that show a weekday name. Older
	 * times in this calendar year show month and day; anything earlier also shows the year.
	 * Example: if it is now Thursday and time is Monday 10:00, time is about 2.6 days before
	 * timeRefer. That falls past the yesterday window but inside the six-day one, so DAY_OF_WEEK 2
	 * gives the monday string.
	 */
	private void showTimeMsg(TextView tvTime, long time) {
		Calendar cldFd = Calendar.getInstance();
		cldFd.setTimeInMillis(time);

		Calendar cld = Calendar.getInstance();
		cld.set(Calendar.HOUR_OF_DAY, 0);
		cld.set(Calendar.MINUTE, 0);
		cld.set(Calendar.SECOND, 0);
		cld.set(Calendar.MILLISECOND, 0);
		long timeRefer = cld.getTimeInMillis();

		if (time >= timeRefer) {// 今天，展示 9：27
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
			tvTime.setText(sdf.format(new Date(time)));
		} else if (time >= timeRefer - 86400000) {// 昨天
			tvTime.setText(R.string.yest);
		} else if (time >= timeRefer - 86400000 * 6) {// 最近几天，展示星期
			// Calendar numbers DAY_OF_WEEK from 1 for Sunday to 7 for Saturday.
			switch (cldFd.get(Calendar.DAY_OF_WEEK)) {
			case 1:
				tvTime.setText(R.string.sunday);
				break;
			case 2:
				tvTime.setText(R.string.monday);
				break;
			case 3:
				tvTime.setText(R.string.tuesday);
				break;
			case 4:
				tvTime.setText(R.string.wednesday);
				break;
			case 5:
				tvTime.setText(R.string.thursday);
				break;
			case 6:
				tvTime.setText(R.string.friday);
				break;
			case 7:
				tvTime.setText(R.string.saturday);
				break;
			default:
				break;
			}
		} else if (cldFd.get(Calendar.YEAR) == cld.get(Calendar.YEAR)) {// 今年
			// MONTH is zero-based, hence the +1. The leading operands are both int, so they add
			// before any string joins: MONTH 2 with day 5 gives "3", the month string, "5", the
			// day string.
			tvTime.setText(cldFd.get(Calendar.MONTH) + 1
					+ MyUtils.getString(R.string.month)
					+ cldFd.get(Calendar.DAY_OF_MONTH)
					+ MyUtils.getString(R.string.day));
		} else {
			// Here the parentheses are required because the expression is already a string after
			// the year. Without them, MONTH 2 would be appended as "21" instead of 3.
			tvTime.setText(cldFd.get(Calendar.YEAR)
					+ MyUtils.getString(R.string.year)
					+ (cldFd.get(Calendar.MONTH) + 1)
					+ MyUtils.getString(R.string.month)
					+ cldFd.get(Calendar.DAY_OF_MONTH)
					+ MyUtils.getString(R.string.day));
		}
	}
}
