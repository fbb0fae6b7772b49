/*
 * Shows one stall's details, looked up in LogicStall by the id passed in the intent. If the stall
 * is already initialised its fields are shown at once; otherwise they are fetched from the server,
 * stored on the bean with setDetail and then shown. The open/closed radio buttons only toast while
 * the user changes them. back() commits the choice to the bean and LogicStall, and it is reached
 * from both the system back key and the top bar.
 */
package com.seldevan.mer.shop.stall;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.NetBbg;
import com.seldevan.common.widget.WdTopBar;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;

import net.duohuo.dhroid.ioc.annotation.InjectView;

import org.json.JSONObject;

/**
 * 子店详情
 */
public final class ActStallDetail extends BaseAct {
	/**
	 * Intent extra key carrying the stall's long id; ActShopStall puts it, and onCreate reads it
	 * with -1 as the default.
	 */
	public static final String INTENT_EXTRA_ID = "A";

	private ShopBean mShop = ShopBean.getIns();
	private BeanStall _stall;

	@InjectView(id = R.id.ssad_wtb)
	private WdTopBar wtb;
	@InjectView(id = R.id.asd_tv_name)
	private TextView tvCapName;
	@InjectView(id = R.id.id_shop_detail_time)
	private TextView tvTime;
	@InjectView(click = "onClickCallBack", id = R.id.ssad_tel)
	private TextView tvContact;
	@InjectView(id = R.id.asd_tv_addr)
	private TextView tvAddr;
	@InjectView(id = R.id.asd_v_score)
	private View vScore;
	@InjectView(id = R.id.asd_tv_score_null)
	private TextView tvScoreNull;
	@InjectView(id = R.id.asd_tv_score_avg)
	private TextView tvScoreAvg;
	@InjectView(id = R.id.asd_tv_score_all)
	private TextView tvScoreAll;
	@InjectView(id = R.id.asd_tv_score_num)
	private TextView tvScoreNum;

	@InjectView(id = R.id.ssad_rb_open)
	private RadioButton rbOpen;
	@InjectView(id = R.id.ssad_rb_close)
	private RadioButton rbClose;

	@InjectView(id = R.id.asd_tv_account)
	private TextView tvAccount;
	@InjectView(click = "onClickCallBack", id = R.id.asd_tv_tax_type_set)
	private TextView tvTaxTypeSet;
	@InjectView(id = R.id.asd_tv_tax_type)
	private TextView tvTaxType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shop_stall_act_detail);

		// The bean comes from LogicStall rather than a copy of intent data, so setDetail and
		// setInshop below act on the object that LogicStall holds.
		_stall = LogicStall.getIns().getStall(
				getIntent().getLongExtra(INTENT_EXTRA_ID, -1L));

		initView();
	}

	private void initView() {
		wtb.setText(_stall.getName());

		// Sets the starting state before the change listener is attached, so this initial check
		// does not trigger a toast.
		if (_stall.isInshop()) {
			rbOpen.setChecked(true);
		} else {
			rbClose.setChecked(true);
		}

		tvAccount.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				new AlertDialog.Builder(ActStallDetail.this)
						.setPositiveButton(R.string.copy_account, 
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										ClipboardManager cbm = (ClipboardManager) context
												.getSystemService(Context.CLIPBOARD_SERVICE);
										cbm.setText(tvAccount.getText()
												.toString());
									}
								}).create().show();

				return true;
			}
		});

		// Only gives feedback; the new state is saved when the screen is left through back().
		rbOpen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				toast(isChecked ? R.string.toast_open : R.string.toast_close);
			}
		});

		wtb.setOnClickListenerBack(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				back();
			}
		});

		// A stall without full details triggers a network load; until it returns, only the title
		// and radio state are filled in.
		if (_stall.isInited()) {
			showStallInfo();
		} else {
			rqGetStallInfo();
		}
	}

	private void showStallInfo() {
		tvAccount.setText(_stall.getAccount());
		tvCapName.setText(_stall.getCap());
		tvTime.setText(MyUtils.getFormatDate(_stall.getTime()));
		tvContact.setText(_stall.getTel());
		tvAddr.setText(_stall.getAddr());

		// With no ratings, the whole score block is hidden; otherwise the count, the total and the
		// score are shown as integers.
		if (_stall.getScoreNum() > 0) {
			tvScoreNull.setVisibility(View.GONE);
			tvScoreNum.setText(Integer.toString(_stall.getScoreNum()));
			tvScoreAll.setText(Integer.toString(_stall.getScoreAll()));
			tvScoreAvg.setText(Integer.toString(_stall.getScore()));
		} else { // 暂无评分
			vScore.setVisibility(View.GONE);
		}
	}

	// 点击事件集中于此方法处理
	public void onClickCallBack(View v) {
		switch (v.getId()) {
		case R.id.ssad_tel:
			MyUtils.dial(this, _stall.getTel());
			break;

		case R.id.asd_tv_tax_type_set:
			showDialogSetTaxType();
			break;

		default:
			break;
		}
	}

	private void showDialogSetTaxType() {
		final AlertDialog dialogSet = new AlertDialog.Builder(this)
				.setTitle(R.string.sd_dt_tax_type)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(com.seldevan.common.R.string.save, null).create();
		dialogSet.show();

		dialogSet.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialogSet.dismiss();
					}
				});
	}

	private void rqGetStallInfo() {
		// Builds the request path with the stall and store ids, e.g. id 12 in store 5 gives
		// shop/get_stall_info?id=12&storeId=5.
		StringBuilder path = new StringBuilder("shop/get_stall_info");
		path.append("?id=").append(_stall.getId());
		path.append("&storeId=").append(mShop.getId());
		NetBbg.getBbgUi(path, new Handler() {

			@Override
			public void handleMessage(Message msg) {
				// On success the data object is stored on the shared bean, so later visits find
				// isInited true and skip this request.
				if (NetBbg.isSuc(msg)) {
					JSONObject jo = BbgJSONUtil.getJSONObject(
							(JSONObject) msg.obj, "data");
					_stall.setDetail(jo);
					showStallInfo();
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		back();
	}

	/**
	 * Compares the radio state with the bean: only when they differ is the bean updated and
	 * LogicStall notified, and the activity finishes in either case.
	 */
	private void back() {
		if (rbOpen.isChecked() != _stall.isInshop()) { // 发生变化
			_stall.setInshop(rbOpen.isChecked());
			LogicStall.getIns().setInshopSuc(_stall);
		}

		finish();
	}
	
	// 重写父类方法，定制提示框
	@Override
	protected void toast(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}

}
