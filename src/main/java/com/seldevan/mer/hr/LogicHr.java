/*
 * Keeps a lazily created, process-wide cache of the current shop's worker list. The first request
 * fetches "mer/getWorkerList" for the shop's id and type, builds workers sorted by mark, stores
 * the list and then calls the callback. Later requests get the cached list at once. A login
 * watcher clears the cache, so the next request after a login fetches again. The callback runs
 * only on a successful response.
 */
package com.seldevan.mer.hr;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.MainDOBase;
import com.seldevan.common.util.NetBbg;
import com.vellerix.mer.app.ShopBean;

import java.util.ArrayList;
import java.util.List;

import net.duohuo.dhroid.net.JSONUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LogicHr {
	private static LogicHr ins;
	private List<BeanWorker> workerList;

	private LogicHr() {
		ShopBean.getIns().addLoginWatcher(new MainDOBase.LoginWatcher() {

			@Override
			public void login() {
				workerList = null;
			}

		});
	}

	final List<BeanWorker> getWorkerList() {
		return workerList;
	}

	/**
	 * On a cache hit the callback runs synchronously; otherwise it runs when the network response
	 * arrives.
	 */
	public final void getWorkerList(final CallbackGetWorkerList callback) {
		if (workerList != null) {
			callback.suc(workerList);
		} else {
			NetBbg.getBbgUi(new NetBbg.GetBbg() {

				@Override
				public void response(final JSONObject jo) {
					if (NetBbg.isSuc(jo)) {
						final JSONArray ja = BbgJSONUtil.getJSONArray(jo,
								"data");
						final int len = ja.length();
						final List<BeanWorker> list = new ArrayList<BeanWorker>(len);
						// The list is cached before it is filled and holds the same reference
						// handed to the callback.
						workerList = list;

						for (int i = 0; i < len; i++) {
							final BeanWorker bean = new BeanWorker(
									JSONUtil.getJSONObjectAt(ja, i));
							addToWorkerList(list, bean);
						}

						callback.suc(list);
					}
				}

				@Override
				public StringBuilder urlPathAndData() {
					return new StringBuilder("mer/getWorkerList")
							.append("?fk=").append(_shop.getId())
							.append("&type=").append(_shop.getType());
				}

				// keeps the list sorted by mark
				private void addToWorkerList(final List<BeanWorker> list,
						final BeanWorker bean) {
					// An insertion sort that places the bean before the first worker with a
					// strictly greater mark. Equal marks therefore keep their arrival order: marks
					// [1,3] plus a new 3 gives [1,3,3].
					final int mark = bean.getMark();
					int i = 0;
					for (; i < list.size(); i++) {
						final BeanWorker boss = list.get(i);
						if (boss.getMark() > mark) {
							list.add(i, bean);
							break;
						}
					}
					if (i == list.size())
						list.add(bean);
				}
			});
		}

	}

	private final ShopBean _shop = ShopBean.getIns();

	public static LogicHr getIns() {
		if (ins == null) {
			ins = new LogicHr();
		}
		return ins;
	}

	public interface CallbackGetWorkerList {
		void suc(final List<BeanWorker> list);
	}
}
