/*
 * Holds one worker of a department as read from JSON: uid, name, sno and job name, with uid
 * defaulting to 0 when the key is absent.
 */
package com.seldevan.verify;

import com.seldevan.common.util.BbgJSONUtil;

import org.json.JSONObject;

final class BeanDepartmentWorker {
	private long uid;
	private String name;
	private String sno;
	private String jobName;

	BeanDepartmentWorker(JSONObject jo) {
		uid = BbgJSONUtil.getLong(jo, "uid", 0);
		name = BbgJSONUtil.getString(jo, "name");
		sno = BbgJSONUtil.getString(jo, "sno");
		jobName = BbgJSONUtil.getString(jo, "jobName");
	}

	long getUid() {
		return uid;
	}

	void setUid(long uid) {
		this.uid = uid;
	}

	String getName() {
		return name;
	}

	String getSno() {
		return sno;
	}


	String getJobName() {
		return jobName;
	}
}
