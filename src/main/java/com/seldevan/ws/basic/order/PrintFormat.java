/*
 * Builds the printable text for orders on one printer and caches one instance per printer id.
 * formatOrder reuses the inherited buffer _sbRs: it cuts the buffer back to its fixed header,
 * appends order number, time, address, goods lines and total, then packs the result into the
 * string sent to the printer. Goods lines are measured in GB18030 bytes so that names, quantities
 * and prices line up within the printer width. OrderPrintUtil calls initReceipt or initLabel once
 * after getInstance.
 */
package com.seldevan.ws.basic.order;

import android.content.res.Resources;
import android.util.LongSparseArray;

import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.device.printer.FormatReceiptBase;
import com.vellerix.mer.device.printer.Printer;

import java.io.UnsupportedEncodingException;

final class PrintFormat extends FormatReceiptBase
{
	/**
	 * Created on first use; keyed by printer id so each printer keeps its own width-dependent
	 * layout.
	 */
	private static LongSparseArray<PrintFormat> map;
	private final int GOODS_NUM_LENGTH = 3;
	private int goodsNameLengthMax;
	private String _cancel;
	private String _labelMoney;
	private String _sum;
	private String _sumTotal;

	private StringBuilder _footH20;
	private int _lengthKitchen;

	//label
	private int _lengthLabel;
	private StringBuilder _sbLabel;

	/**
	 * Returns the cached instance for a known printer id, even when a different Printer object is
	 * passed.
	 */
	public static PrintFormat getInstance(Printer printer)
	{
		long printerId = printer.getPrinterId();
		PrintFormat format;
		// 每台打印机缓存一个格式实例
		if(map == null)
		{
			map = new LongSparseArray<>();
			format = new PrintFormat(printer);
			map.append(printerId, format);
		}
		else
		{
			format = map.get(printerId);
			if(format == null)
			{
				format = new PrintFormat(printer);
				map.append(printerId, format);
			}
		}
		return format;
	}

	protected PrintFormat(Printer printer)
	{
		super(printer);
		_labelMoney = MyUtils.getString(R.string.money);
		_sum = MyUtils.getString(R.string.sum);
		// Name column width is the printer width minus 12 columns; width 32 gives 20.
		goodsNameLengthMax = getWidth() - 12;
		// The total line starts with goodsNameLengthMax − 1 spaces (19 for width 32), then the
		// total and money labels.
		StringBuilder sbTotal =  new StringBuilder(ALIGN_LEFT);
		for(int i=1;i<goodsNameLengthMax;i++)
			sbTotal.append(" ");
		_sumTotal = sbTotal.append(MyUtils.getString(R.string.od_tv_total)).append(_labelMoney).toString();
	}

	@Override
	protected void initReceipt(Resources mResources)
	{
		super.initReceipt(mResources);
		_cancel = mResources.getString(R.string.od_print_canel);
	}

	@Override
	protected StringBuilder getSn(Resources mResources)
	{
		return new StringBuilder(ALIGN_LEFT)
				.append(FONT_SIZE_NORMAL)
				.append(FONT_BOLD_CANCEL)
				.append(mResources.getString(R.string.aod_tv_sn));
	}

	protected String formatOrder(WsBasicOrderDO orderBean)
	{
		StringBuilder sbRs = _sbRs;
		// Keeps the first _lengthBegin characters and drops the previous order's body, so each
		// call overwrites the earlier result in the shared buffer.
		sbRs.delete(_lengthBegin, sbRs.length());
		sbRs.append(_orderSn).append(orderBean.getSn()).append("\n");
		formatOrderTime(orderBean.getOrderTime());
		formatAddr(orderBean.getName(), orderBean.getTel(), orderBean.getAddr());

		sbRs.append(getSeporator());
		sbRs.append(_goodsTitleLine);
		formatOgs(orderBean.getOgs());

		sbRs.append(getSeporator());
		sbRs
				.append(_sumTotal).append(MyUtils.getMoneyNum(orderBean.getTotal())).append("\n");
		sbRs.append(_bbg);

		return packRs(sbRs);
	}

	protected void formatOgs(WsBasicOgDO[] ogs)
	{
		int len = ogs.length;
		WsBasicOgDO goods;
		for(int i=0;i<len;i++)
		{
			goods = ogs[i];
			parseGoods(goods);
		}
	}

	protected void parseGoods(WsBasicOgDO goods)
	{
		String name = goods.getName();

		StringBuilder sbRs = _sbRs;
		try
		{
			// GB18030 byte length serves as the column width of the name.
			byte[] goodsNameBytes = name.getBytes("GB18030");
			name = new String(goodsNameBytes, "GB18030");

			// Recomputed per call and divided by the name font weight; width 32 and weight 2 give
			// 10 bytes per line. This local shadows the field of the same name.
			int goodsNameLengthMax = (getWidth() - 12)/_weightGoods;
			sbRs.append(_styleGoodsName);
			if(goodsNameBytes.length > goodsNameLengthMax)
			{
				// The first chunk shares its line with quantity and price; each later chunk gets a
				// line of its own.
				String nameTmp = getSubstring(name, goodsNameLengthMax);
				sbRs.append(nameTmp);
				appendGoodsNumAndPrice(nameTmp, goodsNameLengthMax, goods);

				// 名称过长时余下部分逐行打印
				name = name.substring(nameTmp.length());
				while(name.length() > 0)
				{
					sbRs
							.append(_styleGoodsName);
					nameTmp = getSubstring(name, goodsNameLengthMax);
					sbRs
							.append(nameTmp).append("\n");
					name = name.substring(nameTmp.length());
				}
			}
			else
			{
				sbRs.append(name);
				appendGoodsNumAndPrice(name, goodsNameLengthMax, goods);
			}
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
	}

	private void appendGoodsNumAndPrice(String nameTmp, int goodsNameLengthMax, WsBasicOgDO goods)
	{
		StringBuilder sbRs = _sbRs;
		StringBuilder sbNum = new StringBuilder().append(goods.getNumText()).append(goods.getUnit());
		int amountLength = getLength(sbNum);
		try
		{
			// Pads so that the quantity ends at a fixed column: a max of 20, a 12-byte name,
			// weight 1 and a quantity length of 2 give (20−12)·1+3−2 = 9 spaces.
			sbRs
					.append(_styleGoodsNum)
					.append(getSpace((goodsNameLengthMax - nameTmp.getBytes("GB18030").length)*_weightGoods + GOODS_NUM_LENGTH - amountLength))
					.append(sbNum);

			// Pads the quantity text to 4 characters before the price; a length of 2 adds 2
			// spaces.
			for(int i=sbNum.length();i<GOODS_NUM_LENGTH+1;i++)
				sbRs.append(" ");
			sbRs.append(MyUtils.getMoneyWithLabel(goods.getPrice())).append("\n");
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Prepares the label header (alignment, bold off, normal size) and records its length in
	 * _lengthLabel.
	 */
	void initLabel()
	{
		StringBuilder sbRs = new StringBuilder();
		sbRs.append(getAlign())
				.append(FONT_BOLD_CANCEL)
				.append(FONT_SIZE_NORMAL);

		_sbLabel = sbRs;
		_lengthLabel = sbRs.length();

		_footH20 = getFootH20();
	}
}
