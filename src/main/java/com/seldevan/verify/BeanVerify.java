/*
 * Tracks which workers are checked for one approval node, keeping a current selection and a
 * last-saved snapshot. The mode depends on type: an inner department keeps one list per department
 * id in two LongSparseArrays, while a fixed department keeps a single department with its worker
 * list. initWorkerChecked seeds both the current and the saved state. switchWorkerChecked toggles
 * workers, isChanged and isFixedChanged compare current with saved into add and delete lists,
 * saveSuc copies current into saved, and reset or resetWorker copy saved back into current. Saved
 * lists are always separate ArrayList clones, so toggling never alters a snapshot.
 */
package com.seldevan.verify;

import android.util.LongSparseArray;

import com.seldevan.common.util.BbgJSONUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * 审批bean
 * 
 */
// 内部部门按部门id记录当前选中的人员和最后保存的人员; 固定部门只记录一个部门及其选中的人员和最后保存的状态.
final class BeanVerify {
	/**
	 * Compared against type; any value other than TYPE_DEPARTMENT_INNER takes the fixed-department
	 * branch in every method that branches on type.
	 */
	final static byte TYPE_DEPARTMENT_INNER = 0;// 内部部门
	final static byte TYPE_DEPARTMENT_FIX = 1;// 固定部门

	private long id;// id
	private String name;// 名称
	/**
	 * Id of the next approval in the chain; WdVerify treats 0 as the end of the chain.
	 */
	private long idNext;
	private int type;// 结点类型
	// 部门成员(key:部门的id, value:该部门当前选中的人员)
	private LongSparseArray<ArrayList<BeanDepartmentWorker>> mapWorkerChecked;
	// 存最后保存好了的部门人员
	private LongSparseArray<ArrayList<BeanDepartmentWorker>> mapWorkerCheckedSaved;

	private BeanDepartment departmentFixed;// 当前选择的固定部门
	private ArrayList<BeanDepartmentWorker> workerFixedChecked;// 固定部门的当前人员
	private BeanDepartment departmentFixedSaved;// 最后保存好了的固定部门
	private ArrayList<BeanDepartmentWorker> workerFixedCheckedSaved;// 最后保存好了的固定部门的人员

	BeanVerify(long id, String name, int type) {
		mapWorkerChecked = new LongSparseArray<ArrayList<BeanDepartmentWorker>>();
		mapWorkerCheckedSaved = new LongSparseArray<ArrayList<BeanDepartmentWorker>>();

		this.id = id;
		this.name = name;
		this.type = type;
	}

	// 由getVerifyList返回的数据构造, 这里就只获取审批的本身数据.
	BeanVerify(JSONObject jo) {
		mapWorkerChecked = new LongSparseArray<ArrayList<BeanDepartmentWorker>>();
		mapWorkerCheckedSaved = new LongSparseArray<ArrayList<BeanDepartmentWorker>>();

		// Missing keys fall back to 0, so a node without "type" is treated as
		// TYPE_DEPARTMENT_INNER.
		id = BbgJSONUtil.getLong(jo, "id", 0L);
		idNext = BbgJSONUtil.getLong(jo, "idNext", 0L);
		name = BbgJSONUtil.getString(jo, "name");
		type = BbgJSONUtil.getInt(jo, "type", 0);
	}

	long getId() {
		return id;
	}

	long getIdNext() {
		return idNext;
	}

	void setIdNext(long idNext) {
		this.idNext = idNext;
	}

	String getName() {
		return name;
	}

	int getType() {
		return type;
	}

	// 取内部部门did下当前选中的人员.
	ArrayList<BeanDepartmentWorker> getWorkerChecked(long did) {
		return mapWorkerChecked.get(did);
	}

	/**
	 * The current list is the caller's own list object, so later toggles change it in place, while
	 * saved gets a shallow clone that keeps this starting state. For a fixed department, current
	 * and saved point to the same department, so isFixedChanged starts out comparing only the
	 * worker lists.
	 */
	void initWorkerChecked(BeanDepartment department,
			ArrayList<BeanDepartmentWorker> listWorkerChecked) {
		if (type == TYPE_DEPARTMENT_INNER) {
			long did = department.getId();
			mapWorkerChecked.put(did, listWorkerChecked);
			mapWorkerCheckedSaved.put(did, (ArrayList<BeanDepartmentWorker>) listWorkerChecked.clone());
		} else {
			this.departmentFixed = department;
			this.departmentFixedSaved = department;
			this.workerFixedChecked = listWorkerChecked;
			workerFixedCheckedSaved = (ArrayList<BeanDepartmentWorker>) listWorkerChecked.clone();
		}
	}

	BeanDepartment getDepartmentFixed() {
		return departmentFixed;
	}

	ArrayList<BeanDepartmentWorker> getWorkerFixedChecked() {
		return this.workerFixedChecked;
	}

	/**
	 * Returns true when the worker ends up checked and false when it was unchecked. The inner
	 * branch needs a list already stored for the department id. In the fixed branch the department
	 * is compared by reference: picking a different department object empties the existing list in
	 * place and leaves only the new worker checked.
	 */
	boolean switchWorkerChecked(BeanDepartment department,
			BeanDepartmentWorker worker) {
		if (type == TYPE_DEPARTMENT_INNER)
			return switchWorkerChecked(mapWorkerChecked.get(department.getId()), worker);
		// 换了固定部门: 只保留新点选的人员
		else if (departmentFixed != department) {
			departmentFixed = department;
			if (this.workerFixedChecked != null)
				workerFixedChecked.clear();
			else
				workerFixedChecked = new ArrayList<BeanDepartmentWorker>();
			workerFixedChecked.add(worker);
			return true;
		} else
			return switchWorkerChecked(workerFixedChecked, worker);

	}

	/**
	 * Matches by reference and removes the first match; otherwise the worker is appended. For
	 * example, [a, b] toggling b gives [a] and returns false, and toggling c gives [a, c] and
	 * returns true.
	 */
	private boolean switchWorkerChecked(List<BeanDepartmentWorker> list,
			BeanDepartmentWorker worker) {
		Iterator<BeanDepartmentWorker> itr = list.iterator();
		BeanDepartmentWorker tmp;
		while (itr.hasNext()) {
			tmp = itr.next();
			if (tmp == worker) {
				itr.remove();
				return false;
			}
		}
		list.add(worker);
		return true;
	}

	boolean isWorkerChecked(long did, BeanDepartmentWorker worker) {
		List<BeanDepartmentWorker> list;
		if (type == TYPE_DEPARTMENT_INNER)
			list = mapWorkerChecked.get(did);
		else
			list = workerFixedChecked;

		// Unlike the toggle, this uses contains (equals); a department with no stored list reports
		// false.
		return list != null ? list.contains(worker) : false;
	}

	// 检测内部部门did下的人员在保存前是否有改动
	boolean isChanged(long did, List<BeanDepartmentWorker> listAdd,
			List<BeanDepartmentWorker> listDel) {
		return isChanged(mapWorkerChecked.get(did), mapWorkerCheckedSaved.get(did), listAdd, listDel);
	}

	/**
	 * Results are appended, not cleared, so callers pass empty lists. A department change is
	 * judged by reference; it then reports every current worker as added and every saved worker as
	 * deleted, and requires workerFixedChecked to be non-null.
	 */
	boolean isFixedChanged(List<BeanDepartmentWorker> listAdd,
			List<BeanDepartmentWorker> listDel) {
		// 当前选中的固定部门与之前保存的不一致时, 当前人员全部为新增, 之前保存的人员全部为删除.
		if (departmentFixed != departmentFixedSaved) {
			listAdd.addAll(workerFixedChecked);
			if (workerFixedCheckedSaved != null)
				listDel.addAll(workerFixedCheckedSaved);

			return true;
		} else
			return isChanged(workerFixedChecked, workerFixedCheckedSaved, listAdd, listDel);
	}

	// 监测保存前, 返回所有删除以及添加的成员.
	private boolean isChanged(List<BeanDepartmentWorker> listChecked,
			List<BeanDepartmentWorker> listSaved,
			List<BeanDepartmentWorker> listAdd, List<BeanDepartmentWorker> listDel) {
		// Makes two passes: workers checked but not saved go to listAdd, and workers saved but no
		// longer checked go to listDel. For example, checked [a, c] and saved [a, b] give add [c],
		// delete [b] and return true. Both input lists must be non-null.
		for (int i = 0, len = listChecked.size(); i < len; i++) {
			BeanDepartmentWorker worker = listChecked.get(i);
			if (!listSaved.contains(worker))
				listAdd.add(worker);
		}

		for (int i = 0, len = listSaved.size(); i < len; i++) {
			BeanDepartmentWorker worker = listSaved.get(i);
			if (!listChecked.contains(worker))
				listDel.add(worker);
		}

		return listAdd.size() + listDel.size() > 0;
	}
	//保存成功！拿更改以后的人员进行备份。
	void saveSuc(long did) {
		// Stores a clone so later toggles on the current list leave the new snapshot untouched.
		// The inner branch requires a current list for did.
		if (type == TYPE_DEPARTMENT_INNER)
			mapWorkerCheckedSaved.put(did, (ArrayList<BeanDepartmentWorker>) mapWorkerChecked.get(did).clone());// 更改过的数据，备份了一份。
		else {
			departmentFixedSaved = departmentFixed;
			workerFixedCheckedSaved = (ArrayList<BeanDepartmentWorker>) workerFixedChecked.clone();
		}
	}

	// 把内部部门did下的人员重置为最后保存的状态.
	void resetWorker(long did) {
		// Clones the snapshot so edits after the reset cannot reach the saved list; a saved list
		// for did must exist.
		mapWorkerChecked.put(did, (ArrayList<BeanDepartmentWorker>) mapWorkerCheckedSaved.get(did).clone());
	}

	/** 放弃修改: 把所有选择重置为最后保存的状态. */
	void reset() {
		if (type == TYPE_DEPARTMENT_INNER) {// 内部部门.
			// 把每个部门的人员重置成最后保存的情况.
			for (int i = 0, len = mapWorkerChecked.size(); i < len; i++) {
				resetWorker(mapWorkerChecked.keyAt(i));
			}
		} else {
			// 固定部门重置成最后保存的状态.
			departmentFixed = departmentFixedSaved;
			workerFixedChecked = (ArrayList<BeanDepartmentWorker>) workerFixedCheckedSaved.clone();
		}
	}
}
