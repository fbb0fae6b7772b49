/*
 * Shows a shop's warehouses in one list and the stock of the selected warehouse in a second list,
 * with buttons that open the stock-check and check-log screens and a top-bar action that adds a
 * warehouse. Warehouse and stock data come from the shared LogicStock singleton through callbacks.
 * Each reply rebuilds the local lists whList and stockList and notifies the adapter that reads
 * from them. selectedWh indexes whList and is brought back into range after each warehouse reload,
 * and stockSeq lets only the newest stock reply update the screen.
 */
package com.seldevan.supply.stock;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.widget.WdTopBar;
import com.vellerix.mer.R;
import com.vellerix.mer.app.ShopBean;

import java.util.ArrayList;
import java.util.List;

import net.duohuo.dhroid.ioc.annotation.InjectView;

/**
 * 库存：仓库选择 + 仓库库存列表 + 盘点入口。
 * 拉取全部委托 {@link LogicStock}，本类只做渲染与用户输入。
 */
public final class ActStockMain extends BaseAct {
	/**
	 * Intent extra keys used when this screen opens the check and check-log screens; EXTRA_WHID
	 * carries the currentWhid value, which may be null.
	 */
	public static final String EXTRA_WHID="whid";
	public static final String EXTRA_WH_NAME="whName";

	@InjectView(id = R.id.asm_wtb)
	private WdTopBar wtb;
	@InjectView(id = R.id.asm_lv_warehouse)
	private ListView lvWarehouse;
	@InjectView(id = R.id.asm_lv_stock)
	private ListView lvStock;
	@InjectView(id = R.id.asm_bt_check, click = "onClick")
	private Button btCheck;
	@InjectView(id = R.id.asm_bt_check_log, click = "onClick")
	private Button btCheckLog;// 盘点记录入口

	private final LogicStock logic=LogicStock.getIns();
	private final ShopBean shop=ShopBean.getIns();
	private final List<WareHouseDO> whList=new ArrayList<WareHouseDO>();// logic.getWarehouses 的副本
	private final List<GoodsStockDO> stockList=new ArrayList<GoodsStockDO>();
	/**
	 * Index into whList, not a warehouse id; reloadWarehouses resets it to 0 when it falls out of
	 * range and to -1 when the list is empty.
	 */
	private int selectedWh=-1;// -1:未选/无仓库
	private WhAdapter whAdapter;
	private StockAdapter stockAdapter;
	/**
	 * Incremented by each reloadStock call; a reply is applied only if the value it captured still
	 * equals this field.
	 */
	private int stockSeq;// 最近一次库存请求序号

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_stock_main);
		wtb.setText(R.string.stock_title);
		wtb.setTextRight(R.string.stock_add_warehouse, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogAddWarehouse();
			}
		});
		whAdapter=new WhAdapter();
		stockAdapter=new StockAdapter();
		lvWarehouse.setAdapter(whAdapter);
		lvStock.setAdapter(stockAdapter);
		lvWarehouse.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The adapter redraws to move the highlight, then stock is requested for the newly
				// selected warehouse.
				selectedWh=position;
				whAdapter.notifyDataSetChanged();
				reloadStock();
			}
		});
		lvStock.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Each stock row carries its own whid, so the log screen gets that row's warehouse
				// even when the list was loaded shop-wide with nothing selected.
				GoodsStockDO goods=stockList.get(position);
				startActivity(new Intent(ActStockMain.this, ActStockLogList.class)
						.putExtra(ActStockLogList.EXTRA_WHID, goods.getWhid())
						.putExtra(ActStockLogList.EXTRA_GID, goods.getGid()));
			}
		});
		// Warehouses are fetched once here; their callback then triggers a stock load for the
		// selected warehouse.
		reloadWarehouses();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// On first start this can run before the warehouse reply arrives, so whList is still empty
		// and the request is shop-wide; the later warehouse callback sends a newer request whose
		// sequence number supersedes it.
		reloadStock();// 回到页面时刷新库存
	}

	private void reloadWarehouses() {
		logic.rqListWareHouse(new Runnable() {
			@Override
			public void run() {
				// Runs only when the warehouse request succeeds, because LogicStock calls onOk
				// only then; on failure the old list and selection stay.
				whList.clear();
				whList.addAll(logic.getWarehouses());
				if (whList.isEmpty()) {
					lvWarehouse.setVisibility(View.GONE);
					selectedWh=-1;
				} else {
					lvWarehouse.setVisibility(View.VISIBLE);
					// Example: a previous selection of 3 with only 2 warehouses returned falls
					// back to 0; a selection still in range is kept by position, not by warehouse
					// id.
					if (selectedWh<0 || selectedWh>=whList.size()) {
						selectedWh=0;
					}
				}
				whAdapter.notifyDataSetChanged();
				reloadStock();
			}
		});
	}

	private void reloadStock() {
		Long whid=currentWhid();
		// Example: tapping warehouse A sends seq 1 and tapping B sends seq 2; if A's reply arrives
		// last, 1 != 2 and it is dropped, so A's stock never appears under B's highlight.
		final int seq=++stockSeq;
		logic.rqListStock(whid, new LogicStock.CallbackListStock() {
			@Override
			public void onResult(List<GoodsStockDO> list) {
				if (seq!=stockSeq) {
					return;
				}
				stockList.clear();
				// LogicStock passes an empty list when a request fails, so a failure clears the
				// shown stock instead of keeping the previous rows.
				if (list!=null) {
					stockList.addAll(list);
				}
				stockAdapter.notifyDataSetChanged();
			}
		});
	}

	/** 选中仓库 id；未选/无仓库时为 null（按店铺查询）。 */
	private Long currentWhid() {
		// Example: selectedWh of -1, or an index past the end of whList, yields null.
		return selectedWh>=0 && selectedWh<whList.size()
				?whList.get(selectedWh).getId()
				:null;
	}

	/**
	 * Falls back to the stock_no_warehouse text under the same condition in which currentWhid
	 * returns null, so the two extras sent together always agree.
	 */
	private String currentWhName() {
		return selectedWh>=0 && selectedWh<whList.size()
				?whList.get(selectedWh).getName()
				:getString(R.string.stock_no_warehouse);
	}

	public void onClick(View v) {
		int id=v.getId();
		if (id==R.id.asm_bt_check) {
			// When warehouses exist, a check must target one of them; when the shop has none, the
			// check opens with a null id and the no-warehouse name.
			if (!whList.isEmpty() && selectedWh<0) {
				Toast.makeText(this, R.string.stock_select_warehouse,
						Toast.LENGTH_SHORT).show();
				return;
			}
			Intent it=new Intent(this, ActCheckStock.class);
			it.putExtra(EXTRA_WHID, currentWhid());
			it.putExtra(EXTRA_WH_NAME, currentWhName());
			startActivity(it);
		} else if (id==R.id.asm_bt_check_log) {
			// The log screen has no selection guard and opens with whatever id (possibly null) and
			// name are current.
			Intent it=new Intent(this, ActCheckStockLog.class);
			it.putExtra(EXTRA_WHID, currentWhid());
			it.putExtra(EXTRA_WH_NAME, currentWhName());
			startActivity(it);
		}
	}

	private void dialogAddWarehouse() {
		final EditText et=new EditText(this);
		et.setInputType(InputType.TYPE_CLASS_TEXT);
		et.setHint(R.string.stock_warehouse_name);
		new AlertDialog.Builder(this).setTitle(R.string.stock_add_warehouse)
				.setView(et)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// A blank or whitespace-only name is dropped without a request;
								// the dialog still closes, because AlertDialog buttons dismiss it.
								String name=et.getText().toString().trim();
								if (name.length()==0) {
									return;
								}
								logic.rqAddWareHouse(name, new Runnable() {
									@Override
									public void run() {
										// After a successful add, the whole warehouse list is
										// fetched again, which in turn reloads stock; the
										// selection index is kept if it is still in range.
										reloadWarehouses();
									}
								});
							}
						}).setNegativeButton(android.R.string.cancel, null).show();
	}

	private final class StockAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return stockList.size();
		}

		@Override
		public Object getItem(int position) {
			return stockList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView tv;
			if (convertView==null) {
				tv=new TextView(ActStockMain.this);
				tv.setPadding(24, 24, 24, 24);
				tv.setTextSize(15);
			} else {
				tv=(TextView)convertView;
			}
			GoodsStockDO s=stockList.get(position);
			// A null gt, or any value other than 2, gets the sell label; only 2 gets the material
			// label.
			String t=s.getGt()!=null && s.getGt().byteValue()==2
					?getString(R.string.stock_gt_material)
					:getString(R.string.stock_gt_sell);
			// Example: gid 12, stock 5 and unit kg give the text gid:12  5kg  [label].
			tv.setText("gid:" + s.getGid() + "  " + s.getStock() + s.getUnit() + "  [" + t + "]");
			return tv;
		}
	}

	private final class WhAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return whList.size();
		}

		@Override
		public Object getItem(int position) {
			return whList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView tv;
			// Rows are only ever created as TextView here, which is what makes the cast of a
			// recycled convertView valid.
			if (convertView==null) {
				tv=new TextView(ActStockMain.this);
				tv.setPadding(24, 28, 24, 28);
				tv.setTextSize(16);
			} else {
				tv=(TextView)convertView;
			}
			tv.setText(whList.get(position).getName());
			// The highlight follows selectedWh, so any change to selectedWh must be followed by
			// notifyDataSetChanged for the rows to repaint.
			tv.setBackgroundColor(position==selectedWh
					?0xFFE0E0E0
					:Color.TRANSPARENT);
			return tv;
		}
	}
}
