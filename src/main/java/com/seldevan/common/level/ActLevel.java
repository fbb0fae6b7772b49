/*
 * Screen that shows the shop's levels and the dpm entries of the selected level, with LogicLevel
 * as the data source. After LogicLevel loads, showList builds _listLevel with the ungraded level
 * at index 0 followed by the real levels, so list positions are one ahead of LogicLevel's own
 * indexes. Tapping a level swaps the dpm list, and tapping a dpm or adding one opens ActWsBuyer
 * for a result. A long press moves a dpm to another level through the server, and new levels are
 * posted and then appended on success.
 */
package com.seldevan.common.level;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.CallbackBbg;
import com.seldevan.common.util.NetBbg;
import com.seldevan.common.widget.WdTopBar;
import com.seldevan.cons.ShopType;
import com.seldevan.wholesale.level.ActWsBuyer;
import com.vellerix.mer.R;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.widget.WgInput;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.ioc.annotation.InjectView;

import org.json.JSONObject;

public final class ActLevel extends BaseAct {

	/**
	 * These are the extra keys passed to ActWsBuyer: the tapped dpm position, the selected level
	 * position, and a display flag that this screen always sets to true.
	 */
	public final static String INTENT_POSI = "A";
	public final static String INTENT_LEVEL = "B";
	public final static String INTENT_LEVEL_DISPLAY = "C";

	@InjectView(id = R.id.la_wtb)
	private WdTopBar wtb;
	@InjectView(id = R.id.wla_et_search)
	private EditText etSearch;
	@InjectView(id = R.id.wla_tv_add_level, click = "onClickCallback")
	private TextView tvAddLevel;
	@InjectView(id = R.id.wla_tv_add_buyer, click = "onClickCallback")
	private TextView tvAddBuyer;
	@InjectView(id = R.id.wla_lv_level)
	private ListView lvLevel;
	@InjectView(id = R.id.wla_lv_buyer)
	private ListView lvBuyer;

	/**
	 * _listLevel, _listDpm and both adapters stay null until showList runs.
	 */
	private LogicLevel _logic = LogicLevel.getIns();
	private AdaLevel _adaLevel;
	private AdaWsDpm _adaDpm;
	private List<LevelDO> _listLevel;
	private List<LevelDpmDO> _listDpm;
	/** 标题，如代理商、客户 */
	private String _title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.level_act);

		// Only TYPE_WATER gets the dealer title. Every listed type and the default case get the
		// customer title.
		int st = ShopBean.getIns().getType();
		switch (st) {
		case ShopType.TYPE_WATER:
			_title = getString(R.string.dealer);
			break;
		case ShopType.TYPE_WHOLESALER:
		case ShopType.TYPE_CENTRAL_KITCHEN_CHAIN:
		case ShopType.TYPE_FACTORY:
		case ShopType.TYPE_WORKSHOP:
		case ShopType.TYPE_STORE_MAIN:
		case ShopType.TYPE_STORE_LOW:
		case ShopType.TYPE_INNER_MAKER:
			_title = getString(R.string.customer);
			break;
		default:
			_title = getString(R.string.customer);
		}
		wtb.setText(_title);
		// showList runs from the load callback, so the lists and adapters do not exist until
		// LogicLevel reports success.
		_logic.getList(new CallbackBbg() {

			@Override
			public void suc(Object rs) {
				showList();
			}
		});

		// The watcher only logs each change, and typing does not filter either list.
		etSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				log("onTextChanged-s=" + s + "-start="
						+ start + "-before=" + before + "-count=" + count);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// 更新客户列表
		if (resultCode == RESULT_OK && _listDpm != null && _listLevel != null) {
			// Runs for any request code with RESULT_OK. The dpm view is refilled from the selected
			// level, so it matches that level's current dpm list.
			_listDpm.clear();
			_listDpm.addAll(_listLevel.get(_adaLevel.getPosiCur()).getDpms());
			_adaDpm.notifyDataSetChanged();
		}
	}

	private void showList() {
		// Each time showList runs, the ungraded level is renamed in place to a localised label.
		LevelDO ungraded = _logic.getUngradedLevel();
		ungraded.setName(getString(R.string.ws_level_ungraded));
		List<LevelDO> realLevels = _logic.getList();
		// The capacity leaves room for the ungraded entry. With three real levels the list holds
		// four: ungraded at 0 and the real levels at 1 to 3.
		_listLevel = new ArrayList<LevelDO>(realLevels.size() + 1);
		_listLevel.add(ungraded);
		_listLevel.addAll(realLevels);
		_adaLevel = new AdaLevel(this, _listLevel);
		lvLevel.setAdapter(_adaLevel);
		// A separate list is kept so the adapter's data can be cleared and refilled without
		// touching a level's own dpm list.
		_listDpm = new ArrayList<LevelDpmDO>();
		_listDpm.addAll(ungraded.getDpms());
		_adaDpm = new AdaWsDpm(this, _listDpm);
		lvBuyer.setAdapter(_adaDpm);

		// 各监听器
		lvLevel.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The selection is marked first, so the getPosiCur value that the dialogs and
				// extras read later matches the shown dpms.
				_adaLevel.setItemSelected(position);
				_listDpm.clear();
				_listDpm.addAll(_listLevel.get(position).getDpms());
				_adaDpm.notifyDataSetChanged();
			}
		});
		lvBuyer.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes _listDpm, which holds the selected level's dpms in order.
				// Request code 0 is also used when adding.
				startActivityForResult(
						new Intent(ActLevel.this, ActWsBuyer.class).putExtra(
								INTENT_POSI, position).putExtra(INTENT_LEVEL,
								_adaLevel.getPosiCur()).putExtra(
								INTENT_LEVEL_DISPLAY, true), 0);
			}
		});
		lvBuyer.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Returning true consumes the long press, so a normal click does not also fire.
				showDialogSetLevel(position);
				return true;
			}
		});
	}

	private void showDialogSetLevel(final int posiDpm) {
		// The current level position is captured when the dialog opens and preselects that item.
		// Picking the same level only closes the dialog.
		final int posiCur = _adaLevel.getPosiCur();
		final LevelDpmDO dpm;
		dpm = _listDpm.get(posiDpm);
		int len = _listLevel.size();
		CharSequence[] items = new CharSequence[len];
		for (int i = 0; i < len; i++) {
			items[i] = _listLevel.get(i).getName();
		}
		new AlertDialog.Builder(this).setTitle(R.string.ws_level_set)
				.setSingleChoiceItems(items, posiCur,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (which == posiCur) {
									dialog.dismiss();
								} else {
									rqSetDpmLevel(dpm, posiCur, which);
									dialog.dismiss();
								}
							}
						}).setNegativeButton(R.string.cancel, null).create()
				.show();
	}

	private void rqSetDpmLevel(final LevelDpmDO dpm, final int posiFrom,
			final int posiTo) {
		// levelTo is fixed when the request is built, while posiFrom is resolved again in the
		// response.
		final LevelDO levelTo = _listLevel.get(posiTo);
		final ShopBean shop = ShopBean.getIns();
		NetBbg.postBbgUi(new NetBbg.PostBbg() {

			@Override
			public void response(JSONObject jo) {
				if (NetBbg.isSuc(jo)) {
					// The dpm object is moved between the two levels' lists only after success. On
					// failure nothing changes locally and no message is shown.
					LevelDO levelFrom = _listLevel.get(posiFrom);
					levelFrom.getDpms().remove(dpm);
					levelTo.getDpms().add(dpm);
					_listDpm.clear();
					// The view is rebuilt from the source level, which was the selected one when
					// the dialog opened, so the moved dpm leaves the view.
					_listDpm.addAll(levelFrom.getDpms());
					_adaDpm.notifyDataSetChanged();
					toast(R.string.t_set_suc);
				}
			}

			@Override
			public String urlPath() {
				return "level/setDpm";
			}

			@Override
			public Map<String, Object> request() {
				Map<String, Object> rsMap = new HashMap<String, Object>(6);
				// op is always 1, a is the shop id and b is the dpm's did.
				rsMap.put("op", (byte) 1);
				rsMap.put("a", shop.getId());
				rsMap.put("b", dpm.getDid());
				// A level id of 0 is sent as an explicit null lid, so the lid key is present
				// either way.
				if (levelTo.getId() != 0) {
					rsMap.put("lid", levelTo.getId());
				}else {
					rsMap.put("lid", null);
				}
				rsMap.put("st", shop.getType());
				rsMap.put("udid", shop.getUdid());
				return rsMap;
			}
		});
	}

	public void onClickCallback(View v) {
		switch (v.getId()) {
		case R.id.wla_tv_add_level:
			showDialogLevel();
			break;
		case R.id.wla_tv_add_buyer:
			clickAddBuyer();
			break;
		}
	}

	private void clickAddBuyer() {
		Intent i;
		// _listLevel is null until showList runs, and in that case the no-level dialog is shown.
		// Once built, the list holds at least the ungraded entry, so after loading the dialog no
		// longer appears.
		if (_listLevel == null || _listLevel.isEmpty()) {
			showDialogNoLevel();
		}else {
			i = new Intent(this, ActWsBuyer.class);
			// Unlike the dpm tap, no INTENT_POSI is sent here, so ActWsBuyer gets only the level
			// position and the display flag.
			i.putExtra(INTENT_LEVEL, _adaLevel.getPosiCur());
			i.putExtra(INTENT_LEVEL_DISPLAY, true);
			startActivityForResult(i, 0);
		}
	}

	private void showDialogNoLevel() {
		// Every ? in the message text is replaced with the screen title, for example the dealer
		// title for a TYPE_WATER shop.
		String msg = getString(R.string.ws_level_dm_no_level).replace("?",
				_title);
		new AlertDialog.Builder(this).setTitle(R.string.dialog_alert)
				.setMessage(msg).setPositiveButton(R.string.confirm, null)
				.setNegativeButton(R.string.cancel, null).create().show();
	}

	private void showDialogLevel() {
		final WgInput input = new WgInput(this);
		input.setPadding(20, 20, 20, 0);
		input.setTitle(R.string.ws_level_name);
		final AlertDialog dg = new AlertDialog.Builder(this).setTitle(
				R.string.ws_level_add).setView(input)
				.setPositiveButton(R.string.confirm, null)
				.setNegativeButton(R.string.cancel, null).create();
		dg.show();
		// The positive listener is attached after show(), once getButton can return the button. It
		// replaces the builder's default handling, so the dialog stays open on a null name and
		// closes only after the request is sent.
		dg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String name = input.getText();
						// Only a null result is rejected, and any non-null text goes to
						// rqAddLevel.
						if (name == null) {
							toast(R.string.t_name_null);
						} else {
							rqAddLevel(name);
							dg.dismiss();
						}
					}
				});
	}

	private void rqAddLevel(final String name) {

		NetBbg.postBbgUi(new NetBbg.PostBbg() {

			@Override
			public void response(JSONObject jo) {
				if (NetBbg.isSuc(jo)) {
					// Uses the server id, or 0 if it is missing. If the lists are built, it then
					// appends the last entry of _logic.getList() as the new level, after the
					// ungraded entry.
					_logic.add(new LevelDO(BbgJSONUtil.getLong(jo, "id", 0),
							name));
					if (_listLevel != null && _adaLevel != null) {
						_listLevel.add(_logic.getList().get(_logic.getList().size() - 1));
						_adaLevel.notifyDataSetChanged();
					}
				}
			}

			@Override
			public String urlPath() {
				return "level/addLevel";
			}

			@Override
			public Map<String, Object> request() {
				ShopBean shop = ShopBean.getIns();
				// Sends the level name, the shop id as fk and the shop type as rqT.
				Map<String, Object> rsMap = new HashMap<String, Object>(2);
				rsMap.put("name", name);
				rsMap.put("fk", shop.getId());
				rsMap.put("rqT", shop.getType());
				return rsMap;
			}
		});
	}
}
