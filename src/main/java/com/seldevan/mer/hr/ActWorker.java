/*
 * Shows one staff member of the current shop and lets the operator change their job, permission
 * bits, sales-order commission and team commissions, reset their password or open ActBindWx for
 * them. The worker is picked by list index from LogicHr's worker list, and its extra detail is
 * either already on the bean or fetched once before showDetail fills the views. Each edit opens a
 * dialog, posts a map to a URL from MyProperUtil and, only when the reply's "ok" equals 1, updates
 * the shared beanWorker in place and redraws the affected views. listTeam, adapterTeam and the
 * dialog checkbox fields are shared between the dialog builders and the network callbacks, so
 * their setup order matters.
 */
package com.seldevan.mer.hr;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.NetBbg;
import com.seldevan.common.widget.WdTopBar;
import com.seldevan.mer.team.BeanTeam;
import com.vellerix.mer.R;
import com.vellerix.mer.app.AppContext;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.utils.MyProperUtil;
import com.vellerix.mer.widget.WdTax;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;

import org.json.JSONObject;

/**
 * worker维护类
 */
public final class ActWorker extends BaseAct implements ShopPerm{

	@InjectView(id = R.id.ashw_wtb)
	private WdTopBar wtb;// 标题栏

	@InjectView(id = R.id.haw_tv_account)
	private TextView tvAccount;
	@InjectView(id = R.id.haw_tv_tel)
	private TextView tvTel;// 电话

	/** ============= 通用任务提成 ============= */
	@InjectView(id = R.id.haw_wages)
	private TextView tvWages; // 佣金提成
	@InjectView(click = "onClickCallBack", id = R.id.haw_bt_wages)
	private View btWagesSet;// 设置销售订单提成

	@InjectView(id = R.id.haw_v_team)
	private View vTeam;// 同包容器
	@InjectView(id = R.id.haw_tv_team_hint)
	private TextView tvTeamHint;// 包 team hint
	@InjectView(id = R.id.haw_lv_team)
	private ListView lvTeam;// 包 team list
	@InjectView(click = "onClickCallBack", id = R.id.haw_tv_add_team)
	private View tvSetTeam;// 添加包
	/**
	 * Ordered copy of the keys of beanWorker's team-wages map; a row position indexes this list,
	 * the adapter rows and the delete path, so every add or remove must touch both this list and
	 * the map. Stays null for shops that are not team shops.
	 */
	private List<BeanTeam> listTeam;
	private AdapterTeam adapterTeam;

	@InjectView(click = "onClickCallBack", id = R.id.haw_bt_bind_wx)
	private View tvBindWx;// 绑定微信

	@InjectView(id = R.id.haw_tv_job)
	private TextView tvJob;// 职位
	@InjectView(id = R.id.haw_v_account)
	private View vAccount;
	@InjectView(id = R.id.haw_tv_perm)
	private TextView tvPerm;// 权限说明
	@InjectView(id = R.id.haw_v_score)
	private View vScore;// 评分
	@InjectView(id = R.id.haw_tv_score_null)
	private TextView tvScoreNull;
	@InjectView(id = R.id.haw_tv_score_num)
	private TextView tvScoreNum;
	@InjectView(id = R.id.haw_tv_score_all)
	private TextView tvScoreAll;
	@InjectView(id = R.id.haw_tv_score_avg)
	private TextView tvScoreAvg;
	@InjectView(click = "onClickCallBack", id = R.id.haw_tv_reset_passwd)
	private TextView tvResetPasswd;// 重置密码
	@InjectView(click = "onClickCallBack", id = R.id.haw_tv_set_job_perm)
	private TextView tvSetJobPerm;// 设置职位权限

	/**
	 * Intent extra key carrying the worker's index in LogicHr's worker list; a missing extra
	 * selects index 0.
	 */
	static final String INTENT_NAME_POSI = "0";
	private List<BeanWorker> workerList;// 服务员list
	private BeanWorker beanWorker;// 点击查看的服务员

	// 职位下拉列表中各索引对应的权限
	private SparseIntArray mapJopPerm;
	private Spinner spJob;
	/**
	 * These and spJob are assigned only in showDialogJobAndPerm, so notifyPermChecked and getPerm
	 * must not run before that dialog has been built.
	 */
	private CheckBox cbOrder, cbDis, cbGoods, cbAddrOrTeam, cbFinance,
			cbStatus, cbReply, cbContractView, cbContractManage;// 各个权限

	private ShopBean mShop = ShopBean.getIns();// 商铺

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is set before initData because initData writes into the views that belong to
		// it.
		setContentView(R.layout.hr_act_worker);
		initData();
	}

	private void initData() {
		mapJopPerm = new SparseIntArray();

		workerList = LogicHr.getIns().getWorkerList();
		// An index outside the worker list throws here, since get is not bounds-checked.
		beanWorker = workerList.get(getIntent().getIntExtra(INTENT_NAME_POSI,0));
		wtb.setText(beanWorker.getName());

		// condition 职位为0或为当前登录者本人时，隐藏账号、重置密码与职位权限设置
		if (beanWorker.getJob() == ShopJob.JOB_OWNER || beanWorker.getUid() == AppContext.uid.longValue()) {
			tvResetPasswd.setVisibility(View.GONE);
			vAccount.setVisibility(View.GONE);
			tvSetJobPerm.setVisibility(View.GONE);

		} else {
			tvTel.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					MyUtils.dial(ActWorker.this,beanWorker.getTel());
					return true;
				}
			});

			// 长按复制到剪切板
			tvAccount.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					copyAccount();
					return true;
				}
			});

		}

		tvJob.setText(beanWorker.getJobResId());
		tvTel.setText(beanWorker.getTel());

		// condition 显示评分
		if (beanWorker.getScoreNum() > 0) {
			tvScoreNull.setVisibility(View.GONE);
			tvScoreNum.setText(Integer.toString(beanWorker.getScoreNum()));
			tvScoreAll.setText(Integer.toString(beanWorker.getScoreAll()));
			tvScoreAvg.setText(Integer.toString(beanWorker.getScore()));
		} else {
			vScore.setVisibility(View.GONE);// 隐藏评分的容器
		}

		// condition 显示服务员数据or发送请求
		if (beanWorker.hasDetail()) {
			showDetail();// 显示其他详细资料
		} else {
			rqGetWorker();// 发送请求，请求详细资料
		}
	}

	private void showDetail() {
		tvAccount.setText(beanWorker.getAccount());
		
		// condition 销售订单提成
		showWagesOrder(beanWorker.getTypeWages().get(Byte.valueOf(TaxType.TAX_TYPE_SELL_ORDER)));

		// Only team shops create listTeam and adapterTeam; code that refreshes the team list must
		// check the same condition or it hits null.
		if (mShop.isTeam()) {
			initTeam();
		}

		showPerm();
	}

	private void showWagesOrder(BeanWages wagesOrder) {
		if (wagesOrder != null) {
			tvWages.setText(wagesOrder.getCont(getResources()));
		} else {
			tvWages.setText(R.string.nothing);
		}
	}

	/**
	 * 创建权限的说明，操作
	 */
	private void showPerm() {
		// Builds the readable permission list from the bit mask. Example: a mask holding only
		// PERM_ORDER and PERM_GOODS appends comma+order label, then comma+goods label, giving two
		// labels joined by one separator once the leading one is removed.
		int perm = beanWorker.getPerm();

		StringBuilder sbPerm = new StringBuilder();
		Resources mRes = getResources();
		String comma = mRes.getString(com.seldevan.common.R.string.comma);

		if (MyUtils.and(perm, PERM_ORDER)) {
			sbPerm.append(comma).append(mRes.getString(R.string.ashw_cb_perm_order));
		}
		if (MyUtils.and(perm, PERM_FEEDBACK_REPLY)) {
			sbPerm.append(comma).append(mRes.getString(R.string.ashw_cb_perm_reply));
		}
		if (MyUtils.and(perm, PERM_GOODS)) {
			sbPerm.append(comma).append(mRes.getString(R.string.ashw_cb_perm_goods));
		}
		if (MyUtils.and(perm, PERM_STATUS)) {
			sbPerm.append(comma).append(mRes.getString(R.string.ashw_cb_perm_status));
		}
		if (MyUtils.and(perm, PERM_DIS)) {
			sbPerm.append(comma).append(mRes.getString(R.string.ashw_cb_perm_dis));
		}
		if (MyUtils.and(perm, PERM_ADDR)) {
			// The PERM_ADDR bit is reused for team permission in team shops; notifyPermChecked and
			// the checkbox label follow the same switch.
			sbPerm.append(comma).append(mRes.getString(mShop.isTeam() ? R.string.ashw_cb_perm_team : R.string.ashw_cb_perm_addr));
		}
		if (MyUtils.and(perm, PERM_FINANCE)) {
			sbPerm.append(comma).append(mRes.getString(R.string.ashw_cb_perm_finance));
		}
		if (MyUtils.and(perm, PERM_CONTRACT_VIEW)) {
			sbPerm.append(comma).append(mRes.getString(R.string.ashw_cb_perm_contract_view));
		}
		if (MyUtils.and(perm, PERM_CONTRACT_MANAGE)) {
			sbPerm.append(comma).append(mRes.getString(R.string.ashw_cb_perm_contract_manage));
		}

		if (sbPerm.length() > 0) {
			// Each label is preceded by the separator, so the leading one is dropped. An empty
			// builder means no bit was set.
			tvPerm.setText(sbPerm.delete(0, comma.length()));
		} else {
			tvPerm.setText(R.string.haw_no_perm);
		}
	}

	/** 商铺的包类型 */
	private void initTeam() {
		vTeam.setVisibility(View.VISIBLE);

		// Row order follows the map's key iteration order at this moment; later additions are
		// appended at the end.
		listTeam = new ArrayList<>(beanWorker.getTeamWages().keySet());
		adapterTeam = new AdapterTeam(this, listTeam,beanWorker.getTeamWages());
		lvTeam.setAdapter(adapterTeam);

		// 长按，修改或删除包提成
		lvTeam.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				BeanTeam team = listTeam.get(position);
				StringBuilder sbMsg = new StringBuilder(getResources().getString(R.string.haw_dm_del_team));
				// Inserts the team name just before the last character of the confirmation
				// template.
				sbMsg.insert(sbMsg.length() - 1, team.getName());

				// The map's own wages object is passed, so a successful save edits it in place;
				// the byte 10 marks team wages for rqSetWages and rqDelWages, and position lets a
				// delete remove the right row.
				showDialogSetWages(beanWorker.getTeamWages().get(team),
						Byte.valueOf((byte) 10), team.getName(), sbMsg,
						position);
				return true;
			}
		});

		showTeam();
	}

	/** 商铺的包类型, 显示 || hint */
	private void showTeam() {
		// The hint shows only when the worker has no team commission at all.
		if (beanWorker.getTeamWages().isEmpty()) {
			tvTeamHint.setVisibility(View.VISIBLE);
		} else {
			tvTeamHint.setVisibility(View.GONE);
		}

		adapterTeam.notifyDataSetChanged();
	}

	/**
	 * Named in the click attributes of the injected views; dispatches on the clicked view's id.
	 */
	public void onClickCallBack(View v) {
		switch (v.getId()) {
		case R.id.haw_tv_reset_passwd:// 重置密码
			showDialogResetPasswd();
			break;

		case R.id.haw_tv_set_job_perm:// 设置职位权限
			showDialogJobAndPerm();
			break;

		case R.id.haw_tv_add_team:// 添加包
			showDialogTeamChoice();
			break;

		case R.id.haw_bt_wages:// 销售订单提成
			BeanWages wages = beanWorker.getTypeWages().get(Byte.valueOf(TaxType.TAX_TYPE_SELL_ORDER));
			// A fresh BeanWages has no id, so the dialog shows no delete button and rqSetWages
			// stores the id the server returns.
			if (wages == null) {
				wages = new BeanWages();
			}
			showDialogSetWages(wages, Byte.valueOf(TaxType.TAX_TYPE_SELL_ORDER),
					getResources().getString(R.string.haw_wages_sales),
					getResources().getString(R.string.haw_dm_del_order_wages),
					0);
			break;
			
		case R.id.haw_bt_bind_wx:// 绑定微信
			Intent intent = new Intent(this, ActBindWx.class);
			intent.putExtra(ActBindWx.INTENT_NAME_UID, beanWorker.getUid());
			startActivity(intent);
			break;
			
		default:
			break;
		}
	}

	private void copyAccount() {
		// Single-button dialog; confirming copies the account text currently shown to the system
		// clipboard.
		new AlertDialog.Builder(this)
				.setPositiveButton(R.string.copy_account,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								ClipboardManager cbm = (ClipboardManager) context
										.getSystemService(CLIPBOARD_SERVICE);
								cbm.setText(tvAccount.getText());
							}
						}).create().show();
	}

	private void rqGetWorker() {
		// Loads the worker's detail by id; on a failed reply nothing is drawn and the detail views
		// keep their layout defaults.
		StringBuilder url = new StringBuilder("mer/getWorker");
		url.append("?id=").append(beanWorker.getId());

		NetBbg.getBbgUi(url, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (NetBbg.isSuc(msg)) {
					JSONObject jo = BbgJSONUtil.getJSONObject((JSONObject) msg.obj, "data");
					// Fills the bean from the reply's "data" object, so hasDetail is expected to
					// hold afterwards and the request is not repeated.
					beanWorker.setDetail(jo, mShop);

					showDetail();
				}
			}
		});
	}

	/** 选择要绑定该员工的包 */
	@SuppressLint("InflateParams")
	private void showDialogTeamChoice() {
		final List<BeanTeam> listTeam = mShop.getTeamList();
		// items is sized for all teams but filled only with teams not yet bound; i counts them.
		// Example: teams A, B, C with B bound gives items [A, C, null], listTeamCanAdd [A, C] and
		// i = 2, so index k matches in both.
		CharSequence[] items = new CharSequence[listTeam.size()];// 可选的包名
		int i = 0;
		List<BeanTeam> listTeamCanAdd = new ArrayList<BeanTeam>(listTeam.size());// 可以添加的包

		Map<BeanTeam, BeanWages> mapTeamWages = beanWorker.getTeamWages();// 已经添加了的提成包

		for (BeanTeam item : listTeam) {
			if (!mapTeamWages.containsKey(item)) {// 与现有包数据进行比较，防止重复添加
				items[i] = item.getName();
				listTeamCanAdd.add(item);// 在list后面也添加进去，索引与items一样
				i++;
			}
		}

		// Every shop team is already bound (or the shop has none), so no dialog opens.
		if (i == 0) {
			toast(R.string.haw_t_no_team);

		} else {
			// 注意这里要重新copy一个
			final boolean[] checkedItems = new boolean[i];
			// Both arrays are trimmed to i so the adapter sees no null names, and checkedItems has
			// exactly one flag per addable team; the same array is read when confirming.
			final CharSequence[] items1 = Arrays.copyOf(items, i);

			View v = LayoutInflater.from(this).inflate(R.layout.hr_dialog_worker_team, null);
			ListView lvTeam = (ListView) v.findViewById(R.id.hwt_lv);
			final WdTax wdTax = (WdTax) v.findViewById(R.id.hwt_tax);
			// One new commission object, without id, is bound to the editor and shared by all
			// teams chosen in this dialog.
			final BeanWages wages = new BeanWages();
			wdTax.setTax(wages);

			AdapterCheckBox adapter = new AdapterCheckBox(this, items1, checkedItems);
			lvTeam.setAdapter(adapter);

			final AlertDialog mDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.haw_dt_team_choice)
					.setView(v)
					.setNegativeButton(R.string.cancel, null)
					.setPositiveButton(R.string.confirm, null)
					.create();
			mDialog.show();
			// The listener is set after show() because getButton returns null before then, and
			// replacing it keeps the dialog open when nothing is checked.
			mDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {// confirm

						@Override
						public void onClick(View v) {
							// saveTax runs first so rqAddTeam reads the edited tax fields from
							// wages.
							wdTax.saveTax();
							rqAddTeam(checkedItems, listTeamCanAdd, wages, mDialog);
						}
					});
		}
	}

	/** 添加包的请求 */
	private void rqAddTeam(boolean[] checkedItems,final List<BeanTeam> listTeam, final BeanWages wages,final AlertDialog mDialog) {
		// The parameter listTeam here is the addable list from the dialog, not the field; index i
		// of checkedItems maps to it.
		final List<BeanTeam> listCheckedNew = new ArrayList<BeanTeam>();
		List<Long> cids = new ArrayList<Long>();
		for (int i = 0; i < checkedItems.length; i++) {
			if (checkedItems[i]) {
				listCheckedNew.add(listTeam.get(i));
				cids.add(listTeam.get(i).getId());
			}
		}

		if (cids.isEmpty()) {
			toast(R.string.haw_t_no_team_choice);

		} else {
			BeanWorker worker = beanWorker;

			Map<String, Object> map = new HashMap<>();
			map.put("wid", worker.getId());
			map.put("bids", cids);
			map.put("taxBase", wages.getTaxBase());
			map.put("taxRadio", wages.getTaxRadio());
			map.put("taxMin", wages.getTaxMin());
			map.put("taxMax", wages.getTaxMax());

			String url = MyProperUtil.getUrl(this, "bind_worker");
			new DhNet(url, MyUtils.packPostData(map)).doPost(new NetTask(this) {
				@Override
				public void doInUI(Response response, Integer transfer) {
					// The dialog closes before the reply is checked, so a failed bind also closes
					// it and only shows a toast.
					mDialog.dismiss();
					JSONObject json = response.jSON();
					final int ok = BbgJSONUtil.getInt(json, "ok", 0);

					if (ok != 1) {
						toast(R.string.haw_t_set_team_error);
						return;
					}

					Map<BeanTeam, BeanWages> map= beanWorker.getTeamWages();
					JSONObject jo = BbgJSONUtil.getJSONObject(json, "data");
					for (BeanTeam team : listCheckedNew) {
						// Each team gets its own clone so later edits of one team's commission
						// leave the others alone; its id is read from "data" keyed by the team id
						// as text. Example: data {"12": 345} gives the clone for team 12 the id
						// 345.
						BeanWages tmp = wages.clone();
						tmp.setId(BbgJSONUtil.getLong(jo,team.getId().toString()));
						map.put(team, tmp);
					}

					// Appending to the field keeps row positions aligned with the map entries just
					// added.
					ActWorker.this.listTeam.addAll(listCheckedNew);
					showTeam();

					toast(R.string.haw_t_set_team_suc);
				}
			});
		}
	}

	private void showDialogJobAndPerm() {
		// A new dialog view is inflated each time, so the spinner and checkbox fields are rebound
		// to it.
		View v = LayoutInflater.from(this).inflate(R.layout.hr_dialog_job_perm, null);

		spJob = (Spinner) v.findViewById(R.id.hdjp_sp_job);
		cbOrder = (CheckBox) v.findViewById(R.id.hdjp_cb_perm_order);
		cbReply = (CheckBox) v.findViewById(R.id.hdjp_cb_perm_reply);
		cbDis = (CheckBox) v.findViewById(R.id.hdjp_cb_perm_dis);
		cbGoods = (CheckBox) v.findViewById(R.id.hdjp_cb_perm_goods);
		cbAddrOrTeam = (CheckBox) v.findViewById(R.id.hdjp_cb_perm_addr);
		cbStatus = (CheckBox) v.findViewById(R.id.hdjp_cb_perm_status);
		cbFinance = (CheckBox) v.findViewById(R.id.hdjp_cb_perm_finance);
		cbContractView = (CheckBox) v.findViewById(R.id.hdjp_cb_perm_contract_view);
		cbContractManage = (CheckBox) v.findViewById(R.id.hdjp_cb_perm_contract_manage);
		
		cbAddrOrTeam.setText(mShop.isTeam() ? R.string.ashw_cb_perm_team : R.string.ashw_cb_perm_addr);
		// Checkboxes start from the worker's current mask before any job is chosen.
		notifyPermChecked(beanWorker.getPerm());

		// 根据当前职位选中下拉项
		initJob();
		// Caching the real mask at the starting position means the spinner's first selection
		// callback restores it instead of that job's default.
		mapJopPerm.put(spJob.getSelectedItemPosition(), beanWorker.getPerm());
		
		spJob.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// -1 marks a position with no cached mask yet; the first visit stores the job
				// default.
				int perm = mapJopPerm.get(position, -1);
				if (perm < 0) {// 之前未缓存
					perm = getPermDefOfJob(UtilHr.getJob(spJob));
					mapJopPerm.put(position, perm);
				}
				notifyPermChecked(perm);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) { }
		});

		final AlertDialog mDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.haw_job_perm)
				.setView(v)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.confirm, null)
				.create();
		mDialog.show();
		mDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
				new View.OnClickListener() {// confirm

					@Override
					public void onClick(View v) {
						// Job and permissions are read when confirm is pressed, not when they were
						// changed.
						rqSetWorker(mDialog, UtilHr.getJob(spJob));
					}
				});
	}

	/** 根据权限勾选各个权限项 */
	private void notifyPermChecked(int perm) {
		// Each of the nine bits drives one checkbox; getPerm reverses this mapping, and a new
		// permission needs adding here, in getPerm and in showPerm.
		cbOrder.setChecked(MyUtils.and(perm, PERM_ORDER));
		cbDis.setChecked(MyUtils.and(perm, PERM_DIS));
		cbGoods.setChecked(MyUtils.and(perm, PERM_GOODS));
		cbStatus.setChecked(MyUtils.and(perm, PERM_STATUS));
		cbAddrOrTeam.setChecked(MyUtils.and(perm, PERM_ADDR));
		cbFinance.setChecked(MyUtils.and(perm, PERM_FINANCE));
		cbReply.setChecked(MyUtils.and(perm, PERM_FEEDBACK_REPLY));
		cbContractView.setChecked(MyUtils.and(perm, PERM_CONTRACT_VIEW));
		cbContractManage.setChecked(MyUtils.and(perm, PERM_CONTRACT_MANAGE));
	}

	/** 获取当前权限 */
	private int getPerm() {
		// Rebuilds the mask from scratch, so bits with no checkbox are dropped. Example: only
		// order and goods checked gives PERM_ORDER | PERM_GOODS.
		int perm = 0;
		if (cbOrder.isChecked()) {
			perm |= PERM_ORDER;
		}
		if (cbReply.isChecked()) {
			perm |= PERM_FEEDBACK_REPLY;
		}
		if (cbGoods.isChecked()) {
			perm |= PERM_GOODS;
		}
		if (cbDis.isChecked()) {
			perm |= PERM_DIS;
		}
		if (cbStatus.isChecked()) {
			perm |= PERM_STATUS;
		}
		if (cbAddrOrTeam.isChecked()) {
			perm |= PERM_ADDR;
		}
		if (cbFinance.isChecked()) {
			perm |= PERM_FINANCE;
		}
		if (cbContractView.isChecked()) {
			perm |= PERM_CONTRACT_VIEW;
		}
		if (cbContractManage.isChecked()) {
			perm |= PERM_CONTRACT_MANAGE;
		}
		return perm;
	}

	/** 职位列表 */
	private void initJob() {
		if (mShop.isTeam()) {// 包商铺
			// Non-team shops keep whatever entries the inflated spinner already has.
			String[] jobArr = getResources().getStringArray(R.array.jobs_team);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_dropdown_item, jobArr);
			spJob.setAdapter(adapter);
		}

		int posi;
		// Maps the job constant to a spinner position, so these positions must match the entry
		// order of the job array; unknown jobs select position 1.
		switch (beanWorker.getJob()) {
		case ShopJob.SHOP_JOB_MANAGE:
			posi = 0;
			break;
		case ShopJob.JOB_WORKER:
			posi = 1;
			break;
		case ShopJob.SHOP_JOB_COUR:
			posi = 2;
			break;
		case ShopJob.SHOP_JOB_BUYER:
			posi = 3;
			break;
		case ShopJob.SHOP_JOB_COUR_DISPATCH:
			posi = 4;
			break;

		default:
			posi = 1;// 默认选中索引1
			break;
		}
		spJob.setSelection(posi);
	}

	/**
	 * 根据职位获取对应的默认权限
	 * 
	 * @return perm
	 */
	private int getPermDefOfJob(int job) {
		int perm;
		// Default mask offered when a job is picked for the first time; both courier-type jobs get
		// order permission alone.
		switch (job) {
		case ShopJob.SHOP_JOB_MANAGE:// 管理员
			perm = PERM_DEF_SHOP_CAP;
			break;
		case ShopJob.SHOP_JOB_COUR:
		case ShopJob.SHOP_JOB_COUR_DISPATCH:
			perm = PERM_ORDER;
			break;

		default:
			perm = 5;
			break;
		}

		return perm;
	}

	/** 设置职位，权限 */
	private void rqSetWorker(final AlertDialog mDialog, final int job) {
		// For job value 1, getPostManager is consulted; editing the worker who already is that
		// manager is allowed because the comparison is by object identity.
		if (job == 1) {// 添加职位为管理员
			int posiManager = UtilHr.getPostManager(workerList);
			// getPostManager returns -1 when the list holds no manager. Only one manager is
			// allowed, so no request is sent when another worker is the manager.
			if (posiManager > -1 && workerList.get(posiManager) != beanWorker) {// 有管理员，管理员只能拥有一个
				showDialogManagerDul(posiManager);
				return;
			}
		}

		// The mask comes from the checkboxes, not from the mapJopPerm cache.
		final int permNew = getPerm();
		Map<String, Object> map = new HashMap<>();
		map.put("id", beanWorker.getId());
		map.put("job", job);
		map.put("perm", permNew);

		String url = MyProperUtil.getUrl(this,"set_worker");
		new DhNet(url, MyUtils.packPostData(map)).doPost(new NetTask(this) {
			@Override
			public void doInUI(Response response, Integer transfer) {
				mDialog.dismiss();
				JSONObject json = response.jSON();
				final int ok = BbgJSONUtil.getInt(json, "ok", 0);

				if (ok != 1) {
					return;
				}

				// The local bean is updated only after the server accepts, then the permission
				// text and job label are redrawn.
				beanWorker.set(job, permNew);
				showPerm();
				tvJob.setText(beanWorker.getJobResId());

				// Tells the starting activity that this worker changed.
				setResult(RESULT_OK);
				showDialogSetSuc();
				mDialog.dismiss();
			}
		});
	}

	private void showDialogManagerDul(int posiManager) {
		BeanWorker worker = workerList.get(posiManager);
		String msg = getResources().getString(R.string.hr_dm_add_manager);
		StringBuilder sbMsg = new StringBuilder(msg);
		// The manager's name goes right after the first colon of the message; with no colon
		// indexOf gives -1, so the name lands at the start.
		sbMsg.insert(msg.indexOf(getResources().getString(R.string.colon)) + 1, worker.getName());

		new AlertDialog.Builder(this).setTitle(R.string.dialog_alert)
				.setMessage(sbMsg)
				.setPositiveButton(R.string.known, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Acknowledging closes this screen entirely, not just the dialog.
						finish();
					}
				}).setNegativeButton(R.string.cancel, null).create().show();
	}

	/** 设置权限成功，显示dialog */
	private void showDialogSetSuc() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.dialog_alert)
				.setMessage(R.string.haw_dm_set_worker_suc)
				.setNegativeButton(R.string.haw_dm_face_to_face, null)
				.setPositiveButton(R.string.haw_dm_tel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								MyUtils.call(ActWorker.this,
										beanWorker.getTel());
							}
						}).create().show();
	}

	/** 设置订单提成 */
	private void showDialogSetWages(final BeanWages wages, final Byte type,
			CharSequence titleCont, final CharSequence msg, final int posiTeam) {
		// Shared editor for the sales-order commission and team commissions; type and posiTeam
		// decide how save and delete update local state.
		final WdTax wt = new WdTax(this);
		wt.setPadding(20, 20, 0, 0);
		wt.setTax(wages);

		Resources mRes = getResources();

		final AlertDialog mDialog = new AlertDialog.Builder(this)
				.setTitle(new StringBuilder(mRes.getString(R.string.modify)).append(titleCont))
				.setView(wt)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.confirm, null).create();

		// Delete is offered only for a commission the server already knows, that is, one with an
		// id.
		if (wages.getId() != null) {
			mDialog.setButton(DialogInterface.BUTTON_NEUTRAL,mRes.getString(com.seldevan.common.R.string.del),
							new DialogInterface.OnClickListener() {// del
								@Override
								public void onClick(DialogInterface dialog,int which) {
									showDialogDelOrderWages(wages, type, msg,posiTeam);
								}
							});
		}

		mDialog.show();
		// Replacing the confirm listener after show() keeps the dialog open until rqSetWages
		// succeeds.
		mDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
				new View.OnClickListener() {// confirm

					@Override
					public void onClick(View v) {
						wt.saveTax();
						rqSetWages(wages, mDialog, type);
					}
				});
	}

	private void showDialogDelOrderWages(final BeanWages wages, final Byte type,
			CharSequence msg, final int posiTeam) {
		new AlertDialog.Builder(this).setTitle(R.string.dialog_alert)
				.setMessage(msg)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								rqDelWages(wages, type, posiTeam);
							}
				}).create().show();
	}

	/** 删除提成 */
	private void rqDelWages(final BeanWages wages, final Byte type, final int posiTeam) {
		// rqType tells the server which kind of commission is deleted; the same type picks the
		// local cleanup below.
		Map<String, Object> map = new HashMap<>();
		map.put("id", wages.getId());
		map.put("fk", mShop.getId());
		map.put("editor", AppContext.uid);
		map.put("rqType", type);

		String url = MyProperUtil.getUrl(this, "delWages");
		new DhNet(url, MyUtils.packPostData(map)).doPost(new NetTask(this) {
			@Override
			public void doInUI(Response response, Integer transfer) {
				JSONObject json = response.jSON();
				final int ok = BbgJSONUtil.getInt(json, "ok", 0);
				if (ok != 1) {
					return;
				}

				if (type.byteValue() == 10) {// team wages
					// Removes the row by position, then the map entry keyed by that team, keeping
					// list and map aligned.
					BeanTeam team = listTeam.remove(posiTeam);
					beanWorker.getTeamWages().remove(team);

					toast(R.string.t_del_suc);
					showTeam();

				} else {// order wages
					beanWorker.getTypeWages().remove(type);
					showWagesOrder(null);
					toast(R.string.t_del_suc);
				}
			}
		});
	}

	/** 设置提成 */
	private void rqSetWages(final BeanWages wages, final AlertDialog mDialog, final Byte type) {
		// A null id asks the server to create the commission; otherwise the existing one is
		// updated.
		Map<String, Object> map = new HashMap<>();
		map.put("id", wages.getId());
		map.put("fk", mShop.getId());
		map.put("uid", beanWorker.getUid());
		map.put("type", type);
		map.put("taxBase", wages.getTaxBase());
		map.put("taxRadio", wages.getTaxRadio());
		map.put("taxMin", wages.getTaxMin());
		map.put("taxMax", wages.getTaxMax());

		String url = MyProperUtil.getUrl(this, "setWages");
		new DhNet(url, MyUtils.packPostData(map)).doPost(new NetTask(this) {
			@Override
			public void doInUI(Response response, Integer transfer) {
				JSONObject json = response.jSON();
				final int ok = BbgJSONUtil.getInt(json, "ok", 0);
				if (ok != 1) {
					return;
				}

				if (wages.getId() == null) {
					// The new id is stored on the same object so a second save updates instead of
					// creating again.
					wages.setId(BbgJSONUtil.getLong(json, "data"));
				}

				toast(R.string.wx_group_t_set_wages_suc);
				mDialog.dismiss();

				switch (type.byteValue()) {
				case TaxType.TAX_TYPE_SELL_ORDER:// order wages
					// Putting the object in the map matters for a new commission, which was not in
					// it yet.
					beanWorker.getTypeWages().put(type, wages);
					tvWages.setText(wages.getCont(getResources()));
					break;

				case 10:// team wages
					if (mShop.isTeam()) {
						// Team wages are the map's own object edited in place, so redrawing the
						// list is enough.
						adapterTeam.notifyDataSetChanged();
					}
					break;
				}
			}
		});
	}

	/** 显示重置密码dialog */
	private void showDialogResetPasswd() {
		new AlertDialog.Builder(this).setTitle(R.string.dialog_alert)
				.setMessage(R.string.haw_dm_reset_passwd)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						rqResetPasswd();
					}
				}).create().show();
	}

	/** 重置密码请求 */
	private void rqResetPasswd() {
		// On failure the server's "msg" text is shown as a toast.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", beanWorker.getId());
		map.put("editor", AppContext.uid);

		String url = MyProperUtil.getUrl(this, "reset_passwd");
		new DhNet(url, MyUtils.packPostData(map)).doPost(new NetTask(this) {
			@Override
			public void doInUI(Response response, Integer transfer) {
				JSONObject json = response.jSON();
				final int ok = BbgJSONUtil.getInt(json, "ok", 0);

				if (ok == 1) {
					showDialogResetSuc();
				} else {
					Toast.makeText(ActWorker.this,BbgJSONUtil.getString(json, "msg"),
							Toast.LENGTH_SHORT).show();
				}
			}
		});

	}

	/** 显示dialog，重置密码成功 */
	private void showDialogResetSuc() {
		new AlertDialog.Builder(this).setTitle(R.string.dialog_alert)
				.setMessage(R.string.haw_dm_reset_passwd_suc)
				.setPositiveButton(R.string.known, null).create().show();
	}

	@Override
	protected void toast(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void log(String msg) {
		Log.i("ActWorker", msg);
	}
	
}
