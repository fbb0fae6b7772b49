/*
 * Shows a shop's order statistics per settlement day or custom range, split into a "real" set
 * (status 4) and a cancelled set (status 91), each broken down by configured order type and by pay
 * method, with drill-down into order lists or goods counts. onCreate reads the saved type
 * configuration and either builds the screen through init, initView and showConfig, or first
 * forces the configuration dialog. AdapterDay's constructor sets the shared settlement Calendar
 * and queries today. getData then fetches, parseData builds the two StatRsMain totals, and
 * showQueryRs shows them. Row clicks go through showStatDetail and clickQueryDetail, which share
 * the selection held in _dataCur and _dataItemCur.
 */
package com.seldevan.mer.order;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.util.BbgConfigCommon;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.MainDOBase;
import com.seldevan.common.util.NetBbg;
import com.seldevan.common.util.UpdateManager;
import com.seldevan.common.widget.DialogProgressBbg;
import com.seldevan.common.widget.WdTopBar;
import com.seldevan.cons.FirstPage;
import com.seldevan.cons.OrderTypeNew;
import com.seldevan.cons.ShopMode;
import com.seldevan.mer.goods.BeanCata;
import com.seldevan.mer.goods.BeanGoods;
import com.seldevan.mer.goods.LogicGoods;
import com.vellerix.mer.R;
import com.vellerix.mer.activity.ActMain;
import com.vellerix.mer.app.DBAccount;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.utils.MapUtil;
import com.vellerix.mer.widget.WdQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.eventbus.Event;
import net.duohuo.dhroid.eventbus.OnEventListener;
import net.duohuo.dhroid.ioc.InjectUtil;
import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.view.HorizontalListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen state sits in instance fields shared by the adapters and network handlers below; only the
 * result cache _mapStat is static.
 */
public final class ActStat extends BaseAct implements OrderTypeNew {

	@InjectView(id = R.id.as_wtb)
	private WdTopBar wtb;
	@InjectView(id = R.id.as_wdq)
	private WdQuery wdq;
	@InjectView(click = "onClickCallBack", id = R.id.as_tv_total)
	private TextView tvTotal;
	@InjectView(id = R.id.as_v_rs_detail)
	private View vRsDetail;
	@InjectView(click = "onClickCallBack", id = R.id.as_tv_custom_real)
	private TextView tvCustomReal;
	@InjectView(click = "onClickCallBack", id = R.id.as_tv_custom_cancel)
	private TextView tvCustomCancel;
	@InjectView(id = R.id.as_v_custom)
	private View vCustomRs;
	@InjectView(click = "onClickCallBack", id = R.id.as_tv_point)
		private TextView tvPoint;
	@InjectView(click = "onClickCallBack", id = R.id.as_tv_config)
		private TextView tvConfig;
		@InjectView(click = "onClickCallBack", id = R.id.sa_tv_other_day)
	private TextView tvOtherDay;
	@InjectView(id = R.id.sa_lv_rs_day)
	private HorizontalListView lvDay;
	@InjectView(id = R.id.sa_rb_query_order)
	private RadioButton rbQueryOrder;
	@InjectView(id = R.id.sa_rb_query_goods)
	private RadioButton rbQueryGoods;
	@InjectView(id = R.id.as_lv_type)
	private ListView lvType;
	@InjectView(id = R.id.as_lv_paymethod)
	private ListView lvPayMethod;
	@InjectView(id = R.id.as_lv_orders)
	private ListView lvOrders;

	private LayoutInflater _inf;
	/**
	 * Cache of parsed results keyed by window begin millis followed by end millis, as digits;
	 * being static it outlives each activity instance, is filled only for windows already over,
	 * and is cleared on login and after a configuration change.
	 */
	private static Map<String, StatRsMain[]> _mapStat;
	/**
	 * Request path built by showConfig, with '#' and '$' as placeholders that getData replaces
	 * with the window begin and end millis.
	 */
	private String _urlStat;
	/**
	 * Single Calendar shared by AdapterDay, both queryDay methods and showDialogSetPoint: its hour
	 * and minute hold the settlement point, while queryDay rewrites its date on every call.
	 */
	private Calendar _timeSettle;

	/** 今天的天值 */
	private int _todayValue;

	/** 菜品分类列表 */
	private List<BeanCata> _goodsCtgs;

	/**
	 * Pair last passed to showQueryRs, index 0 real and index 1 cancelled; the custom real/cancel
	 * click handlers read it.
	 */
	private StatRsMain[] _dataCustom;
	/**
	 * Set chosen by showStatDetail; its rqStatus goes into the order and goods queries.
	 */
	private StatRsMain _dataCur;
	/**
	 * Selected row; AdapterStat highlights by identity against it, and showStatDetail clears it.
	 */
	private StatRsItem _dataItemCur;

	private AdapterDay adapterDay;
	private AdapterOrderFinal adapterOrders;
	private AdapterStat adapterStatType;
	private AdapterStat adapterStatPayMethod;

	/** 菜品汇总查询已经创建的适配器 */
	private AdapterGoods adapterGoods;
	private ShopBean _shop = ShopBean.getIns();
	private List<BeanOrder> orderList;
	private DialogProgressBbg _dialog;
	private String _unitGoodsDel;
	private String _unitOrder;
	private BeanOrder _orderBean;

	private int _cAppStyle;
	private int _cWhite;
	private int _ctDef;
	/**
	 * Element 0 is the no-courier flag (1 or 0), elements from 1 on are type codes in checkbox
	 * order; parseData maps server entry i to element i + 1.
	 */
	private int[] _config;

	/** 订单状态变化时刷新当前订单 */
	private OnEventListener mOnEventListener = new OnEventListener() {

		// params[0] is the changed BeanOrder and params[1] its new status; only an order whose id
		// equals _orderBean's updates the list.
		@Override
		public Boolean doInUI(Event event) {
			super.doInUI(event);
			if (_orderBean != null) {
				Object[] params = event.getParams();
				if (_orderBean.getId().equals(((BeanOrder) params[0]).getId())) {
					_orderBean.setStatus((Integer) params[1]);
					adapterOrders.notifyDataSetChanged();
				}
			}
			return true;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stat_act);
		InjectUtil.inject(this);

		// More than one element means at least one type is configured; otherwise the dialog opens
		// with isInit true, so cancelling it finishes the activity.
		_config = DBAccount.getIns().getTagStat();
		if (_config.length > 1) {
			init();
		} else
			showDialogSetConfig(true);
	}

	/**
	 * A static method builds the watcher, so the anonymous class holds no reference to an activity
	 * instance; on login it clears the process-wide cache.
	 */
	private static MainDOBase.LoginWatcher newStatLoginWatcher() {
		return new MainDOBase.LoginWatcher() {

			@Override
			public void login() {
				_mapStat.clear();
			}
		};
	}

	private void init() {
		// The cache and its login watcher are created once, by the first instance to reach init.
		if (_mapStat == null) {
			_mapStat = new HashMap<String, ActStat.StatRsMain[]>();
			_shop.addLoginWatcher(newStatLoginWatcher());
		}
		_inf = LayoutInflater.from(this);

		Resources res = getResources();
		_unitOrder = res.getString(R.string.unit_order);

		_cAppStyle = res.getColor(R.color.app_style);
		_cWhite = res.getColor(com.seldevan.common.R.color.white);
		_ctDef = res.getColor(R.color.text_def);

		// Colours must be resolved before initView, because AdapterDay's constructor already
		// reaches getData, which recolours the summary views.
		initView();

		_unitGoodsDel = res.getString(R.string.unit_ge);
	}

	private void showConfig() {
		int[] config = _config;

		// Template before the loop: "?timeBegin=#&timeEnd=$&fk=<shop id>&types="; with types A and
		// B and the flag set, the final path becomes
		// "order/stat?tagParams=1&timeBegin=#&timeEnd=$&fk=<id>&types=A,B".
		final StringBuilder sbRq = new StringBuilder("?timeBegin=#").append(
				"&timeEnd=$").append("&fk=").append(_shop.getId()).append(
				"&types=");

		final StringBuilder sbTxt = new StringBuilder();
		Resources res = getResources();

		boolean hasNetTitle = false;
		boolean hasPcTitle = false;

		// Starts at 1 because element 0 is the flag, not a type.
		for (int i = 1, len = config.length; i < len; i++) {
			sbRq.append(config[i]).append(",");
			switch (config[i]) {
			case TYPE_CT_COUR_ON: // 网络外卖-配送
			case TYPE_CT_COUR_ON_LESSOR:
				appendNetTitle(sbTxt, res);
				sbTxt.append(res.getString(R.string.cour)).append("(");

				// The flag picks the stat_no_cour label and inserts tagParams=1 right after the
				// '?'; otherwise the stat_include_cour label is used and no parameter is added.
				if (config[0] > 0) {
					sbTxt.append(res.getString(R.string.stat_no_cour));
					sbRq.insert(1, "tagParams=1&");
				} else
					sbTxt.append(res.getString(R.string.stat_include_cour));

				sbTxt.append(")");

				hasNetTitle = true;
				break;
			case TYPE_CT_TAKEN_ON: // 网络外卖-自取
				// The first online type writes the group title; later ones in the same group only
				// add a comma separator.
				if (hasNetTitle)
					sbTxt.append(", ");
				else {
					appendNetTitle(sbTxt, res);
					hasNetTitle = true;
				}
				sbTxt.append(res.getString(R.string.taken));
				break;
			case TYPE_CT_INSHOP_ON: // 网络外卖-店内
				if (hasNetTitle)
					sbTxt.append(", ");
				else {
					appendNetTitle(sbTxt, res);
					hasNetTitle = true;
				}
				sbTxt.append(res.getString(R.string.inshop));
				break;
			// Single-point ordering always opens the first-page group, with a line break when text
			// already exists.
			case TYPE_CT_INSHOP_OFF: // 首页直接下单-单点
				appendPcTitle(sbTxt, res);
				hasPcTitle = true;

				sbTxt.append(res.getString(R.string.ct_tag_loc_single));

				break;
			case TYPE_CT_DESK_SINGLE: // 首页直接下单-桌位-单点
				if (hasPcTitle)
					sbTxt.append(", ");
				else {
					appendPcTitle(sbTxt, res);
					hasPcTitle = true;
				}
				sbTxt.append(res.getString(R.string.ct_tag_loc_desk_single));
				break;
			case TYPE_CT_DESK_GROUP: // 首页直接下单-桌位-拼桌
				if (hasPcTitle)
					sbTxt.append(", ");
				else {
					appendPcTitle(sbTxt, res);
					hasPcTitle = true;
				}
				sbTxt.append(res.getString(R.string.ct_tag_loc_desk_group));
				break;
			case TYPE_PAY_SCAN:
				// The pay-code entry goes on its own line after any group text.
				if (sbTxt.length() > 0)
					sbTxt.append("\n");
				sbTxt.append(res.getString(R.string.pay_code_title));
				break;
			}
		}

		tvConfig.setText(sbTxt);

		// Drops the comma after the last type code.
		sbRq.deleteCharAt(sbRq.length() - 1);
		sbRq.insert(0, "order/stat");
		_urlStat = sbRq.toString();
	}

	private void appendNetTitle(final StringBuilder sbTxt, Resources res) {
		sbTxt.append(res.getString(R.string.order_net)).append(":");
	}

	private void appendPcTitle(final StringBuilder sbTxt, Resources res) {
		if (sbTxt.length() > 0)
			sbTxt.append("\n");
		sbTxt.append(res.getString(R.string.first_page_buy)).append(":");
	}

	/**
	 * isInit is true only for the first-time configuration, where cancelling closes the activity
	 * and success calls init instead of refreshing.
	 */
	private void showDialogSetConfig(final boolean isInit) {
		final View v = LayoutInflater.from(this).inflate(
				R.layout.stat_dg_config, null);

		final CheckBox cbNetCour = (CheckBox) v.findViewById(R.id.sdc_cb_cour);
			final CheckBox cbNetTaken = (CheckBox) v
					.findViewById(R.id.sdc_cb_taken);
			final CheckBox cbNetInshop = (CheckBox) v
					.findViewById(R.id.sdc_cb_inshop);
		final CheckBox cbPcSingle = (CheckBox) v
				.findViewById(R.id.sdc_cb_single);
			final CheckBox cbPcDeskSingle = (CheckBox) v
					.findViewById(R.id.sdc_cb_desk_single);
			final CheckBox cbPcDeskGroup = (CheckBox) v
					.findViewById(R.id.sdc_cb_desk_group);
		final CheckBox cbPayCode = (CheckBox) v
				.findViewById(R.id.sdc_cb_pay_code);
		
		final CheckBox cbTagNoCour = (CheckBox) v
				.findViewById(R.id.sa_cb_no_cour);

		// The no-courier checkbox is shown only while courier delivery is checked; checking boxes
		// in the loop below fires this listener.
		cbNetCour.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
				cbTagNoCour.setVisibility(isChecked ? View.VISIBLE
							: View.GONE);
				}
			});

		// Pre-checks the boxes from the current configuration; both courier codes map to the same
		// box.
		int[] config = _config;
		for (int i = 1, len = config.length; i < len; i++) {
			switch (config[i]) {
			case TYPE_CT_COUR_ON: // 网络外卖-配送
			case TYPE_CT_COUR_ON_LESSOR:
				cbNetCour.setChecked(true);
				cbTagNoCour.setChecked(config[0] > 0);
				break;
			case TYPE_CT_TAKEN_ON: // 网络外卖-自取
				cbNetTaken.setChecked(true);
				break;
			case TYPE_CT_INSHOP_ON: // 网络外卖-店内
				cbNetInshop.setChecked(true);
				break;
			case TYPE_CT_INSHOP_OFF: // 首页直接下单-单点
				cbPcSingle.setChecked(true);
				break;
			case TYPE_CT_DESK_SINGLE: // 首页直接下单-桌位-单点
				cbPcDeskSingle.setChecked(true);
				break;
			case TYPE_CT_DESK_GROUP: // 首页直接下单-桌位-拼桌
				cbPcDeskGroup.setChecked(true);
				break;
			case TYPE_PAY_SCAN:
				cbPayCode.setChecked(true);
				break;
			}
		}

		final AlertDialog dg = new AlertDialog.Builder(this).setTitle(
				R.string.stat_order_set).setView(v).setPositiveButton(
				R.string.confirm, null).setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (isInit)
							ActStat.this.finish();
					}
				}).setNeutralButton(R.string.course,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						BbgConfigCommon.getIns().openVideo(ActStat.this, 25);
					}
				}).setCancelable(false).create();
		dg.show();
		// Setting the listener after show() replaces the builder's null handler, so the dialog
		// stays open when nothing is checked; dg.dismiss runs only in the branch with at least one
		// type.
		dg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Eight slots: the flag plus up to seven checked types, one per checkbox.
						final int[] config = new int[8];
						final StringBuilder configNew = new StringBuilder();
						final StringBuilder configAdd = new StringBuilder();
						int[] configCur = _config;
						int i = 0;

						// iBegin is a cursor into the old configuration; isExist scans forward
						// from it, which works because both lists follow the same fixed checkbox
						// order.
						int iBegin = 1, len = configCur.length;
						if (cbNetCour.isChecked()) {
							config[0] = cbTagNoCour.isChecked() ? 1 : 0;

							// The courier code depends on shop mode: TYPE_CT_COUR_ON for
							// MODE_SELF, TYPE_CT_COUR_ON_LESSOR otherwise.
							config[++i] = _shop.getMode() == ShopMode.MODE_SELF ? TYPE_CT_COUR_ON : TYPE_CT_COUR_ON_LESSOR;
							// configNew is the submitted text, flag first then types, such as
							// "1,A,B"; with courier unchecked it starts with "0".
							configNew.append(config[0]).append(",").append(
									config[i]);

							iBegin = isExist(config[i], configCur, iBegin, len,
									configAdd);
						} else
							configNew.append("0");

						if (cbNetTaken.isChecked()) {
							config[++i] = TYPE_CT_TAKEN_ON;
							configNew.append(",").append(config[i]);
							iBegin = isExist(config[i], configCur, iBegin, len,
									configAdd);
						}
						if (cbNetInshop.isChecked()) {
							config[++i] = TYPE_CT_INSHOP_ON;
							configNew.append(",").append(config[i]);
							iBegin = isExist(config[i], configCur, iBegin, len,
									configAdd);
						}

						if (cbPcSingle.isChecked()) {
							config[++i] = TYPE_CT_INSHOP_OFF;
							configNew.append(",").append(config[i]);
							iBegin = isExist(config[i], configCur, iBegin, len,
									configAdd);
						}
						if (cbPcDeskSingle.isChecked()) {
							config[++i] = TYPE_CT_DESK_SINGLE;
							configNew.append(",").append(config[i]);
							iBegin = isExist(config[i], configCur, iBegin, len,
									configAdd);
						}
						if (cbPcDeskGroup.isChecked()) {
							config[++i] = TYPE_CT_DESK_GROUP;
							configNew.append(",").append(config[i]);
							iBegin = isExist(config[i], configCur, iBegin, len,
									configAdd);
						}
						if (cbPayCode.isChecked()) {
							config[++i] = TYPE_PAY_SCAN;
							configNew.append(",").append(config[i]);
							iBegin = isExist(config[i], configCur, iBegin, len,
									configAdd);
						}

						// i counts checked types, so 0 means nothing was chosen.
						if (i == 0)
							toast(R.string.stat_t_no_config_checked);
						else {
							
						// A type missing from the old configuration is submitted as typeAdd, with
						// its leading comma cut by substring(1).
						if (configAdd.length() > 0) {// 新的有旧的没有——生成增加标识提交
									showConfigChange(
											Arrays.copyOf(config, i + 1),
									configAdd.substring(1), configNew,
									isInit);
						} else {
							// With no additions, the same length is compared element by element,
							// flag included; identical arrays send nothing. A different length
							// means something was removed, so the change is sent with no
							// additions.
							if ((i + 1) == configCur.length) {
								boolean isChanged = false;
								for (int j = 0, c = i + 1; j < c; j++) {
									if (configCur[j] != config[j]) {
										isChanged = true;
										break;
									}
								}
								if (isChanged)
									showConfigChange(
											Arrays.copyOf(config, i + 1), null,
											configNew, isInit);
							} else {
									showConfigChange(
											Arrays.copyOf(config, i + 1), null,
											configNew, isInit);
							}
						}
						dg.dismiss();
					}
					}

					// Returns the index after a match so the next type searches from there; a type
					// not found is appended to configAdd and the cursor stays. Example: old
					// {0,A,C}, checked A,B,C: A matches at 1 giving 2, B misses leaving 2 and
					// adding ",B", C matches at 2 giving 3.
					private int isExist(int type, int[] configCur, int iBegin,
							int len, StringBuilder configAdd) {
						if (iBegin == len) {
							configAdd.append(",").append(type);
							return iBegin;
						}

						for (int i = iBegin; i < len; i++) {
							if (configCur[i] == type)
								return i + 1;
						}
						configAdd.append(",").append(type);
						return iBegin;
					}

					// Posts the new tag to shop/setStatTag; config is the locally built array,
					// used only if the server echoes text of the same length.
					void showConfigChange(final int[] config,
							final String configAdd,
							final StringBuilder configNew,
							final boolean isInit) {
						Map<String, Object> map = new HashMap<String, Object>();

						map.put("sid", _shop.getId());
						map.put("typeAdd", configAdd);
						map.put("tagNew", configNew);
						map.put("editor", _shop.getUid());

						NetBbg.postBbgUi("shop/setStatTag", map,
								new Handler() {

									@Override
									public void handleMessage(Message msg) {
										if (NetBbg.isSuc(msg)) {
											String configRs = BbgJSONUtil.getString(
													(JSONObject) msg.obj,
													"data");
											// A reply of a different length is parsed instead, so
											// _config follows the server's list; the reply text is
											// then saved as the stored tag.
											if (configRs.length() == configNew
													.length()) {
												_config = config;
											} else {
												String[] arrRs = configRs
														.split(",");
												int len = arrRs.length;
												_config = new int[len];

												for (int i = 0; i < len; i++) {
													_config[i] = Integer
															.parseInt(arrRs[i]);
												}
											}
											DBAccount.getIns().setTagStat(
													configRs);

											// First-time setup builds the screen; a later change
											// redraws the label and drops results computed for the
											// old types.
											if (isInit) {
												init();
											} else {
												showConfig();
												resetForSetConfig();
											}
										}
									}

									/** 配置发生了改变，初始化各变量值 */
									void resetForSetConfig() {
										// Cached results were parsed against the previous type
										// list, so they no longer match _config.
										_mapStat.clear();
										adapterDay.resetForSetConfig();
									}
								});
					}
				});
	}

	private void initView() {
		showConfig();
		// Shared progress dialog, shown by each request and closed in its handler.
		_dialog = new DialogProgressBbg(this, R.string.requesting, false);

		adapterDay = new AdapterDay();
		lvDay.setAdapter(adapterDay);

		wtb.setTag(25);
		// When statistics is the shop's first page, back is hidden, a left button opens ActMain,
		// and an update check runs.
		if (_shop.getFirstPage() == FirstPage.FIRST_PAGE_STATISTICS) {
			wtb.setGoneBack();
			wtb.setTextLeft(R.string.main, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					startActivity(new Intent(ActStat.this, ActMain.class));
				}
			});
			new UpdateManager(this).checkNewVersion(false);
		}

		orderList = new ArrayList<BeanOrder>();

		adapterOrders = new AdapterOrderFinal(ActStat.this, orderList, false);
		lvOrders.setAdapter(adapterOrders);

		adapterStatType = new AdapterStat();
		lvType.setAdapter(adapterStatType);
		lvType.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A pay-scan row can be listed only as orders, not summarised as goods.
				StatRsItem item = _dataCur.typesData.get(position);

				if (item.type == TYPE_PAY_SCAN && !rbQueryOrder.isChecked())
					toast(R.string.ss_t_cannot_stat_goods_for_code_scan);
				else {
					clickQueryDetail(item);
					resetBgDetail();
					adapterStatType.notifyDataSetChanged();
					adapterStatPayMethod.notifyDataSetChanged();
				}
			}
		});

		adapterStatPayMethod = new AdapterStat();
		lvPayMethod.setAdapter(adapterStatPayMethod);
		lvPayMethod
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Pay-method rows can only be drilled into as orders.
						if (rbQueryOrder.isChecked()) {
							resetBgDetail();
							clickQueryDetail(_dataCur.payMethodsData
									.get(position));
							adapterStatType.notifyDataSetChanged();
							adapterStatPayMethod.notifyDataSetChanged();
						} else
							toast(R.string.ss_t_cannot_stat_goods_for_payment);
					}
				});

		wdq.setOnQueryListener(new WdQuery.OnQueryListener() {

			@Override
			public void query(long timeBegin, long timeEnd) {
				// A custom range passes no day row, so no day cell is filled from the result.
				getData(null, timeBegin, timeEnd);
			}
		});

		wtb.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// Long-pressing the top bar opens ActOrderError.
				startActivity(new Intent(ActStat.this, ActOrderError.class));
				return true;
			}
		});

		// Switching modes re-runs the current selection in the new mode. Goods mode drops a
		// selection it cannot summarise: payMethod 0 marks type or total items, whose constructors
		// never set it, and pay-scan types are refused as well.
		rbQueryOrder
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						StatRsItem cur = _dataItemCur;
						if (isChecked) {
							lvOrders.setAdapter(adapterOrders);
							if (cur != null) {
								clickQueryDetail(_dataItemCur);
							}
						} else {
							if (adapterGoods == null)
								adapterGoods = new AdapterGoods();
							lvOrders.setAdapter(adapterGoods);
							if (cur != null) {
								if (cur.payMethod == 0) {
									if (cur.type != TYPE_PAY_SCAN)
										clickQueryDetail(cur);
									else {
										toast(R.string.ss_t_cannot_stat_goods_for_code_scan);
										_dataItemCur = null;
										adapterStatType.notifyDataSetChanged();
									}
								} else {
									toast(R.string.ss_t_cannot_stat_goods_for_payment);
									_dataItemCur = null;
									adapterStatPayMethod
											.notifyDataSetChanged();
								}
							}
						}
					}
				});
	}

	/**
	 * Day cells kept in ascending day-value order, each caching its StatRsMain pair once loaded.
	 */
	private class AdapterDay extends BaseAdapter {
		private List<StatRsDay> _days = new ArrayList<StatRsDay>();
		/** 最后取到的“今天”的索引:1-“今天”;2-“明天” */
		private int _lastIndexToday = 1;
		/** 所有纳入营收天中选中的天位置 */
		private int _posiChecked = 1;

		/**
		 * Takes only hour and minute from the shop's stored settlement time and applies them to a
		 * fresh "today" Calendar. Today is queried before the list is filled, because queryDay
		 * sets the query widget's end time, which the tomorrow check below reads.
		 */
		AdapterDay() {
			// 初始化结算点
			Calendar cld = Calendar.getInstance();
			cld.setTimeInMillis(_shop.getTimeSettle());
			int hour = cld.get(Calendar.HOUR_OF_DAY);
			int minute = cld.get(Calendar.MINUTE);

			cld = Calendar.getInstance();
			_timeSettle = cld;
			cld.set(Calendar.HOUR_OF_DAY, hour);
			cld.set(Calendar.MINUTE, minute);
			cld.set(Calendar.MILLISECOND, 0);
			cld.set(Calendar.SECOND, 0);
			showSettleTime(hour, minute);
			_todayValue = MyUtils.getDay(cld);

			Resources res = getResources();
			StatRsDay rsToday = new StatRsDay(_todayValue,
					res.getString(R.string.today));
			queryDay(rsToday, cld.get(Calendar.YEAR), cld.get(Calendar.MONTH),
					cld.get(Calendar.DAY_OF_MONTH));

			// cld is still today's settlement point, so stepping back 24 hours gives yesterday's.
			cld.setTimeInMillis(cld.getTimeInMillis() - 24 * 60 * 60 * 1000);
			_days.add(new StatRsDay(MyUtils.getDay(cld), res
					.getString(R.string.yest)));
			_days.add(rsToday);

			// 可能会出现“明天”
			if (wdq.getTimeEnd() < System.currentTimeMillis()) {
				// cld is at yesterday, so adding two days reaches tomorrow.
				cld.setTimeInMillis(cld.getTimeInMillis() + 24 * 60 * 60 * 1000
						* 2);
				_days.add(new StatRsDay(MyUtils.getDay(cld), res
						.getString(R.string.tomorrow)));
				_lastIndexToday = 2;
			}

		}

		/** 向天列表中增加日期（已有则取已有的），并将其设为选中 */
		StatRsDay addDay(int dayValue, int year, int month, int dayOfMonth) {
			// Inserts before the first larger value, or reuses an equal one, and selects that
			// position. It returns null only when the value exceeds every cell; showDialogDay
			// avoids this by rejecting days after today.
			StatRsDay day = null;
			for (int i = 0, len = _days.size(); i < len; i++) {
				int dayValueCur = _days.get(i).day;
				if (dayValueCur < dayValue)
					continue;
				_posiChecked = i;
				if (dayValueCur > dayValue) {
					day = new StatRsDay(dayValue, year, month, dayOfMonth);
					_days.add(i, day);
					notifyDataSetChanged();
				} else
					day = _days.get(i);
				break;
			}

			return day;
		}

		/** 配置发生了改变，初始化各变量值 */
		void resetForSetConfig() {
			// Clears each day's results, reselects today by its distance from the end of the list,
			// and re-queries it. It does not clear _mapStat; a new settlement time yields new
			// cache keys anyway.
			List<StatRsDay> days = _days;

			for (int i = 0, len = days.size(); i < len; i++) {
				days.get(i).rs = null;
			}

			_posiChecked = _days.size() - _lastIndexToday;
			StatRsDay rsToday = days.get(_posiChecked);
			queryDay(rsToday);
		}

		@Override
		public int getCount() {
			return _days.size();
		}

		@Override
		public StatRsDay getItem(int position) {
			return _days.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View v, ViewGroup parent) {
			ViewHolderDay holder;
			if (v == null) {
				holder = new ViewHolderDay();
				v = _inf.inflate(R.layout.stat_item_day, null);
				holder.tvDay = (TextView) v.findViewById(R.id.sid_tv_day);
				holder.tvReal = (TextView) v.findViewById(R.id.sid_tv_real);
				holder.tvCancel = (TextView) v.findViewById(R.id.sid_tv_cancel);
				v.setTag(holder);
			} else
				holder = (ViewHolderDay) v.getTag();

			final StatRsDay day = _days.get(position);
			holder.tvDay.setText(day.dayTxt);
			// rs[0] is the real set and rs[1] the cancelled one; each cell shows the money on one
			// line and the order count below it.
			if (day.rs != null) {
				StatRsItem mainReal = day.rs[0].main;
				StatRsItem mainCancel = day.rs[1].main;
				holder.tvReal.setText(new StringBuilder().append(MyUtils
						.getMoneyNum(mainReal.total)).append("\n").append(
						mainReal.num));
				holder.tvCancel.setText(new StringBuilder().append(MyUtils
						.getMoneyNum(mainCancel.total)).append("\n").append(
						mainCancel.num));
			} else {
				holder.tvReal.setText("");
				holder.tvCancel.setText("");
			}

			if (position != _posiChecked) {
				holder.tvDay.setTextColor(_ctDef);
				holder.tvDay.setBackgroundColor(_cWhite);
			} else {
				setBgChecked(holder.tvDay);
			}

			holder.tvReal.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Ignored until this day's data has loaded.
					if (day.rs == null)
						return;
					_posiChecked = position;
					notifyDataSetChanged();
					showQueryRs(day.rs);

					showStatDetail(day.rs[0], tvCustomReal);
				}
			});
			holder.tvCancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (day.rs == null)
						return;
					_posiChecked = position;
					notifyDataSetChanged();
					showQueryRs(day.rs);

					showStatDetail(day.rs[1], tvCustomCancel);
				}
			});
			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					_posiChecked = position;
					notifyDataSetChanged();
					// queryDay reuses rs when present, so only an unloaded day triggers a request.
					queryDay(day);
				}
			});
			return v;
		}
	}

	private class StatRsDay {
		/**
		 * 年月日,如:20150914
		 */
		int day;
		CharSequence dayTxt;

		StatRsMain[] rs;

		/**
		 * year, month and dayOfMonth are not stored; the label comes from the day value alone.
		 */
		StatRsDay(int dayValue, int year, int month, int dayOfMonth) {
			this.day = dayValue;
			dayTxt = MyUtils.getDay(dayValue);
		}

		StatRsDay(int day, CharSequence dayTxt) {
			this.day = day;
			this.dayTxt = dayTxt;
		}
	}

	/**
	 * One statistics row: total money and order count, plus cached drill-down results filled on
	 * first query.
	 */
	private class StatRsItem {
		CharSequence name;
		int total = 0;
		int num = 0;

		/** 某一种付款方式里：具体类型-0；统计类型-类型 */
		int type;
		/** 类型查询参数：类型a最小id a最大id，多项用逗号分隔 */
		CharSequence rqTypes;
		int payMethod;

		List<BeanOrder> orders;
		List<BeanGoods> goodses;
		int[] numsGoods;// 汇总查询数量

		/**
		 * Builds the type query token "type a idMin a idMax"; for type 3 with ids 100 to 250 it is
		 * "3a100a250".
		 */
		StatRsItem(CharSequence name, int type, int total, int num,
				long idMin, long idMax) {
			this.name = name;
			rqTypes = new StringBuilder().append(type).append('a').append(
					idMin).append('a').append(idMax);
			this.type = type;
			this.total = total;
			this.num = num;
		}

		/**
		 * Used for the totals row: it receives the StatRsMain's own rqTypes builder, so it sees
		 * every later append.
		 */
		StatRsItem(CharSequence name, CharSequence rqTypes) {
			this.name = name;
			this.rqTypes = rqTypes;
		}

		/** 支付方式统计项 */
		StatRsItem(StatRsItem main, int payMethod) {
			this.name = MapUtil.getInstance().getPaymethod(payMethod);
			rqTypes = main.rqTypes;
			this.payMethod = payMethod;
		}

		/**
		 * Name, money label, "/", count and the order unit.
		 */
		CharSequence getCont() {
			return new StringBuilder(name).append(
					MyUtils.getMoneyWithLabel(total)).append("/").append(num)
					.append(_unitOrder);
		}
	}

	/** 总：实时或取消 */
	private class StatRsMain {
		/**
		 * Totals row whose query text holds every type that has orders.
		 */
		StatRsItem main;
		/** 所有类型汇总 */
		List<StatRsItem> typesData;
		/** 营收天中具体某天的所有支付方式汇总 */
		List<StatRsItem> payMethodsData;
		/** 所有子项统计类型 */
		StringBuilder rqTypes = new StringBuilder();
		/** 所有子项支付方式 */
		int[] payMethods = new int[10];
		byte rqStatus;

		/**
		 * 
		 * @param name
		 * @param lenType
		 * @param rqStatus
		 *            需要统计的状态：4或91
		 */
		StatRsMain(CharSequence name, int lenType, byte rqStatus) {
			this.rqStatus = rqStatus;
			typesData = new ArrayList<StatRsItem>(lenType);
			payMethodsData = new ArrayList<StatRsItem>();
			main = new StatRsItem(name, rqTypes);
		}

		/**
		 * Every type is listed, even empty ones, but only types with orders add to the totals and
		 * to the query text; the leading comma is cut later in parseData.
		 */
		void addItemType(StatRsItem item) {
			typesData.add(item);
			if (item.num > 0) {
				main.num += item.num;
				main.total += item.total;

				rqTypes.append(",").append(item.rqTypes);
			}
		}
	}

	private class ViewHolderDay {
		TextView tvDay;
		TextView tvReal;
		TextView tvCancel;
	}

	private class ViewHolder {
		TextView tvName;
		TextView tvData;
		TextView tvUnit;
	}

	private void showSettleTime(int hour, int minute) {
		tvPoint.setText(MyUtils.getFormatTime(hour, minute));
	}

	/** 请求日期的服务器结果 */
	private void queryDay(StatRsDay rsDay) {
		// Splits year*10000 + month*100 + day: 20150914 gives year 2015, monthAndDay 914, month 9
		// and day 14.
		int dayValue = rsDay.day;
		int year = dayValue / 10000;
		int monthAndDay = dayValue % 10000;

		int month = monthAndDay / 100;
		int day = monthAndDay % 100;

		queryDay(rsDay, year, month, day);
	}

	/**
	 * The window ends at the settlement point on the given date and starts 24 hours earlier. month
	 * goes straight into Calendar.set, the same form showDialogDay builds from DatePicker.
	 */
	private void queryDay(StatRsDay rsDay, int year, int month, int day) {
		Calendar cld = _timeSettle;
		cld.set(year, month, day);

		long timeEnd = cld.getTimeInMillis();
		long timeBegin = timeEnd - 24 * 60 * 60 * 1000;

		// Keeps the query widget showing the chosen window.
		wdq.setTimeBegin(timeBegin);
		wdq.setTimeEnd(timeEnd);
		if (rsDay.rs == null) {
			getData(rsDay, timeBegin, timeEnd);
		} else
			showQueryRs(rsDay.rs);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A returning screen that reports RESULT_OK may have changed orders, so the list redraws.
		if (resultCode == RESULT_OK)
			adapterOrders.notifyDataSetChanged();
	}

	/**
	 * Bound as the click handler of the views injected with click = "onClickCallBack".
	 */
	public void onClickCallBack(View view) {
		switch (view.getId()) {
		case R.id.as_tv_custom_real:
			showStatDetail(_dataCustom[0], tvCustomReal);
			break;
		case R.id.as_tv_custom_cancel:
			showStatDetail(_dataCustom[1], tvCustomCancel);
			break;
		case R.id.as_tv_total:
			// The totals row lists every order of the selected set.
			setBgChecked(tvTotal);

			clickQueryDetail(_dataCur.main);
			adapterStatType.notifyDataSetChanged();
			adapterStatPayMethod.notifyDataSetChanged();
			break;
		case R.id.as_tv_point:
			showDialogSetPoint();
			break;
		case R.id.sa_tv_other_day:
			showDialogDay();
			break;
		case R.id.as_tv_config:
			showDialogSetConfig(false);
			break;
		}
	}

	private void showDialogDay() {
		Calendar cld = Calendar.getInstance();
		DatePickerDialog dialog = new DatePickerDialog(this,
				new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year,
							int month, int dayOfMonth) {
						// month is DatePicker's, matching the encoding queryDay decodes and passes
						// back to Calendar.set.
						int dayValue = year * 10000 + month * 100
								+ dayOfMonth;
						if (dayValue > _todayValue)
							toast(R.string.stat_t_other_day);
						else {
							StatRsDay rsDay = adapterDay.addDay(dayValue, year,
									month, dayOfMonth);
							if (rsDay.rs == null) {
								queryDay(rsDay, year, month, dayOfMonth);
							} else
								showQueryRs(rsDay.rs);
						}
					}
				}, cld.get(Calendar.YEAR), cld.get(Calendar.MONTH),
				cld.get(Calendar.DAY_OF_MONTH));
		dialog.show();
	}

	private void showDialogSetPoint() {
		final Calendar cld = _timeSettle;
		TimePickerDialog dialog = new TimePickerDialog(this,
				AlertDialog.THEME_HOLO_LIGHT, new TimePickerDialog.OnTimeSetListener() {

					@Override
					public void onTimeSet(TimePicker view, int hourOfDay,
							int minute) {
						if (hourOfDay == 0 && minute == 0) {// 结算点为0:0,则变化为23:59
							hourOfDay = 23;
							minute = 59;
						}

						// Only an actual change saves the point on the shop, updates the label and
						// reloads today.
						if (hourOfDay != cld.get(Calendar.HOUR_OF_DAY)
								|| minute != cld.get(Calendar.MINUTE)) {
							cld.set(Calendar.HOUR_OF_DAY, hourOfDay);
							cld.set(Calendar.MINUTE, minute);

							_shop.setTimeSettle(cld.getTimeInMillis());
							showSettleTime(hourOfDay, minute);
							adapterDay.resetForSetConfig();
						}
					}
				}, cld.get(Calendar.HOUR_OF_DAY), cld.get(Calendar.MINUTE), true);

		dialog.show();
	}

	/**
	 * Clears the summary and detail views before a cached or fetched result is shown.
	 */
	private void getData(final StatRsDay day, long timeBegin,
			long timeEnd) {
		resetBgStat();
		vRsDetail.setVisibility(View.GONE);
		vCustomRs.setVisibility(View.GONE);
		lvOrders.setVisibility(View.GONE);

		String key = null;
		// Only windows already over are cached. A cache hit shows the data but does not set
		// day.rs, so a day cell stays empty in that case.
		if (timeEnd < System.currentTimeMillis()) {
			key = new StringBuilder().append(timeBegin).append(
					timeEnd).toString();
			StatRsMain[] data = _mapStat.get(key);
			if (data != null) {
				showQueryRs(data);
				return;
			}

		} else {
			// A window still open is requested with end 0 and is never cached.
			timeEnd = 0;
		}

		_dialog.show();
		final String s = key;
		NetBbg.getBbgUi(new StringBuilder(_urlStat.replace("#",
				Long.toString(timeBegin)).replace("$",
				Long.toString(timeEnd))), true, new Handler() {

			@Override
			public void handleMessage(Message msg) {
				if (NetBbg.isSuc(msg)) {
					JSONArray ja = BbgJSONUtil.getJSONArray((JSONObject) msg.obj,
							"data");
					StatRsMain[] main = parseData(ja);

					if (s != null) {
						_mapStat.put(s, main);
					}
					showQueryRs(main);
					// Only day-cell queries store the result on the cell and refresh the strip.
					if (day != null) {
						day.rs = main;
						adapterDay.notifyDataSetChanged();
					}
				}

				// The progress dialog closes whether or not the request succeeded.
				_dialog.cancel();
			}
		});
	}

	/**
	 * The reply holds one entry per configured type, in _config order, each a pair of pay-method
	 * lists for the real and the cancelled set; entry i uses type _config[i + 1].
	 */
	private StatRsMain[] parseData(final JSONArray ja) {
		final int[] arrType = _config;
		final int lenType = ja.length();

		StatRsMain real = new StatRsMain(getString(R.string.stat_real),
				lenType, (byte) 4);
		StatRsMain cancel = new StatRsMain(new StringBuilder(
				getString(R.string.order_cancel)).append(":"), lenType,
				(byte) 91);
		StatRsMain[] main = { real, cancel };

		for (int i = 0; i < lenType; i++) {
			JSONArray jaType = BbgJSONUtil.getJSONArrayAt(ja, i);
			parseDataType(BbgJSONUtil.getJSONArrayAt(jaType, 0), real, arrType[i + 1]);
			parseDataType(BbgJSONUtil.getJSONArrayAt(jaType, 1), cancel, arrType[i + 1]);
		}

		// addItemType prefixes every token with a comma, so the first is removed.
		if (real.rqTypes.length() > 0)
			real.rqTypes.deleteCharAt(0);
		if (cancel.rqTypes.length() > 0)
			cancel.rqTypes.deleteCharAt(0);

		return main;
	}

	/**
	 * Each element is [count, money, min id, max id, pay method]. Example: [2,500,10,20,1] and
	 * [1,300,15,30,2] give a type row with 3 orders, 800 money and ids 10 to 30.
	 */
	private void parseDataType(JSONArray ja, StatRsMain main, int type) {
		int residName;
		switch (type) {
		case TYPE_CT_COUR_ON: // 网络外卖-配送
		case TYPE_CT_COUR_ON_LESSOR:
			residName = R.string.cour;
			break;
		case TYPE_CT_TAKEN_ON: // 网络外卖-自取
			residName = R.string.taken;
			break;
		case TYPE_CT_INSHOP_ON: // 网络外卖-店内
			residName = R.string.inshop;
			break;
		case TYPE_CT_INSHOP_OFF: // 首页直接下单-单点
			residName = R.string.order_type_pc_sample;
			break;
		case TYPE_CT_DESK_SINGLE: // 首页直接下单-桌位-单点
			residName = R.string.order_type_pc_desk;
			break;
		case TYPE_CT_DESK_GROUP: // 首页直接下单-桌位-拼桌
			residName = R.string.ct_tag_loc_desk_group;
			break;
		case TYPE_PAY_SCAN:
			residName = R.string.pay_code_title;
			break;
		default:
			residName = com.seldevan.common.R.string.empty;
		}

		int numType = 0;
		int totalType = 0;
		// Extremes chosen so the first element replaces them; a type with no elements keeps them
		// but has count 0, so addItemType leaves it out of the query text.
		long idMinType = Long.MAX_VALUE;
		long idMaxType = 0;
		int lenj = ja.length();

		for (int j = 0; j < lenj; j++) {
			try {
				JSONArray jaPayMethod = ja.getJSONArray(j);
				int total = jaPayMethod.getInt(1);
				int num = jaPayMethod.getInt(0);
				long idMin = jaPayMethod.getLong(2);
				long idMax = jaPayMethod.getLong(3);
				int payMethod = jaPayMethod.getInt(4);

				setPayMethod(main.main, main.payMethods, payMethod,
						main.payMethodsData, num, total);

				numType += num;
				totalType += total;

				if (idMinType > idMin)
					idMinType = idMin;
				if (idMaxType < idMax)
					idMaxType = idMax;
			} catch (JSONException e) {
				// A malformed element is skipped and the rest still count.
				e.printStackTrace();
			}
		}

		main.addItemType(new StatRsItem(getString(residName), type, totalType,
				numType, idMinType, idMaxType));
	}

	/**
	 * Keeps arr ascending with payMethodsData in step: an equal code adds to its row, a larger one
	 * shifts slots right and inserts a new row, and the first 0 slot takes a new code at the end.
	 * Example: {1,3,0,…} plus 2 becomes {1,2,3,0,…}, with the new row at index 1.
	 */
	private void setPayMethod(StatRsItem main, int[] arr, int payMethod,
			List<StatRsItem> payMethodsData, int num, int total) {
		for (int i = 0, len = arr.length; i < len; i++) {
			if (arr[i] == payMethod) {
				StatRsItem payMethodItem = payMethodsData.get(i);
				payMethodItem.num += num;
				payMethodItem.total += total;
				break;
			} else if (arr[i] > payMethod) {
				for (int j = len - 1; j > i; j--)
					arr[j] = arr[j - 1];

				arr[i] = payMethod;
				StatRsItem payMethodItem = new StatRsItem(main, payMethod);
				payMethodItem.num = num;
				payMethodItem.total = total;
				payMethodsData.add(i, payMethodItem);
				break;
			} else if (arr[i] == 0) {
				StatRsItem payMethodItem = new StatRsItem(main, payMethod);
				payMethodItem.num = num;
				payMethodItem.total = total;
				payMethodsData.add(payMethodItem);

				arr[i] = payMethod;
				break;
			}
		}
	}

	private void showQueryRs(StatRsMain[] data) {
		resetBgStat();

		vRsDetail.setVisibility(View.GONE);
		// Only the real/cancelled summary is shown; the breakdown waits for a tap.
		vCustomRs.setVisibility(View.VISIBLE);

		tvCustomReal.setText(data[0].main.getCont());
		tvCustomCancel.setText(data[1].main.getCont());

		_dataCustom = data;
	}

	private void showStatDetail(StatRsMain data, TextView tvChecked) {
		_dataCur = data;
		lvOrders.setVisibility(View.GONE);
		resetBgStat();
		setBgChecked(tvChecked);
		vRsDetail.setVisibility(View.VISIBLE);

		tvTotal.setText(data.main.getCont());
		adapterStatType.showData(data.typesData);
		adapterStatPayMethod.showData(data.payMethodsData);

		// Clears the row selection, since the old row belongs to another set.
		_dataItemCur = null;
	}

	private void clickQueryDetail(StatRsItem statRsItem) {
		// The selection is kept so switching between order and goods mode can repeat the query.
		_dataItemCur = statRsItem;
		lvOrders.setVisibility(View.VISIBLE);

		if (rbQueryOrder.isChecked())
			getStatOrderList(statRsItem);
		else
			getStatGoodses(statRsItem);
	}

	private void getStatOrderList(final StatRsItem statRsItem) {
		orderList.clear();

		// A row with no orders just shows an empty list without a request.
		if (statRsItem.num <= 0)
			adapterOrders.notifyDataSetChanged();
		else if (statRsItem.orders != null) {
			orderList.addAll(statRsItem.orders);
			adapterOrders.notifyDataSetChanged();
		} else {
			_dialog.show();
			NetBbg.getBbgUi(new StringBuilder(
					"order/getOrdersStat").append("?fk=")
					.append(_shop.getId()).append("&status=")
					.append(_dataCur.rqStatus).append("&types=")
					.append(statRsItem.rqTypes).append("&payMethod=")
					.append(statRsItem.payMethod), new Handler() {

				@Override
				public void handleMessage(Message msg) {
					if (NetBbg.isSuc(msg)) {
						JSONArray ja = BbgJSONUtil.getJSONArray((JSONObject) msg.obj,
								"data");
						List<BeanOrder> orders = new ArrayList<BeanOrder>();
						statRsItem.orders = orders;
						// The reply has one order array per comma-separated token, in the same
						// order; the digits before the first 'a' give the type for that array's
						// orders, so "3a100a250,5a7a9" yields types 3 and 5.
						String[] typeAndId = statRsItem.rqTypes.toString()
								.split(",");
						for (int i = 0, len = ja.length(); i < len; i++) {
							JSONArray jaOrder = BbgJSONUtil.getJSONArrayAt(ja, i);
							byte type = Byte.parseByte(typeAndId[i]
									.split("a")[0]);

							for (int j = 0, lenj = jaOrder.length(); j < lenj; j++) {
								addOrderToList(
										orders,
										BeanOrder.getInsStat(
												BbgJSONUtil.getJSONObjectAt(jaOrder, j),
												type));
							}
						}

						orderList.addAll(orders);
						adapterOrders.notifyDataSetChanged();
					}
					_dialog.dismiss();
				}

			});
		}

	}

	/** 按逆序从大到小排列 */
	private void addOrderToList(List<BeanOrder> orders, BeanOrder order) {
		int sn = order.getSn();
		for (int i = 0, len = orders.size(); i < len; i++) {
			if (sn >= orders.get(i).getSn()) {
				orders.add(i, order);
				return;
			}
		}

		orders.add(order);
	}

	private final class AdapterStat extends BaseAdapter {
		List<StatRsItem> data = new ArrayList<StatRsItem>();

		/**
		 * Copies into its own list, so the StatRsMain lists are never changed by the adapter.
		 */
		void showData(List<StatRsItem> dataShow) {
			data.clear();
			data.addAll(dataShow);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public StatRsItem getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			ViewHolder holder;
			if (v == null) {
				holder = new ViewHolder();
				v = _inf.inflate(R.layout.order_stat_item, null);
				holder.tvName = (TextView) v.findViewById(R.id.si_tv_name);
				holder.tvData = (TextView) v.findViewById(R.id.si_tv_data);
				v.setTag(holder);
			} else
				holder = (ViewHolder) v.getTag();

			StatRsItem item = data.get(position);
			holder.tvName.setText(item.name);
			holder.tvData.setText(new StringBuilder(MyUtils
					.getMoneyWithLabel(item.total)).append("/").append(
					item.num).append(_unitOrder));

			// Rows are compared by identity with the selected item, so only that exact object is
			// highlighted.
			if (_dataItemCur != item) {
				holder.tvData.setBackgroundColor(_cWhite);
				holder.tvData.setTextColor(_cAppStyle);
			} else {
				holder.tvData.setBackgroundColor(_cAppStyle);
				holder.tvData.setTextColor(_cWhite);
			}
			return v;
		}
	}

	private void setBgChecked(TextView tv) {
		tv.setBackgroundColor(_cAppStyle);
		tv.setTextColor(_cWhite);
	}

	private void resetBgStat() {
		tvCustomReal.setBackgroundColor(_cWhite);
		tvCustomReal.setTextColor(_cAppStyle);

		tvCustomCancel.setBackgroundColor(_cWhite);
		// The cancelled summary returns to the default text colour, the real one to the app
		// colour.
		tvCustomCancel.setTextColor(_ctDef);

	}

	private void resetBgDetail() {
		tvTotal.setBackgroundColor(_cWhite);
		tvTotal.setTextColor(_cAppStyle);
	}

	/** 按条件查询后的汇总菜品信息 */
	private class AdapterGoods extends BaseAdapter {
		private List<BeanGoods> _goodses = new ArrayList<BeanGoods>();

		/**
		 * Counts parallel to _goodses by position.
		 */
		private int[] _nums;

		void setData(List<BeanGoods> goodses, int[] nums) {
			_goodses.clear();
			_goodses.addAll(goodses);
			_nums = nums;

			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return _goodses.size();
		}

		@Override
		public Object getItem(int position) {
			return _goodses.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			ViewHolder holder;
			if (v == null) {
				holder = new ViewHolder();
				v = _inf.inflate(R.layout.order_item_goods, null);
				holder.tvName = (TextView) v.findViewById(R.id.oig_tv_name);
				holder.tvData = (TextView) v.findViewById(R.id.oig_tv_amount);

				holder.tvUnit = (TextView) v.findViewById(R.id.oig_tv_unit);
				v.setTag(holder);
			} else
				holder = (ViewHolder) v.getTag();

			BeanGoods goods = _goodses.get(position);
			holder.tvName.setText(goods.getName());

			holder.tvData.setText(Integer.toString(_nums[position]));
			holder.tvUnit.setText(goods.getUnit());
			return v;
		}
	}

	/**
	 * The goods query has no pay-method filter. The reply maps goods id strings to counts, and the
	 * category tree is loaded once through LogicGoods and kept in _goodsCtgs.
	 */
	private void getStatGoodses(final StatRsItem statRsItem) {
		if (statRsItem.num <= 0) {
			adapterGoods._goodses.clear();
			adapterGoods.notifyDataSetChanged();
		} else if (statRsItem.goodses != null) {
			adapterGoods.setData(statRsItem.goodses, statRsItem.numsGoods);
		} else {
			_dialog.show();
			NetBbg.getBbgUi(new StringBuilder("order/getGoodsesStat").append(
					"?fk=").append(_shop.getId()).append("&status=").append(
					_dataCur.rqStatus).append("&types=").append(
					statRsItem.rqTypes), true, new Handler() {

				@Override
				public void handleMessage(Message msg) {
					if (NetBbg.isSuc(msg)) {
						log("getStatGoodses");
						final JSONObject jo = BbgJSONUtil.getJSONObject(
								(JSONObject) msg.obj, "data");

						if (jo.length() > 0) {
							if (_goodsCtgs != null) {
								showGoods(jo, statRsItem);
							} else
								LogicGoods.getIns().initData(ActStat.this,
										new LogicGoods.CallbackGetAll() {

											@Override
											public void suc(List<BeanCata> catas) {
												_goodsCtgs = catas;
												showGoods(jo, statRsItem);
											}
										});
						} else {
							// An empty reply shows an empty list, which is not cached on the row.
							adapterGoods.setData(new ArrayList<BeanGoods>(),
									new int[0]);

							_dialog.dismiss();
						}
					} else
						_dialog.dismiss();
				}

				// Counts are sized before parseCtg removes matched ids, so they cover both
				// catalogue goods, in category order, and leftover ids. Leftovers become bare
				// BeanGoods with only an id and the default unit.
				private void showGoods(JSONObject jo, StatRsItem statRsItem) {
					List<BeanGoods> rsGoodses = new ArrayList<BeanGoods>(jo
							.length());
					int[] rsNums = new int[jo.length()];

					// indexNum is incremented before each write, so starting at -1 fills from slot
					// 0.
					int indexNum = -1;
					indexNum = parseCtg(jo, _goodsCtgs, rsGoodses, rsNums,
							indexNum);

					Iterator<String> itr = jo.keys();
					while (itr.hasNext()) {
						BeanGoods goods = new BeanGoods();
						String id = itr.next();
						goods.setId(Long.parseLong(id));
						goods.setUnit(_unitGoodsDel);
						rsGoodses.add(goods);

						rsNums[++indexNum] = BbgJSONUtil.getInt(jo, id, 0);
					}

					adapterGoods.setData(rsGoodses, rsNums);
					statRsItem.goodses = rsGoodses;
					statRsItem.numsGoods = rsNums;
					_dialog.dismiss();
				}

				// Walks the category tree depth first; a category without subcategories adds its
				// normal goods, then its offline goods.
				int parseCtg(JSONObject jo, List<BeanCata> ctgs,
						List<BeanGoods> rsGoodses, int[] rsNums, int indexNum) {
					for (int i = 0, len = ctgs.size(); i < len; i++) {
						BeanCata ctg = ctgs.get(i);
						if (ctg.getCatas() == null) {
							indexNum = parseGoodses(jo, ctg.getListNormal(),
									rsGoodses, rsNums, indexNum);

							indexNum = parseGoodses(jo, ctg.getListOffline(),
									rsGoodses, rsNums, indexNum);
						} else {
							indexNum = parseCtg(jo, ctg.getCatas(), rsGoodses,
									rsNums, indexNum);
						}
					}
					return indexNum;
				}

				private int parseGoodses(JSONObject jo,
						List<BeanGoods> goodses, List<BeanGoods> rsGoodses,
						int[] rsNums, int indexNum) {
					for (int i = 0, len = goodses.size(); i < len; i++) {
						BeanGoods goods = goodses.get(i);
						// Removing the id keeps it out of the leftover loop in showGoods.
						Object num = jo.remove(Long.toString(goods.getId()));
						if (num != null) {
							rsNums[++indexNum] = num.hashCode();
							rsGoodses.add(goods);
						}
					}

					return indexNum;
				}
			});
		}

	}

}
