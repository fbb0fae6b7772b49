/*
 * Shows one delivery team's orders in a four-page tabbed pager: a first page for the status passed
 * in the intent, then three paged history lists for shipping, success and cancelled status codes,
 * all loaded from the get_order_list_team endpoint. The first page lists either orders or, for
 * some team types, the team's addresses grouped from those orders. An address can be opened in
 * ActTeamAddrOrder or marked finished, which moves its orders to the shipping page and posts
 * team_room_finish. A top-bar button may print the current list on a receipt printer, connecting
 * first if needed and then reporting the printed orders through team_print_cour. Status or print
 * reports that fail are stored through DBFactory's request store.
 */
package com.seldevan.mer.team;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.CallbackBbg;
import com.seldevan.common.widget.WdTopBar;
import com.seldevan.cons.MsgTag;
import com.seldevan.cons.OrderStatusNew;
import com.seldevan.cons.ShopMode;
import com.seldevan.cons.ShopType;
import com.vellerix.mer.R;
import com.vellerix.mer.adapter.AdapterPagerView;
import com.vellerix.mer.app.AppContext;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.db.DBFactory;
import com.vellerix.mer.device.BbgWriter;
import com.vellerix.mer.device.CallbackConn;
import com.vellerix.mer.device.UsbUtil;
import com.vellerix.mer.device.printer.ActPrinter;
import com.vellerix.mer.device.printer.PrintCont;
import com.vellerix.mer.device.printer.PrintUtil;
import com.vellerix.mer.device.printer.Printer;
import com.vellerix.mer.utils.MyProperUtil;
import com.vellerix.mer.widget.CustomProgressDialog;
import com.vellerix.mer.widget.RefreshListViewOrder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;
import net.duohuo.dhroid.view.PullToRefreshBase;
import net.duohuo.dhroid.view.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ActTeam extends BaseAct implements OrderStatusNew {

	// -参数list
	static final String INTENT_POSI_TEAM = "a";
	/**
	 * Intent extra key for an index into the order_team_first string array, whose entry becomes
	 * the first tab's title; it defaults to 0.
	 */
	static final String INTENT_TAB_POSI = "f";
	/**
	 * Intent extra key for the order status queried for the first tab; it defaults to
	 * ORDER_STATUS_SAW and also decides the row layout, the top-bar button and the result of
	 * showNewAsOrder.
	 */
	static final String INTENT_TAB_STAUTS = "g";

	// --控件list
	@InjectView(id = R.id.bat_wtb)
	private WdTopBar _wtb;

	@InjectView(id = R.id.bat_tab)
	private TabLayout mOrderTab;
	@InjectView(id = R.id.bat_vp)
	private ViewPager mViewPager;

	/**
	 * History pages for shipping and cancelled orders, kept in fields because the first tab's
	 * AdapterOrderTeam receives them and rqSetStatusRoom appends finished orders to the shipping
	 * page.
	 */
	private RefreshListViewOrder<BeanItemOrder> _vCourFinish, _vCancel;

	// --变量list
	private ListView _lvNew;
	/**
	 * Adapter of the first tab: an AdapterOrderTeam over orders, or an ArrayAdapter over
	 * addresses; it is replaced on every successful non-empty fetch.
	 */
	private BaseAdapter _adapterNew;
	/**
	 * Rows of the first tab, either BeanItemOrder items or, in address mode, the team's addresses
	 * that hold orders; it is null after an empty reply, which the print and send buttons check.
	 */
	private List<? extends BaseItemOrderNew> _listNew;
	/**
	 * Id of the last element of the latest first-tab reply when the status is not
	 * ORDER_STATUS_SAW; it is sent as idMax when a whole-list print is reported.
	 */
	private Long _idMax;

	/**
	 * When true, a quick second tap on an address row finishes that address instead of opening it;
	 * only the long-press dialog changes it.
	 */
	private boolean _isDoubleClick;
	private BeanTeam _team;
	/**
	 * _posiTeam indexes ShopBean's team list and is forwarded to ActTeamAddrOrder; _today is
	 * computed once in onCreate and passed to every BeanItemOrder built here.
	 */
	private int _posiTeam, _tab0Status, _today;

	/**
	 * Status values sent as the status query parameter for the three history pages.
	 */
	private final int ORDER_TYPE_CANCELED = 9;
	private final int ORDER_TYPE_ONSHIP = 16;
	private final int ORDER_TYPE_SUCCESS = 5;

	private ShopBean mShop = ShopBean.getIns();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base_act_tab);

		// Registers a USB receiver for the activity's lifetime with an empty success callback;
		// onDestroy removes it.
		UsbUtil.getIns().registerReceiver(this, new CallbackBbg() {
			@Override
			public void suc(Object o) {
			}
		});

		Calendar cd = Calendar.getInstance();
		// Packs the Calendar year, month field and day into one int as year*10000 + month*100 +
		// day.
		_today = (cd.get(Calendar.YEAR) * 10000 + cd.get(Calendar.MONTH) * 100 + cd.get(Calendar.DAY_OF_MONTH));
		initView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		UsbUtil.getIns().unregisterReceiver(this);
	}

	private void initView() {
		Intent it = getIntent();
		_posiTeam = it.getIntExtra(INTENT_POSI_TEAM, 0);
		_team = mShop.getTeamList().get(_posiTeam);
		_tab0Status = it.getIntExtra(INTENT_TAB_STAUTS, ORDER_STATUS_SAW);
		_wtb.setText(_team.getName());

		// The array order fixes the page order: current orders, shipping, success, cancelled. Each
		// history view starts loading its first page as soon as it is created.
		View[] vPager = new View[]{getVNew(),
				_vCourFinish = getViewOrderList(ORDER_TYPE_ONSHIP),
				getViewOrderList(ORDER_TYPE_SUCCESS),
				_vCancel = getViewOrderList(ORDER_TYPE_CANCELED)};

		String[] mTitles = getResources().getStringArray(R.array.order_team_second);
		// Only the first title is swapped, chosen from order_team_first by the INTENT_TAB_POSI
		// extra, so each entry point can label the first page differently.
		mTitles[0] = getResources().getStringArray(R.array.order_team_first)[getIntent().getIntExtra(INTENT_TAB_POSI, 0)];

		AdapterPagerView mOrderPageViewAdapter = new AdapterPagerView(vPager, mTitles);
		mOrderTab.setTabsFromPagerAdapter(mOrderPageViewAdapter);
		mViewPager.setAdapter(mOrderPageViewAdapter);
		mOrderTab.setTabGravity(TabLayout.GRAVITY_FILL);
		// Links tab selection and page swipes in both directions.
		mOrderTab.setupWithViewPager(mViewPager);
	}

	private View getVNew() {
		// Builds the first page and starts its fetch at once; the inner list is kept in _lvNew so
		// that listeners and adapters can be set on it later.
		final PullToRefreshListView ptrlv = new PullToRefreshListView(this, 1);
		_lvNew = ptrlv.getRefreshableView();
		ptrlv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			private long timeRefresh = System.currentTimeMillis();

			@Override
			public void onRefresh(int refreshDirection) {
				// A pull fetches only when more than ten seconds have passed since timeRefresh,
				// which is set when the listener is created; an earlier pull just closes the
				// indicator.
				if (System.currentTimeMillis() - timeRefresh > 10_000L) {
					getOrderListNew(ptrlv);
				} else {
					ptrlv.onRefreshComplete();
				}
			}
		});

		getOrderListNew(ptrlv);

		// Address rows, where showNewAsOrder is false, get tap and long-press handling; order rows
		// get none here.
		if (!showNewAsOrder(_team.getType())) {
			initAddrItemClickListener();
		}

		// A top-bar action is added only outside stall mode. A print button appears for
		// shop-accept status when the shop is fresh-type or the team is a room type. A message
		// button appears when couriers have arrived, the team is normal and the shop's tags
		// include TAG_WX_MSG.
		if (mShop.getMode() != ShopMode.MODE_STALL) {
			if (_tab0Status == ORDER_STATUS_SHOP_ACCEPT) {
				if (mShop.getType() == ShopType.TYPE_FRESH || _team.getType() == BeanTeam.TYPE_ROOM || _team.getType() == BeanTeam.TYPE_ROOM_ADDR) {
					initAsRoom();
				}
			} else if (_tab0Status == ORDER_STATUS_COUR_ARRIVE && _team.getType() == BeanTeam.TYPE_NORMAL && MyUtils.and(mShop.getTagMsg(), MsgTag.TAG_WX_MSG)) {
				initWtbSendMsg();
			}
		}


		return ptrlv;
	}

	private void initAddrItemClickListener() {
		_lvNew.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			private long clickTime = 0;
			private int clickPosi = -1;

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (_isDoubleClick) {
					long secondClickTime = System.currentTimeMillis();
					// Only active in double-click mode. The first tap records the time and row, and
					// a second tap on the same row within 250 ms marks the address finished.
					// clickTime is reset after a match.
					if (secondClickTime - clickTime > 250L || position != clickPosi) {// 大于250毫秒，就不认为是双击
						clickTime = secondClickTime;
						clickPosi = position;
					} else {
						clickTime = 0;
						rqSetStatusRoom(position);
					}
				} else {
					// Outside double-click mode, a single tap opens the address's orders.
					gotoActTeamAddrOrder(position);
				}
			}
		});

		_lvNew.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Returning true consumes the long press, so the item-click listener does not also
				// fire for it.
				showDialogAddrOpt(position);
				return true;
			}
		});
	}

	/**
	 * Offers three actions per address. The positive button toggles double-click mode, and turning
	 * it on needs the confirmation in showDialogCourFinish. The negative button opens the detail,
	 * and the neutral button finishes the address at once.
	 */
	private void showDialogAddrOpt(final int posiAddr) {
		new AlertDialog.Builder(this).setPositiveButton(_isDoubleClick ? R.string.at_d_pos_cour_close : R.string.at_d_pos_cour_open, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (_isDoubleClick) {
					_isDoubleClick = false;
				} else {
					showDialogCourFinish();
				}
			}
		}).setNegativeButton(R.string.app_log_opt_detail, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				gotoActTeamAddrOrder(posiAddr);
			}
		}).setNeutralButton(R.string.order_opt_cour_finish, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				rqSetStatusRoom(posiAddr);
			}
		}).create().show();
	}

	private void showDialogCourFinish() {
		new AlertDialog.Builder(this).setTitle(R.string.dialog_alert)
				.setMessage(R.string.dm_mode_got_goods_dc)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						_isDoubleClick = true;
					}
				}).create().show();
	}

	/**
	 * Puts a print button on the top bar that prints the whole current list, or explains that
	 * there is nothing to print while _listNew is null.
	 */
	private void initAsRoom() {
		_wtb.setTextRight(R.string.print_receive, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_listNew != null) {
					printCour(false, null);
				} else {
					showDialogForPrint();
				}
			}
		});
	}

	private void showDialogForPrint() {
		new AlertDialog.Builder(this).setTitle(R.string.dialog_alert)
				.setMessage(R.string.at_dm_no_order_for_print)
				.setPositiveButton(R.string.known, null)
				.create().show();
	}

	/**
	 * Sends the arrival message for the current list; a tap while _listNew is null does nothing.
	 */
	private void initWtbSendMsg() {
		_wtb.setTextRight(R.string.at_bt_send, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_listNew != null) {
					MyUtils.showDialogSendMsgTeamArrive(ActTeam.this, _team.getName(),
							_listNew, null);
				}
			}
		});
	}

	private void gotoActTeamAddrOrder(int posi) {
		Intent intent = new Intent(this, ActTeamAddrOrder.class);
		intent.putExtra(ActTeamAddrOrder.INTENT_NAME_POSI_TEAM, _posiTeam);
		intent.putExtra(ActTeamAddrOrder.INTENT_NAME_POSI_ADDR, posi);
		intent.putExtra(ActTeamAddrOrder.INTENT_NAME_STATUS, _tab0Status);
		// The row position doubles as the request code, so onActivityResult knows which row to
		// drop.
		startActivityForResult(intent, posi);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			// requestCode is the row index from gotoActTeamAddrOrder. For example, RESULT_OK from
			// row 2 removes _listNew element 2 and shifts later rows up; RESULT_OK is then passed
			// on to this activity's caller.
			_listNew.remove(requestCode);
			_adapterNew.notifyDataSetChanged();

			setResult(RESULT_OK);
		}
	}

	/**
	 * Builds one history page over an empty list and loads its first page with refresh and isInit
	 * set, so the list is reset and the indicator is left alone during the initial load.
	 */
	private RefreshListViewOrder<BeanItemOrder> getViewOrderList(int status) {
		List<BeanItemOrder> list = new ArrayList<BeanItemOrder>();
		RefreshListViewOrder<BeanItemOrder> rsVp = new RefreshListViewOrder<BeanItemOrder>(this, list,
				new AdapterOrderTeam(this, list, _team.getName(), false), 2, 20);
		rsVp.setOnRefreshListener(new MyOnRefreshListener(rsVp, status));
		getOrderList(rsVp, status, true, true);
		return rsVp;
	}

	/**
	 * Pull handler of one history page, bound to its view and status.
	 */
	private class MyOnRefreshListener implements PullToRefreshBase.OnRefreshListener {
		private long refreshTime = System.currentTimeMillis();
		private int status;
		private RefreshListViewOrder<BeanItemOrder> vp;

		MyOnRefreshListener(RefreshListViewOrder<BeanItemOrder> vp, int status) {
			this.status = status;
			this.vp = vp;
		}

		@Override
		public void onRefresh(int refreshDirection) {
			// 1: pulled from the top (refresh), otherwise load more
			if (refreshDirection == 1) {
				long now = System.currentTimeMillis();
				// A top pull refetches from offset 0 only when more than 60 s have passed since
				// refreshTime, which is set at construction; otherwise the indicator is just
				// closed.
				if (now - refreshTime > 60_000L) {
					getOrderList(vp, status, true, false);
				} else {
					vp.onRefreshComplete();
				}
			} else {
				// A bottom pull asks for the next page from vp.getOffset() while hasMore is set;
				// otherwise it shows a no-more toast.
				if (vp.hasMore()) {
					getOrderList(vp, status, false, false);
				} else {
					toast(com.seldevan.common.R.string.load_no_more);
					vp.onRefreshComplete();
				}
			}
		}
	}

	/**
	 * Fetches the first tab for _tab0Status; in stall mode the shop id is sent too.
	 */
	private void getOrderListNew(final PullToRefreshListView ptrlvNew) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("teamId", _team.getId());
		map.put("status", _tab0Status);
		map.put("mode", mShop.getMode());
		if (mShop.isStall()) {
			map.put("sid", mShop.getId());
		}

		final String url = MyProperUtil.getUrl(this, "get_order_list_team");
		new DhNet(url, map).doGet(true, new NetTask(this) {
			@Override
			public void doInUI(Response response, Integer transfer) {
				JSONObject jo = response.jSON();
				// The default of 604 makes a reply without a code count as success; any other code
				// leaves the list and the indicator unchanged.
				int code = BbgJSONUtil.getInt(jo, "code", 604);
				if (code != 604) {
					return;
				}

				JSONArray ja = BbgJSONUtil.getJSONArray(jo, "data");
				if (ja == null) {
					return;
				}

				int length = ja.length();
				// On a null reply, _listNew and the adapter keep their previous values and the
				// refresh indicator is not completed. On an empty reply the list is cleared and
				// _listNew is null.
				if (length <= 0) {
					_listNew = null;
					ptrlvNew.getRefreshableView().setAdapter(null);
					ptrlvNew.onRefreshComplete();
					return;
				}

				byte mode = mShop.getMode();
				List<BeanItemOrder> listItems = new ArrayList<>(length);
				_listNew = listItems;

				int today = _today;
				BeanTeam team = _team;
				// For ORDER_STATUS_SAW the items are read from last to first, so the list shows
				// the reply in reverse order.
				if (_tab0Status == ORDER_STATUS_SAW) {
					JSONObject itemJo;
					for (int posi = length - 1; posi > -1; posi--) {
						itemJo = BbgJSONUtil.getJSONObjectAt(ja, posi);
						listItems.add(new BeanItemOrder(itemJo, today, false, mode));
					}

					_adapterNew = new AdapterOrderTeam(ActTeam.this, listItems, team.getName(), _tab0Status, _vCourFinish, _vCancel);
				} else {
					int teamType = team.getType();
					JSONObject cur = BbgJSONUtil.getJSONObjectAt(ja, length - 1);
					// Taken from the reply's last element, which is also the first item built in
					// the loops below.
					_idMax = BbgJSONUtil.getLong(cur, "id");
					if (showNewAsOrder(teamType)) {
						JSONObject itemJo;
						for (int i, posi = length - 1; posi > -1; posi--) {
							itemJo = BbgJSONUtil.getJSONObjectAt(ja, posi);
							// Room-type teams build their items with the third constructor
							// argument set to true.
							BeanItemOrder itemOrderCur = new BeanItemOrder(itemJo, today,
									teamType == BeanTeam.TYPE_ROOM || teamType == BeanTeam.TYPE_ROOM_ADDR, mode);
							// Insertion by BeanItemOrder.compareTo: each item goes before the
							// first existing item it sorts below. Example: with [X, Z] and a new Y
							// where X <= Y < Z, the loop stops at i=1, giving [X, Y, Z]. Ties land
							// after existing equals, so equal items end up in reverse reply order.
							for (i = 0; i < listItems.size(); i++) {
								if (itemOrderCur.compareTo(listItems.get(i)) < 0) {
									break;
								}
							}
							listItems.add(i, itemOrderCur);
						}

						_adapterNew = new AdapterOrderTeam(ActTeam.this, listItems, team.getName(), _tab0Status, _vCourFinish, _vCancel);
					} else {
						// In address mode the team's grouping is cleared and rebuilt from the
						// reply, and _listNew becomes the addresses that hold orders; this is why
						// rqSetStatusRoom can cast rows to BeanTeamAddr.
						team.resetAddrOrder();

						JSONObject itemJo;
						for (int posi = length - 1; posi > -1; posi--) {
							itemJo = BbgJSONUtil.getJSONObjectAt(ja, posi);
							team.addAddrOrder(new BeanItemOrder(itemJo, today, true, mode));
						}

						_listNew = team.getAddrHasOrder();
						// Each address row shows its toString through simple_list_item_1.
						_adapterNew = new ArrayAdapter<>(ActTeam.this, android.R.layout.simple_list_item_1, _listNew);
					}
				}

				ListView lv = ptrlvNew.getRefreshableView();
				lv.setAdapter(_adapterNew);
				ptrlvNew.onRefreshComplete();
			}
		});
	}

	/**
	 * True when the first tab lists orders rather than addresses: shop-accept or saw status, a
	 * normal or text team, or stall mode.
	 */
	private boolean showNewAsOrder(int teamType) {
		return _tab0Status == ORDER_STATUS_SHOP_ACCEPT || teamType == BeanTeam.TYPE_NORMAL || teamType == BeanTeam.TYPE_TEXT || mShop.isStall() || _tab0Status == ORDER_STATUS_SAW;
	}

	// 历史订单
	private void getOrderList(final RefreshListViewOrder<BeanItemOrder> vp,
							  int status, final boolean refresh, final boolean isInit) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("teamId", _team.getId());
		map.put("status", status);
		// A refresh restarts at offset 0; loading more continues from the view's own offset.
		map.put("offset", refresh ? 0 : vp.getOffset());
		map.put("pageSize", vp.pageSize);
		map.put("mode", mShop.getMode());
		if (mShop.getMode() == ShopMode.MODE_STALL) {
			map.put("sid", mShop.getId());
		}

		final String url = MyProperUtil.getUrl(this, "get_order_list_team");
		new DhNet(url, map).doGet(vp.pageSize < 0, new NetTask(this) {
			@Override
			public void doInUI(Response response, Integer transfer) {
				JSONObject jo = response.jSON();
				// Unlike getOrderListNew, no default code is given here.
				int code = BbgJSONUtil.getInt(jo, "code");
				if (code != 604) {
					return;
				}

				JSONArray ja = BbgJSONUtil.getJSONArray(jo, "data");
				// A missing data array ends paging and closes the indicator without changing the
				// list.
				if (ja == null) {
					vp.setHasMore(false);
					vp.onRefreshComplete();
					return;
				}

				int length = ja.length();
				List<BeanItemOrder> listItems = new ArrayList<>(length);
				if (length > 0) {
					int today = _today;
					byte mode = mShop.getMode();
					JSONObject itemJo;
					for (int posi = 0; posi < length; posi++) {
						itemJo = BbgJSONUtil.getJSONObjectAt(ja, posi);
						listItems.add(new BeanItemOrder(itemJo, today, false, mode));
					}
				}

				updateData(vp, listItems, refresh, isInit);
				// Only a full page keeps paging open. With a pageSize of 20, a reply of 20 items
				// allows another load, while 12 items stops it.
				vp.setHasMore(length == vp.pageSize);
			}
		});
	}

	/**
	 * Applies one page: a refresh resets the view before adding, and the indicator is completed
	 * except on the initial load, when no pull started it.
	 */
	private void updateData(RefreshListViewOrder<BeanItemOrder> vp, List<BeanItemOrder> listItems, boolean refresh, boolean isInit) {
		if (refresh) {
			vp.reset();
		}

		vp.add(listItems);

		if (!isInit) {
			vp.onRefreshComplete();
		}
	}

	private void rqSetStatusRoom(final int posiAddr) {
		// The row is removed and its orders are moved to the shipping page before the server
		// replies; a failed request is retried or stored, not rolled back.
		BeanTeamAddr addr = ((BeanTeamAddr) _listNew.remove(posiAddr));
		_adapterNew.notifyDataSetChanged();
		_vCourFinish._list.addAll(addr.getListOrder());
		_vCourFinish._adapter.notifyDataSetChanged();

		Map<String, Object> map = new HashMap<>();
		map.put("isSelf", mShop.getMode() == ShopMode.MODE_SELF);
		map.put("teamId", _team.getId());
		map.put("staid", addr.getId());
		map.put("editor", AppContext.uid);
		map.put("status", _tab0Status);

		// The parameters go as one JSON string in the data field, and that same string is stored
		// if every attempt fails.
		final String sParams = new JSONObject(map).toString();
		Map<String, Object> mapParams = new HashMap<>();
		mapParams.put("data", sParams);
		final String url = MyProperUtil.getUrl(this, "team_room_finish");
		postStatusRoom(url, mapParams, sParams, 0);
	}

	// Sends the room-finish request, retrying only the request on failure
	private void postStatusRoom(final String url, final Map<String, Object> mapParams, final String sParams, final int reqestNum) {
		// reqestNum starts at 0 from rqSetStatusRoom, so a failing request is sent up to four
		// times before its url and body go to the request store.
		new DhNet(url, mapParams).doPost(new NetTask(this) {
			@Override
			public void doInUI(Response response, Integer transfer) {

			}

			@Override
			public void onErray(Response response) {
				super.onErray(response);
				if (reqestNum < 3) {
					postStatusRoom(url, mapParams, sParams, reqestNum + 1);
				} else {
					DBFactory.getDBNetRequest(ActTeam.this.context).add(url, sParams);
				}
			}
		});
	}

	// --打印
	private void printCour(boolean isAll, final BeanItemOrder order) {
		// A null printer means no receipt printer is available, and the dialog then offers the
		// printer screen.
		final Printer printer = PrintUtil.getInstance(this).getPrinterNew(this, PrintCont.BIT_RECEIPT);
		if (printer == null) {
			showDialogNoPrint();
			return;
		}

		PrintFormat format = PrintFormat.getInstance(printer);
		format.initReceiptNet(getResources(), printer);

		final byte[] bs;
		if (order == null) {
			// With no order, the whole first-tab list is formatted with isAll passed through;
			// otherwise a single receipt is formatted.
			bs = format.formatTeamRefresh(_team.getName(), (List) _listNew, isAll);
		} else {
			bs = format.formatReceiptOne(_team.getName(), order);
		}

		// An empty result means nothing was formatted; showDialogNoOrderForPrint then offers to
		// print everything with isAll set to true.
		if (bs.length == 0) {
			showDialogNoOrderForPrint();
		} else if (printer.isConn()) {
			print(printer, bs, order);
		} else {
			final CustomProgressDialog dialog = new CustomProgressDialog(this, R.string.asp_cpd_con);
			dialog.show();

			printer.conn(new CallbackConn() {
				Handler mHandler;

				{
					// The Handler is built on the thread running printCour, so the dismissal and
					// failure dialog run there whichever thread calls suc or fail. A message with
					// what 1 only dismisses; what 0 also shows the connection-failure dialog.
					mHandler = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							dialog.dismiss();
							if (msg.what == 0) {
								showDialogPrintConnFail(printer, bs, order);
							}
						}
					};
				}

				@Override
				public void suc() {
					mHandler.sendEmptyMessage(1);
					// Printing starts straight from the connection callback, right after the
					// dismiss message is queued.
					print(printer, bs, order);
				}

				@Override
				public void fail() {
					mHandler.sendEmptyMessage(0);
				}
			});
		}
	}

	private void showDialogNoOrderForPrint() {
		// Shown only when the list has rows; the positive button just closes the dialog.
		if (_listNew.size() > 0) {
			new AlertDialog.Builder(this).setTitle(R.string.dialog_alert)
					.setMessage(R.string.ac_dm_no_order_print)
					.setNegativeButton(R.string.ac_dbt_reprint_all, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							printCour(true, null);
						}
					})
					.setPositiveButton(R.string.ac_dbt_reprint_one, null)
					.create()
					.show();
		}
	}

	/**
	 * A completed write is reported to the server through rqPrintCour. A failed write goes through
	 * the Handler to the retry dialog with the same bytes and order.
	 */
	private void print(final Printer printer, final byte[] data, final BeanItemOrder order) {
		printer.write(new BbgWriter(data) {
			Handler mHandler;

			{
				mHandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						showDialogPrintFail(printer, data, order);
					}
				};
			}

			@Override
			public void suc() {
				rqPrintCour(order);
			}

			@Override
			public void fail() {
				mHandler.sendEmptyMessage(0);
			}
		});
	}

	private void showDialogNoPrint() {
		new AlertDialog.Builder(this).setTitle(R.string.dialog_alert)
				.setMessage(R.string.d_no_printer_receipt)
				.setNegativeButton(R.string.dbt_not_print, null)
				.setPositiveButton(R.string.d_check_printer, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startActivity(new Intent(ActTeam.this, ActPrinter.class));
					}
				}).create().show();
	}

	private void showDialogPrintConnFail(final Printer printer, final byte[] data, final BeanItemOrder order) {
		new AlertDialog.Builder(this).setTitle(R.string.dialog_alert)
				.setMessage(R.string.ap_dm_conn_error)
				.setNegativeButton(R.string.dbt_not_print, null)
				.setPositiveButton(R.string.d_check_printer, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						gotoPrinter(printer, data, order);
					}
				}).create().show();
	}

	private void showDialogPrintFail(final Printer printer, final byte[] data, final BeanItemOrder order) {
		new AlertDialog.Builder(this).setTitle(R.string.dialog_alert)
				.setMessage(R.string.d_print_error)
				.setNegativeButton(R.string.dbt_print_again, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						print(printer, data, order);
					}
				}).setNeutralButton(R.string.dbt_not_print, null)
				.setPositiveButton(R.string.d_check_printer, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						gotoPrinter(printer, data, order);
					}
				}).create().show();
	}

	private void gotoPrinter(final Printer printer, final byte[] data, final BeanItemOrder order) {
		// Registers a one-shot ActPrinter listener, since unregisteAfterUpdate returns true; it
		// reprints the same bytes once the printer is updated, and then the printer screen opens.
		ActPrinter.registeEvent(new ActPrinter.EventPrinter() {
			@Override
			public void updatePrinter() {
				if (data != null) {
					print(printer, data, order);
				}
			}

			@Override
			public boolean unregisteAfterUpdate() {
				return true;
			}
		});
		startActivity(new Intent(this, ActPrinter.class));
	}

	/**
	 * Reports printing. With no order, the batch is identified by team, status and _idMax, and
	 * every listed order is flagged as printed locally; with an order, only its id is sent. On
	 * error the body is stored once in the request store, without retries.
	 */
	private void rqPrintCour(BeanItemOrder order) {
		Map<String, Object> map = new HashMap<>();
		if (order == null) {
			map.put("teamId", _team.getId());
			map.put("status", _tab0Status);
			map.put("idMax", _idMax);
			for (BaseItemOrderNew tmp : _listNew) {
				((BeanItemOrder) tmp).setCourPrinted(true);
			}
		} else {
			map.put("id", order.getId());
			order.setCourPrinted(true);
		}
		map.put("editor", AppContext.uid);
		map.put("isSelf", mShop.getMode() == ShopMode.MODE_SELF);
		final String url = MyProperUtil.getUrl(this, "team_print_cour");
		final String sPamars = new JSONObject(map).toString();

		Map<String, Object> mapParams = new HashMap<>();
		mapParams.put("data", sPamars);

		new DhNet(url, mapParams).doPost(new NetTask(this) {
			@Override
			public void doInUI(Response response, Integer transfer) {

			}

			@Override
			public void onErray(Response response) {
				super.onErray(response);
				DBFactory.getDBNetRequest(ActTeam.this.context).add(url, sPamars);
			}
		});
	}

	/**
	 * Sends this activity's log output to logcat under the tag ActTeam.
	 */
	@Override
	protected void log(String msg) {
		Log.i("ActTeam", msg);
	}
}
