/*
 * Shows pending replenishment requests in a plain ListView with a TextView per row, fetched
 * through LogicReplenish for the seller side. Tapping a row opens a dialog. Confirming calls
 * confirm, rejecting calls cancel with the rejected status, and after each one completes the list
 * is fetched again. resume and every successful action go through reload, which replaces the list
 * contents and notifies the adapter.
 */
package com.seldevan.ws.basic.order;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.supply.stock.GoodsReplenishDO;
import com.seldevan.supply.stock.LogicReplenish;
import com.seldevan.supply.stock.LogicStock;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 补货列表视图
 *
 * 展示所有待处理的补货单（买方发起 + 供方发起均展示）；
 * 点击任意一条弹出选项：接受、拒绝、取消。
 */
final class ViewReplenishList extends LinearLayout
{
	private final ListView lv;
	/**
	 * Backing data for the adapter. Only reload changes it, clearing it before each refill.
	 */
	private final List<GoodsReplenishDO> list=new ArrayList<>();
	private final BaseAdapter ada;

	ViewReplenishList(Context context)
	{
		super(context);
		setOrientation(VERTICAL);

		lv=new ListView(context);
		addView(lv,new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));

		ada=new BaseAdapter()
		{
			@Override
			public int getCount()
			{
				return list.size();
			}

			@Override
			public Object getItem(int position)
			{
				return list.get(position);
			}

			@Override
			public long getItemId(int position)
			{
				return position;
			}

			@Override
			public View getView(int position,View convertView,ViewGroup parent)
			{
				TextView tv;
				// Reuses a recycled TextView when the ListView supplies one, and creates and
				// styles a new one only when convertView is null.
				if (convertView==null)
				{
					tv=new TextView(getContext());
					tv.setPadding(24,28,24,28);
					tv.setTextSize(15);
				}
				else
				{
					tv=(TextView) convertView;
				}
				GoodsReplenishDO r=list.get(position);
				// Only a fromSide of 1 is labelled buyer-initiated. A null or any other value is
				// labelled supplier-initiated.
				String side=(r.getFromSide()!=null && r.getFromSide().byteValue()==1)
						? "买方发起"
						: "供方发起";
				tv.setText(new StringBuilder("订单#").append(r.getOid()).append("  ")
						.append(MyUtils.getMoneyWithLabel(r.getTotal())).append("\n")
						.append(side).append("  ")
						.append(r.getReason()!=null ? r.getReason() : "").toString());
				return tv;
			}
		};
		lv.setAdapter(ada);
		lv.setOnItemClickListener(new ListView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent,View view,int position,long id)
			{
				showOpt(list.get(position));
			}
		});
	}

	void resume()
	{
		reload();
	}

	void reload()
	{
		LogicReplenish.getIns().listPendingAsSeller(new LogicStock.CallbackListReplenish()
		{
			@Override
			public void onResult(List<GoodsReplenishDO> data)
			{
				// The list is cleared even when data is null, so a null result leaves the list
				// empty instead of showing stale rows.
				list.clear();
				if (data!=null)
					list.addAll(data);
				ada.notifyDataSetChanged();
			}
		});
	}

	private void showOpt(final GoodsReplenishDO r)
	{
		new AlertDialog.Builder(getContext()).setTitle(R.string.tab_order_replenish)
				.setMessage(getContext().getString(R.string.replenish_qty_hint))
				.setPositiveButton(R.string.replenish_confirm,new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog,int which)
					{
						// Accepting passes true. Its completion callback shows a toast and reloads
						// so that the handled request disappears.
						LogicReplenish.getIns().confirm(r.getId(),true,new Runnable()
						{
							@Override
							public void run()
							{
								Toast.makeText(getContext(),R.string.replenish_confirm,Toast.LENGTH_SHORT).show();
								reload();
							}
						});
					}
				}).setNeutralButton(R.string.replenish_reject,new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog,int which)
			{
				// Rejecting goes through cancel with STATUS_REJECTED and then reloads. The
				// negative button only closes the dialog.
				LogicReplenish.getIns().cancel(r.getId(),GoodsReplenishDO.STATUS_REJECTED,new Runnable()
				{
					@Override
					public void run()
					{
						reload();
					}
				});
			}
		}).setNegativeButton(R.string.cancel,null).show();
	}
}
