/*
 * Manages a shop's card rules and its members in two pager tabs. The first tab holds the rule list
 * with an add footer and a card pay-method switcher, and the second lists members. One cached flag
 * on ShopBean decides whether both lists come from ShopBean or from two separate GET requests,
 * each of which stores its list on ShopBean and then builds its own tab. Adding, editing, toggling
 * and deleting rules go through dialogs that post to the server and change the local rule and
 * redraw only after a success reply. Tapping a member opens ActMember with its position, and a
 * long press dials the member's phone.
 */
package com.seldevan.mer.shop.card;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.widget.WdTopBar;
import com.seldevan.cons.PayMethod;
import com.vellerix.mer.R;
import com.vellerix.mer.adapter.AdapterPagerView;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.utils.MyProperUtil;
import com.vellerix.mer.widget.WdSwitcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;

import org.json.JSONArray;

public final class ActShopCard extends BaseAct {
	@InjectView(id = R.id.bat_wtb)
	private WdTopBar wtb;
	@InjectView(id = R.id.bat_tab)
	private TabLayout _tab;
	@InjectView(id = R.id.bat_vp)
	private ViewPager _viewPager;

	/**
	 * Found inside the inflated rule page; it gets an adapter and listeners only in initViewRule.
	 */
	private ListView _lvRule;
	/**
	 * Built in code as the second page, so it has no header and its positions match list indexes.
	 */
	private ListView _lvMember;
	private WdSwitcher _ws;

	private AdapterPagerView mAdapterPagerView;

	private AdapterCardRule _adapterCardRule;
	private AdapterMember _adapterMember;

	/**
	 * The pages in tab order, rules first and members second, paired with the titles in the
	 * tab_card array.
	 */
	private View[] _viewList;

	/**
	 * Taken from ShopBean when cached, or built by rqGetCardRuleList and handed to ShopBean.
	 * Edits, status changes and removals change this list in place.
	 */
	private List<BeanItemCardRule> _listCardRule;
	/**
	 * Its order must match ShopBean's member list, because ActMember looks members up there by the
	 * position tapped here.
	 */
	private List<BeanItemMember> _listMember;

	private ShopBean mShop = ShopBean.getIns();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base_act_tab);
		initView();
	}

	private void initView() {
		wtb.setText(R.string.scard_title);

		initTabLayout();

		// A single flag gates both lists. When it is set, both tabs are built from ShopBean at
		// once; otherwise both are requested.
		if (mShop.isCardInited()) {
			_listCardRule = mShop.getListCardRule();
			_listMember = mShop.getListMember();

			initViewRule();
			initViewMember();
		} else {
			// The two requests are independent. Each response builds only its own tab, so a failed
			// request leaves that tab without an adapter.
			rqGetCardRuleList();
			rqGetMember();
		}
	}

	@SuppressLint("InflateParams")
	private void initTabLayout() {
		View vRule = LayoutInflater.from(this).inflate(R.layout.vp_card_rule, null);
		_lvRule = (ListView) vRule.findViewById(R.id.vcr_lv);
		_ws = (WdSwitcher) vRule.findViewById(R.id.vcr_ws);
		_lvMember = new ListView(this);

		// Order matters: the pager adapter pairs each view with the title at the same index.
		_viewList = new View[] { vRule, _lvMember };
		mAdapterPagerView = new AdapterPagerView(_viewList, getResources().getStringArray(
				R.array.tab_card));
		_tab.setTabsFromPagerAdapter(mAdapterPagerView);
		_viewPager.setAdapter(mAdapterPagerView);

		_tab.setTabGravity(TabLayout.GRAVITY_FILL);

		// The pager already has its adapter here, so the tabs can be built from its titles.
		_tab.setupWithViewPager(_viewPager);

		// The switcher asks this listener whether the shop has the card function on, and
		// identifies itself by the card pay method and the pay-method function type.
		_ws.setOnSwitchListener(new WdSwitcher.OnSwitchListener() {

			@Override
			public void rqSuc() {

			}

			@Override
			public boolean hasFunctionCur() {
				return mShop.hasFunctionCard();
			}

			@Override
			public int getTag() {
				return PayMethod.PAYMETHOD_CARD;
			}

			@Override
			public int getFunctionType() {
				return WdSwitcher.FUNCTION_TYPE_PAY_METHOD;
			}
		});
	}

	@SuppressLint("InflateParams")
	private void initViewRule() {
		// The footer sits at position _listCardRule.size(), just after the last rule, and both
		// click handlers test for that index.
		View vFooter = LayoutInflater.from(this).inflate(R.layout.item_footer_bt, null);
		((TextView) vFooter.findViewById(R.id.ifb)).setText(R.string.scard_r_dt_add);
		// Added before setAdapter, which older ListView versions require for footers.
		_lvRule.addFooterView(vFooter);

		_lvRule.setVisibility(View.VISIBLE);
		_adapterCardRule = new AdapterCardRule(this, _listCardRule);
		_lvRule.setAdapter(_adapterCardRule);

		_lvRule.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A short tap reacts only on the footer and opens an empty add dialog. For
				// example, with 3 rules the footer is position 3. Rule rows respond only to a long
				// press.
				if (position == _listCardRule.size()) {
					showDialogCont(null);
				}
			}
		});

		_lvRule.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// A long press on a rule opens its options; a long press on the footer opens the
				// add dialog, the same as a tap.
				if (position < _listCardRule.size()) {
					showDialogRuleOpt(position);
				} else {
					showDialogCont(null);
				}
				return true;
			}
		});
	}

	private void initViewMember() {
		_adapterMember = new AdapterMember(this, _listMember);
		_lvMember.setAdapter(_adapterMember);

		_lvMember.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(ActShopCard.this, ActMember.class);
				// The position passed is an index into ShopBean's member list in ActMember; it
				// matches because this list has no header.
				intent.putExtra(ActMember.INTENT_EXTRA_POSI, position);
				ActShopCard.this.startActivity(intent);
			}
		});

		_lvMember.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// A member with a null phone only gets a toast; any non-null value is passed to
				// the dialer helper.
				String sTel = _listMember.get(position).getTel();
				if (sTel != null) {
					MyUtils.call(ActShopCard.this, sTel);
				} else {
					toast(R.string.scard_t_no_tel);
				}
				return true;
			}
		});
	}

	/**
	 * posi is kept so that a later delete can remove the same row.
	 */
	private void showDialogRuleOpt(final int posi) {
		final BeanItemCardRule card = _listCardRule.get(posi);
		String[] arrOptRule = getResources().getStringArray(R.array.opt_card);
		// For a rule in status 2, the second option's label is replaced with the online text, so
		// the same slot toggles either way.
		if (card.getStatus() == 2) {// 还原下架
			arrOptRule[1] = getResources().getString(R.string.status_opt_online);
		}
		StringBuilder sbTtl = new StringBuilder(getResources().getString(R.string.scard_r_tv_par));
		// The dialog title names the rule by its par value, formatted as money.
		sbTtl.append(":").append(MyUtils.getMoneyWithLabel(card.getPar()));

		new AlertDialog.Builder(this).setTitle(sbTtl).setItems(arrOptRule, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:// 编辑
					showDialogCont(card);
				break;
				case 1:// 上架/下架
					rqSetStatus(card);
				break;
				case 2:// 删除
					showDialogDel(card, posi);
				break;
				}
			}
		}).create().show();
	}

	@SuppressLint("InflateParams")
	private void showDialogCont(final BeanItemCardRule cardRule) {
		View v = LayoutInflater.from(this).inflate(R.layout.dialog_card_rule, null);
		final EditText etPar = (EditText) v.findViewById(R.id.dcr_et_par);
		final EditText etTotal = (EditText) v.findViewById(R.id.dcr_et_total);
		final EditText etValid = (EditText) v.findViewById(R.id.dcr_et_valid);
		final View vValid = v.findViewById(R.id.dcr_v_valid_day);
		final RadioButton rbForever = (RadioButton) v.findViewById(R.id.dcr_rb_forever);
		final RadioButton rbCustom = (RadioButton) v.findViewById(R.id.dcr_rb_custom);

		int msgResId;
		if (cardRule != null) {
			msgResId = R.string.scard_r_dt_modify;
			etPar.setText(MyUtils.getMoneyNum(cardRule.getPar()));
			etTotal.setText(MyUtils.getMoneyNum(cardRule.getTotal()));
			// A null valid value means no expiry and selects the forever option. A number of days
			// fills the field, shows its row and selects custom.
			if (cardRule.getValid() != null) {
				etValid.setText(cardRule.getValid().toString());
				vValid.setVisibility(View.VISIBLE);

				rbCustom.setChecked(true);
			} else {
				rbForever.setChecked(true);
			}
		} else {
			msgResId = R.string.scard_r_dt_add;
			rbForever.setChecked(true);
		}

		// The days row is shown only while custom is checked.
		rbCustom.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				vValid.setVisibility(isChecked ? View.VISIBLE : View.GONE);
			}
		});

		// The buttons are created with null listeners and rebound after show(), because getButton
		// returns null before show. Listeners set on the buttons directly keep the dialog open, so
		// the early return on bad input leaves it on screen.
		final AlertDialog dialog = new AlertDialog.Builder(this).setTitle(msgResId).setView(v)
				.setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.confirm, null)
				.create();
		dialog.show();
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(
				new android.view.View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
				new android.view.View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Both values are read as integer money amounts from the text fields.
						int par = MyUtils.getIntMoney(etPar);
						int total = MyUtils.getIntMoney(etTotal);
						// Total may not exceed par. For example, par 100 with total 150 shows a
						// toast and keeps the dialog open; equal values pass.
						if (total > par) {
							toast(R.string.scard_t_total_large);
							return;
						}

						// Valid stays null when forever is chosen or the days field is blank. It
						// is then sent as a null dayValid.
						Integer valid = null;
						if (rbCustom.isChecked()) {
							String tmpValid = etValid.getText().toString().trim();// 判空
							if (!"".equals(tmpValid)) {
								valid = Integer.valueOf(tmpValid);
							}
						}

						if (cardRule == null) {
							rqAddCardRule(par, total, valid);
						} else {
							rqSetCardRule(cardRule, par, total, valid);
						}

						// The dialog closes as soon as the request is sent, so a failed reply
						// leaves the list as it was with no dialog left.
						dialog.dismiss();
					}
				});
	}

	private void rqSetStatus(final BeanItemCardRule cardRule) {
		// Toggles between 0 and 2: 0 becomes 2, and 2 or any other value becomes 0.
		final byte _status = cardRule.getStatus() == 0 ? (byte) 2 : (byte) 0;

		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", cardRule.getId());
		map.put("status", _status);

		DhNet dhNet = new DhNet(MyProperUtil.getUrl(this, "set_card_rule_status"),
				MyUtils.packPostData(map));
		dhNet.doPost(new NetTask(ActShopCard.this) {

			@Override
			public void doInUI(Response response, Integer transfor) {
				// This endpoint signals success with an ok field equal to 1, not with a code like
				// the list and save requests.
				if (BbgJSONUtil.getInt(response.jSON(), "ok", 0) == 1) {
					cardRule.setStatus(_status);
					_adapterCardRule.notifyDataSetChanged();
				}
			}
		});
	}

	private void showDialogDel(final BeanItemCardRule cardRule, final int position) {
		// The delete prompt offers two ways out: the negative button unlists the rule (status 2),
		// and the positive button deletes it.
		new AlertDialog.Builder(this).setTitle(R.string.dialog_alert).setMessage(R.string.scard_r_dm_del).setNegativeButton(R.string.goods_status_offline, new DialogInterface.OnClickListener() {// 下架

					@Override
					public void onClick(DialogInterface dialog, int which) {
						rqSetCardRuleStatus(cardRule, (byte) 2);
					}
				}).setPositiveButton(R.string.d_del_pos, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						rqDelCardRule(cardRule, position);
					}
				}).create().show();
	}

	private void rqDelCardRule(final BeanItemCardRule cardRule, final int position) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", cardRule.getId());

		DhNet dhNet = new DhNet(MyProperUtil.getUrl(this, "del_card_rule"),
				MyUtils.packPostData(map));
		dhNet.doPost(new NetTask(ActShopCard.this) {

			@Override
			public void doInUI(Response response, Integer transfor) {
				if (BbgJSONUtil.getInt(response.jSON(), "ok", 0) == 1) {
					// Removes the row at the index captured when the options dialog opened, then
					// redraws.
					_listCardRule.remove(position);
					_adapterCardRule.notifyDataSetChanged();
				}
			}
		});
	}

	private void rqGetCardRuleList() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("fk", mShop.getId());
		map.put("isBuyer", false);

		DhNet dhNet = new DhNet(MyProperUtil.getUrl(this, "get_card_rule_list"), map);
		dhNet.doGet(new NetTask(ActShopCard.this) {

			@Override
			public void doInUI(Response response, Integer transfor) {
				// Only code 188 counts as success; any other reply leaves the rule tab without an
				// adapter.
				if (BbgJSONUtil.getInt(response.jSON(), "code", 0) != 188) {
					return;
				}

				JSONArray jaList = BbgJSONUtil.getJSONArray(response.jSON(), "data");
				_listCardRule = new ArrayList<BeanItemCardRule>(jaList.length());
				// Registered on ShopBean before it is filled; the filled list is then bound by
				// initViewRule.
				mShop.setListCardRule(_listCardRule);
				for (int i = 0; i < jaList.length(); i++) {
					_listCardRule.add(new BeanItemCardRule(BbgJSONUtil.getJSONObjectAt(jaList, i)));
				}

				// initViewRule adds a footer on every call, and it runs once for each opening of
				// this screen.
				initViewRule();
			}
		});
	}

	private void rqGetMember() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("fk", mShop.getId());

		DhNet dhNet = new DhNet(MyProperUtil.getUrl(this, "get_member"), map);
		dhNet.doGet(new NetTask(this) {

			@Override
			public void doInUI(Response response, Integer transfor) {
				// Only code 192 counts as success; any other reply leaves the member tab unbuilt.
				if (BbgJSONUtil.getInt(response.jSON(), "code", 0) != 192) {
					return;
				}

				JSONArray jaList = BbgJSONUtil.getJSONArray(response.jSON(), "data");
				_listMember = new ArrayList<BeanItemMember>(jaList.length());
				mShop.setListMember(_listMember);
				for (int i = 0; i < jaList.length(); i++) {
					// Inserting at index 0 reverses the server order. For example, a reply of A,
					// B, C lists C, B, A. ShopBean is handed this same list, so ActMember's lookup
					// by position still matches.
					_listMember.add(0, new BeanItemMember(BbgJSONUtil.getJSONObjectAt(jaList, i)));
				}

				initViewMember();
			}
		});
	}

	/**
	 * Shared by the add and edit requests. dayValid may be null for a rule with no expiry, and fk
	 * is the shop id.
	 */
	private Map<String, Object> getRqParamRule(int par, int total, Integer valid) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("fk", mShop.getId());
		map.put("par", par);
		map.put("total", total);
		map.put("dayValid", valid);

		return map;
	}

	private void rqAddCardRule(final int par, final int total, final Integer valid) {
		Map<String, Object> map = getRqParamRule(par, total, valid);

		DhNet dhNet = new DhNet(MyProperUtil.getUrl(this, "add_card_rule"),
				MyUtils.packPostData(map));
		dhNet.doPost(new NetTask(ActShopCard.this) {

			@Override
			public void doInUI(Response response, Integer transfor) {
				if (BbgJSONUtil.getInt(response.jSON(), "code", 0) != 187) {
					return;
				}

				// Code 187 means success, and its data field is the new rule's id. The other
				// fields come from the dialog values, not from the server.
				BeanItemCardRule card = new BeanItemCardRule(BbgJSONUtil.getLong(response.jSON(),
						"data"));
				card.set(par, total, valid);
				_listCardRule.add(card);
				_adapterCardRule.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Sets an explicit status instead of toggling. It is used by the unlist choice in the delete
	 * prompt.
	 */
	private void rqSetCardRuleStatus(final BeanItemCardRule cardRule, final byte status) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", cardRule.getId());
		map.put("status", status);

		DhNet dhNet = new DhNet(MyProperUtil.getUrl(this, "set_card_rule_status"),
				MyUtils.packPostData(map));
		dhNet.doPost(new NetTask(this) {

			@Override
			public void doInUI(Response response, Integer transfor) {
				if (BbgJSONUtil.getInt(response.jSON(), "ok", 0) == 1) {
					cardRule.setStatus(status);
					_adapterCardRule.notifyDataSetChanged();
				}
			}
		});
	}

	private void rqSetCardRule(final BeanItemCardRule card, final int par, final int total,
			final Integer valid) {
		Map<String, Object> map = getRqParamRule(par, total, valid);
		// The id turns the shared add parameters into an update of this rule.
		map.put("id", card.getId());

		DhNet dhNet = new DhNet(MyProperUtil.getUrl(this, "set_card_rule"),
				MyUtils.packPostData(map));
		dhNet.doPost(new NetTask(ActShopCard.this) {

			@Override
			public void doInUI(Response response, Integer transfor) {
				// Only code 189 counts as success. The local rule keeps its old values on any
				// other reply.
				if (BbgJSONUtil.getInt(response.jSON(), "code", 0) != 189) {
					return;
				}

				card.set(par, total, valid);
				_adapterCardRule.notifyDataSetChanged();
			}
		});
	}

	@Override
	protected void toast(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void log(String msg) {
		// Log lines from this screen use the activity name as their tag.
		Log.i("ActShopCard", msg);
	}

}
