/*
 * Builds printer command strings for order slips: stall tickets, per-unit kitchen slips, labels
 * and cancellation slips, keeping one formatter per printer id. `initKitchen` and `initLabel`
 * build the prefix builders `_sbKitchen` and `_sbLabel` and record their lengths. Each later
 * format call cuts its builder back to that length before appending order data, so `initKitchen`
 * must run before `concatStallKitchen` or `formatKitchenShop`, and `initLabel` before
 * `formatLabel`. Output mixes font, alignment and cut-paper commands from the base class, and
 * several results pass through `packRs`.
 */
package com.seldevan.mer.order;

import android.content.res.Resources;
import android.util.LongSparseArray;

import com.seldevan.cons.OrderTypeNew;
import com.seldevan.mer.shop.stall.BeanStall;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.device.printer.FormatReceiptBbgBase;
import com.vellerix.mer.device.printer.IOrderReceipt;
import com.vellerix.mer.device.printer.Printer;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

final class PrintFormat extends FormatReceiptBbgBase
{
	/**
	 * Creates the map on the first call and adds a new formatter for an id not seen before. Later
	 * calls with the same id return that same instance, so its prefix builders are shared by every
	 * caller for that printer.
	 */
	public static PrintFormat getInstance(Printer device)
	{
		final long printerId = device.getPrinterId();
		PrintFormat fmt;
		if (map == null)
		{
			map = new LongSparseArray<PrintFormat>();
			fmt = new PrintFormat(device);
			map.append(printerId, fmt);
		}
		else
		{
			fmt = map.get(printerId);

			if (fmt == null)
			{
				// 这台打印机没有初始化过
				fmt = new PrintFormat(device);
				map.append(printerId, fmt);
			}
		}
		return fmt;
	}

	protected PrintFormat(Printer device)
	{
		super(device);
	}

	@Override
	protected void initReceiptNet(Resources res, Printer device)
	{
		super.initReceiptNet(res, device);
		// Cancellation heading, loaded with the base receipt resources and printed first by
		// `formatCancel`.
		_cancel = res.getString(R.string.od_print_canel);
	}

	/** 厨房单是网店则指定order编号，是商家则指定分拣单 */
	void initKitchen(boolean isStore, Resources res)
	{
		if (isStore)
		{
			_sbKitchen = new StringBuilder(FONT_SIZE_BIG).append(res.getString(R.string.order_online)).append(FONT_SIZE_NORMAL).append(" ")
					.append(res.getString(R.string.aod_tv_sn)).append(FONT_SIZE_MIDDLE);
		}
		else
		{
			_sbKitchen = new StringBuilder(FONT_SIZE_MIDDLE).append(ALIGN_CENTER).append(res.getString(R.string.print_cont_dispatch)).append("\n").append(ALIGN_LEFT);
		}
		// Prefix length lets each format call delete everything after it and reuse the builder.
		_lengthKitchen = _sbKitchen.length();
	}

	/**
	 * The label prefix is the base alignment with bold off and normal font; the footer is cached
	 * once and added to every label by `formatLabel(String, String)`.
	 */
	void initLabel()
	{
		final StringBuilder sbRs = new StringBuilder();
		sbRs.append(getAlign()).append(FONT_BOLD_CANCEL).append(FONT_SIZE_NORMAL);
		_sbLabel = sbRs;
		_lengthLabel = _sbLabel.length();
		_footH20 = getFootH20();
	}

	@Override
	protected String formatOrder(IOrderReceipt order)
	{
		return super.formatOrder(order);
	}

	// stall sn shop num
	String concatStallKitchen(BeanOrder order, Map<BeanStall, List<CharSequence>> mapPrintData)
	{
		final StringBuilder sbKitchen = _sbKitchen;
		// Trims the shared prefix back to its initial length and adds this order's sn, so every
		// stall block below repeats the same header.
		sbKitchen.delete(_lengthKitchen, sbKitchen.length());
		sbKitchen.append(order.getSn()).append("\n");
		final StringBuilder sbRs = new StringBuilder();
		// Each stall gets its name centred in big font, an address line when one is set, the
		// header, then its prepared item lines; block order follows the map's key iteration.
		for (final BeanStall stall : mapPrintData.keySet())
		{
			sbRs.append(FONT_SIZE_BIG).append(ALIGN_CENTER).append(stall.getName()).append("\n").append(ALIGN_LEFT);
			if (MyUtils.notEmpty(stall.getAddr()))
				sbRs.append(FONT_SIZE_MIDDLE).append(stall.getAddr()).append("\n");
			sbRs.append(sbKitchen);
			for (final CharSequence item : mapPrintData.get(stall))
				sbRs.append(item);
			// A cut after each stall block gives every stall its own slip.
			sbRs.append(getCutPaperCmd());
		}
		return sbRs.toString();
	}

	/**
	 * The unit prints as "/" plus the unit when set, else as one space. No components gives one
	 * line; one component gives one line with its name; several components give a name line and
	 * then one line per component with its own amount and stall price.
	 */
	CharSequence getItemStallKitchen(BeanOrderGoods goods)
	{
		final StringBuilder sb = new StringBuilder(FONT_SIZE_BIG);
		CharSequence unit;
		if (goods.getUnit() != null)
			unit = new StringBuilder("/").append(goods.getUnit());
		else
			unit = " ";

		final BeanOrderGoods.ItemComp[] listComp = goods.getCompList();
		if (listComp == null)
		{
			appendPriceStallAndUnit(sb, goods.getAmount(), goods.getPriceStall(), unit);
			sb.append(FONT_SIZE_BIG).append(getGoodsNameForKitch(goods)).append("\n");
		}
		else if (listComp.length == 1)// 仅有一种搭配
		{
			appendPriceStallAndUnit(sb, listComp[0].getAmount(), listComp[0].getPriceStall(), unit);
			sb.append(FONT_SIZE_BIG).append(getGoodsNameForKitch(goods)).append(FONT_SIZE_MIDDLE).append(" ").append(listComp[0].getName()).append("\n");
		}
		else
		{ // 每个搭配单独数量
			sb.append(getGoodsNameForKitch(goods)).append("\n");
			for (int i = 0; i < listComp.length; ++i)
			{
				sb.append(FONT_SIZE_BIG).append(" ");
				appendPriceStallAndUnit(sb, listComp[i].getAmount(), listComp[i].getPriceStall(), unit);
				sb.append(FONT_SIZE_MIDDLE).append(listComp[i].getName()).append("\n");
			}
		}
		return sb;
	}

	private void appendPriceStallAndUnit(StringBuilder sb, int amount, Integer priceStall, CharSequence unit)
	{
		// For amount 2 and unit "/box" this gives "2", the stall price with money label in normal
		// font, then "/box".
		sb.append(amount).append(FONT_SIZE_NORMAL).append(MyUtils.getMoneyWithLabel(priceStall)).append(unit);
	}

	private CharSequence getGoodsNameForKitch(BeanOrderGoods goods)
	{
		// Appends the description after a space only when it is non-null.
		return goods.getDescr() == null ? goods.getName() : new StringBuilder(goods.getName()).append(" ").append(goods.getDescr());
	}

	String formatKitchenShop(BeanOrder order)
	{
		final StringBuilder sbRs = new StringBuilder();
		_sbKitchen.delete(_lengthKitchen, _sbKitchen.length());
		String sn = Integer.toString(order.getSn());
		// A copy of the prefix, so the header edits below leave the shared builder unchanged.
		final StringBuilder sbSn = new StringBuilder(_sbKitchen).append("\n");
		// Only the last three digits print big and bold; for sn 12345, "12" prints in normal font
		// and "345" big, while sn 987 prints whole in big font.
		if (sn.length() > 3)
		{
			// 太长了就截取为普通字体，短的才大
			sbSn.append(FONT_SIZE_NORMAL).append(sn.substring(0, sn.length() - 3));
			sn = sn.substring(sn.length() - 3);
		}
		sbSn.append(FONT_SIZE_BIG).append(FONT_BOLD).append(sn);// sn
		sbSn.append(FONT_SIZE_NORMAL).append(FONT_BOLD_CANCEL);

		// Dine-in and pickup types get their label, the two team types get none, and every other
		// type gets the delivery label.
		switch (order.getType()) {
			case OrderTypeNew.TYPE_CT_INSHOP_ON:// 堂吃
			case OrderTypeNew.TYPE_CT_INSHOP_SCAN:
				sbSn.append("堂食");
				break;

			case OrderTypeNew.TYPE_CT_TAKEN_ON:
			case OrderTypeNew.TYPE_CT_TAKEN_SCAN:
				sbSn.append("自提");
				break;

			case OrderTypeNew.TYPE_CT_TEAM_ON:
			case OrderTypeNew.TYPE_CT_TEAM_ON_LESSOR:
				break;

			default:
				sbSn.append("送达");
				break;
		}
		if (order.getTimeExpe() != null)
			sbSn.append(FONT_SIZE_BIG).append(order.getTimeExpe());
		sbSn.append(FONT_SIZE_NORMAL).append("\n");

		final BeanOrderGoods[] goodsList = order.getListGoods();
		for (int i = 0; i < goodsList.length; i++)
		{
			// Every goods item expands into per-unit slips that share this header and the order
			// remark.
			sbRs.append(formatKitchenGoodsSingle(goodsList[i], sbSn, order.getRemark()));
		}
		return packRs(sbRs);
	}

	// 相同商品在一起
	private StringBuilder formatKitchenGoodsTogether(BeanOrderGoods goods, StringBuilder sbSn)
	{
		final BeanOrderGoods.ItemComp[] compList = goods.getCompList();
		// Copies the header so `sbSn` stays reusable for other goods; this variant prints one slip
		// per goods item with its total amount instead of one per unit.
		StringBuilder sbOrder = new StringBuilder(sbSn);
		StringBuilder sbUnit = new StringBuilder();
		sbUnit.append(FONT_SIZE_NORMAL).append(goods.getUnit()).append(FONT_SIZE_BIG);
		if (compList == null)
		{
			sbOrder.append(FONT_BOLD).append(FONT_SIZE_BIG).append(goods.getAmount()).append(sbUnit).append(goods.getName()).append("\n");
		}
		else if (compList.length == 1)// 仅有一种搭配
		{
			sbOrder.append(FONT_BOLD).append(FONT_SIZE_BIG).append(goods.getAmount()).append(sbUnit).append(goods.getName()).append(" ").append(FONT_SIZE_MIDDLE).append(compList[0].getName())
					.append("\n");
		}
		else
		{ // 每个搭配单独数量
			sbOrder.append(FONT_BOLD).append(FONT_SIZE_BIG).append(goods.getAmount()).append(sbUnit).append(goods.getName()).append("\n");
			sbOrder.append(FONT_SIZE_MIDDLE).append(FONT_BOLD_CANCEL);
			for (int j = 0; j < compList.length; j++)
			{
				sbOrder.append(compList[j].getAmount()).append("-").append(compList[j].getName()).append("\n");
			}
		}
		sbOrder.append(getCutPaperCmd());
		return sbOrder;
	}

	// 分开
	private StringBuilder formatKitchenGoodsSingle(BeanOrderGoods goods, StringBuilder sbSn, String remark)
	{
		// One cut slip per unit. Amount 3 without components gives slips numbered 1, 2, 3. With
		// components, numbering restarts per component, so amounts 2 and 1 give 1, 2, then 1. The
		// remark is added only when non-empty.
		final StringBuilder rs = new StringBuilder();
		final BeanOrderGoods.ItemComp[] compList = goods.getCompList();
		StringBuilder sbOrder;
		if (compList == null)
		{
			for (int j = 0; j < goods.getAmount(); j++)
			{
				sbOrder = new StringBuilder();
				sbOrder = sbOrder.append(j + 1).append(sbSn);
				sbOrder.append(FONT_BOLD).append(FONT_SIZE_BIG).append(goods.getName()).append("\n");
				if (remark != null && remark.length() > 0)
					sbOrder.append(remark).append("\n");
				sbOrder.append(getCutPaperCmd());
				rs.append(sbOrder);
			}
			return rs;
		}
		for (int i = 0; i < compList.length; i++)
		{
			for (int j = 0; j < compList[i].getAmount(); j++)
			{
				sbOrder = new StringBuilder();
				sbOrder = sbOrder.append(j + 1).append(sbSn);
				sbOrder.append(FONT_BOLD).append(FONT_SIZE_BIG).append(goods.getName()).append(" ").append(FONT_SIZE_MIDDLE).append(compList[i].getName()).append("\n");
				if (remark != null && remark.length() > 0)
					sbOrder.append(remark).append("\n");
				sbOrder.append(getCutPaperCmd());
				rs.append(sbOrder);
			}
		}
		return rs;
	}

	String formatLabel(BeanOrder order)
	{
		// Reuses the shared label builder, cut back to the prefix, so the result holds only this
		// order's labels.
		final StringBuilder sbRs = _sbLabel;
		sbRs.delete(_lengthLabel, sbRs.length());

		final String sn = Integer.toString(order.getSn());
		StringBuilder sbOrder;

		final BeanOrderGoods[] goodsList = order.getListGoods();
		BeanOrderGoods.ItemComp[] compList;
		for (int i = 0; i < goodsList.length; i++)
		{
			compList = goodsList[i].getCompList();
			if (compList == null)
			{
				// One label is built per goods item and appended `amount` times; an amount of 0
				// adds none.
				sbOrder = formatLabel(sn, goodsList[i].getName());
				for (int j = 0; j < goodsList[i].getAmount(); j++)
					sbRs.append(sbOrder);
			}
			else
			{
				final StringBuilder sbComp = new StringBuilder(goodsList[i].getName());
				sbComp.append(" ");
				final int goodsLength = sbComp.length();
				for (int j = 0; j < compList.length; j++)
				{
					// Resets to "name " before each component, giving labels such as "name
					// component".
					sbComp.delete(goodsLength, sbComp.length());
					sbComp.append(compList[j].getName());
					sbOrder = formatLabel(sn, sbComp.toString());
					for (int k = 0; k < compList[j].getAmount(); k++)
						sbRs.append(sbOrder);
				}
			}
		}

		return packRs(sbRs);
	}

	String formatCancel(BeanOrder order, StringBuilder contPrinted)
	{
		// The cancel slip holds the heading, the sn via `formatSnNum`, name and phone, and then
		// the previously printed content in middle font.
		final StringBuilder sb = new StringBuilder(FONT_SIZE_BIG);
		sb.append(ALIGN_LEFT).append(_cancel);
		sb.append(FONT_SIZE_NORMAL).append(FONT_BOLD_CANCEL);
		String str;

		str = Integer.toString(order.getSn());
		formatSnNum(sb, str);

		sb.append(order.getName()).append(" ").append(order.getTel()).append("\n").append(FONT_SIZE_MIDDLE).append(contPrinted);

		// Cuts when the printer is set to cut; otherwise three blank lines leave a margin.
		if (isCut())// 切纸
			sb.append(getCutPaperCmd());
		else
			// 留小空白
			sb.append("\n\n\n");

		return packRs(sb);
	}

	/** 根据item取好宽高，逐个格式化label */
	protected StringBuilder formatLabel(String sn, String content)
	{
		// The first row holds the sn; the remaining `height - 1` rows take successive chunks of
		// content from `getSubstring` at the label width, and rows after the content runs out stay
		// blank. The cached footer closes the label.
		final StringBuilder tmp = new StringBuilder();
		final int width = getWidth();
		// Line spacing is switched before the sn row and switched again after it.
		tmp.append(lineSpace((byte) 7));
		try
		{
			// Padding counts GB18030 bytes, so a two-byte character takes two columns; with width
			// 30 and sn "123" it adds 27 spaces.
			tmp.append(sn).append(getSpace(width - sn.getBytes("GB18030").length)).append("\n");
		}
		catch (final UnsupportedEncodingException e1)
		{
			e1.printStackTrace();
		}
		tmp.append(lineSpace((byte) -1));
		// row 1 sn
		String temp;
		int height = getHeight();
		// 其余行打印内容
		for (int i = 1; i < height; i++)
		{
			if (content.length() > 0)
			{
				try
				{
					temp = getSubstring(content, width);
					tmp.append(temp).append(getSpace(width - temp.getBytes("GB18030").length));
					// Drops the characters just printed so the next row continues where this one
					// stopped.
					content = content.substring(temp.length());
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			tmp.append("\n");
		}
		tmp.append(_footH20);
		return tmp;
	}

	/** 厨房单网店的字体，编号居左，share，order用同一个sb */
	private StringBuilder _sbKitchen;
	/** label，order用相同的sb */
	private StringBuilder _sbLabel;
	/** 厨房单和标签前缀的长度 */
	private int _lengthKitchen, _lengthLabel;
	// 标签的尾部
	private StringBuilder _footH20;
	/** 取消 */
	private String _cancel;

	/**
	 * Cache keyed by printer id, shared across all callers.
	 */
	private static LongSparseArray<PrintFormat> map;
}
