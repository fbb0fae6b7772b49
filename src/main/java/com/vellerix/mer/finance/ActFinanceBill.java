/*
 * Shows the bill entries for a time range, fetched from the server, and opens a detail dialog when
 * an entry is long-pressed. An intent flag picks the mode. Detail mode hides the range selector
 * and loads the range passed in the intent once. Otherwise radio buttons choose today, yesterday,
 * the current period, the previous period or a custom range from the query widget. Each fetched
 * result is saved in wdq under its range and read back before any request, and showBillList
 * refills listBill, the list the adapter displays.
 */
package com.vellerix.mer.finance;

import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.widget.WdTopBar;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.utils.MyProperUtil;
import com.vellerix.mer.widget.WdQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;

import org.json.JSONArray;

/**
 * 
 * @Description:流水详情
 * 
 */
public final class ActFinanceBill extends BaseAct {

	/**
	 * Intent extra keys read in onCreate and initView; the starting activity must use the same
	 * keys.
	 */
	static final String INTENT_EXTRA_PID = "A";
	static final String INTENT_EXTRA_TIME_END = "B";
	static final String INTENT_EXTRA_TIME_BEGIN = "C";
	static final String INTENT_EXTRA_IS_DETAIL = "D";
	@InjectView(id = R.id.afb_wtb)
	private WdTopBar wtb;
	@InjectView(id = R.id.afi_rg)
	private View rg;
	@InjectView(id = R.id.afi_rb_today)
	private RadioButton rbToday;
	@InjectView(id = R.id.afi_rb_yest)
	private RadioButton rbYest;
	@InjectView(id = R.id.afi_rb_period_cur)
	private RadioButton rbPeriodCur;
	@InjectView(id = R.id.afi_rb_period_pre)
	private RadioButton rbPeriodPre;
	@InjectView(id = R.id.afi_rb_custom)
	private RadioButton rbCustom;
	@InjectView(id = R.id.afi_wdq)
	private WdQuery wdq;
	@InjectView(id = R.id.afb_tv_alert)
	private TextView tvNoAlert;
	@InjectView(id = R.id.afb_lv)
	private ListView lvBill;

	/**
	 * timeBegin and timeEnd come from the intent and default to 0; timeEnd serves both as the
	 * start of the current period and as the end of the previous one. now is taken once in
	 * initView, so "today" and "current period" end at the moment the screen opened, not when the
	 * button is tapped.
	 */
	private long timeBegin, timeEnd, now;
	private List<BeanItemBill> listBill;
	private AdapterBill adapterBill;
	private ShopBean mShop = ShopBean.getIns();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_finance_bill);
		timeBegin = getIntent().getLongExtra(INTENT_EXTRA_TIME_BEGIN, 0);
		timeEnd = getIntent().getLongExtra(INTENT_EXTRA_TIME_END, 0);
		initView();
	}

	private void initView() {
		listBill = new ArrayList<BeanItemBill>();
		adapterBill = new AdapterBill(this, listBill);
		lvBill.setAdapter(adapterBill);
		lvBill.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes listBill, which holds the same rows the adapter shows.
				showDialogDetail(listBill.get(position));
				return true;
			}
		});
		if (getIntent().getBooleanExtra(INTENT_EXTRA_IS_DETAIL, false)) {
			rg.setVisibility(View.GONE);
			rqGetBillList(timeBegin, timeEnd);
		} else {
			now = System.currentTimeMillis();
			wdq.setOnQueryListener(new WdQuery.OnQueryListener() {
				@Override
				public void query(long timeBegin, long timeEnd) {
					// A non-null current result from wdq is shown directly; only a null one
					// triggers a request for the chosen range.
					Object listBillForShow = wdq.getQueryRsCur();
					if (listBillForShow == null) {
						rqGetBillList(timeBegin, timeEnd);
					} else {
						showBillList((List<BeanItemBill>) listBillForShow);
					}
				}
			});
			rbToday.setOnCheckedChangeListener(_onCheckedChangeListener);
			rbYest.setOnCheckedChangeListener(_onCheckedChangeListener);
			rbPeriodCur.setOnCheckedChangeListener(_onCheckedChangeListener);
			// Without an end time in the intent there is no previous period, so its button is
			// hidden and gets no listener.
			if (timeEnd == 0) {
				rbPeriodPre.setVisibility(View.GONE);
			} else {
				rbPeriodPre.setOnCheckedChangeListener(_onCheckedChangeListener);
			}
			rbCustom.setOnCheckedChangeListener(_onCheckedChangeListener);
		}
	}

	private void showBillList(List<BeanItemBill> listBillForShow) {
		// On an empty result only the visibility changes: listBill keeps its previous rows behind
		// the hidden list.
		if (listBillForShow.isEmpty()) {
			tvNoAlert.setVisibility(View.VISIBLE);
			lvBill.setVisibility(View.GONE);
		} else {
			tvNoAlert.setVisibility(View.GONE);
			lvBill.setVisibility(View.VISIBLE);
			// listBill is the list handed to the adapter in initView, so it is refilled in place
			// rather than replaced.
			listBill.clear();
			listBill.addAll(listBillForShow);
			adapterBill.notifyDataSetChanged();
		}
	}

	private void rqGetBillList(final long timeBegin, final long timeEnd) {
		// Checks wdq for a result saved under exactly this begin and end before going to the
		// network.
		List<BeanItemBill> listBillForShow = (List<BeanItemBill>) wdq.getQueryRs(timeBegin, timeEnd);
		if (listBillForShow != null) {
			showBillList(listBillForShow);
		} else {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("pid", getIntent().getLongExtra(INTENT_EXTRA_PID, 0));
			map.put("timeBegin", timeBegin);
			map.put("timeEnd", timeEnd);
			// Detail lines are requested unless the shop is a stall.
			map.put("needDetail", !mShop.isStall());
			String url = MyProperUtil.getUrl(this, "get_bill_list");
			DhNet dhNet = new DhNet(url, map);
			dhNet.doGetInDialog(new NetTask(this) {
				@Override
				public void doInUI(Response response, Integer transfer) {
					// Only a response with ok equal to 1 is used; any other response shows nothing
					// and saves nothing.
					if (BbgJSONUtil.getInt(response.jSON(), "ok", 0) == 1) {
						JSONArray ja = BbgJSONUtil.getJSONArray(response.jSON(), "data");
						List<BeanItemBill> listBillForShow = new ArrayList<BeanItemBill>();
						// Walks the array from the end, so the list is reversed: server entries a,
						// b, c become c, b, a.
						for (int i = ja.length() - 1; i >= 0; i--) {
							listBillForShow.add(new BeanItemBill(BbgJSONUtil.getJSONObjectAt(ja, i)));
						}
						// Saved under the requested range before display, so choosing the same
						// range again is served from wdq without a request.
						wdq.saveQueryRs(timeBegin, timeEnd, listBillForShow);
						showBillList(listBillForShow);
					}
				}
			});
		}
	}

	private void showDialogDetail(BeanItemBill itemBill) {
		// Entries without a detail list only show a toast.
		if (itemBill.getListDetail() == null) {
			toast(R.string.afb_t_no_detail);
		} else {
			new AlertDialog.Builder(this).setTitle(R.string.afb_dt_detail)
					.setAdapter(new AdapterBill(this, itemBill.getListDetail()), null)
					.setPositiveButton(R.string.confirm, null).create().show();
		}
	}

	private CompoundButton.OnCheckedChangeListener _onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Each checked change also fires for the button being unchecked; only the newly
			// checked one is handled.
			if (isChecked) {
				if (buttonView.getId() == R.id.afi_rb_custom) {
					wdq.setVisibility(View.VISIBLE);
					// A custom range that was queried before shows its current result; otherwise
					// the list is emptied until a query runs.
					if (wdq.isQueried()) {
						showBillList((List<BeanItemBill>) wdq.getQueryRsCur());
					} else {
						listBill.clear();
						adapterBill.notifyDataSetChanged();
					}
				} else {
					wdq.setVisibility(View.GONE);
					switch (buttonView.getId()) {
					case R.id.afi_rb_today:
						// Today runs from the start of today up to the time fixed in now.
						rqGetBillList(MyUtils.getTodayBegin(), now);
						break;
					case R.id.afi_rb_yest:
						// Yesterday ends 1 ms before today begins; with today starting at T, the
						// range is T - 86400000 to T - 1.
						long today = MyUtils.getTodayBegin();
						// one day in milliseconds
						rqGetBillList(today - 86400000L, today - 1);
						break;
					case R.id.afi_rb_period_cur:
						// The current period starts where the previous one (timeEnd from the
						// intent) ended and runs up to now.
						rqGetBillList(timeEnd, now);
						break;
					case R.id.afi_rb_period_pre:
						rqGetBillList(timeBegin, timeEnd);
						break;
					}
				}
			}
		}
	};

	@Override
	protected void toast(int resId) {
		// Shows the string resource as a short toast.
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void log(String error) {
		// Logs at info level under this activity's tag.
		Log.i("ActFinanceBill", error);
	}
}
