/*
 * Keeps the feedback list and the month cursor for paged loading in a lazily created singleton,
 * and clears both whenever the shop user logs in.
 */
package com.seldevan.feedback;

import com.seldevan.common.util.MainDOBase;
import com.vellerix.mer.app.ShopBean;

import java.util.ArrayList;
import java.util.List;

final class LogicFeedback {
	private List<FeedbackDO> feedbackList;
	private int month;// 请求中的month

	private AdapterFeedback adapterFeedback;

	private static LogicFeedback ins;

	private LogicFeedback() {
		feedbackList = new ArrayList<FeedbackDO>();

		ShopBean.getIns().addLoginWatcher(new MainDOBase.LoginWatcher() {
			@Override
			public void login() {
				month = 0;
				feedbackList.clear();
			}
		});
	}

	List<FeedbackDO> getFeedbackList() {
		return feedbackList;
	}

	void addNewMonthData(List<FeedbackDO> feedbackListNew) {
		feedbackList.addAll(feedbackListNew);

		// The low two digits step down from 11 to 0 and then wrap to 11 under the next lower
		// hundred: 1203 becomes 1202, and 1200 becomes 1111.
		int monthTmp = month % 100;
		if (monthTmp > 0) {
			--month;
		} else {
			month = (month / 100 - 1) * 100 + 11;
		}
	}

	int getMonth() {
		return month;
	}

	void setMonth(int month) {
		this.month = month;
	}

	void bindAdapterFeedback(AdapterFeedback adapterFeedback) {
		this.adapterFeedback = adapterFeedback;
	}

	/**
	 * Does nothing until an adapter has been bound.
	 */
	void notifyMsgDataChanged() {
		if (adapterFeedback != null) {
			adapterFeedback.notifyDataSetChanged();
		}
	}

	public static LogicFeedback getIns() {
		if (ins == null) {
			ins = new LogicFeedback();
		}
		return ins;
	}
}
