/*
 * Builds the order screen from the ws_v_order layout and connects its buttons to the
 * LogicOrderBase passed in: a batch status change, copying the summary, printing a stock-up
 * receipt, and phoning customers who have not ordered. The constructor finds every view and sets
 * the listeners before it calls logic.bindView, and resume asks the logic to load orders into the
 * pull-to-refresh list. switchToModeStat and switchToModeList show or hide the statistics panel.
 * Printing runs as clickPrint, then confirmPrint, then print, and a dialog asking to set up a
 * printer can interrupt it at two points.
 */
package com.seldevan.ws.basic.order;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.common.widget.DialogProgressBbg;
import com.seldevan.supply.basic.CustomerDO;
import com.vellerix.mer.R;
import com.vellerix.mer.app.AppContext;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.device.BbgWriter;
import com.vellerix.mer.device.printer.ActPrinter;
import com.vellerix.mer.device.printer.FormatBase;
import com.vellerix.mer.device.printer.PrintUtil;
import com.vellerix.mer.device.printer.Printer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.duohuo.dhroid.view.PullToRefreshListView;

final class ViewOrderList extends LinearLayout
{
	private View					vStat;
	private PullToRefreshListView	lvOrder;
	private TextView				btTvOpt;
	private TextView				btTvUrge;
	private TextView				tvNoOrderCustomer;
	
	/**
	 * Kept so that resume, the dialogs and the printing code can reach the same logic object the
	 * constructor bound.
	 */
	private LogicOrderBase			_logic;

	public ViewOrderList(final Context context,FgOrderWsBasic fg,final LogicOrderBase logic,LogicWsOrder logicNext)
	{
		super(context);
		_logic=logic;
		LayoutInflater.from(context).inflate(R.layout.ws_v_order,this,true);
		lvOrder=(PullToRefreshListView) findViewById(R.id.wvo_lv_order);
		vStat=findViewById(R.id.wvo_v_stat);
		btTvOpt=(TextView) findViewById(R.id.wvo_opt);
		btTvUrge=(TextView) findViewById(R.id.wvo_urge_commit_order);
		tvNoOrderCustomer=(TextView) findViewById(R.id.wvo_customers);
		// getResidOpt is used as a string resource id for the button text. A value of zero or less
		// hides the button, so the batch action is then not available.
		if (logic.getResidOpt()>0)
		{
			btTvOpt.setText(logic.getResidOpt());
			btTvOpt.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Only LogicOrderNew goes through the clock check and the last-meal check
					// before the confirmation dialog. Every other logic opens the confirmation
					// dialog directly.
					if (logic instanceof LogicOrderNew)
					{
						int hour=Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
						// The bounds are exclusive, so clicks at hour 10 or 16 are refused with a
						// toast, while clicks at hours 8, 13, 14 and 19 go through.
						if ((hour>8 && hour<13) || (hour>14 && hour<19))
						{
							Toast.makeText(getContext(),"未到接单时间，不能点接单",Toast.LENGTH_SHORT).show();
							return;
						}
						else if (logic.hasOrdersNextStatusOfLastMeal())
						{
							showDialogHasOrdersLastMeal();
							return;
						}
					}
					showDialogBatchSetStatus();
				}
			});
		}
		else
		{
			btTvOpt.setVisibility(GONE);
		}
		
		findViewById(R.id.wvo_copy).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				MyUtils.copy(context,logic.getSumData());
			}
		});
		
		findViewById(R.id.wvo_print).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				clickPrint();
			}
		});
		
		btTvUrge.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showDialogCustomers();
			}
		});
		
		tvNoOrderCustomer.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showDialogCustomers();
			}
		});
		// Called last, so the logic sees a fully wired view when it binds.
		logic.bindView(fg,this,logicNext);
	}
	
	void resume(FgOrderWsBasic fg)
	{
		// fg is only passed through to the logic, which fills lvOrder.
		_logic.rqGetOrders(fg,lvOrder);
	}

	private void showDialogCustomers()
	{
		final List<CustomerDO> customers=_logic.getCustomersNoOrder();
		int len=customers.size();
		// The items are built in the same order as customers, so the index that the dialog returns
		// picks the matching customer's phone number.
		CharSequence[] items=new CharSequence[len];
		for (int i=0;i<len;i++)
		{
			CustomerDO customer=customers.get(i);
			items[i]=new StringBuilder(customer.getName()).append("-").append(customer.getAddr());
		}
		new AlertDialog.Builder(getContext()).setTitle(R.string.urge_customer_by_tel)
				.setItems(items,new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog,int which)
					{
						MyUtils.call(getContext(),customers.get(which).getTel());
					}
				}).create().show();
	}
	
	private void showDialogHasOrdersLastMeal()
	{
		new AlertDialog.Builder(getContext()).setTitle(R.string.dialog_alert)
				.setMessage("您上一餐的订单未点发货，为避免2餐的数据混在一起，请先将上一餐的订单都点发货，如有不确定该怎么操作，请先咨询一下示例商城")
				.setNegativeButton("仍要接单",new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog,int which)
					{
						// "仍要接单" goes on to the same confirmation as a normal click. "去点发货" has no
						// listener and only closes the dialog.
						showDialogBatchSetStatus();
					}
				}).setPositiveButton("去点发货",null).create().show();
	}

	private void showDialogBatchSetStatus()
	{
		Context c=getContext();
		new AlertDialog.Builder(c).setTitle(R.string.dialog_alert)
				.setMessage(c.getString(R.string.dm_opt).replace("?",btTvOpt.getText()))
				.setNegativeButton(R.string.cancel,null)
				.setPositiveButton(R.string.confirm,new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog,int which)
					{
						// The confirmed batch change is requested with a null argument.
						_logic.rqBatchSetStatus(null);
					}
				}).create().show();
	}

	void switchToModeStat(ArrayList<CustomerDO> customersNoOrder)
	{
		vStat.setVisibility(VISIBLE);
		showCustomersNoOrder(customersNoOrder);
	}
	
	void showCustomersNoOrder(List<CustomerDO> customersNoOrder)
	{
		// A null list leaves the text and the urge button as they were. An empty list shows the
		// all-customers text and hides the urge button.
		if (customersNoOrder!=null)
		{
			int lenCustomers=customersNoOrder.size();
			if (lenCustomers!=0)
			{
				StringBuilder sb=new StringBuilder();
				for (int j=0;j<lenCustomers;j++)
				{
					sb.append(", ").append(customersNoOrder.get(j).getName());
				}
				// Every name is prefixed with ", ", so dropping the first two characters turns
				// ["A","B"] into ", A, B" and then into "A, B".
				tvNoOrderCustomer.setText(sb.delete(0,2));
				btTvUrge.setVisibility(VISIBLE);
			}
			else
			{
				tvNoOrderCustomer.setText(R.string.customer_of_all);
				btTvUrge.setVisibility(GONE);
			}
		}
	}

	void switchToModeList()
	{
		vStat.setVisibility(GONE);
	}

	PullToRefreshListView getPrlvOrder()
	{
		return lvOrder;
	}

	private void clickPrint()
	{
		// Prints directly when every customer has ordered. Otherwise it asks first, and the user
		// can print anyway or open the phone list.
		if (_logic.getCustomersNoOrder().isEmpty())
		{
			confirmPrint();
		}
		else
		{
			new AlertDialog.Builder(getContext()).setTitle(R.string.dialog_alert)
					.setMessage("当前有未下单的商户，请提醒他们是否需要下单后再打印")
					.setNegativeButton("仍要打印",new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog,int which)
						{
							confirmPrint();
						}
					})
					.setPositiveButton("提醒下单",new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog,int which)
						{
							showDialogCustomers();
						}
					}).create().show();
		}
	}
	
	private void confirmPrint()
	{
		// Prints only when MyUtils.and(AppContext.printCont, 1) returns true. Otherwise the user
		// is offered the printer settings.
		if (MyUtils.and(AppContext.printCont,1))
		{
			print();
		}
		else
		{
			showDialogNoPrinter();
		}
	}

	private void showDialogNoPrinter()
	{
		Resources res=getResources();
		StringBuilder sbMsg=new StringBuilder(res.getString(R.string.d_no_printer1)).append(res
				.getString(R.string.print_cont_receipt_new)).append(res.getString(R.string.d_no_printer2));
		new AlertDialog.Builder(getContext()).setTitle(R.string.dialog_alert).setMessage(sbMsg)
				.setNegativeButton(R.string.dbt_set_later,null)
				.setPositiveButton(R.string.dbt_set_go,new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog,int which)
					{
						// Registers a one-shot listener, since unregisteAfterUpdate returns true.
						// After the printer settings change, the whole clickPrint check chain runs
						// once more.
						ActPrinter.registeEvent(new ActPrinter.EventPrinter()
						{
							@Override
							public void updatePrinter()
							{
								clickPrint();
							}

							@Override
							public boolean unregisteAfterUpdate()
							{
								return true;
							}
						});
						getContext().startActivity(new Intent(getContext(),ActPrinter.class));
					}
				}).create().show();
	}

	/**
	 * 打印备货单
	 */
	private void print()
	{
		// Even when the print setting passes, a null printer from PrintUtil leads to the same
		// setup dialog.
		Printer printer=PrintUtil.getInstance(getContext()).getPrinterNew(getContext(),1);
		if (printer==null)
		{
			showDialogNoPrinter();
			return;
		}

		int tabStatus=_logic.getTabStatus();
		final LineDO lineMain=_logic._line;
		int numHandout=lineMain.getSum(tabStatus).getNumMakeUnit();
		// A total of zero shows a toast, and nothing is sent to the printer.
		if (numHandout==0)
		{
			Toast.makeText(getContext(),R.string.at_dm_no_receipt,Toast.LENGTH_SHORT).show();
			return;
		}
		DialogProgressBbg dg=new DialogProgressBbg(getContext(),R.string.printing);
		Resources res=getResources();
		String textTotal=new StringBuilder(FormatBase.ALIGN_LEFT).append(FormatBase.FONT_SIZE_NORMAL)
				.append(res.getString(R.string.receipt_total)).append(FormatBase.FONT_SIZE_BIG).toString();
		PrintFormat printFormat=new PrintFormat(printer);
		printFormat.initReceipt(res);
		StringBuilder sbPrint=new StringBuilder();
		String time=new StringBuilder(res.getString(R.string.print_time)).append(MyUtils.getFormatDate(new Date()))
				.append("\n").toString();
		String cutCmd=printFormat.getCutPaperCmd();

		// 汇总备货量
		sbPrint.append("\n\n").append(time).append(textTotal).append(FormatBase.FONT_SIZE_BIG).append(FormatBase.FONT_BOLD)
				.append("\n").append(FormatBase.ALIGN_CENTER).append(numHandout).append(FormatBase.FONT_SIZE_NORMAL)
				.append("锅").append("\n\n").append(printFormat.getBbgLogo());

		// Each top-level line whose orders are empty for the current tab is skipped. Every other
		// line gets its own section: the time, the line name, the totals, a separator, one row per
		// store, and then the cut command.
		List<LineDO> lines=lineMain.getLines();
		int len=lines.size();
		for (int i=0;i<len;i++)
		{
			LineDO line=lines.get(i);
			if (line.getSum(tabStatus).getOrders().isEmpty())
			{
				continue;
			}

			sbPrint.append(FormatBase.ALIGN_LEFT).append(FormatBase.FONT_SIZE_NORMAL)
					.append(FormatBase.FONT_BOLD_CANCEL).append(time).append(FormatBase.ALIGN_CENTER)
					.append(FormatBase.FONT_SIZE_BIG).append(FormatBase.FONT_BOLD).append(line.getName())
					.append("\n");
			List<WsBasicOgDO> ogs=line.getSum(tabStatus).getOgs();
			sbPrint.append(textTotal).append(getTextOgForPrint(ogs));
			sbPrint.append(printFormat.getSeporator());

			// 固定按2层处理
			// 具体店
			List<LineDO> linesSub=line.getLines();
			// Only the first sub-line is inspected. If it has children, the tree is treated as
			// three levels and each row is prefixed with the sub-line name plus the store address.
			// Otherwise each row starts with the store address alone.
			if (linesSub.get(0).getLines()!=null)
			{// 例：3线 第1级为线路、第2级为线路的片区，第3级为具体店
				int lenj=linesSub.size();
				for (int j=0;j<lenj;j++)
				{
					LineDO lineSub=linesSub.get(j);
					String nameSub=lineSub.getName();
					List<LineDO> linesBottom=lineSub.getLines();
					int lenk = linesBottom.size();
					for(int k = 0;k < lenk;k++){
						LineDO lineBottom=linesBottom.get(k);
						// A null sum skips the store. A row is written only when getTextOgForPrint
						// returns more than its trailing newline, that is, when at least one whole
						// or half item matched.
						LineDO.SumDO sumDO=lineBottom.getSumForPrint(tabStatus);
						if (sumDO!=null)
						{
							ogs=sumDO.getOgs();
							if (ogs.size()>0)
							{
								StringBuilder sbOg=getTextOgForPrint(ogs);
								if (sbOg.length()>1)
								{
									sbPrint.append(FormatBase.FONT_SIZE_BIG).append(nameSub)
											.append(lineBottom.getAddr()).append("-").append(sbOg);
								}
							}
						}
					}
				}
			}
			else
			{
				int lenk = linesSub.size();
				for(int k = 0;k < lenk;k++){
					LineDO lineBottom=linesSub.get(k);
					LineDO.SumDO sumDO=lineBottom.getSumForPrint(tabStatus);
					if (sumDO!=null)
					{
						ogs=sumDO.getOgs();
						if (ogs.size()>0)
						{
							StringBuilder sbOg=getTextOgForPrint(ogs);
							if (sbOg.length()>1)
							{
								sbPrint.append(FormatBase.FONT_SIZE_BIG).append(lineBottom.getAddr()).append("-").append(sbOg);
							}
						}
					}
				}
			}
			sbPrint.append(cutCmd);
		}
		// The whole receipt goes to the printer in a single write, and the progress dialog is
		// dismissed after the write returns.
		printer.write(new BbgWriter(sbPrint));
		dg.dismiss();
	}
	
	private StringBuilder getTextOgForPrint(List<WsBasicOgDO> ogs)
	{
		// Only items whose gid equals GID_WHOLE or GID_HALF are written, and all other gids are
		// ignored. The result always ends with "\n", so a list with no match yields length 1,
		// which is why callers test for a length greater than 1.
		StringBuilder sbOg=new StringBuilder();
		int lenm=ogs.size();
		for (int m=0;m<lenm;m++)
		{
			WsBasicOgDO og=ogs.get(m);
			long gid=og.getGid();
			if (gid==ConstRice.GID_WHOLE)
			{
				sbOg.append(og.getNum()).append(FormatBase.FONT_SIZE_NORMAL).append(og.getUnit());
			}
			else if (gid==ConstRice.GID_HALF)
			{
				sbOg.append(FormatBase.FONT_SIZE_BIG).append(og.getNum()).append(FormatBase.FONT_SIZE_NORMAL)
						.append(og.getUnit());
			}
		}
		return sbOg.append("\n");
	}
}
