/*
 * Lists the shop's workers and lets the user add, call or dismiss them. onCreate asks LogicHr for
 * the worker list, and showWorker then wires the list view, its click handlers and the job choices
 * used by the add dialog. Adding goes from searchUser or the new button to showDialogWorker and
 * then rqAddWorker, and dismissing goes from showDialogOpt to showDialogSetStatus and then
 * rqSetStatus. Every change edits the shared workerList in place, redraws adapterWorker and sets
 * RESULT_OK for the caller.
 */
package com.seldevan.mer.hr;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.CallbackBbg;
import com.seldevan.cons.ShopType;
import com.seldevan.mer.shop.orgBuy.AdapterWorker;
import com.vellerix.mer.R;
import com.vellerix.mer.app.AppContext;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.utils.MyProperUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.JSONUtil;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;

import org.json.JSONObject;

/**
 * 店员管理
 */
public final class ActHr extends BaseAct implements ShopJob {

	@InjectView(id= R.id.id_hr_lv_workers)private ListView lvWorkers;
		
	@InjectView(id= R.id.ash_et_username)private EditText etUsername;
		@InjectView(id= R.id.ash_bt_search,click="onClickCallBack")private TextView btSearch;
	@InjectView(id= R.id.ash_bt_new,click="onClickCallBack")private TextView btNew;
	
	/**
	 * Holds the same list instance as workerList, so adding to or removing from workerList and
	 * then calling notifyDataSetChanged is enough to update the view.
	 */
	private AdapterWorker adapterWorker;
	private List<BeanWorker> workerList;
	/**
	 * Built in showWorker and reused by every add dialog, so showDialogWorker depends on
	 * showWorker having run first.
	 */
	private ArrayAdapter<String> adapterJob;
	
	private ShopBean mShop = ShopBean.getIns();
	private LogicHr _logic = LogicHr.getIns();
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hr_act);

		// The list arrives through a callback, so the adapter and the job choices exist only once
		// suc has run.
		_logic.getWorkerList(new LogicHr.CallbackGetWorkerList() {
			@Override
			public void suc(List<BeanWorker> workerList) {
				showWorker(workerList);
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only redraws from the current workerList; nothing is fetched again, so edits made in
		// ActWorker show only if they reach these same objects.
		if(resultCode == RESULT_OK) {
			adapterWorker.notifyDataSetChanged();
		}
	}
	
	/**
	 * 显示店员
	 */
	private void showWorker(List<BeanWorker> workerList) {
		this.workerList = workerList;
		adapterWorker = new AdapterWorker(this, workerList);
		lvWorkers.setAdapter(adapterWorker);
		lvWorkers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				gotoActWorker(position);
			}
		});
		lvWorkers.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Row 0 gets no call or dismiss dialog; the long press is consumed either way, so
				// no normal click follows it.
				if(position > 0)
					showDialogOpt(position);
				return true;
			}
		});
		
		if(mShop.isTeam()) {
			
		}
		// Team shops use jobs_team and wholesalers use jobs_wholesale, and every other shop uses
		// jobs; the team check comes first, so a team shop gets jobs_team whatever its type.
		int jobArrayResId;
		if(mShop.isTeam()) {
			jobArrayResId = R.array.jobs_team;
		} else if(mShop.getType() == ShopType.TYPE_WHOLESALER) {
			jobArrayResId = R.array.jobs_wholesale;
		} else {
			jobArrayResId = R.array.jobs;
		}
		adapterJob = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(jobArrayResId));
	}
	
	/**
	 * 进行店员信息页
	 */
	private void gotoActWorker(int posi) {
		Intent intent = new Intent(ActHr.this, ActWorker.class);
		// ActWorker receives only the list position and not the worker itself.
		intent.putExtra(ActWorker.INTENT_NAME_POSI, posi);
		startActivityForResult(intent, 0);
	}
	
	public void onClickCallBack(View view) {
		// Both buttons share this handler and are told apart by view id.
		switch(view.getId()) {
			case R.id.ash_bt_search:			//查询用户
				searchUser();
				break;
			case R.id.ash_bt_new:				//新建店员
				showDialogWorker(null, "");
				break;
		}
	}

	/**
	 * 手机、拨号多操作提示框
	 */
	private void showDialogOpt(final int posi) {
		new AlertDialog.Builder(this)
		.setNegativeButton(R.string.dt_call, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int whichButton) {
				// posi is the row index taken at long-press time and is used to read workerList
				// when the button is tapped.
				MyUtils.call(ActHr.this, workerList.get(posi).getTel());
			}
		})
		.setPositiveButton(com.seldevan.common.R.string.del, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				showDialogSetStatus(posi);
			}
		}).create().show();
	}
	
	/**
	 * 请求设置用户状态对话框
	 */
	private void showDialogSetStatus(final int posi) {
		new AlertDialog.Builder(this)
		.setTitle(R.string.dialog_alert)
		.setMessage(new StringBuilder(getResources().getString(R.string.hr_d_set_status_msg)).append(workerList.get(posi).getName()))
		.setNegativeButton(R.string.cancel, null)
		.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Reached both from the long-press menu and from the duplicate-post dialog in
				// showDialogManagerDul.
				rqSetStatus(posi);
			}
		}).create().show();
	}

	/**
	 * 请求设置状态
	 */
	private void rqSetStatus(final int posi) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", workerList.get(posi).getId());
		// Dismissal is sent as a status change, not a delete, using the worker's id.
		map.put("status", WorkerStatus.WORKER_STATUS_DIMISSION);
		String url = MyProperUtil.getUrl(this, "set_worker_status");
		DhNet net = new DhNet(url, MyUtils.packPostData(map));
		net.doPost(new NetTask(this) {
			@Override
			public void doInUI(Response response, Integer transfer) {
				if(BbgJSONUtil.getInt(response.jSON(), "ok", 0) == 1) {
					// The row is dropped locally only after the server replies with ok equal to 1;
					// on any other reply the list stays as it was and nothing is shown.
					workerList.remove(posi);
					adapterWorker.notifyDataSetChanged();
					toast(R.string.hr_t_fire_suc);
					setResult(RESULT_OK);
				}
			}
		});
	}

	/**
	 * 查询用户
	 */
	private void searchUser() {
		// The input is read through the shared helper for tel and account fields; an empty result
		// ends in the no-account toast without a request.
		final String username = com.seldevan.common.util.MyUtils.getTextTelAndAccountInput(etUsername);
		if(MyUtils.notEmpty(username)) {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("account", username);
			params.put("fk", mShop.getId());
			String url = MyProperUtil.getUrl(this, "check_username");
			DhNet net = new DhNet(url, params);
			net.doGet(new NetTask(this) {
				@SuppressLint("InflateParams")
				@Override
				public void doInUI(Response response, Integer transfer) {
					JSONObject jo = BbgJSONUtil.getJSONObject(response.jSON(), "data");
					AlertDialog.Builder dialog;
					
					// Replies are handled by code. 125 opens the add dialog prefilled from the
					// returned id, name and tel; 664 shows the returned name and mark with a
					// message; 665 shows the server's msg; and 680 opens the new-worker form with
					// the typed account. Any other code does nothing.
					switch(BbgJSONUtil.getInt(response.jSON(), "code")) {
						case 125:
							// The returned id fills the first BeanWorker field, which later
							// supplies getUid for an add by uid.
							showDialogWorker(new BeanWorker(BbgJSONUtil.getLong(jo, "id"), username,
									BbgJSONUtil.getString(jo, "name"), BbgJSONUtil.getString(jo, "tel")), "");
							break;
							
						case 664:
							Resources mRes = getResources();
							StringBuilder message = new StringBuilder(mRes.getString(R.string.double_quote_left));
							message.append(JSONUtil.getString(jo, "name")).append(JSONUtil.getString(jo, "mark"))
								.append(mRes.getString(R.string.ash_d_worker_exist));
							dialog = new AlertDialog.Builder(ActHr.this);
							dialog.setTitle(R.string.dialog_alert).setMessage(message.toString())
								.setPositiveButton(R.string.known, null).create().show();
							break;	
							
						case 665:
							dialog = new AlertDialog.Builder(ActHr.this);
							dialog.setTitle(R.string.dialog_alert).setMessage(JSONUtil.getString(response.jSON(), "msg"))
								.setPositiveButton(R.string.known, null).create().show();
							break;
							
						case 680:		//账号不存在
							showDialogWorker(null, username);
							break;	
					}
				}
			});
		} else {
			toast(R.string.ash_t_no_account);
		}
	}
	
	/**
	 * 添加、查看店员信息框
	 * @param worker 添加 -> null  查看 -> new BeanWorker
	 */
	private void showDialogWorker(final BeanWorker worker, final String account) {
		View v = LayoutInflater.from(this).inflate(R.layout.hr_dialog_add, null);
		final EditText etAccount = (EditText) v.findViewById(R.id.hda_et_account);
		final EditText etName = (EditText) v.findViewById(R.id.hda_et_name);
		final EditText etTel = (EditText) v.findViewById(R.id.hda_et_tel);
		final Spinner spJob = (Spinner) v.findViewById(R.id.hda_sp_job);
		spJob.setAdapter(adapterJob);
		// Starts on the second job entry; choosing entry 0 triggers the post check below.
		spJob.setSelection(1);
		
		if(worker == null) {			//添加店员
			v.findViewById(R.id.hda_v_regist).setVisibility(View.VISIBLE);
			etAccount.setText(account);
		} else {
			v.findViewById(R.id.hda_v_exist).setVisibility(View.VISIBLE);
			((TextView)v.findViewById(R.id.hda_tv_username)).setText(worker.getAccount());
			((TextView)v.findViewById(R.id.hda_tv_name)).setText(worker.getName());
		}
		
		final AlertDialog dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.hr_dt_add_worker).setView(v)
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			})
			.setPositiveButton(R.string.ash_bt_add, null)
			.create();
		dialog.show();
		// The listener is set after show() and replaces the dialog's own handler, so the dialog
		// stays open when a check fails; this code never dismisses it.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int posiJob = spJob.getSelectedItemPosition();
				// Job position 0 is checked against workerList through UtilHr.getPostManager; an
				// index of 0 or more stops the add and shows the worker holding that post.
				if(posiJob == 0) {
					int posiManager = UtilHr.getPostManager(workerList);
					if(posiManager > -1) {
						showDialogManagerDul(posiManager);
						return;
					}
				}
				
				Map<String, Object> map = new HashMap<String, Object>();
				// A new account must pass three checks in order (account, name, phone), and the
				// first failure returns with a toast. An existing user is sent by uid alone.
				if(worker == null) {
					String username = com.seldevan.common.util.MyUtils.getTextTelAndAccountInput(etAccount);
					// The account field is refocused so the user can retype it.
					if("".equals(username)) {
						etAccount.requestFocus();
						toast(R.string.t_account_null);
						return;
					}
					
					String name = etName.getText().toString().trim();
					if("".equals(name)) {
						toast(R.string.arn_t_name_null);
						return;
					}
					
					String tel = com.seldevan.common.util.MyUtils.getTextTelAndAccountInput(etTel);
					if(!MyUtils.isPhonenum(tel)) {
						toast(R.string.t_tel_error);
						return;
					}
					
					map.put("account", username);
					map.put("name", name);
					map.put("tel", tel);
					map.put("type", mShop.getType());
				} else {
					map.put("uid", worker.getUid());
				}
				// Both paths send the chosen job and the shop id as fk.
				map.put("job", UtilHr.getJob(spJob));
				map.put("fk", mShop.getId());
				rqAddWorker(map, worker, etAccount, etName, etTel);
			}
		});
	}
	
	/**
	 * 管理员对话框
	 */
	private void showDialogManagerDul(final int posiManager) {
		BeanWorker worker = workerList.get(posiManager);
		String msg = getResources().getString(R.string.hr_dm_add_manager);
		StringBuilder sbMsg = new StringBuilder(msg);
		// The worker's name goes just after the first colon. For "ab:cd" the colon is at 2, so the
		// name is inserted at 3, giving "ab:NAMEcd". With no colon, indexOf returns -1 and the
		// name lands at position 0.
		sbMsg.insert(msg.indexOf(getResources().getString(R.string.colon)) + 1, worker.getName());
		new AlertDialog.Builder(this).setTitle(R.string.dialog_alert).setMessage(sbMsg)
			.setPositiveButton(com.seldevan.common.R.string.del, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showDialogSetStatus(posiManager);
				}
			}).setNegativeButton(R.string.cancel, null)
			.setNeutralButton(R.string.hr_dbt_set_to_worker, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Opens that worker's detail page so the post can be changed there instead of
					// being dismissed.
					gotoActWorker(posiManager);
				}
			}).create().show();
	}
	
	/**
	 * 添加店员请求
	 * @param worker 原店员信息
	 */
	private void rqAddWorker(final Map<String, Object> map, final BeanWorker worker,
			final EditText etAccount, final EditText etName, final EditText etTel) {
		// The whole request map is sent as one JSON string under the data parameter, not as
		// separate form fields.
		JSONObject joRq = new JSONObject(map);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("data", joRq.toString());
		DhNet net = new DhNet(MyProperUtil.getUrl(this, "add_worker"), params);
		net.doPost(new NetTask(this) {
			@Override
			public void doInUI(Response response, Integer transfer) {
				if(BbgJSONUtil.getInt(response.jSON(), "ok", 0) == 1) {
					etUsername.setText("");
					JSONObject jo = BbgJSONUtil.getJSONObject(response.jSON(), "data");
					BeanWorker workerNew;
					// A new worker is built from the returned uid (0 if absent) and the account,
					// name and tel in the request map; these keys exist only on the new-account
					// path.
					if(worker == null) {			//添加新店员
						workerNew = new BeanWorker(BbgJSONUtil.getLong(jo, "uid", 0L), map.get("account").toString(),
							map.get("name").toString(), map.get("tel").toString());
					} else {
						workerNew = worker;
					}
					// The job is read back from the request JSON, defaulting to JOB_WORKER if it
					// is missing.
					workerNew.setJob(BbgJSONUtil.getInt(joRq, "job", JOB_WORKER));
					workerNew.setRsAdd(jo);
					// Appended at the end, and a matching worker already in the list is not
					// checked for.
					workerList.add(workerNew);
					
					toast(R.string.hda_t_add_worker_suc);
					adapterWorker.notifyDataSetChanged();
					setResult(RESULT_OK);
					
					// existing workers are added by uid only, so their account is not in the request map
					String account = worker == null ? map.get("account").toString() : worker.getAccount();
					MyUtils.showDialogAddSuc(ActHr.this, account, getString(AppContext.utils.getAppName()),
						getString(AppContext.utils.getServerName()), "", new CallbackBbg() {
							@Override public void suc(Object rs) {
								// Clears the three fields of the still-open add dialog so another
								// worker can be entered at once.
								addContinue(etAccount, etName, etTel);
							}
					});
				} else {
					// Any reply other than ok equal to 1 shows the server's msg text in a dialog.
					showDialogAddWorkerError(BbgJSONUtil.getString(response.jSON(), "msg"));
				}
			}
		});
	}
	
	/**
	 * 继续添加
	 */
	private void addContinue(EditText etAccount, EditText etName, EditText etTel) {
		etAccount.setText("");
		etName.setText("");
		etTel.setText("");
	}
	
	/**
	 * 添加店员失败
	 */
	private void showDialogAddWorkerError(String msg) {
		new AlertDialog.Builder(this)
		.setTitle(R.string.dialog_alert)
		.setMessage(msg)
		.setPositiveButton(R.string.known, null).create().show();
	}

	@Override
	protected void toast(int resId) {
		// Both toast overloads show short toasts directly on this activity.
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}
	
	protected void toast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
	
	@Override
	protected void log(String msg) {
		Log.i("ActHR", msg);
	}
}
