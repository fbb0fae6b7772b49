/*
 * Shows the shop's teams in a list and lets the user add, modify, reorder and delete them through
 * dialogs, posting each change to the server. On start the list comes from the ShopBean cache, or
 * is requested first and shown when the request's handler fires. Network callbacks change listTeam
 * in place, refresh the adapter and fire a "J" event on the EventBus tagged with an OPT_* code.
 * The type picked in the team dialog maps to a TYPE_* constant, and teams of type TYPE_ROOM_ADDR
 * open ActTeamAddr after a click, an edit or an add.
 */
package com.seldevan.mer.team;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.util.BbgJSONUtil;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.utils.MyProperUtil;
import com.vellerix.mer.widget.DialogSetSn;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.eventbus.EventBus;
import net.duohuo.dhroid.ioc.annotation.Inject;
import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;

public final class ActShopTeam extends BaseAct {
	
	/**
	 * Operation codes passed as the second argument of the "J" event, fired only after the server
	 * confirms the change.
	 */
	static final int OPT_ADD = 0;
	static final int OPT_SET = 1;
	static final int OPT_DEL = 2;
	
	/**
	 * Team types, sent to the server as "type" and used to preselect the radio buttons when a team
	 * is edited.
	 */
	public static final int TYPE_LINE = 0;		// 排队
	public static final int TYPE_ROOM = 1;		// 房间
	public static final int TYPE_DETAIL = 2;	// 详细排队
	public static final int TYPE_ROOM_ADDR = 3;	// 房间（地址）

	@Inject protected EventBus eventBus;
	
	/**
	 * Shared shop state; its team list, id (sent as "fk") and mode (sent as "rqType") are read
	 * here.
	 */
	private ShopBean mShop = ShopBean.getIns();
	/**
	 * Stays null until showListTeam runs, so the click handlers and network callbacks rely on it
	 * having been set first.
	 */
	private List<BeanTeam> listTeam;
	private ArrayAdapter<BeanTeam> adapterTeam;
	
	@InjectView(id = R.id.ast_lv) private ListView lvTeam;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_shop_team);
		initData();
	}

	/**
	 * Either branch ends in showListTeam: directly when a cached list exists, otherwise from the
	 * handler once the request answers.
	 */
	private void initData() {
		if (mShop.getTeamList() == null)
			rqGetTeamList();
		else
			showListTeam();
	}

	/**
	 * Adds a footer view each time it runs, so it should run once per activity instance.
	 */
	@SuppressLint("InflateParams") private void showListTeam() {
		listTeam = mShop.getTeamList();
		adapterTeam = new ArrayAdapter<BeanTeam>(this,
				android.R.layout.simple_list_item_1, listTeam);
		lvTeam.setAdapter(adapterTeam);
		
		// 最后一项加号“添加”
		View vFooter = LayoutInflater.from(this).inflate(R.layout.item_footer_bt, null, false);
		((TextView) vFooter.findViewById(R.id.ifb)).setText(R.string.st_add);
		lvTeam.addFooterView(vFooter);
		
		lvTeam.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
				// The footer sits right after the last team, so its index equals listTeam.size().
				// For example, with 3 teams, index 3 opens the add dialog with -1 and indexes 0 to
				// 2 go to the team screen.
				if (index == listTeam.size()) {
					showDialogTeam(-1);
				} else {
					gotoActTeamAddr(index);
				}
			}
		});

		lvTeam.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// A long press on the footer is consumed by returning true but shows no menu.
				if (position < listTeam.size())
					showDialogOpt(position);
				return true;
			}
		});
	}

	/**
	 * The handler is created on the UI thread, so showListTeam runs there for any message,
	 * whatever its content.
	 */
	@SuppressWarnings("unchecked") @SuppressLint("HandlerLeak") private void rqGetTeamList() {
		Handler netHandler = new Handler() {
			@Override public void handleMessage(Message msg) {
				showListTeam();
			}
		};
		// showListTeam reads the list back from mShop, so this path depends on the fetched list
		// being stored there before the message arrives.
		Util.getTeamList(this, new DBTeam(this), netHandler, mShop);
	}

	private void showDialogOpt(final int posi) {
		new AlertDialog.Builder(this).setNegativeButton(com.seldevan.common.R.string.del,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						showDialogDel(posi);
					}
				}).setNeutralButton(R.string.set_order,
						new DialogInterface.OnClickListener() {
							@Override public void onClick(DialogInterface dialog, int which) {
								Map<String, Object> rqMap = new HashMap<String, Object>();
								rqMap.put("fk", mShop.getId());
								new DialogSetSn<BeanTeam>(ActShopTeam.this,
										posi, lvTeam, listTeam, R.string.st_dt_sn, "mer/set_team_sn",
										rqMap, new DialogSetSn.PositionChangeNotify() {
											// A reorder only refreshes the adapter; unlike add,
											// set and delete, it fires no event.
											@Override public void positionChangeNotify(int from, int to) {
												adapterTeam.notifyDataSetChanged();
											}
										});
							}
						})
				.setPositiveButton(R.string.modify,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								showDialogTeam(posi);
							}
						}).create().show();
	}

	/**
	 * postion -1 means add a new team; any other value is the index of the team to edit.
	 */
	@SuppressLint("InflateParams") private void showDialogTeam(int postion) {
		View v = LayoutInflater.from(this).inflate(R.layout.team_dialog_info, null);
		final EditText etName = (EditText) v.findViewById(R.id.dt_et_name);
		final EditText etDescr = (EditText) v.findViewById(R.id.tdi_et_descr);
		final TextView tvDescr = (TextView) v.findViewById(R.id.tdi_tv_descr);
		final RadioButton rbNormal = (RadioButton) v.findViewById(R.id.dt_rb_normal);
		final RadioButton rbRoom = (RadioButton) v.findViewById(R.id.dt_rb_room);
		final RadioButton rbDetail = (RadioButton) v.findViewById(R.id.dt_rb_detail);
		final RadioButton rbRoomNum = (RadioButton) v.findViewById(R.id.dt_rb_room_num);
		final RadioButton rbRoomAddr = (RadioButton) v.findViewById(R.id.dt_rb_room_addr);
		final TextView tvHint = (TextView) v.findViewById(R.id.dt_tv_hint);
		final View vRoomType = v.findViewById(R.id.dt_v_room);

		CompoundButton.OnCheckedChangeListener onCheckChangeListener
			= new CompoundButton.OnCheckedChangeListener() {
			// Remembers the last room subtype chosen, so a later check of rbRoom shows the number
			// or address hint to match.
			int hintRoomRes = R.string.dt_hint_room_num;
			@Override public void onCheckedChanged(CompoundButton v, boolean isChecked) {
				if (isChecked) {
					switch (v.getId()) {
					case R.id.dt_rb_normal:
						setDescrVisibility(etDescr, tvDescr, View.VISIBLE);
						tvHint.setText(R.string.dt_hint_line);
						break;
					case R.id.dt_rb_room:
						setDescrVisibility(etDescr, tvDescr, View.GONE);
						vRoomType.setVisibility(View.VISIBLE);
						break;
					case R.id.dt_rb_room_num:
						hintRoomRes = R.string.dt_hint_room_num;
						break;
					case R.id.dt_rb_room_addr:
						hintRoomRes = R.string.dt_hint_room_addr;
						break;
					case R.id.dt_rb_detail:
						setDescrVisibility(etDescr, tvDescr, View.GONE);
						tvHint.setText(R.string.dt_hint_detail);
						break;
					}
					// Every id other than normal and detail (room, room-num, room-addr) shows the
					// room hint.
					if (v.getId() != R.id.dt_rb_normal
							&& v.getId() != R.id.dt_rb_detail) {
						tvHint.setText(hintRoomRes);
					}
				} else if (v.getId() == R.id.dt_rb_room) {
					vRoomType.setVisibility(View.GONE);
				}
			}
		};
		rbNormal.setOnCheckedChangeListener(onCheckChangeListener);
		rbRoom.setOnCheckedChangeListener(onCheckChangeListener);
		rbDetail.setOnCheckedChangeListener(onCheckChangeListener);
		rbRoomNum.setOnCheckedChangeListener(onCheckChangeListener);
		rbRoomAddr.setOnCheckedChangeListener(onCheckChangeListener);

		final BeanTeam team;
		if (postion > -1) {
			v.findViewById(R.id.dt_tv_set_alert).setVisibility(View.VISIBLE);
			team = listTeam.get(postion);
			etName.setText(team.getName());
			etName.setSelection(team.getName().length());
			switch (team.getType()) {
			case TYPE_LINE:
				rbNormal.setChecked(true);
				etDescr.setText(team.getDescr());
				break;
			case TYPE_ROOM:
				// The subtype is checked before rbRoom, so hintRoomRes is already set when
				// rbRoom's listener writes the hint. For example, TYPE_ROOM_ADDR stores the
				// address hint first, then rbRoom displays it and reveals the subtype group.
				rbRoomNum.setChecked(true);
				rbRoom.setChecked(true);
				break;
			case TYPE_DETAIL:
				rbDetail.setChecked(true);
				break;
			case TYPE_ROOM_ADDR:
				rbRoomAddr.setChecked(true);
				rbRoom.setChecked(true);
				break;
			}
		} else {
			// New teams default to the line type, which also shows the description field.
			team = null;
			rbNormal.setChecked(true);
		}

		final AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.st_d_title_input).setView(v)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.confirm, null).create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override public void onShow(DialogInterface dialog) {
				((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
					.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		});
		// The positive button's listener is replaced only after show(), because the button exists
		// only then. The replacement keeps the dialog open when validation fails, since nothing
		// here dismisses it on that path.
		dialog.show();
		final int p = postion;
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
				new View.OnClickListener() {
					@Override public void onClick(View v) {
						String nameNew = etName.getText().toString().trim();
						if (nameNew.equals("")) {
							toast(R.string.st_t_team_name_null);
							return;
						} else if (isExist(nameNew, team)) {
							toast(R.string.st_t_name_same);
							return;
						}
						int type = getType();
						String descr = etDescr.getText().toString();
						// An empty description becomes null, which matches a stored null when
						// rqSet compares for changes.
						if (descr.length() == 0) descr = null;
						// Adding keeps the input dialog open until the success dialog's cancel
						// button closes it. Editing dismisses it at once, without waiting for the
						// server.
						if (team == null)
							rqAdd(dialog, nameNew, type, descr);
						else {
							rqSet(team, p, nameNew, type, descr);
							dialog.dismiss();
						}
					}
					// Falls through to TYPE_ROOM_ADDR when none of the normal, detail or room-num
					// buttons is checked.
					private int getType() {
						return rbNormal.isChecked() ? TYPE_LINE	: rbDetail.isChecked() ? TYPE_DETAIL
								: rbRoomNum.isChecked() ? TYPE_ROOM : TYPE_ROOM_ADDR;
					}
				});
	}

	// 判断名称是否重复
	private boolean isExist(String name, BeanTeam teamCur) {
		// Compares exact names. The team being edited is skipped by id, so keeping its own name is
		// not a duplicate; when teamCur is null, any match counts.
		for (BeanTeam team : listTeam) {
			if (team.getName().equals(name)
					&& (teamCur == null || teamCur.getId().longValue() != team.getId().longValue()))
				return true;
		}
		return false;
	}

	private void setDescrVisibility(EditText etDescr, TextView tvDescr,
			int visibility) {
		etDescr.setVisibility(visibility);
		tvDescr.setVisibility(visibility);
	}
	
	private void showDialogDel(final int posi) {
		new AlertDialog.Builder(this)
				.setTitle(R.string.dialog_alert)
				.setMessage(R.string.st_d_msg_del)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
							@Override public void onClick(DialogInterface dialog, int which) {
								rqDel(posi);
							}
						}).create().show();
	}
	
	/**
	 * Posts the shop id as "fk". Only code 137 counts as success: it builds the team from the
	 * server id in "data" and the local clock time, appends it, scrolls to it and fires OPT_ADD.
	 * Other codes change nothing.
	 */
	private void rqAdd(final AlertDialog dialogTeam, final String name, final int type, final String descr) {
		Map<String, Object> map = getRqMapAddOrSet(name, type, descr);
		map.put("fk", mShop.getId());
		String url = MyProperUtil.getUrl(this, "add_team");
		new DhNet(url, MyUtils.packPostData(map)).doPost(new NetTask(this) {
			@Override public void doInUI(Response response, Integer transfer) {
				if (137 == BbgJSONUtil.getInt(response.jSON(), "code", 0)) {
					BeanTeam teamNew = new BeanTeam(BbgJSONUtil.getLong(
							response.jSON(), "data"), name, type, descr,
							System.currentTimeMillis());
					listTeam.add(teamNew);
					adapterTeam.notifyDataSetChanged();
					lvTeam.setSelection(listTeam.size() - 1);
					eventBus.fireEvent("J", OPT_ADD, teamNew);
					showDialogAddSuc(dialogTeam);
				}
			}
		});
	}

	/**
	 * "Add continue" leaves the input dialog open for another entry. Cancel closes it and opens
	 * the address screen if the new last team is a room-address team.
	 */
	private void showDialogAddSuc(final AlertDialog dialogTeam) {
		new AlertDialog.Builder(this)
			.setTitle(R.string.dialog_alert)
			.setMessage(R.string.st_dm_add_suc)
			.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialog, int which) {
							dialogTeam.dismiss();
							gotoActTeamAddr(listTeam.size() - 1);
						}
					}).setPositiveButton(R.string.add_continue, null).create().show();
	}

	private void rqSet(final BeanTeam team, final int position, final String name,
			final int type, final String descr) {
		// When name, type and description are all unchanged, no request is sent; the dialog has
		// already been dismissed by then.
		if (team.getName().equals(name) && team.getType() == type
				&& MyUtils.equal(team.getDescr(), descr)) return;

		Map<String, Object> map = getRqMapAddOrSet(name, type, descr);
		map.put("id", team.getId());
		String url = MyProperUtil.getUrl(this, "set_team");
		new DhNet(url, MyUtils.packPostData(map)).doPost(new NetTask(this) {
			@Override public void doInUI(Response response, Integer transfer) {
				// The local team changes only on code 138. The event carries position, name and
				// type but not the description.
				if (138 == BbgJSONUtil.getInt(response.jSON(), "code", 0)) {
					team.set(name, type);
					team.setDescr(descr);
					adapterTeam.notifyDataSetChanged();
					eventBus.fireEvent("J", OPT_SET, position, name, type);
					gotoActTeamAddr(position);
				}
			}
		});
	}

	/**
	 * Only room-address teams have a follow-up screen, and it receives the list index, not the
	 * team id.
	 */
	private void gotoActTeamAddr(int posi) {
		if (listTeam.get(posi).getType() == TYPE_ROOM_ADDR) {
			Intent intent = new Intent(this, ActTeamAddr.class);
			intent.putExtra(ActTeamAddr.INTENT_NAME_POSI, posi);
			startActivity(intent);
		}
	}

	/**
	 * descr may be null; callers then add "fk" for an add or "id" for an edit.
	 */
	private Map<String, Object> getRqMapAddOrSet(String name, int type, String descr) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("name", name);
		map.put("descr", descr);
		map.put("type", type);
		return map;
	}

	private void rqDel(final int posi) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", listTeam.get(posi).getId());
		map.put("rqType", mShop.getMode());
		String url = MyProperUtil.getUrl(this, "del_team");
		new DhNet(url, MyUtils.packPostData(map)).doPost(new NetTask(this) {
			@Override public void doInUI(Response response, Integer transfer) {
				if (BbgJSONUtil.getInt(response.jSON(), "code", 0) == 139) {
					// Removes by the index captured when the long-press menu opened, and that same
					// index is sent with OPT_DEL.
					listTeam.remove(posi);
					adapterTeam.notifyDataSetChanged();
					eventBus.fireEvent("J", OPT_DEL, posi);
				} else if (BbgJSONUtil.getInt(response.jSON(), "code", 0) == 131) {
					showDialogDelError(BbgJSONUtil.getString(response.jSON(), "message"));
				}
			}
		});
	}

	private void showDialogDelError(String message) {
		new AlertDialog.Builder(this)
			.setTitle(R.string.dialog_alert)
			.setMessage(message)
			.setPositiveButton(R.string.confirm, null)
			.create().show();
	}

	/**
	 * Shows each message as a short toast.
	 */
	@Override protected void toast(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Writes to logcat at info level under the tag "ActShopTeam".
	 */
	@Override protected void log(String msg) {
		Log.i("ActShopTeam", msg);
	}
}
