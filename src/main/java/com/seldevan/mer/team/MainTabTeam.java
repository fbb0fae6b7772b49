/*
 * Shows a shop's team orders in four ViewPager tabs, one per order status (new, packing, on way,
 * arrived), for one courier time slot at a time. Startup either loads teams and slots over the
 * network (rqGetTeamList, then rqGetCourTime) or reuses the slots cached on ShopBean; both paths
 * end in showTeamList, which builds the pages and starts the refresh loop. _goodsCur marks the
 * expanded goods summary: the new tab's aggregated _goodsAll or one team's summary for a tab.
 * refreshData uses it to choose between rqGetAll and rqGetTeamOne, then reschedules itself through
 * _handlerRefresh every five minutes. Event-bus messages and LogicGoods watchers edit _listTeam or
 * goods data and redraw the adapters, and onDestroyView undoes every registration.
 */
package com.seldevan.mer.team;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.CallbackBbg;
import com.seldevan.common.widget.ListViewBBG;
import com.seldevan.common.widget.WdTopBar;
import com.seldevan.cons.OrderStatusNew;
import com.seldevan.cons.ShopMode;
import com.seldevan.cons.ShopType;
import com.seldevan.mer.goods.BeanCata;
import com.seldevan.mer.goods.BeanGoods;
import com.seldevan.mer.goods.ICata;
import com.seldevan.mer.goods.LogicGoods;
import com.seldevan.mer.order.ActStat;
import com.seldevan.mer.shop.time.BeanCourTime;
import com.vellerix.mer.R;
import com.vellerix.mer.adapter.AdapterPagerView;
import com.vellerix.mer.app.AppContext;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.SharedPref;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.device.UsbUtil;
import com.vellerix.mer.utils.MyProperUtil;
import com.vellerix.mer.widget.CustomProgressDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.eventbus.Event;
import net.duohuo.dhroid.eventbus.EventBus;
import net.duohuo.dhroid.eventbus.OnEventListener;
import net.duohuo.dhroid.ioc.InjectUtil;
import net.duohuo.dhroid.ioc.annotation.Inject;
import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 成团订单
 *
 */
public final class MainTabTeam extends Fragment implements OrderStatusNew {
	/**
	 * Tab indexes; they index _adapters, the page views built in showTeamList and
	 * BeanTeam.getGoods, so all three must keep this order.
	 */
	static final int TAB_POSI_NEW = 0;
	static final int TAB_POSI_PACK = 1;
	static final int TAB_POSI_ONWAY = 2;
	static final int TAB_POSI_ARRIVED = 3;

	/**
	 * Shop singleton that is read for id, mode, type, team list and cached slot list throughout.
	 */
	private ShopBean mShop = ShopBean.getIns();

	@Inject
	private EventBus eventBus;
	@InjectView(id = R.id.bat_wtb)
	private WdTopBar _wtb;

	@InjectView(id = R.id.bat_vp)
	private ViewPager mViewPager;

	@InjectView(id = R.id.bat_tab)
	private TabLayout mOrderTab;

	// 视图
	private View _vAllGoods;
	private View _vAllMiddle;
	private TextView _tvAllOpt;
	private TextView _tvAllTime;
	private TextView _tvAllAmount;
	private TextView _tvAllAmountNew;
	private ListViewBBG _lvAllGoods;
	private TextView _tvAllNull;

	/**
	 * Database helper passed to the team-list requests in rqGetTeamList.
	 */
	private DBTeam _dbTeam;
	/**
	 * Slot list shown by showDialogCheckCourTime; _posiCourTime is the index of the selected slot
	 * in it.
	 */
	private List<BeanCourTime> _listCourTime;
	private int _posiCourTime;
	/**
	 * Selected slot; it owns the team list, the aggregated summary and its adapter, and keeps the
	 * expanded summary while another slot is shown.
	 */
	private BeanCourTimeTeam _courTimeCur;
	/**
	 * Summary that is expanded and refreshed: either the same object as _goodsAll or one team's
	 * summary for a tab, compared by reference in refreshData and onActivityResult.
	 */
	private BeanGoodsSum _goodsCur;
	private BeanGoodsSum _goodsAll;
	/**
	 * Four adapters indexed by TAB_POSI_*; null until showTeamList runs, so notifyAllList must not
	 * run before that.
	 */
	private AdapterTeam[] _adapters;
	private BaseAdapter _adapterAllGoods;
	/**
	 * One list shared by all four AdapterTeam instances and DialogPack; checkCourTime refills it
	 * in place so the adapters stay bound to it.
	 */
	private ArrayList<BeanTeam> _listTeam = new ArrayList<BeanTeam>();
	private CustomProgressDialog _dialog;
	private Context mContext;

	/**
	 * Colours passed to Util.showAndOrSub when showing a count of new items.
	 */
	private int _colorPos;
	private int _colorNeg;

	/**
	 * Null unless order notices are enabled, which makes playSound do nothing; _streamID holds the
	 * id returned by load.
	 */
	private SoundPool _sp;
	private int _streamID;
	private float _volume;

	/**
	 * Volume is the notification stream level as a fraction of its maximum, e.g. level 5 of 7
	 * plays at about 0.71.
	 */
	private void initSoundPool() {
		if (SharedPref.getIns().isOrderNotice()) {
			_sp = new SoundPool(4, AudioManager.STREAM_NOTIFICATION, 0);
			_streamID = _sp.load(mContext, R.raw.notification_ring, 1);
			AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
			float streamVolumeCurrent = am.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
			float streamVolumeMax = am.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
			_volume = streamVolumeCurrent / streamVolumeMax;
		}
	}

	private void playSound() {
		if (_sp != null) {
			_sp.play(_streamID, _volume, _volume, 1, 0, 1f);
		}
	}

	/**
	 * Fires 300000 ms (five minutes) after the last refreshData. On the new tab, if _goodsCur
	 * belongs to another tab, it is moved to the checked team's new-tab summary, or to _goodsAll
	 * when the all list is open. refreshData always reschedules, so the loop keeps going until
	 * onDestroyView clears the handler, and it only sends a request while the fragment is resumed,
	 * visible and on the new tab.
	 */
	private Handler _handlerRefresh = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			boolean isNeedRefresh;
			int tabPosiCur = mOrderTab.getSelectedTabPosition();
			if (tabPosiCur == TAB_POSI_NEW && !_goodsCur.isNew()) {
				int size = _listTeam.size();
				if (_lvAllGoods.getVisibility() != View.VISIBLE) {
					BeanTeam team;
					for (int i = 0; i < size; i++) {
						team = _listTeam.get(i);
						if (team.getGoods(TAB_POSI_NEW).isChecked()) {
							_goodsCur = team.getGoods(TAB_POSI_NEW);
							break;
						}
					}
				} else {
					_goodsCur = _goodsAll;
				}
			}
			isNeedRefresh = isResumed() && isVisible() && tabPosiCur == TAB_POSI_NEW;
			refreshData(isNeedRefresh);
		}
	};

	/**
	 * output[0] is an operation code and output[1] a position in _listTeam, both read through
	 * hashCode. Integer.hashCode is the value itself, so remove(int) removes by index rather than
	 * by object.
	 */
	private OnEventListener mOnEventListener = new OnEventListener() {
		@Override
		public Boolean doInUI(Event event) {
			Object[] output = event.getParams();
			BeanTeam teamSet;
			switch (output[0].hashCode()) {
			case ActShopTeam.OPT_ADD:
				_listTeam.add((BeanTeam) output[1]);
				break;
			case ActShopTeam.OPT_DEL:
				_listTeam.remove(output[1].hashCode());
				break;
			case ActShopTeam.OPT_SET:
				teamSet = _listTeam.get(output[1].hashCode());
				teamSet.set(output[2].toString(), output[3].hashCode());
				break;
			}
			notifyAllList();
			return false;
		}
	};

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The context and database helper are set here because onActivityCreated and the request
		// chain use them.
		mContext = getContext();
		_dbTeam = new DBTeam(mContext);

		return inflater.inflate(R.layout.base_act_tab, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Injection must come first because initView and initData use the injected bar, pager and
		// tabs; the listener is registered only after data setup has begun.
		InjectUtil.inject(this);

		// Both callbacks are empty, so these calls only start goods loading and USB receiver
		// registration.
		LogicGoods.getIns().initData(mContext, new LogicGoods.CallbackGetAll() {
			@Override
			public void suc(List<BeanCata> data) {

			}
		});
		UsbUtil.getIns().registerReceiver(mContext, new CallbackBbg() {
			@Override
			public void suc(Object rs) {

			}
		});

		_colorPos = getResources().getColor(R.color.app_style);
		_colorNeg = getResources().getColor(com.seldevan.common.R.color.black);

		initSoundPool();
		initView();
		initData();

		eventBus.registerListener("J", "", mOnEventListener);
	}

	/**
	 * Removing handler messages stops the five-minute loop and the sound pool is released.
	 * Watchers and the event listener are removed because they point at this fragment's views.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		UsbUtil.getIns().unregisterReceiver(mContext);
		eventBus.unregisterListener("J", mOnEventListener);
		_handlerRefresh.removeCallbacksAndMessages(null);
		if (_sp != null) {
			_sp.release();
			_sp = null;
		}
		LogicGoods.getIns().removeGoodsCataWatcher(_watcherCata);
		LogicGoods.getIns().removeGoodsWatcher(_watcherGoods);

		DialogPack.resetDialog();
		DialogPackRefreshAndShop.resetDialog();
	}

	/**
	 * requestCode is used as the team's index in _listTeam. If that team's summary for the current
	 * tab is the expanded one, it is refreshed at once. Otherwise it is marked with
	 * setRefreshForce, and either the aggregated summary is refreshed (team 0 while _goodsAll is
	 * shown) or changeVivible switches to the team and checks needUpdate.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			int tabPosi = mOrderTab.getSelectedTabPosition();
			BeanTeam team = _listTeam.get(requestCode);
			BeanGoodsSum _goods = team.getGoods(tabPosi);
			if (_goods == _goodsCur) {
				refreshData(true);
			} else {
				_goods.setRefreshForce();
				if (requestCode == 0 && _goodsCur == _goodsAll) {
					refreshData(true);
				} else {
					changeVivible(requestCode);
				}
			}
		}
	}

	/**
	 * The statistics button is added only for shops where isCap holds, and the back button is
	 * hidden.
	 */
	private void initView() {
		_wtb.setText(R.string.title_team);
		if (mShop.isCap()) {
			_wtb.setTextRight(R.string.statistics, new OnClickListener() {
				@Override
				public void onClick(View v) {
					mContext.startActivity(new Intent(mContext, ActStat.class));
				}
			});
		}
		_wtb.setGoneBack();
	}

	/**
	 * Only the new-tab page (isNew) binds the aggregated header fields, so those fields always
	 * point at views on the first page.
	 */
	@SuppressLint("InflateParams")
	private View getViewTab(boolean isNew, AdapterTeam adapterTeam) {
		View v = LayoutInflater.from(mContext).inflate(R.layout.main_tab_team, null);
		ListViewBBG lvTeam = (ListViewBBG) v.findViewById(R.id.mtt_lv);
		lvTeam.setAdapter(adapterTeam);

		if (isNew) {
			_vAllGoods = v.findViewById(R.id.mtt_v_all);
			_vAllMiddle = v.findViewById(R.id.it_v_middle);
			_tvAllOpt = (TextView) v.findViewById(R.id.it_tv_opt);
			_tvAllOpt.setText(R.string.mteam_opt_pack_all);
			_tvAllTime = (TextView) v.findViewById(R.id.it_tv_time);
			_tvAllAmount = (TextView) v.findViewById(R.id.it_tv_amount);
			_tvAllAmountNew = (TextView) v.findViewById(R.id.it_tv_amount_new);
			_lvAllGoods = (ListViewBBG) v.findViewById(R.id.it_lv);
			_tvAllNull = (TextView) v.findViewById(R.id.it_tv_null);

			// With the all list open, the button opens a pack dialog: DialogPackRefreshAndShop for
			// non-catering shops, DialogPack for catering. Otherwise it first opens the list with
			// isPack set, so the dialog follows once the data is ready.
			_tvAllOpt.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (_lvAllGoods.getVisibility() == View.VISIBLE) {
						if (mShop.getType() != ShopType.TYPE_CATER) {
							DialogPackRefreshAndShop.showDialog(MainTabTeam.this, _courTimeCur);
						} else {
							DialogPack.showDialogPack(MainTabTeam.this, _goodsAll, _courTimeCur, _listTeam);
						}
					} else {
						showAsAll(true);
					}
				}
			});
		}

		return v;
	}

	/**
	 * Shows the aggregated header stamped with the current time; tapping its middle opens the all
	 * list only when it is collapsed.
	 */
	private void initViewAll() {
		_vAllGoods.setVisibility(View.VISIBLE);

		_tvAllTime.setText(MyUtils.getFormatTime(System.currentTimeMillis()));
		_vAllMiddle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_lvAllGoods.getVisibility() == View.GONE) {
					showAsAll(false);
				}
			}
		});
	}

	/**
	 * Makes _goodsAll current and collapses every team row on the new tab. When needUpdate holds
	 * it requests data and rqGetAll opens the pack dialog after the response; otherwise the dialog
	 * opens at once if isPack is set.
	 */
	private void showAsAll(boolean isPack) {
		_goodsCur = _goodsAll;
		closeAll(TAB_POSI_NEW);
		_adapters[TAB_POSI_NEW].notifyDataSetChanged();

		if (_goodsCur.getList().isEmpty()) {
			_tvAllNull.setVisibility(View.VISIBLE);
		} else {
			_tvAllNull.setVisibility(View.GONE);
		}
		_lvAllGoods.setVisibility(View.VISIBLE);
		_goodsAll.setChecked(true);
		if (_goodsAll.needUpdate()) {
			rqGetAll(isPack);
		} else if (isPack) {
			DialogPack.showDialogPack(MainTabTeam.this, _goodsAll, _courTimeCur, _listTeam);
		}
	}

	/**
	 * Clears the checked state of the aggregated summary (new tab only) and of every team's
	 * summary for the tab, so at most the summary checked afterwards is expanded.
	 */
	private void closeAll(int tabPosi) {
		if (tabPosi == TAB_POSI_NEW && _goodsAll.isChecked()) {
			_goodsAll.setChecked(false);
			_lvAllGoods.setVisibility(View.GONE);
			_tvAllNull.setVisibility(View.GONE);
			_tvAllAmountNew.setVisibility(View.GONE);
			_adapterAllGoods.notifyDataSetChanged();
		}

		int size = _listTeam.size();
		for (int i = 0; i < size; i++) {
			_listTeam.get(i).getGoods(tabPosi).setChecked(false);
		}
	}

	/**
	 * Without a cached team list, the request chain builds the slots and finally calls
	 * showTeamList(0). Otherwise the first cached slot is used, and the title opens the slot
	 * chooser only when there are several slots. In both paths a request callback dismisses the
	 * progress dialog.
	 */
	private void initData() {
		_dialog = new CustomProgressDialog(mContext, R.string.mteam_d_init_data);
		if (mShop.getTeamList() == null) {
			_dialog.show();
			rqGetTeamList();
		} else {
			_dialog.show();

			_courTimeCur = (BeanCourTimeTeam) mShop.getListCourTime().get(0);
			if (mShop.getListCourTime().size() > 1) {
				_wtb.setText(_courTimeCur.toString());
				_listCourTime = mShop.getListCourTime();
				_posiCourTime = 0;
				_wtb.setOnClickListenerTitle(new OnClickListener() {
					@Override
					public void onClick(View v) {
						showDialogCheckCourTime();
					}
				});
			}

			showTeamList(System.currentTimeMillis());
		}
	}

	/**
	 * The Refresh button appears only when the slot has teams, which excuteClickRefresh relies on
	 * when it reads _listTeam.get(0). Each adapter gets its tab, its order status and a button
	 * text, or -1 for none; in stall mode packing and on-way rows get no button.
	 */
	private void showTeamList(long now) {
		_listTeam.clear();
		_listTeam.addAll(_courTimeCur.getListTeam());
		if (_listTeam.size() > 0) {
			_wtb.setTextLeft(R.string.refresh, new OnClickListener() {
				@Override
				public void onClick(View v) {
					clickRefresh();
				}
			});
		}

		_adapters = new AdapterTeam[4];
		_adapters[TAB_POSI_NEW] = new AdapterTeam(MainTabTeam.this, _listTeam, TAB_POSI_NEW, ORDER_STATUS_SAW, -1);
		_adapters[TAB_POSI_PACK] = new AdapterTeam(MainTabTeam.this, _listTeam, TAB_POSI_PACK, ORDER_STATUS_SHOP_ACCEPT, mShop.getMode() != ShopMode.MODE_STALL ? R.string.mteam_opt_onway : -1);
		_adapters[TAB_POSI_ONWAY] = new AdapterTeam(MainTabTeam.this, _listTeam, TAB_POSI_ONWAY, ORDER_STATUS_COUR_GOODS, mShop.getMode() != ShopMode.MODE_STALL ? R.string.mteam_opt_arrived : -1);
		_adapters[TAB_POSI_ARRIVED] = new AdapterTeam(MainTabTeam.this, _listTeam, TAB_POSI_ARRIVED, ORDER_STATUS_COUR_ARRIVE, -1);

		View[] viewList = { getViewTab(true, _adapters[TAB_POSI_NEW]), getViewTab(false, _adapters[TAB_POSI_PACK]), getViewTab(false, _adapters[TAB_POSI_ONWAY]), getViewTab(false, _adapters[TAB_POSI_ARRIVED]) };

		// Tab titles come from a string array and must follow the same order as viewList.
		AdapterPagerView mOrderPageViewAdapter = new AdapterPagerView(viewList, mContext.getResources().getStringArray(R.array.order_team_first));
		mViewPager.setAdapter(mOrderPageViewAdapter);
		mOrderTab.setTabsFromPagerAdapter(mOrderPageViewAdapter);
		mOrderTab.setTabGravity(TabLayout.GRAVITY_FILL);
		mOrderTab.setupWithViewPager(mViewPager);

		initGoodsAll(now);
		initViewAll();
	}

	/**
	 * If the expanded summary belongs to another tab, the team checked on the current tab is
	 * force-refreshed and shown. With no checked team, the new tab falls back to the aggregated
	 * summary and any other tab to the first team.
	 */
	private void excuteClickRefresh() {
		int tabCur = mOrderTab.getSelectedTabPosition();
		if (_goodsCur.getTabPosi() != tabCur) {
			BeanTeam team;
			int size = _listTeam.size();

			for (int i = 0; i < size; i++) {
				team = _listTeam.get(i);
				if (team.getGoods(tabCur).isChecked()) {
					team.getGoods(tabCur).setRefreshForce();
					changeVivible(i);
					return;
				}
			}
			if (tabCur == TAB_POSI_NEW) {
				_goodsCur = _goodsAll;
				refreshData(true);
			} else {
				_listTeam.get(0).getGoods(tabCur).setRefreshForce();
				changeVivible(0);
			}
		} else {
			refreshData(true);
		}
	}

	/**
	 * The Refresh button is hidden for 60000 ms after each press, so refreshes are at most one per
	 * minute.
	 */
	private void clickRefresh() {
		_dialog.setMessage(R.string.mteam_d_update_data);
		_dialog.show();

		excuteClickRefresh();

		// 一分钟内隐藏刷新按钮
		_wtb.setVisibilityLeftTv(View.GONE);
		new Handler() {
			@Override
			public void handleMessage(Message msg) {
				_wtb.setVisibilityLeftTv(View.VISIBLE);
			}
		}.sendEmptyMessageDelayed(0, 60000);
	}

	/**
	 * Util fills _dbTeam and posts a message whose obj is a Long time, passed on as initTime.
	 * Shops without their own aids get getTeamList; the others get getMyTeamList.
	 */
	private void rqGetTeamList() {
		Handler netHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				rqGetCourTime((Long) msg.obj);
			}
		};
		if (mShop.getMyAids() == null) {
			Util.getTeamList(mContext, _dbTeam, netHandler, mShop);
		} else {
			Util.getMyTeamList(mContext, _dbTeam, netHandler, mShop);
		}
	}

	/**
	 * Makes the slot's aggregated summary current, checked and forced to refresh, then binds its
	 * adapter before refreshData starts the first request.
	 */
	private void initGoodsAll(long now) {
		_goodsCur = _goodsAll = _courTimeCur.getGoodsAll();
		_goodsAll.setChecked(true);
		_goodsAll.setRefreshForce();
		_adapterAllGoods = _courTimeCur.getAdapterAllGoods();
		_lvAllGoods.setAdapter(_adapterAllGoods);
		// the goods watchers read _goodsAll and _adapterAllGoods, so they are added once those exist
		LogicGoods.getIns().addGoodsCataWatcher(_watcherCata);
		LogicGoods.getIns().addGoodsWatcher(_watcherGoods);

		refreshData(true);
	}

	/**
	 * removeMessages keeps only one pending tick; the delay restarts even when isRefresh is false.
	 */
	private void refreshData(boolean isRefresh) {
		if (isRefresh) {
			if (_goodsCur == _goodsAll) {
				rqGetAll(false);
			} else {
				rqGetTeamOne();
			}
		}
		_handlerRefresh.removeMessages(0);
		_handlerRefresh.sendEmptyMessageDelayed(0, 300000);
	}

	/**
	 * _goodsCur, the slot and its first flag are captured before the request, so the response
	 * updates the state that made it even if the slot changes meanwhile. data[0] is the aggregated
	 * summary and data[1] holds one row per team.
	 */
	private void rqGetAll(final boolean isPack) {
		final boolean _isFirst = _courTimeCur.isFirst();
		final BeanGoodsSum goodsCur = _goodsCur;
		final BeanCourTimeTeam courTimeReq = _courTimeCur;
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("sid", mShop.getId());
		map.put("aids", mShop.getMyAids());
		map.put("isFirst", _isFirst);
		map.put("sctid", _courTimeCur.getId());
		map.put("editor", AppContext.uid);
		map.put("mode", mShop.getMode());

		String url = MyProperUtil.getUrl(mContext, "get_team_all");

		new DhNet(url, map).doGet(new NetTask(mContext) {
			@Override
			public void doInUI(Response response, Integer transfer) {
				if (BbgJSONUtil.getInt(response.jSON(), "ok", 0) == 1) {
					JSONArray array = BbgJSONUtil.getJSONArray(response.jSON(), "data");
					goodsCur.set(BbgJSONUtil.getJSONObjectAt(array, 0));
					showGoodsAllData();
					try {
						JSONArray rs = array.getJSONArray(1);
						// First load of a slot: per-tab counts come from the rows and the first
						// flag is cleared. On later loads the rows only update new-item tags, with
						// a sound when the summary reports new items.
						if (_isFirst) {
							setTeamSum(rs, goodsCur.getRefreshTime());
							courTimeReq.setFirst(false);
						} else if (goodsCur.hasNew()) {
							Util.showAndOrSub(_tvAllAmountNew, goodsCur.getAmountNew(), _colorPos, _colorNeg);
							playSound();
							setNewTag(rs);
						} else {
							_tvAllAmountNew.setVisibility(View.GONE);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					_adapterAllGoods.notifyDataSetChanged();
					_dialog.dismiss();
					if (isPack) {
						DialogPack.showDialogPack(MainTabTeam.this, _goodsAll, _courTimeCur, _listTeam);
					}
				} else {
					_dialog.dismiss();
				}
			}

			// Rows are [teamId, amount]. A matching team's new-tab count is moved to the row's
			// amount by a delta, e.g. 3 stored and 5 received gives changeAmountAll(2). Matches
			// are nulled in a copy so each team is matched at most once; teams with no row and a
			// positive count are reset to zero.
			void setNewTag(JSONArray array) throws JSONException {
				int length = _listTeam.size();
				BeanTeam[] arrayTeam = _listTeam.toArray(new BeanTeam[length]);
				for (int i = 0; i < array.length(); i++) {
					JSONArray teamNew = array.getJSONArray(i);
					long teamId = teamNew.getLong(0);

					BeanTeam team;
					int j = 0;
					for (; j < length; j++) {
						team = arrayTeam[j];
						if (team != null && teamId == team.getId()) {
							team.getGoodsNew().changeAmountAll(teamNew.getInt(1) - team.getGoodsNew().getAmountAll());
							arrayTeam[j] = null;
							break;
						}
					}
				}
				for (int j = 0; j < length; j++) {
					BeanTeam team = arrayTeam[j];
					if (team != null) {
						if (team.getGoodsNew().getAmountAll() > 0) {
							team.getGoodsNew().changeAmountAll(0 - team.getGoodsNew().getAmountAll());
						}
					}
				}
				_adapters[TAB_POSI_NEW].notifyDataSetChanged();
			}

			// Rows are [teamId, status, amount]. The status picks the tab whose summary gets the
			// amount, any other status is ignored, and only the first team with that id is
			// updated.
			void setTeamSum(JSONArray array, long timeCur) throws JSONException {
				List<BeanTeam> listTeam = _listTeam;

				for (int i = 0; i < array.length(); i++) {
					JSONArray teamNew = array.getJSONArray(i);
					long teamId = teamNew.getLong(0);

					for (BeanTeam team : listTeam) {
						if (teamId == team.getId()) {
							int status = teamNew.getInt(1);
							int amountAll = teamNew.getInt(2);
							switch (status) {
							case ORDER_STATUS_SAW:
								team.getGoods(TAB_POSI_NEW).initAmountAll(amountAll, timeCur);
								break;
							case ORDER_STATUS_SHOP_ACCEPT:
								team.getGoods(TAB_POSI_PACK).initAmountAll(amountAll, timeCur);
								break;
							case ORDER_STATUS_COUR_GOODS:
								team.getGoods(TAB_POSI_ONWAY).initAmountAll(amountAll, timeCur);
								break;
							case ORDER_STATUS_COUR_ARRIVE:
								team.getGoods(TAB_POSI_ARRIVED).initAmountAll(amountAll, timeCur);
								break;
							}
							break;
						}
					}
				}

				notifyAllList();
			}
		});
	}

	/**
	 * An empty list clears the amount and hides the pack button. Otherwise the amount is shown and
	 * the button is revealed unless the shop is in store mode, where it keeps its current
	 * visibility.
	 */
	private void showGoodsAllData() {
		BeanGoodsSum goodsCur = _goodsCur;
		if (goodsCur.getList().isEmpty()) {
			_tvAllAmount.setText("");
			_tvAllNull.setVisibility(View.VISIBLE);
			_tvAllOpt.setVisibility(View.GONE);
		} else {
			_tvAllAmount.setText(Integer.toString(goodsCur.getAmountAll()));
			_tvAllNull.setVisibility(View.GONE);
			if (mShop.getMode() != ShopMode.MODE_STORE) {
				_tvAllOpt.setVisibility(View.VISIBLE);
			}
		}

		_tvAllTime.setText(MyUtils.getFormatTime(goodsCur.getRefreshTime()));
	}

	/**
	 * Requests one team's summary for its status; sid is sent only in stall mode. amountCur holds
	 * the count before the update, so a new-tab change moves the aggregated total by the
	 * difference, e.g. 4 to 7 adds 3.
	 */
	private void rqGetTeamOne() {
		final BeanGoodsSum goodsCur = _goodsCur;

		Map<String, Object> map = new HashMap<String, Object>();
		map.put("status", goodsCur.getStatus());
		map.put("teamId", goodsCur.getTeam().getId());
		map.put("sctid", _courTimeCur.getId());
		map.put("editor", AppContext.uid);
		map.put("mode", mShop.getMode());
		if (mShop.getMode() == ShopMode.MODE_STALL) map.put("sid", mShop.getId());

		String url = MyProperUtil.getUrl(mContext, "get_team_one");
		new DhNet(url, map).doGet(new NetTask(mContext) {
			@Override
			public void doInUI(Response response, Integer transfer) {
				if (BbgJSONUtil.getInt(response.jSON(), "ok", 0) == 1) {
					int amountCur = goodsCur.getAmountAll();
					goodsCur.set(BbgJSONUtil.getJSONObject(response.jSON(), "data"));
					_adapters[goodsCur.getTabPosi()].notifyDataSetChanged();

					if (goodsCur.hasNew() && goodsCur.isNew()) {
						_goodsAll.changeAmountAll(goodsCur.getAmountAll() - amountCur);
						_tvAllAmount.setText(Integer.toString(_goodsAll.getAmountAll()));
						Util.showAndOrSub(_tvAllAmountNew, _goodsAll.getAmountNewMem(), _colorPos, _colorNeg);

						if (_goodsAll.getAmountAll() > 0 && mShop.getMode() != ShopMode.MODE_STORE) {
							_tvAllOpt.setVisibility(View.VISIBLE);
						}
						playSound();
					}
					_dialog.dismiss();
				} else {
					_dialog.dismiss();
				}
			}
		});
	}

	/**
	 * Collapses every summary on the current tab, then expands the team at posi. It requests data
	 * only when needUpdate holds and otherwise just redraws.
	 */
	void changeVivible(int posi) {
		int tabPosi = mOrderTab.getSelectedTabPosition();
		closeAll(tabPosi);

		BeanTeam team = _listTeam.get(posi);
		_goodsCur = team.getGoods(tabPosi);
		_goodsCur.setChecked(true);

		if (_goodsCur.needUpdate()) {
			_dialog.show();
			rqGetTeamOne();
		} else {
			_adapters[tabPosi].notifyDataSetChanged();
		}
	}

	/**
	 * After an action on the packing or on-way tab, redraws that tab and the next status tab;
	 * other tabs are left as they are.
	 */
	void opt() {
		switch (mOrderTab.getSelectedTabPosition()) {
		case TAB_POSI_PACK:
			_adapters[TAB_POSI_PACK].notifyDataSetChanged();
			_adapters[TAB_POSI_ONWAY].notifyDataSetChanged();
			break;
		case TAB_POSI_ONWAY:
			_adapters[TAB_POSI_ONWAY].notifyDataSetChanged();
			_adapters[TAB_POSI_ARRIVED].notifyDataSetChanged();
			break;
		}
	}

	/**
	 * Removes the given positions from the aggregated summary and refreshes its counts; the pack
	 * button hides once the total reaches zero.
	 */
	void moveToPack(int[] posi) {
		_goodsAll.remove(posi);
		_adapterAllGoods.notifyDataSetChanged();
		_tvAllAmount.setText(Integer.toString(_goodsAll.getAmountAll()));
		Util.showAndOrSub(_tvAllAmountNew, _goodsAll.getAmountNew(), _colorPos, _colorNeg);

		if (_goodsAll.getAmountAll() == 0) _tvAllOpt.setVisibility(View.GONE);
		_adapters[TAB_POSI_NEW].notifyDataSetChanged();
		_adapters[TAB_POSI_PACK].notifyDataSetChanged();
	}

	/**
	 * Empties the aggregated summary and calls moveGoods(0) on every team; 0 equals TAB_POSI_NEW.
	 */
	void moveAllToPack() {
		_goodsAll.removeAll();
		_adapterAllGoods.notifyDataSetChanged();
		_tvAllAmount.setText("");
		_tvAllAmountNew.setVisibility(View.GONE);
		_tvAllOpt.setVisibility(View.GONE);

		for (BeanTeam team : _listTeam) {
			team.moveGoods(0);
		}
		_adapters[TAB_POSI_NEW].notifyDataSetChanged();
		_adapters[TAB_POSI_PACK].notifyDataSetChanged();
	}

	private void notifyAllList() {
		_adapters[TAB_POSI_NEW].notifyDataSetChanged();
		_adapters[TAB_POSI_PACK].notifyDataSetChanged();
		_adapters[TAB_POSI_ONWAY].notifyDataSetChanged();
		_adapters[TAB_POSI_ARRIVED].notifyDataSetChanged();
	}

	/**
	 * Only setGoods, setGoodsSn and refreshAllGoods act; they update the aggregated summary and
	 * every team, then redraw all lists. The other callbacks are empty.
	 */
	private LogicGoods.GoodsWatcher _watcherGoods = new LogicGoods.GoodsWatcher() {
		@Override
		public void addGoods(BeanGoods goods) {}

		@Override
		public void delGoods(BeanGoods goods) {}

		@Override
		public void setGoods(BeanGoods goods) {
			_adapterAllGoods.notifyDataSetChanged();
			notifyAllList();
		}

		@Override
		public void setGoodsCata(BeanGoods goods) {}

		@Override
		public void setGoodsSn(BeanGoods goods) {
			_goodsAll.notifySetGoodsSn(goods);
			_adapterAllGoods.notifyDataSetChanged();

			for (BeanTeam team : _listTeam) {
				team.notifySetGoodsSn(goods);
			}
			notifyAllList();
		}

		@Override
		public void setGoodsStatus(BeanGoods goods, boolean needChangeList) {}

		@Override
		public void refreshAllGoods() {
			_goodsAll.notifyRefreshGoods();
			_adapterAllGoods.notifyDataSetChanged();

			for (BeanTeam team : _listTeam) {
				team.notifyRefreshGoods();
			}
			notifyAllList();
		}
	};

	/**
	 * Only setCataSn acts, passing the category change to the aggregated summary and each team
	 * before redrawing.
	 */
	private LogicGoods.GoodsCataWatcher _watcherCata = new LogicGoods.GoodsCataWatcher() {
		@Override
		public void delCata(BeanCata cata) {}

		@Override
		public void setCata(BeanCata cata) {}

		@Override
		public void setCataSn(BeanCata cata) {
			_goodsAll.notifySetCataSn(cata);
			_adapterAllGoods.notifyDataSetChanged();

			for (BeanTeam team : _listTeam) {
				team.notifySetCataSn(cata);
			}
			notifyAllList();
		}

		@Override
		public void setCataStatus(BeanCata cata) {}

		@Override
		public void addCata(ICata father, BeanCata cata) {}
	};

	/**
	 * Builds one slot per row. now is the time as HHMM, e.g. 14:35 gives 1435. Slots whose
	 * deadline is not after now are moved to the end and dated tomorrow (MM-dd, 86400000 ms
	 * ahead). The loop runs at most length times, so if every deadline has passed, every slot is
	 * rotated once and dated tomorrow. An empty response gives one default slot and no title
	 * chooser. The progress dialog is dismissed even when ok is not 1.
	 */
	private void rqGetCourTime(final long initTime) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("sid", mShop.getId());

		String url = MyProperUtil.getUrl(mContext, "getCourTimeList");
		new DhNet(url, map).doGet(new NetTask(mContext) {
			@Override
			public void doInUI(Response response, Integer transfer) {
				if (BbgJSONUtil.getInt(response.jSON(), "ok", 0) == 1) {
					JSONArray array = BbgJSONUtil.getJSONArray(response.jSON(), "data");
					int length = array.length();
					List<BeanCourTime> listCourTime = new ArrayList<BeanCourTime>(length);
					_listCourTime = listCourTime;

					if (length > 0) {
						Calendar calendar = Calendar.getInstance();
						int now = calendar.get(Calendar.HOUR_OF_DAY) * 100 + calendar.get(Calendar.MINUTE);

						int i = 0;
						for (; i < length; i++) {
							listCourTime.add(new BeanCourTimeTeam(mContext, BbgJSONUtil.getJSONObjectAt(array, i), initTime, mShop.getTeamList()));
						}

						i = 0;

						calendar.setTimeInMillis(calendar.getTimeInMillis() + 86400000);
						SimpleDateFormat sdf = new SimpleDateFormat("MM-dd");
						String tomorrow = sdf.format(calendar.getTime());

						for (; i < length; i++) {
							BeanCourTime courTime = listCourTime.get(0);
							if (listCourTime.get(0).getDeadline() > now) {
								break;
							}
							listCourTime.add(listCourTime.remove(0));
							courTime.setOrderDay(tomorrow);
						}

						_wtb.setOnClickListenerTitle(new OnClickListener() {
							@Override
							public void onClick(View v) {
								showDialogCheckCourTime();
							}
						});
					} else {
						listCourTime.add(new BeanCourTimeTeam(mContext, initTime, mShop.getTeamList()));
					}

					mShop.setListCourTime(listCourTime);
					_courTimeCur = (BeanCourTimeTeam) listCourTime.get(0);

					String time = _courTimeCur.toString();
					if (time != null) {
						_wtb.setText(time);
					}
					_posiCourTime = 0;
					showTeamList(0);
				}
				_dialog.dismiss();
			}
		});
	}

	/**
	 * The outgoing slot keeps its expanded summary, so returning to it restores that state.
	 * _listTeam is refilled in place to keep the adapters bound, and the aggregated list starts
	 * collapsed. It is opened again only when the restored current summary is the aggregated one.
	 */
	private void checkCourTime(int posi) {
		_courTimeCur.setGoodsCur(_goodsCur);
		_courTimeCur = (BeanCourTimeTeam) _listCourTime.get(posi);

		_wtb.setText(_courTimeCur.toString());

		_posiCourTime = posi;
		_listTeam.clear();
		_listTeam.addAll(_courTimeCur.getListTeam());
		for (AdapterTeam adapter : _adapters) {
			adapter.notifyDataSetChanged();
		}

		_goodsAll = _courTimeCur.getGoodsAll();
		_goodsCur = _courTimeCur.getGoodsCur();

		_adapterAllGoods = _courTimeCur.getAdapterAllGoods();
		_lvAllGoods.setAdapter(_adapterAllGoods);
		_lvAllGoods.setVisibility(View.GONE);
		_tvAllNull.setVisibility(View.GONE);
		_tvAllAmountNew.setVisibility(View.GONE);

		if (_goodsAll == _goodsCur) {
			showAsAll(false);
			showGoodsAllData();
		} else {
			_tvAllAmount.setText(Integer.toString(_goodsAll.getAmountAll()));
		}
	}

	/**
	 * Single-choice dialog over the slots with the current slot preselected; choosing one switches
	 * to it and closes the dialog.
	 */
	private void showDialogCheckCourTime() {
		ArrayAdapter<BeanCourTime> adapter = new ArrayAdapter<BeanCourTime>(mContext, android.R.layout.simple_list_item_1, _listCourTime);

		new AlertDialog.Builder(mContext).setTitle(R.string.mtt_dt_check_cour_time).setSingleChoiceItems(adapter, _posiCourTime, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				checkCourTime(which);
				dialog.dismiss();
			}
		}).create().show();
	}
}
