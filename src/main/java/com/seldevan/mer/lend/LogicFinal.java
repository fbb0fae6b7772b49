/*
 * Drives the finished-order list month by month through a shared instance that holds the ListView,
 * a newest-first list of BeanMonth and the AdapterDay over that list. bindView must run first; it
 * seeds the list with the current month. AdapterDay's buttons call rqGetAll, refresh or
 * showDialogDayCheck. Each successful request stores the month's orders sorted by descending id
 * and, unless it is a refresh, adds the month before it just below, so the list grows downward.
 * The URL prefix carries the shop id and is rebuilt on every login.
 */
package com.seldevan.mer.lend;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.Toast;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.MainDOBase;
import com.seldevan.common.util.NetBbg;
import com.vellerix.mer.R;
import com.vellerix.mer.app.ShopBean;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/***************
 * 
 * 日期订单表
 * 
 ***************/
final class LogicFinal {
	private ListView _lv;
	private static LogicFinal _insFinish;

	/** 当前商家的 url 前段 **/
	private String _urlPre;

	/*********************************************
	 * 
	 * get instance and init
	 * 
	 ********************************************/
	private LogicFinal() {
		// The instance outlives logins, so this watcher rebuilds _urlPre with the new shop id each
		// time someone logs in.
		ShopBean.getIns().addLoginWatcher(new MainDOBase.LoginWatcher() {
			@Override
			public void login() {
				initUrl();
			}
		});
		initUrl();

	}

	static LogicFinal getInsFinish() {
		// Created on first use and then reused; the state set by the last bindView stays until the
		// next one.
		if (_insFinish == null) {
			_insFinish = new LogicFinal();
		}
		return _insFinish;
	}

	/*********************************************
	 * 
	 * 绑定视图
	 * 
	 ********************************************/
	protected void bindView(ListView lv) {
		_lv = lv;

		// Context, list and adapter are set only here, so the click methods below depend on
		// bindView having run.
		_context = _lv.getContext();

		// 1. 初始化list， 后面的添加工作全部在adapter
		_listDay = new ArrayList<BeanMonth>();
		// 1.1 默认添加当月
		Calendar cld = Calendar.getInstance();
		_listDay.add(new BeanMonth(cld.get(Calendar.YEAR), cld.get(Calendar.MONTH)));
		// 2. adapter 类
		_adapter = new AdapterDay(_context, this, _listDay);
		lv.setAdapter(_adapter);
	}
	/****************** end 绑定视图 ***************/

	/*********************************************
	 * 
	 * 点击事件
	 * 
	 ********************************************/
	private Context _context;
	private AdapterDay _adapter;
	private List<BeanMonth> _listDay;

	/** 某一个月的指定日期查询按钮 **/
	void showDialogDayCheck(final BeanMonth monthClicked, final int posi) {
		Calendar cld = Calendar.getInstance();
		// The day is set to 1 first so the picker starts inside the clicked month; with today's
		// day kept, a day such as 31 in a 30-day month would roll into the next month.
		cld.set(Calendar.DAY_OF_MONTH, 1);
		cld.set(Calendar.YEAR, monthClicked.getYear());
		cld.set(Calendar.MONTH, monthClicked.getMonth());

		new DatePickerDialog(_context, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// compare gives 0 for the same month, 1 when the picked month is earlier than the
				// clicked one, and -1 when it is later.
				int compare = monthClicked.compare(year, monthOfYear);

				if (compare == 0) {
					rqGetAll(monthClicked, posi);
					return;
				}

				List<BeanMonth> listMonth = _listDay;
				int i;
				if (compare > 0) { // year-monthOfYear 比 monthClicked 早
					// 从后向前，找到合适的插入位置
					for (i = listMonth.size() - 1; i > posi; i--) {
						// The list runs newest first, so earlier months sit at higher indexes.
						// Scanning from the oldest end back toward posi, the first entry the
						// picked month is not later than decides the result. For example, with
						// rows 0, 1 and 2 and a picked month between rows 1 and 2: row 2 gives -1,
						// row 1 gives 1, so the month is inserted at index 2.
						BeanMonth month = listMonth.get(i);
						switch (month.compare(year, monthOfYear)) {
						case 0: // 该月已在列表中
							rqGetAll(month, i);
							return;
						case 1:
							addOtherMonth(new BeanMonth(year, monthOfYear), i + 1);
							return;
						}
					}

					// Every entry below posi is older than the picked month, so it goes directly
					// below the clicked row.
					if (i == posi) { // 列表中没有比所选月份更早的月份，插入到所点击月份之后
						addOtherMonth(new BeanMonth(year, monthOfYear), i + 1);
						return;
					}

				} else { // year-monthOfYear 比 monthClicked 晚
					// 从所点击月份向前遍历
					for (i = posi - 1; i > -1; i--) {
						// Entries above posi are newer. Walking upward, the first entry the picked
						// month is earlier than or equal to places the month just below that
						// entry.
						BeanMonth day = listMonth.get(i);
						switch (day.compare(year, monthOfYear)) {
						case 0: // 该月已在列表中
							rqGetAll(day, i);
							return;
						case 1:
							addOtherMonth(new BeanMonth(year, monthOfYear), i + 1);
							return;
						}
					}

					// Reached only when the picked month is newer than index 0, which always holds
					// the month bindView seeded, since every insertion is at index 1 or higher.
					if (i < 0) {
						Toast.makeText(_context, R.string.query_later_than_now, Toast.LENGTH_SHORT).show();
					}
				}
			}
		}, cld.get(Calendar.YEAR), // 当前年
				cld.get(Calendar.MONTH), // 月
				cld.get(Calendar.DAY_OF_MONTH) // 日
		).show();// 注意，只有这句，才会把这个框框显示出来
	}

	// 刷新某一个月
	void refresh(BeanMonth day) {
		// 不走插入， 那么posi 为 -1
		rqGetAll(day, -1);
	}

	/****************** end 点击事件 ***********/

	/*********************************************
	 * 
	 * 逻辑判断
	 * 
	 ********************************************/
	// 添加另一个月份
	private void addOtherMonth(BeanMonth month, int posi) {
		// The month is inserted before the request so that posi already points at it when rqGetAll
		// adds the earlier month at posi + 1.
		_listDay.add(posi, month);
		rqGetAll(month, posi);
	}

	/**
	 * Loads the orders of one month; index is that month's position in the list, or -1 for a plain
	 * refresh, which adds no month.
	 */
	void rqGetAll(final BeanMonth month, final int index) {// 这是要不断地添加日期
		NetBbg.getBbgUi(new NetBbg.GetBbg() {
			@Override
			public void response(JSONObject jo) {
				if (NetBbg.isSuc(jo)) {
					saveOrderToMonth(BbgJSONUtil.getJSONArray(jo, "data"));

					// A refresh passes -1, so only the month's own data is replaced.
					if (index > -1) {
						// 刷新时 index 为 -1，不添加前一个月的条目
						BeanMonth monthNext = month.getMonthNext();
						int iNext = index + 1;

						boolean nextNull;
						if (_listDay.size() == iNext)
							nextNull = true;
						else {
							// 前一个月可能已经在列表中
							BeanMonth tmp = _listDay.get(iNext);
							// Compared by year and month rather than by object, since getMonthNext
							// always builds a new BeanMonth.
							nextNull = tmp.getYear() != monthNext.getYear() || tmp.getMonth() != monthNext.getMonth();
						}

						if (nextNull) {
							_listDay.add(iNext, monthNext);
							// Scrolls so that the newly added earlier month is in view.
							_lv.setSelection(iNext);
						}
					}
					// Runs only for a successful response; on failure the list and the row stay
					// unchanged.
					_adapter.notifyDataSetChanged();
				}
			}

			@Override
			public StringBuilder urlPathAndData() {
				// The path is the prefix followed by year*100 + zero-based month, for example
				// Y*100+11 for the last month of year Y.
				return new StringBuilder(_urlPre).append(month.getDateMonth());
			}

			private void saveOrderToMonth(JSONArray ja) {

				int len = ja.length();
				int total = 0;

				List<BeanOrder> list = new ArrayList<BeanOrder>(len);

				for (int i = 0; i < len; i++) {
					BeanOrder order = new BeanOrder(BbgJSONUtil.getJSONObjectAt(ja, i));
					// Each parsed order is placed by id, so the month's list ends up sorted by
					// descending id.
					addToList(list, order);
				}
				month.set(list, total);
			}
		});
	}

	private void initUrl() {
		// The shop id is read here, once at creation and again on each login, and the month key is
		// appended per request.
		_urlPre = "lend/getShopOrderList?fk=" + ShopBean.getIns().getId() + "&month=";
	}

	private void addToList(List<BeanOrder> list, BeanOrder order) {
		if (list.isEmpty()) {
			list.add(order);
		} else {
			long id = order.getId();

			// 按 id 从大到小插入
			int i = 0;
			// Inserts before the first order with a smaller id; for example, ids [9, 5, 2] plus 6
			// gives [9, 6, 5, 2]. An equal id goes after the existing ones, and an id smaller than
			// all falls through to the end.
			for (Iterator<BeanOrder> itor = list.iterator(); itor.hasNext();) {
				if (itor.next().getId() < id) {
					list.add(i, order);
					return;
				}

				i++;
			}

			list.add(order);
		}
	}
}
