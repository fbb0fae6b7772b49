/*
 * Lets the user manage the addresses of one team from the shop's team list: it shows them in a
 * list with an add footer, and tapping a row offers edit, reorder or delete. Each add, edit or
 * delete posts to a server endpoint and changes the local list only when the reply has ok equal to
 * 1. The list object is shared by the team, the adapter and every callback, so it is changed in
 * place and the adapter is notified after each change. A refresh button reloads the teams and
 * copies this team's addresses back into that same list.
 */
package com.seldevan.mer.team;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.common.activity.BaseActLv;
import com.seldevan.common.util.BbgJSONUtil;
import com.vellerix.mer.R;
import com.vellerix.mer.app.AppContext;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.utils.MyProperUtil;
import com.vellerix.mer.widget.DialogSetSn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;

public final class ActTeamAddr extends BaseActLv {

	/**
	 * Intent extra key holding the team's index in the shop's team list; a missing extra gives
	 * index 0.
	 */
	static final String INTENT_NAME_POSI = "A";
	
	private BeanTeam _team;
	
	/**
	 * Same list object the team holds and the adapter shows; it is not reassigned after init, only
	 * cleared, filled or edited, so both keep seeing its current content.
	 */
	private List<BeanTeamAddr> _listAddr;
	
	private ArrayAdapter<BeanTeamAddr> _adapter;
	
	private ShopBean _shop = ShopBean.getIns();
	
	@Override
	protected void init() {
		
		_team = _shop.getTeamList().get(getIntent().getIntExtra(INTENT_NAME_POSI, 0));
		_listAddr = _team.getListAddr();
		
		// A team without addresses gets an empty list stored back into it, so addresses added on
		// this screen end up in the team as well.
		if (_listAddr == null) {
			_listAddr = new ArrayList<BeanTeamAddr>();
			_team.setListAddr(_listAddr);
		}
		
		wtb.setText(_team.getName());
		
		_adapter = new ArrayAdapter<BeanTeamAddr>(this, android.R.layout.simple_list_item_1, _listAddr);
		
		lv.setAdapter(_adapter);
		
		View vFooter = LayoutInflater.from(this).inflate(R.layout.item_footer_bt, null);
		((TextView)vFooter.findViewById(R.id.ifb)).setText(R.string.ba_tv_add);
		
		// No header views are added, so a row's position equals its index in _listAddr, which
		// showDialogOpt and rqDel rely on.
		lv.addFooterView(vFooter);
		
		wtb.setTextRight(R.string.refresh, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The teams are loaded again as the team screen loads them and this team's
				// addresses are taken from them; the team list the other screens hold stays.
				final ArrayList<BeanTeam> teams = _shop.getTeamList();
				Util.getTeamList(ActTeamAddr.this, new DBTeam(ActTeamAddr.this), new Handler() {
					@Override
					public void handleMessage(Message msg) {
						// Ids are unboxed with longValue so values are compared, not object
						// references; if no reloaded team matches, _listAddr keeps its old
						// entries.
						for (BeanTeam team : _shop.getTeamList()) {
							if (team.getId().longValue() == _team.getId().longValue()) {
								// clear and addAll are used instead of assigning a new list
								// because the adapter and _team hold this one; a matched team with
								// no addresses leaves it empty.
								_listAddr.clear();
								if (team.getListAddr() != null) {
									_listAddr.addAll(team.getListAddr());
								}
							}
						}
						_shop.setTeamList(teams);
						_adapter.notifyDataSetChanged();
					}
				}, _shop);
			}
		});
		
		vFooter.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDialogAddr(null);
			}
		});	
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				showDialogOpt(position);
			}
		});
	}
	
	/**
	 * Each of the three actions reads the entry by the index posi, so the list must not shrink
	 * between the tap and the choice.
	 */
	private void showDialogOpt(final int posi) {
		new AlertDialog.Builder(this)
		.setPositiveButton(R.string.modify, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				showDialogAddr(_listAddr.get(posi));
			}
		})
		.setNegativeButton(R.string.set_order, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {

				// DialogSetSn gets the shared list, the list view and the request from getRqSetSn;
				// its callback only refreshes the adapter after an entry moves.
				new DialogSetSn<BeanTeamAddr>(ActTeamAddr.this, posi, lv,
						_listAddr, R.string.set_order,
						"mer/set_sn_team_addr", getRqSetSn(),
						new DialogSetSn.PositionChangeNotify() {

							@Override
							public void positionChangeNotify(int from, int to) {
								_adapter.notifyDataSetChanged();
							}
						});
				
			}
		})
		.setNeutralButton(com.seldevan.common.R.string.del, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				showDialogDel(posi);
			}
		})
		.create().show();
	}
	
	/**
	 * Request parameters for reordering: fk is this team's id, the same key rqAddTeamAddr uses for
	 * the owning team.
	 */
	private Map<String, Object> getRqSetSn() {
		Map<String, Object> map = new HashMap<String, Object>();
		
		map.put("fk", _team.getId());
		
		return map;
	}
	
	/**
	 * A null teamAddr means add and shows a hint; otherwise the field starts with the current name
	 * and confirming renames that entry. Both modes use the same title.
	 */
	private void showDialogAddr(final BeanTeamAddr teamAddr) {
		View v = LayoutInflater.from(this).inflate(R.layout.dialog_et, null);
		final EditText etAddr = (EditText)v.findViewById(R.id.det);
		etAddr.setBackgroundResource(com.seldevan.common.R.drawable.m_edit_text_shape);
		etAddr.setLeft(10);
		etAddr.setRight(10);
		etAddr.setTop(10);
		
		if (teamAddr != null) {
			etAddr.setText(teamAddr.getName());
		} else {
			etAddr.setHint(R.string.taa_et_hint);
		}
		
		new AlertDialog.Builder(this)
		.setTitle(R.string.taa_dt_add)
		.setView(v)
		.setNegativeButton(R.string.cancel, null)
		.setPositiveButton(R.string.confirm,  new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String addr = etAddr.getText().toString().trim();
				
				// Input is trimmed first, so a blank or spaces-only entry such as "  " shows a
				// toast and sends nothing.
				if (addr.length() > 0) {
					if (teamAddr == null) {
						rqAddTeamAddr(addr);
					} else {
						rqSetTeamAddr(teamAddr, addr);
					}					
				} else {
					showToast(R.string.ass_t_addr_null);
				}
			}
		})
		.create()
		.show();
	}
	
	/**
	 * Posts the new address with the team id and editor uid. On ok == 1 the entry is appended with
	 * the id from the reply's data field and, as third argument, the list size before the add,
	 * e.g. 3 when three addresses are shown; any other reply leaves the list as it was.
	 */
	private void rqAddTeamAddr(final String name) {
		
		Map<String, Object> map = new HashMap<String, Object>();
		
		map.put("fk", _team.getId());
		map.put("name", name);
		map.put("editor", AppContext.uid);
		
		String url = MyProperUtil.getUrl(this, "add_team_addr");
		
		new DhNet(url, MyUtils.packPostData(map)).doPost(new NetTask(this) {
			
			@Override
			public void doInUI(Response response, Integer transfer) {
				
				if (BbgJSONUtil.getInt(response.jSON(), "ok", 0) == 1) {
					_listAddr.add(new BeanTeamAddr(BbgJSONUtil.getLong(response.jSON(), "data"), name, _listAddr.size()));
					_adapter.notifyDataSetChanged();
				}
				
			}
		});
		
	}
	
	private void rqSetTeamAddr(final BeanTeamAddr teamAddr, final String name) {
		
		Map<String, Object> map = new HashMap<String, Object>();
		
		map.put("id", teamAddr.getId());
		map.put("name", name);
		
		String url = MyProperUtil.getUrl(this, "set_team_addr");
		
		new DhNet(url, MyUtils.packPostData(map)).doPost(new NetTask(this) {
			
			@Override
			public void doInUI(Response response, Integer transfer) {
				
				// getInt defaults to 0, so a reply without ok counts as failure and the entry
				// keeps its old name.
				if (BbgJSONUtil.getInt(response.jSON(), "ok", 0) == 1) {
					teamAddr.setName(name);
					_adapter.notifyDataSetChanged();
				}
				
			}
		});
		
	}
	
	/**
	 * Asks for confirmation before rqDel sends the delete for the row at posi.
	 */
	private void showDialogDel(final int posi) {
		new AlertDialog.Builder(this)
		.setTitle(R.string.dialog_alert)
		.setMessage(R.string.taa_dm_del_addr)
		.setNegativeButton(R.string.cancel, null)
		.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				rqDel(posi);
			}
		})
		.create()
		.show();
	}

	private void rqDel(final int posi) {
		
		Map<String, Object> map = new HashMap<String, Object>();
		
		// posi must still be a valid index here; it is read once, when the request is built.
		final BeanTeamAddr addr = _listAddr.get(posi);
		map.put("id", addr.getId());
		map.put("editor", AppContext.uid);
		
		String url = MyProperUtil.getUrl(this, "del_team_addr");
		
		new DhNet(url, MyUtils.packPostData(map)).doPost(new NetTask(this) {
			
			@Override
			public void doInUI(Response response, Integer transfer) {
				
				if (BbgJSONUtil.getInt(response.jSON(), "ok", 0) == 1) {
					// The entry chosen when the options dialog opened is removed, wherever it
					// now sits in the list.
					_listAddr.remove(addr);
					_adapter.notifyDataSetChanged();
				}
				
			}
		});
		
	}
	
	private void showToast(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}
}
