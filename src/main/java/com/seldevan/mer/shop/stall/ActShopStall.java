/*
 * Shows a shop's stalls in a list and lets the user refresh, search for and link an existing
 * stall, create a new one, reorder, suspend or end them. init sets up the top bar, a list header
 * holding the search and create buttons, and an adapter over _listStall, then registers _watcher
 * with the LogicStall singleton; onDestroy unregisters it. Both the create path and the
 * search-and-link path finish in addStallSuc, which updates the local list and adapter before
 * handing the stall to LogicStall. The watcher redraws the list when LogicStall reports a status
 * change or a deletion.
 */
package com.seldevan.mer.shop.stall;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.common.activity.BaseActLv;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.cons.CoopStatus;
import com.seldevan.cons.ShopStatus;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.SharedPref;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.utils.MyProperUtil;
import com.vellerix.mer.utils.NetUtil;
import com.vellerix.mer.widget.DialogSetSn;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;

import org.json.JSONException;
import org.json.JSONObject;

public final class ActShopStall extends BaseActLv {
	private ShopBean mShop = ShopBean.getIns();

	/**
	 * Process-wide logic object; this activity registers _watcher on it in init and must remove it
	 * in onDestroy so the singleton does not keep calling into a destroyed screen.
	 */
	private LogicStall _logic = LogicStall.getIns();
	/**
	 * The same list instance is handed to AdapterStall, so appending here and calling
	 * notifyDataSetChanged is enough to show a new row.
	 */
	private List<BeanStall> _listStall;
	private AdapterStall _adapter;

	@SuppressLint("InflateParams")
	@Override
	protected void init() {
		wtb.setText(R.string.stall_title);

		// This view is added as a list header, which shifts every stall row by one position; the
		// click handlers below subtract 1 to compensate.
		View vHeader = LayoutInflater.from(this).inflate(
				R.layout.shop_stall_footer, null);
		lv.addHeaderView(vHeader);

		showStallList();

		// The refresh button is hidden while a request runs and is shown again only on success
		// (see rqGetStall).
		wtb.setTextRight(R.string.refresh, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				rqGetStall();
			}
		});
		// refresh automatically when the last refresh is older than 30 days
		if (System.currentTimeMillis()
				- SharedPref.getIns().getTimeRefreshStall() > 2592000000L) {
			rqGetStall();
		}

		vHeader.findViewById(R.id.ssf_tv_add).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showDialogSearch();
					}
				});
		vHeader.findViewById(R.id.ssf_tv_new).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showDialogNewShop();
					}
				});

		// _watcher is a field initializer, so it already exists when init runs.
		_logic.addWatcher(_watcher);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		_logic.removeWatcher(_watcher);
	}
	
	/**
	 * Hiding the right-hand button stops a second refresh from being started while one is in
	 * flight; a failed request leaves it hidden.
	 */
	private void rqGetStall() {
		wtb.setVisibilityRightTv(View.GONE);
		LogicStall.getIns().rqGetStallList(this, new NetUtil.NetRqSuc() {

			@Override
			public void handleSuc() {
				checkRefresh();
				wtb.setVisibilityRightTv(View.VISIBLE);
			}
		});
	}
	
	/**
	 * Only redraws from _listStall, so new data appears only if the refresh request updated that
	 * list.
	 */
	private void checkRefresh() {
		_adapter.notifyDataSetChanged();
		toast(R.string.mb01_t_refresh);
	}

	@SuppressLint("InflateParams")
	private void showStallList() {
		_listStall = _logic.getListStall();
		_adapter = new AdapterStall(this, _listStall);
		lv.setAdapter(_adapter);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Converts the ListView position to a list index: the header is position 0, so
				// tapping the first stall gives position 1 and index 0, while the header gives -1
				// and is ignored.
				int id_index = position - 1;
				if (id_index >= 0 && id_index < _listStall.size()) {
					Intent intent = new Intent(ActShopStall.this,
							ActStallDetail.class);
					intent.putExtra(ActStallDetail.INTENT_EXTRA_ID,
							_listStall.get(id_index).getId());
					startActivity(intent);
				}
			}
		});

		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				int id_index = position - 1;
				// Same header offset as the click handler; returning true consumes the long press
				// so no normal click follows.
				if (id_index >= 0 && id_index < _listStall.size()) {
					showDialogOpt(id_index);
				}
				return true;
			}
		});
	}

	@SuppressLint("InflateParams")
	private void showDialogSearch() {
		// The buttons are given null listeners and rewired after show(), because getButton returns
		// null before the dialog is shown and a builder listener would dismiss the dialog even
		// when the input is empty.
		final View view = LayoutInflater.from(this).inflate(
				R.layout.dialog_et, null);
		final AlertDialog dialogSearch = new AlertDialog.Builder(this)
				.setTitle(R.string.stall_dt_search).setView(view)
				.setPositiveButton(R.string.search, null)
				.setNegativeButton(R.string.cancel, null).create();
		dialogSearch.show();

		dialogSearch.getButton(DialogInterface.BUTTON_POSITIVE)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						EditText et = (EditText) view.findViewById(R.id.det);
						String name = et.getText().toString().trim();
						// A blank or whitespace-only account keeps the dialog open with a toast
						// instead of sending a request.
						if (name.length() < 1) {
							toast(R.string.stall_t_account_null);
							return;
						}
						rqSearch(name, dialogSearch);
					}
				});
		dialogSearch.getButton(DialogInterface.BUTTON_NEGATIVE)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialogSearch.cancel();
					}
				});
	}

	/**
	 * Collects the login account, display name, organisation name, phone and address for a new
	 * stall, plus a type spinner that starts at position 1.
	 */
	private void showDialogNewShop() {
		final View view = LayoutInflater.from(this).inflate(
				R.layout.shop_stall_add, null);
		final EditText etName = (EditText) view
				.findViewById(R.id.ssa_et_username);
		final EditText etShopName = (EditText) view
				.findViewById(R.id.ssa_et_name);
		final EditText etOrgName = (EditText) view
				.findViewById(R.id.ssa_et_shop_name);
		final EditText etTel = (EditText) view.findViewById(R.id.ssa_et_tel);
		final EditText etAddr = (EditText) view.findViewById(R.id.ssa_et_addr);

		final Spinner spinnerOrgType = (Spinner) view
				.findViewById(R.id.ssa_sp_type);
		spinnerOrgType.setSelection(1);

		final AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.ass_tv_new).setView(view)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.confirm, null).create();
		dialog.show();
		// As in the search dialog, overriding the positive button after show() keeps the form open
		// when validation in openShop fails.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						openShop(dialog, etName, etShopName, etOrgName, etTel,
								etAddr, spinnerOrgType);
					}
				});
	}

	/**
	 * Validates the fields in order and stops at the first failure: account via
	 * MyUtils.checkUsername, name of at least 2 trimmed characters, a non-empty organisation name,
	 * then a phone number checked by MyUtils.isPhonenum; the address may be empty.
	 */
	private void openShop(final AlertDialog dialogOpenShop, 
			final EditText etUserName, final EditText etName,
			final EditText etOrgName, final EditText etTel,
			final EditText etAddr, final Spinner spinnerOrgType) {
		String username = etUserName.getText().toString();
		if (!MyUtils.checkUsername(this, username))
			return;
		
		final String name = etName.getText().toString().trim();
		if (name.length() < 2) {
			toast(R.string.ass_t_name_error);
			return;
		}

		final String orgName = etOrgName.getText().toString().trim();
		if (orgName.length() < 1) {
			toast(R.string.ass_t_shop_name_null);
			return;
		}

		final String tel = etTel.getText().toString().trim();
		if (!MyUtils.isPhonenum(tel))
			return;

		final String addr = etAddr.getText().toString().trim();

		// The parent shop's id goes in as fid, and the current user and device are sent as editor
		// and udid.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("account", username);
		map.put("name", name);
		map.put("orgName", orgName);
		map.put("tel", tel);
		map.put("fid", mShop.getId());
		map.put("type", 1);
		map.put("editor", mShop.getUid());
		map.put("udid", mShop.getUdid());

		// 子店post数据
		Map<String, Object> mapStall = new HashMap<String, Object>();
		// The nested map is stored by reference, so the entries put into it on the next lines are
		// still included when the outer map is packed.
		map.put("stall", mapStall);
		mapStall.put("addr", addr);
		// The spinner's selected index is sent as the stall type, so the order of the spinner
		// entries matters to the server.
		mapStall.put("type", spinnerOrgType.getSelectedItemPosition());

		String url = MyProperUtil.getUrl(this, "add_org");
		new DhNet(url, MyUtils.packPostData(map)).doPost(new NetTask(this) {

			@Override
			public void doInUI(Response response, Integer transfer) {
				// On ok == 1 the new id is read from data (0 if absent) and combined with the
				// local form values to build the list entry; a code of 7 shows the server's msg,
				// and any other reply is ignored silently.
				if (BbgJSONUtil.getInt(response.jSON(), "ok", 0) == 1) {
					JSONObject jo = BbgJSONUtil.getJSONObject(
							response.jSON(), "data");
					BeanStall stall = new BeanStall(BbgJSONUtil.getLong(
							jo, "id", 0L), orgName, tel, addr);
					addStallSuc(stall);
					// The form dialog stays open underneath the confirmation, so the user can
					// either close it or clear the fields and enter another stall.
					showDialogConfirm(dialogOpenShop, 
							etUserName, etName, etOrgName, etTel,
							etAddr, spinnerOrgType);

				} else if (BbgJSONUtil.getInt(response.jSON(), "code", 0) == 7) {
					Toast.makeText(ActShopStall.this,
							BbgJSONUtil.getString(response.jSON(), "msg"), 0)
							.show();
				}
			}
		});
	}

	private void showDialogConfirm(final AlertDialog dialogOpenShop, 
			final EditText etUserName, final EditText etName,
			final EditText etOrgName, final EditText etTel,
			final EditText etAddr, final Spinner spinnerOrgType) {
		new AlertDialog.Builder(this).setTitle(R.string.dialog_alert)
				.setMessage(R.string.ass_dm_open_shop_suc)
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialogOpenShop.cancel();
					}
				}).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						etUserName.setText("");
						etName.setText("");
						etOrgName.setText("");
						etTel.setText("");
					}
				}).create().show();
	}

	/**
	 * Looks up an existing stall by account with a GET; only a code of 978 counts as found, and
	 * the stall is then built from the data object and offered for linking.
	 */
	private void rqSearch(final String account, final AlertDialog dialogSearch) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("account", account);

		String url = MyProperUtil.getUrl(this, "search_stall");
		new DhNet(url, params).doGet(new NetTask(this) {

			@Override
			public void doInUI(Response response, Integer transfer) {
				if (BbgJSONUtil.getInt(response.jSON(), "code", 0) == 978) {
					dialogSearch.cancel();
					showDialogAdd(new BeanStall(BbgJSONUtil.getJSONObject(
							response.jSON(), "data")));

				} else {
					// Any other reply shows the server's message text and leaves the search dialog
					// open for another attempt.
					toast(BbgJSONUtil.getString(response.jSON(), "message"));
				}
			}
		});
	}

	/**
	 * Reuses the list row layout to preview the found stall; the status label is hidden for a
	 * normal stall and shows the rest text for any other status.
	 */
	@SuppressLint("InflateParams")
	private void showDialogAdd(final BeanStall stall) {
		View view = LayoutInflater.from(this).inflate(R.layout.shop_stall_item,
				null);

		TextView tvName = (TextView) view.findViewById(R.id.ssi_tv_name);
		TextView tvAddr = (TextView) view.findViewById(R.id.ssi_tv_addr);
		TextView tvTel = (TextView) view.findViewById(R.id.ssi_tv_tel);
		TextView tvStatus = (TextView) view.findViewById(R.id.ssi_tv_status);

		tvName.setText(stall.getName());
		tvAddr.setText(stall.getAddr());
		tvTel.setText(stall.getTel());
		if (stall.getStatus() == ShopStatus.STATUS_NORMAL) {
			tvStatus.setVisibility(View.GONE);
		} else {
			tvStatus.setText(R.string.shop_status_rest);
		}

		new AlertDialog.Builder(this).setTitle(R.string.stall_dt_add)
				.setView(view).setPositiveButton(R.string.confirm, 
						new DialogInterface.OnClickListener() {

					@Override
					public void onClick(
							DialogInterface dialog, int which) {
						rqAdd(stall);
					}
				}).setNegativeButton(R.string.cancel, null).create().show();
	}

	/**
	 * Links the found stall to this shop by posting fk (this shop's id) and stallId; the stall is
	 * added locally only when the reply code is 689.
	 */
	private void rqAdd(final BeanStall stall) {
		JSONObject rqJo = new JSONObject();
		try {
			rqJo.put("fk", mShop.getId());
			rqJo.put("stallId", stall.getId());

			String url = MyProperUtil.getUrl(this, "add_stall");
			new DhNet(url, MyUtils.packPostData(rqJo))
					.doPost(new NetTask(this) {

						@Override
						public void doInUI(Response response, Integer transfer) {
							if (BbgJSONUtil.getInt(response.jSON(), "code", 0) == 689) {
								addStallSuc(stall);
							}
						}
					});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Every newly added stall starts as cooperating and gets the next sort number, which equals
	 * the list size before the append: with three stalls listed, the new one gets 3.
	 */
	private void addStallSuc(BeanStall stall) {
		stall.setStatusCoop(CoopStatus.NORMAL);
		stall.setSn(_listStall.size());
		_listStall.add(stall);
		_adapter.notifyDataSetChanged();
		_logic.addStallNew(stall);
	}

	/**
	 * The first button toggles cooperation: its label and the target status are both taken from
	 * the stall's status at the time, NORMAL going to SUSPEND and anything else to NORMAL.
	 */
	private void showDialogOpt(final int position) {
		final BeanStall stall = _listStall.get(position);
		int statusId = stall.getStatusCoop() == CoopStatus.NORMAL ? 
				R.string.goods_status_offline : R.string.status_opt_online;

		new AlertDialog.Builder(this)
				.setPositiveButton(statusId,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, 
									int which) {
								_logic.setStatus(ActShopStall.this, stall,
										stall.getStatusCoop() == CoopStatus.NORMAL ? CoopStatus.SUSPEND : CoopStatus.NORMAL);
							}
						})
				.setNegativeButton(R.string.set_order,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// DialogSetSn works on _listStall and the ListView directly, and
								// reports the two swapped indexes back through setOrderSuc.
								new DialogSetSn<>(
										ActShopStall.this, position, lv, 
										_listStall, R.string.set_order, 
										null, null, new DialogSetSn.PositionChangeNotify() {

											@Override
											public void positionChangeNotify(
													int index1, int index2) {
												setOrderSuc(index1, index2);
											}
										});
							}
						})
				.setNeutralButton(com.seldevan.common.R.string.del,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, 
									int which) {
								showDialogDel(stall);
							}
						}).create().show();
	}
	
	/**
	 * Redraws first and then tells LogicStall about the swap, passing the indexes reported by
	 * DialogSetSn.
	 */
	private void setOrderSuc(int index1, int index2) {
		_adapter.notifyDataSetChanged();
		_logic.setSnSuc(index1, index2);
	}

	/**
	 * Deleting does not remove the row here; it asks LogicStall to set the stall to END, and the
	 * row is redrawn when the watcher receives del or setStatus.
	 */
	private void showDialogDel(final BeanStall stall) {
		StringBuilder sb = new StringBuilder(getResources().getString(
				R.string.stall_dm_del));
		sb.append(stall.getName());
		new AlertDialog.Builder(this)
				.setTitle(R.string.dialog_alert)
				.setMessage(sb)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								_logic.setStatus(ActShopStall.this, stall, CoopStatus.END);
							}
						}).create().show();
	}
	
	/**
	 * Callbacks from LogicStall: status changes and deletions redraw the list, while sort-number
	 * changes and additions need nothing here because this activity already refreshes itself in
	 * setOrderSuc and addStallSuc.
	 */
	private LogicStall.WatcherStall _watcher = new LogicStall.WatcherStall() {
		
		@Override
		public void setStatus(BeanStall stall) {
			_adapter.notifyDataSetChanged();
		}
		
		@Override
		public void setSn(int index1, int index2) {
		}
		
		@Override
		public void del(BeanStall stall) {
			_adapter.notifyDataSetChanged();
		}
		
		@Override
		public void add(BeanStall stall) {
		}
	};
	
	// 重写父类方法，定制提示框
	@Override
	protected void toast(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Shows server-provided text that has no string resource.
	 */
	private void toast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

}
