/*
 * Shows the shop's list from level/getDpms and, from the add button, a pick list of levels from
 * level/getLevels. Choosing from either opens ActWsBuyer for a result. Both lists live in static
 * fields, so they outlive one instance of this screen and are requested only while null. loginOut
 * sets them back to null. Replies arrive through NetBbg.getBbgUi callbacks, which fill the cache
 * first and then build the list view or dialog.
 */
package com.seldevan.wholesale.level;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.seldevan.common.account.ActSwitchAccount;
import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.level.AdaWsDpm;
import com.seldevan.common.level.DBLevel;
import com.seldevan.common.level.LevelDO;
import com.seldevan.common.level.LevelDpmDO;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.NetBbg;
import com.seldevan.common.widget.WdTopBar;
import com.vellerix.mer.R;
import com.vellerix.mer.app.ShopBean;

import java.util.ArrayList;
import java.util.List;

import net.duohuo.dhroid.ioc.annotation.InjectView;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ActSalesman extends BaseAct {

	@InjectView(id = R.id.wsa_wtb)
	private WdTopBar wtb;
	@InjectView(id = R.id.wsa_lv)
	private ListView lvDpm;
	@InjectView(id = R.id.wsa_bt_add, click = "onClickCallback")
	private Button btAdd;
	private AdaWsDpm _adaDpm;
	/**
	 * Static cache shared by every instance of this screen. It is set in rqGetListMy and cleared
	 * by loginOut.
	 */
	static List<LevelDpmDO> _listDpm;
	private static List<LevelDO> _listLevel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ws_sale_act);

		// Reuses the cached list when present, so coming back to this screen makes no network
		// call.
		if(_listDpm == null) {
			rqGetListMy();
		} else {
			showMyList();
		}

		wtb.setTextRight(com.seldevan.common.R.string.setting_switch, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ActSalesman.this, ActSwitchAccount.class));
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The adapter wraps the cached list object itself, so this redraws whatever that list now
		// holds. Nothing is redrawn if the list was never shown.
		if(resultCode == RESULT_OK && _adaDpm != null) {
			_adaDpm.notifyDataSetChanged();
		}
	}

	private void rqGetListMy() {
		NetBbg.getBbgUi(new NetBbg.GetBbg() {

			@Override
			public StringBuilder urlPathAndData() {
				ShopBean shop = ShopBean.getIns();
				StringBuilder url = new StringBuilder("level/getDpms");
				url.append("?wid=").append(shop.getWid());
				url.append("&rqT=").append(shop.getType());
				return url;
			}

			@Override
			public void response(JSONObject jo) {
				if(NetBbg.isSuc(jo)) {
					JSONArray ja = BbgJSONUtil.getJSONArray(jo, "data");
					int len = ja.length();
					List<LevelDpmDO> listMy = new ArrayList<LevelDpmDO>(len);
					// The cache points at the new list before it is filled. Elements are added
					// from the last array index down, so rows appear in reverse server order:
					// entries [a, b, c] become [c, b, a].
					_listDpm = listMy;
					for(int i = len - 1; i >= 0; i--) {
						listMy.add( new LevelDpmDO(BbgJSONUtil.getJSONObjectAt(ja, i)));
					}
					showMyList();
				}
			}
		});
	}

	private void showMyList() {
		_adaDpm = new AdaWsDpm(this, _listDpm);
		lvDpm.setAdapter(_adaDpm);
		lvDpm.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(ActSalesman.this, ActWsBuyer.class);
				// Only the row position travels, under key A, so it indexes the reversed order
				// held in _listDpm.
				intent.putExtra("A", position);
				startActivityForResult(intent, 0);
			}
		});
	}

	private void rqGetList() {
		final DBLevel dbLevel = DBLevel.getIns(this);

		NetBbg.getBbgUi(new NetBbg.GetBbg() {

			@Override
			public StringBuilder urlPathAndData() {
				ShopBean shop = ShopBean.getIns();
				StringBuilder url = new StringBuilder("level/getLevels");
				url.append("?id=").append(shop.getId());
				url.append("&rqT=").append(shop.getType());
				return url;
			}

			@Override
			public void response(JSONObject jo) {
				if(NetBbg.isSuc(jo)) {
					JSONArray ja = BbgJSONUtil.getJSONArray(jo, "data");

					List<LevelDO> listLevel = new ArrayList<LevelDO>(ja.length());
					_listLevel = listLevel;
					int len = ja.length();
					for(int i = 0; i < len; i++) {
						LevelDO level = new LevelDO(BbgJSONUtil.getJSONObjectAt(ja, i));
						// Entries with id 0 are skipped, and the DB insert gets the array index
						// rather than the list index. If element 0 is skipped, the first kept
						// level is stored with index 1 while sitting at list position 0.
						if(level.getId() != 0) {
							listLevel.add(level);
							dbLevel.insert(level, i);
						}
					}

					showDialogLevel();
				}
			}
		});
	}

	/**
	 * Add button: fetches levels on first use, then reuses the cache.
	 */
	public void onClickCallback(View view) {
		if(_listLevel == null) {
			rqGetList();
		} else {
			showDialogLevel();
		}
	}

	private void showDialogLevel() {
		List<LevelDO> list = _listLevel;
		final int len = list.size();
		CharSequence[] items = new CharSequence[len];
		for(int i = 0; i < len; i++) {
			items[i] = list.get(i).getName();
		}

		new AlertDialog.Builder(this).setTitle(R.string.ws_my_dpm_dt_choice)
		.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(ActSalesman.this, ActWsBuyer.class);
				intent.putExtra("B", which);
				startActivityForResult(intent, 0);
				dialog.dismiss();
			}
		}).create().show();
	}

	/**
	 * Drops both caches, so the next onCreate or add-button press requests them again.
	 */
	public static void loginOut() {
		_listDpm = null;
		_listLevel = null;
	}
}
