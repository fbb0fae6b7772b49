/*
 * Singleton holding the department list, the index of the checked department and its adapter.
 * getDepartment returns the existing BeanDepartment for a matching "did", so parsing the same
 * department again yields the same object, which BeanVerify relies on when it compares departments
 * by reference.
 */
package com.seldevan.verify;

import com.seldevan.common.util.BbgJSONUtil;

import java.util.List;

import org.json.JSONObject;

public final class LogicDepartment implements IDepartment {
	private static LogicDepartment ins;

	private List<BeanDepartment> listDepartment;// 部门列表
	private int posiChecked;// 当前被选中部门的下标
	private AdaDepartment adapter;

	@Override
	public List<BeanDepartment> getListDepartment() {
		return listDepartment;
	}

	public void setListDepartment(List<BeanDepartment> listDepartment) {
		this.listDepartment = listDepartment;
	}

	// hasList为true时先在已有的部门列表中按did查找, 找不到则由jo构建新部门.
	public BeanDepartment getDepartment(JSONObject jo, boolean hasList) {
		if (hasList) {
			// A missing "did" becomes 0. When hasList is true, listDepartment must already be set.
			long id = BbgJSONUtil.getLong(jo, "did", 0l);
			for (int i = 0, len = listDepartment.size(); i < len; i++) {
				if (id == listDepartment.get(i).getId())
					return listDepartment.get(i);
			}
		}

		// 由jo构建一个新数据
		return new BeanDepartment(jo);
	}

	/** 对于选择的位置记录的操作 */
	@Override
	public void setChecked(int posi) {
		posiChecked = posi;
	}

	@Override
	public int getPosiChecked() {
		return posiChecked;
	}

	@Override
	public BeanDepartment getChecked() {
		// Delegates to the department at posiChecked, which is 0 until setChecked is called.
		return listDepartment.get(posiChecked).getChecked();
	}

	/** 适配器, 以便于能有一些动作时更新数据用. */
	@Override
	public AdaDepartment getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(AdaDepartment adapter) {
		this.adapter = adapter;
	}

	private LogicDepartment() {
	}

	/**
	 * Created on first call; every later call returns the same instance.
	 */
	public static LogicDepartment getIns() {
		if (ins == null)
			ins = new LogicDepartment();
		return ins;
	}
}
