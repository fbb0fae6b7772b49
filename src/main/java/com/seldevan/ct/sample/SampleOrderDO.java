/*
 * Holds one sample order: an id, a meal code, a list of goods entries (Og) and a list of Status
 * records. The current status is the last record in that list. The two JSON constructors read
 * "ogs" as nested arrays and "status" as objects. A local constructor builds a new order with one
 * fresh status record. Og turns a goods name, weight and makers into display text.
 */
package com.seldevan.ct.sample;

import com.seldevan.common.util.BbgJSONUtil;
import com.vellerix.mer.R;
import com.vellerix.mer.app.ShopBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SampleOrderDO {
	static final byte STATUS_NEW = 0;
	/**
	 * These hold the same values as SampleStatus; ViewGoods2 posts STATUS_DESTROY when it clears
	 * an order.
	 */
	static final byte STATUS_BOX = 7, STATUS_TAKEN = 4, STATUS_DESTROY = 9;

	private long id;
	private byte meal;
	private ArrayList<Og> ogs;
	private List<Status> statuses;

	private StringBuilder noOrderSpan;

	/**
	 * The meal comes from the caller, not from the JSON. Status records keep their JSON order, so
	 * the last array element becomes the current status.
	 */
	SampleOrderDO(JSONObject jo, byte meal, String split) {
		this.id = BbgJSONUtil.getLong(jo, "id", 0);
		this.meal = meal;
		JSONArray jaOgs = BbgJSONUtil.getJSONArray(jo, "ogs");
		initOgs(jaOgs, split);
		JSONArray jaStatus = BbgJSONUtil.getJSONArray(jo, "status");
		int lenStatus = jaStatus.length();
		this.statuses = new ArrayList<>(lenStatus);
		for (int i=0; i<lenStatus; i++) {
			statuses.add(new Status(BbgJSONUtil.getJSONObjectAt(jaStatus, i)));
		}
	}
	SampleOrderDO(JSONObject jo, String split) {
		// Prefers "mealNew" and falls back to "meal" when that is 0 or missing; for example,
		// mealNew absent and meal 2 gives meal 2.
		this(jo, (byte)BbgJSONUtil.getInt(jo, "mealNew", 0), split);
		if (meal == 0) {
			meal = (byte)BbgJSONUtil.getInt(jo, "meal", 0);
		}
	}

	/**
	 * Each element of "ogs" is itself a JSONArray, which Og parses positionally.
	 */
	private void initOgs(JSONArray jaOgs, String split) {
		int lenOgs = jaOgs.length();
		this.ogs = new ArrayList<>(lenOgs);
		for (int i=0; i<lenOgs; i++) {
			ogs.add(new Og(BbgJSONUtil.getJSONArrayAt(jaOgs, i), split));
		}
	}

	/**add order*/
	SampleOrderDO(long id, byte meal, ArrayList<Og> ogs) {
		this.id = id;
		this.meal = meal;
		this.ogs = ogs;

		// A locally added order starts with one STATUS_NEW record, stamped with the current user
		// and time, so getStatus returns STATUS_NEW.
		this.statuses = new ArrayList<>();
		this.statuses.add(new Status());
	}

	/**add order span*/
	SampleOrderDO(StringBuilder noOrderSpan) {
		// Span-only instance: id and meal stay 0 and ogs and statuses stay null, so only
		// getNoOrderSpan is meaningful here.
		this.noOrderSpan = noOrderSpan;
	}


	final long getId() {
		return id;
	}
	final byte getMeal() {
		return meal;
	}
	final int getMealResid() {
		int resId;
		switch (meal) {
			case Meal.BREAKFAST: resId = R.string.breakfast;
				break;
			case Meal.LUNCH: resId = R.string.lunch;
				break;
			case Meal.DINNER: resId = R.string.dinner;
				break;
			// Any meal code other than the three Meal cases, including 0, maps to the empty string
			// resource.
			default: resId = com.seldevan.common.R.string.empty;
		}
		return resId;
	}
	final StringBuilder getNoOrderSpan() {
		return noOrderSpan;
	}

	final ArrayList<Og> getOgs() {
		return ogs;
	}
	/**
	 * Every name is followed by ", ", trailing one included; for goods "a","b" the result is "a,
	 * b, ". Callers strip the last two characters.
	 */
	final StringBuilder getSbOgs() {
		StringBuilder sb = new StringBuilder();
		ArrayList<Og> ogs = this.ogs;
		int len = ogs.size();
		for (int i=0; i<len; i++) {
			sb.append(ogs.get(i).getName()).append(", ");
		}
		return sb;
	}

	final List<Status> getStatuses() {
		return statuses;
	}
	final byte getStatus() {
		// The last record is the current status; an empty list throws IndexOutOfBoundsException.
		return statuses.get(statuses.size()-1).status;
	}
	class Status {
		private byte status;
		private String editor;
		private long time;

		private Status() {
			this.status = STATUS_NEW;
			// Editor is the current shop user's name, and time is the local clock in milliseconds.
			this.editor = ShopBean.getIns().getMyName();
			this.time = System.currentTimeMillis();
		}
		private Status(JSONObject jo) {
			this.status = (byte)BbgJSONUtil.getInt(jo, "status", 0);
			this.editor = BbgJSONUtil.getString(jo, "editor");
			this.time = BbgJSONUtil.getLong(jo, "time", 0);
		}
		final int getStatusResid() {
			int resId;
			switch (status) {
				default: resId = status;
			}
			return resId;
		}
		final String getEditor() {
			return editor;
		}
		final long getTime() {
			return time;
		}
		final byte getStatus() {
			return status;
		}
	}

	static class Og {
		private String name;
		private short g;
		private String split;
		private String maker;

		Og(String name, short g, String split) {
			this.name = name;
			this.g = g;
			this.split = split;
		}
		/**
		 * Reads index 0 as name, index 1 as weight unless it is JSON null (g then stays 0), and
		 * optional index 2 as an array of makers; for example ["x",50,["a","b"]] gives g 50 and
		 * maker "a, b". On a JSONException the fields set so far are kept.
		 */
		Og(JSONArray ja, String split) {
			this.split = split;
			try {
				this.name = ja.getString(0);
				if (!ja.isNull(1)) {
					this.g = (short)ja.getInt(1);
				}
				if (ja.length() > 2) {
					StringBuilder sbMaker = new StringBuilder();
					JSONArray jaMaker = ja.getJSONArray(2);
					for (int i=0; i<jaMaker.length(); i++) {
						sbMaker.append(", ").append(jaMaker.get(i));
					}
					// substring(2) drops the leading ", "; an empty maker array leaves maker null.
					this.maker = sbMaker.length() > 0 ? sbMaker.substring(2) : null;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		final String getName() {
			return name;
		}
		final short getG() {
			return g;
		}
		final String getMaker() {
			return maker;
		}
		final void setMaker(String maker) {
			this.maker = maker;
		}

		/**
		 * A weight of 0 or less is omitted; for example name "x", split " ", g 50 and no maker
		 * give "x 50g".
		 */
		final CharSequence getCont() {
			StringBuilder sb = new StringBuilder(name);
			if (g > 0) {
				sb.append(split).append(g).append('g');
			}
			if(maker != null) {
				sb.append(", 制作人: ").append(maker);
			}
			return sb.toString();
		}

		/**
		 * ViewGoods2 relies on this when it appends Og objects to a StringBuilder for the dialog
		 * text.
		 */
		@Override
		public String toString() {
			return getCont().toString();
		}
	}

}
