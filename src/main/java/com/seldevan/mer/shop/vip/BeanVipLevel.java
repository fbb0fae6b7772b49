/*
 * Models one VIP level in two stages: the JSON constructor reads only the summary fields, and
 * setDetail later fills the norm, privilege and user lists. hasDetail tells the stages apart by
 * whether listNorm is set, so a level read from JSON reports no detail until setDetail runs.
 * Privileges are not read from JSON but built by packPrivilege from couponsMulti.
 */
package com.seldevan.mer.shop.vip;

import com.seldevan.common.util.BbgJSONUtil;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BeanVipLevel {
	private long id;
	private String name;
	private int point;
	private int status;
	private int validity;

	private List<BeanVipNorm> listNorm;
	private int couponsMulti;
	private List<BeanVipPrivilege> listPrivilege;

	private List<BeanVipUser> listUser;

	public BeanVipLevel(JSONObject jo) {
		// The fallback this.id is still the field default, 0, at this point.
		id = BbgJSONUtil.getLong(jo, "id", this.id);
		name = BbgJSONUtil.getString(jo, "name");

		point = BbgJSONUtil.getInt(jo, "point", 0);
		status = BbgJSONUtil.getInt(jo, "status", 0);
		validity = BbgJSONUtil.getInt(jo, "validity", 0);
	}

	/**
	 * Starts with empty norm, privilege and user lists, so hasDetail is already true for a level
	 * built this way.
	 */
	BeanVipLevel(long id, String name) {
		this.id = id;
		this.name = name;

		listNorm = new ArrayList<BeanVipNorm>();
		listPrivilege = new ArrayList<BeanVipPrivilege>();
		listUser = new ArrayList<BeanVipUser>();
	}

	long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	void setName(String name) {
		this.name = name;
	}

	int getPoint() {
		return point;
	}

	int getStatus() {
		return status;
	}

	int getValidity() {
		return validity;
	}

	boolean hasDetail() {
		return listNorm != null;
	}

	/**
	 * parseNorms assigns a new listNorm even for an empty array, so hasDetail is true after this
	 * call.
	 */
	void setDetail(JSONObject jo) {
		// Vip Norm
		JSONArray jaNorm = BbgJSONUtil.getJSONArray(jo, "norms");
		parseNorms(jaNorm);

		// Vip Privilege
		couponsMulti = BbgJSONUtil.getInt(jo, "couponsMulti", 0);
		// The list must exist before packPrivilege runs, because packPrivilege clears it first.
		listPrivilege = new ArrayList<BeanVipPrivilege>();
		packPrivilege();

		// Vip User
		JSONArray jaUser = BbgJSONUtil.getJSONArray(jo, "users");
		parseUsers(jaUser);
	}

	private void parseNorms(JSONArray jaNorm) {
		int len = jaNorm.length();
		listNorm = new ArrayList<BeanVipNorm>(len);

		for (int i = 0; i < len; i++) {
			listNorm.add(new BeanVipNorm(BbgJSONUtil.getJSONObjectAt(jaNorm, i)));
		}
	}

	private void parseUsers(JSONArray jaUser) {
		int len = jaUser.length();
		listUser = new ArrayList<BeanVipUser>(len);

		for (int i = 0; i < len; i++) {
			listUser.add(new BeanVipUser(BbgJSONUtil.getJSONObjectAt(jaUser, i)));
		}
	}

	List<BeanVipNorm> getListNorm() {
		return listNorm;
	}

	int getCouponsMulti() {
		return couponsMulti;
	}

	void setCouponsMulti(int couponsMulti) {
		this.couponsMulti = couponsMulti;
	}

	/**
	 * Needs listPrivilege already set, either by setDetail or by the two-argument constructor.
	 * Call it again after setCouponsMulti to rebuild the list. For example, couponsMulti 2 gives
	 * one entry whose value is the multiple text for 2, while 0 or less leaves the list empty.
	 */
	void packPrivilege() {
		listPrivilege.clear();

		if (couponsMulti > 0) {
			listPrivilege.add(new BeanVipPrivilege(R.string.vip_privilege_coupons_multi, MyUtils
					.getMultipleText(couponsMulti).toString(), R.string.unit_multi));
		}
	}

	List<BeanVipPrivilege> getListPrivilege() {
		return listPrivilege;
	}

	List<BeanVipUser> getListUser() {
		return listUser;
	}

}
