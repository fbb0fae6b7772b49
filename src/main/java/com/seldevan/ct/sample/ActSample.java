/*
 * A two-tab retained-sample screen, with a goods tab and an order tab at index 1. initViewList
 * reads the shop's sample flags once. Those flags pick the goods view and the separator that both
 * tabs share, and they set _isGReal, _printExpire and _printTitle, which later decide the print
 * format. The print overloads turn an order's items into one text block each: a shared header with
 * time, meal and editor, the item lines, then an optional expiry line two days later. The blocks
 * go to a printer that is fetched lazily and connected on demand. If no printer is set or the
 * connection fails, a dialog appears whose callback retries the same print.
 */
package com.seldevan.ct.sample;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.seldevan.common.account.ActSwitchAccount;
import com.seldevan.common.activity.BaseActTab;
import com.seldevan.common.util.UpdateManager;
import com.seldevan.common.widget.WdTopBar;
import com.seldevan.cons.FirstPage;
import com.vellerix.mer.R;
import com.vellerix.mer.activity.ActMain;
import com.vellerix.mer.app.AppContext;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.device.BbgWriter;
import com.vellerix.mer.device.CallbackConn;
import com.vellerix.mer.device.printer.ActPrinter;
import com.vellerix.mer.device.printer.FormatBase;
import com.vellerix.mer.device.printer.PrintUtil;
import com.vellerix.mer.device.printer.Printer;
import com.vellerix.mer.widget.WdOffenUse;

import java.util.ArrayList;
import java.util.List;

/**
 * 留样
 */
public final class ActSample extends BaseActTab {

	@Override
	protected String getTitleText() {
		return getString(R.string.sample_title);
	}


	@Override
	protected String[] getArrayTabs() {
		return getResources().getStringArray(R.array.sample);
	}


	@Override
	protected View[] initViewList() {
		// Bit 2 picks the goods view, bit 8 turns on the expiry line and bit 16 turns on the
		// labelled title layout. _printExpire is only ever set to true here, never cleared.
		final byte logicSample = ShopBean.getIns().getSample();
		_isGReal = MyUtils.and(logicSample, (byte)2);
		if(MyUtils.and(logicSample, (byte)8)){
			_printExpire = true;
		}
		_printTitle = MyUtils.and(logicSample, (byte)16);

		final String ogSplit;
		final View vGoods;
		// The same separator goes to ViewOrder, so both tabs split item text the same way.
		if(_isGReal){
			ogSplit = "-";
			vGoods = new ViewGoods1(this, ogSplit);
			getWtb().setCourse(15);
		}else{
			ogSplit = ">=";
			vGoods = new ViewGoods2(this, ogSplit);
			getWtb().setCourse(16);
		}
		_viewOrder = new ViewOrder(this, ogSplit);
		return new View[]{vGoods, _viewOrder};
	}


	@Override
	protected void initData() {
		final WdTopBar wtb = getWtb();
		wtb.setTextRight(R.string.function, new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				showDialogSetting();
			}
		});

		// These steps run only when the shop's first page is this screen: check for an update, add
		// a button to the main screen and hide the back button.
		if(ShopBean.getIns().getFirstPage() == FirstPage.FIRST_PAGE_SAMPLE){//首页是留样，更新，主页按钮。
			new UpdateManager(this).checkNewVersion(false);
			wtb.setTextLeft(R.string.main, new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					startActivity(new Intent(ActSample.this, ActMain.class));
				}
			});
			wtb.setGoneBack();
		}

		getViewPager().setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
			@Override
			public void onPageSelected(int position) {
				// The order tab is re-initialised each time it is selected.
				if(position == 1){
					_viewOrder.init();
				}
			}
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
		});
	}


	private void showDialogSetting(){
		final CharSequence[] items = new CharSequence[]{
			getString(R.string.set_as_offen_use), getString(R.string.printer),
			getString(com.seldevan.common.R.string.setting_switch), getString(R.string.restart)
		};
		new AlertDialog.Builder(this).setItems(items, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The cases follow the order of the items array, so reordering one means
				// reordering the other.
				switch(which){
				case 0:{
					WdOffenUse.addOpt(ActSample.this, (byte)1);
					break;
				}
				case 1:{//打印机
					startActivity(new Intent(ActSample.this, ActPrinter.class));
					break;
				}
				case 2:{
					startActivity(new Intent(ActSample.this, ActSwitchAccount.class));
					break;
				}
				case 3:{//重新启动
					MyUtils.restart(ActSample.this);
					break;
				}
				}
			}
		}).create().show();
	}


	/**
	 * The view switches to the order tab only when _isGReal is false, but the order list is
	 * refreshed in both cases.
	 */
	void addOrder(SampleOrderDO order){
		print(order);
		if(!_isGReal){
			getViewPager().setCurrentItem(1);
		}
		_viewOrder.notifyDataSetChanged();
	}


	void notifyDataSetChanged(){
		_viewOrder.notifyDataSetChanged();
	}


	void notifyOrderDataChanged(){
		getViewPager().setCurrentItem(1);
		_viewOrder.notifyDataSetChanged();
	}


	/**
	 * Makes one block per item, building the header and the expiry text once and reusing them.
	 * Title mode adds the name, the weight with "g", the maker if one is set, and then the expiry.
	 * Plain mode adds the item's cont line, then the expiry. Nothing happens when needPrint is
	 * false.
	 */
	void print(SampleOrderDO order){
		if(needPrint()){
			final List<SampleOrderDO.Og> ogs = order.getOgs();
			final int len = ogs.size();
			final List<StringBuilder> conts = new ArrayList<StringBuilder>(len);
			if(_printTitle){
				final String common = getTimeAndNameForPrintTitle(order).toString();
				final String timeExpire = getTimeExpireTitle(order);
				for(int i=0; i<len; ++i){
					final StringBuilder sb = new StringBuilder(common).append(ogs.get(i).getName()).append("\n")
						.append("重量：").append(ogs.get(i).getG()).append("g").append("\n");
					appendMaker(sb, ogs.get(i));
					sb.append(timeExpire);
					conts.add(sb);
				}
			}else{
				final String common = getTimeAndNameForPrint(order).toString();
				final String timeExpire = getTimeExpire(order);
				for(int i=0; i<len; ++i){
					final StringBuilder sb = new StringBuilder(common).append(ogs.get(i).getCont())
						.append("\n");
					sb.append(timeExpire);
					conts.add(sb);
				}
			}
			print(conts);
		}
	}

	private StringBuilder getTimeAndNameForPrint(SampleOrderDO order){
		// The header uses the first status entry, so the order must have at least one status, or
		// get(0) throws.
		final SampleOrderDO.Status status = order.getStatuses().get(0);
		return new StringBuilder(MyUtils.getFormatDateNoYearSingleLine(status.getTime())).append("留样").append("\n")
			.append(getString(order.getMealResid())).append(" ").append(status.getEditor()).append("\n");
	}

	private StringBuilder getTimeAndNameForPrintTitle(SampleOrderDO order){
		final SampleOrderDO.Status status = order.getStatuses().get(0);
		return new StringBuilder("留样：").append(MyUtils.getFormatDateNoYearSingleLine(status.getTime())).append("\n")
			.append("餐次：").append(getString(order.getMealResid())).append(" 留样人：")
			.append(status.getEditor()).append("\n")
			.append("品名：");
	}

	/**
	 * The expiry is the first status time plus 2 × 86400000 = 172800000 ms, which is two days. The
	 * result is an empty string when expiry printing is off, so appending it adds nothing.
	 */
	private String getTimeExpire(SampleOrderDO order){
		String timeExpire = "";
		if(_printExpire){
			final StringBuilder sbExpire = new StringBuilder(
				MyUtils.getFormatDateNoYearSingleLine(order.getStatuses().get(0).getTime()+86400000*2)
				).append("到期").append("\n");
			timeExpire = sbExpire.toString();
		}
		return timeExpire;
	}

	private String getTimeExpireTitle(SampleOrderDO order){
		return _printExpire
			? "到期：" + MyUtils.getFormatDateNoYearSingleLine(order.getStatuses().get(0).getTime()+86400000*2)
				+ "\n"
			: "";
	}


	private void appendMaker(StringBuilder sb, SampleOrderDO.Og og){
		if(og.getMaker() != null){
			sb.append("制作人：").append(og.getMaker()).append("\n");
		}
	}


	/**
	 * Prints a single item without checking needPrint, and it does not change tabs.
	 */
	void print(SampleOrderDO order, SampleOrderDO.Og og){
		final List<StringBuilder> conts = new ArrayList<StringBuilder>();
		final StringBuilder sb;
		if(_printTitle){
			sb = getTimeAndNameForPrintTitle(order).append(og.getName()).append("\n")
				.append("重量：").append(og.getG()).append("g").append("\n");
			appendMaker(sb, og);
			sb.append(getTimeExpireTitle(order));
		}else{
			sb = getTimeAndNameForPrint(order).append(og.getCont()).append("\n");
			sb.append(getTimeExpire(order));
		}
		conts.add(sb);
		print(conts);
	}


	/**
	 * Works like print(order) for the given items, but it always switches to the order tab and
	 * refreshes, even when nothing is printed.
	 */
	void print(SampleOrderDO order, List<SampleOrderDO.Og> ogs){
		if(needPrint()){
			final int len = ogs.size();
			final List<StringBuilder> conts = new ArrayList<StringBuilder>(len);
			if(_printTitle){
				final String common = getTimeAndNameForPrintTitle(order).toString();
				final String timeExpire = getTimeExpireTitle(order);
				for(int i=0; i<len; ++i){
					final SampleOrderDO.Og og = ogs.get(i);
					final StringBuilder sb = new StringBuilder(common).append(og.getName()).append("\n")
						.append("重量：").append(og.getG()).append("g").append("\n");
					appendMaker(sb, og);
					sb.append(timeExpire);
					conts.add(sb);
				}
			}else{
				final String common = getTimeAndNameForPrint(order).toString();
				final String timeExpire = getTimeExpire(order);
				for(int i=0; i<len; ++i){
					final StringBuilder sb = new StringBuilder(common).append(ogs.get(i).getCont())
						.append("\n");
					sb.append(timeExpire);
					conts.add(sb);
				}
			}
			print(conts);
		}
		getViewPager().setCurrentItem(1);
		_viewOrder.notifyDataSetChanged();
	}


	/**是否需要打印票据*/
	private boolean needPrint(){
		// Printing is on only when bit 128 of AppContext.printCont is set.
		return MyUtils.and(AppContext.printCont, 128);
	}


	/**
	 * The printer is fetched once and cached. If none is configured, the missing-printer dialog is
	 * shown, and its callback calls print again with the same blocks; the method returns without
	 * printing. The writer is created together with the printer and reused. A connected printer
	 * prints at once. Otherwise it connects first, prints on success, and on failure offers a
	 * retry through the same path.
	 */
	private void print(final List<StringBuilder> conts){
		if(_printer == null){
			final PrintUtil util = PrintUtil.getInstance(this);
			_printer = util.getPrinterNew(this, 128);
			if(_printer == null){
				util.showDialogPrinterLack(this,
						getString(R.string.print_cont_sample), new ActPrinter.EventPrinter(){
					@Override
					public void updatePrinter(){
						print(conts);
					}
					@Override
					public boolean unregisteAfterUpdate() {
						return true;
					}
				});
				return;
			}
			_printWriter = new BbgWriter(){
				Handler mHandler = new Handler(){
					@Override
					public void handleMessage(Message msg) {
					}
				};
				@Override
				public void suc() {
				}
				@Override
				public void fail() {
				}
			};
		}
		final Printer printer = _printer;
		if(printer.isConn()){
			exePrint(conts);
		}else{
			_printer.conn(new CallbackConn(){
				@Override
				public void suc() {
					exePrint(conts);
				}
				@Override
				public void fail() {
					PrintUtil.getInstance(ActSample.this).showDialogPrinterConnError(ActSample.this,
							getString(R.string.print_cont_sample), new ActPrinter.EventPrinter(){
						@Override
						public void updatePrinter() {
							print(conts);
						}
						@Override
						public boolean unregisteAfterUpdate() {
							return true;
						}
					});
				}
			});
		}
	}


	private void exePrint(List<StringBuilder> conts){
		final Printer printer = _printer;
		final FormatBase format = new FormatBase(printer){};
		final BbgWriter printWriter = _printWriter;
		final StringBuilder sbWrite;
		// Left alignment and normal font are sent once at the start. Each block is followed by the
		// cut command, so every item comes out on its own slip.
		sbWrite = new StringBuilder(FormatBase.ALIGN_LEFT)
		.append(FormatBase.FONT_SIZE_NORMAL);
		final String cutPaperCmd = format.getCutPaperCmd();
		final int len = conts.size();
		for(int
			i=0
		;
			i<len
		;
			++i
		){
			sbWrite.append(conts.get(i)).append(cutPaperCmd);
		}
		// All the blocks go out in a single write through the shared writer.
		printWriter.setData(sbWrite);
		printer.write(printWriter);
	}


	/**
	 * _printer and _printWriter are set together in print, and later prints reuse them.
	 */
	private ViewOrder _viewOrder;
	private boolean _isGReal, _printExpire, _printTitle;
	private BbgWriter _printWriter;
	private Printer _printer;
}
