/*
 * Builds the merchant "me" tab: a Fragment that inflates main_tab_03, injects its views, and then
 * shows or hides its many entry buttons according to the shop's type, mode and flags read from
 * ShopBean. On each resume it loads the shop's base info from shop/getBaseInfo if that has not
 * been loaded yet, then draws the avatar, the open/rest state and the name. Every tap on an
 * injected view goes to onClickCallBack. That method checks isCap or hasPerm before starting the
 * matching activity, and shows a toast when the check fails. The open/rest radio buttons lead
 * through confirm dialogs to rqSetStatus, which posts to shop/setStatus and updates ShopBean only
 * on success.
 */
package com.vellerix.mer.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.certificate.ActCertificateNew;
import com.seldevan.common.account.ActSwitchAccount;
import com.seldevan.common.activity.ActUs;
import com.seldevan.common.activity.AppManager;
import com.seldevan.common.level.ActLevel;
import com.seldevan.common.myinfo.ActSetAccount;
import com.seldevan.common.myinfo.ActSetMyTel;
import com.seldevan.common.myinfo.ActSetMyname;
import com.seldevan.common.myinfo.ActSetPasswd;
import com.seldevan.common.pic.AsynImageLoader;
import com.seldevan.common.util.BbgConfigCommon;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.NetBbg;
import com.seldevan.common.util.PermissionsBbg;
import com.seldevan.common.widget.WdTopBar;
import com.seldevan.cons.ShopMode;
import com.seldevan.cons.ShopStatus;
import com.seldevan.cons.ShopType;
import com.seldevan.contract.ActContract;
import com.seldevan.ct.sample.ActSample;
import com.seldevan.feedback.ActFeedbackList;
import com.seldevan.mer.hr.ActHr;
import com.seldevan.mer.hr.ShopPerm;
import com.seldevan.mer.payCode.ActPayCodeManage;
import com.seldevan.mer.promo.coupons.ActCoupons;
import com.seldevan.mer.shop.act.ActShopAct;
import com.seldevan.mer.shop.act.group.ActWxGroup;
import com.seldevan.mer.shop.card.ActShopCard;
import com.seldevan.mer.shop.cour.ActCour;
import com.seldevan.mer.shop.fund.ActFund;
import com.seldevan.mer.shop.notice.ActNotice;
import com.seldevan.mer.shop.orgBuy.ActOrgBuy;
import com.seldevan.mer.shop.point.ActShopPoint;
import com.seldevan.mer.shop.stall.ActShopStall;
import com.seldevan.mer.shop.time.ActShopTime;
import com.seldevan.mer.shop.vip.ActVip;
import com.seldevan.mer.shop.zone.ActShopZone;
import com.seldevan.mer.team.ActShopTeam;
import com.seldevan.store.ActStore;
import com.seldevan.supply.buy.LogicSupply;
import com.seldevan.supply.stock.ActStockMain;
import com.vellerix.mer.R;
import com.vellerix.mer.activity.ActFirstPage;
import com.vellerix.mer.activity.ActShopBaseInfo;
import com.vellerix.mer.activity.ActShopPic;
import com.vellerix.mer.activity.ActShopTag;
import com.vellerix.mer.activity.ActShopWechat;
import com.vellerix.mer.activity.ChangeRingActivity;
import com.vellerix.mer.app.AppContext;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.device.printer.ActPrinter;
import com.vellerix.mer.finance.ActFinanceNew;

import java.util.HashMap;
import java.util.Map;

import net.duohuo.dhroid.ioc.InjectUtil;
import net.duohuo.dhroid.ioc.annotation.InjectView;

import org.json.JSONObject;

/**
 * 商家-我(tab03)<br>
 * 
 */
public final class MainTab03 extends Fragment implements ShopStatus, ShopMode {
	/**
	 * Request codes passed to startActivityForResult, so that onActivityResult can tell a
	 * base-info edit from a picture edit.
	 */
	private static final int RQ_BASE_INFO = 1;
	private static final int RQ_PIC = 2;

	/**
	 * Captured in onCreateView and used by the click handlers, dialogs and toasts that run later.
	 */
	private Context mContext;

	@InjectView(id = R.id.mt3_wtb)
	private WdTopBar wtb;
	@InjectView(id = R.id.id_03_base_info, click = "onClickCallBack")
	private TextView tvBaseInfo;
	@InjectView(id = R.id.id_03_avatar, click = "onClickCallBack")
	private ImageView ivAvatar;
	@InjectView(id = R.id.mt3_rb_open, click = "onClickCallBack")
	private RadioButton rbOpen;
	@InjectView(id = R.id.mt3_rb_rest, click = "onClickCallBack")
	private RadioButton rbRest;
	@InjectView(id = R.id.mt3_bt_purchase, click = "onClickCallBack")
	private Button btPurchase;
	@InjectView(id = R.id.mt3_bt_shelves, click = "onClickCallBack")
	private Button btShelves;
	@InjectView(id = R.id.mt3_bt_stock, click = "onClickCallBack")
	private Button btStock;
	@InjectView(id = R.id.mt3_bt_contract, click = "onClickCallBack")
	private Button btContract;
	@InjectView(id = R.id.mt3_bt_feedback, click = "onClickCallBack")
	private Button btFeedback;
	@InjectView(id = R.id.mt3_bt_sample, click = "onClickCallBack")
	private Button btSample;
	@InjectView(id = R.id.mt3_bt_org_buy, click = "onClickCallBack")
	private Button btOrgBuy;
	@InjectView(id = R.id.mt3_bt_fund, click = "onClickCallBack")
	private Button btFund;
	@InjectView(id = R.id.id_03_bill_bt, click = "onClickCallBack")
	private Button btBill;
	@InjectView(id = R.id.mt3_bt_dpm, click = "onClickCallBack")
	private Button btDpm;
	@InjectView(id = R.id.mt3_bt_vip, click = "onClickCallBack")
	private Button btVip;
	@InjectView(id = R.id.mt3_bt_card, click = "onClickCallBack")
	private Button btCard;
	@InjectView(id = R.id.mt3_bt_point, click = "onClickCallBack")
	private Button btPoint;
	@InjectView(id = R.id.mt3_bt_coupons, click = "onClickCallBack")
	private Button btCoupons;
	@InjectView(id = R.id.id_03_notice, click = "onClickCallBack")
	private Button btNotice;
	@InjectView(id = R.id.id_03_time, click = "onClickCallBack")
	private Button btTime;
	@InjectView(id = R.id.id_03_stall, click = "onClickCallBack")
	private Button btStall;
	@InjectView(id = R.id.id_03_courier, click = "onClickCallBack")
	private Button btCourier;
	@InjectView(id = R.id.id_03_scope, click = "onClickCallBack")
	private Button btScope;
	@InjectView(id = R.id.id_03_act, click = "onClickCallBack")
	private Button btAct;
	@InjectView(id = R.id.mt3_bt_wx_marketing, click = "onClickCallBack")
	private Button btWxMarketing;
	@InjectView(id = R.id.asa_bt_wechat, click = "onClickCallBack")
	private Button btWechat;
	@InjectView(id = R.id.mt3_bt_group, click = "onClickCallBack")
	private Button btWxGroup;
	@InjectView(id = R.id.mt3_bt_pay_code_manage, click = "onClickCallBack")
	private Button btPayCodeManage;
	@InjectView(id = R.id.mt3_bt_change_ring, click = "onClickCallBack")
	private Button btChangeRing;
	@InjectView(id = R.id.mt3_bt_printer, click = "onClickCallBack")
	private Button btPrinter;
	@InjectView(id = R.id.mt3_bt_about_us, click = "onClickCallBack")
	private Button btAboutUs;
	@InjectView(id = R.id.mt3_bt_certificate, click = "onClickCallBack")
	private Button btCertificate;
	@InjectView(id = R.id.asa_bt_tag, click = "onClickCallBack")
	private Button btTag;
	@InjectView(id = R.id.asa_bt_hr, click = "onClickCallBack")
	private Button btHr;


	/**
	 * Every view decision and permission check in this class reads this bean, and rqSetStatus and
	 * onResume write back into it.
	 */
	private ShopBean mShop = ShopBean.getIns();
	private AsynImageLoader imageLoader = AsynImageLoader.getIns();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Stored before inflating, because the click handlers use mContext rather than calling
		// getContext each time.
		mContext = getContext();
		return inflater.inflate(R.layout.main_tab_03, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Injection must come before the type switch below, since every branch touches injected
		// views; doing it here works because the view from onCreateView already exists.
		InjectUtil.inject(this);

		// Picks one layout variant by shop type. Types not listed fall to the default branch,
		// which looks at the team, stall and mode flags and at the current status.
		switch (mShop.getType()) {
		case ShopType.TYPE_WATER:
			showAsWater();
			break;
		case ShopType.TYPE_WHOLESALER:
		case ShopType.TYPE_CENTRAL_KITCHEN_CHAIN:
		case ShopType.TYPE_FACTORY:
		case ShopType.TYPE_WORKSHOP:
			showAsWholesale();
			break;
		case ShopType.TYPE_STORE_MAIN:
		case ShopType.TYPE_STORE_LOW:
		case ShopType.TYPE_INNER_MAKER:
			showAsWholesaleInner();
			break;
		case ShopType.TYPE_BGYPSL:
			showAsBsypsl();
			break;
		default:
			// The team case runs before the stall check, so a shop that is both team and stall
			// ends with btScope hidden again by showAsStall.
			if (mShop.isTeam()) {
				btScope.setText(R.string.shop_team_title);
				btScope.setVisibility(View.VISIBLE);
			}
			if (mShop.isStall()) {
				showAsStall();
			} else if (mShop.getMode() == ShopMode.MODE_STORE) {
				btStall.setVisibility(View.VISIBLE);
			}
			if (!AppContext.utils.isNormal()) {
				btWechat.setVisibility(View.GONE);
			}
			// hideCour sets btCourier explicitly to visible or gone, so its result overrides
			// whatever the default layout had.
			hideCour();
			// A status above 1 is shown as rest: the rest radio is pre-checked and, if the user
			// has PERM_STATUS, a prompt offers to reopen.
			if (mShop.getStatus() > 1) {
				rbRest.setChecked(true);
				showDialogRest();
			}
			break;
		}
		
		// The top bar is wired after the type layout: its right text opens the account dialog and
		// its left text opens account switching.
		wtb.setTextRight(R.string.account, new View.OnClickListener() {
			@Override
			public void onClick(android.view.View v) {
				clickAccount();
			}
		});
		wtb.setTextLeft(R.string.setting_switch, new View.OnClickListener() {
			@Override
			public void onClick(android.view.View v) {
				startActivity(new Intent(getContext(), ActSwitchAccount.class));
			}
		});
	}
	
	/** 点击账户列表 */
	private void clickAccount() {
		// The account dialog needs the user's own name. When the name is already cached the dialog
		// opens at once; otherwise user/getInfoBase is fetched for the uid first.
		final ShopBean shop = ShopBean.getIns();
		if (shop.getMyName() != null) {
			showDialogAccount(shop);
		} else {
			NetBbg.getBbgUi(new StringBuilder("user/getInfoBase").append("?uid=").append(shop.getUid()),
					true, new Handler() {
						@Override
						public void handleMessage(Message msg) {
							// The data object of the reply is stored into the bean before the
							// dialog is built, so the name and phone rows read the fresh values.
							shop.setMyInfo(BbgJSONUtil.getJSONObject((JSONObject) msg.obj, "data"));
							showDialogAccount(shop);
						}
					});
		}
	}
	/** 展示账号列表 */
	private void showDialogAccount(ShopBean shop) {
		Resources res = getResources();
		String colon = res.getString(R.string.colon);
		// The item order fixes the indexes handled in the switch below (0 name, 1 account, 2
		// phone, 3 password, 4 first page, 5 logout); reordering one means reordering the other.
		CharSequence[] items = new CharSequence[]{
				new StringBuilder(res.getString(R.string.name)).append(colon).append(shop.getMyName()),
				new StringBuilder(res.getString(R.string.account)).append(colon).append(BbgConfigCommon.getIns().getAccount()),
				new StringBuilder(res.getString(R.string.tel)).append(colon).append(shop.getMyTel()),
				res.getString(R.string.title_set_passwd),
				res.getString(R.string.first_page_title),
				res.getString(R.string.setting_logout)
		};
		new AlertDialog.Builder(getContext()).setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					startActivity(new Intent(getContext(), ActSetMyname.class));
					break;
				case 1:
					startActivity(new Intent(getContext(), ActSetAccount.class));
					break;
				case 2:
					startActivity(new Intent(getContext(), ActSetMyTel.class));
					break;
				case 3:
					startActivity(new Intent(getContext(), ActSetPasswd.class));
					break;
				case 4:
					startActivity(new Intent(getContext(), ActFirstPage.class));
					break;
				case 5:
					// Logout clears the login through BbgConfigCommon, closes all activities
					// tracked by AppManager, and then opens the login activity that
					// BbgConfigCommon names.
					BbgConfigCommon.getIns().loginOut(getActivity());
					Toast.makeText(getContext(), R.string.setting_t_logout, Toast.LENGTH_SHORT).show();
					AppManager.getAppManager().finishAllActivity();
					startActivity(new Intent(getContext(), BbgConfigCommon.getIns().getActLogin()));
					break;
				default:
					break;
				}
			}
		}).create().show();
	}

	/** 商家展示-摊贩 */
	private void showAsStall() {
		// Stall layout: hides the avatar and most marketing, finance and feedback entries.
		// showAsWater also calls it when the mode is 4.
		ivAvatar.setVisibility(View.GONE);
		btAct.setVisibility(View.GONE);
		btCard.setVisibility(View.GONE);
		btPoint.setVisibility(View.GONE);
		btNotice.setVisibility(View.GONE);
		btScope.setVisibility(View.GONE);
		btOrgBuy.setVisibility(View.GONE);
		btWechat.setVisibility(View.GONE);
		btScope.setVisibility(View.GONE);
		btWxGroup.setVisibility(View.GONE);
		btWxMarketing.setVisibility(View.GONE);
		btFund.setVisibility(View.GONE);
		btVip.setVisibility(View.GONE);
		btCoupons.setVisibility(View.GONE);
		btFeedback.setVisibility(View.GONE);
	}

	/** 商家展示-bsypsl类型 */
	private void showAsBsypsl() {
		// Layout for the TYPE_BGYPSL type: hides promotion and courier entries but forces the fund
		// entry visible, and hides WeChat only when utils.isNormal() is false.
		btAct.setVisibility(View.GONE);
		btCard.setVisibility(View.GONE);
		btPoint.setVisibility(View.GONE);
		btNotice.setVisibility(View.GONE);
		btScope.setVisibility(View.GONE);
		btWxGroup.setVisibility(View.GONE);
		btWxMarketing.setVisibility(View.GONE);
		btCourier.setVisibility(View.GONE);
		btVip.setVisibility(View.GONE);
		btCoupons.setVisibility(View.GONE);
		btSample.setVisibility(View.GONE);
		if (!AppContext.utils.isNormal()) {
			btWechat.setVisibility(View.GONE);
		}
		btFund.setVisibility(View.VISIBLE);
	}

	/** 商家展示-批发类型 */
	private void showAsWholesale() {
		// Layout for wholesaler, central kitchen, factory and workshop types: shows the dealer and
		// tag entries and hides retail-facing ones such as VIP, courier and samples.
		btWxMarketing.setVisibility(View.GONE);
		btCourier.setVisibility(View.GONE);
		btDpm.setVisibility(View.VISIBLE);
		btVip.setVisibility(View.GONE);
		btSample.setVisibility(View.GONE);
		if (!AppContext.utils.isNormal()) {
			btWechat.setVisibility(View.GONE);
		}
		btTag.setVisibility(View.VISIBLE);
	}

	/** 商家展示-内部批发类型 */
	private void showAsWholesaleInner() {
		// Layout for the main store, low store and inner maker types: like showAsWholesale but it
		// also hides the points entry and does not touch btWechat.
		btWxMarketing.setVisibility(View.GONE);
		btCourier.setVisibility(View.GONE);
		btDpm.setVisibility(View.VISIBLE);
		btVip.setVisibility(View.GONE);
		btSample.setVisibility(View.GONE);
		btPoint.setVisibility(View.GONE);
		btTag.setVisibility(View.VISIBLE);
	}

	/** 商家展示-水 */
	private void showAsWater() {
		btOrgBuy.setVisibility(View.GONE);
		btCard.setVisibility(View.GONE);
		btWxMarketing.setVisibility(View.GONE);
		btCourier.setVisibility(View.GONE);
		btSample.setVisibility(View.GONE);

		// Mode 3 turns the dealer button on and relabels it with R.string.dealer; mode 4 falls
		// back to the stall layout; other modes keep the water defaults set above.
		switch (mShop.getMode()) {
		case 3:
			btDpm.setVisibility(View.VISIBLE);
			btDpm.setText(R.string.dealer);
			break;
		case 4:
			showAsStall();
			break;
		default:
			break;
		}
		if (!AppContext.utils.isNormal()) {
			btWechat.setVisibility(View.GONE);
		}
	}

	/** 休市提醒对话框 */
	private void showDialogRest() {
		// Only users with PERM_STATUS see the reopen prompt. Its negative button has no listener
		// and just closes, which leaves the shop at rest.
		if (mShop.hasPerm(ShopPerm.PERM_STATUS)) {
			new AlertDialog.Builder(getContext()).setTitle(R.string.dialog_alert)
					.setMessage(R.string.dm_rest).setNegativeButton(R.string.dbt_rest, null)
					.setPositiveButton(R.string.dbt_normal, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Status 1 is the value sent for opening; the rest path in
							// showDialogStatus sends 2.
							rqSetStatus(1, null);
						}
					}).create().show();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Base info is fetched only once; when it is already present, drawView runs at once from
		// the cached bean values.
		if (mShop.isBaseInfoUninited()) {
			NetBbg.getBbgUi(new NetBbg.GetBbg() {
				@Override
				public void response(JSONObject jo) {
					// On a failed reply the bean stays uninited and drawView is skipped, so the
					// next onResume tries the request again.
					if (NetBbg.isSuc(jo)) {
						mShop.setBaseInfo(BbgJSONUtil.getJSONObject(jo, "data"));
						drawView();
					}
				}

				@Override
				public StringBuilder urlPathAndData() {
					return new StringBuilder("shop/getBaseInfo")
							.append("?sid=").append(mShop.getId());
				}
			});
		} else {
			drawView();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK, such as a back press, leave the view as it is.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case RQ_BASE_INFO:
				showBaseInfo();
				break;
			case RQ_PIC:
				// Reloads the avatar from the picture now stored in the bean, after ActShopPic
				// returned OK.
				imageLoader.showImgSmallShop(ivAvatar, mShop.getPic());
				break;
			default:
				break;
			}
		}
	}

	private void hideCour() {
		// The courier entry is hidden for stall mode or team shops and shown for all others,
		// whatever the layout set before.
		if (mShop.getMode() == ShopMode.MODE_STALL || mShop.isTeam()) {
			btCourier.setVisibility(View.GONE);
		} else {
			btCourier.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Gates fall into two kinds. isCap failures show t_perm_cap, and hasPerm failures show
	 * t_no_perm. Ids not listed in the switch are ignored.
	 */
	public void onClickCallBack(View view) {
		switch (view.getId()) {
		case R.id.id_03_avatar:
			if (mShop.isCap()) {
				startActivityForResult(new Intent(mContext, ActShopPic.class), RQ_PIC);
			} else {
				showToastPermCap();
			}
			break;
		case R.id.id_03_base_info:
			if (mShop.isCap()) {
				startActivityForResult(new Intent(mContext, ActShopBaseInfo.class), RQ_BASE_INFO);
			} else {
				showToastPermCap();
			}
			break;
		case R.id.mt3_rb_open:// 点击开
			// Tapping the radio that is already checked (status already normal) does nothing.
			// Without PERM_STATUS the rest radio is checked again, so the visible state matches
			// the unchanged status.
			if (mShop.getStatus() != ShopStatus.STATUS_NORMAL) {
				if (mShop.hasPerm(ShopPerm.PERM_STATUS)) {
					showDialogStatus(true);
				} else {
					rbRest.setChecked(true);// 设置选中休,使不发生点击事件
					showToastNoPerm();
				}
			}
			break;
		case R.id.mt3_rb_rest:// 点击休
			// This mirrors the open case: nothing happens when the shop is already at rest, and
			// without permission the open radio is re-checked.
			if (mShop.getStatus() != ShopStatus.STATUS_REST) {
				if (mShop.hasPerm(ShopPerm.PERM_STATUS)) {
					showDialogStatus(false);
				} else {
					rbOpen.setChecked(true);// 设置选中开,使不发生点击事件
					showToastNoPerm();
				}
			}
			break;
		case R.id.mt3_bt_purchase:// 采购
			LogicSupply.startPurchase(mContext);
			break;
		case R.id.mt3_bt_contract:// 合同
			// Either the view or the manage contract permission is enough to enter.
			if (mShop.hasPerm(ShopPerm.PERM_CONTRACT_VIEW) || mShop.hasPerm(ShopPerm.PERM_CONTRACT_MANAGE)) {
				startActivity(new Intent(mContext, ActContract.class));
			} else {
				showToastNoPerm();
			}
			break;
		case R.id.mt3_bt_stock:// 库存
			startActivity(new Intent(mContext, ActStockMain.class));
			break;
		case R.id.mt3_bt_shelves:// 上架
			startActivity(new Intent(mContext, ActStore.class));
			break;
		case R.id.mt3_bt_feedback:// 商品反馈
			startActivity(new Intent(mContext, ActFeedbackList.class));
			break;
		case R.id.mt3_bt_sample:// 送样
			startActivity(new Intent(mContext, ActSample.class));
			break;
		case R.id.id_03_bill_bt:// 账单
			// The bill, organiser purchase and fund entries all share the PERM_FINANCE check.
			if (mShop.hasPerm(ShopPerm.PERM_FINANCE)) {
				startActivity(new Intent(mContext, ActFinanceNew.class));
			} else {
				showToastNoPerm();
			}
			break;
		case R.id.mt3_bt_org_buy:// 团长采购单
			if (mShop.hasPerm(ShopPerm.PERM_FINANCE)) {
				startActivity(new Intent(mContext, ActOrgBuy.class));
			} else {
				showToastNoPerm();
			}
			break;
		case R.id.mt3_bt_fund:// 商家账户
			if (mShop.hasPerm(ShopPerm.PERM_FINANCE)) {
				startActivity(new Intent(mContext, ActFund.class));
			} else {
				showToastNoPerm();
			}
			break;
		case R.id.mt3_bt_dpm:// 经销商管理
			startActivity(new Intent(mContext, ActLevel.class));
			break;
		case R.id.mt3_bt_vip:// 会员管理
			// The VIP, card, points, coupons, notice, activity and WeChat entries all require
			// PERM_DIS.
			if (mShop.hasPerm(ShopPerm.PERM_DIS)) {
				startActivity(new Intent(mContext, ActVip.class));
			} else {
				showToastNoPerm();
			}
			break;
		case R.id.mt3_bt_card:// 储值卡
			if (mShop.hasPerm(ShopPerm.PERM_DIS)) {
				startActivity(new Intent(mContext, ActShopCard.class));
			} else {
				showToastNoPerm();
			}
			break;
		case R.id.mt3_bt_point:// 积分商城
			if (mShop.hasPerm(ShopPerm.PERM_DIS)) {
				startActivity(new Intent(mContext, ActShopPoint.class));
			} else {
				showToastNoPerm();
			}
			break;
		case R.id.mt3_bt_coupons:// 代金券
			if (mShop.hasPerm(ShopPerm.PERM_DIS)) {
				startActivity(new Intent(mContext, ActCoupons.class));
			} else {
				showToastNoPerm();
			}
			break;
		case R.id.id_03_notice:// 公告
			if (mShop.hasPerm(ShopPerm.PERM_DIS)) {
				startActivity(new Intent(mContext, ActNotice.class));
			} else {
				showToastNoPerm();
			}
			break;
		case R.id.id_03_time:// 营业时间
			if (mShop.isCap()) {
				startActivity(new Intent(mContext, ActShopTime.class));
			} else {
				showToastPermCap();
			}
			break;
		case R.id.id_03_stall:// 档口设置
			if (mShop.isCap()) {
				startActivity(new Intent(mContext, ActShopStall.class));
			} else {
				showToastPermCap();
			}
			break;
		case R.id.id_03_act:// 活动设置
			if (mShop.hasPerm(ShopPerm.PERM_DIS)) {
				startActivity(new Intent(mContext, ActShopAct.class));
			} else {
				showToastNoPerm();
			}
			break;
		case R.id.mt3_bt_wx_marketing:// 微信营销
			if (mShop.hasPerm(ShopPerm.PERM_DIS)) {
				startActivity(new Intent(mContext, ActWxGroup.class));
			} else {
				showToastNoPerm();
			}
			break;
		case R.id.mt3_bt_group:// 微信群
			if (mShop.hasPerm(ShopPerm.PERM_DIS)) {
				startActivity(new Intent(mContext, ActWxGroup.class));
			} else {
				showToastNoPerm();
			}
			break;
		case R.id.id_03_courier:// 配送设置
			if (mShop.isCap()) {
				startActivity(new Intent(mContext, ActCour.class));
			} else {
				showToastPermCap();
			}
			break;
		case R.id.id_03_scope:// 配送范围
			// For a team shop the entry opens ActShopTeam; otherwise it opens ActShopZone with
			// extra "tag" set to 0.
			if (mShop.hasPerm(ShopPerm.PERM_ADDR)) {
				Intent intent;
				if (mShop.isTeam()) {
					intent = new Intent(mContext, ActShopTeam.class);
				} else {
					intent = new Intent(mContext, ActShopZone.class);
					intent.putExtra("tag", 0);
				}
				startActivity(intent);
			} else {
				showToastNoPerm();
			}
			break;
		case R.id.asa_bt_hr:
			// HR opens for cap users or when getJob() returns 1; anyone else gets the cap toast.
			if (mShop.isCap() || mShop.getJob() == 1) {
				startActivity(new Intent(mContext, ActHr.class));
				break;
			}
			showToastPermCap();
			break;
		case R.id.mt3_bt_certificate://认证
			startActivity(new Intent(mContext, ActCertificateNew.class));
			break;
		case R.id.mt3_bt_pay_code_manage:
			startActivity(new Intent(mContext, ActPayCodeManage.class));
			break;
		case R.id.asa_bt_wechat:// 编辑微信号
			if (mShop.isCap()) {
				startActivity(new Intent(mContext, ActShopWechat.class));
			} else {
				showToastPermCap();
			}
			break;
		case R.id.mt3_bt_change_ring:
			startActivity(new Intent(getContext(), ChangeRingActivity.class));
			break;
		case R.id.mt3_bt_printer:
			startActivity(new Intent(getContext(), ActPrinter.class));
			break;
		case R.id.asa_bt_tag:// 标签
			if (mShop.isCap()) {
				startActivity(new Intent(mContext, ActShopTag.class));
			} else {
				showToastPermCap();
			}
			break;
		case R.id.mt3_bt_about_us:
			startActivity(new Intent(getContext(), ActUs.class));
			break;

		}
	}

	private void showToastPermCap() {
		Toast.makeText(mContext, R.string.t_perm_cap, Toast.LENGTH_SHORT).show();
	}

	private void showToastNoPerm() {
		Toast.makeText(mContext, R.string.t_no_perm, Toast.LENGTH_SHORT).show();
	}

	/** 根据数据绘制界面 */
	private void drawView() {
		final String pic = mShop.getPic();
		// A shop with no picture keeps whatever the avatar view already shows.
		if (pic != null) {
			// The avatar loads at once if storage read permission is already held. Otherwise a
			// watcher is registered: it loads the same pic once the permission is granted, and
			// supplies t_perm_storage_shop as the message when it is refused.
			if (PermissionsBbg.hasPerm(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
				imageLoader.showImgSmallShop(ivAvatar, pic);
			} else {// 权限管理
				PermissionsBbg.addWatcherPermission(Manifest.permission.READ_EXTERNAL_STORAGE, new PermissionsBbg.WatcherPermission() {
					@Override
					public int refused() {
						return R.string.t_perm_storage_shop;
					}

					@Override
					public void granted() {
						imageLoader.showImgSmallShop(ivAvatar, pic);
					}
				});
			}
		}
		// Only the rest radio is set here; when it becomes unchecked, the other radio in the group
		// is left to the layout's grouping.
		rbRest.setChecked(mShop.getStatus() == ShopStatus.STATUS_REST);// 休市
		showBaseInfo();
	}

	/** 设置基本信息文本 */
	private void showBaseInfo() {
		// Builds "label + colon + name". For example, with label "Shop", colon ":" and name "Tea",
		// sbTmp goes from ":" to "Shop:" and then to "Shop:Tea".
		String colon = getResources().getString(R.string.colon);
		StringBuilder sbTmp = new StringBuilder(colon);
		sbTmp.replace(0, sbTmp.length(), colon).insert(0,
				getResources().getString(R.string.main_tab03_base_info)).append(mShop.getName());
		tvBaseInfo.setText(sbTmp);
	}

	/** 展示经营状态切换对话框 */
	private void showDialogStatus(final boolean isOpen) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
		final EditText et;

		if (isOpen) {// 对应go开
			dialog.setTitle(R.string.dialog_alert).setMessage(R.string.mt3_dm_open)
					.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							rqSetStatus(1, null);
						}
					});
		} else {// 对应go休
			// Each call builds a new EditText, so when the dialog is reopened after empty input
			// the field starts blank again.
			et = new EditText(mContext);
			et.setHint(R.string.mt3_d_rest_ethint);
			et.setSelectAllOnFocus(true);
			dialog.setTitle(R.string.mt3_dt_rest).setView(et)
					.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String alertRest = et.getText().toString().trim();
							// Input that is empty after trimming is rejected with a toast, and the
							// same dialog is shown again rather than sending the request.
							if (alertRest.length() == 0) {
								Toast.makeText(mContext, R.string.mt3_t_rest_null, Toast.LENGTH_SHORT).show();
								showDialogStatus(isOpen);
							} else {
								rqSetStatus(2, "".equals(alertRest) ? null : alertRest);
							}
						}
					});
		}
		dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancel undoes the radio change the tap caused. For example, tapping open (isOpen
				// true) and cancelling leaves rbOpen unchecked and rbRest checked.
				rbOpen.setChecked(!isOpen);// 切换
				rbRest.setChecked(isOpen);// 切换
			}
		}).create().show();
	}

	/**
	 * 请求网络获取设置营业与否的状态
	 * 
	 * @param status
	 *            要设置的经营状态
	 * @param alertRest
	 *            休市原因
	 */
	private void rqSetStatus(final int status, final String alertRest) {
		// Sends the shop id, the type as "st", the new status, the rest reason as "alert" (null
		// when opening) and the editor wid. When isSuc fails, neither the bean nor the radios are
		// changed.
		NetBbg.postBbgUi(new NetBbg.PostBbg() {
			@Override
			public void response(JSONObject jo) {
				if (NetBbg.isSuc(jo)) {
					mShop.setStatus(status);
					// Status 2 keeps the rest reason in the bean. Any other status re-checks open
					// and then offers to send the opening message through MyUtils.
					if (status == 2) {
						mShop.setAlertRest(alertRest);
					} else {// 营业
						rbOpen.setChecked(true);// 切换
						MyUtils.showDialogSendMsgOpen(mContext, null);// 营业后发送开业消息
					}
				}
			}

			@Override
			public String urlPath() {
				return "shop/setStatus";
			}

			@Override
			public Map<String, Object> request() {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("id", mShop.getId());
				map.put("st", mShop.getType());
				map.put("status", status);
				map.put("alert", alertRest);
				map.put("editor", mShop.getWid());
				return map;
			}
		});
	}


}
