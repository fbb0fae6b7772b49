/*
 * Holds one class as parsed from a server JSON object, with no setters after construction. The
 * numeric fields default to 0 when a key is missing. The adapter tests teacher and tel for null to
 * decide what to show and whether a long press can place a call.
 */
package com.seldevan.pupil;

import com.seldevan.common.util.BbgJSONUtil;

import org.json.JSONObject;

final class ClasDO
{
	private long id;
	private int grade;
	private int clas;
	private String teacher;
	private String tel;
	private int num;
	private int numAll;
	
	ClasDO(JSONObject jo){
		id = BbgJSONUtil.getLong(jo, "id", 0);
		grade = BbgJSONUtil.getInt(jo, "grade", 0);
		clas = BbgJSONUtil.getInt(jo, "clas", 0);
		teacher = BbgJSONUtil.getString(jo, "teacher");
		tel = BbgJSONUtil.getString(jo, "tel");
		num = BbgJSONUtil.getInt(jo, "num", 0);
		numAll = BbgJSONUtil.getInt(jo, "numAll", 0);
	}

	final long getId() {
		return id;
	}

	final int getGrade() {
		return grade;
	}

	final int getClas() {
		return clas;
	}

	final String getTeacher() {
		return teacher;
	}

	final String getTel() {
		return tel;
	}

	final int getNum() {
		return num;
	}

	final int getNumAll() {
		return numAll;
	}
}
