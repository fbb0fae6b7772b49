/*
 * Shows the shop's finance state and drives a withdrawal or bill-confirmation flow, based on
 * AppContext.utils.isNormal(). onCreate starts getIncome and getParse at the same time; both write
 * tvTotal, so whichever response comes back last is what shows. getParse stores parseId, the
 * withdrawable amount and the bill time range. For normal accounts it then calls getCardDef, which
 * fills cardId and card. Confirm buttons open a password dialog whose handler either submits a
 * withdrawal (drawApply) or marks a pending bill as checked (rqSetDrawStatus). A different payout
 * card can be picked through ActFinanceCard's result.
 */
package com.vellerix.mer.finance;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.myinfo.ActSetMyTel;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.widget.WdTopBar;
import com.seldevan.cons.ShopMode;
import com.seldevan.mer.buy.ActOrder;
import com.vellerix.mer.R;
import com.vellerix.mer.app.AppContext;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.utils.MyProperUtil;
import com.vellerix.mer.widget.DialogPasswd;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.JSONUtil;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ActFinance extends BaseAct {

	@InjectView(id = R.id.af_wtb)
	private WdTopBar wtb;
	@InjectView(id = R.id.af_tv_total)
	private TextView tvTotal;
	@InjectView(id = R.id.af_tv_card, click = "onClickCallBack")
	private TextView btAccount;
	@InjectView(id = R.id.af_tv_draw)
	private EditText etDraw;
	@InjectView(id = R.id.af_bt_confirm, click = "onClickCallBack")
	private Button btConfirm;
	@InjectView(id = R.id.af_tv_tel, click = "onClickCallBack")
	private Button btContact;
	@InjectView(id = R.id.af_tv_apply)
	private TextView tvDrawApply;
	@InjectView(id = R.id.af_bt_inshop, click = "onClickCallBack")
	private Button btInshop;

	@InjectView(id = R.id.af_v_can)
	private View vCan;
	@InjectView(id = R.id.af_tv_can)
	private TextView tvCan;
	@InjectView(id = R.id.af_v_draw)
	private View vDraw;
	@InjectView(id = R.id.ap_v_descr)
	private View vDescr;

	@InjectView(id = R.id.af_v_bill_info)
	private View vBill;
	@InjectView(id = R.id.af_tv_bi_time_begin)
	private TextView tvBillTimeBegin;
	@InjectView(id = R.id.af_tv_bi_time_end)
	private TextView tvBillTimeEnd;
	@InjectView(id = R.id.af_tv_bi_total)
	private TextView tvBillTotal;
	@InjectView(id = R.id.af_tv_bi_detail, click = "onClickCallBack")
	private TextView tvBillDetail;
	@InjectView(id = R.id.af_tv_bi_confirm, click = "onClickCallBack")
	private TextView tvBillConfirm;

	/**
	 * Set only when getParse finds a pending draw on a non-normal account; rqSetDrawStatus sends
	 * it as the bill to update.
	 */
	private Long pdid;
	/**
	 * Withdrawable amount from getParse, 0 if absent; drawApply rejects any entered amount above
	 * it.
	 */
	private int can;
	/**
	 * Both times come from getParse and go to ActFinanceBill; if the server omits them they
	 * default to 0 and 1.
	 */
	private long timeEnd;
	private long timeBegin;
	/**
	 * Statuses compare by order: below DRAW_STATUS_SUC the draw is still pending, and below
	 * DRAW_STATUS_CHECKED it has not yet been checked.
	 */
	private final int DRAW_STATUS_CHECKED = 1; // 待复核
	private final int DRAW_STATUS_SUC = 8; // 提现成功

	/**
	 * 0 until getParse answers; it is sent to the card screen, the bill screen and the
	 * default-card query.
	 */
	private long parseId;
	/**
	 * -1 means no payout card is known yet; the confirm button then prompts the user to add one.
	 */
	private long cardId = -1;
	private final int CODE_REQUEST_CARD = 1;
	private ShopBean mShop = ShopBean.getIns();
	private boolean isApplied = false;
	private String card;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_finance);
		initView();
		getIncome();
		getParse();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The card is replaced only when the picker returns RESULT_OK; a cancelled pick keeps the
		// current one.
		if (requestCode == CODE_REQUEST_CARD && resultCode == Activity.RESULT_OK) {
			cardId = data.getLongExtra("cardId", -1);
			card = data.getStringExtra("card");
			btAccount.setText(card);
		}
	}

	private void initView() {
		if (mShop.getMode() == ShopMode.MODE_STALL) {
			btInshop.setVisibility(View.VISIBLE);
		}
		wtb.setOnClickListenerRight(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				goToBill(false);
			}
		});

		// Accounts that are not normal cannot withdraw, so the description, confirm button,
		// withdrawable amount and input areas are hidden.
		if (!AppContext.utils.isNormal()) {
			vDescr.setVisibility(View.GONE);
			btConfirm.setVisibility(View.GONE);
			vCan.setVisibility(View.GONE);
			vDraw.setVisibility(View.GONE);
		}

		btContact.setText(mShop.getMyTel());
	}

	public void onClickCallBack(View v) {
		switch (v.getId()) {
		case R.id.af_bt_inshop:
			startActivity(new Intent(this, ActOrder.class));
			break;
		case R.id.af_tv_card:
			Intent intent = new Intent(this, ActFinanceCard.class);
			intent.putExtra("parseId", parseId);
			startActivityForResult(intent, CODE_REQUEST_CARD);
			break;
		case R.id.af_tv_tel:
			startActivity(new Intent(this, ActSetMyTel.class));
			break;
		case R.id.af_bt_confirm:
			// The duplicate check comes first: once isApplied is set, the duplicate alert shows
			// even when a card is known.
			if (isApplied) {
				showDialogApplyDuplicate();
			} else if (cardId != -1) {
				showDialogPasswd();
			} else {
				showDialogNoCard();
			}
			break;
		case R.id.af_tv_bi_detail:
			goToBill(true);
			break;
		case R.id.af_tv_bi_confirm:
			// Bill confirmation goes straight to the password dialog with no card check; the
			// handler then routes non-normal accounts to rqSetDrawStatus.
			showDialogPasswd();
			break;
		}
	}

	private void showDialogApplyDuplicate() {
		new AlertDialog.Builder(this).setTitle(R.string.dialog_alert)
				.setMessage(R.string.t_draw_applied)
				.setPositiveButton(R.string.confirm, null).create().show();
	}

	private void showDialogNoCard() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.dialog_alert)
				.setMessage(R.string.af_dm_no_card)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(ActFinance.this,
								ActFinanceCard.class);
						intent.putExtra("parseId", parseId);
						startActivityForResult(intent, CODE_REQUEST_CARD);
					}
				}).create().show();
	}

	private void goToBill(boolean isDetail) {
		Intent intentBill = new Intent(this, ActFinanceBill.class);
		intentBill.putExtra(ActFinanceBill.INTENT_EXTRA_PID, parseId);
		intentBill.putExtra(ActFinanceBill.INTENT_EXTRA_TIME_BEGIN, timeBegin);
		intentBill.putExtra(ActFinanceBill.INTENT_EXTRA_TIME_END, timeEnd);
		intentBill.putExtra(ActFinanceBill.INTENT_EXTRA_IS_DETAIL, isDetail);
		startActivity(intentBill);
	}

	private void getIncome() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", mShop.getId());
		map.put("type", (byte) 1);
		String url = MyProperUtil.getUrl(this, "get_income");
		DhNet dhNet = new DhNet(url, map);
		dhNet.doGet(new NetTask(this) {
			@Override
			public void doInUI(Response response, Integer transfer) {
				// The total is updated only when ok is 1 and data holds exactly one entry; an
				// empty or longer array leaves the text as it was.
				if (BbgJSONUtil.getInt(response.jSON(), "ok", 0) == 1) {
					JSONArray arrayWx = BbgJSONUtil.getJSONArray(
							response.jSON(), "data");
					if (arrayWx.length() == 1) {
						JSONObject joWx = BbgJSONUtil.getJSONObjectAt(arrayWx,
								0);
						tvTotal.setText(MyUtils.getMoneyWithLabel(BbgJSONUtil
								.getInt(joWx, "num")));
					}
				}
			}
		});
	}

	private void getParse() {
		Map<String, Object> map = new HashMap<>();
		map.put("uid", mShop.getId());
		map.put("type", 1);
		String url = MyProperUtil.getUrl(this, "get_parse");
		DhNet dhNet = new DhNet(url, MyUtils.packPostData(map));
		dhNet.doPost(new NetTask(this) {
			@Override
			public void doInUI(Response response, Integer transfer) {
				JSONObject json = response.jSON();
				// Any other result code leaves all fields at their defaults, so parseId stays 0
				// and getCardDef is never called.
				if (JSONUtil.getInt(json, "code") == 36) {
					JSONObject jo = JSONUtil.getJSONObject(json, "data");
					parseId = JSONUtil.getLong(jo, "parseId");
					tvTotal.setText(MyUtils.getMoneyWithLabel(BbgJSONUtil.getInt(jo, "num")));
					can = BbgJSONUtil.getInt(jo, "can", 0);
					tvCan.setText(MyUtils.getMoneyWithLabel(can));

					// A missing status counts as DRAW_STATUS_SUC, so no pending-draw information
					// is shown.
					int status = BbgJSONUtil.getInt(jo, "status", DRAW_STATUS_SUC);
					timeEnd = BbgJSONUtil.getLong(jo, "timeEnd", 0);
					// The default of 1 is above 0, so a missing timeBegin shows a formatted date;
					// only a value of 0 or less from the server shows the af_begin text.
					timeBegin = BbgJSONUtil.getLong(jo, "timeBegin", 1);

					if (AppContext.utils.isNormal()) {
						// Runs only after parseId is stored, because the default-card query is
						// keyed on it.
						getCardDef();
					}

					if (status < DRAW_STATUS_SUC) { // 待审核或待复核
						int drawNum = BbgJSONUtil.getInt(jo, "drawNum", 0);
						tvBillDetail.setVisibility(View.VISIBLE);
						if (AppContext.utils.isNormal()) {
							String drawApply = getDrawApplyInfo(
									MyUtils.getFormatDate(timeEnd),
									BbgJSONUtil.getString(jo, "drawCard"),
									drawNum, BbgJSONUtil.getInt(jo, "fee", 0));
							tvDrawApply.setText(drawApply);
							// Marking an existing pending draw as applied makes the confirm button
							// show the duplicate alert instead of starting a second withdrawal.
							isApplied = true;
							tvDrawApply.setVisibility(View.VISIBLE);
						} else {
							vBill.setVisibility(View.VISIBLE);
							pdid = BbgJSONUtil.getLong(jo, "pdid");
							if (timeBegin > 0) {
								tvBillTimeBegin.setText(MyUtils.getFormatDate(timeBegin));
							} else {
								tvBillTimeBegin.setText(R.string.af_begin);
							}
							tvBillTimeEnd.setText(MyUtils.getFormatDate(timeEnd));
							tvBillTotal.setText(MyUtils.getMoneyWithLabel(drawNum));
							// Confirmation is offered only when status is below
							// DRAW_STATUS_CHECKED; for example, status 1 is already checked, so no
							// confirm button appears.
							if (status < DRAW_STATUS_CHECKED) {
								tvBillConfirm.setVisibility(View.VISIBLE);
							}
						}
					}
				}
			}
		});
	}

	private void getCardDef() {
		// isNormal is tested again here, so a call for a non-normal account does nothing.
		if (AppContext.utils.isNormal()) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("account", parseId);
			String url = MyProperUtil.getUrl(this, "get_card_def");
			DhNet dhNet = new DhNet(url, map);
			dhNet.doGet(new NetTask(this) {
				@Override
				public void doInUI(Response response, Integer transfer) {
					JSONObject json = response.jSON();
					if (JSONUtil.getInt(json, "code") == 794) {
						JSONObject jo = JSONUtil.getJSONObject(json, "data");
						// A matching code with no data means no default card exists, so the user
						// is asked to add one; the company, when present, goes on a second line
						// below the card number.
						if (jo != null) {
							cardId = JSONUtil.getLong(jo, "id");
							StringBuffer cardInfo = new StringBuffer(BbgJSONUtil.getString(jo, "no"));
							String company = BbgJSONUtil.getString(jo, "company");
							if (company != null) {
								cardInfo.append("\n").append(company);
							}
							card = cardInfo.toString();
							btAccount.setText(card);
						} else {
							showDialogNoCard();
						}
					}
				}
			});
		}
	}

	private void drawApply(Object passwd) {
		// A null result from getIntMoney means the input could not be read as an amount. For
		// example, with can = 5000, an entry giving 6000 is rejected before any request is sent.
		Integer drawNum = MyUtils.getIntMoney(etDraw);
		if (drawNum == null) {
			toast(R.string.t_draw_null);
			etDraw.requestFocus();
		} else if (drawNum > can) {
			toast(R.string.t_draw_too_much);
			etDraw.requestFocus();
		} else {
			Map<String, Object> map = new HashMap<>();
			map.put("params4", cardId);
			map.put("params", passwd);
			map.put("params1", drawNum);
			map.put("params2", AppContext.uid);
			String url = MyProperUtil.getUrl(this, "draw_apply");
			DhNet dhNet = new DhNet(url, MyUtils.packPostData(map));
			dhNet.doPostInDialog(getResources().getString(R.string.commit),
					new NetTask(this) {
						@Override
						public void doInUI(Response response, Integer transfer) {
							JSONObject json = response.jSON();
							// On success the summary uses today's date, the card text held in
							// card, and the fee taken from the response's data field. The amount
							// field then stops taking focus.
							if (JSONUtil.getInt(json, "code") == 786) {
								// 置为提现中
								isApplied = true;
								// 显示提现申请信息
								String drawApply = getDrawApplyInfo(
										MyUtils.getFormatDate(new Date()), card,
										drawNum, BbgJSONUtil.getInt(
												response.jSON(), "data", 0));
								tvDrawApply.setText(drawApply);
								tvDrawApply.setVisibility(View.VISIBLE);
								etDraw.setFocusable(false);
							}
							// The server message is shown as a toast for every response, whether
							// or not the code matched.
							Toast.makeText(ActFinance.this,
									JSONUtil.getString(json, "message"),
									Toast.LENGTH_LONG).show();
						}
					});
		}
	}

	@SuppressLint("HandlerLeak")
	private void showDialogPasswd() {
		// The Handler passed to DialogPasswd gets a message; for normal accounts its obj is
		// forwarded to drawApply as the password.
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (AppContext.utils.isNormal()) {
					drawApply(msg.obj);
				} else {
					rqSetDrawStatus();
				}
			}
		};
		new DialogPasswd(this, handler);
	}
	
	/**
	 * Builds the pending-draw summary by placing the five resource fragments around the time,
	 * card, amount and fee, with amount and fee formatted by getMoneyWithLabel.
	 */
	private String getDrawApplyInfo(String drawTime, String drawCard,
			int drawNum, int fee) {
		Resources resources = getResources();
		StringBuffer drawApplyInfo = new StringBuffer(
				resources.getString(R.string.af_tv_draw1));
		drawApplyInfo.append(drawTime)
				.append(resources.getString(R.string.af_tv_draw2))
				.append(drawCard)
				.append(resources.getString(R.string.af_tv_draw3))
				.append(MyUtils.getMoneyWithLabel(drawNum))
				.append(resources.getString(R.string.af_tv_draw4))
				.append(MyUtils.getMoneyWithLabel(fee))
				.append(resources.getString(R.string.af_tv_draw5));
		return drawApplyInfo.toString();
	}
	
	/**
	 * Moves the pending bill identified by pdid to DRAW_STATUS_CHECKED and records the current uid
	 * as editor. On the matching code the confirm button is hidden so it cannot be sent twice; any
	 * other response is ignored silently.
	 */
	private void rqSetDrawStatus() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("pdid", pdid);
		map.put("status", DRAW_STATUS_CHECKED);
		map.put("editor", AppContext.uid);
		String url = MyProperUtil.getUrl(this, "set_draw_status");
		DhNet dhNet = new DhNet(url, MyUtils.packPostData(map));
		dhNet.doPost(new NetTask(this) {
			@Override
			public void doInUI(Response response, Integer transfer) {
				if (BbgJSONUtil.getInt(response.jSON(), "code", 0) == 615) {
					tvBillConfirm.setVisibility(View.GONE);
					Toast.makeText(ActFinance.this,
							BbgJSONUtil.getString(response.jSON(), "message"),
							Toast.LENGTH_SHORT).show();
				}
			}
		});

	}

	@Override
	protected void toast(int res) {
		// Short toasts are used for local input errors; server messages in drawApply use the long
		// duration.
		Toast.makeText(this, res, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void log(String msg) {
		Log.i("ActFinance", msg);
	}

}
