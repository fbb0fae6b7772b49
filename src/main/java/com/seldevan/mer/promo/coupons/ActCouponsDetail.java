/*
 * Android screen that adds a coupon amount, or edits one chosen from the shared coupon list, along
 * with its norm, privilege and share settings. onCreate reads a list index from the intent. A
 * negative index means add mode, where _coupons stays null and every settings dialog refuses with
 * a toast. In edit mode the detail is shown from the bean, or fetched first when the bean has
 * none. Each save posts a request map through NetBbg, and the shared BeanCoupons is changed only
 * inside the success branch, so the bean and the labels follow the server.
 */
package com.seldevan.mer.promo.coupons;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.NetBbg;
import com.seldevan.common.widget.WdTopBar;
import com.seldevan.mer.promo.AdapterGoodsNum;
import com.vellerix.mer.R;
import com.vellerix.mer.app.AppContext;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.ioc.annotation.InjectView;

import org.json.JSONObject;

public final class ActCouponsDetail extends BaseAct {

	// 传参 int index of ListCoupons
	static final String INTENT_NAME = "A";

	/**
	 * Shared holder whose list is used in three places: the intent index, the duplicate-money
	 * check and the bean appended after an add.
	 */
	private LogicCoupons _logic = LogicCoupons.getIns();

	/**
	 * A successful add appends a new bean to the shared list without assigning it here. After "add
	 * continue" the screen therefore stays in add mode.
	 */
	private BeanCoupons _coupons;//Null for add

	@InjectView(id = R.id.cad_wtb)
	private WdTopBar wtb;
	@InjectView(id = R.id.cad)
	private View vWhole;
	@InjectView(id = R.id.vipad_sv)
	private ScrollView sv;

	@InjectView(id = R.id.cad_et_money)
	private EditText etMoney;

	@InjectView(id = R.id.cad_tv_privilege)
	private TextView tvPrivilege;
	@InjectView(id = R.id.cad_bt_set_privilege, click = "onClickCallback")
	private TextView btSetPrivilege;

	@InjectView(id = R.id.cad_tv_share)
	private TextView tvShare;
	@InjectView(id = R.id.cad_bt_set_share, click = "onClickCallback")
	private TextView btSetShare;

	@InjectView(id = R.id.cad_bt_save, click = "onClickCallback")
	private TextView btSave;

	@InjectView(id = R.id.cad_bt_set_norm, click = "onClickCallback")
	private TextView btSetNorm;
	@InjectView(id = R.id.cad_lv_norm)
	private ListView lvNorm;
	/**
	 * Created only in showDetail, so it is null in add mode and until a detail load succeeds;
	 * rqSetNorm checks for that.
	 */
	private AdapterNorm _adapterNorm;

	/**
	 * Kept in a field so resetForAddNext can cancel the previous run before starting a new one.
	 */
	private AlphaAnimation mHideAnimation = null;

	@InjectView(id = R.id.cad_lv_get_log)
	private ListView lvLogGet;

	@InjectView(id = R.id.cad_lv_use_log)
	private ListView lvLogUse;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coupons_act_detail);

		// A missing extra gives the default -1, which selects add mode.
		int posi = getIntent().getIntExtra(INTENT_NAME, -1);
		if (posi < 0) {// add
			wtb.setText(R.string.coupons_add);
		} else {
			// The index must lie inside the shared list; List.get throws otherwise.
			_coupons = _logic.getListCoupons().get(posi);
			etMoney.setText(MyUtils.getMoneyNum(_coupons.getMoney()));
			wtb.setText(R.string.coupons_set);

			// Detail already stored in the bean skips the network request when the screen is
			// reopened.
			if (_coupons.hasDetail()) {
				showDetail();
			} else
				rqGetDetail();
		}
	}

	/**
	 * Requires a non-null _coupons. Tapping a norm row or the privilege text opens the same
	 * dialogs as the buttons, and these listeners exist only once the detail is shown.
	 */
	private void showDetail() {
		
		_adapterNorm = new AdapterNorm(ActCouponsDetail.this,_coupons.getListNorm());
		lvNorm.setAdapter(_adapterNorm);

		tvPrivilege.setText(_coupons.getTextPrivilege());

		tvShare.setText(_coupons.getTextShare());
		
		lvNorm.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				showDialogNorm();
			}

		});

		tvPrivilege.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDialogPrivilege();
			}

		});
	}

	/**
	 * On failure nothing is shown and the detail labels stay empty. On success the detail is
	 * stored in the bean before showDetail reads it.
	 */
	private void rqGetDetail() {
		NetBbg.getBbgUi(new NetBbg.GetBbg() {

			@Override
			public void response(JSONObject jo) {
				if (NetBbg.isSuc(jo)) {
					_coupons.setDetail(getResources(), BbgJSONUtil.getJSONObject(jo, "data"));
					showDetail();
				}
			}

			@Override
			public StringBuilder urlPathAndData() {
				// For example, a coupon id of 42 gives "mer/getCouponsDetail?id=42".
				return new StringBuilder("mer/getCouponsDetail").append("?id=").append(_coupons.getId());
			}
		});
	}

	/**
	 * Named in the click attribute of the four button injections, so its cases must match those
	 * view ids.
	 */
	public void onClickCallback(View v) {
		switch (v.getId()) {
		case R.id.cad_bt_set_norm:
			showDialogNorm();
			break;
		case R.id.cad_bt_save:
			clickSave();
			break;
		case R.id.cad_bt_set_privilege:
			showDialogPrivilege();
			break;
		case R.id.cad_bt_set_share:
			showDialogShare();
			break;
		default:
			break;
		}
	}

	/**
	 * getIntMoney returns null for input it cannot read. Adding rejects any existing coupon with
	 * the same money. Editing allows a match only with the bean being edited. Example: with
	 * coupons of 10 and 20, changing 10 to 20 finds the other bean and is refused, while saving 10
	 * unchanged finds itself and posts.
	 */
	private void clickSave() {
		final Integer money = MyUtils.getIntMoney(etMoney);
		if (money == null) {
			toast(R.string.t_money_null);
			return;
		}

		BeanCoupons exist = getExist(money);
		if (_coupons == null) {// add
			if (exist == null) {
				rqAddCoupons(money);
			} else toast(R.string.coupons_t_exist);

		} else {// set
			if (exist == null || _coupons == exist) {
				rqSetCoupons(money);
			} else toast(R.string.coupons_t_exist);
		}
	}

	/**
	 * Linear scan that returns the first bean with equal money, or null for an empty list or no
	 * match.
	 */
	private BeanCoupons getExist(int money) {
		List<BeanCoupons> listCoupons = _logic.getListCoupons();
		int len = listCoupons.size();
		for (int i = 0; i < len; i++) {
			if (listCoupons.get(i).getMoney() == money)
				return listCoupons.get(i);
		}
		return null;
	}

	/**
	 * The server returns the new id in "data", and 0 is used if it is absent. Here "fk" is the
	 * shop id.
	 */
	private void rqAddCoupons(final Integer money) {
		NetBbg.postBbgUi(new NetBbg.PostBbg() {

			@Override
			public void response(JSONObject jo) {
				if (NetBbg.isSuc(jo)) {
					// The bean is added to the shared list only after success, so a failed add
					// leaves the list unchanged.
					_logic.getListCoupons().add(new BeanCoupons(BbgJSONUtil.getLong(jo, "data", 0L), money.intValue()));
					setResult(RESULT_OK);
					showDialogAddSuc();
				}
			}

			@Override
			public String urlPath() {
				return "mer/addCoupons";
			}

			@Override
			public Map<String, Object> request() {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("fk", ShopBean.getIns().getId());
				map.put("money", money);
				map.put("editor", AppContext.uid);
				return map;
			}

		});
	}

	/**
	 * Unlike the add request, "fk" here carries the coupon id. The shared bean's money changes
	 * only on success.
	 */
	private void rqSetCoupons(final Integer money) {
		NetBbg.postBbgUi(new NetBbg.PostBbg() {

			@Override
			public void response(JSONObject jo) {
				if (NetBbg.isSuc(jo)) {
					_coupons.setMoney(money);
					setResult(RESULT_OK);
					showDialogSetSuc();
				}
			}

			@Override
			public String urlPath() {
				return "mer/setCoupons";
			}

			@Override
			public Map<String, Object> request() {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("fk", _coupons.getId());
				map.put("money", money);
				map.put("editor", AppContext.uid);
				return map;
			}

		});
	}

	/**
	 * Offers two norm conditions, a total threshold and goods. The check listeners are registered
	 * before the boxes are preset, so setChecked(true) on the total box also reveals its unit and
	 * field.
	 */
	private void showDialogNorm() {
		if (_coupons == null) {
			toast(R.string.coupons_t_null);
			return;
		}

		View v = LayoutInflater.from(ActCouponsDetail.this).inflate(R.layout.coupons_dialog_norm, null);
		final CheckBox cbTotal = (CheckBox) v.findViewById(R.id.cdn_cb_total);
		final CheckBox cbGoods = (CheckBox) v.findViewById(R.id.cdn_cb_goods);
		final TextView tvTotalUnit = (TextView) v.findViewById(R.id.cdn_tv_unit_total);
		final EditText etTotal = (EditText) v.findViewById(R.id.cdn_et_total);
		final ListView lvGoods = (ListView) v.findViewById(R.id.cdn_lv_goods);
		final AdapterGoodsNum adaGoodsNum = new AdapterGoodsNum(lvGoods, 1, _coupons.getId());

		cbTotal.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					tvTotalUnit.setVisibility(View.VISIBLE);
					etTotal.setVisibility(View.VISIBLE);
				} else {
					tvTotalUnit.setVisibility(View.INVISIBLE);
					etTotal.setVisibility(View.INVISIBLE);
				}
			}
		});

		cbGoods.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					lvGoods.setVisibility(View.VISIBLE);
				} else {
					lvGoods.setVisibility(View.GONE);
				}
			}
		});

		// A norm total of 0 means no total condition, so the box stays unchecked.
		if (_coupons.getNormTotal() > 0) {
			cbTotal.setChecked(true);
			etTotal.setText(MyUtils.getMoneyNum(_coupons.getNormTotal()));
		}

		if (MyUtils.and(_coupons.getNorm(), CouponsNorm.NORM_GOODS)) {
			cbGoods.setChecked(true);
			lvGoods.setVisibility(View.VISIBLE);
		}

		// The positive listener is replaced after show() because getButton returns null before
		// that. The replacement does not dismiss, so each early return keeps the dialog open for
		// correction.
		final AlertDialog mDialog = new AlertDialog.Builder(this).setTitle(R.string.coupons_norm).setView(v)
				.setNegativeButton(R.string.cancel, null).setPositiveButton(com.seldevan.common.R.string.save, null).create();
		mDialog.show();
		mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Map<String, Object> rqMap = new HashMap<String, Object>();
				int norm = 0;

				if (cbTotal.isChecked()) {
					Integer total = MyUtils.getIntMoney(etTotal);
					if (total == null) {
						toast(R.string.coupons_t_norm_total_null);
						return;
					}

					// Only a changed total is sent. Example: previous 0 and new 5000 send {1,
					// 5000}; previous 5000 and new 8000 send {2, 8000}; an unchanged 5000 sends no
					// "total" entry.
					if (_coupons.getNormTotal() != total) {
						// [0]: 1 add, 2 update; [1]: new total
						int[] rqTotal = new int[] { 
								_coupons.getNormTotal() == 0 ? 1 : 2,
								total };
						rqMap.put("total", rqTotal);
					}

					norm |= CouponsNorm.NORM_TOTAL;
				} else {
					// An unchecked box with a previous total sends {0, 0}. On success rqSetNorm
					// stores slot 1, which is 0, clearing the total.
					if (_coupons.getNormTotal() != 0)// set 0(none)
						rqMap.put("total", new int[2]);
				}

				if (cbGoods.isChecked()) {
					// A true result from packRqData stops the save and leaves the dialog open.
					if (adaGoodsNum.packRqData(rqMap))
						return;

					norm |= CouponsNorm.NORM_GOODS;
				}

				// norm is the new bitmask of NORM_TOTAL and NORM_GOODS. An empty rqMap is still
				// posted so the mask alone can change.
				rqSetNorm(mDialog, rqMap, norm, adaGoodsNum);
			}
		});

	}

	/**
	 * The request is sent with the mask before the change as normPre and the new mask as normNew.
	 * The dialog is dismissed whether or not the request succeeds.
	 */
	private void rqSetNorm(final AlertDialog mDialog, final Map<String, Object> rqMap, final int normNew, final AdapterGoodsNum adaGoodsNum) {
		NetBbg.postBbgUi(new NetBbg.PostBbg() {

			@Override
			public void response(JSONObject jo) {
				if (NetBbg.isSuc(jo)) {
					// The "total" entry exists only when the dialog put one in. Slot 1 holds the
					// new total, or 0 when it was cleared.
					int[] total = (int[]) rqMap.get("total");
					if (total != null) {
						_coupons.setNormTotal(total[1]);
					}
					
					adaGoodsNum.setSuc();
					_coupons.updateNormGoods(ActCouponsDetail.this);

					_coupons.setNorm(getResources(), normNew);

					toast(R.string.t_set_suc);
					if (_adapterNorm != null)
						_adapterNorm.notifyDataSetChanged();
				} 
				mDialog.dismiss();
			}

			@Override
			public String urlPath() {
				return "mer/setCouponsNorm";
			}

			@Override
			public Map<String, Object> request() {
				rqMap.put("id", _coupons.getId());
				rqMap.put("normPre", _coupons.getNorm());
				rqMap.put("normNew", normNew);
				rqMap.put("editor", AppContext.uid);
				return rqMap;
			}

		});
	}

	/**
	 * Privilege is a bitmask of three flags, and the boxes are preset only when the stored mask is
	 * positive.
	 */
	private void showDialogPrivilege() {
		if (_coupons == null) {
			toast(R.string.coupons_t_null);
			return;
		}

		View v = LayoutInflater.from(ActCouponsDetail.this).inflate(R.layout.coupons_dialog_privilage, null);
		final CheckBox cbDeduction = (CheckBox) v.findViewById(R.id.cdp_cb_deduction);
		final CheckBox cbCoopShop = (CheckBox) v.findViewById(R.id.cdp_cb_coop_shop);
		final CheckBox cbCash = (CheckBox) v.findViewById(R.id.cdp_cb_cash);

		int privilege = _coupons.getPrivilege();
		if (privilege > 0) {
			cbDeduction.setChecked(MyUtils.and(privilege, CouponsPrivilege.DEDUCTION));
			cbCoopShop.setChecked(MyUtils.and(privilege, CouponsPrivilege.COOP_SHOP));
			cbCash.setChecked(MyUtils.and(privilege, CouponsPrivilege.CASH));
		}

		final AlertDialog mDialog = new AlertDialog.Builder(this).setTitle(R.string.coupons_privilege).setView(v)
				.setNegativeButton(R.string.cancel, null).setPositiveButton(com.seldevan.common.R.string.save, null).create();
		mDialog.show();
		mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Map<String, Object> rqMap = new HashMap<String, Object>();
				int privilege = 0;
				if (cbDeduction.isChecked())
					privilege |= CouponsPrivilege.DEDUCTION;
				if (cbCoopShop.isChecked())
					privilege |= CouponsPrivilege.COOP_SHOP;
				if (cbCash.isChecked())
					privilege |= CouponsPrivilege.CASH;

				// An unchanged selection sends nothing and, since the dialog is not dismissed,
				// leaves it open.
				if (privilege == _coupons.getPrivilege()) {
					return;
				} else {// set
					rqSetPrivilege(mDialog, rqMap, privilege);
				}
			}

		});
	}

	/**
	 * The label is refreshed after every response, but the bean changes only on success, so a
	 * failure shows the old text again.
	 */
	private void rqSetPrivilege(final AlertDialog mDialog, final Map<String, Object> rqMap, final int privilegeNew) {
		NetBbg.postBbgUi(new NetBbg.PostBbg() {

			@Override
			public void response(JSONObject jo) {
				if (NetBbg.isSuc(jo)) {
					_coupons.setPrivilege(getResources(), privilegeNew);
					toast(R.string.t_set_suc);
				}
				mDialog.dismiss();

				tvPrivilege.setText(_coupons.getTextPrivilege());
			}

			@Override
			public String urlPath() {
				return "mer/setCouponsPrivilege";
			}

			@Override
			public Map<String, Object> request() {
				rqMap.put("id", _coupons.getId());
				rqMap.put("privilegePre", _coupons.getPrivilege());
				rqMap.put("privilegeNew", privilegeNew);
				rqMap.put("editor", AppContext.uid);

				return rqMap;
			}

		});
	}

	/**
	 * Only one share option is edited: entry 1 nested under entry 1 in the bean's SparseArray map.
	 * The request sends the same pair as rewardType 1 and shareType 1.
	 */
	private void showDialogShare() {
		if (_coupons == null) {
			toast(R.string.coupons_t_null);
			return;
		}

		View v = LayoutInflater.from(ActCouponsDetail.this).inflate(R.layout.coupons_dialog_share, null);
		final CheckBox cbRewardRadio1 = (CheckBox) v.findViewById(R.id.cds_cb_radio1);
		final View vRewardRadio1 = v.findViewById(R.id.cds_v_radio1);
		final CheckBox cbRewardRadio1ShareRelay = (CheckBox) v.findViewById(R.id.cds_cb_radio1_relay);
		final EditText etRewardRadio1ShareRelay = (EditText) v.findViewById(R.id.cds_et_radio1_share);

		cbRewardRadio1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					vRewardRadio1.setVisibility(View.VISIBLE);
				} else {
					vRewardRadio1.setVisibility(View.GONE);
				}
			}
		});

		SparseArray<SparseArray<BeanCouponsShare>> mapShare = _coupons.getMapShare();
		if (mapShare != null) {
			// A present entry under key 1 means the reward was set, so its box is pre-checked and
			// the ratio field revealed.
			SparseArray<BeanCouponsShare> mapShareReward = mapShare.get(1);
			if (mapShareReward != null) {
				cbRewardRadio1.setChecked(true);

				BeanCouponsShare shareRadio = mapShareReward.get(1);
				if (shareRadio != null) {
					cbRewardRadio1ShareRelay.setChecked(true);

					etRewardRadio1ShareRelay.setText(MyUtils.getRadioText(shareRadio.getRadio().intValue()));
				}
			}
		}

		final AlertDialog mDialog = new AlertDialog.Builder(this).setTitle(R.string.coupons_share).setView(v)
				.setNegativeButton(R.string.cancel, null).setPositiveButton(com.seldevan.common.R.string.save, null).create();
		mDialog.show();
		mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				List<Map<String, Object>> listMapShare = new ArrayList<Map<String, Object>>();
				SparseArray<SparseArray<BeanCouponsShare>> rsSharesNew = new SparseArray<SparseArray<BeanCouponsShare>>();
				
				if (cbRewardRadio1.isChecked()) {
					if (!cbRewardRadio1ShareRelay.isChecked()) {
						toast(R.string.coupons_t_no_share_type_checked);
						return;
					}

					// getRadio reports failure through sentinels. MIN_VALUE returns without a
					// toast here, and MAX_VALUE shows the empty-ratio toast. Every other value is
					// a ratio, and values above 1000 are rejected.
					int radio = MyUtils.getRadio(etRewardRadio1ShareRelay);
					switch (radio) {
					case Integer.MIN_VALUE:
						return;
					case Integer.MAX_VALUE:
						toast(R.string.t_radio_null);
						return;
					default:
						if (radio > 1000) {
							toast(R.string.t_radio_large_than_100);
							return;
						}

						Map<String, Object> rqMapShare = new HashMap<String, Object>();
						SparseArray<BeanCouponsShare> rsMapRewardType = new SparseArray<BeanCouponsShare>();
						
						// The map is added to the list before it is filled. This works because the
						// list holds the same map object.
						listMapShare.add(rqMapShare);
						
						rsMapRewardType.put(1, new BeanCouponsShare(Integer.valueOf(radio)));
						rsSharesNew.put(1, rsMapRewardType);						
						rqMapShare.put("shareType", (byte) 1);
						rqMapShare.put("rewardType", (byte) 1);
						rqMapShare.put("radio", radio);
						break;
					}
				}

				// With the reward box unchecked, an empty list and an empty SparseArray are sent,
				// and on success the bean's shares are replaced by the empty set.
				rqSetShare(mDialog, listMapShare, rsSharesNew);
			}
		});

	}

	/**
	 * Posts the share list under "shares" with the coupon id as "cpid" and the shop id as "fk".
	 * The bean is replaced only on success, and the dialog closes either way.
	 */
	private void rqSetShare(final AlertDialog mDialog, final List<Map<String, Object>> listMapShare,
			final SparseArray<SparseArray<BeanCouponsShare>> rsSharesNew) {
		NetBbg.postBbgUi(new NetBbg.PostBbg() {

			@Override
			public void response(JSONObject jo) {
				if (NetBbg.isSuc(jo)) {
					_coupons.setShare(getResources(), rsSharesNew);
					toast(R.string.t_set_suc);
				}
				mDialog.dismiss();
	
				tvShare.setText(_coupons.getTextShare());
			}

			@Override
			public String urlPath() {
				return "mer/setCouponsShare";
			}

			@Override
			public Map<String, Object> request() {
				Map<String, Object> rqMap = new HashMap<String, Object>();
				rqMap.put("cpid", _coupons.getId());
				rqMap.put("fk", ShopBean.getIns().getId());
				rqMap.put("shares", listMapShare);
				rqMap.put("editor", AppContext.uid);

				return rqMap;
			}
		});
	}

	/**
	 * "Add continue" clears the form for another add; "complete" only closes the alert, leaving
	 * the screen open; "back" finishes the activity.
	 */
	private void showDialogAddSuc() {
		new AlertDialog.Builder(this).setTitle(R.string.dialog_alert).setMessage(R.string.dbt_add_suc)
				.setNeutralButton(R.string.add_continue, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						resetForAddNext();
					}
				})
				.setPositiveButton(R.string.dbt_complete, null)
				.setNegativeButton(R.string.dbt_back, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).create().show();

	}

	/**
	 * Clears the money field, plays an alpha animation on the whole form and scrolls back to the
	 * top. _coupons is still null, so the next save is another add.
	 */
	private void resetForAddNext() {
		etMoney.setText("");

		if (mHideAnimation != null)
			mHideAnimation.cancel();// 取消上一次动画,无所谓是否是Animation.RESTART
		mHideAnimation = new AlphaAnimation(1.0f, 0.0f);
		mHideAnimation.setDuration(200);
		mHideAnimation.setFillAfter(true);
		vWhole.startAnimation(mHideAnimation);

		mHideAnimation = new AlphaAnimation(0.0f, 1.0f);
		mHideAnimation.setDuration(100);
		mHideAnimation.setFillAfter(true);
		vWhole.startAnimation(mHideAnimation);

		sv.smoothScrollTo(0, 0);
	}

	/**
	 * "Modify" just closes the alert so the same coupon can be edited again; "back" finishes the
	 * activity with the RESULT_OK already set.
	 */
	private void showDialogSetSuc() {
		new AlertDialog.Builder(this).setTitle(R.string.dialog_alert).setMessage(R.string.dbt_modify_suc)
				.setPositiveButton(R.string.modify, null)
				.setNegativeButton(R.string.dbt_back, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).create().show();
	}

}
