/*
 * Shows a withdrawal log for one id over a day range chosen in WdQueryDay, with the entry count
 * and a money total. When the range is reported, rqDrawLog first asks WdQueryDay for a cached
 * result. Otherwise it requests the log from the server, stores the parsed list back in WdQueryDay
 * and passes it to showDrawLog, which copies it into the adapter's list.
 */
package com.vellerix.mer.finance;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.NetBbg;
import com.seldevan.common.widget.WdQueryDay;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;

import java.util.ArrayList;
import java.util.List;

import net.duohuo.dhroid.ioc.annotation.InjectView;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ActFinanceDrawLog extends BaseAct {
	/**
	 * Extra key for the value sent as the request's id parameter; it defaults to 0 when missing.
	 */
	final static String INTENT_EXTRA_PPID = "A";

	@InjectView(id = R.id.afdl_wdq)
	private WdQueryDay wdq;
	@InjectView(id = R.id.afdl_tv_no)
	private TextView tvNo;
	@InjectView(id = R.id.afdl_lv)
	private ListView lvDrawLog;
	@InjectView(id = R.id.afdl_v_rs)
	private View vTotal;
	@InjectView(id = R.id.afdl_tv_num)
	private TextView tvNum;
	@InjectView(id = R.id.afdl_tv_money)
	private TextView tvMoney;

	private AdapterFinanceDrawLog adapterDrawLog;
	/**
	 * Backing list held by the adapter. showDrawLog replaces its contents rather than the list, so
	 * the adapter keeps the same reference.
	 */
	private List<BeanItemDrawLog> listDrawLog;

	private long ppid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_finance_draw_log);
		listDrawLog = new ArrayList<BeanItemDrawLog>();
		adapterDrawLog = new AdapterFinanceDrawLog(this, listDrawLog);
		lvDrawLog.setAdapter(adapterDrawLog);

		ppid = getIntent().getLongExtra(INTENT_EXTRA_PPID, 0);

		wdq.setOnQueryListener(new WdQueryDay.OnQueryListener() {
			@Override
			public void query(int begin, int end) {
				rqDrawLog(begin, end);
			}
		});
	}

	@SuppressWarnings("unchecked")
	private void rqDrawLog(int begin, int end) {
		// A non-null cached result for the same range is shown without any request.
		List<BeanItemDrawLog> listDrawLogForShow = (List<BeanItemDrawLog>) wdq.getQueryRs(begin, end);
		if (listDrawLogForShow != null) {
			showDrawLog(listDrawLogForShow);
		} else {
			// Day values become epoch milliseconds. The end adds one day minus 1 ms, so 1,000,000
			// becomes 87,399,999 and the whole end day is included.
			long timeBegin = MyUtils.getCalendar(begin).getTimeInMillis();
			// last millisecond of the end day
			long timeEnd = MyUtils.getCalendar(end).getTimeInMillis() + 86400000 - 1;
			NetBbg.getBbgUi(new StringBuilder("org/getDrawLogFromShop").append("?id=").append(ppid).append("&timeBegin=").append(timeBegin)
					.append("&timeEnd=").append(timeEnd), new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// On failure or a missing data array nothing is cached or shown, so the
					// previous list stays on screen.
					if (NetBbg.isSuc(msg)) {
						JSONArray array = BbgJSONUtil.getJSONArray((JSONObject) msg.obj, "data");
						if (array != null) {
							int len = array.length();
							List<BeanItemDrawLog> listDrawLogNew = new ArrayList<BeanItemDrawLog>(len);
							for (int i = 0; i < len; i++) {
								listDrawLogNew.add(new BeanItemDrawLog(BbgJSONUtil.getJSONObjectAt(array, i)));
							}
							// The list is cached before display, so querying the same range again
							// skips the network.
							wdq.saveQueryRs(listDrawLogNew);
							showDrawLog(listDrawLogNew);
						}
					}
				}
			});
		}
	}

	private void showDrawLog(List<BeanItemDrawLog> listDrawLogForShow) {
		if (!listDrawLogForShow.isEmpty()) {
			// Sums getNum over every item as an int for getMoneyWithLabel. The count shown is the
			// number of items.
			int total = 0;
			for (int i = 0; i < listDrawLogForShow.size(); i++) {
				total += listDrawLogForShow.get(i).getNum();
			}
			tvNo.setVisibility(View.GONE);
			lvDrawLog.setVisibility(View.VISIBLE);
			vTotal.setVisibility(View.VISIBLE);
			listDrawLog.clear();
			listDrawLog.addAll(listDrawLogForShow);
			adapterDrawLog.notifyDataSetChanged();
			tvNum.setText(Integer.toString(listDrawLogForShow.size()));
			tvMoney.setText(MyUtils.getMoneyWithLabel(total));
		} else {
			// An empty result hides the list and totals and shows the empty text. The adapter's
			// list is not cleared.
			tvNo.setVisibility(View.VISIBLE);
			lvDrawLog.setVisibility(View.GONE);
			vTotal.setVisibility(View.GONE);
		}
	}
}
