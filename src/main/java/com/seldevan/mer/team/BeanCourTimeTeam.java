/*
 * Time-slot bean built on BeanCourTime, either empty or from JSON, that keeps its own copy of the
 * team list. Both constructors finish in initData, which creates one goods summary used as the
 * all-groups summary and also as the initial current one. An adapter is built over that summary's
 * goods list. isFirst starts true and is only changed by callers.
 */
package com.seldevan.mer.team;

import android.content.Context;
import android.widget.BaseAdapter;

import com.seldevan.mer.shop.time.BeanCourTime;

import java.util.ArrayList;

import org.json.JSONObject;

//物流单时间段
final class BeanCourTimeTeam extends BeanCourTime {
	// 当前选中组
	private BeanGoodsSum goodsCur;
	// 所有组集合
	private BeanGoodsSum goodsAll;
	private BaseAdapter adapterAllGoods;
	private ArrayList<BeanTeam> listTeam;
	private boolean isFirst = true;

	BeanCourTimeTeam(Context mContext, long initTime,
			ArrayList<BeanTeam> listTeamSource) {
		super();
		initData(mContext, initTime, listTeamSource);
	}

	BeanCourTimeTeam(Context mContext, JSONObject jo, long initTime,
			ArrayList<BeanTeam> listTeamSource) {
		super(jo);
		initData(mContext, initTime, listTeamSource);
	}

	private void initData(Context mContext, long initTime,
			ArrayList<BeanTeam> listTeamSource) {
		BeanTeam item = new BeanTeam(initTime);
		// goodsCur and goodsAll are the same object until setGoodsCur replaces the current one.
		goodsCur = goodsAll = item.getGoods(0);
		goodsAll.setRefreshForce();
		// ArrayList.clone copies only the references, so the loop below swaps each slot for that
		// team's own clone.
		listTeam = (ArrayList<BeanTeam>) listTeamSource.clone();

		// deep copy: each team is cloned as well
		int length = listTeamSource.size();
		for (int i = 0; i < length; i++) {
			listTeam.set(i, listTeamSource.get(i).clone());
		}
		adapterAllGoods = new AdapterOrderTeamGoods(mContext,
				goodsAll.getList());
	}

	ArrayList<BeanTeam> getListTeam() {
		return listTeam;
	}

	BeanGoodsSum getGoodsCur() {
		return goodsCur;
	}

	void setGoodsCur(BeanGoodsSum goodsCur) {
		this.goodsCur = goodsCur;
	}

	BeanGoodsSum getGoodsAll() {
		return goodsAll;
	}

	boolean isFirst() {
		return isFirst;
	}

	void setFirst(boolean isFirst) {
		this.isFirst = isFirst;
	}

	BaseAdapter getAdapterAllGoods() {
		return adapterAllGoods;
	}

}
