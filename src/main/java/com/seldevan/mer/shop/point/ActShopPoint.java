/*
 * Shows a two-tab screen for a shop's points feature: the first page loads, edits and saves the
 * shop's point rule (minimum award, maximum award, maximum pay), and the second lists point users
 * page by page. initView builds both pages and binds them to the tab bar through one pager
 * adapter. The rule form is shown only while the shop has tag 67108864. The switcher turns that
 * tag on or off, and turning it on reloads the rule and opens a send-message dialog. The rule
 * comes from the shop singleton when it already holds one, else from the get_point_rule request.
 * The user list grows through offset-based requests as the user pulls.
 */
package com.seldevan.mer.shop.point;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.widget.WdTopBar;
import com.vellerix.mer.R;
import com.vellerix.mer.adapter.AdapterPagerView;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.utils.MyProperUtil;
import com.vellerix.mer.widget.RefreshListViewOrder;
import com.vellerix.mer.widget.WdSwitcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;
import net.duohuo.dhroid.view.PullToRefreshBase;

import org.json.JSONArray;

public final class ActShopPoint extends BaseAct {
	/**
	 * Shared shop singleton; its tag decides whether the rule form is shown, and its cached point
	 * rule, if any, saves a request.
	 */
	private                                                     ShopBean                   mShop = ShopBean.getIns();

	/**
	 * Rule shown in the form, set from the shop cache or the rule request and updated in place
	 * after a save; setCardRule reads its id, so it must be set before saving.
	 */
	private                                                     BeanPoint                  _pointInfo;

	/**
	 * Once false, a pull only ends the refresh and sends no request.
	 */
	private                                                     boolean                    hasMore = true;
	private               final int                             pageSize = 20;
	/**
	 * One list instance shared by the adapter and rlvo; responses append to it, and its size is
	 * the next request's offset.
	 */
	private                                                     List<BeanPointUser>        _listPointUser;
	private                                                     AdapterPointUser           _adapterPointUser;
	private                                                     RefreshListViewOrder<BeanPointUser> rlvo;

	@InjectView(id = R.id.bat_wtb)
	private                                                     WdTopBar                   wtb;

	private                                                     WdSwitcher                 _ws;
	@InjectView(id = R.id.bat_tab)
	private                                                     TabLayout                  _tab;
	@InjectView(id = R.id.bat_vp)
	private                                                     ViewPager                  _viewPager;
	private               View[]                                _viewList;
	private                                                     AdapterPagerView mAdapterPagerView;

	private View _vRuleCont;
	private EditText _etAwardMin;
	private EditText _etAwardMax;
	private EditText _etPayMax;

	@Override
	protected void log(String s) {
		Log.i("ActShopCard", s);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base_act_tab);
		initView();
	}

	/**
	 * Order matters: both pages must exist before the adapter is built. Their titles come from the
	 * tab_point array by index, rule page first, then users.
	 */
	private void initView() {
		wtb.setText(R.string.sp_title);
		// 初始化页卡内容列表
		_viewList = new View[]{
			initViewRule(),
			initPointUser(),
		};
		// 初始化适配器
		mAdapterPagerView = new AdapterPagerView(_viewList,
				getResources().getStringArray(R.array.tab_point));
		_tab.setTabsFromPagerAdapter(mAdapterPagerView);
		_viewPager.setAdapter(mAdapterPagerView);
		_tab.setTabGravity(TabLayout.GRAVITY_FILL);
		_tab.setupWithViewPager(_viewPager);
	}

	/**
	 * isOpen only passes through to showRule, so the dialog appears only when the rule loads after
	 * the switch is turned on, not on the first screen load.
	 */
	private void initDataRule(boolean isOpen) {
		if(mShop.getPoint() != null) {
			_pointInfo = mShop.getPoint();
			showRule(isOpen);
		} else {
			rqGetPointRule(isOpen);
		}
	}

	/**
	 * The three EditTexts are assigned before initDataRule because showRule can run at once, with
	 * no request, when the shop already has a rule, and it writes into them.
	 */
	private View initViewRule() {
		View vRule = LayoutInflater.from(this).inflate(R.layout.shop_point_rule, null);

		_vRuleCont = vRule.findViewById(R.id.spr_v);
		_etAwardMin = (EditText)vRule.findViewById(R.id.spr_et_award_min);
		_etAwardMax = (EditText)vRule.findViewById(R.id.spr_et_award_max);
		_etPayMax   = (EditText)vRule.findViewById(R.id.spr_et_pay_max);

		_ws         = (WdSwitcher)vRule.findViewById(R.id.spr_ws);
		vRule.findViewById(R.id.spr_bt_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setCardRule();
			}
		});

		// 67108864: point function tag
		if(mShop.hasTag2(67108864)) {
			// With the tag already set, the rule loads quietly, without the dialog.
			initDataRule(false);
		} else {
			_vRuleCont.setVisibility(View.GONE);
		}

		_ws.setOnSwitchListener(new WdSwitcher.OnSwitchListener() {
			@Override
			public boolean hasFunctionCur() {
				return mShop.hasTag2(67108864);
			}

			@Override
			public int getFunctionType() {
				return WdSwitcher.FUNCTION_TYPE_SHOP_TAG_NORAL;
			}

			@Override
			public int getTag() {
				return 67108864;
			}

			@Override
			public void rqSuc() {
				// Runs after the switch request succeeds; isOpened re-reads the tag to tell
				// whether the function was turned on or off.
				if (isOpened()) {
					_vRuleCont.setVisibility(View.VISIBLE);
					initDataRule(true);
				} else {
					_vRuleCont.setVisibility(View.GONE);
				}
			}
		});
		return vRule;
	}

	private View initPointUser() {
		_listPointUser = new ArrayList<>();
		_adapterPointUser = new AdapterPointUser(this, _listPointUser);
		rlvo = new RefreshListViewOrder<>(this, _listPointUser,
				_adapterPointUser, 2, pageSize);

		// The first page is requested at once; the list is empty, so the offset is 0.
		rqGetPointShop();
		rlvo.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh(int i) {
				if(hasMore) {
					rqGetPointShop();
				} else {
					rlvo.onRefreshComplete();
				}
			}
		});
		return rlvo;
	}

	private boolean isOpened() {
		return mShop.hasTag2(67108864);
	}

	/**
	 * Precondition: _pointInfo is not null. The current time and Long.MAX_VALUE are passed as the
	 * dialog's last two numeric arguments.
	 */
	private void showRule(boolean isOpen) {
		BeanPoint pointInfo = this._pointInfo;
		_etAwardMax.setText(Integer.toString(pointInfo.getAwardMax()));
		_etAwardMin.setText(Integer.toString(pointInfo.getAwardMin()));
		_etPayMax.setText(Integer.toString(pointInfo.getPayMax()));

		if(isOpen) {
			Resources r = getResources();
			MyUtils.showDialogSendMsgAct(this, r.getString(R.string.sp_title),
					r.getString(R.string.sp_dm_wx_msg),
					System.currentTimeMillis(), Long.MAX_VALUE, null);
		}
	}

	/**
	 * 请求消费排行
	 */
	private void rqGetPointShop() {
		Map<String, Object> map = new HashMap<>();
		map.put("sid", mShop.getId());
		// The offset is the number of rows already loaded, so after two full pages the next
		// request asks from row 40.
		map.put("offset", _listPointUser.size());
		map.put("pageSize", pageSize);
		String url = MyProperUtil.getUrl(this, "get_point_shop");
		new DhNet(url, map).doGet(new NetTask(ActShopPoint.this) {
			@Override
			public void doInUI(Response response, Integer transfer) {
				// Every answer, an error or rows or none, ends the pull under way, if any.
				rlvo.onRefreshComplete();
				// Only an answer with ok equal to 1 appends rows; otherwise the list and hasMore
				// stay as they were.
				if (BbgJSONUtil.getInt(response.jSON(), "ok", 0) == 1) {
					JSONArray array = BbgJSONUtil.getJSONArray(response.jSON(), "data");
					List<BeanPointUser> list = _listPointUser;
					for (int i = 0; i < array.length(); i++) {
						list.add(new BeanPointUser(BbgJSONUtil.getJSONObjectAt(array, i)));
					}
					_adapterPointUser.notifyDataSetChanged();
					// A full page of 20 rows keeps hasMore true; a page of 7 rows sets it false
					// and stops further requests.
					hasMore = !(array.length() != pageSize);
				}
			}

			@Override
			public void onErray(Response response) {
				super.onErray(response);
				// A failed request also has to end the pull, or the refresh indicator keeps
				// spinning.
				rlvo.onRefreshComplete();
			}
		});
	}

	/**
	 * 请求积分规则
	 */
	private void rqGetPointRule(boolean isOpen) {
		// The fetched rule is stored only in _pointInfo; this method does not write it to mShop.
		Map<String, Object> map = new HashMap<>();
		map.put("sid", mShop.getId());
		String url = MyProperUtil.getUrl(this, "get_point_rule");
		new DhNet(url, map).doGet(new NetTask(ActShopPoint.this) {
			@Override
			public void doInUI(Response response, Integer transfer) {
				// On a failed answer the form keeps its current text.
				if (BbgJSONUtil.getInt(response.jSON(), "ok", 0) == 1) {
					_pointInfo = new BeanPoint(BbgJSONUtil.getJSONObject(response.jSON(), "data"));
					showRule(isOpen);
				}
			}
		});
	}

	/**
	 * The fields are checked in order: minimum award, maximum award, then maximum pay. An empty
	 * field or a value outside 0 to 37267 shows the same toast and returns before any request. For
	 * example, a minimum of 5 and a maximum of 40000 sends nothing.
	 */
	private void setCardRule() {
		final Editable sAwardMin = _etAwardMin.getText();
		int awardMin;
		if(sAwardMin.length() < 1) {
			toast(R.string.sp_t_award_error);
			return;
		} else {
			awardMin = Integer.valueOf(sAwardMin.toString());
			if(awardMin < 0 || awardMin > 37267) {
				toast(R.string.sp_t_award_error);
				return;
			}
		}
		final Editable sAwardMax = _etAwardMax.getText();
		int awardMax;
		if(sAwardMax.length() < 1) {
			toast(R.string.sp_t_award_error);
			return;
		} else {
			awardMax = Integer.valueOf(sAwardMax.toString());
			if(awardMax < 0 || awardMax > 37267) {
				toast(R.string.sp_t_award_error);
				return;
			}
		}
		final Editable sPayMax = _etPayMax.getText();
		int payMax;
		if(sPayMax.length() < 1) {
			toast(R.string.sp_t_award_error);
			return;
		} else {
			payMax = Integer.valueOf(sPayMax.toString());
			if(payMax < 0 || payMax > 37267) {
				toast(R.string.sp_t_award_error);
				return;
			}
		}

		// Final copies let the callback write the sent values into _pointInfo after success.
		final int finalAwardMin = awardMin;
		final int finalAwardMax = awardMax;
		final int finalPayMax = payMax;
		Map<String, Object> map = new HashMap<>();
		map.put("id", _pointInfo.getId());
		map.put("sid", mShop.getId());
		map.put("awardMin", awardMin);
		map.put("awardMax", awardMax);
		map.put("payMax", payMax);

		String url = MyProperUtil.getUrl(this, "set_point_rule");
		// Unlike the two GET requests, the POST body is first packed by MyUtils.packPostData.
		DhNet net = new DhNet(url, MyUtils.packPostData(map));
		net.doPost(new NetTask(ActShopPoint.this) {
			@Override
			public void doInUI(Response response, Integer transfer) {
				if (BbgJSONUtil.getInt(response.jSON(), "ok", 0) == 1) {
					toast(R.string.sp_t_set_suc);
					// The id the server returns replaces the local one, so the next save sends it.
					_pointInfo.setId(BbgJSONUtil.getLong(response.jSON(), "data"));
					_pointInfo.setAwardMin(finalAwardMin);
					_pointInfo.setAwardMax(finalAwardMax);
					_pointInfo.setPayMax(finalPayMax);
				}
			}
		});
	}

}
