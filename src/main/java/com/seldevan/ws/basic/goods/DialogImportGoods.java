/*
 * Shows a confirmation dialog for importing a supply-side goods item into the wholesale side, then
 * hands the user's choices to a Callback. The public show first loads the wholesale custom
 * categories. Only when they arrive does the private show build the dialog: purchase rows, the
 * sale price and unit section with its spec chain, an optional member-price section and an
 * optional supplier picker. One State object holds the views and the current selections, and every
 * listener and helper reads and writes it. Pressing confirm validates the inputs. Only a valid
 * result reaches Callback.onConfirm, and after that the dialog is dismissed.
 */
package com.seldevan.ws.basic.goods;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.common.util.CallbackBbg;
import com.seldevan.supply.buy.BeanSupplier;
import com.seldevan.supply.buy.BeanSupplyGoodsWsBasic;
import com.seldevan.supply.buy.DialogSelectOrg;
import com.seldevan.supply.buy.LogicSupply;
import com.seldevan.wholesale.goods.BeanUnit;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.widget.WdUnitBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * "将对方货品或工厂货品导入批发端"的确认弹窗。
 * <p>
 * 采购记录区块（{@code dig_ll_buy_block}）只在 showBuyLib 为 true 时显示；
 * 供货商选择只在 fromFactory 为 true 时显示。
 */
public final class DialogImportGoods {

	/**
	 * The class only holds static helpers and the nested types, so it is never instantiated.
	 */
	private DialogImportGoods() {}

	/**
	 * 导入选择结果。
	 *
	 * @param buyInfo       选中的采购单位；未要求采购或勾选了暂无货品时为 null
	 * @param buyNum        采购件数
	 * @param priceFen      批发销售大单位单价(分)
	 * @param unitSell      批发销售大单位名
	 * @param unitBase      批发小单位
	 * @param listUnits     批发规格链(不含小单位)；null=无规格链
	 * @param unitMin       批发小单位名
	 * @param gCata         选中的批发端自定义分类记录
	 * @param levels        本次新增的会员价档位列表(可为 null)
	 * @param supplierId    货品供货商 id，未选定时为 null
	 * @param cbNoStock     是否勾选了暂无货品：勾选时 buyInfo 为 null、buyNum 为 1
	 * @param sameBuyPrice  是否勾选了批发售价与供货价一致：true 时
	 *                      priceFen=-1、unitSell=null、unitMin=""、listUnits=null、unitBase=源货品单位base
	 */
	public interface Callback {
		/**
		 * Invoked at most once per dialog, from confirm, and only after every validation passed
		 * and before the dialog is dismissed. Cancel or a failed check never reaches it.
		 */
		void onConfirm(BeanUnit buyInfo, short buyNum, int priceFen, String unitSell,
				Byte unitBase, List<BeanUnit> listUnits, String unitMin,
				WsBasicCataDO gCata, List<Map<String, Object>> levels,
				Long supplierId, boolean cbNoStock, boolean sameBuyPrice);
	}

	/**
	 * 入口：异步拉取批发端自定义分类后弹窗。
	 *
	 * @param act          宿主Activity
	 * @param supplyGoods  供货端源货品
	 * @param showBuyLib   是否显示采购记录区块
	 * @param fromFactory  是否从工厂侧通道导入；true 时启用供货商选择 + "工厂直供"
	 * @param factoryOrg   工厂供货商，供"工厂直供"一键选中；可为 null
	 */
	public static void show(Activity act, BeanSupplyGoodsWsBasic supplyGoods, boolean showBuyLib,
			boolean fromFactory, BeanSupplier factoryOrg, Callback callback) {
		// The dialog is built only inside suc, so it appears only once the category list has been
		// delivered.
		LogicGoodsWsBasic.getIns().initData(act, new CallbackBbg() {
			@SuppressWarnings("unchecked")
			@Override
			public void suc(Object rs) {
				// The result is cast without a check. It must be a non-null list, because the
				// private overload immediately calls isEmpty on it.
				show(act, (List<WsBasicCataDO>) rs, supplyGoods, showBuyLib, fromFactory, factoryOrg, callback);
			}
		});
	}

	private static void show(final Activity act, List<WsBasicCataDO> listGCata,
			final BeanSupplyGoodsWsBasic supplyGoods, boolean showBuyLib, boolean fromFactory,
			BeanSupplier factoryOrg, final Callback callback) {
		// With no category the spinner would be empty, and confirm reads catas at the spinner
		// position. So the dialog is refused with a toast instead.
		if (listGCata.isEmpty()) {
			Toast.makeText(act, R.string.goods_import_need_cata, Toast.LENGTH_SHORT).show();
			return;
		}
		View view = LayoutInflater.from(act).inflate(R.layout.dialog_import_goods, null);
		// Every listener below captures this single State, so they all see the same views,
		// selections and spec chain.
		final State st = new State(act, supplyGoods, showBuyLib, fromFactory, factoryOrg, listGCata, callback, view);

		// ==================== 采购记录区块 ====================
		LinearLayout llSaleable = view.findViewById(R.id.dig_ll_saleable);
		// Only the multi-unit path fills and shows this text, listing the tiers that have no
		// usable price.
		TextView tvUnsaleable = view.findViewById(R.id.dig_tv_unsaleable);
		if (showBuyLib) {
			List<BeanUnit> units = supplyGoods.getUnits();
			st.buyBlock.setVisibility(View.VISIBLE);
			// With no spec chain, one row is built from the goods' own price and unit and selected
			// immediately. Otherwise one row is built per priced tier.
			if (units == null || units.isEmpty()) {
				bindSingleUnitRow(st, supplyGoods, llSaleable, true);
			} else {
				bindUnitsRows(st, supplyGoods, units, llSaleable, tvUnsaleable, true);
			}
			// 勾选"暂无货品"时隐藏件数输入
			st.cbNoStock.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(android.widget.CompoundButton buttonView, boolean isChecked) {
					// Unchecking calls setBuyQtyVisible(true), which shows the quantity input
					// again on the currently selected row only.
					setBuyQtyVisible(st, !isChecked);
				}
			});
		}

		// ==================== 批发售价/销售单位 + 初值 ====================
		st.etPrice.setText(MyUtils.getMoneyNum(supplyGoods.getPrice()));
		// The price is an int in fen, formatted by getMoneyNum. A null unit is shown as an empty
		// field.
		st.etUnit.setText(supplyGoods.getUnit() == null ? "" : supplyGoods.getUnit());
		// 售价区块初值取自供货端源货品的 unitBase/units
		st.unitBase = supplyGoods.getUnitBase();
		// The selector is only updated when the source has a base unit. Otherwise it keeps
		// whatever it showed before.
		if (st.unitBase != null) st.wub.setUnitBase(st.unitBase);
		// Must run after st.unitBase is set, because initLocalUnits falls back to the base unit's
		// name when it picks unitMin.
		initLocalUnits(st);
		// Chooses between the unit selector with the add button and the spec text, based on the
		// chain just copied.
		refreshNormsUi(st);
		// 售价与供货价一致：仅源货品有供货价(>=0)时提供此选项
		if (supplyGoods.getPrice() >= 0) {
			st.cbSameBuy.setVisibility(View.VISIBLE);
			st.cbSameBuy.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(android.widget.CompoundButton buttonView, boolean isChecked) {
					applySameBuyUi(st, isChecked);
				}
			});
		}
		// Spinner positions map one-to-one onto listGCata indexes, which confirm relies on when it
		// reads catas.get(cataPos).
		st.spCata.setAdapter(new ArrayAdapter<>(act, android.R.layout.simple_spinner_dropdown_item, listGCata));
		// 批发端"会员价"：会员价店铺才显示入口
		if (ModuleMemberPrice.isMemberPriceShop(ShopBean.getIns().getType())) {
			st.tvMemberPrice.setVisibility(View.VISIBLE);
			st.tvMemberPrice.setClickable(true);
			st.memberPrice = ModuleMemberPrice.forImport(act, st.etPrice, st.etUnit, st.vMemberPrices,
					st.tvMemberPrice, new IMemberPriceHost() {
						@Override
						public Activity getMemberPriceActivity() {
							return act;
						}

						@Override
						public List<BeanUnit> buildUnitsForMemberPrice() {
							// These host methods read st at call time, so member prices always see
							// the current chain and sell unit, not the ones from dialog creation.
							return unitsForMemberPrice(st);
						}

						@Override
						public boolean isNormsUnitSaleable(String unitName) {
							return isImportNormsUnitSaleable(st, unitName);
						}

						@Override
						public SupplyGoodsDO getGoodsSource() {
							return null; // 导入时无源货品档位可读，档位从空起步
						}
					});
		}

		// 新增/编辑规格
		st.tvAddNorms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both the add button and the spec text open the same spec dialog seeded from the
				// current chain.
				openNorms(st);
			}
		});
		st.tvNorms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openNorms(st);
			}
		});

		// ==================== 供货商选择（仅 fromFactory 启用）====================
		if (st.fromFactory) {
			// Outside the factory path this row stays hidden, st.supplier stays null and confirm
			// reports no supplier id.
			st.vSupplier.setVisibility(View.VISIBLE);
			bindSupplierRow(st);
		}

		st.dialog = new AlertDialog.Builder(act)
				.setTitle(supplyGoods.getName())
				.setView(view)
				.setPositiveButton(R.string.confirm, null) // 下方手动拦截校验
				.setNegativeButton(R.string.cancel, null).create();
		st.dialog.show();
		// The positive button is rebound after show(). Before that, getButton has no button to
		// return. Because of the rebinding, a failed check in confirm just returns and the dialog
		// stays open.
		st.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirm(st);
			}
		});
	}

	// ==================== 批发规格 ====================

	/** 初始化本地规格副本 + 小单位名(末行为小单位行时取其名，否则取 unitBase 名，再否则为 "") */
	private static void initLocalUnits(State st) {
		// Clearing first makes the call idempotent: it always rebuilds from the source chain.
		st.listUnits.clear();
		List<BeanUnit> src = st.goods.getUnits();
		if (src == null || src.isEmpty()) {
			st.unitMin = "";
			return;
		}
		// The last row counts as the small unit only when its num is below 1. For example, source
		// [box num 120, bag num 0] copies only box and takes "bag" as unitMin.
		BeanUnit tail = src.get(src.size() - 1);
		// 末行 num<1 才是小单位行，否则无小单位行
		boolean tailIsMin = tail.getNum() < 1;
		int stop = tailIsMin ? src.size() - 1 : src.size();
		for (int i = 0; i < stop; i++) {
			// Each copy is a separate object with id reset to 0, so edits to the local chain do
			// not write into the source BeanUnit instances.
			BeanUnit c = src.get(i).clone();
			c.setId(0L);
			st.listUnits.add(c);
		}
		if (tailIsMin && tail.getName() != null) {
			st.unitMin = tail.getName();
		} else if (st.unitBase != null) {
			// With no usable small-unit row, the base unit's display name is used. With no base
			// unit either, unitMin stays empty.
			st.unitMin = WdUnitBase.getUnit(st.unitBase);
		} else {
			st.unitMin = "";
		}
	}

	/** 按 listUnits 是否为空刷售价区块：空 → 单位制选择器 + 新增按钮；非空 → 规格文本 */
	private static void refreshNormsUi(State st) {
		// An empty chain means a single sell unit, chosen through the selector, so the spec text
		// is cleared and hidden.
		if (st.listUnits.isEmpty()) {
			st.tvNorms.setText("");
			st.tvNorms.setVisibility(View.GONE);
			st.tvAddNorms.setVisibility(View.VISIBLE);
			st.wub.setVisibility(View.VISIBLE);
		} else {
			st.tvNorms.setText(buildNormsText(st));
			st.tvNorms.setVisibility(View.VISIBLE);
			st.tvAddNorms.setVisibility(View.GONE);
			st.wub.setVisibility(View.GONE);
		}
	}

	/** 规格文本：每档一行，有效价=明示价，或按下一档有效价 × num/10 推算；无价档只显示换算关系 */
	private static CharSequence buildNormsText(State st) {
		int len = st.listUnits.size();
		Integer[] eff = new Integer[len];
		// Effective prices are filled from the last tier backwards, so each tier can use the one
		// below it. For example, [box num 120 no price, bag price 300] gives bag 300 and box
		// 120*300/10 = 3600.
		for (int i = len - 1; i >= 0; i--) {
			BeanUnit u = st.listUnits.get(i);
			if (u.getPrice() != null) {
				eff[i] = u.getPrice();
			} else if (i + 1 < len && eff[i + 1] != null && u.getNum() >= 1) {
				eff[i] = u.getNum() * eff[i + 1].intValue() / 10;
			}
		}
		String money = st.act.getString(R.string.money);
		StringBuilder sb = new StringBuilder();
		String bu = st.unitBase == null ? null : WdUnitBase.getUnit(st.unitBase);
		for (int i = 0; i < len; i++) {
			BeanUnit unit = st.listUnits.get(i);
			// A tier is the base tier when its num is below 1, or when it is the last tier and its
			// name equals the base unit's name.
			boolean isBase = unit.getNum() < 1 || (bu != null && bu.equals(unit.getName()) && i == len - 1);
			if (i == len - 1 && eff[i] == null && isBase) continue; // 末档无价的基准档不渲染
			if (isBase) {
				if (eff[i] != null) {
					if (sb.length() > 0) sb.append('\n');
					sb.append(money).append(MyUtils.getMoneyNum(eff[i].intValue())).append('/').append(unit.getName());
				}
			} else {
				// The last tier converts into unitMin, and every other tier converts into the tier
				// after it.
				String nextName = i + 1 < len ? st.listUnits.get(i + 1).getName()
						: (st.unitMin == null ? "" : st.unitMin);
				CharSequence num = MyUtils.getTextDot1(unit.getNum());
				if (sb.length() > 0) sb.append('\n');
				if (eff[i] != null) {
					sb.append(money).append(MyUtils.getMoneyNum(eff[i].intValue())).append('/').append(unit.getName())
							.append('=').append(num).append(' ').append(nextName);
				} else {
					// A tier with no effective price shows only its conversion, as "1 name=num
					// next".
					sb.append("1 ").append(unit.getName()).append('=').append(num).append(' ').append(nextName);
				}
			}
		}
		return sb;
	}

	/** 采购件数输入的可见性：勾选"暂无货品"时隐藏 */
	private static void setBuyQtyVisible(State st, boolean visible) {
		// Stored so that rows picked later by tapping honour the same visibility.
		st.buyQtyVisible = visible;
		st.tvHintBuyNum.setVisibility(visible ? View.VISIBLE : View.GONE);
		// If no row is selected yet, the index is -1 and every row's quantity input ends up
		// hidden.
		setSelectedRow(st.saleableRows, st.selectedBuy, st.selectedBuy[0], visible); // 刷新件数输入框可见性
	}

	/** 打开规格弹窗，确认后回填售价区块 */
	private static void openNorms(State st) {
		// The current sell unit and price texts, trimmed, are passed so the spec dialog can
		// prefill them.
		String curUnit = st.etUnit.getText() == null ? "" : st.etUnit.getText().toString().trim();
		String newUnit = st.etPrice.getText() == null ? "" : st.etPrice.getText().toString().trim();
		// The chain passed in gets the small unit appended by buildOpenNormsUnits. applyNorms
		// strips it again when the last tier's num is below 1.
		GoodsNormsAllDialog.show(st.act, false, st.goods.getName(), buildOpenNormsUnits(st), st.unitMin,
				st.unitBase, curUnit, newUnit, true, st.etUnit, st.etPrice,
				new GoodsNormsAllDialog.Callback() {
					@Override
					public void onConfirm(AlertDialog dg, List<BeanUnit> u, String min, Byte b,
							String su, String sp, Integer sp4W) {
						// Applied before dismissing, so the section is refreshed by the time the
						// spec dialog closes.
						applyNorms(st, u, min, b, su, sp);
						dg.dismiss();
					}
				});
	}

	/** 规格弹窗的初始链：当前 listUnits，末尾补小单位档(若尚未包含) */
	private static List<BeanUnit> buildOpenNormsUnits(State st) {
		// A new list is made, so appending the small unit never changes st.listUnits.
		List<BeanUnit> out = new ArrayList<>(st.listUnits.size() + 1);
		out.addAll(st.listUnits);
		// The base unit's name takes precedence over the stored unitMin.
		String mn = st.unitBase != null ? WdUnitBase.getUnit(st.unitBase)
				: (st.unitMin == null ? "" : st.unitMin);
		// With no small-unit name at all, the chain is returned unchanged.
		if (mn == null || mn.length() == 0) return out;
		for (int i = 0; i < out.size(); i++) {
			if (mn.equals(out.get(i).getName())) return out; // 已含小单位档
		}
		// Only appended when no tier already carries that name. For example, [box] with unitMin
		// "bag" becomes [box, bag].
		out.add(new BeanUnit(mn)); // 补小单位档
		return out;
	}

	/** 规格弹窗回填：写入 st，并刷新售价区块 */
	private static void applyNorms(State st, List<BeanUnit> unitsNew, String minUnit, Byte unitBase,
			String unit, String priceText) {
		// The old chain is discarded. An empty result leaves listUnits empty, and the section then
		// shows the unit selector again.
		st.listUnits.clear();
		if (unitsNew == null || unitsNew.isEmpty()) {
			st.unitMin = minUnit == null ? "" : minUnit;
		} else {
			BeanUnit last = unitsNew.get(unitsNew.size() - 1);
			boolean stripLast = last.getNum() < 1; // 末节点 num<1 为小单位档，剥离
			int stop = stripLast ? unitsNew.size() - 1 : unitsNew.size();
			// The dialog's own BeanUnit objects are kept as they are, without cloning.
			for (int i = 0; i < stop; i++) st.listUnits.add(unitsNew.get(i));
			// If the last tier is not stripped and minUnit is null, or the stripped tier has no
			// name and minUnit is null, the previous unitMin is kept.
			if (stripLast && last.getName() != null) st.unitMin = last.getName();
			else if (minUnit != null) st.unitMin = minUnit;
		}
		// unitBase is overwritten even with null, but the selector is only updated for a non-null
		// value.
		st.unitBase = unitBase;
		if (unitBase != null) st.wub.setUnitBase(unitBase);
		if (unit != null) st.etUnit.setText(unit);
		if (priceText != null) st.etPrice.setText(priceText);
		// 规格变更后会员价档位作废
		if (st.memberPrice != null) st.memberPrice.clearLevels();
		// Refreshing last makes the spec text use the new chain, unitBase and unitMin together.
		refreshNormsUi(st);
	}

	/**
	 * 会员价单位链：规格链中有价的档及末档；无规格链时退回售价大单位。
	 */
	private static List<BeanUnit> unitsForMemberPrice(State st) {
		List<BeanUnit> out = new ArrayList<>();
		if (!st.listUnits.isEmpty()) {
			int n = st.listUnits.size();
			for (int i = 0; i < n; i++) {
				BeanUnit u = st.listUnits.get(i);
				// Keeps the tiers with an explicit price plus the last tier, whether or not it is
				// priced. For example, [box price 3600, pack no price, bag no price] yields [box,
				// bag].
				if (u.getPrice() != null || i == n - 1) out.add(u);
			}
			if (out.isEmpty()) out.addAll(st.listUnits);
			return out;
		}
		// With no chain, the sell unit text becomes a single unit carrying the parsed price, if
		// any. Empty unit text yields an empty list.
		String nm = st.etUnit.getText() == null ? "" : st.etUnit.getText().toString().trim();
		if (nm.length() > 0) {
			BeanUnit u = new BeanUnit(nm);
			Integer p = MyUtils.getIntMoney(st.etPrice);
			if (p != null) u.setPrice(p);
			out.add(u);
		}
		return out;
	}

	/** 规格单位可售判定：售价大单位名 或 规格链内 price!=null 的单位名 */
	private static boolean isImportNormsUnitSaleable(State st, String unitName) {
		// A null name is never saleable.
		if (unitName == null) return false;
		String sellUnit = st.etUnit.getText() == null ? "" : st.etUnit.getText().toString().trim();
		// The sell unit counts as saleable even when it appears nowhere in the chain.
		if (unitName.equals(sellUnit)) return true;
		int n = st.listUnits.size();
		for (int i = 0; i < n; i++) {
			BeanUnit u = st.listUnits.get(i);
			// A chain tier counts only when its own explicit price is set. Prices derived from
			// lower tiers do not make it saleable.
			if (unitName.equals(u.getName()) && u.getPrice() != null) return true;
		}
		return false;
	}

	// ==================== 供货商选择（fromFactory=true 才启用）====================

	/** 绑定供货商入口 + "工厂直供"一键选中 */
	private static void bindSupplierRow(final State st) {
		st.etSupplier.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (st.cbFactoryDirect.isChecked()) return; // 直供态下供货商锁定为 factoryOrg
				showSupplierPicker(st);
			}
		});
		st.cbFactoryDirect.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(android.widget.CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					// With no factoryOrg, checking factory-direct leaves both the supplier and its
					// text unchanged.
					if (st.factoryOrg != null) {
						st.supplier = st.factoryOrg; // 工厂供货商作为货品供货商
						st.etSupplier.setText(st.factoryOrg.getName());
					}
				} else {
					st.supplier = null; // 取消直供→需重新选择
					st.etSupplier.setText("");
				}
			}
		});
	}

	/** 弹出可选供货商列表 */
	private static void showSupplierPicker(final State st) {
		LogicSupply.getIns().getSuppliersForGoods(st.act, new CallbackBbg() {
			@SuppressWarnings("unchecked")
			@Override
			public void suc(Object rs) {
				// A null result falls back to the supplier list LogicSupply already holds.
				List<BeanSupplier> listS = (List<BeanSupplier>) rs;
				if (listS == null) listS = LogicSupply.getIns().getSuppliers();
				DialogSelectOrg.show(st.act, st.act.getString(R.string.please_select_supplier),
						st.act.getString(R.string.supplier_add_new), listS, new DialogSelectOrg.Callback() {
							@Override
							public void onSelected(BeanSupplier org) {
								// Picking a supplier stores it and shows its name. Unchecking
								// direct then runs its listener, which clears the supplier again.
								st.supplier = org;
								st.etSupplier.setText(org.getName());
								st.cbFactoryDirect.setChecked(false); // 手选覆盖直供态
							}

							@Override
							public void onAddNew() {
							}

							@Override
							public void onDelete() {
							}
						});
			}
		});
	}

	// ==================== 售价与供货价一致 联动 ====================

	/**
	 * 售价与供货价一致：true 时售价/单位不可编辑、规格区块隐藏，并恢复为源货品的价格与单位。
	 */
	private static void applySameBuyUi(State st, boolean same) {
		// Price and unit are locked while the checkbox is on. Unchecking unlocks them but keeps
		// the restored source values.
		st.etPrice.setEnabled(!same);
		st.etUnit.setEnabled(!same);
		// The selector stays hidden when a chain exists even after unchecking, which matches what
		// refreshNormsUi shows.
		st.wub.setVisibility(same || !st.listUnits.isEmpty() ? View.GONE : View.VISIBLE);
		st.vNorms.setVisibility(same ? View.GONE : View.VISIBLE);
		if (same) {
			st.etPrice.setText(MyUtils.getMoneyNum(st.goods.getPrice())); // 恢复供货原价
			st.etUnit.setText(st.goods.getUnit() == null ? "" : st.goods.getUnit());
			// 售价被重置，会员价档位作废
			if (st.memberPrice != null) st.memberPrice.clearLevels();
		}
	}

	// ==================== 确认 ====================

	private static void confirm(State st) {
		BeanUnit buyInfo = null;
		// Without a purchase requirement, or with no stock checked, the callback gets buyInfo null
		// and buyNum 1.
		short buyNum = 1;
		if (st.needBuy && !st.cbNoStock.isChecked()) { // 需采购且未勾选暂无货品：必须选中单位并填件数
			// Covers both "no row selected", where the index is -1, and having no saleable rows at
			// all.
			if (st.selectedBuy[0] < 0 || st.selectedBuy[0] >= st.saleableRows.size()) {
				Toast.makeText(st.act, R.string.buy_lib_select_unit, Toast.LENGTH_SHORT).show();
				return;
			}
			SaleableRow slRow = st.saleableRows.get(st.selectedBuy[0]);
			// In the single-unit case this is null, because that row was built without a BeanUnit.
			buyInfo = slRow.unit;
			String sNum = slRow.etNum.getText().toString().trim();
			if (sNum.length() < 1) {
				MyUtils.showToastNull(st.act, R.string.putin_buy_num);
				return;
			}
			int numNew;
			try {
				// Non-numeric text, or a value beyond int range, gives the same prompt as empty
				// text.
				numNew = Integer.parseInt(sNum);
			} catch (NumberFormatException e) {
				MyUtils.showToastNull(st.act, R.string.putin_buy_num);
				return;
			}
			if (numNew < 1) {
				Toast.makeText(st.act, R.string.t_num_min, Toast.LENGTH_SHORT).show();
				return;
			}
			// Quantities above the short range are clamped. For example, 40000 becomes 32767.
			buyNum = (short) Math.min(numNew, Short.MAX_VALUE);
		}
		// The checkbox is only honoured while visible, that is, when the source price is at least
		// 0.
		boolean cbSameBuy = st.cbSameBuy.getVisibility() == View.VISIBLE && st.cbSameBuy.isChecked();
		List<Map<String, Object>> levels = st.memberPrice == null ? null : st.memberPrice.exportLevelsAdd();
		String unitSell = null, unitMin;
		int priceFen;
		Byte unitBase;
		List<BeanUnit> listUnits;
		if (cbSameBuy) {
			priceFen = -1; // 按供货价发布
			unitBase = st.goods.getUnitBase();
			listUnits = null;
			unitMin = "";
		} else {
			// Price and unit are only validated when the user's own price is used.
			Integer sPrice = MyUtils.getIntMoney(st.etPrice);
			if (sPrice == null) {
				Toast.makeText(st.act, R.string.t_price_null, Toast.LENGTH_SHORT).show();
				return;
			}
			unitSell = st.etUnit.getText().toString().trim();
			if (unitSell.length() == 0) {
				Toast.makeText(st.act, R.string.goods_unit, Toast.LENGTH_SHORT).show();
				return;
			}
			priceFen = sPrice;
			// Without a chain the selector's current choice is the base unit. With a chain, the
			// base unit from the spec dialog is used.
			unitBase = st.listUnits.isEmpty() ? st.wub.getUnitBase() : st.unitBase;
			// The callback receives a copy, so later changes to st.listUnits do not affect it.
			listUnits = st.listUnits.isEmpty() ? null : new ArrayList<>(st.listUnits);
			unitMin = st.unitMin;
		}
		int cataPos = st.spCata.getSelectedItemPosition();
		Long supplierId = null; // 仅 fromFactory 时可能选定
		if (st.fromFactory) {
			// Factory-direct takes precedence. If factoryOrg is null, the manually picked supplier
			// is used. With neither, the id stays null.
			if (st.cbFactoryDirect.isChecked() && st.factoryOrg != null) supplierId = st.factoryOrg.getId();
			else if (st.supplier != null) supplierId = st.supplier.getId();
		}
		// The callback runs before dismiss, so it can still read the dialog's views.
		st.callback.onConfirm(buyInfo, buyNum, priceFen, unitSell, unitBase,
				listUnits, unitMin, st.catas.get(cataPos), levels, supplierId, st.cbNoStock.isChecked(),
				cbSameBuy);
		st.dialog.dismiss();
	}

	// ==================== 采购区块：绑定 / 选中 ====================

	/** 采购区块一行：对应的 BeanUnit 及其控件 */
	private static final class SaleableRow {
		/**
		 * Null for the single row built when the source has no spec chain.
		 */
		final BeanUnit unit;
		/** 该行有效价(分) */
		final int upstreamPriceFen;
		final RadioButton rb;
		final EditText etNum;
		final TextView tvUnit;

		SaleableRow(BeanUnit unit, int upstreamPriceFen, RadioButton rb, EditText etNum, TextView tvUnit) {
			this.unit = unit;
			this.upstreamPriceFen = upstreamPriceFen;
			this.rb = rb;
			this.etNum = etNum;
			this.tvUnit = tvUnit;
		}
	}

	/** 无规格链时：以源货品单价/单位生成唯一一行并选中 */
	private static void bindSingleUnitRow(State st, BeanSupplyGoodsWsBasic goods,
			LinearLayout llSaleable, boolean needNum) {
		// A null unit shows as an empty name, both in the label and beside the quantity input.
		String name = goods.getUnit() == null ? "" : goods.getUnit();
		String money = st.act.getString(R.string.money);
		CharSequence label = new StringBuilder(money).append(MyUtils.getMoneyNum(goods.getPrice()))
				.append('/').append(name);
		// The single row is selected at once, since there is no other row to choose.
		addSaleableRow(st, llSaleable, null, goods.getPrice(), label, name, true, needNum);
	}

	/**
	 * 多单位：有有效价的档生成可选行，无价档汇总到不可售文本。
	 * 默认选中：guid 命中的单位 > 名称与常用单位相同的行 > 最后一个可选行。
	 */
	private static void bindUnitsRows(State st, BeanSupplyGoodsWsBasic goods, List<BeanUnit> list,
			LinearLayout llSaleable, TextView tvUnsaleable, boolean needNum) {
		int len = list.size();
		// Prices are derived once for the whole chain before any row is built.
		Integer[] eff = calcEffPrices(list);
		String money = st.act.getString(R.string.money);
		// Never null, so the last tier's conversion text always has a, possibly empty, target
		// name.
		String bu = smallBaseName(goods.getUnitBase());
		String oftenUnit = goods.getUnit(); // 常用单位名
		Long buyUnitId = goods.getGuid();   // 优先选中的单位 id
		int buyIdx = -1, oftenIdx = -1;
		int lastSaleable = -1;
		StringBuilder unsale = new StringBuilder();
		for (int i = 0; i < len; i++) {
			BeanUnit unit = list.get(i);
			String nextName = i + 1 < len ? list.get(i + 1).getName() : bu;
			CharSequence num = MyUtils.getTextDot1(unit.getNum());
			if (eff[i] != null) {
				StringBuilder label = new StringBuilder(money).append(MyUtils.getMoneyNum(eff[i].intValue()))
						.append('/').append(unit.getName());
				if (nextName != null && nextName.length() > 0) {
					label.append('=').append(num).append(nextName);
				}
				// Taken before the add, so it matches the index addSaleableRow gives the new row.
				int idx = st.saleableRows.size();
				addSaleableRow(st, llSaleable, unit, eff[i], label, unit.getName(), false, needNum);
				lastSaleable = idx;
				// The id match is only tried for stored units with a positive id.
				if (buyUnitId != null && unit.getId() > 0 && buyUnitId == unit.getId()) buyIdx = idx;
				if (oftenUnit != null && oftenUnit.equals(unit.getName())) oftenIdx = idx;
			} else {
				// 不可售档：只列出换算关系
				if (unsale.length() > 0) unsale.append('\n');
				// Unpriced tiers get no row and cannot be chosen for purchase, only listed as
				// conversions.
				unsale.append('1').append(unit.getName()).append('=').append(num);
				if (nextName != null) unsale.append(nextName);
			}
		}
		if (unsale.length() > 0) {
			tvUnsaleable.setText(unsale);
			tvUnsaleable.setVisibility(View.VISIBLE);
		}
		// Priority is id match, then the common unit's name, then the last saleable row. With no
		// saleable row, nothing is selected and confirm will ask for a unit.
		int select = buyIdx >= 0 ? buyIdx : (oftenIdx >= 0 ? oftenIdx : lastSaleable);
		if (select >= 0) setSelectedRow(st.saleableRows, st.selectedBuy, select, needNum && st.buyQtyVisible);
	}

	/** 有效价：明示价，否则按下一档有效价 × num/10 推算 */
	private static Integer[] calcEffPrices(List<BeanUnit> list) {
		int len = list.size();
		Integer[] eff = new Integer[len];
		// Unlike buildNormsText, a tier is derived whenever the next tier has a price, whatever
		// its num. For example, num 120 over a price of 50 gives 120*50/10 = 600.
		for (int i = len - 1; i >= 0; i--) {
			BeanUnit u = list.get(i);
			if (u.getPrice() != null) {
				eff[i] = u.getPrice();
			} else if (i + 1 < len && eff[i + 1] != null) {
				eff[i] = u.getNum() * eff[i + 1].intValue() / 10;
			}
		}
		return eff;
	}

	private static String smallBaseName(Byte unitBase) {
		// Returns "" rather than null for both a missing base and an unknown name.
		if (unitBase == null) return "";
		String bu = WdUnitBase.getUnit(unitBase);
		return bu == null ? "" : bu;
	}

	/**
	 * 新增一行（布局 buy_lib_dialog_add_goods_unit_row）
	 *
	 * @param unit      对应的 BeanUnit；无规格链时为 null
	 * @param label     行文字
	 * @param unitName  件数输入框后显示的单位名
	 * @param selectNow 是否添加后立即选中
	 */
	private static void addSaleableRow(final State st, LinearLayout llSaleable,
			BeanUnit unit, int upstreamPriceFen, CharSequence label, String unitName,
			boolean selectNow, final boolean needNum) {
		// The index is fixed before the row is added, so each row's listener always selects its
		// own position.
		final int index = st.saleableRows.size();
		// Inflated against llSaleable without attaching, then added explicitly below.
		View row = LayoutInflater.from(st.act).inflate(R.layout.buy_lib_dialog_add_goods_unit_row, llSaleable, false);
		RadioButton rb = row.findViewById(R.id.bldagu_rb);
		TextView tvLabel = row.findViewById(R.id.bldagu_tv_label);
		EditText etNum = row.findViewById(R.id.bldagu_et_num);
		TextView tvUnit = row.findViewById(R.id.bldagu_tv_unit);
		tvLabel.setText(label);
		tvUnit.setText(unitName);
		st.saleableRows.add(new SaleableRow(unit, upstreamPriceFen, rb, etNum, tvUnit));
		// 点行或文字即选中该行
		View.OnClickListener pick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// needNum && buyQtyVisible is evaluated at tap time, so it respects a later change
				// to the no stock checkbox.
				setSelectedRow(st.saleableRows, st.selectedBuy, index, needNum && st.buyQtyVisible);
			}
		};
		row.setOnClickListener(pick);
		tvLabel.setOnClickListener(pick);
		llSaleable.addView(row);
		if (selectNow) setSelectedRow(st.saleableRows, st.selectedBuy, index, needNum && st.buyQtyVisible);
	}

	/** 切换选中行：RadioButton 同步 + 件数输入框/单位可见性 + 记录选中下标 */
	private static void setSelectedRow(List<SaleableRow> saleableRows, int[] selected, int index, boolean needNum) {
		// Every row is updated on each call, so exactly one RadioButton ends up checked, or none
		// when the index is out of range.
		int len = saleableRows.size();
		for (int i = 0; i < len; i++) {
			SaleableRow row = saleableRows.get(i);
			boolean on = i == index;
			row.rb.setChecked(on);
			// 只有选中行显示件数输入
			if (needNum) {
				row.etNum.setVisibility(on ? View.VISIBLE : View.GONE);
				row.tvUnit.setVisibility(on ? View.VISIBLE : View.GONE);
			} else {
				row.etNum.setVisibility(View.GONE);
				row.tvUnit.setVisibility(View.GONE);
			}
		}
		// The index is recorded even when it is -1 or out of range. confirm checks the range.
		selected[0] = index;
		// Focus only moves when the input is shown and the index is valid.
		if (needNum && index >= 0 && index < saleableRows.size()) {
			saleableRows.get(index).etNum.requestFocus(); // 焦点移到选中行的件数输入
		}
	}

	// ==================== 运行时状态 ====================

	/**
	 * 一次弹窗的运行时状态与控件。
	 */
	static final class State {
		// ---- 构造期只读 ----
		final Activity act;
		final BeanSupplyGoodsWsBasic goods;
		/**
		 * The showBuyLib flag. confirm only requires a purchase row when it is true.
		 */
		final boolean needBuy;
		final boolean fromFactory;
		final BeanSupplier factoryOrg;
		final List<WsBasicCataDO> catas;
		final Callback callback;
		// ---- 控件 ----
		final EditText etPrice;
		final EditText etUnit;
		final WdUnitBase wub;
		final TextView tvNorms;
		final TextView tvAddNorms;
		final LinearLayout vMemberPrices;
		final TextView tvMemberPrice; // 会员价入口
		ModuleMemberPrice memberPrice; // 仅会员价店铺非 null
		final Spinner spCata;
		final CheckBox cbNoStock;
		final CheckBox cbSameBuy;
		final View vNorms;
		// 采购记录区块
		final View buyBlock;
		final TextView tvHintBuyNum;
		// 供货商区段（fromFactory 启用）
		final View vSupplier;
		final EditText etSupplier;
		final CheckBox cbFactoryDirect;
		// ---- 随选择切换的状态 ----
		final List<SaleableRow> saleableRows = new ArrayList<SaleableRow>(); // 采购区块的可选行
		/**
		 * A one-element array, so static helpers given only the array can update the selection in
		 * place.
		 */
		final int[] selectedBuy = {-1}; // 当前选中的采购行下标
		boolean buyQtyVisible = true; // 是否显示采购件数输入
		/**
		 * Holds priced or convertible tiers only. The small unit is kept separately in unitMin and
		 * unitBase.
		 */
		final List<BeanUnit> listUnits = new ArrayList<BeanUnit>(); // 批发售价规格链(不含小单位档)
		Byte unitBase; // 批发售价区块小单位
		String unitMin = ""; // 批发售价区块小单位名
		BeanSupplier supplier; // fromFactory 时选定的供货商
		/**
		 * Set once the dialog is built. confirm uses it to dismiss after a successful callback.
		 */
		AlertDialog dialog;

		State(Activity act, BeanSupplyGoodsWsBasic goods, boolean needBuy, boolean fromFactory,
				BeanSupplier factoryOrg, List<WsBasicCataDO> catas, Callback callback, View root) {
			this.act = act;
			this.goods = goods;
			this.needBuy = needBuy;
			this.fromFactory = fromFactory;
			this.factoryOrg = factoryOrg;
			this.catas = catas;
			this.callback = callback;
			this.etPrice = root.findViewById(R.id.dig_et_price);
			this.etUnit = root.findViewById(R.id.dig_et_unit);
			this.wub = root.findViewById(R.id.dig_rg_unit);
			this.tvNorms = root.findViewById(R.id.dig_tv_norms);
			this.tvAddNorms = root.findViewById(R.id.dig_tv_add_norms);
			this.vMemberPrices = root.findViewById(R.id.dig_v_member_prices);
			this.tvMemberPrice = root.findViewById(R.id.dig_tv_member_price);
			this.spCata = root.findViewById(R.id.dig_sp_cata);
			this.cbNoStock = root.findViewById(R.id.dig_cb_no_stock);
			this.cbSameBuy = root.findViewById(R.id.dig_cb_same_buy);
			this.vNorms = root.findViewById(R.id.dig_v_norms);
			this.buyBlock = root.findViewById(R.id.dig_ll_buy_block);
			this.tvHintBuyNum = root.findViewById(R.id.dig_tv_hint_buy_num);
			this.vSupplier = root.findViewById(R.id.dig_v_supplier);
			this.etSupplier = root.findViewById(R.id.dig_et_supplier);
			this.cbFactoryDirect = root.findViewById(R.id.dig_cb_factory_direct);
		}
	}
}
