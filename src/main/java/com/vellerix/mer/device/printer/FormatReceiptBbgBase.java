/*
 * Extends the receipt layout for online orders. initReceiptNet adds labels for fees, payment and
 * expected time. formatOrder then resets the shared buffer to the shop header and appends every
 * section in print order before handing it to packRs. Fee lines are right-aligned by padding
 * against getWidth(), and the goods style follows the printer's format through a listener.
 */
package com.vellerix.mer.device.printer;

import android.annotation.SuppressLint;
import android.content.res.Resources;

import com.seldevan.cons.OrderTypeNew;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;

public abstract class FormatReceiptBbgBase extends FormatReceiptBase {
	private static final String SYMBOL_MINUS = "-";
	private StringBuilder _sFreight;
	private StringBuilder _sPack;
	private String _sPaid;
	private String _sOffline;
	private String _sOrgBuy;
	private String _sPoint;
	private String _sAct;
	private String _courTime;
	private String _inshopTime;
	private String _takenTime;
	
	protected FormatReceiptBbgBase(Printer printer) {
		super(printer);
	}
	
	/**
	 * Base setup runs first so that _sbRs exists; the rest runs once, guarded by _courTime, which
	 * initExpeTime sets. The current printer format is applied now and is then tracked by the
	 * listener.
	 */
	protected void initReceiptNet(Resources resources, Printer printer){
		super.initReceipt(resources);
		if(_courTime==null){
			initExpeTime(resources);
			_sFreight = new StringBuilder().append(resources.getString(R.string.freight_fee)).append(resources.getString(R.string.colon));
			_sPack = new StringBuilder().append(resources.getString(R.string.vp_pack)).append(resources.getString(R.string.colon));
			_sPaid = resources.getString(R.string.ss_paid);
			_sOffline = resources.getString(R.string.pay_method_offline);
			_sOrgBuy = resources.getString(R.string.pay_method_org_buy);
			_sPoint = resources.getString(R.string.od_tv_point);
			_sAct = resources.getString(R.string.print_tip)+resources.getString(R.string.colon);
			
			setReceiptFormat(printer.getFormat());
			printer.setOnFormatChangedListener(new Printer.OnFormatChangedListener() {
				@Override
				public void notifyChanged(int formatNew) {
					setReceiptFormat(formatNew);
				}
			});
		}
	}
	
	/**
	 * Builds three labels that share one style prefix: sb is cut back to _indexBase between them,
	 * so each keeps the prefix but drops the previous wording, and all end with the normal-size
	 * time label.
	 */
	private void initExpeTime(Resources resources){
		StringBuilder sb = new StringBuilder();
		sb.append(FONT_BOLD_CANCEL);
		sb.append(FONT_SIZE_MIDDLE);
		sb.append(ALIGN_LEFT);
		int _indexBase = sb.length();
		
		StringBuilder sbTime = new StringBuilder(FONT_SIZE_NORMAL).append(resources.getString(R.string.time)).append(resources.getString(R.string.colon));
		_courTime = sb.append(resources.getString(R.string.cour_time1)).append(sbTime).toString();
		sb.delete(_indexBase, sb.length());
		_inshopTime = sb.append(resources.getString(R.string.inshop)).append(sbTime).toString();
		sb.delete(_indexBase, sb.length());
		_takenTime = sb.append(resources.getString(R.string.sc_cb_way_self)).append(sbTime).toString();
		
	}

	/**
	 * Runs only when an expected time is set: in-shop and pickup types get their own labels, the
	 * two team types get none, and any other type gets the courier label; the time itself prints
	 * in middle size.
	 */
	protected void formatOrderExpe(IOrderReceipt orderBean) {
		if(orderBean.getTimeExpe()!=null){
			switch (orderBean.getType()) {
			case OrderTypeNew.TYPE_CT_INSHOP_ON:
			case OrderTypeNew.TYPE_CT_INSHOP_SCAN:
				_sbRs.append(_inshopTime);
				break;
			case OrderTypeNew.TYPE_CT_TAKEN_ON:
			case OrderTypeNew.TYPE_CT_TAKEN_SCAN:
				_sbRs.append(_takenTime);
				break;
			case OrderTypeNew.TYPE_CT_TEAM_ON:
			case OrderTypeNew.TYPE_CT_TEAM_ON_LESSOR:
				break;
			default:
				_sbRs.append(_courTime);
				break;
			}
			
			_sbRs.append(FONT_SIZE_MIDDLE).append(orderBean.getTimeExpe()).append(FONT_SIZE_NORMAL).append("\n");
		}
	}

	/**
	 * Prints only for a non-null positive freight; the padding is getWidth() minus 15, so a
	 * 32-wide line gets 17 spaces.
	 */
	protected void formatFreight(IOrderReceipt orderBean) {
		if(orderBean.getFreight()!=null
				&&orderBean.getFreight()>0){
			_sbRs.append(_sFreight);
			int __lenSpace = (getWidth() - 13)-2;
			_sbRs.append(getSpace(__lenSpace))
				 .append(MyUtils.getMoneyWithLabel(orderBean.getFreight()))
				 .append("\n");
		}
	}

	/**
	 * The amount gets a leading minus, and lineSpace((byte) -1) follows the line.
	 */
	protected void formatFeeSub(IOrderReceipt orderBean) {
		if(orderBean.getFeeSub()>0){
			_sbRs.append(_sAct);
			int __lenSpace = (getWidth() - 13)-2;
			_sbRs.append(getSpace(__lenSpace))
				.append("-")
				.append(MyUtils.getMoneyWithLabel(orderBean.getFeeSub())).append("\n")
				.append(lineSpace((byte) -1));
		}
	}

	protected void formatPack(IOrderReceipt orderBean) {
		if(orderBean.getFeePack()>0){
			_sbRs.append(_sPack);
			int __lenSpace = (getWidth() - 13)-2;
			_sbRs.append(getSpace(__lenSpace))
				.append(MyUtils.getMoneyWithLabel(orderBean.getFeePack())).append("\n")
				.append(lineSpace((byte) -1));
		}
	}
	
	/**
	 * Unlike the fee lines, the padding also subtracts the amount's length, so the amount ends at
	 * a fixed column; a 5-char amount on a 32-wide line gets 12 spaces.
	 */
	protected void formatPoint(IOrderReceipt orderBean) {
		if(orderBean.getPayPoint()>0){
			_sbRs.append(_sPoint);
			StringBuilder sbLabelPoint = new StringBuilder(MyUtils.getMoneyWithLabel(orderBean.getPayPoint()));
			int __lenSpace = getWidth() - 13 - 2 - sbLabelPoint.length();
			_sbRs.append(getSpace(__lenSpace))
				.append(SYMBOL_MINUS)
				.append(sbLabelPoint).append("\n")
				.append(lineSpace((byte) -1));
		}
	}

	/**
	 * Pay method 1 and 128 use their own labels, padded by width - 16 - total length; any other
	 * method uses the paid label, padded by width - 14. Example: width 32, a 4-char total and
	 * method 1 give 32 - 16 - 5 = 11 spaces.
	 */
	protected void formatPayMethodAndTotal(IOrderReceipt orderBean) {
		_sbRs.append(FONT_SIZE_MIDDLE);
		final int paymethod = orderBean.getPayMethod();
		StringBuilder sbLabelTotal = new StringBuilder(MyUtils.getMoneyWithLabel(orderBean.getTotal()));
		int __total_length =  sbLabelTotal.length()<5?5:sbLabelTotal.length();// 金额至少按5位对齐
		switch (paymethod) {
		case 1:
			_sbRs.append(_sOffline).append(getSpace(getWidth() - 16 - __total_length));
			break;
		case 128:
			_sbRs.append(_sOrgBuy).append(getSpace(getWidth() - 16 - __total_length));
			break;
		default:
			_sbRs.append(_sPaid).append(getSpace(getWidth()-14 - __total_length));
			break;
		}
		_sbRs.append(_sTotal).append(sbLabelTotal).append("\n");
	}

	/**
	 * Deleting back to _lengthBegin keeps the shop header and drops the previous order, so one
	 * buffer serves every order and calls must not overlap. Pay method 1 gets a big bold banner
	 * first.
	 */
	@SuppressLint("UseSparseArrays")
	protected String formatOrder(IOrderReceipt orderBean) {
		StringBuilder _sbRs = this._sbRs;
		_sbRs.delete(_lengthBegin, _sbRs.length());
		if(orderBean.getPayMethod()==1){
			_sbRs.append(FONT_BOLD).append(FONT_SIZE_BIG).append(_sOffline).append("\n");
		}
		formatSn(orderBean.getSn());
		formatOrderTime(orderBean.getOrderTime());
		formatAddr(orderBean.getName(),orderBean.getTel(),orderBean.getAddr());
		formatOrderExpe(orderBean);
		formatRemark(orderBean.getRemark(),orderBean.getTitle());
		
		_sbRs.append(getSeporator());
		_sbRs.append(_goodsTitleLine);
		formatGoods(orderBean.getListGoods());
		
		_sbRs.append(getSeporator());
		formatPack(orderBean);
		formatFreight(orderBean);
		formatFeeSub(orderBean);
		formatPoint(orderBean);
		formatPayMethodAndTotal(orderBean);
		
		_sbRs.append(_bbg);
		
		return packRs(_sbRs);
	}
	
	/**
	 * Name, phone and address are joined in middle size with no separators, then the base method
	 * adds the serial and the cut.
	 */
	byte[] formatCancel(IOrderReceipt order){
		StringBuilder sb = new StringBuilder(FONT_SIZE_MIDDLE);
		sb.append(order.getName());
		sb.append(order.getTel());
		sb.append(order.getAddr());
		return formatCancel(order.getSn(), sb);
	}
}
