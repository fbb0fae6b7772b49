/*
 * Shows one shop member's name, phone, balance and card list. The member is picked from ShopBean's
 * member list by the position passed in the launch intent, so that list must be in the same order
 * as the list the caller showed. Cards already held by the member are bound at once; otherwise
 * they are fetched from the server, stored on the member, and then handed to AdapterCard.
 */
package com.seldevan.mer.shop.card;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.widget.WdTopBar;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.utils.MyProperUtil;
import com.vellerix.mer.widget.WdUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;

import org.json.JSONArray;

public final class ActMember extends BaseAct {
	/**
	 * Intent key for the member's list position; ActShopCard sets it and initView reads it.
	 */
	static final String INTENT_EXTRA_POSI = "A";

	private List<BeanItemCard> _listCard;

	private BeanItemMember _member;

	@InjectView(id = R.id.am_wtb)
	private WdTopBar wtb;
	@InjectView(id = R.id.am_wd_user)
	private WdUser _wdUser;
	@InjectView(id = R.id.am_tv_balance)
	private TextView _tvBalance;
	@InjectView(id = R.id.am_lv)
	private ListView _lvCard;

	private AdapterCard _adapterCard;

	private ShopBean mShop = ShopBean.getIns();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_member);
		initView();
	}

	private void initView() {
		// A missing extra falls back to position 0. The index points into ShopBean's member list,
		// so that list must already be set when this screen opens.
		_member = mShop.getListMember().get(getIntent().getIntExtra(INTENT_EXTRA_POSI, 0));
		_wdUser.set(_member.getName(), _member.getTel(), null, "");
		_tvBalance.setText(MyUtils.getMoneyWithLabel(_member.getBalance()));

		// The card adapter is created either here from the member's stored list or later in the
		// request callback, never both.
		if (_member.isCardInited()) {
			_listCard = _member.getListCard();
			initViewCard();
		} else {
			rqGetCardList();
		}
	}

	private void initViewCard() {
		_adapterCard = new AdapterCard(this, _listCard);
		_lvCard.setAdapter(_adapterCard);
	}

	/**
	 * Queries by member uid and shop id; the card list is bound only when the response arrives.
	 */
	private void rqGetCardList() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("uid", _member.getUid());
		map.put("fk", mShop.getId());

		DhNet dhNet = new DhNet(MyProperUtil.getUrl(this, "get_card_list_member"), map);
		dhNet.doGet(new NetTask(ActMember.this) {

			@Override
			public void doInUI(Response response, Integer transfor) {
				// Any code other than 190 leaves _listCard and the adapter unset, so the card list
				// stays empty.
				if (BbgJSONUtil.getInt(response.jSON(), "code", 0) != 190) {
					return;
				}

				JSONArray jaList = BbgJSONUtil.getJSONArray(response.jSON(), "data");
				_listCard = new ArrayList<BeanItemCard>(jaList.length());
				for (int i = 0; i < jaList.length(); i++) {
					_listCard.add(new BeanItemCard(BbgJSONUtil.getJSONObjectAt(jaList, i)));
				}
				// The parsed list is stored on the shared member object before the adapter is
				// built from the same list.
				_member.setListCard(_listCard);
				initViewCard();
			}
		});
	}

}
