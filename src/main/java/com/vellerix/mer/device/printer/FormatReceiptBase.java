/*
 * Builds the text of an order receipt by appending printer control sequences from the base
 * formatter and localized labels into one shared StringBuilder, _sbRs. initReceipt must run first:
 * it caches the label prefixes and writes the shop-name header, whose length _lengthBegin marks
 * where each order's body starts. Subclasses then call the format methods in print order, and each
 * one appends its lines. Goods rows are measured in GB18030 bytes so that the quantity and price
 * columns line up. Listeners on the printer and the shop rebuild the logo and the header when
 * those change, and cancel slips use a separate buffer prepared by initCancel.
 */
package com.vellerix.mer.device.printer;

import android.content.res.Resources;
import android.util.Log;

import com.seldevan.common.util.MainDOBase;
import com.seldevan.mer.order.BeanItemOgPrice;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;

import java.io.UnsupportedEncodingException;

/**
 * 订单排版
 *  */
public abstract class FormatReceiptBase extends FormatBase{
	
	/**
	 * A line item as formatGoods reads it: a null getPrices makes getPrice and getAmount form a
	 * single price row, and getCompList selects the layout.
	 */
	public interface IGoods{
		String getName();
		int getPrice();
		int getAmount();
		BeanItemOgPrice[] getPrices();
		IComp[] getCompList();
		
		/**
		 * A component of a goods line, read the same way as IGoods for its price rows.
		 */
		interface IComp{
			String getName();
			int getPrice();
			int getAmount();
			BeanItemOgPrice[] getPrices();
		}
	}
	
	/**
	 * Kept from initReceipt so the printer listener can rebuild the logo; it stays null until
	 * then.
	 */
	protected Resources _resources;
	/**
	 * Length of the fixed cancel prefix; formatCancel cuts _sbCancel back to it before each use.
	 */
	private int _lengthCancel;
	/**
	 * Length of the shop-name header in _sbRs; everything after it belongs to the current order
	 * and is deleted before the next one.
	 */
	protected int _lengthBegin;
	
	protected StringBuilder _sbRs;
	private StringBuilder _orderTime;// 下单时间
	protected StringBuilder _orderSn;
	protected StringBuilder _goodsTitleLine;
	private StringBuilder _sRemark;
	private StringBuilder _sTitle;
	protected String _sTotal;
	protected StringBuilder _bbg;
	
	private StringBuilder _sbCancel;
	
	/**
	 * Width reserved for the quantity column in goods rows; it also caps how many trailing serial
	 * characters get big type (three for numbers, four for prefixed serials).
	 */
	private final int GOODS_NUM_LENGTH = 4;
	/**
	 * Style prefixes and width multiplier for goods rows, set by setReceiptFormat; a weight of 2
	 * halves the bytes a name line may hold, to match the bigger font.
	 */
	protected CharSequence _styleGoodsName;
	protected CharSequence _styleGoodsNum;
	protected int _weightGoods;
	
	private ShopBean mShop = ShopBean.getIns();
	
	/**
	 * Starts with the format-0 goods style; a null printer is accepted and then gets no params
	 * listener.
	 */
	protected FormatReceiptBase(Printer printer) {
		super(printer);
		_styleGoodsName = FONT_BOLD_CANCEL;
		_styleGoodsNum = FONT_BOLD;
		_weightGoods = 1;
		if(printer!=null){
			printer.setOnParamsChangedListener(
					new Printer.OnParamsChangedListener() {
						
						@Override
						public void notifyChanged() {
							// Before initReceipt has stored _resources, a params change is
							// ignored.
							if(_resources!=null){
								_bbg = getBBGLogo(_resources);
							}
						}
					});
		}
	}
	
	/**
	 * The setup runs only once, because _sbRs stays non-null afterwards; later calls, even with
	 * other resources, change nothing and register no further listeners.
	 */
	protected void initReceipt(Resources resources){
		if(_sbRs==null){
			_resources = resources;
			_orderTime = getOrderTime(resources);
			// Writes the header and _lengthBegin; the shop-name and login listeners below repeat
			// this and replace _sbRs with a fresh builder holding only the header.
			initSbRsWithShopName();
			_orderSn = getSn(resources);
			_goodsTitleLine = getGoodsTitle(resources);
			_sTotal = resources.getString(R.string.receipt_total);
			_bbg = getBBGLogo(resources);
			
			mShop.registeShopNameChangedListener(new ShopBean.OnShopNameChangedListener(){
				@Override
				public void onChanged(String nameNew) {
					initSbRsWithShopName();
				}
			});
			
			mShop.addLoginWatcher(new MainDOBase.LoginWatcher(){
				@Override
				public void login() {
					initSbRsWithShopName();
				}
			});
			_sTitle = new StringBuilder().append(
					resources.getString(R.string.title))
					.append(resources.getString(R.string.colon));
			
			// The remark prefix ends by switching to the middle font, so the remark text prints
			// larger.
			_sRemark = new StringBuilder().append(
					resources.getString(R.string.remark))
					.append(resources.getString(R.string.colon))
					.append(FONT_SIZE_MIDDLE);
		}
	}
	
	/**
	 * Must run before formatCancel; the prefix ends in bold big type, so the serial appended after
	 * it prints large.
	 */
	public void initCancel(Resources resources){
		_sbCancel = new StringBuilder();
		_sbCancel.append(FONT_SIZE_MIDDLE).append(
			resources.getString(R.string.order_opt_cancel)).append(" ")
			.append(FONT_BOLD).append(FONT_SIZE_BIG);
		_lengthCancel = _sbCancel.length();
	}

	private StringBuilder getOrderTime(Resources resources) {
		return new StringBuilder(FONT_BOLD_CANCEL).append(FONT_SIZE_NORMAL).append(ALIGN_LEFT)
				.append(resources.getString(R.string.order_time));
	}
	
	/**
	 * Format 0 prints names in normal weight with bold quantities; format 1 prints names bold and
	 * big with middle-size quantities and doubles _weightGoods; any other value keeps the current
	 * style.
	 */
	protected void setReceiptFormat(int format){
		switch (format) {
		case 0:
			_styleGoodsName = FONT_BOLD_CANCEL;
			_styleGoodsNum = FONT_BOLD;
			_weightGoods = 1;
			break;
		case 1:
			_styleGoodsName = new StringBuilder(FONT_BOLD).append(FONT_SIZE_BIG); 
			_styleGoodsNum = new StringBuilder(FONT_BOLD_CANCEL).append(FONT_SIZE_MIDDLE);
			_weightGoods = 2;
			break;
		default:
			break;
		}
	}
	
	protected StringBuilder getSn(Resources resources) {
		return new StringBuilder(FONT_BOLD_CANCEL).append(FONT_SIZE_NORMAL).append(ALIGN_LEFT)
				.append(resources.getString(R.string.aod_tv_sn));
	}
	
	/**
	 * The shop name is centred in middle size, then alignment returns to left for the rest of the
	 * receipt.
	 */
	private void initSbRsWithShopName(){
		_sbRs = new StringBuilder();
		String name= mShop.getName();
		_sbRs.append(LINE_SPACE_NARMAL).append(FONT_SIZE_MIDDLE).append(ALIGN_CENTER)
			.append(name).append("\n")
			.append(ALIGN_LEFT);
		_lengthBegin = _sbRs.length();
	}
	
	protected void formatSn(int sn) {
		_sbRs.append(_orderSn);
		formatSnNum(_sbRs, Integer.toString(sn));
	}
	
	/**
	 * Prints all but the last three characters in the current font and the last three in bold big
	 * type, then restores normal type. Example: 12345 gives "12" normal and "345" big, while 987
	 * is printed big in full.
	 */
	protected void formatSnNum(StringBuilder _sbRs,String sn) {
		if(sn.length()>GOODS_NUM_LENGTH-1){
			int __index = sn.length() - GOODS_NUM_LENGTH + 1;
			_sbRs.append(sn.substring(0, __index));
			sn = sn.substring(__index);
		}
		_sbRs.append(FONT_BOLD).append(FONT_SIZE_BIG)
				.append(sn)
				.append(FONT_BOLD_CANCEL).append(FONT_SIZE_NORMAL)
			.append("\n");
	}
	
	protected void formatSnWithPre(StringBuilder sbSn) {
		_sbRs.append(_orderSn);
		formatSnNumWithPre(_sbRs, sbSn);
	}
	
	public StringBuilder getBbgLogo(){
		return _bbg;
	}
	
	/**
	 * Keeps the last four characters big and deletes the leading part from the caller's sn in
	 * place. Example: "A0012345" (length 8) appends "A001" normally and leaves "2345" in sn.
	 */
	protected void formatSnNumWithPre(StringBuilder _sbRs,StringBuilder sn) {
		if(sn.length()>GOODS_NUM_LENGTH){
			int __index = sn.length() - GOODS_NUM_LENGTH;
			_sbRs.append(sn.substring(0, __index));
			sn.delete(0, __index);
		}
		_sbRs.append(FONT_SIZE_BIG)
				.append(sn)
				.append(FONT_SIZE_NORMAL)
			.append("\n");
	}
	
	protected void formatOrderTime(long orderTime){
		_sbRs.append(_orderTime)
		.append(MyUtils.getFormatDate(orderTime)).append("\n");
	}
	
	/**
	 * The remark line appears only when the remark is non-empty; the title line appears whenever
	 * the title is non-null, even if it is empty.
	 */
	protected void formatRemark(String remark,String _title) {
		StringBuilder sbRs = _sbRs;
		if (remark != null && !"".equals(remark)) {
			sbRs.append(_sRemark)
			    .append(getContRemovedEmo(remark))
			    .append("\n");
		}
		if(_title!=null){
			sbRs.append(_sTitle).append(_title).append("\n");
		}
	}

	/**
	 * Checks each UTF-16 char with notEmo and replaces each rejected char with one space, so the
	 * output has the same char length as the input.
	 */
	private StringBuilder getContRemovedEmo(String cont) {
		StringBuilder sbRs = new StringBuilder();
		for(int i=0,len=cont.length();i<len;i++){
			String charr = cont.substring(i, i + 1);
			if(notEmo(charr)){
				sbRs.append(charr);
			}else{
				sbRs.append(" ");
			}
		}
		return sbRs;
	}

	/**
	 * Pads between the name and quantity/price headings with getWidth() minus 16 spaces; for
	 * example, a width of 32 gives 16 spaces.
	 */
	private StringBuilder getGoodsTitle(Resources resources) {
		StringBuilder _tmpb = new StringBuilder();
		StringBuilder sbGoodsTitle = new StringBuilder();
		sbGoodsTitle.append(FONT_BOLD);
		sbGoodsTitle.append(ALIGN_LEFT);
		sbGoodsTitle.append(resources.getString(R.string.receipt_name));
		int max = getWidth()-8*2;
		sbGoodsTitle.append(getSpace(max));
		sbGoodsTitle
				.append(resources.getString(R.string.receipt_num_price))
				.append(LINE_SPACE_NARMAL)
			.append("\n");
		return sbGoodsTitle;
	}
	
	/**
	 * Chooses a layout per item: with no components, the item's own price rows; with one, the item
	 * and component names share a line and use the component's price with the item's amount; with
	 * two or more, the item name gets its own line, followed by one "--" row per component.
	 */
	protected void formatGoods(IGoods[] listGoods){
		for (int i = 0,len = listGoods.length; i<len; i++) {
			IGoods goods = listGoods[i];
			if(goods.getCompList()==null||
				goods.getCompList().length<1){
				parseGoods(goods.getName(), getPrices(goods.getPrice(), goods.getAmount(), goods.getPrices()));
			}else if(goods.getCompList().length==1){
				IGoods.IComp comp = goods.getCompList()[0];
				parseGoods(
					new StringBuilder(goods.getName())
						   .append(" ")
						   .append(getContRemovedEmo(comp.getName()))
						   .toString(),
					getPrices(comp.getPrice(), goods.getAmount(), comp.getPrices()));
			}else{
				_sbRs.append(goods.getName()).append("\n");
				parseGoodsWithComp(goods.getCompList());
			}
		}
	}

	/**
	 * Only a null array falls back to a single row; an empty array is returned as it is, and
	 * parseGoods then prints the name with no price.
	 */
	private BeanItemOgPrice[] getPrices(int price, int amount, BeanItemOgPrice[] prices) {
		return prices==null?new BeanItemOgPrice[]{new BeanItemOgPrice(price, amount)}:prices;
	}

	/**
	 * Wraps the name into lines of at most (getWidth() - 12) / _weightGoods GB18030 bytes using
	 * getSubstring, pairing the first line with prices[0] and each wrapped line with the next
	 * price; leftover prices get rows with an empty name. Example: width 32 and weight 1 allow 20
	 * bytes per line.
	 */
	protected void parseGoods(String name,BeanItemOgPrice[] prices) {
		StringBuilder sbRs = _sbRs;
		try {
			// Width is measured in bytes rather than chars, since a common Chinese character takes
			// two bytes in GB18030 and an ASCII one takes one.
			byte[] goodsNameBytes = name.getBytes("GB18030");
			String goodsName = new String(goodsNameBytes,"GB18030");
			final int goodsNameLenghtMax = (getWidth() - 12)/_weightGoods;
			sbRs.append(_styleGoodsName);
			int i=0;
			String nameTmp;
			// With no price rows, the name is logged and written without a trailing newline.
			if(prices.length==0){
				Log.e("FormatReceiptBase","name = "+goodsName);
				sbRs.append(goodsName);
			}else{
				if(goodsNameBytes.length>goodsNameLenghtMax){
					nameTmp = getSubstring(goodsName,goodsNameLenghtMax); 
					int lengthGoods = nameTmp.length();
					sbRs.append(nameTmp);
					appendGoodsNumAndPrice(nameTmp,goodsNameLenghtMax,prices[0]);
					// 名称过长时逐行输出剩余部分，每行对应一个价格
					String nameRest = goodsName.substring(lengthGoods);
					while(nameRest.length()>0){
						sbRs.append(_styleGoodsName);
						nameTmp = getSubstring(nameRest,goodsNameLenghtMax);
						sbRs.append(nameTmp);
						i++;
						if(i<prices.length){
							appendGoodsNumAndPrice(nameTmp,goodsNameLenghtMax,prices[i]);
						}else{
							sbRs.append("\n");
						}
						nameRest = nameRest.substring(nameTmp.length());
					}
				}else{
					sbRs.append(goodsName);
					appendGoodsNumAndPrice(goodsName,goodsNameLenghtMax,prices[0]);
				}
				// Steps past the last price already paired with a name line, so this loop prints
				// only the remaining prices.
				i++;
				int len = prices.length;
				while(i<len){
					nameTmp = "";
					appendGoodsNumAndPrice(nameTmp,goodsNameLenghtMax,prices[i]);
					i++;
				}
			}
		  } catch (UnsupportedEncodingException e) {
		  		e.printStackTrace();
		  }

	}

	/**
	 * Pads from the end of the name to the quantity column by (max - name bytes) × weight + 4 -
	 * quantity digits. Example: max 20, a 12-byte name, weight 1 and quantity 3 give 8 + 4 - 1 =
	 * 11 spaces, then "3", a space and the price.
	 */
	private void appendGoodsNumAndPrice(String nameTmp,int goodsNameLenghtMax,BeanItemOgPrice price) {
		StringBuilder sbRs = _sbRs;
		int lengthNum = Integer.toString(price.getNum()).length();
		try {
			sbRs.append(_styleGoodsNum)
					.append(getSpace((goodsNameLenghtMax-nameTmp.getBytes("GB18030").length)
							*_weightGoods
							+GOODS_NUM_LENGTH
					  -lengthNum
					  ))
			  .append(price.getNum())
			  .append(" ")
			  .append(MyUtils.getMoneyWithLabel(price.getPrice()))
			.append("\n");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Each component becomes its own goods row prefixed with "--", with emoji removed from the
	 * whole name.
	 */
	protected void parseGoodsWithComp(IGoods.IComp[] goodsList){
		IGoods.IComp goods;
		for (int i = 0; i < goodsList.length; i++) {
			goods = goodsList[i];
			parseGoods(getContRemovedEmo(
					new StringBuilder("--")
						.append(goods.getName())
						.toString())
					.toString(),
					getPrices(goods.getPrice(), goods.getAmount(), goods.getPrices()));
		}
	}
	
	/**
	 * The address prints in middle size on its own line when present; name and tel share the next
	 * line, and tel is appended without a null check.
	 */
	protected void formatAddr(String name,String tel,String addr){
		StringBuilder sbRs = _sbRs;
		if(addr!=null){
			sbRs.append(	FONT_SIZE_MIDDLE);
			sbRs.append(addr);
			sbRs.append(FONT_SIZE_NORMAL).append("\n");
		}
		if(name!=null){
			sbRs.append(name).append(" ");
		}
		sbRs.append(tel);
		sbRs.append("\n");
	}
	
	
	/**
	 * Cuts _sbCancel back to the prefix from initCancel so repeated calls don't pile up, then adds
	 * the serial in big bold type, the content and a paper cut.
	 */
	protected byte[] formatCancel(Object sn,CharSequence cont){
		StringBuilder sb = _sbCancel;
		sb.delete(_lengthCancel, sb.length());
		sb.append(sn).append("\n");
		sb.append(cont);
		sb.append(getCutPaperCmd());
		return rsBytes(sb);
	}
}
