/*
 * Parses one bill from JSON either as a group of detail lines or as a single line, and exposes its
 * amounts as two-decimal text through IItemBill. Amounts are stored as integer hundredths and
 * divided by 100 when read. Detail lines take their time from the enclosing bill but map optType
 * to labels through their own switch.
 */
package com.vellerix.mer.finance;

import com.seldevan.common.util.BbgJSONUtil;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class BeanItemBill implements IItemBill {
	/**
	 * Read without defaults, unlike the other fields, and kept boxed.
	 */
	private Long oid;
	private Integer type;
	private long optTime;
	private int optType;
	private List<Detail> listDetail;
	private int num;
	private int balance;

	BeanItemBill(JSONObject jo) {
		this.oid = BbgJSONUtil.getLong(jo, "oid");
		this.type = BbgJSONUtil.getInt(jo, "type");
		this.optTime = BbgJSONUtil.getLong(jo, "optTime", 0L);
		// A missing optType becomes -1, which getOptResId maps to the order label.
		this.optType = BbgJSONUtil.getInt(jo, "optType", -1);

		// With a listDetail array, num and balance come from the details and the top-level num and
		// total keys are ignored; without one they are read directly.
		JSONArray jaDetail = BbgJSONUtil.getJSONArray(jo, "listDetail");
		if (jaDetail != null) {
			listDetail = new ArrayList<Detail>(jaDetail.length());
			// Walks backwards so listDetail holds the details in reverse JSON order, adding each
			// num to the bill total, e.g. nums 500 and -200 give 300; the int sum wraps on
			// overflow.
			for (int i = jaDetail.length() - 1; i >= 0; i--) {
				Detail item = new Detail(BbgJSONUtil.getJSONObjectAt(jaDetail, i));
				listDetail.add(item);

				num += item.num;
			}

			// After the reversal this is the last detail in the JSON. An empty array leaves it 0.
			if (!listDetail.isEmpty()) {
				balance = listDetail.get(0).balance;
			}
		} else {
			this.num = BbgJSONUtil.getInt(jo, "num", 0);
			this.balance = BbgJSONUtil.getInt(jo, "total", 0);
		}
	}

	Long getOid() {
		return oid;
	}

	Integer getType() {
		return type;
	}

	@Override
	public StringBuilder getBalance() {
		// Hundredths to units as a float, e.g. 12345 becomes 123.45 before parseDot2; float keeps
		// only about seven significant digits.
		return MyUtils.parseDot2(balance / 100F);
	}

	@Override
	public StringBuilder getNum() {
		return MyUtils.parseDot2(num / 100F);
	}


	@Override
	public boolean isIncome() {
		// Uses the summed sign, so a total of 0 is not income.
		return num > 0;
	}

	@Override
	public String getOptTime() {
		return MyUtils.getFormatDate(optTime);
	}

	@Override
	public int getOptResId() {
		int optRes;
		// Only draw, card, draw fee and refund tax have their own labels; any other value,
		// including the -1 default, shows the order label.
		switch (optType) {
		case PARSE_MTYPE_DRAW:
			optRes = R.string.af_opt_draw;
			break;
		case PARSE_MTYPE_CARD:
			optRes = R.string.af_opt_card;
			break;
		case PARSE_MTYPE_DRAW_FEE:
			optRes = R.string.af_opt_draw_fee;
			break;
		case PARSE_MTYPE_REFUND_TAX:
			optRes = R.string.af_opt_refund_tax;
			break;
		default:
			optRes = R.string.af_opt_order;
			break;
		}

		return optRes;
	}

	List<Detail> getListDetail() {
		// Null when the JSON had no listDetail array.
		return listDetail;
	}

	/**
	 * Inner, not static, so each detail can reach its enclosing bill's time.
	 */
	class Detail implements IItemBill {
		private Long pmid;
		private int optType;
		private int num;
		private int balance;

		Detail(JSONObject jo) {
			balance = BbgJSONUtil.getInt(jo, "total", 0);
			pmid = BbgJSONUtil.getLong(jo, "pmid");
			num = BbgJSONUtil.getInt(jo, "num", 0);
			// A missing optType becomes 0, which falls to the empty label.
			optType = BbgJSONUtil.getInt(jo, "optType", 0);
		}

		Long getPmid() {
			return pmid;
		}

		@Override
		public StringBuilder getNum() {
			return MyUtils.parseDot2(num / 100F);
		}

		@Override
		public boolean isIncome() {
			// Income here depends only on the shop type, not on the sign of num as in the
			// enclosing bill.
			return optType == PARSE_MTYPE_SHOP;
		}

		@Override
		public StringBuilder getBalance() {
			return MyUtils.parseDot2(balance / 100F);
		}

		@Override
		public String getOptTime() {
			// Details carry no time of their own.
			return BeanItemBill.this.getOptTime();
		}

		@Override
		public int getOptResId() {
			int typeRes;
			switch (optType) {
			case PARSE_MTYPE_CARD:
				typeRes = R.string.af_opt_card;
				break;
			case PARSE_MTYPE_MALL:
				typeRes = R.string.af_opt_mall;
				break;
			case PARSE_MTYPE_MALL_BASE:
				typeRes = R.string.af_opt_mall_base;
				break;
			case PARSE_MTYPE_COUR:
			// Both courier types share one label.
			case PARSE_MTYPE_COUR_BBG:
				typeRes = R.string.af_opt_cour;
				break;
			case PARSE_MTYPE_COUR_TAX:
				typeRes = R.string.af_opt_cour_tax;
				break;
			case PARSE_MTYPE_SHOP:
				typeRes = R.string.af_opt_shop;
				break;
			case PARSE_MTYPE_SHOP_UNIFY:
				typeRes = R.string.af_opt_shop_unify;
				break;
			case PARSE_MTYPE_MARKET:
				typeRes = R.string.af_opt_market;
				break;
			case PARSE_MTYPE_TAX:
				typeRes = R.string.af_opt_tax;
				break;
			default:
				typeRes = R.string.empty;
				break;
			}

			return typeRes;
		}
	}

}
