/*
 * Activity that lists shop feedback and hosts a switch for turning the feedback function on or
 * off. The list adapter wraps the feedback list held by the shared LogicFeedback instance, so rows
 * survive between visits. Data is fetched one server call at a time, each for the month stored in
 * that shared logic, and the parsed items are handed back to it. Tapping a row opens
 * ActFeedbackDetail by position, and tapping the footer fetches one more batch.
 */
package com.seldevan.feedback;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.MyUtils;
import com.seldevan.common.util.NetBbg;
import com.seldevan.cons.ShopTag2;
import com.vellerix.mer.utils.RsOrderLong;
import com.vellerix.mer.R;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.widget.WdSwitcher;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.duohuo.dhroid.ioc.annotation.InjectView;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ActFeedbackList extends BaseAct {

	@InjectView(id = R.id.fam_ws)
	private WdSwitcher ws;
	
	@InjectView(id = R.id.fam_lv)
	private ListView lvMsg;

	private AdapterFeedback _adaFeedback;

	private LogicFeedback _logic = LogicFeedback.getIns();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback_act_main);
		showMsg();
		
		ws.setOnSwitchListener(new WdSwitcher.OnSwitchListener() {
			
			@Override
			public boolean hasFunctionCur() {
				// The switch shows as on when the shop's tag set contains the feedback tag.
				return ShopBean.getIns().hasTag2(ShopTag2.TAG_FEEDBACK);
			}
			
			@Override
			public void rqSuc() {
				// After the switch request succeeds, the user can confirm a restart through
				// MyUtils.restart or cancel and keep the current session.
				new AlertDialog.Builder(ActFeedbackList.this)
				.setTitle(R.string.dialog_alert).setMessage(R.string.t_restart_for_effect)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						MyUtils.restart(ActFeedbackList.this);
					}
				}).create().show();
			}
			
			@Override
			public int getTag() {
				return 2;
			}
			
			@Override
			public int getFunctionType() {
				return 6;
			}
		});
	}

	protected void showMsg() {
		this._adaFeedback = new AdapterFeedback(ActFeedbackList.this, _logic.getFeedbackList());
		lvMsg.setAdapter(_adaFeedback);
		// The logic keeps the adapter, so code that works on the shared list through the logic can
		// reach the adapter too.
		_logic.bindAdapterFeedback(_adaFeedback);

		TextView tvFooter = new TextView(ActFeedbackList.this);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		tvFooter.setLayoutParams(params);
		tvFooter.setPadding(0, 20, 0, 20);
		tvFooter.setGravity(Gravity.CENTER);
		tvFooter.setText(com.seldevan.common.R.string.loading_more);
		lvMsg.addFooterView(tvFooter);

		lvMsg.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});

		lvMsg.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions at or beyond the adapter count can only be the footer, since it is
				// added after all data rows.
				if (position < _adaFeedback.getCount()) {
					Intent intent = new Intent(ActFeedbackList.this, ActFeedbackDetail.class);
					intent.putExtra(ActFeedbackDetail.INTENT_EXTRA_NAME, position);
					intent.putExtra(ActFeedbackDetail.INTENT_EXTRA_IS_FROM_FEEDBACKlIST, true);
					startActivity(intent);
				} else {
					// A count of 0 makes exactly one request, followed by a refresh and a "load
					// finished" toast.
					rqGetFeedbackList(0);
				}
			}
		});

		// A month of 0 means the shared logic has not been loaded yet, so a reopened screen reuses
		// the existing list without fetching.
		if (_logic.getMonth() == 0) {
			Calendar cld = Calendar.getInstance();
			// Calendar.MONTH is zero-based, so year 2015 with month index 0 gives 15 * 100 + 0 =
			// 1500.
			_logic.setMonth((cld.get(Calendar.YEAR) - 2000) * 100 + cld.get(Calendar.MONTH));
			// Starting at 6 allows up to 7 chained requests, one for each count from 6 down to 0.
			rqGetFeedbackList(6);
		}
	}

	private void rqGetFeedbackList(final int num) {
		NetBbg.getBbgUi(new NetBbg.GetBbg() {

			@Override
			public void response(JSONObject jo) {
				// A failed response stops the chain without refreshing the list.
				if (NetBbg.isSuc(jo)) {
					JSONArray ja = BbgJSONUtil.getJSONArray(jo, "data");
					if (ja != null) {
						final int len = ja.length();
						List<FeedbackDO> rsList = new ArrayList<FeedbackDO>(len);
						for (int i = 0; i < len; i++) {
							RsOrderLong.addByDesc(rsList, FeedbackDO.parseOfItem(BbgJSONUtil.getJSONObjectAt(ja, i)));
						}
						_logic.addNewMonthData(rsList);
					}

					// Chaining ends when the count runs out or the list holds 20 or more items;
					// otherwise the next request reads the month again from the shared logic.
					if (num < 1) {
						_adaFeedback.notifyDataSetChanged();
						toast(com.seldevan.common.R.string.load_finish);
					} else if (_logic.getFeedbackList().size() >= 20) {
						_adaFeedback.notifyDataSetChanged();
					} else {
						rqGetFeedbackList(num - 1);
					}
				}
			}

			@Override
			public StringBuilder urlPathAndData() {
				return new StringBuilder("feedback/getListDpm").append("?fk=").append(ShopBean.getIns().getId()).append("&month=")
						.append(_logic.getMonth());
			}

		});
	}

}
