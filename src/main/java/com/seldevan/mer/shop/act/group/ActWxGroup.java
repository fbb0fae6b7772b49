/*
 * Hosts a two-tab pager with the ViewWages settings panel first and a list of groups second. The
 * group list comes from the ShopBean returned by getIns() when it already holds one. Otherwise
 * getViewGroup returns an empty ListViewBBG at once, and rqGetListGroup fills it when the
 * get_wx_group_list response arrives, after caching the parsed list on ShopBean. The parse fills
 * in placeholder group and user names, so every parsed group has both a name and a user name to
 * show.
 */
package com.seldevan.mer.shop.act.group;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.widget.WdTopBar;
import com.vellerix.mer.R;
import com.vellerix.mer.adapter.AdapterPagerView;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.utils.MyProperUtil;
import com.vellerix.mer.widget.ListViewBBG;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ActWxGroup extends BaseAct{
	@InjectView(id = R.id.bat_wtb) private WdTopBar wtb;
	@InjectView(id = R.id.bat_tab) private TabLayout _tab;
	@InjectView(id = R.id.bat_vp) private ViewPager _viewPager;
	private AdapterPagerView mAdapterPagerView;
	private View[] _viewList;
	private ShopBean mShop = ShopBean.getIns();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base_act_tab);
		initView();
	}

	private void initView() {
		wtb.setText(R.string.wx_marketing_title);
		initTabLayout();
	}
	
	@SuppressLint("InflateParams")
	private void initTabLayout() {
		// The views are given in tab order, wages first and groups second, alongside the
		// tab_wx_group titles.
		_viewList = new View[]{new ViewWages(this),getViewGroup()};
		mAdapterPagerView = new AdapterPagerView(_viewList, getResources().getStringArray(R.array.tab_wx_group));
		_tab.setTabsFromPagerAdapter(mAdapterPagerView);
		_viewPager.setAdapter(mAdapterPagerView);
		_tab.setTabGravity(TabLayout.GRAVITY_FILL);
		_tab.setupWithViewPager(_viewPager);
	}

	private View getViewGroup() {
		ListViewBBG lv = new ListViewBBG(this);
		List<BeanWxGroup> listGroup = mShop.getListWxGroup();
		// A null list means nothing has been loaded yet; an empty cached list is shown as is and
		// sends no request.
		if(listGroup == null) {
			rqGetListGroup(lv);
		} else {
			showWxGroup(lv);
		}
		return lv;
	}
	
	private void showWxGroup(ListViewBBG lv) {
		lv.setAdapter(new AdapterGroup(ActWxGroup.this, mShop.getListWxGroup()));
	}
	
	private void rqGetListGroup(final ListViewBBG lv) {
		Map<String, Object> map = new HashMap<>();
		map.put("oid", mShop.getId());
		String url = MyProperUtil.getUrl(this, "get_wx_group_list");
		new DhNet(url, map).doGet(new NetTask(this) {
			
			@Override
			public void doInUI(Response response, Integer transfer) {
				JSONObject rs = BbgJSONUtil.getJSONObject(response.jSON(), "data");
				JSONArray arrayGroup = BbgJSONUtil.getJSONArray(rs, "group");
				JSONObject joUser = BbgJSONUtil.getJSONObject(rs, "user");
				int length = arrayGroup.length();
				String noName = getResources().getString(R.string.wx_group_no_name);
				String noUserName = getResources().getString(R.string.wx_group_no_username);
				String noCap = getResources().getString(R.string.wx_group_no_cap);
				// user names already resolved, keyed by uid
				Map<String,String> mapUser = new HashMap<>();
				List<BeanWxGroup> listGroup = new ArrayList<>(length);
				for(int i = 0; i < length; i++) {
					BeanWxGroup group = new BeanWxGroup(
						BbgJSONUtil.getJSONObjectAt(arrayGroup, i));
					listGroup.add(group);
					if(group.getName() == null) {
						// An unnamed group gets the placeholder plus its index; for example, the
						// third group with no name becomes noName + "2".
						group.setName(noName + i);
					}
					// Groups without an owner uid get the no-cap text and are not added to
					// mapUser, so they do not shift the numbering below.
					if(group.getUid() == null) {
						group.setUserName(noCap);
					} else {
						String uid = group.getUid().toString();
						String userName = mapUser.get(uid);
						if(userName == null) {
							JSONObject joUserItem = BbgJSONUtil.getJSONObject(joUser, uid);
							if(joUserItem == null) {
								// An unresolved uid is numbered by how many distinct uids were
								// mapped before it: if uids 7 and 9 were already mapped, a missing
								// uid 5 becomes noUserName + "2". Caching that label keeps it the
								// same for the uid's later groups.
								userName = noUserName + mapUser.size();
							} else {
								userName = BbgJSONUtil.getString(joUserItem, "userName");
								if(userName == null) {
									userName = noUserName + mapUser.size();
								}
							}
							mapUser.put(uid, userName);
						}
						group.setUserName(userName);
					}
				}
				// Caching before showing lets a later getViewGroup skip the request, and the
				// adapter is built from this same list.
				mShop.setListWxGroup(listGroup);
				showWxGroup(lv);
			}
			
		});
	}
}
