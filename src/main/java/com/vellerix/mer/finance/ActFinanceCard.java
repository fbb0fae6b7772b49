/*
 * Lists a user's bank cards in two lists, usable cards (single choice, one of them the default)
 * and cards under review, and lets the user pick a default, add a card or edit a card under review
 * through ActFinanceCardAdd. The account id comes from the "parseId" extra, and the cards are
 * fetched once from initView. Each list is held twice, as display strings for its adapter and as
 * BeanCard objects at the same indexes, so both must always be changed together. The confirm
 * button returns the chosen card's id and label with RESULT_OK, sends the set_card_def request and
 * finishes.
 */
package com.vellerix.mer.finance;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.widget.WdTopBar;
import com.vellerix.mer.R;
import com.vellerix.mer.utils.MyProperUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.JSONUtil;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ActFinanceCard extends BaseAct implements CardType {
	@InjectView(id = R.id.afc_wtb)
	private WdTopBar wtb;
	// 结算银行卡
	@InjectView(id = R.id.finance_card_list)
	private ListView lvCard;
	// 追加银行卡
	@InjectView(click = "onClickCallBack", id = R.id.finance_card_add)
	private Button btConfirm;
	// 审核中的银行卡
	@InjectView(id = R.id.finance_card_applied_list)
	private ListView lvAplied;
	/**
	 * v1 and v2 are made visible whenever a card under review is loaded or added.
	 */
	@InjectView(id = R.id.finance_card_v1)
	private View v1;
	@InjectView(id = R.id.finance_card_v2)
	private View v2;
	// 可用的银行卡的集合
	private List<String> cardList = new ArrayList<String>();
	/**
	 * Adapter over cardList; rows are matched by index to listNormal.
	 */
	private ArrayAdapter<String> adapterCardList;
	// 可用的银行卡的集合的实体类的集合
	private List<BeanCard> listNormal = new ArrayList<BeanCard>();
	// 审核中的银行卡的集合
	private List<String> appliedList = new ArrayList<String>();
	/**
	 * Adapter over appliedList; rows are matched by index to listApplied.
	 */
	private ArrayAdapter<String> adapterAppliedList;
	// 审核中的银行卡的实体类的集合
	private List<BeanCard> listApplied = new ArrayList<BeanCard>();
	// 设置默认银行卡的卡号
	private String cardDef;
	// 设置默认银行卡的ID
	private long cardId = -1;
	// 传过来的用户ID
	private long parseId;
	// 当前选中的默认银行卡
	private int selectPosition;
	// 要修改的银行卡位置
	private int modifyItemIndex;
	// 多语言
	private Resources mResources;

	/****************** 生命周期方法 ********************/

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_finance_card);
		// Stays -1 when the extra is missing, in which case getCardList only shows an error toast.
		parseId = this.getIntent().getLongExtra("parseId", -1);
		mResources = getResources();
		initView();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// ActFinanceCardAdd reports a saved card with result code 1; extras a, c, d and e carry
		// id, number, type and company, the same keys onItemClick puts in.
		if (resultCode == 1) {
			BeanCard beanCard = new BeanCard(data.getLongExtra("a", -1), data.getStringExtra("c"),
					data.getIntExtra("d", -1), data.getStringExtra("e"));
			switch (requestCode) {
			// 追加银行卡
			case 3:
				// A newly added card goes into the under-review list, not the usable one.
				listApplied.add(beanCard);
				appliedList.add(beanCard.getCardItem(mResources));
				adapterAppliedList.notifyDataSetChanged();
				v1.setVisibility(View.VISIBLE);
				v2.setVisibility(View.VISIBLE);
				break;
			// 修改审核中的银行卡
			case 4:
				// Replaces the label and card at the row recorded in modifyItemIndex when that row was
				// tapped.
				listApplied.set(modifyItemIndex, beanCard);
				// The label list is updated at the same index so it stays aligned with
				// listApplied.
				appliedList.set(modifyItemIndex, beanCard.getCardItem(mResources));
				adapterAppliedList.notifyDataSetChanged();
				break;
			}
		}

	}

	/****************** 初始化方法 ********************/

	/**
	 * 
	 * 初始化控件和监听
	 */
	private void initView() {
		// The single-choice row layout shows check marks, which setItemChecked sets for the
		// default card after loading.
		adapterCardList = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, cardList);
		lvCard.setAdapter(adapterCardList);
		adapterAppliedList = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, appliedList);
		lvAplied.setAdapter(adapterAppliedList);
		// 对结算银行卡和审核中的银行卡监听
		lvCard.setOnItemClickListener(new MyOnItemClickListener());
		lvAplied.setOnItemClickListener(new MyOnItemClickListener());
		// 标题的确定按钮监听
		wtb.setTextRight(R.string.confirm, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				// cardId stays -1 until a default card is loaded or a row in the usable list is tapped.
				data.putExtra("cardId", cardId);
				data.putExtra("card", cardDef);
				setResult(RESULT_OK, data);
				// The default is sent to the server only here, after the result is set; picking a
				// row alone changes nothing remotely.
				setCardDef();
				finish();
			}
		});
		// 获取银行卡列表
		getCardList();
	}

	/**
	 * 
	 * 获取银行卡列表
	 */
	private void getCardList() {
		if (parseId != -1) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("account", parseId);
			String url = MyProperUtil.getUrl(ActFinanceCard.this, "get_card_list");
			DhNet dhNet = new DhNet(url, map);
			dhNet.doGet(new NetTask(this) {
				@Override
				public void doInUI(Response response, Integer transfer) {
					// Only a response with code 788 fills the lists; any other leaves them empty
					// without a message.
					if (JSONUtil.getInt(response.jSON(), "code").intValue() == 788) {
						JSONArray ja = JSONUtil.getJSONArray(response.jSON(), "data");
						for (int i = 0; i < ja.length(); i++) {
							JSONObject jo = JSONUtil.getJSONObjectAt(ja, i);
							BeanCard beanCard = new BeanCard(JSONUtil.getLong(jo, "id"), JSONUtil.getString(jo, "no"),
									JSONUtil.getInt(jo, "type"), JSONUtil.getString(jo, "company"), JSONUtil.getInt(jo,
											"status"));
							// 0: 审核中, 1: 可用, 2: 默认
							switch (beanCard.getStatus()) {
							case 0:
								appliedList.add(beanCard.getCardItem(mResources));
								listApplied.add(beanCard);
								v1.setVisibility(View.VISIBLE);
								v2.setVisibility(View.VISIBLE);
								break;
							// Status 2 falls through into case 1, so the default card is also
							// added to the usable list; selectPosition is taken before the add,
							// which is its index. With cards A (status 1) then B (status 2), A
							// lands at 0 and selectPosition becomes 1.
							case 2:
								selectPosition = cardList.size();
								cardDef = beanCard.getCardItem(mResources);
								cardId = beanCard.getId();
							case 1:
								cardList.add(beanCard.getCardItem(mResources));
								listNormal.add(beanCard);
								break;
							}
						}
						adapterCardList.notifyDataSetChanged();
						adapterAppliedList.notifyDataSetChanged();
						// If no card has status 2, selectPosition stays 0, so the first row is
						// checked while cardDef and cardId keep their initial values.
						lvCard.setItemChecked(selectPosition, true);
					}
				}
			});
		} else {
			Toast.makeText(this, R.string.t_get_card_error, Toast.LENGTH_SHORT).show();
		}
	}

	/**************** 监听器 **********************/

	/**
	 * 
	 * 点击事件监听
	 */
	public void onClickCallBack(View view) {
		// Bound to the add button through the click attribute of InjectView; request code 3 is
		// handled in onActivityResult.
		switch (view.getId()) {
		// 追加银行卡
		case R.id.finance_card_add:
			Intent intent = new Intent(this, ActFinanceCardAdd.class);
			intent.putExtra("b", parseId);
			startActivityForResult(intent, 3);
			break;
		}
	}

	/**************** Helper方法 **********************/

	/**
	 * 
	 * 
	 * 设置默认银行卡
	 */
	private void setCardDef() {
		Map<String, Object> params = new HashMap<String, Object>();
		// The "account" parameter carries the card id here, while getCardList sends the user id
		// under the same name.
		params.put("account", cardId);
		String url = MyProperUtil.getUrl(ActFinanceCard.this, "set_card_def");
		DhNet dhNet = new DhNet(url, params);
		dhNet.doGet(new NetTask(this) {
			@Override
			public void doInUI(Response response, Integer transfer) {
			}
		});
	}

	/**************** 内部类 **********************/

	/**
	 * @类描述：结算银行卡和审核中的银行卡监听
	 */
	private class MyOnItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// One listener class serves both lists and tells them apart by the list view's id.
			switch (parent.getId()) {
			case R.id.finance_card_list:
				Log.i("ActFinanceCard", "parent.getId()" + parent.getId() + "--parent.getTag()" + parent.getTag());
				// Only records the choice locally; the confirm button returns and sends it.
				cardDef = cardList.get(position).toString();
				cardId = listNormal.get(position).getId();
				break;
			case R.id.finance_card_applied_list:
				// Remembered so that onActivityResult with request code 4 replaces this same row.
				modifyItemIndex = position;
				BeanCard beanCard = listApplied.get(position);
				Intent intent = new Intent(ActFinanceCard.this, ActFinanceCardAdd.class);
				intent.putExtra("b", parseId);
				intent.putExtra("a", beanCard.getId());
				intent.putExtra("c", beanCard.getNo());
				intent.putExtra("d", beanCard.getType());
				intent.putExtra("e", beanCard.getCompany());
				startActivityForResult(intent, 4);
				break;
			}

		}
	}

	/**************** 公共方法 **********************/

	@Override
	protected void toast(int resId) {
		// Shows the string resource as a short toast.
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();

	}

	@Override
	protected void log(String error) {
		// Logs at info level under this activity's tag.
		Log.i("ActFinanceCard", error);
	}

}
