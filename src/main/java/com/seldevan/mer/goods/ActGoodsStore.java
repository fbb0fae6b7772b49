/*
 * Shows one goods item as a list of title/value rows, plus a tax widget that either updates the
 * item's existing store assignment or adds it to a stall. The item arrives through the static
 * `_goodsSet`, and whether it already has a store picks between set mode and add mode. In set mode
 * the stall is looked up by id and re-requested until its name is loaded. In add mode the stall
 * comes from the intent's index into `LogicStall`'s list. Both paths fetch the goods detail if it
 * is missing, then `initParams` builds the rows and binds the widget, whose save result either
 * offers further editing or closes the screen.
 */
package com.seldevan.mer.goods;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LongSparseArray;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.TextView;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.widget.WdTopBar;
import com.seldevan.mer.hr.ShopPerm;
import com.seldevan.mer.shop.stall.BeanStall;
import com.seldevan.mer.shop.stall.LogicStall;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.widget.ListViewBBG;
import com.vellerix.mer.widget.WgPicListManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.DhNet;

/**
 * 添加第三方商品
 */
public final class ActGoodsStore extends BaseAct implements ConstGoodsType, GoodsTag
{
	/** intent要传的商品所属窗口 */
	final static String INTENT_EXTRA_POSI_STALL = "D";
	/**
	 * This must be set through setGoodsSet before launch, because onCreate dereferences it. It is
	 * cleared again in onDestroy unless the screen is turned, and answers that come after the
	 * screen is closed are skipped.
	 */
	private static BeanGoods _goodsSet;
	@InjectView(id = R.id.gast_detail)
	private TextView	tvDetail;// 商品详细描述
	@InjectView(id = R.id.gast_wtb)
	private WdTopBar	wtb;// title
	@InjectView(id = R.id.gast_lv)
	private ListViewBBG	lvParams;// 参数
	@InjectView(id = R.id.ga_wts)
	private WgTaxSet	wts;// 佣金
	@InjectView(id = R.id.ga_bt_tax_save)
	private Button		btTaxSave;// 佣金
	@InjectView(id = R.id.ga_gv_pic)
	private WgPicListManager	wpm;// 商品图片
	/** 上个窗口的分配商品状态 */
	private boolean		_isSet;
	/**
	 * This is the stall that the child rows and the tax widget use; `initData` assigns it before
	 * `initParams` reads it.
	 */
	private BeanStall	_stall;
	/** 当前窗口在添加商品窗口中的下标 */
	private int			_posiStall;

	private AdapterStoreParams	_adapterParams;
	private DhNet net = new DhNet();
	private AlphaAnimation	mHideAnimation	= null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.goods_act_store);
		// The mode is fixed once at creation: goods that already carry a store record are edited,
		// and the rest are added.
		_isSet = _goodsSet.getStore() != null;
		// The index is read only in add mode, where it selects an entry of `LogicStall`'s stall
		// list.
		_posiStall = getIntent().getIntExtra(INTENT_EXTRA_POSI_STALL, -1);
		init();
	}

	private void init()
	{
		// Only this branch changes the save button, so without goods permission it keeps the
		// visibility it has in the layout.
		if (ShopBean.getIns().hasPerm(ShopPerm.PERM_GOODS))
		{
			btTaxSave.setVisibility(View.VISIBLE);
		}
		wtb.setText(_goodsSet.getName());
		if (_isSet)
		{
			initDataForSet();
		}else
		{
			initData(LogicStall.getIns().getListStall().get(_posiStall));
		}
	}

	private void initDataForSet()
	{
		BeanStall stallSet = LogicStall.getIns().getStall(_goodsSet.getStore().getStallId());
		// An empty name is taken to mean the stall is not loaded yet. After the request answers,
		// this method runs again and re-reads the stall, so it retries until the name is present
		// or the screen finishes.
		if (stallSet.getName().length() > 0)
		{
			initData(stallSet);
		}else
		{
			LogicStall.getIns().rqGetStallLack(new Handler()
			{
				@Override
				public void handleMessage(Message msg)
				{
					if (!isFinishing())
					{
						initDataForSet();
					}
				}
			});
		}
	}

	private void initData(BeanStall stall)
	{
		_stall = stall;
		// The detail is requested only when the goods lacks it, and `initParams` runs after the
		// answer only if the screen is still open.
		if (_goodsSet.hasDetail())
		{
			initParams();
		}else
		{
			NetUtilGoods.rqGetDetail(this, stall, _goodsSet, new NetUtilGoods.HandlerNetRqSuc()
			{
				@Override
				public void rqSuc()
				{
					if (!isFinishing())
					{
						initParams();
					}
				}
			});
		}
	}

	private void initParams()
	{
		tvDetail.setText(_goodsSet.getDescr());
		wpm.init(_goodsSet.getPics(), (byte) 0, false, null);
		// There are 100 row slots, and `i` counts the filled ones. Slot 0 is taken by
		// `showStatus`, which is why `i` is stepped past it before the optional rows.
		CharSequence[][] params = new CharSequence[100][];
		BeanGoods goods = _goodsSet;
		Resources mRes = getResources();
		int i = 0;
		showStatus(params, goods.getStatus());
		i++;
		// label
		if (MyUtils.notEmpty(goods.getLabel()))
		{
			setPararms(params, i++, mRes.getString(R.string.gd_label),
					goods.getLabel());
		}

		// 描述
		if (MyUtils.notEmpty(goods.getAbs()))
		{
			setPararms(params, i++, mRes.getString(R.string.ag_abs),
					goods.getAbs());
		}

		// 库存，无限制
		String cont;
		// A stock of null or `STOCK_MAX` is shown as the infinite-stock text instead of a number.
		if (goods.getStock() == null || goods.getStock() == ConstSoldout.STOCK_MAX)
		{
			cont = mRes.getString(R.string.gd_stock_infinite);
		}else
		{
			cont = goods.getStock().toString();
		}
		setPararms(params, i++, mRes.getString(R.string.stock), cont);

		// min sale num
		if (goods.getNumMin() > 1)
		{
			setPararms(params, i++, mRes.getString(R.string.ag_tv_num_min),
					Integer.toString(goods.getNumMin()));
		}

		// a0
		i = initParamsAttr(params, i, goods.getA0s());
		// a1
		i = initParamsAttr(params, i, goods.getA1s());
		int type = goods.getType();
		// Only type 2 (TYPE_G1_BIT, gccs) and type 4 (TYPE_G2_BIT, gcs) add a child row. Other types add nothing here.
		switch (type)
		{
		case TYPE_G1_BIT:
			initParamsGccs(params, i++, goods.getGccs());
			break;
		case TYPE_G2_BIT:
			initParamsGcs(params, i++, mRes.getString(R.string.ag_child),
					goods.getGcs());
			break;
		default:
			break;
		}
		// 规格
		if (goods.getGes().size() > 0)
		{
			initParamsGes(params, i++, mRes.getString(R.string.age_title),
					goods.getGes());
		}

		// 折扣
		if (goods.getDiscount() != null)
		{
			initParamsDis(params, i++, goods.getDiscount());
		}

		// 餐盒参数
		if (goods.getPricePack() > 0)
		{
			setPararms(params, i++, mRes.getString(R.string.vp_pack),
					MyUtils.getMoneyWithLabel(goods.getPricePack()).toString());
		}

		// Trimming to `i` keeps unfilled slots out of the adapter. For example, status, stock and
		// one attribute give i = 3 and three rows.
		_adapterParams = new AdapterStoreParams(this, Arrays.copyOf(params, i));
		lvParams.setAdapter(_adapterParams);
		// In set mode a successful save asks whether to keep modifying; in add mode it closes the
		// screen. The normal-list extra defaults to true when absent.
		if (_isSet)
		{
			wts.bindDataForSet(_goodsSet, _stall, new WgTaxSet.HandlerRqSuc()
			{
				@Override
				public void rqSuc(boolean cChanged)
				{
					showDialogSetSuc();
				}
			});
		}else
		{
			wts.bindDataForAdd(_goodsSet, _stall, getIntent().getBooleanExtra(MainFgGoods.INTENT_EXTRA_IS_NORMAL_LIST, true), new WgTaxSet.HandlerRqSuc()
			{
				@Override
				public void rqSuc(boolean cChanged)
				{
					finish();
				}
			});
		}
	}

	/**
	 * 显示状态 */
	private void showStatus(CharSequence[][] params, int status)
	{
		Resources mRes = getResources();
		StringBuilder sb = new StringBuilder();
		// A status of 0 reads as normal. Otherwise, each of the flags 2, 1, 4, 8 and 16 appends
		// its label, and every label except the one for 16 is followed by the stop sign. When 16
		// is not set, the last character is deleted to drop the trailing sign. For example, status
		// 6 gives the offline label, a stop sign, and the stall label without its sign.
		if (status == 0)
		{
			sb.append(mRes.getString(R.string.normal));
		}else
		{
			String stopSign = mRes.getString(R.string.stop_sign);
			if (MyUtils.and(status, 2))
			{
				sb.append(mRes.getString(R.string.goods_status_offline))
						.append(stopSign);
			}
			if (MyUtils.and(status, 1))
			{
				sb.append(mRes.getString(R.string.goods_status_offline_c))
				.append(stopSign);
			}
			if (MyUtils.and(status, 4))
			{
				sb.append(mRes.getString(R.string.goods_status_offline_stall))
				.append(stopSign);
			}
			if (MyUtils.and(status, 8))
			{
				sb.append(mRes.getString(R.string.goods_status_offline_stall_goods))
				.append(stopSign);
			}
			if (MyUtils.and(status, 16))
			{
				sb.append(mRes.getString(R.string.goods_status_offline_stall_cata));
			}else
			{
				sb.deleteCharAt(sb.length() - 1);
			}
		}
		setPararms(params, 0, mRes.getString(R.string.status), sb.toString());
	}

	private int initParamsAttr(CharSequence[][] params, int i,
			ArrayList<BeanGa> listA0)
	{
		// Each attribute becomes one row, with its value names joined by commas. The method
		// returns the next free index so the caller can continue: with i = 3 and two attributes it
		// fills rows 3 and 4 and returns 5. An empty list returns `i` unchanged.
		if (listA0.size() > 0)
		{
			BeanGa ga;
			StringBuilder sbAv;
			ArrayList<BeanGa.ItemValue> listAv;
			for (int j = 0; j < listA0.size(); j++)
			{
				ga = listA0.get(j);
				listAv = ga.getListValue();
				sbAv = new StringBuilder();
				for (int k = 0; k < listAv.size(); k++)
				{
					sbAv.append(listAv.get(k).getName()).append(",");
				}
				sbAv.deleteCharAt(sbAv.length() - 1);
				setPararms(params, i++, ga.getName(), sbAv.toString());
			}
		}
		return i;
	}

	private void initParamsGccs(CharSequence[][] params, int i,
			LongSparseArray<Integer> ccNums)
	{
		// Only the stall's gcc entries that have a count in `ccNums`, keyed by `getIdloc`, are
		// listed, in the stall's order, as count, unit and name. The row is written even when none
		// match, and its text is then empty.
		List<BeanGcc> listCcSet = _stall.getListGcc();
		Resources mRes = getResources();
		String unitGe = mRes.getString(R.string.unit_ge);
		StringBuilder sbInfo = new StringBuilder();
		BeanGcc gcSet;
		Integer num;
		for (int j = 0; j < listCcSet.size(); j++)
		{
			gcSet = listCcSet.get(j);
			num = ccNums.get(gcSet.getIdloc());
			if (num != null)
			{
				sbInfo.append(num).append(unitGe).append(gcSet.getName())
						.append(",");
			}
		}
		if (sbInfo.length() > 0)
		{
			sbInfo.deleteCharAt(sbInfo.length() - 1);
		}
		setPararms(params, i,
				mRes.getString(R.string.ag_child), sbInfo.toString());
	}

	private void initParamsGcs(CharSequence[][] params, int i, String title,
			ArrayList<BeanGc> gcs)
	{
		final char SP = ',';
		StringBuilder sb = new StringBuilder();
		for (int j = 0; j < gcs.size(); j++)
		{
			// Child names are joined with commas, and the trailing comma is deleted afterwards.
			sb.append(gcs.get(j).getName()).append(SP);
		}
		sb.deleteCharAt(sb.length() - 1);
		setPararms(params, i, title, sb.toString());
	}

	private void initParamsGes(CharSequence[][] params, int i, String title,
			ArrayList<BeanGe> listGe)
	{
		StringBuilder sb = new StringBuilder();
		BeanGe ge;
		for (int j = 0; j < listGe.size(); j++)
		{
			ge = listGe.get(j);
			// Each spec is written as name, price with its money label, "/", unit.
			sb.append(ge.getName())
					.append(MyUtils.getMoneyWithLabel(ge.getPrice()))
					.append("/").append(ge.getUnit()).append(",");
		}
		sb.deleteCharAt(sb.length() - 1);
		setPararms(params, i, title, sb.toString());
	}

	private void initParamsDis(CharSequence[][] params, int i, BeanDiscount dis)
	{
		Resources mRes = getResources();
		StringBuilder sb = new StringBuilder();
		// Type 0 shows a selling price, 1 a cut amount, and 2 a discount rate. Any other type gets
		// no price part, only the optional deadline and limit that follow.
		switch (dis.getType())
		{
		case 0:
			sb.append(mRes.getString(R.string.ag_rb_sell)).append(MyUtils.getMoneyNum(dis.getPrice()));
			break;
		case 1:
			sb.append(mRes.getString(R.string.ag_rb_cut)).append(MyUtils.getMoneyNum(dis.getPrice()));
			break;
		case 2:
			sb.append(mRes.getString(R.string.make)).append(MyUtils.getMoneyNum(dis.getPrice()))
			.append(mRes.getString(R.string.discount));
			break;
		default:
			break;
		}
		if (dis.getDisTime() != null)
		{
			sb.append(",").append(MyUtils.getFormatDate(dis.getDisTime().getTime())).append(mRes.getString(R.string.before));
		}
		if (dis.getNumLimit() > 0)
		{
			// The purchase limit is followed by the goods' unit when one is set.
			sb.append(",").append(mRes.getString(R.string.ag_tv_num_max)).append(dis.getNumLimit());
			String unit = _goodsSet.getUnit();
			if (unit != null)
			{
				sb.append(unit);
			}
		}
		setPararms(params, i, mRes.getString(R.string.shop_act_title), sb.toString());
	}

	private void setPararms(CharSequence[][] params, int i, String title,
			String cont)
	{
		// Each row is a two-element array of title and content, and it overwrites whatever the
		// slot held.
		params[i] = new String[2];
		params[i][0] = title;
		params[i][1] = cont;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// A later launch must call setGoodsSet again. A turned screen is created anew and reads it.
		if (!isChangingConfigurations())
		{
			_goodsSet = null;
		}
	}

	public void clickSave(View v)
	{
		// The result arrives through the `HandlerRqSuc` bound in `initParams`, not here.
		wts.save();
	}

	private void showDialogSetSuc()
	{
		new AlertDialog.Builder(ActGoodsStore.this)
				.setTitle(R.string.dialog_alert)
				.setMessage(R.string.goods_detail_d_modify)
				.setNegativeButton(R.string.goods_detail_dt_modify,
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								// Choosing to keep modifying clears the `DhNet` file list and
								// flashes the tax widget instead of closing the screen.
								net.clearFileListFile();
								flash();
							}
				}).setPositiveButton(R.string.goods_detail_dt_finish, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						finish();
					}
				}).create().show();
	}

	/** 刷新状态 */
	private void flash()
	{
		// Both animations are started on the same view. The second `startAnimation` replaces the
		// first, so what shows is the 100 ms fade from transparent to opaque, held by
		// `setFillAfter`.
		if (mHideAnimation != null)
		{
			mHideAnimation.cancel();
		}
		mHideAnimation = new AlphaAnimation(1.0f, 0.0f);
		mHideAnimation.setDuration(200);
		mHideAnimation.setFillAfter(true);
		wts.startAnimation(mHideAnimation);
		mHideAnimation = new AlphaAnimation(0.0f, 1.0f);
		mHideAnimation.setDuration(100);
		mHideAnimation.setFillAfter(true);
		wts.startAnimation(mHideAnimation);
	}

	private void saveGoodsDetail()
	{
	}

	public void onClickCallBack(View view)
	{
		// Takes the same path as `clickSave`, saving through the tax widget.
		wts.save();
	}

	static void setGoodsSet(BeanGoods goodsSet)
	{
		// This is package-private and is called by the search screen just before it starts this
		// activity.
		_goodsSet = goodsSet;
	}

	@Override
	protected void log(String msg)
	{
		// Routes the base class's log messages to the Android log under this class's tag.
		Log.i("ActGoodsStore", msg);
	}

}
