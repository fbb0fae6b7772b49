/*
 * Lists supply goods for import and gives each row either an import button or a remove button,
 * depending on whether the goods id is in the imported-id set. Clicks are only reported to the
 * IOwner. A row changes state when addImportedGid or removeImportedGid updates the set and calls
 * notifyDataSetChanged, after which getView shows the other button. Both the goods list and the id
 * set belong to the caller and are held by reference.
 */
package com.seldevan.ws.basic.goods;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.seldevan.supply.buy.BeanSupplyGoodsWsBasic;
import com.seldevan.supply.buy.SupplyGoodsCartBinder;
import com.vellerix.mer.R;

import java.util.List;
import java.util.Set;

/** 导入商品 */
final class AdapterImportGoods extends BaseAdapter {
	interface IOwner {
		void onRemoveGoods(BeanSupplyGoodsWsBasic g);
		void onImportGoods(BeanSupplyGoodsWsBasic g);
	}
	//------------------------------//
	private final Set<Long> _importedGids;
	private final List<BeanSupplyGoodsWsBasic> _goodses;

	private final IOwner _owner;
	private final Activity _act;
	private final LayoutInflater _inf;

	AdapterImportGoods(Activity activity, List<BeanSupplyGoodsWsBasic> goodses, Set<Long> importedGids, IOwner  owner) {
		_act = activity;
		_inf = LayoutInflater.from(activity);
		_goodses = goodses;
		_importedGids = importedGids;
		_owner = owner;
	}
	/** 添加到更改队列 */
	final void addImportedGid(long gid) {
		// Changes the caller's set, then redraws so the affected row switches to its remove
		// button. Adding an id already present still triggers a redraw.
		_importedGids.add(gid);
		notifyDataSetChanged();
	}
	/** 从更改队列移除 */
	final void removeImportedGid(long gid) {
		// Removing an id that is absent leaves the set unchanged but still redraws.
		_importedGids.remove(gid);
		notifyDataSetChanged();
	}

	@Override public int getCount() {
		return _goodses.size();
	}
	@Override public BeanSupplyGoodsWsBasic getItem(int position) {
		return _goodses.get(position);
	}
	@Override public long getItemId(int position) {
		return position;
	}
	@Override public View getView(int position, View v, ViewGroup parent)  {
		v = SupplyGoodsCartBinder.inflate(_inf, v, parent , false);
		final SupplyGoodsCartBinder.ViewHolder holder = SupplyGoodsCartBinder.getHolder(v);

		// 去处好多冗余部分
		holder.wcn.setVisibility(View.GONE);// 【】、认证,价格
		final BeanSupplyGoodsWsBasic g = _goodses.get(position);

		SupplyGoodsCartBinder.bindBasicInfo(holder, g);
		holder.vPrice.setVisibility(View.VISIBLE);
		SupplyGoodsCartBinder.bindDetailInfo(_act, holder, g);

		TextView tvAdd = (TextView) v.findViewById(R.id.sig_tv_lib_add);
		TextView tvRemove = (TextView) v.findViewById(R.id.sig_tv_lib_remove);
		tvAdd.setText(R.string.goods_import);
		tvRemove.setText(R.string.goods_import_remove);
		// Visibility and click listener are reset on each bind, so a recycled row never keeps the
		// other button or a listener holding a previous item's g.
		if(_importedGids.contains(g.getId())) {
			tvAdd.setVisibility(View.GONE);
			tvRemove.setVisibility(View.VISIBLE);
			tvRemove.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
				// Removal asks for confirmation in a dialog that names the goods; import fires at
				// once without asking.
				new AlertDialog.Builder(_act).setTitle(R.string.dialog_alert)
						.setMessage(_act.getString(R.string.goods_import_remove_confirm, g.getName()))
						.setNegativeButton(R.string.cancel, null)
						.setPositiveButton(R.string.goods_import_remove, new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int which) {
							_owner.onRemoveGoods(g);
						}}).create().show();
			}});
		} else {
			tvRemove.setVisibility(View.GONE);
			tvAdd.setVisibility(View.VISIBLE);
			tvAdd.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
				_owner.onImportGoods(g);
			}});
		}
		return v;
	}
}
