/*
 * Caches the current shop's goods, delivery times, lines, a placeholder unset line, buyer groups
 * and the index of the day being viewed. init and initCustomers each fetch their data from the
 * server once and call back at once when it is already loaded. A login watcher clears everything,
 * so the next init reloads for the newly logged-in shop. The getters return the live lists, so
 * callers that change them change the cache. Customer lookup searches the buyer groups first, then
 * the lines.
 */
package com.seldevan.supply.ck;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.CallbackBbg;
import com.seldevan.common.util.MainDOBase;
import com.seldevan.common.util.NetBbg;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LogicCk {
	private List<GoodsDO> goodses;
	private List<TimeDO> times;
	private List<LineDO> lines;
	private List<CustomerFatherDO> customers;
	private LineDO lineUnset;

	// 当前查看到了第几天的订单
	private int itime = -1;

	/**
	 * getIns creates only one instance, so the watcher is registered once.
	 */
	private LogicCk() {
		ShopBean.getIns().addLoginWatcher(new MainDOBase.LoginWatcher() {
			@Override
			public void login() {
				goodses = null;
				times = null;
				lines = null;
				customers = null;
				lineUnset = null;
				itime = -1;
			}
		});
	}

	void init(final CallbackBbg callback) {
		// A non-null goods list means init has already succeeded; on a cache hit the callback
		// receives null instead of the response JSON.
		if (goodses != null) {
			callback.suc(null);
			return;
		}
		NetBbg.GetBbg get = new NetBbg.GetBbg() {
			@Override
			public StringBuilder urlPathAndData() {
				StringBuilder sb = new StringBuilder("ck/getCk");
				// With shop id 42, the request path becomes "ck/getCk?isSelf=true&id=42".
				sb.append("?isSelf=true");
				sb.append("&id=").append(ShopBean.getIns().getId());
				return sb;
			}

			@Override
			public void response(JSONObject jo) {
				// If any part fails to parse, the fields are reset to null and the callback is not
				// called, so a partial load never counts as loaded and a later init retries.
				try {
					// goodses
					JSONArray jaGoods = BbgJSONUtil.getJSONArray(jo, "goods");
					int lenGoods = jaGoods.length();
					goodses = new ArrayList<GoodsDO>(lenGoods);
					for (int i = 0; i < lenGoods; i++) {
						goodses.add(new GoodsDO(BbgJSONUtil.getJSONObjectAt(jaGoods, i)));
					}
					// times
					JSONArray jaTime = BbgJSONUtil.getJSONArray(jo, "times");
					int lenTime = jaTime.length();
					times = new ArrayList<TimeDO>(lenTime);
					for (int i = 0; i < lenTime; i++) {
						times.add(new TimeDO(BbgJSONUtil.getJSONObjectAt(jaTime, i)));
					}
					// lines
					JSONArray jaLine = BbgJSONUtil.getJSONArray(jo, "lines");
					int lenLine = jaLine.length();
					lines = new ArrayList<LineDO>(lenLine + 1);
					for (int i = 0; i < lenLine; i++) {
						lines.add(new LineDO(BbgJSONUtil.getJSONObjectAt(jaLine, i)));
					}
					// The unset line has id 0 and its own empty customer list, and it is kept
					// apart from the server lines.
					lineUnset = new LineDO(0L, MyUtils.getString(R.string.ck_line_unset));
				} catch (Exception e) {
					e.printStackTrace();
					goodses = null;
					times = null;
					lines = null;
					lineUnset = null;
					return;
				}
				callback.suc(jo);
			}
		};
		NetBbg.getBbgUi(get);
	}

	void initCustomers(final CallbackBbg callback) {
		if (customers != null) {
			callback.suc(null);
			return;
		}
		NetBbg.GetBbg get = new NetBbg.GetBbg() {
			@Override
			public StringBuilder urlPathAndData() {
				StringBuilder sb = new StringBuilder("org/getBuyers");
				sb.append("?id=").append(ShopBean.getIns().getId());
				return sb;
			}

			@Override
			public void response(JSONObject jo) {
				// On failure the callback is not called and customers stays null, so the next call
				// fetches again.
				if (NetBbg.isSuc(jo)) {
					JSONArray ja = BbgJSONUtil.getJSONArray(jo, "data");
					int len = ja.length();
					customers = new ArrayList<CustomerFatherDO>(len);
					for (int i = 0; i < len; i++) {
						customers.add(new CustomerFatherDO(BbgJSONUtil.getJSONObjectAt(ja, i)));
					}
					callback.suc(null);
				}
			}
		};
		NetBbg.getBbgUi(get);
	}

	public final CustomerDO getCustomer(long customerId) {
		CustomerDO rs;
		rs = getCustomerFromCustomers(customerId);
		// The result is null when neither the buyer groups nor the lines hold the id, or when
		// neither has been loaded.
		if (rs == null) {
			rs = getCustomerFromLines(customerId);
		}
		return rs;
	}

	private CustomerDO getCustomerFromCustomers(long customerId) {
		List<CustomerDO> lCus;
		int len;
		if (customers != null) {
			List<CustomerFatherDO> customers = this.customers;
			len = customers.size();
			for (int i = 0; i < len; i++) {
				lCus = customers.get(i).getCustomers();
				int lenj = lCus.size();
				for (int j = 0; j < lenj; j++) {
					if (lCus.get(j).getId() == customerId) {
						return lCus.get(j);
					}
				}
			}
		}
		return null;
	}

	private CustomerDO getCustomerFromLines(long customerId) {
		if (lines != null) {
			List<LineDO> lines = this.lines;
			int len = lines.size();
			LineDO line;
			for (int i = 0; i < len; i++) {
				line = lines.get(i);
				List<CustomerDO> lCus = line.getCustomers();
				// Lines built from JSON have no customer list until one is set, so null lists are
				// skipped.
				if (lCus != null) {
					int lenj = lCus.size();
					for (int j = 0; j < lenj; j++) {
						if (lCus.get(j).getId() == customerId) {
							return lCus.get(j);
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * This needs init to have loaded the goods. An unknown id returns a new empty GoodsDO rather
	 * than null.
	 */
	final GoodsDO getGoods(long gid) {
		List<GoodsDO> goodses = this.goodses;
		int len = goodses.size();
		for (int i = 0; i < len; i++) {
			if (goodses.get(i).getId() == gid) {
				return goodses.get(i);
			}
		}
		return new GoodsDO();
	}

	final List<GoodsDO> getGoodses() {
		return goodses;
	}

	final List<TimeDO> getTimes() {
		return times;
	}

	final List<LineDO> getLines() {
		return lines;
	}

	final LineDO getLineUnset() {
		return lineUnset;
	}

	final int getItime() {
		return itime;
	}

	/**
	 * 设置在查看第几天的订单。
	 */
	final void setItime(int itime) {
		this.itime = itime;
	}

	final List<CustomerFatherDO> getCustomers() {
		return customers;
	}

	/**
	 * The instance is created on the first call and returned on every call after that.
	 */
	public static LogicCk getIns() {
		if (LogicCk.ins == null) {
			LogicCk.ins = new LogicCk();
		}
		return LogicCk.ins;
	}

	private static LogicCk ins;
}
