/*
 * Two-pane view with delivery lines on the left and the customers bound to the selected line on
 * the right. initData wires everything once: selecting a line calls rqGetShops, which shows the
 * customers cached on the LineDO or fetches their ids from ck/getShops and resolves them through
 * LogicCk. Adding a line posts to ck/addLine, appends it locally and notifies every watcher in a
 * static set. A long press on a customer opens a sort dialog that saves the new order for the
 * current line and redraws the right list.
 */
package com.seldevan.supply.ck;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.NetBbg;
import com.vellerix.mer.R;
import com.vellerix.mer.adapter.AdapterCata;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.widget.DialogSetSn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CustomerViewLine extends LinearLayout
{
	private LogicCk _logic = LogicCk.getIns();
	private Activity _act;
	private ListView lvRight;
	private List<LineDO> _lines;
	private AdapterCata<LineDO> _adapterLine;
	private CustomerAdapter _adapterCustomer;
	/**
	 * The line whose customers fill the right list; it is null until the first showLineShop, and
	 * the sort dialog and notifyBindShopChanged read it.
	 */
	private LineDO _lineCur;
	/**
	 * The most recently requested line; a network reply redraws the screen only if its line is
	 * still this one, so a slow reply to an earlier tap can't overwrite the view.
	 */
	private LineDO _lineReq;

	public CustomerViewLine(Activity context)
	{
		super(context);
		_act = context;
		LayoutInflater.from(context).inflate(R.layout.v_two_list, this, true);
	}

	void initData()
	{
		// This guard makes setup run once; later calls do nothing.
		if (_lines == null)
		{
			ListView lvLeft = (ListView) findViewById(R.id.vtl_lv_left);
			TextView tvAddLeft = (TextView) findViewById(R.id.vtl_tv_add_left);
			lvRight = (ListView) findViewById(R.id.vtl_lv_right);

			findViewById(R.id.vtl_v_left_top).setVisibility(View.VISIBLE);
			TextView tvAddRight = (TextView) findViewById(R.id.vtl_tv_add_right);
			tvAddLeft.setText(R.string.ck_line_add);
			tvAddRight.setText(R.string.ck_line_bind_customer);
			EditText etSearch = ((EditText) findViewById(R.id.vtl_et_search));
			etSearch.setHint(R.string.ws_level_search_alert);

			//添加路区
			tvAddLeft.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					showDialogAddLine();
				}
			});
			// The line adapter shares this list, so rqAddLine's add followed by
			// notifyDataSetChanged is enough to show a new line.
			_lines = _logic.getLines();
			_adapterCustomer = new CustomerAdapter(getContext(), null);
			lvRight.setAdapter(_adapterCustomer);
			_adapterLine = new AdapterCata<LineDO>(getContext(), _lines, new AdapterCata.OnCataSelectedListener<LineDO>()
			{

				@Override
				public void onItemSelected(LineDO t, int posi)
				{
					rqGetShops(posi);
				}
			});
			lvLeft.setAdapter(_adapterLine);
			//绑定门店
			tvAddRight.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View arg0)
				{
					Intent intent = new Intent(_act, CustomActBind.class);
					// Passes the highlighted line's position as extra "A", with request code 1.
					intent.putExtra("A", _adapterLine.getPosiCur());
					_act.startActivityForResult(intent, 1);
				}
			});

			//查看商家
			if (_lines.size() > 0)
				rqGetShops(0);
			lvLeft.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
				{
					rqGetShops(position);
				}
			});
			//门店操作
			lvRight.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
			{

				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id)
				{
					showDialogOptShop(position);
					return true;
				}
			});
		}
	}

	//----------门店操作----------
	private void showDialogOptShop(final int position)
	{
		CharSequence[] opts = {getContext().getString(R.string.set_order)};
		new AlertDialog.Builder(_act).setItems(opts, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					//设置门店顺序
					case 0:
						Map<String, Object> rqMap = new HashMap<String, Object>();
						// fk carries the current line's id for the ck/setShopSn request; after a
						// move, the right list is redrawn from that line's customer list.
						rqMap.put("fk", _lineCur.getId());
						//初始化并显示对话框
						new DialogSetSn<CustomerDO>(_act, position, lvRight, _lineCur.getCustomers(), R.string.set_order, "ck/setShopSn", rqMap, new DialogSetSn.PositionChangeNotify()
						{
							@Override
							public void positionChangeNotify(int from, int to)
							{
								showLineShop(_lineCur);
							}
						});
						break;
				}
			}
		}).create().show();
	}

	//----------路区门店----------
	private void rqGetShops(final int posi)
	{
		final LineDO lineDO = _lines.get(posi);
		_lineReq = lineDO;
		// Customers are cached on the LineDO after the first fetch, so later selections show them
		// without a request.
		if (lineDO.getCustomers() != null)
			showLineShop(lineDO);
		else
		{
			NetBbg.GetBbg urlPathAndData = new NetBbg.GetBbg()
			{
				@Override
				public StringBuilder urlPathAndData()
				{
					return new StringBuilder("ck/getShops").append("?id=").append(lineDO.getId());
				}

				@Override
				public void response(JSONObject jo)
				{
					if (NetBbg.isSuc(jo))
					{
						LogicCk logic = _logic;
						JSONArray ja = BbgJSONUtil.getJSONArray(jo, "data");
						int len = ja.length();
						List<CustomerDO> customers = new ArrayList<CustomerDO>(len);
						for (int i = 0; i < len; i++)
							try
							{
								// data holds customer ids, which are resolved through LogicCk; an
								// entry that can't be read as a long is logged and skipped, which
								// shortens the list.
								customers.add(logic.getCustomer(ja.getLong(i)));
							} catch (JSONException e)
							{
								e.printStackTrace();
							}
						// Cached even when the user has moved on, so coming back to this line
						// needs no second request.
						lineDO.setCustomers(customers);
						if (lineDO == _lineReq)
							showLineShop(lineDO);
					}
				}
			};
			NetBbg.getBbgUi(urlPathAndData);
		}
	}

	private void showLineShop(LineDO lineDO)
	{
		_adapterCustomer.replaceCustomers(lineDO.getCustomers());
		_lineCur = lineDO;
	}

	void notifyBindShopChanged()
	{
		// Re-reads the shown line's list after its contents change elsewhere; a line must have
		// been shown first.
		_adapterCustomer.replaceCustomers(_lineCur.getCustomers());
	}
	
	//----------添加路区----------
	private void showDialogAddLine()
	{
		View v = LayoutInflater.from(getContext()).inflate(R.layout.dialog_et, null);
		final EditText etLine = (EditText) v.findViewById(R.id.det);
		etLine.setHint(R.string.ck_line_add_hint);
		final AlertDialog dg = new AlertDialog.Builder(getContext()).setTitle(R.string.ck_line_add).setView(v).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.confirm, null).create();
		dg.show();
		// The listener is replaced after show(), since getButton needs a shown dialog, so that the
		// dialog stays open on an empty name or a failed request; rqAddLine dismisses it only on
		// success.
		dg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				final String name = etLine.getText().toString().trim();
				if (name.length() < 1)
					return;
				rqAddLine(dg, name);
			}
		});
	}

	private void rqAddLine(final AlertDialog dg, final String name)
	{
		NetBbg.postBbgUi(new NetBbg.PostBbg()
		{
			@Override
			public void response(JSONObject res)
			{
				if (NetBbg.isSuc(res))
				{
					// The server returns the new line's id in data, or 0 if absent; the line is
					// appended locally before the dialog closes and each watcher is told.
					LineDO lineDO = new LineDO(BbgJSONUtil.getLong(res, "data", 0), name);
					_lines.add(lineDO);
					_adapterLine.notifyDataSetChanged();
					dg.dismiss();
					Iterator<OnLineChangedWatcher> itr = _watcher.iterator();
					while (itr.hasNext())
						itr.next().add(lineDO);
				}
			}

			@Override
			public String urlPath()
			{
				return "ck/addLine";
			}

			@Override
			public Map<String, Object> request()
			{
				Map<String, Object> rqMap = new HashMap<String, Object>();
				rqMap.put("name", name);
				rqMap.put("fk", ShopBean.getIns().getId());
				return rqMap;
			}
		});
	}

	//----------路区变化监听----------
	interface OnLineChangedWatcher
	{
		void del(int posi);

		void set(LineDO mLine);

		void add(LineDO mLine);
	}

	/**
	 * Static, so watchers are shared by every instance and stay registered until removed.
	 */
	private static Set<OnLineChangedWatcher> _watcher = new HashSet<OnLineChangedWatcher>();

	static void addOnLineChangedWatcher(OnLineChangedWatcher watcher)
	{
		_watcher.add(watcher);
	}

	static void removeOnLineChangedWatcher(OnLineChangedWatcher watcher)
	{
		_watcher.remove(watcher);
	}
}
