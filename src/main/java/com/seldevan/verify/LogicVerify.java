/*
 * Singleton cache of approval lists keyed by type; WdVerify.initType only sends a request when
 * this has no list for the type.
 */
package com.seldevan.verify;

import android.util.SparseArray;

import java.util.List;

/**
 * 按审批类型缓存请求到的审批列表.
 * 
 */
public final class LogicVerify {
	private static LogicVerify ins;
	private SparseArray<List<BeanVerify>> mapListVerify;

	private LogicVerify() {
		mapListVerify = new SparseArray<List<BeanVerify>>();
	}

	List<BeanVerify> getListVerify(int type) {
		// Returns null when no list has been stored for the type.
		return mapListVerify.get(type);
	}

	void putListVerify(int type, List<BeanVerify> list) {
		mapListVerify.put(type, list);
	}

	public static LogicVerify getIns() {
		if (ins == null)
			ins = new LogicVerify();

		return ins;
	}
}
