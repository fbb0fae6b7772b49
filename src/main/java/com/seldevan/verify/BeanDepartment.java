/*
 * Department node in a tree that holds its child departments, its workers and the index of its
 * checked child. getChecked follows checked indexes down to a leaf, and the node also keeps the
 * adapter that lists its children. The JSON constructor reads only the id and name; children and
 * workers are set afterwards.
 */
package com.seldevan.verify;

import com.seldevan.common.util.BbgJSONUtil;

import java.util.List;

import org.json.JSONObject;

public final class BeanDepartment implements IDepartment {
	private long id;
	private String name;
	private AdaDepartment adapter;
	/**
	 * Starts at 0, so the first child counts as checked until setChecked runs.
	 */
	private int posiChecked;
	private List<BeanDepartmentWorker> listWorker;
	private List<BeanDepartment> listDepartment;

	BeanDepartment(JSONObject jo) {
		// The id comes from the "did" key and is 0 when the key is absent.
		id = BbgJSONUtil.getLong(jo, "did", 0);
		name = BbgJSONUtil.getString(jo, "name");
	}

	@Override
	public List<BeanDepartment> getListDepartment() {
		return listDepartment;
	}

	public void setListDepartment(List<BeanDepartment> listDepartment) {
		this.listDepartment = listDepartment;
	}

	long getId() {
		return id;
	}

	String getName() {
		return name;
	}

	void setName(String name) {
		this.name = name;
	}

	List<BeanDepartmentWorker> getListWorker() {
		return listWorker;
	}

	void setListWorker(List<BeanDepartmentWorker> listWorker) {
		this.listWorker = listWorker;
	}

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
		// Follows checked children down to a node without children: if this node checks child 1,
		// and that child checks its own child 0, which has no children, that child is returned.
		// posiChecked must be a valid index into a non-null list.
		return listDepartment != null ? listDepartment.get(posiChecked).getChecked() : this;
	}

	@Override
	public AdaDepartment getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(AdaDepartment adapter) {
		this.adapter = adapter;
	}

}
