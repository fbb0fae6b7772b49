/*
 * Holds one coupon, read from JSON or created locally from an id and an amount, and builds its
 * display text. setDetail fills the requirements (normTotal and normGoods), creates listNorm, and
 * builds the privilege and share text. The setters for norm, privilege and share then rebuild
 * their matching text. Goods data comes from LogicFilling: setDetail records each required
 * quantity on the matching goods, and updateNormGoods rebuilds normGoods from those goods.
 * setDetail must run before packNorm or setNorm, because listNorm is only created there.
 */
package com.seldevan.mer.promo.coupons;

import android.content.Context;
import android.content.res.Resources;
import android.util.SparseArray;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.MapLongToInt;
import com.seldevan.mer.filling.FillingGoodsDO;
import com.seldevan.mer.filling.LogicFilling;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BeanCoupons {
	private long id, time;
	private String name;
	/**
	 * privilege is a bit set of CouponsPrivilege flags.
	 */
	private int money, validity, privilege, norm, normTotal;
	/**
	 * Maps each goods id to the quantity the coupon requires.
	 */
	private MapLongToInt normGoods;
	private List<BeanCouponsNorm> listNorm;
	private StringBuilder textPrivilege, textShare;
	/**
	 * Share settings keyed first by reward type and then by share type.
	 */
	private SparseArray<SparseArray<BeanCouponsShare>> mapShare;

	/**
	 * Numeric fields that are missing from the JSON default to 0.
	 */
	public BeanCoupons(JSONObject jo) {
		id = BbgJSONUtil.getLong(jo, "id", 0);
		name = BbgJSONUtil.getString(jo, "name");
		money = BbgJSONUtil.getInt(jo, "money", 0);
		validity = BbgJSONUtil.getInt(jo, "validity", 0);
		privilege = BbgJSONUtil.getInt(jo, "privilege", 0);
		norm = BbgJSONUtil.getInt(jo, "norm", 0);
		time = BbgJSONUtil.getLong(jo, "time", 0);
	}

	/**
	 * A coupon created locally gets the current time as its time.
	 */
	BeanCoupons(long id, int money) {
		this.id = id;
		this.money = money;
		time = System.currentTimeMillis();
	}

	void setDetail(Resources res, JSONObject jo) {
		normTotal = BbgJSONUtil.getInt(jo, "normTotal", 0);
		int i;
		// normGoods
		JSONArray jaNormGoods = BbgJSONUtil.getJSONArray(jo, "normGoods");
		if (jaNormGoods != null) {
			int lenNormGoods = jaNormGoods.length();
			normGoods = new MapLongToInt(lenNormGoods);
			LogicFilling logicFilling = LogicFilling.getIns();
			for (i = 0; i < lenNormGoods; i++) {
				JSONObject joNormGoods = BbgJSONUtil.getJSONObjectAt(
						jaNormGoods, i);
				long gid = BbgJSONUtil.getLong(joNormGoods, "gid", 0);
				int num = BbgJSONUtil.getInt(joNormGoods, "num", 0);
				normGoods.put(gid, num);
				// Each required goods entry is also registered on LogicFilling's goods with this
				// coupon's id and quantity.
				logicFilling.getGoods(gid).addCoupons(id, num);
			}
		}
		// listNorm is created before packNorm runs because packNorm clears it; a non-null listNorm
		// is also what hasDetail checks.
		listNorm = new ArrayList<BeanCouponsNorm>();
		packNorm(res);
		packPrivilege(res);
		// share
		JSONArray jaShare;
		int len;
		// The share map and share text are built only when "shares" is a non-empty array;
		// otherwise they keep their earlier values, which are null on the first call.
		if ((jaShare = BbgJSONUtil.getJSONArray(jo, "shares")) != null
				&& (len = jaShare.length()) > 0) {
			mapShare = new SparseArray<SparseArray<BeanCouponsShare>>();
			SparseArray<BeanCouponsShare> mapShareType;
			for (i = 0; i < len; i++) {
				JSONObject joShare = BbgJSONUtil.getJSONObjectAt(jaShare, i);
				int rewardType = BbgJSONUtil.getInt(joShare, "rewardType", 0);
				if ((mapShareType = mapShare.get(rewardType)) == null) {
					mapShare.put(rewardType,
							mapShareType = new SparseArray<BeanCouponsShare>());
				}
				// If a reward type repeats a shareType, the later entry replaces the earlier one.
				mapShareType.put(BbgJSONUtil.getInt(joShare, "shareType", 0),
						new BeanCouponsShare(joShare));
			}
			packShare(res);
		}
	}

	void setNorm(Resources res, int norm) {
		this.norm = norm;
		packNorm(res);
	}

	/**
	 * Builds at most two rows: a total row when normTotal is above 0, and a goods row when
	 * normGoods is non-empty.
	 */
	void packNorm(Resources res) {
		List<BeanCouponsNorm> listNorm = this.listNorm;
		listNorm.clear();
		if (normTotal > 0) {
			listNorm.add(new BeanCouponsNorm(MyUtils.getMoneyWithLabel(normTotal),
					R.string.norm_total));
		}
		if (normGoods != null && normGoods.size() > 0) {
			StringBuilder sbGoods = new StringBuilder();
			long[] gids = normGoods.getKeys();
			int[] nums = normGoods.getValues();
			int len = normGoods.size();
			FillingGoodsDO goods;
			// Each goods line is the name, then the formatted quantity, then the unit, then a
			// newline.
			for (int i = 0; i < len; i++) {
				goods = LogicFilling.getIns().getGoods(gids[i]);
				sbGoods.append(goods.getName());
				sbGoods.append(MyUtils.tranInt3ToString(nums[i]))
						.append(goods.getUnit()).append("\n");
			}
			listNorm.add(new BeanCouponsNorm(sbGoods, R.string.norm_goods));
		}
	}

	void setPrivilege(Resources res, int privilege) {
		this.privilege = privilege;
		packPrivilege(res);
	}

	/**
	 * Adds one line for each flag that MyUtils.and finds in privilege, in the order deduction,
	 * cooperating shop, cash.
	 */
	private void packPrivilege(Resources res) {
		StringBuilder sb = textPrivilege = new StringBuilder();
		if (MyUtils.and(privilege, CouponsPrivilege.DEDUCTION)) {
			sb.append(
					res.getString(R.string.coupons_privilage_deduction))
					.append("\n");
		}
		if (MyUtils.and(privilege, CouponsPrivilege.COOP_SHOP)) {
			sb.append(
					res.getString(R.string.coupons_privilage_coop_shop)).append(
					"\n");
		}
		if (MyUtils.and(privilege, CouponsPrivilege.CASH)) {
			sb.append(res.getString(R.string.coupons_privilage_cash))
					.append("\n");
		}
	}

	/**
	 * Only the REWARD_TYPE_RADIO group is rendered, and within it only share type 1.
	 */
	private void packShare(Resources res) {
		StringBuilder sb = textShare = new StringBuilder();
		String comma = res.getString(com.seldevan.common.R.string.comma);
		SparseArray<BeanCouponsShare> mapShareReward = mapShare
				.get(BeanCouponsShare.REWARD_TYPE_RADIO);
		if (mapShareReward != null) {
			sb.append(res.getString(R.string.coupons_share_reward_type_radio1))
					.append(comma);
			// share type 1: relay
			BeanCouponsShare share = mapShareReward.get(1);
			// If there is no share type 1, the text ends after the reward-type label and a comma;
			// with a radio of 300, the share part shows getRadioText(300) and the buyer part
			// getRadioText(700).
			if (share != null) {
				// radio is in per mille, buyer gets the rest of 1000
				sb.append(res.getString(R.string.share_type_relay))
						.append(comma).append(
								res.getString(R.string.coupons_share_reward_type_radio_share)).append(
								MyUtils.getRadioText(share.getRadio()))
						.append("%").append(comma)
						.append(
								res
										.getString(R.string.coupons_share_reward_type_radio_buyer))
						.append(MyUtils.getRadioText(1000
								- share.getRadio())).append("%");
			}
		}
	}

	/**
	 * Replaces the whole share map with the caller's map and rebuilds the share text from it.
	 */
	void setShare(Resources res, SparseArray<SparseArray<BeanCouponsShare>> shares) {
		mapShare = shares;
		packShare(res);
	}

	StringBuilder getTextPrivilege() {
		return textPrivilege;
	}

	StringBuilder getTextShare() {
		return textShare;
	}

	void setMoney(int money) {
		this.money = money;
	}

	long getId() {
		return id;
	}

	String getName() {
		return name;
	}

	public int getMoney() {
		return money;
	}

	int getValidity() {
		return validity;
	}

	int getPrivilege() {
		return privilege;
	}

	int getNorm() {
		return norm;
	}

	long getTime() {
		return time;
	}

	int getNormTotal() {
		return normTotal;
	}

	/**
	 * True once setDetail has run, since only setDetail creates listNorm.
	 */
	boolean hasDetail() {
		return listNorm != null;
	}

	void setNormTotal(int normTotal) {
		this.normTotal = normTotal;
	}

	void updateNormGoods(Context context) {
		// normGoods is replaced with a new map each time; listNorm is not rebuilt here, so
		// packNorm must run afterwards to update the rows.
		MapLongToInt normGoods = this.normGoods = new MapLongToInt();
		long cid = this.id;
		List<FillingGoodsDO> listGoods = LogicFilling.getIns().init(context);
		FillingGoodsDO goods;
		int num, len = listGoods.size();
		for (int i = 0; i < len; i++) {
			// Only goods whose quantity for this coupon is above 0 are kept.
			if ((num = (goods = listGoods.get(i)).getNum(1, cid)) > 0) {
				normGoods.put(goods.getId(), num);
			}
		}
	}

	List<BeanCouponsNorm> getListNorm() {
		return listNorm;
	}

	SparseArray<SparseArray<BeanCouponsShare>> getMapShare() {
		return mapShare;
	}
}
