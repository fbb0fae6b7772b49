/*
 * Builds printer output for team orders, kitchen tickets, per-team part tickets and goods labels,
 * wrapping order and goods data in the style codes of the base receipt formatter. getInstance
 * caches one instance per printer id. The receipt methods rebuild the inherited _sbRs buffer from
 * a fixed mark on each call, and the label methods reuse _sbLabel in the same way, so calls on one
 * instance overwrite each other's buffer contents. initLabel must run before formatLabelTeam.
 */
package com.seldevan.mer.team;

import android.content.res.Resources;
import android.util.LongSparseArray;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.mer.team.BeanItemGoods.ItemComp;
import com.seldevan.mer.team.DialogPack.ItemCompPack;
import com.seldevan.mer.team.DialogPack.ItemGoodsPack;
import com.seldevan.mer.team.DialogPack.ItemPackTeam;
import com.seldevan.mer.team.DialogPackRefreshAndShop.ItemGoods;
import com.vellerix.mer.device.printer.FormatReceiptBbgBase;
import com.vellerix.mer.device.printer.IOrderReceipt;
import com.vellerix.mer.device.printer.Printer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

final class PrintFormat extends FormatReceiptBbgBase{

	/**
	 * Label buffer; its first _lengthLabel characters are the alignment and font prefix, which is
	 * kept between calls.
	 */
	private StringBuilder _sbLabel;
	/**
	 * Captured by initLabel: the width drives line wrapping, and the height sets how many big
	 * lines each label gets.
	 */
	private int _heightLabel,_widthLabel;
	private int _lengthLabel;
	private StringBuilder _sbLabelFooter;
	
	/**
	 * Created lazily by the first getInstance call and keyed by printer id.
	 */
	private static LongSparseArray<PrintFormat> _map;
	protected PrintFormat(Printer printer){
		super(printer);
	}
	
	/**
	 * Returns the cached formatter for this printer id, creating and storing one on the first
	 * request. A later call with another Printer object that has the same id gets the earlier
	 * instance, which was built with the earlier printer.
	 */
	static PrintFormat getInstance(Printer printer){
		if(_map == null){
			_map = new LongSparseArray<PrintFormat>();
			PrintFormat format = new PrintFormat(printer);
			_map.put(printer.getPrinterId(), format);
			return format;
		}else{
			PrintFormat format = _map.get(printer.getPrinterId());
			if(format == null){
				format = new PrintFormat(printer);
				_map.put(printer.getPrinterId(), format);
			}
			return format;
		}
	}

	/**
	 * Only delegates; because the override is declared in this package, PrintUtilTeam can call the
	 * protected method.
	 */
	@Override
	protected void initReceiptNet(Resources mResources, Printer printer) {
		super.initReceiptNet(mResources, printer);
	}

	@Override
	protected String formatOrder(IOrderReceipt orderBean) {
		return super.formatOrder(orderBean);
	}

	/**
	 * Each selected order is rendered on _sbRs after the team header and then copied into listRs,
	 * so each chunk holds the header followed by one order. With isAll false, orders already
	 * marked printed are skipped. An empty list, or one where every order is skipped, gives
	 * rsBytes of an empty builder.
	 */
	public byte[] formatTeamRefresh(String teamName, List<BeanItemOrder> listOrder,boolean isAll){
		StringBuilder listRs = new StringBuilder();
		if(listOrder.size() > 0){
			StringBuilder sbRs = _sbRs;
			sbRs.delete(_lengthBegin, sbRs.length());
			sbRs.append(teamName).append("\n");
			sbRs.append(FormatReceiptBbgBase.FONT_SIZE_MIDDLE);
			// Mark just after the header; each pass trims back to it, so only the current order
			// follows the header.
			int lengthBegin = sbRs.length();
			for(BeanItemOrder itemTmp : listOrder){
				if(isAll || !itemTmp.isCourPrinted()){
					sbRs.delete(lengthBegin, sbRs.length());
					packRecieptOne(itemTmp, sbRs);
					listRs.append(sbRs);
				}
			}
		}
		return rsBytes(listRs);
	}
	
	public byte[] formatReceiptOne(String teamName,BeanItemOrder order){
		StringBuilder sbRs = _sbRs;
		sbRs.delete(_lengthBegin, sbRs.length());
		sbRs.append(teamName).append("\n");
		sbRs.append(FormatReceiptBbgBase.FONT_SIZE_MIDDLE);
		packRecieptOne(order,sbRs);
		return rsBytes(sbRs);
	}
	
	/**
	 * Appends the name and phone line, separators, the order serial, the time, the goods title and
	 * goods, and then the _bbg trailer to the given buffer.
	 */
	private void packRecieptOne(BeanItemOrder itemTmp,StringBuilder sbRs){
		String tel = itemTmp.getTel();
		// The last four characters of the phone number are printed big and bold, e.g. "5551234"
		// prints "555" normal and "1234" big; a shorter number is printed big whole.
		int cut = Math.max(0, tel.length()-4);
		sbRs.append(itemTmp.getName()).append(FormatReceiptBbgBase.FONT_SIZE_NORMAL) .append(FormatReceiptBbgBase.FONT_BOLD_CANCEL).append(tel.substring(0, cut))
		.append(FormatReceiptBbgBase.FONT_SIZE_BIG).append(FormatReceiptBbgBase.FONT_BOLD).append(tel.substring(cut))
		.append(FormatReceiptBbgBase.FONT_SIZE_NORMAL).append("\n");
		sbRs.append(getSeporator());
		sbRs.append(_orderSn).append(Integer.toString(itemTmp.getSn())).append("\n");
		formatOrderTime(itemTmp.getOrderTime());
		sbRs.append(getSeporator());
		sbRs.append(_goodsTitleLine);
		formatGoods(itemTmp.getGoodsList());
		_sbRs.append(getSeporator());
		sbRs.append(_bbg);
	}
	
	/**
	 * Lists only goods flagged for the kitchen and returns null when none are flagged, so the
	 * caller can skip printing; the trailing blank lines feed the paper.
	 */
	String formatKitchenTeam(List<ItemGoodsPack> listGoods){
		StringBuilder sb = new StringBuilder();
		boolean needPrint = false;
		sb.append(ALIGN_LEFT).append(lineSpace((byte)2)).append("\n\n");
		for(ItemGoodsPack goods : listGoods){
			if(goods.isPrintKitchen()){
				needPrint = true;
				BeanItemGoods source = goods.getSource();
				appendGoodsTeam(sb, source.getName(),source.getAmount(),source.getListComp());
			}
		}
		if(needPrint){
			sb.append("\n\n\n\n\n");
			return sb.toString();
		}else{
			return null;
		}
	}
	
	/**
	 * Prints "amount-name" in big bold. Exactly one component goes on the same line, e.g.
	 * "2-Noodles spicy". Otherwise each component gets its own middle-size "amount-comp" line, and
	 * an empty list leaves just the name line.
	 */
	private void appendGoodsTeam(StringBuilder sbRs,String goodsName, int amount,List<ItemComp> listComp){
        sbRs.append(FormatReceiptBbgBase.FONT_SIZE_BIG).append(FormatReceiptBbgBase.FONT_BOLD).append(amount)
        	.append("-").append(FormatReceiptBbgBase.FONT_BOLD_CANCEL).append(goodsName);
        if(listComp.size() == 1){
        	sbRs.append(" ").append(listComp.get(0).getComp()).append("\n");
        }else{
        	sbRs.append("\n");
    		for(ItemComp itemComp : listComp){
    			sbRs.append(FormatReceiptBbgBase.FONT_SIZE_MIDDLE).append(FormatReceiptBbgBase.FONT_BOLD).append(itemComp.getAmount()).append(FormatReceiptBbgBase.FONT_BOLD_CANCEL)
    				.append("-").append(itemComp.getComp())
    				.append("\n");
    		}
        }
	}
	
	/**
	 * One team ticket: per goods line, the amount is big, the unit normal and the name middle
	 * size; the result passes through packRs.
	 */
	String formatKitchenTeam(Collection<ItemGoods> goodsList,String teamName){
		StringBuilder sb = new StringBuilder();
		sb.append(ALIGN_CENTER).append(FONT_SIZE_MIDDLE).append(teamName).append("\n")
			.append(ALIGN_LEFT);
		for(ItemGoods goods : goodsList){
			sb.append(FONT_BOLD).append(FONT_SIZE_BIG).append(goods.getAmount()).append(FONT_SIZE_NORMAL)
				.append(FONT_BOLD_CANCEL).append(goods.getUnit()).append(FONT_SIZE_MIDDLE).append(goods.getName())
				.append("\n");
		}
		sb.append("\n\n\n\n\n");
		return packRs(sb);
	}

	/**
	 * Groups goods by team in a HashMap, creating each team's centered header the first time that
	 * team is seen. Sections come out in HashMap iteration order, which is not fixed.
	 */
	String formatPartTeam(List<ItemGoodsPack> listGoods){
		Map<BeanTeam,StringBuilder> mapTeam = new HashMap<BeanTeam,StringBuilder>();
		for(ItemGoodsPack goods : listGoods){
			String goodsName = goods.getSource().getName();
			for(ItemPackTeam team : goods.getListTeam()){
				StringBuilder sbTeam = mapTeam.get(team.getTeam());
				if(sbTeam == null){
					sbTeam = new StringBuilder();
					mapTeam.put(team.getTeam(),sbTeam);
					sbTeam.append(FONT_SIZE_MIDDLE).append(ALIGN_CENTER).append(team.getTeam().getName()).append("\n")
					.append(ALIGN_LEFT);
				}
				appendGoodsTeamPart(sbTeam, goodsName,team.getAmount(),team.getListComp());
			}
		}
		StringBuilder sb = new StringBuilder();
		sb.append("\n\n\n");
		for(StringBuilder sbTeam : mapTeam.values()){
			sb.append(sbTeam).append("\n");
		}
		sb.append("\n\n\n\n");
		return packRs(sb);
	}
	
	/**
	 * Same layout as appendGoodsTeam, but each component line ends with address counts from
	 * appendPartAddr, which also writes the newline.
	 */
	private void appendGoodsTeamPart(StringBuilder sbRs,String goodsName, int amount,List<ItemCompPack> listComp){
        sbRs.append(FormatReceiptBbgBase.FONT_SIZE_BIG).append(FormatReceiptBbgBase.FONT_BOLD).append(amount)
        	.append("-").append(FormatReceiptBbgBase.FONT_BOLD_CANCEL).append(goodsName);
        if(listComp.size() == 1){
        	sbRs.append(FormatReceiptBbgBase.FONT_SIZE_MIDDLE).append(" ").append(listComp.get(0).getComp());
        	appendPartAddr(sbRs,amount,listComp.get(0));
        }else{
        	sbRs.append("\n");
        	for(ItemCompPack itemComp : listComp){
    			sbRs.append(FormatReceiptBbgBase.FONT_SIZE_MIDDLE).append(FormatReceiptBbgBase.FONT_BOLD).append(itemComp.getAmount()).append(FormatReceiptBbgBase.FONT_BOLD_CANCEL)
    				.append("-").append(itemComp.getComp());
        		appendPartAddr(sbRs,amount, itemComp);
    		}
        }
	}
	
	/**
	 * Sorts the keys of joAddr and prints each as " keyxN", with 1 as the fallback passed to
	 * getInt. Example: {"B":2,"A":3} gives " Ax3 Bx2". A null joAddr writes only the newline.
	 */
	private void appendPartAddr(StringBuilder sbRs,int amount,ItemCompPack comp){
		JSONObject joAddr = comp.getJoAddr();
		if(joAddr != null){
    		List<String> list = new ArrayList<String>(joAddr.length());
    		for(Iterator<String> iter = joAddr.keys();iter.hasNext();){
    			addAddr(list,iter.next());
    		}
    		for(String addr : list){
    			sbRs.append(" ").append(addr).append("x").append(BbgJSONUtil.getInt(joAddr, addr, 1));
    		}
		}
		sbRs.append("\n");
	}
	
	// inserts addr keeping the list in ascending order
	private void addAddr(List<String> list,String addr){
		// Scans from the end and inserts after the last element smaller than addr. Example:
		// inserting b into [a,c] skips c, finds a at 0 and inserts at 1, giving [a,b,c]. A key
		// equal to an existing one lands before it; if nothing is smaller, the key goes to the
		// front.
		for(int i = list.size() -1;i>-1;i--){
			if(list.get(i).compareTo(addr)<0){
				list.add(i+1, addr);
				return;
			}
		}
		list.add(0, addr);
	}

	/**
	 * Prepares the label buffer and picks the footer for the label height.
	 */
	void initLabel(Printer printer){
		StringBuilder sbRs = new StringBuilder();
		_sbLabel = sbRs;
		sbRs.append(printer.getAlign()).append(FONT_BOLD_CANCEL).append(FONT_SIZE_NORMAL);
		_heightLabel = printer.getHeight();
		_widthLabel = printer.getWidth();
		// Height 7 selects getFootH30 and height 5 selects getFootH20; any other height gets an
		// empty footer.
		switch(printer.getHeight()){
		case 7:
			_sbLabelFooter = getFootH30();
			break;
		case 5:
			_sbLabelFooter = getFootH20();
			break;
		default:
			_sbLabelFooter = new StringBuilder();
		}
		
		// Prefix length is remembered so that resetLabel trims back to it and keeps the prefix.
		_lengthLabel = sbRs.length();
	}
	
	private void resetLabel(){
		_sbLabel.delete(_lengthLabel, _sbLabel.length());
	}
	
	/**
	 * Requires initLabel first. For each label-flagged goods, it emits one label per unit of each
	 * component, with the text "name comp". A first component with an empty name yields name-only
	 * labels, and only when isLabelAll is set. An empty component list throws
	 * NoSuchElementException at next(). Returns null when no goods are flagged.
	 */
	String formatLabelTeam(List<ItemGoodsPack> listGoods){
		resetLabel();
		boolean isHasLabel = false;
		for(ItemGoodsPack goods : listGoods){
			if(goods.isPrintLabel()){
				isHasLabel = true;
				BeanItemGoods source = goods.getSource();
				StringBuilder sbGoods = new StringBuilder(source.getName());
				// Trim point for appendLabelComp: the goods name.
				int length = sbGoods.length();
				ItemComp itemComp;
				Iterator<ItemComp> iterator = source.getListComp().iterator();
				itemComp = iterator.next();
				if (itemComp.getComp().length() == 0) {
					if (goods.isLabelAll()) {
						StringBuilder compFormat;
						compFormat = formatLabelTeamH30(sbGoods.toString());
						for (int i = itemComp.getAmount(); i > 0; i--) {
							_sbLabel.append(compFormat);
						}
					}
					// appendLabelComp trims back to length, so this space is dropped before the
					// next component is added.
					sbGoods.append(" ");
				} else
					appendLabelComp(sbGoods, length, itemComp);
				while (iterator.hasNext()) {
					itemComp = iterator.next();
					appendLabelComp(sbGoods, length, itemComp);
				}
			}
		}
		return isHasLabel ? _sbLabel.toString() : null;
	}
	
	/**
	 * Appends one label per amount of the component, then trims sbGoods back to sbGoodsLength.
	 */
	private void appendLabelComp(StringBuilder sbGoods,int sbGoodsLength,ItemComp itemComp){
		// Trims first so that leftovers such as the trailing space are removed before " comp" is
		// appended.
		sbGoods.setLength(sbGoodsLength);
		StringBuilder compFormat = formatLabelTeamH30(sbGoods.append(" ").append(itemComp.getComp()).toString());
		for(int i = itemComp.getAmount(); i > 0; i--){
			_sbLabel.append(compFormat);
		}
		sbGoods.delete(sbGoodsLength, sbGoods.length());
	}
	
	/**
	 * The first line is big bold with line spacing 15. Up to heightLabel/2 - 1 more big lines
	 * follow, each consuming the rest returned by packLineBig, or a blank "\n\n" once none is
	 * left. Any remainder is printed in normal size, then the footer. Example: height 7 gives
	 * 7/2=3, so the loop runs for i=1,2, for at most 3 big lines.
	 */
	private StringBuilder formatLabelTeamH30(String content){
		StringBuilder tmp = new StringBuilder();
		tmp.append(FONT_SIZE_BIG).append(FONT_BOLD);
		tmp.append(lineSpace((byte)15));
		String s = packLineBig(tmp, content, _widthLabel);
		tmp.append(lineSpace((byte)-1));
		for(int i = 1; i < _heightLabel/2; i++){
			if(s.length() > 0){
				s = packLineBig(tmp, s, _widthLabel);
			}else{
				tmp.append("\n\n");
			}
		}
		tmp.append(FONT_SIZE_NORMAL).append(FONT_BOLD_CANCEL);
		if(s.length() > 0){
			packLineNormal(tmp, s, _widthLabel);
		}else{
			tmp.append("\n");
		}
		tmp.append(_sbLabelFooter);
		return tmp;
	}

}
