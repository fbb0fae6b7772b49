/*
 * Shows a shop's goods as a category list beside a two-tab pager holding a normal list and an
 * offline list, backed by the shared LogicGoods singleton. After view injection it reads the goods
 * permission, builds the pager, registers a goods watcher and asks LogicGoods to load the
 * categories, building the category adapter once they arrive. Watcher events fired by goods edits
 * on other screens reselect the affected category and tab, or refresh the matching list. Most
 * header buttons are gated on the goods permission, and adding a category posts to the server
 * before the local category tree is updated.
 */
package com.seldevan.wholesale.goods;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.PermissionsBbg;
import com.seldevan.common.widget.WdTopBar;
import com.seldevan.cons.ShopType;
import com.seldevan.mer.goods.db.DBGoodsService;
import com.seldevan.mer.goods.putin.ActGoodsPutIn;
import com.seldevan.mer.goods.putin.LogicPutin;
import com.seldevan.mer.goods.shelves.ActShelves;
import com.seldevan.mer.goods.shelves.LogicShelves;
import com.seldevan.mer.hr.ShopPerm;
import com.vellerix.mer.R;
import com.vellerix.mer.activity.ActMain;
import com.vellerix.mer.adapter.AdapterPagerView;
import com.vellerix.mer.app.AppContext;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.SharedPref;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.utils.MyProperUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.ioc.InjectUtil;
import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;

import org.json.JSONObject;

public final class MainFgGoods extends Fragment
{

	/**
	 * Intent extra key set to true when the new goods belongs to the normal list (tab 0) and false
	 * for the offline list (tab 1).
	 */
	public static final String INTENT_EXTRA_IS_NORMAL_LIST = "A";
	private Context mContext;
	@InjectView(id = R.id.gm_tab)
	private TabLayout mTab;
	@InjectView(id = R.id.gm_vp)
	private ViewPager mViewPager;

	@InjectView(id = R.id.gm_wtb)
	private WdTopBar _wtb;

	@InjectView(click = "onClickCallBack", id = R.id.gm_et_search)
	private EditText etSearch;

	@InjectView(click = "onClickCallBack", id = R.id.gm_tv_take_stock)
	private TextView tvTakeStock;

	@InjectView(click = "onClickCallBack", id = R.id.gm_tv_stock_order)
	private TextView tvStockOrder;

	@InjectView(click = "onClickCallBack", id = R.id.gm_tv_put_in)
	private TextView tvPutIn;
	@InjectView(id = R.id.gm_v_goods)
	private View vGoods;
	@InjectView(id = R.id.gm_lv_cata)
	private ListView lvCata;
	@InjectView(id = R.id.gm_sp_level)
	private Spinner spLevel;

	@InjectView(click = "onClickCallBack", id = R.id.gm_tv_add_cata)
	private TextView tvAddCata;

	/**
	 * Adapter for the top-level categories; it stays null until LogicGoods returns data and
	 * showCataList runs.
	 */
	private AdaC _adapterC;
	/**
	 * Page 0 of the pager; tab positions 0 and 1 map to this list and the offline list throughout
	 * the class.
	 */
	private ListViewGoods _lvGoodsNormal;
	private ListViewGoods _lvGoodsOffline;

	private ShopBean mShop = ShopBean.getIns();
	/**
	 * Set in initView and passed into both goods lists and the category adapter, so it must be
	 * read before they are built.
	 */
	private boolean _hasPermGoods;
	private LogicGoods _logic = LogicGoods.getIns();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mContext = getContext();
		return inflater.inflate(R.layout.goods_main, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Binds every @InjectView field and its click callback; no view field can be used before
		// this call.
		InjectUtil.inject(this);
		LogicShelves.init(mContext);
		LogicPutin.initIns(mContext);
		// On grant both goods lists are redrawn; granted dereferences the list fields, which
		// initTabLayout only assigns further down this method.
		PermissionsBbg.addWatcherPermission(Manifest.permission.READ_EXTERNAL_STORAGE,
				new PermissionsBbg.WatcherPermission()
				{
					@Override
					public int refused() {
						return R.string.t_perm_storage_goods;
					}

					@Override
					public void granted() {
						_lvGoodsNormal.notifyDataSetChanged();
						_lvGoodsOffline.notifyDataSetChanged();
					}
				}
		);
		PermissionsBbg.hasPerm(getActivity(),
				Manifest.permission.READ_EXTERNAL_STORAGE);
		tvStockOrder.setVisibility(View.GONE);
		// initView must run before initTabLayout because it sets _hasPermGoods, which the goods
		// lists receive when they are constructed.
		initView();
		initTabLayout();
		// The watcher is removed again in onDestroyView, so the singleton stops calling into this
		// fragment once its views are gone.
		_logic.addGoodsWatcher(_watcher);
		// The category list is built only from this callback, once LogicGoods holds the category
		// tree.
		_logic.initData(getContext(), new LogicGoods.CallbackGetAll()
		{
			@Override
			public void suc(List<BeanCata> catas) {
				initCataList();
			}
		});
		_wtb.setTextRight(R.string.refresh, new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				// Reloads the shop's goods with no callback, so no dialog or other follow-up is
				// shown afterwards.
				_logic.rqGetAllGoodsShop(mContext, null);
			}
		});
	}

	private ListViewGoods[] viewList;

	@Override
	public void onStart() {
		super.onStart();
		handleReback();
	}

	@Override
	public void onHiddenChanged(boolean hidden)
	{
		super.onHiddenChanged(hidden);
		if (!hidden)
		{
			handleReback();
		}
		else
			isChanged = true;
	}

	/**
	 * After the fragment was stopped or hidden, scrolls the category list back to the position
	 * LogicGoods keeps as checked and highlights it again; nothing happens while no categories are
	 * loaded.
	 */
	private void handleReback() {
		if (isChanged && _logic.getCatas() != null && _logic.getCatas().size() > 0)
		{
			lvCata.setSelection(_logic.getCataCheckedPosi());
			_adapterC.setItemSelected(_logic.getCataCheckedPosi());
		}
	}

	/**
	 * Set on stop and on hide and never cleared, so once set every later start or unhide restores
	 * the selection.
	 */
	private boolean isChanged = false;

	@Override
	public void onStop() {
		super.onStop();
		isChanged = true;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		_logic.removeGoodsWatcher(_watcher);
		mShop.getMode();
	}

	/*============================[初始化区]=============================*/

	private void initTabLayout() {
		_lvGoodsNormal = new ListViewGoods(this, _hasPermGoods);
		_lvGoodsOffline = new ListViewGoods(this, _hasPermGoods);
		viewList = new ListViewGoods[]{_lvGoodsNormal, _lvGoodsOffline};
		AdapterPagerView mOrderPageViewAdapter = new AdapterPagerView(viewList,
				getResources().getStringArray(R.array.tab_goods));

		mTab.setTabsFromPagerAdapter(mOrderPageViewAdapter);
		mViewPager.setAdapter(mOrderPageViewAdapter);
		mTab.setTabGravity(TabLayout.GRAVITY_FILL);

		/*tab 和viewpage 关联联动*/
		mTab.setupWithViewPager(mViewPager);
		// Only the idle scroll state is used: each finished swipe asks the host ActMain to delay
		// its auto restart, and the cast requires the host to be ActMain.
		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				if (state == ViewPager.SCROLL_STATE_IDLE) {
					((ActMain) getActivity()).delayAutoRestart();
				}
			}
		});
	}

	private void initView() {

		_wtb.setGoneBack();
		mShop.getType();
		tvPutIn.setVisibility(View.VISIBLE);
		tvTakeStock.setVisibility(View.VISIBLE);
		_hasPermGoods = mShop.hasPerm(ShopPerm.PERM_GOODS);

	}

	private void updatePriceOfLevelCatas(List<BeanCata> catas, int posiLevel) {
		int len = catas.size();
		for (int i = 0; i < len; i++)
		{
			BeanCata cata = catas.get(i);
			if (cata.getCatas() == null)
			{
				updatePriceOfLevel(cata.getListNormal(), posiLevel);
				updatePriceOfLevel(cata.getListOffline(), posiLevel);
			} else
			{
				updatePriceOfLevelCatas(cata.getCatas(), posiLevel);
			}
		}
	}

	private void updatePriceOfLevel(List<BeanGoods> goodsList, final int posiLevel) {
		int len = goodsList.size();
		for (int i = 0; i < len; i++)
		{
			log("updatePriceOfLevel-i=" + i + "-posiLevel = " + posiLevel);
			goodsList.get(i).updatePriceTextOfLevel(posiLevel);
		}
	}

	private void showDialogResetStock() {
		final long timeResetStock = SharedPref.getIns().getTimeResetStock();
		if (timeResetStock == 0)
		{
			rqResetStock();
		} else
		{
			final Resources resources = mContext.getResources();

			new AlertDialog.Builder(mContext)
					.setTitle(R.string.dialog_alert)
					.setMessage(
							new StringBuilder(resources.getString(R.string.mt2_dm_reset_stock_1))
									.append(MyUtils.getFormatDate(timeResetStock))
									.append(resources.getString(R.string.mt2_dm_reset_stock_2))
					).setNegativeButton(R.string.cancel, null)
					.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which) {
							rqResetStock();
						}
					}).create().show();
		}
	}


	/*============================[初始化区]=============================*/


	//获取分类列表

	private void initCataList() {
		showCataList();
	}


	private void showCataList() {
		lvCata.setDividerHeight(0);
		_adapterC = new AdaC(this, _logic, lvCata, _hasPermGoods);
		lvCata.setAdapter(_adapterC);
	}

	/*============================[点击事件]===============================*/

	public void onClickCallBack(View view) {
		// The stock-order view is hidden in onActivityCreated and does nothing here; every other
		// clickable view requires the goods permission and shows a toast without it.
		switch (view.getId())
		{
			case R.id.gm_tv_stock_order:
				break;
			default:
				if (_hasPermGoods)
				{       //有商品权限才显示对应显示
					switch (view.getId())
					{
						case R.id.gm_et_search:
							startActivity(new Intent(getActivity(), ActGoodsSearch.class));
							break;
						case R.id.gm_tv_add_cata:
							((ActMain) getActivity()).delayAutoRestart();
							showDialogAddClassify(_logic);
							break;
						case R.id.gm_tv_put_in:
							clickAddGoods();
							break;
						case R.id.gm_tv_take_stock:
							startActivity(new Intent(getActivity(), ActShelves.class));
							break;
						default:
							break;
					}
				} else
				{
					toast(R.string.t_no_perm);
				}
				break;
		}
	}

	private void clickAddGoods() {
		// New goods are placed in the checked category, so when there are no categories the user
		// is first offered the add-category dialog.
		if (_logic.getCatas() == null || _logic.getCatas().size() <= 0)
		{
			((ActMain) getActivity()).delayAutoRestart();
			new AlertDialog.Builder(mContext)
					.setTitle(R.string.dialog_alert)
					.setMessage(R.string.dm_no_goods_cata)
					.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showDialogAddClassify(_logic);
						}
					})
					.setNegativeButton(R.string.cancel, null)
					.create().show();
		} else
		{
			addGoods();
		}
	}

	private void addGoods() {
		// The selected tab decides the goods' list: position 0 builds normal goods, any other
		// position offline goods, and the same flag is sent as an extra below.
		BeanGoods goods = new BeanGoods(mTab.getSelectedTabPosition() == 0);
		goods.setCata(_logic.getCataChecked());
		// The goods is handed over through a static setter on ActGoods before the next screen
		// starts.
		ActGoods.setGoodsSet(goods);
		Intent intent;
		// The start screen depends on shop type: wholesalers and TYPE_BGYPSL shops each get their
		// own put-in screen, and all other types open ActGoods.
		switch (mShop.getType())
		{
			case ShopType.TYPE_WHOLESALER:
				intent = new Intent(mContext, ActGoodsPutIn.class);
				break;
			case ShopType.TYPE_BGYPSL:
				intent = new Intent(mContext, com.seldevan.mer.bgypsl.ActGoodsPutIn.class);
				break;
			default:
				intent = new Intent(mContext, ActGoods.class);
		}
		intent.putExtra(INTENT_EXTRA_IS_NORMAL_LIST, mTab.getSelectedTabPosition() == 0);
		intent.putExtra(ActGoodsPutIn.INTENT_NAME_TARGET, ActGoodsPutIn.TARGET_WHOLESALE);
		startActivityForResult(intent, 0);
	}


	/*============================[点击事件]===============================*/

	/*============================[自定义操作]===============================*/
	void setSelectedCata(BeanCata itemSelected) {
		// Replaces the contents of both pages with the chosen category's normal and offline goods.
		_lvGoodsNormal.replaceGoods(itemSelected.getListNormal());
		_lvGoodsOffline.replaceGoods(itemSelected.getListOffline());
	}

	/**
	 * 添加分类弹框
	 */
	@SuppressLint("InflateParams")
	void showDialogAddClassify(ICata father) {
		// Only a father that is not a BeanCata, such as LogicGoods for the top level, gets the
		// name dialog; a BeanCata father only gets a toast saying sub categories are not
		// supported.
		if (father instanceof BeanCata)
		{
			Toast.makeText(getActivity(), "暂不支持子分类，如有需要请在技术支持中反馈", Toast.LENGTH_SHORT).show();
		} else
		{
			View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_et, null);
			final EditText etName = ((EditText) view.findViewById(R.id.det));
			etName.setHint(R.string.hint_input_cata);
			AlertDialog dialog = new AlertDialog.Builder(mContext)
					.setTitle(R.string.mt2_add_cata)
					.setView(view)
					.setNegativeButton(R.string.cancel, null)
					.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String name = etName.getText().toString().trim();
							// An empty or whitespace-only name is rejected with a toast and no
							// request is sent.
							if (MyUtils.isEmpty(name))
							{
								Toast.makeText(mContext, R.string.main_tab02_t_classify_null, Toast.LENGTH_SHORT).show();
							} else
							{
								rqAddCata(name, father);
							}

						}
					})
					.create();
			// Toggles the soft keyboard as the dialog appears so the name can be typed at once.
			dialog.setOnShowListener(new DialogInterface.OnShowListener()
			{
				@Override
				public void onShow(DialogInterface dialog) {
					((InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE))
							.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				}
			});
			dialog.show();
		}
	}

	/**
	 * Builds the add request: "fk" carries the father id only for a BeanCata father. The position
	 * path is {0} for a top-level category; for a child the father's path is copied to length 2
	 * with the last slot set to 0, so father {3} gives {3, 0}. A father with a nonzero status
	 * makes the child status 1, which is also sent.
	 */
	private void rqAddCata(final String name, final ICata father) {
		Map<String, Object> map = new HashMap<>();
		if (father instanceof BeanCata)
			map.put("fk", father.getId());
		map.put("name", name);
		int[] posi;
		byte status = 0;
		if (father instanceof LogicGoods)
		{
			posi = new int[1];
		} else
		{
			posi = Arrays.copyOf(((BeanCata) father).getPosi(), 2);
			posi[1] = 0;
			if (((BeanCata) father).getStatus() != 0)
			{
				status = 1;
				map.put("status", status);
			}
			map.put("isFirstChild", father.getCatas() == null);
		}
		// Copied into a final local so the response callback can read the status.
		final byte statusCata = status;
		map.put("mode", mShop.getMode());
		map.put("stype", mShop.getType());
		map.put("orgid", mShop.getId());
		// The endpoint address comes from the "add_cata" key of the app's URL properties.
		String url = MyProperUtil.getUrl(mContext, "add_cata");
		final int[] cataPosi = posi;
		new DhNet(url, MyUtils.packPostData(map))
				.doPostInDialog(getResources().getString(R.string.dialog_network_apply), new NetTask(mContext)
				{
					@Override
					public void doInUI(Response response, Integer transfer) {
						// Only code 128 counts as success; any other response leaves the tree
						// unchanged and shows nothing.
						if (BbgJSONUtil.getInt(response.jSON(), "code", 0) == 128)
						{
							JSONObject jo = response.jSON();
							// The server's new category id is read from the "data" field of the
							// response.
							BeanCata cataNew = new BeanCata(BbgJSONUtil.getLong(jo, "data"), name, father, statusCata, cataPosi);
							List<BeanCata> catas = father.getCatas();
							// If the father already has children, the new category is appended.
							// The top level has no list until the shop's goods have loaded, so the
							// tree is fetched again, new category included, and the offer follows
							// once it is shown. Otherwise the father's goods are moved in the local
							// database to the new first child, which becomes the checked position
							// 0, because only leaves hold goods.
							if (catas != null)
							{
								cataNew.initGoodsList();
								//增加了分类后 分类改变
								father.addCataNew(cataNew);
							} else if (father instanceof LogicGoods)
							{
								_logic.rqGetAllGoodsShop(mContext, new LogicGoods.CallbackGetAll()
								{
									@Override
									public void suc(List<BeanCata> cataList) {
										showDialogAddCataSuc();
									}
								});
								// Returning here skips the success dialog below, because the
								// reload callback shows it once the tree is back.
								return;
							} else
							{
								// the father had no sub categories yet: move its goods to the new first child
								DBGoodsService.getIns(mContext).setGoodsCid(father.getIdloc(), cataNew.getIdloc());

								father.setCataCheckedPosi(0);
								((BeanCata) father).addFirstChildCata(cataNew);

								_adapterC.notifyDataSetChanged();
							}
							showDialogAddCataSuc();
						}
					}
				});
	}

	/**
	 * Its confirm button calls addGoods, which uses whichever category is checked and whichever
	 * tab is selected at that moment.
	 */
	private void showDialogAddCataSuc() {
		new AlertDialog.Builder(getContext())
				.setTitle(R.string.dialog_alert)
				.setMessage(R.string.cata_t_add_suc)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.title_goods_add, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which) {
						addGoods();
					}
				})
				.create().show();
	}

	/**
	 * 清空库存
	 */
	private void rqResetStock() {
		Map<String, Object> map = new HashMap<>();
		map.put("id", mShop.getId());
		map.put("editor", AppContext.uid);
		String url = MyProperUtil.getUrl(mContext, "reset_stock");
		new DhNet(url, MyUtils.packPostData(map)).doPost(new NetTask(mContext)
		{
			@Override
			public void doInUI(Response response, Integer transfer) {
				if (BbgJSONUtil.getInt(response.jSON(), "ok", 0) == 1)
				{
					Toast.makeText(mContext, R.string.mt2_t_reset_stock, Toast.LENGTH_SHORT).show();
					SharedPref.getIns().saveTimeResetStock(System.currentTimeMillis());
					resetStockCata(_logic.getCatas());
					DBGoodsService.getIns(mContext).batchResetStock();
				}
			}
		});
	}

	private void resetStockCata(List<BeanCata> cataList)
	{
		for (BeanCata cata : cataList)
		{
			if (cata.isLast())
			{
				for (BeanGoods goods : cata.getListNormal())
				{
					if (goods.getStockDef() != null || goods.getStock() != null && goods.getStock() != -2)
					{
						goods.setStock(goods.getStockDef());
					}
				}
			}else
			{
				resetStockCata(cata.getCatas());
			}
		}
	}


	/*============================[自定义操作]===============================*/


	private LogicGoods.GoodsWatcher _watcher = new LogicGoods.GoodsWatcher()
	{

		@Override
		public void refreshAllGoods() {
			// A full goods reload rebuilds the category adapter from the current LogicGoods tree.
			initCataList();
		}

		@Override
		public void setGoodsStatus(BeanGoods goods, boolean needChangeList)
		{
			// needChangeList means the goods has to move between the normal and offline lists:
			// while resumed both pages are refilled from its category; otherwise its category and
			// tab are selected so the change is in view on return.
			if (needChangeList)
			{
				if (isResumed())
				{
					setSelectedCata(goods.getCata());
				} else
				{
					notifyFromAnotherAct(goods);
				}
			} else
			{
				(goods.isInNormalList() ? _lvGoodsNormal : _lvGoodsOffline).notifyDataSetChanged();
			}

		}

		@Override
		public void setGoodsSn(BeanGoods goods)
		{
			// A changed serial needs action only when another screen made it, in which case the
			// goods' category and tab are selected.
			if (!isResumed())
			{
				notifyFromAnotherAct(goods);
			}
		}

		@Override
		public void setGoodsCata(BeanGoods goods)
		{
			setCataForNotify(goods);
		}

		@Override
		public void setGoods(BeanGoods goods)
		{
			(goods.isInNormalList() ? _lvGoodsNormal : _lvGoodsOffline).notifyDataSetChanged();
		}

		@Override
		public void delGoods(BeanGoods goods)
		{
			if (isResumed())
			{
				BeanCata cata = goods.getCata();
				// The last entry of the category's position path is its index among its siblings,
				// so that item is selected again in the father's adapter.
				cata.getFather().getAdapter().setItemSelected(cata.getPosi()[cata.getPosi().length - 1]);
			} else
			{
				notifyFromAnotherAct(goods);
			}
		}

		@Override
		public void addGoods(BeanGoods goods)
		{
			// A goods added to the checked category is inserted at the top of its list; for any
			// other category that category is selected instead.
			if (goods.getCata() == _logic.getCataChecked())
			{
				(goods.isInNormalList() ? _lvGoodsNormal : _lvGoodsOffline).addGoods(goods, 0);
			} else
			{
				setCataForNotify(goods);
			}
		}

		private void notifyFromAnotherAct(BeanGoods goods) {
			setCataForNotify(goods);
			// Tab 0 holds normal goods and tab 1 offline goods.
			mTab.getTabAt(goods.isInNormalList() ? 0 : 1).select();
		}

		private void setCataForNotify(BeanGoods goods) {
			// The position path holds the top-level index and, for a child, its index under that
			// parent: {2, 1} selects top item 2, then item 1 in that item's own adapter. Only
			// these two levels are handled.
			int[] posi = goods.getCata().getPosi();
			_adapterC.setItemSelected(posi[0]);
			if (posi.length > 1)
				_logic.getCatas().get(posi[0]).getAdapter().setItemSelected(posi[1]);
		}
	};

	/**
	 * 吐司通用封装
	 *
	 * @param resid resid
	 */
	private void toast(int resid) {
		// Shows a short toast with the given string resource.
		Toast.makeText(mContext, resid, Toast.LENGTH_SHORT).show();
	}

	private void log(String msg) {
		// Writes a debug message under the "MainFgGoods" log tag.
		Log.d("MainFgGoods", msg);
	}
}
