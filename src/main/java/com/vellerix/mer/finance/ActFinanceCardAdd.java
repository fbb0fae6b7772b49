/*
 * Collects a payout account (either the card type that needs a company field or the type that does
 * not), plus the holder's name and ID number, validates it and posts it to the server as a new
 * card or a change to an existing one. onCreate picks add or modify mode from the card id extra.
 * In modify mode initView prefills the form and getCard fetches the holder fields. Apply runs
 * initRqData to fill the shared map, then a password dialog whose Handler adds the password and
 * posts through addCard or modifyCard. A successful post sets isSaved, and exit then returns the
 * saved fields to the caller.
 */
package com.vellerix.mer.finance;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.widget.WdTopBar;
import com.vellerix.mer.R;
import com.vellerix.mer.app.AppContext;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.utils.MyProperUtil;
import com.vellerix.mer.widget.DialogPasswd;

import java.util.HashMap;
import java.util.Map;

import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.JSONUtil;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;

import org.json.JSONObject;

public final class ActFinanceCardAdd extends BaseAct implements CardType {
	/** for intent */
	final static int CODE_REQUEST_FOR_ADD_CARD = 3;
	final static int CODE_REQUEST_FOR_MODIFY_CARD = 4;
	/** for result */
	final static int CODE_RESULT_SUC = 1;
	/**
	 * Short keys for the card extras; onCreate reads them and exit writes them back under the same
	 * names.
	 */
	final static String INTENT_NAME_CARD_ID = "a";
	final static String INTENT_NAME_PARSE_ID = "b";
	final static String INTENT_NAME_NO = "c";
	final static String INTENT_NAME_TYPE = "d";
	final static String INTENT_NAME_COMPANY = "e";

	@InjectView(id = R.id.afca_wtb)
	private WdTopBar wtb;
	@InjectView(id = R.id.finance_card_add_type)
	private Spinner spType;
	@InjectView(id = R.id.finance_card_add_company_tr)
	private View vCompany;
	@InjectView(id = R.id.finance_card_add_account)
	private EditText etAccount;
	@InjectView(id = R.id.finance_card_add_account_again)
	private EditText etAccountAgain;
	@InjectView(id = R.id.finance_card_add_company)
	private EditText etCompany;
	@InjectView(id = R.id.finance_card_add_name)
	private EditText etName;
	@InjectView(id = R.id.finance_card_add_idno)
	private EditText etIdno;
	@InjectView(id = R.id.finance_card_add_info)
	private View vInfo;
	@InjectView(click = "onClickCallBack", id = R.id.finance_card_add_description2)
	private TextView tvDescr2;
	@InjectView(click = "onClickCallBack", id = R.id.finance_card_add_remark)
	private TextView tvRemark;
	@InjectView(click = "onClickCallBack", id = R.id.finance_card_add_apply)
	private Button btApply;

	/**
	 * Text put on the clipboard by the copy dialog: this one when cardType is 1, BBG_BANK for any
	 * other type.
	 */
	private final String BBG_ALIPAY = "finance@shop.example";
	private final String BBG_BANK = "0000000000000000000";

	/**
	 * Card type sent to the server: 1 for the type without a company field, 0 for the type that
	 * needs one. It starts at 1 to match spinner position 0, and only MyOnSelectedListener changes
	 * it.
	 */
	private int cardType = 1;
	private String[] cardTypes;
	private ArrayAdapter<String> cardTypeAdapter;

	private boolean isModify;
	/**
	 * Sent unchanged as the parseId request field; it is -1 when the intent lacks the extra.
	 */
	private long parseId;

	/**
	 * Non-null only in modify mode. Its presence, not isModify, decides between modify and add in
	 * initView and clickApply.
	 */
	private BeanCard beanCard;
	private ShopBean mShop = ShopBean.getIns();
	/**
	 * Request fields built by initRqData on every apply. The map stays empty when validation
	 * fails, and clickApply checks that to skip the password step.
	 */
	private Map<String, Object> map;
	/**
	 * Set only after a success code from the server; exit sets a result only when this is true.
	 */
	private boolean isSaved;

	/**
	 * The base logging hook is overridden with an empty body, so this screen logs nothing through
	 * it.
	 */
	@Override
	protected void log(String text) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_finance_card_add);

		Intent intent = getIntent();
		parseId = intent.getLongExtra(INTENT_NAME_PARSE_ID, -1);
		long cardId = intent.getLongExtra(INTENT_NAME_CARD_ID, -1);
		// Any card id extra other than -1 means modify mode, and the other extras build the
		// BeanCard for the form. A missing type extra becomes -1, which matches no case in
		// initView.
		isModify = cardId != -1;
		if (isModify) {
			beanCard = new BeanCard(cardId, intent.getStringExtra(INTENT_NAME_NO), intent.getIntExtra(INTENT_NAME_TYPE, -1),
					intent.getStringExtra(INTENT_NAME_COMPANY));
		}

		initView();
	}

	@Override
	public void onBackPressed() {
		// exit sets any result and finishes the activity before the default back handling runs.
		exit();
		super.onBackPressed();
	}

	private void initView() {
		// The order of card_type must match MyOnSelectedListener: position 0 is card type 1 and
		// position 1 is card type 0.
		cardTypes = getResources().getStringArray(R.array.card_type);
		cardTypeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, cardTypes);
		spType.setAdapter(cardTypeAdapter);
		if (beanCard != null) {
			wtb.setText(R.string.title_finance_card_modify);
			etAccount.setText(beanCard.getNo());
			etAccountAgain.setText(beanCard.getNo());

			StringBuffer cardInfo = new StringBuffer(beanCard.getNo());
			// Maps the stored type back to a spinner position (type 0 to position 1, type 1 to
			// position 0) and shows the matching instructions. Any other type keeps the default
			// selection.
			switch (beanCard.getType()) {
			case 0:
				spType.setSelection(1);
				tvDescr2.setText(R.string.finance_card_add_description2);
				etCompany.setText(beanCard.getCompany());
				cardInfo.append("\n").append(beanCard.getCompany());
				break;
			case 1:
				spType.setSelection(0);
				tvDescr2.setText(R.string.finance_card_add_description5);
				cardInfo.append("\n").append("支付宝");
				break;
			}

			// In modify mode the instruction panel shows at once, and the holder name and ID
			// number are fetched because the intent extras do not carry them.
			vInfo.setVisibility(View.VISIBLE);
			btApply.setText(R.string.set_confirm);
			getCard();
		} else {
			wtb.setText(R.string.title_finance_card_add);
		}
		spType.setOnItemSelectedListener(new MyOnSelectedListener());
		tvRemark.setText(mShop.getName());
		// A long press opens the same copy dialogs as a tap.
		tvDescr2.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				showCopyDialog(R.string.fca_d_copy, true);
				return true;
			}
		});
		tvRemark.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				showCopyDialog(R.string.fca_d_remark, false);
				return true;
			}
		});
	}

	/**
	 * Click target named in the injected views' click attribute; it dispatches on the view id.
	 */
	public void onClickCallBack(View view) {
		switch (view.getId()) {
		case R.id.finance_card_add_description2:
			showCopyDialog(R.string.fca_d_copy, true);
			break;
		case R.id.finance_card_add_remark:
			showCopyDialog(R.string.fca_d_remark, false);
			break;
		case R.id.finance_card_add_apply:
			clickApply();
			break;
		}
	}

	@SuppressLint("HandlerLeak")
	private void clickApply() {
		// initRqData must run first. It rebuilds map and leaves it empty on the first invalid
		// field, so no password is asked for in that case.
		initRqData();
		if (!map.isEmpty()) {
			// DialogPasswd passes the entered password to this Handler as msg.obj. The card is
			// sent only then, with the password added to the same map.
			Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					map.put("passwd", msg.obj);
					if (beanCard != null) {
						modifyCard();
					} else {
						addCard();
					}
				}
			};
			new DialogPasswd(this, handler);
		}
	}

	/**
	 * When isBBGNo is true the dialog copies the receiving account for the current cardType; when
	 * false it copies the shop name. msg becomes the label of the dialog's single button.
	 */
	private void showCopyDialog(int msg, final boolean isBBGNo) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setPositiveButton(msg, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				@SuppressWarnings("deprecation")
				ClipboardManager cbm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
				if (isBBGNo) {
					if (cardType == 1) {
						cbm.setText(BBG_ALIPAY);
					} else {
						cbm.setText(BBG_BANK);
					}
				} else {
					cbm.setText(mShop.getName());
				}
			}
		}).create().show();
	}

	private void addCard() {
		StringBuffer cardInfo = new StringBuffer(map.get("no").toString());
		switch (cardType) {
		case 0:
			cardInfo.append("\n").append(map.get("company").toString());
			break;
		case 1:
			cardInfo.append("\n").append("支付宝");
			break;
		}

		JSONObject json = new JSONObject(map);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("data", json.toString());
		String url = MyProperUtil.getUrl(this, "add_card");
		DhNet dhNet = new DhNet(url, params);
		dhNet.doPostInDialog(getResources().getString(R.string.commit), new NetTask(this) {
			@Override
			public void doInUI(Response response, Integer transfer) {
				// Only code 790 counts as success. Any other code shows the server's message as a
				// toast and leaves the form editable.
				if (790 == JSONUtil.getInt(response.jSON(), "code")) {
					isSaved = true;
					new AlertDialog.Builder(ActFinanceCardAdd.this).setTitle(R.string.dialog_alert)
							.setMessage(R.string.dialog_finance_add_card).setPositiveButton(R.string.known, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Once the alert is acknowledged, the instructions for the
									// chosen type appear and the apply button is hidden, which
									// leaves no way to submit again from this screen.
									switch (cardType) {
									case 0:
										tvDescr2.setText(R.string.finance_card_add_description2);
										break;
									case 1:
										tvDescr2.setText(R.string.finance_card_add_description5);
										break;
									}
									vInfo.setVisibility(View.VISIBLE);
									btApply.setVisibility(View.GONE);
									clearFocus();
								}
							}).create().show();
				} else {
					Toast.makeText(ActFinanceCardAdd.this, JSONUtil.getString(response.jSON(), "message"), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	private void getCard() {
		Map<String, Object> params = new HashMap<String, Object>();
		// Sends the card id. On code 900 only the holder name and ID number are filled in; other
		// responses change nothing.
		params.put("cardId", beanCard.getId());
		String url = MyProperUtil.getUrl(this, "get_card");
		DhNet dhNet = new DhNet(url, params);
		dhNet.doGet(new NetTask(this) {
			@Override
			public void doInUI(Response response, Integer transfer) {
				if (900 == JSONUtil.getInt(response.jSON(), "code")) {
					JSONObject jo = JSONUtil.getJSONObject(response.jSON(), "data");
					etName.setText(JSONUtil.getString(jo, "name"));
					etIdno.setText(JSONUtil.getString(jo, "idno"));
				}
			}
		});
	}

	private void modifyCard() {
		// The id is added only on this path, and exit later reads it back from the map.
		map.put("id", beanCard.getId());

		JSONObject json = new JSONObject(map);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("data", json.toString());
		String url = MyProperUtil.getUrl(this, "modify_card");
		DhNet dhNet = new DhNet(url, params);
		dhNet.doPostInDialog(getResources().getString(R.string.commit), new NetTask(this) {
			@Override
			public void doInUI(Response response, Integer transfer) {
				// 798 is success and hides the apply button; 791 shows the server's message as a
				// toast.
				if (798 == JSONUtil.getInt(response.jSON(), "code")) {
					isSaved = true;
					new AlertDialog.Builder(ActFinanceCardAdd.this).setTitle(R.string.dialog_alert)
							.setMessage(R.string.dialog_finance_modify_card).setPositiveButton(R.string.known, null).create().show();
					btApply.setVisibility(View.GONE);
				} else if (791 == JSONUtil.getInt(response.jSON(), "code")) {
					Toast.makeText(ActFinanceCardAdd.this, JSONUtil.getString(response.jSON(), "message"), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Checks the account, the matching repeat entry, the company (type 0 only), the name and the
	 * ID number, in that order. It stops at the first failure with a toast and focus on that
	 * field. Only the two account fields are trimmed.
	 */
	private void initRqData() {
		map = new HashMap<String, Object>();
		String account = etAccount.getText().toString().trim();
		if (MyUtils.isEmpty(account)) {
			Toast.makeText(this, R.string.t_finance_account_null, Toast.LENGTH_SHORT).show();
			etAccount.requestFocus();
		} else if (!account.equals(etAccountAgain.getText().toString().trim())) {
			Toast.makeText(this, R.string.t_finance_account_unsame, Toast.LENGTH_SHORT).show();
			etAccountAgain.requestFocus();
		} else {
			// company stays null for card type 1 and is put into the map that way.
			String company = null;
			if (cardType == 0) {
				company = etCompany.getText().toString();
				if (MyUtils.isEmpty(company)) {
					Toast.makeText(this, R.string.t_finance_company_null, Toast.LENGTH_SHORT).show();
					etCompany.requestFocus();
					return;
				}
			}
			String name = etName.getText().toString();
			if (MyUtils.isEmpty(name)) {
				Toast.makeText(this, R.string.t_finance_name_null, Toast.LENGTH_SHORT).show();
				etName.requestFocus();
			} else {
				String idno = etIdno.getText().toString();
				if (MyUtils.isEmpty(idno)) {
					Toast.makeText(this, R.string.t_finance_idno_null, Toast.LENGTH_SHORT).show();
					etIdno.requestFocus();
				} else {
					map.put("parseId", parseId);
					map.put("no", account);
					map.put("type", cardType);
					map.put("company", company);
					map.put("name", name);
					map.put("idno", idno);
					// editor is read from AppContext.uid at submit time.
					map.put("editor", AppContext.uid);
				}
			}
		}
	}

	private void exit() {
		Intent intent = new Intent();
		// A result is set only once the request has been saved by the server. Leaving without a
		// successful save finishes with no result.
		if (isSaved && map != null && !map.isEmpty()) {
			// Values are cast back from the map: id is a Long only after modifyCard has put it,
			// and type is the boxed int from initRqData.
			intent.putExtra(INTENT_NAME_CARD_ID, (Long) map.get("id"));
			intent.putExtra(INTENT_NAME_NO, (String) map.get("no"));
			intent.putExtra(INTENT_NAME_COMPANY, (String) map.get("company"));
			intent.putExtra(INTENT_NAME_TYPE, (Integer) map.get("type"));
			setResult(CODE_RESULT_SUC, intent);
		}
		finish();
	}

	/**
	 * Called after a successful add so that no field keeps focus once the form is finished.
	 */
	private void clearFocus() {
		etAccount.clearFocus();
		etAccountAgain.clearFocus();
		etCompany.clearFocus();
		etIdno.clearFocus();
		etName.clearFocus();
	}

	/**
	 * Maps the spinner position to a card type. Position 0 hides the company row and sets type 1;
	 * position 1 shows it and sets type 0. Hidden company text is kept, but initRqData reads it
	 * only for type 0.
	 */
	private class MyOnSelectedListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int choice, long id) {
			switch (choice) {
			case 0:
				vCompany.setVisibility(View.GONE);
				cardType = 1;
				break;
			case 1:
				vCompany.setVisibility(View.VISIBLE);
				cardType = 0;
				break;
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}
}
