/*
 * Turns a BeanDispatchGoods order into printer text for two outputs: kitchen dispatch tickets and
 * goods labels. getInstance caches one instance per printer id, and each instance keeps its own
 * buffers. initKitchen or initLabel must run before the matching format method, because they
 * create the buffer and record its prefix length. formatKitchen prints one ticket per order, or
 * one combined ticket for courier orders, and fits the goods text into a fixed height through
 * appendForHeightLimit. formatGoodsLabal prints one label per unit ordered, wrapping the goods
 * text across fixed-width rows.
 */
package com.seldevan.mer.kitchen;

import android.content.res.Resources;
import android.util.LongSparseArray;

import com.seldevan.cons.OrderTypeNew;
import com.seldevan.mer.kitchen.BeanDispatchGoods.BeanDispatchGoodsAttr;
import com.seldevan.mer.kitchen.BeanDispatchGoods.BeanDispatchGoodsAttr.ItemOrder;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.device.printer.FormatBase;
import com.vellerix.mer.device.printer.Printer;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;

/**
 * 厨房打印机订单打印格式
 */
final class PrintFormat extends FormatBase {

	/**
	 * Cache of formatters keyed by printer id, created on first use; a given printer id always
	 * maps to the same instance and its buffers.
	 */
	private static LongSparseArray<PrintFormat> map;

	/**
	 * 获取打印格式化工具实例<br/>
	 * 
	 * @param printer
	 *            打印初始对象
	 * @return {@link PrintFormat}
	 */
	public static PrintFormat getInstance(Printer printer) {

		long printerId = printer.getPrinterId();

		PrintFormat instance = null;

		if (map == null) {
			map = new LongSparseArray<PrintFormat>();
			instance = new PrintFormat(printer);
			map.append(printerId, instance);
		} else {
			instance = map.get(printerId);

			if (instance == null) {
				instance = new PrintFormat(printer);
				map.append(printerId, instance);
			}
		}
		return instance;
	}

	protected PrintFormat(Printer printer) {
		super(printer);
	}

	private StringBuilder _footH40 = getFootH40();

	protected final StringBuilder _footH20 = getFootH20();
	protected final StringBuilder _footH30 = getFootH30();

	/**
	 * 格式化后的内容
	 */
	private StringBuilder _sbRsKitchen;

	/** 结果初始长度 */
	private int _lengthKitchen;

	/**
	 * 订单类型显示文字：外卖、店内、自取
	 */
	private String _online, _inshop, _taken;

	/**
	 * 初始化配送单格式及订单类型文字
	 */
	void initKitchen(Resources mResources) {

		// A new buffer on each init; its prefix (the left-align command) is kept across orders by
		// resetKitchen.
		_sbRsKitchen = new StringBuilder();

		_sbRsKitchen.append(ALIGN_LEFT);

		_lengthKitchen = _sbRsKitchen.length();

		_online = mResources.getString(R.string.order_online);
		_inshop = mResources.getString(R.string.inshop);
		_taken = mResources.getString(R.string.taken);

	}

	private void resetKitchen() {

		// Cuts the buffer back to the prefix length recorded in initKitchen, so each run starts
		// with only the alignment command.
		_sbRsKitchen.delete(_lengthKitchen, _sbRsKitchen.length());
	}

	/**
	 * 格式化配送单据
	 * 
	 * @param bean
	 * @return
	 */
	String formatKitchen(BeanDispatchGoods bean) {
		resetKitchen();

		Iterator<BeanDispatchGoodsAttr> iteratorAttr = bean.getListAttr()
				.iterator();

		while (iteratorAttr.hasNext()) {
			BeanDispatchGoodsAttr attr = iteratorAttr.next();
			Iterator<ItemOrder> iteratorOrder = attr.getListOrder().iterator();

			// 外卖订单：合并所有订单的数量，打印一张
			if (attr.getType() == OrderTypeNew.TYPE_CT_COUR_OFF) {

				// Courier groups sum the amounts of all their orders and print one ticket with the
				// total and the finish time; orders of 2 and 3 give one ticket for 5.
				int amount = 0;

				while (iteratorOrder.hasNext()) {
					ItemOrder item = iteratorOrder.next();
					amount += item.getAmount();
				}

				formatDispatch(bean.getName(), amount, attr.getAttr(),
						bean.getAttrSpecial(), attr.getExtra(),
						MyUtils.getFormatTime(bean.getTimeFinish()));

				continue;
			}

			while (iteratorOrder.hasNext()) {
				ItemOrder item = iteratorOrder.next();
				// Other groups print one ticket per order, labelled with the in-shop text for
				// TYPE_CT_INSHOP_OFF and the take-away text for any other type.
				String type = attr.getType() == OrderTypeNew.TYPE_CT_INSHOP_OFF ? _inshop : _taken;

				formatDispatch(bean.getName(), item.getAmount(), attr.getAttr(),
						bean.getAttrSpecial(), attr.getExtra(), type,
						item.getSn());
			}
		}

		return packRs(_sbRsKitchen);
	}

	/**
	 * 格式化配送单,外卖订单
	 * 
	 * @param name
	 *            商品基本名
	 * @param num
	 *            商品数量
	 * @param attrNormal
	 *            基本属性
	 * @param attrSpecial
	 *            特殊属性
	 * @param extra
	 *            附加属性
	 * @param time
	 *            完成时间
	 */
	private void formatDispatch(String name, int num, String attrNormal,
			String attrSpecial, String extra, String time) {

		String numTmp = MyUtils.parse(num);// 标题头需增加数量的显示

		// Padding is computed against half the printer width while setHeader has switched to the
		// large font; with width 48 and num 12, 24 - 7 - 2 gives 15 spaces before the order-type
		// text.
		int lenSpace = getWidth() / 2 - 7 - numTmp.length();

		setHeader();
		// The time is printed in normal size without bold, then the large size is restored before
		// the line ends.
		_sbRsKitchen.append(numTmp).append(getSpace(lenSpace)).append(_online)
				.append(FONT_BOLD_CANCEL).append(FONT_SIZE_NORMAL).append(time)
				.append(FONT_SIZE_BIG).append("\n");
		_sbRsKitchen.append(FONT_BOLD);
		_sbRsKitchen.append(FONT_SIZE_BIG);

		formatDispatchGoods(name, num, attrNormal, attrSpecial, extra);
		_sbRsKitchen.append(_footH40);
		// The courier ticket ends with a paper-cut command after the footer.
		_sbRsKitchen.append(getCutPaperCmd());

	}

	/**
	 * 格式化配送单,店内及自取订单
	 * 
	 * @param name
	 *            商品基本名
	 * @param num
	 *            商品数量
	 * @param attrNormal
	 *            基本属性
	 * @param attrSpecial
	 *            特殊属性
	 * @param extra
	 *            附加属性
	 * @param type
	 *            订单类型文字
	 * @param sn
	 *            订单号
	 */
	private void formatDispatch(String name, int num, String attrNormal,
			String attrSpecial, String extra, String type, String sn) {

		String numTmp = MyUtils.parse(num);

		// With width 48, num 3 and sn A102, 24 - 1 - 4 - 5 leaves 14 spaces; sn must not be null.
		int lenSpace = getWidth() / 2 - numTmp.length() - sn.length() - 5;

		setHeader();
		_sbRsKitchen.append(numTmp).append(getSpace(lenSpace)).append(type)
				.append(" ").append(sn).append("\n");

		formatDispatchGoods(name, num, attrNormal, attrSpecial, extra);
		_sbRsKitchen.append(_footH40);
	}

	protected void setHeader() {
		_sbRsKitchen.append(FONT_BOLD);
		_sbRsKitchen.append(FONT_SIZE_BIG);
		_sbRsKitchen.append(lineSpace((byte) 1));
	}

	/**
	 * 格式化一条商品订单
	 * 
	 * @param name
	 *            商品基本名
	 * @param num
	 *            商品数量
	 * @param attrNormal
	 *            基本属性
	 * @param attrSpecial
	 *            特殊属性
	 * @param extra
	 *            附加属性
	 */
	private void formatDispatchGoods(String name, int num, String attrNormal,
			String attrSpecial, String extra) {

		StringBuilder sbAttr = new StringBuilder();// 属性规格
		if (MyUtils.notEmpty(attrNormal)) {
			sbAttr.append(attrNormal);
		}

		if (MyUtils.notEmpty(attrSpecial)) {
			sbAttr.append(attrSpecial);
		}

		// Height budget for the goods block is the printer height minus 3; each append below
		// spends from it, and later parts are skipped once it reaches 0.
		int height = getHeight() - 3;

		// 商品名称，存在附加说明时附在名称后面
		StringBuilder nameAndExtra = new StringBuilder(name);
		if (height > 0 && MyUtils.notEmpty(extra)) {
			// Extra notes follow the name after a plus sign; the ^& sequence is shown as a
			// full-width comma, as it is in the attributes.
			nameAndExtra.append("+").append(extra.replace("^&", "，"));
			height = appendForHeightLimit(nameAndExtra.toString(), getWidth(),
					height);
		} else {
			height = appendForHeightLimit(name, getWidth(), height);
		}

		_sbRsKitchen.append("\n");

		// Attributes are printed only if budget is left after the name.
		if (height > 0 && sbAttr.length() > 0) {
			height = appendForHeightLimit(sbAttr.toString().replace("^&", "，"),
					getWidth(), height);
		}

		_sbRsKitchen.append(FONT_SIZE_NORMAL);

		// Leftover budget becomes blank lines, plus one more, padding the ticket; when the budget
		// is used up no padding is added.
		if (height > 0) {

			for (int i = 0; i < height; i++) {
				_sbRsKitchen.append("\n");
			}

			_sbRsKitchen.append("\n");

		}
	}

	/**
	 * 将内容追加到结果中，超出行数限制时截断并以".."结尾
	 * 
	 * @param cont
	 *            待追加内容
	 * @param maxLineLength
	 *            每行最大字节数
	 * @param heightMax
	 *            行数限制
	 * @return 剩余总行数
	 */
	private int appendForHeightLimit(final String cont, final int maxLineLength,
			int heightMax) {

		try {
			// Length is measured in GB18030 bytes, so a two-byte character counts double against
			// the width.
			int lengthTmp = cont.getBytes("GB18030").length;
			// Heights count in steps of 2 per printed line. With 60 bytes and a width of 48:
			// (120/48)*2 = 4, and the remainder 24 adds 2, giving 6.
			int heightTmp = (lengthTmp * 2 / maxLineLength) * 2;

			if ((lengthTmp * 2 % maxLineLength) != 0) {
				heightTmp += 2;
			}

			if (heightTmp <= heightMax) {
				_sbRsKitchen.append(cont);
				heightMax = heightMax - heightTmp;
			} else {
				// On overflow the text is cut to heightMax * width / 4 - 3 bytes and ended with
				// two dots; with 4 left and width 48 that is 45 bytes, and the budget drops to 0.
				_sbRsKitchen.append(
						subStringByByteLenght(cont, heightMax * maxLineLength
								/ 4 - 3)).append("..");
				heightMax = 0;
			}
		} catch (UnsupportedEncodingException e) {
			// If the encoding is unavailable, nothing is appended and the budget becomes 0, so
			// callers skip the remaining parts.
			e.printStackTrace();
			heightMax = 0;
		}

		return heightMax;
	}

	// ******************************************************************************
	// 功能 : 商品标签打印
	// ******************************************************************************
	private StringBuilder _sbRsLabel;
	/**
	 * 结果初始化长度
	 */
	private int _lengthLabel;

	/**
	 * 初始化标签格式
	 */
	void initLabel(Resources mResources) {

		// A new buffer on each init, starting with the alignment, bold-off and normal-size
		// commands; its length at this point is the prefix length.
		_sbRsLabel = new StringBuilder();

		_sbRsLabel.append(getAlign()).append(FONT_BOLD_CANCEL)
				.append(FONT_SIZE_NORMAL);

		_lengthLabel = _sbRsLabel.length();

	}

	private void resetLabel() {
	}

	/**
	 * 生成商品标签
	 */
	public String formatGoodsLabal(BeanDispatchGoods bean) {
		resetLabel();
		Iterator<BeanDispatchGoodsAttr> iteratorAttr = bean.getListAttr()
				.iterator();

		StringBuilder sbOrder;
		int amount = 0;
		String content;

		while (iteratorAttr.hasNext()) {
			BeanDispatchGoodsAttr attr = iteratorAttr.next();

			// Only attribute groups whose type is 60 to 63 inclusive get labels.
			if (attr.getType() < 60 || attr.getType() > 63) {
				continue;
			}

			Iterator<ItemOrder> iteratorOrder = attr.getListOrder().iterator();

			while (iteratorOrder.hasNext()) {
				ItemOrder item = iteratorOrder.next();
				// The content depends only on the bean and the group, so every order in a group
				// gets the same text with its own sn.
				content = getLabelContent(bean.getName(),
						bean.getAttrSpecial(), attr.getAttr(), attr.getExtra());
				sbOrder = formatLabel(item.getSn(), content);
				amount = item.getAmount();

				// 每份商品打印一张标签
				for (int i = 0; i < amount; i++) {
					// The same label is appended once per unit; an amount of 0 adds none.
					_sbRsLabel.append(sbOrder);
				}

				amount = 0;
			}
		}

		// Returns null when nothing was added beyond the prefix recorded in initLabel.
		return _sbRsLabel.length() > _lengthLabel ? packRs(_sbRsLabel) : null;
	}

	private String getLabelContent(String goodsName, String attrSpecial,
			String attrNormal, String attrExtra) {

		StringBuilder rs = new StringBuilder(goodsName);

		appendLabelContent(rs, attrSpecial);
		appendLabelContent(rs, attrNormal);
		appendLabelContent(rs, attrExtra);

		// Null parts are skipped and trim removes edge spaces, so Tea with null special, Large and
		// an empty extra gives Tea Large.
		return rs.toString().trim();
	}

	private void appendLabelContent(StringBuilder rs, String content) {
		if (content != null) {
			rs.append(" ").append(content);
		}
	}

	protected StringBuilder formatLabel(String sn, String content) {
		StringBuilder tmp = new StringBuilder();

		tmp.append(lineSpace((byte) 7));

		try {
			// The order number row is padded with spaces to the full width in GB18030 bytes; if
			// encoding fails, the row is left out.
			tmp.append(sn)
					.append(getSpace(getWidth()
							- sn.getBytes("GB18030").length)).append("\n");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		tmp.append(lineSpace((byte) -1));

		final int height = getHeight();

		// Rows 1 to height-1 hold content: each row takes a piece that fits the width through
		// getSubstring, pads it and removes it from content. Once content runs out, rows are bare
		// line breaks, and text beyond the last row is not printed.
		for (int i = 1; i < height; i++) {

			try {
				if (content.length() > 0) {
					String temp = getSubstring(content, getWidth());

					tmp.append(temp).append(
							getSpace(getWidth()
									- temp.getBytes("GB18030").length));

					content = content.substring(temp.length());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			tmp.append("\n");
		}

		tmp.append(_footH20);

		return tmp;
	}
}
