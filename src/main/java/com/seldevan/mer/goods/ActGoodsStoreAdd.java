package com.seldevan.mer.goods;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.NetBbg;
import com.seldevan.common.widget.WdTopBar;
import com.seldevan.mer.shop.stall.ActShopStall;
import com.seldevan.mer.shop.stall.ActStallDetail;
import com.seldevan.mer.shop.stall.BeanStall;
import com.seldevan.mer.shop.stall.LogicStall;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.utils.NetUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.duohuo.dhroid.eventbus.EventBus;
import net.duohuo.dhroid.ioc.annotation.Inject;
import net.duohuo.dhroid.ioc.annotation.InjectView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品进货
 */
public final class ActGoodsStoreAdd extends BaseAct {
	@InjectView(id = R.id.gasa_wtb)
	private WdTopBar _wtb;

	@InjectView(id = R.id.gasa_lv_goods)
	private ListView _lvGoods;

	@InjectView(click = "onClickCallBack", id = R.id.gasa_tv_stall)
	private TextView tvStall;

	private List<BeanGoods> _listGoods;
	@InjectView(id = R.id.gasa_lv_stall)
	private ListView _lvStall;

	private AdapterGoodsStall _adapterGoods;
	private AdapterStall _adapterStall;
	private List<BeanStall> _listStall;
	private BeanStall _stallSelected;
	final int RQ_CODE_ADD = 0;
	@Inject
	private EventBus eventBus;
	private int _posiStall;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.goods_act_store_add);
		
		//初始化商铺列表。如果已有数据，直接initView()
		final LogicStall logicStall = LogicStall.getIns();
		// The stall list is null until it has been fetched once. initView indexes it, so initView
		// runs only after the list is present.
		_listStall = logicStall.getListStall();
		if (_listStall == null) {
			logicStall.rqGetStallList(this, new NetUtil.NetRqSuc() {

				@Override
				public void handleSuc() {
					_listStall = logicStall.getListStall();
					initView();
				}
			});
		} else {
			initView();
		}
		// These watchers are removed in onDestroy. Each registration here needs that matching
		// removal.
		LogicStall.getIns().addWatcher(_watcherStall);
		LogicGoods.getIns().addGoodsWatcher(_goodsWatcher);
	}

	private void initView() {
		_listGoods = new ArrayList<BeanGoods>();
		_adapterGoods = new AdapterGoodsStall(this, _listGoods, getIntent()
				.getBooleanExtra(MainFgGoods.INTENT_EXTRA_IS_NORMAL_LIST, true), _posiStall);
		_lvGoods.setAdapter(_adapterGoods);

		_adapterStall = new AdapterStall(this, _listStall);
		_lvStall.setAdapter(_adapterStall);
		_lvStall.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				selectShop(position);
			}
		});
		_lvStall.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Returning true consumes the long press, so no item click follows it.
				showDialogStallOpt(_listStall.get(position));
				return true;
			}
		});
		// With no stalls, nothing is selected and _stallSelected stays null.
		if (_listStall.size() > 0) {
			selectShop(0);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LogicStall.getIns().removeWatcher(_watcherStall);
		LogicGoods.getIns().removeGoodsWatcher(_goodsWatcher);
	}

	public void onClickCallBack(View v) {
		startActivity(new Intent(this, ActShopStall.class));
	}

	/** 商铺操作 */
	private void showDialogStallOpt(final BeanStall stall) {
		new AlertDialog.Builder(this).setNegativeButton(
				R.string.app_log_opt_detail,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent it = new Intent(ActGoodsStoreAdd.this,
								ActStallDetail.class);
						it.putExtra(ActStallDetail.INTENT_EXTRA_ID, stall.getId());
						startActivity(it);
					}
				}).setPositiveButton(R.string.dt_call,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						MyUtils.call(ActGoodsStoreAdd.this, stall.getTel());
					}
				}).create().show();
	}

	@Override
	public void onBackPressed() {
		back();
	}

	protected void back() {
		WgTaxSet wts = DialogUtil.resetDialogAddGoodsStore();
		// The category check runs before finish so it still sees this screen's dialog state.
		if (wts != null) {// 检查品类是否变化
			wts.getWgCata().checkCataChanged();
		}
		finish();
	}

	private void selectShop(int position) {
		_posiStall = position;
		// Clearing first keeps the previous stall's goods from showing while the new stall's goods
		// load.
		_listGoods.clear();
		_stallSelected = _listStall.get(position);
		_adapterStall.setSelectedPosition(position);
		_adapterStall.notifyDataSetChanged();
		_adapterGoods.setStall(position);
		// A null goods list means the stall has not been fetched yet. A cached list is reused
		// without a request.
		if (_stallSelected.getGoodsList() == null) {
			getAllGoodsStall(_stallSelected);
		} else {
			_listGoods.addAll(_stallSelected.getGoodsList());
			_adapterGoods.notifyDataSetChanged();
		}
	}

	/** 获取某一商铺当前销售的商品list */
	private void getAllGoodsStall(final BeanStall stall) {
		NetBbg.getBbgUi(new StringBuilder("shop/get_shop_term").append("?id=")
				.append(stall.getId()),
				new Handler() {
					// The catalogue is taken when the handler is created, not when the response
					// arrives.
					List<BeanCata> cataStore = LogicGoods.getIns().getCatas();

					@Override
					public void handleMessage(Message msg) {
						JSONObject jo = (JSONObject) msg.obj;
						// Two requests ask for the same goods; the answer that comes second is
						// skipped, so no goods is listed twice.
						// Only a successful response caches the goods on the stall. Otherwise the
						// stall's goods list stays null, so selecting the stall again repeats the
						// request.
						if (NetBbg.isSuc(msg) && stall.getGoodsList() == null) {
							List<BeanGoods> listGoods = new ArrayList<BeanGoods>();
							parseCata(BbgJSONUtil.getJSONArray(jo, "catas"),
									listGoods);
							stall.setGoodsList(listGoods);
							if (stall == _stallSelected) {
								_listGoods.addAll(listGoods);
								_adapterGoods.notifyDataSetChanged();
							}
						}
					}

					private void parseCata(JSONArray ja,
							List<BeanGoods> listGoods) {
						int len = ja.length();
						for (int i = 0; i < len; i++) {
							JSONObject joCata = BbgJSONUtil.getJSONObjectAt(ja,
									i);
							// Categories nest. A node with "catas" is searched recursively, and
							// only nodes without it carry goods.
							if (joCata.has("catas")) {
								parseCata(BbgJSONUtil.getJSONArray(joCata,
										"catas"), listGoods);
							} else {
								JSONArray jaGoodsTop = BbgJSONUtil
										.getJSONArray(joCata, "goods");
								// Each leaf category's "goods" holds two nested arrays, read at
								// indices 0 and 1. A JSONException is caught per index, so a bad
								// first array does not stop the second from being read.
								for (int j = 0; j < 2; j++) {
									try {
										JSONArray jaGoods = jaGoodsTop
												.getJSONArray(j);
										int lenK = jaGoods.length();
										for (int k = 0; k < lenK; k++) {
											JSONObject joGoods = BbgJSONUtil
													.getJSONObjectAt(jaGoods, k);
											BeanGoods goods = new BeanGoods(
													joGoods);
											// A goods already held in LogicGoods' catalogue
											// replaces the freshly parsed one. The list then
											// shares that instance, so changes made through
											// LogicGoods show here.
											BeanGoods goodsInStore = getGoodsInStore(
													cataStore, goods.getId());
											if (goodsInStore != null) {
												goods = goodsInStore;
											}
											listGoods.add(goods);
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}
						}
					}

					private BeanGoods getGoodsInStore(List<BeanCata> listCata,
							long gid) {
						Iterator<BeanCata> itrCata = listCata.iterator();
						while (itrCata.hasNext()) {
							BeanCata cata = itrCata.next();
							BeanGoods goods;
							// Depth-first search in which the first match wins. Leaf categories
							// check the normal list before the offline list, and a goods matches
							// when its store's getGidStall equals the parsed id.
							if (cata.isLast()) {
								goods = getGoods(cata.getListNormal(), gid);
								if (goods != null) {
									return goods;
								}
								goods = getGoods(cata.getListOffline(), gid);
							} else {
								goods = getGoodsInStore(cata.getCatas(), gid);
							}
							if (goods != null) {
								return goods;
							}
						}
						return null;
					}

					private BeanGoods getGoods(List<BeanGoods> listGoods,
							long gid) {
						Iterator<BeanGoods> itr = listGoods.iterator();
						while (itr.hasNext()) {
							BeanGoods goods = itr.next();
							if (goods.getStore().getGidStall() == gid) {
								return goods;
							}
						}
						return null;
					}
				});
		
		
		NetBbg.getBbgUi(new NetBbg.GetBbg() {
			List<BeanCata> cataStore = LogicGoods.getIns().getCatas();

			@Override
			public void response(JSONObject jo) {
				// Only a successful response caches the goods on the stall. Otherwise getGoodsList
				// stays null and the next selectShop retries.
				if (NetBbg.isSuc(jo) && stall.getGoodsList() == null) {
					List<BeanGoods> listGoods = new ArrayList<BeanGoods>();
					parseCata(BbgJSONUtil.getJSONArray(jo, "data"), listGoods);
					stall.setGoodsList(listGoods);
					if (stall == _stallSelected) {
						_listGoods.addAll(listGoods);
						_adapterGoods.notifyDataSetChanged();
					}
				}
			}

			@Override
			public StringBuilder urlPathAndData() {
				return new StringBuilder("shop/get_shop_term").append("?id=")
						.append(stall.getId());
			}

			private void parseCata(JSONArray ja, List<BeanGoods> listGoods) {
				int len = ja.length();
				for (int i = 0; i < len; i++) {
					JSONObject joCata = BbgJSONUtil.getJSONObjectAt(ja, i);
					if (joCata.has("catas")) {
						parseCata(BbgJSONUtil.getJSONArray(joCata, "catas"),
								listGoods);
					} else {
						JSONArray jaGoodsTop = BbgJSONUtil.getJSONArray(joCata,
								"goods");

						for (int j = 0; j < 2; j++) {
							try {
								JSONArray jaGoods = jaGoodsTop.getJSONArray(j);
								int lenK = jaGoods.length();
								for (int k = 0; k < lenK; k++) {
									JSONObject joGoods = BbgJSONUtil
											.getJSONObjectAt(jaGoods, k);
									BeanGoods goods = new BeanGoods(joGoods);
									BeanGoods goodsInStore = getGoodsInStore(
											cataStore, goods.getId());
									if (goodsInStore != null) {
										goods = goodsInStore;
									}
									listGoods.add(goods);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}

			private BeanGoods getGoodsInStore(List<BeanCata> listCata, long gid) {
				Iterator<BeanCata> itrCata = listCata.iterator();
				while (itrCata.hasNext()) {
					BeanCata cata = itrCata.next();
					BeanGoods goods;
					if (cata.isLast()) {
						goods = getGoods(cata.getListNormal(), gid);
						if (goods != null) {
							return goods;
						}
						goods = getGoods(cata.getListOffline(), gid);
					} else {
						goods = getGoodsInStore(cata.getCatas(), gid);
					}
					if (goods != null) {
						return goods;
					}
				}
				return null;
			}

			private BeanGoods getGoods(List<BeanGoods> listGoods, long gid) {
				Iterator<BeanGoods> itr = listGoods.iterator();
				while (itr.hasNext()) {
					BeanGoods goods = itr.next();
					if (goods.getStore().getGidStall() == gid) {
						return goods;
					}
				}
				return null;
			}
		});
	}

	private LogicGoods.GoodsWatcher _goodsWatcher = new LogicGoods.GoodsWatcher() {

		@Override
		public void setGoodsStatus(BeanGoods goods, boolean needChangeList) {
			if (_adapterGoods != null) {
				_adapterGoods.notifyDataSetChanged();
			}
		}

		@Override
		public void setGoodsSn(BeanGoods goods) {
		}

		@Override
		public void setGoodsCata(BeanGoods goods) {
			if (_adapterGoods != null) {
				_adapterGoods.notifyDataSetChanged();
			}
		}

		@Override
		public void setGoods(BeanGoods goods) {
			if (_adapterGoods != null) {
				_adapterGoods.notifyDataSetChanged();
			}
		}

		@Override
		public void refreshAllGoods() {
		}

		@Override
		public void delGoods(BeanGoods goods) {
			if (_adapterGoods != null) {
				_adapterGoods.notifyDataSetChanged();
			}
		}

		@Override
		public void addGoods(BeanGoods goods) {
			if (_adapterGoods != null) {
				_adapterGoods.notifyDataSetChanged();
			}
		}
	};

	private LogicStall.WatcherStall _watcherStall = new LogicStall.WatcherStall() {
		@Override
		public void setStatus(BeanStall stall) {
			if (_adapterGoods == null) {
				return;
			}
			_adapterGoods.notifyDataSetChanged();
			_adapterStall.notifyDataSetChanged();
		}

		@Override
		public void add(BeanStall stall) {
			if (_adapterStall != null) {
				_adapterStall.notifyDataSetChanged();
			}
		}

		@Override
		public void setSn(int from, int to) {
			// Keeps _posiStall on the same stall after a stall moves from index from to index to.
			// With 3 selected, moving 1 to 4 shifts 2..4 down one, so 3 becomes 2; moving 5 to 2
			// shifts 2..4 up one, so 3 becomes 4.
			if (from == _posiStall) {
				_posiStall = to;
			} else if (from < to) {
				if (_posiStall > from && _posiStall <= to) {
					_posiStall--;
				}
			} else {
				if (_posiStall >= to && _posiStall < from) {
					_posiStall++;
				}
			}
			if (_adapterStall != null) {
				_adapterStall.notifyDataSetChanged();
			}
		}

		@Override
		public void del(BeanStall stall) {
			if (_adapterGoods == null) {
				return;
			}
			// When the selected stall is removed, a neighbour is selected instead. If its sn is at
			// or past the last index of _listStall, the selection steps back one so selectShop
			// gets an index inside the list. If no stall is left, the selection is cleared.
			if (stall == _stallSelected) {
				if (stall.getSn() >= (_listStall.size() - 1)) {
					_posiStall--;
				}
				if (_posiStall < 0) {
					_stallSelected = null;
					_listGoods.clear();
					_adapterGoods.notifyDataSetChanged();
					_adapterStall.notifyDataSetChanged();
				} else {
					selectShop(_posiStall);
				}
			} else if (stall.getSn() < _posiStall) {
				_posiStall--;
			}
		}
	};
}
