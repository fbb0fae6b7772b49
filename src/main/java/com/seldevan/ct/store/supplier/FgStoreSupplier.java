/*
 * Fragment that lists the current shop's suppliers under a tappable header row that opens the
 * add-supplier dialog. It uses the list cached in LogicPurchase when one is present; otherwise it
 * requests the list from the server and stores it in LogicPurchase before building the adapter.
 * Tapping a row opens ActSupplier with that row's index in the shared list. A successful add only
 * needs a refresh, because the dialog appends to the same list the adapter reads.
 */
package com.seldevan.ct.store.supplier;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.CallbackBbg;
import com.seldevan.common.util.NetBbg;
import com.vellerix.mer.R;
import com.vellerix.mer.app.ShopBean;

import java.util.List;

import org.json.JSONObject;

public final class FgStoreSupplier extends Fragment {

	private LogicPurchase _logic = LogicPurchase.getIns();

	private LayoutInflater _inf;
	private List<BeanSeller> _sellers;
	private ListView lvMain;
	private AdapterSeller _adapterSeller;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		_inf = inflater;
		lvMain = new ListView(getContext());
		TextView tvHeader = new TextView(getContext());
		tvHeader.setText(R.string.supplier_add);
		tvHeader.setGravity(Gravity.CENTER);
		Resources res = getResources();
		tvHeader.setBackground(res
				.getDrawable(com.seldevan.common.R.drawable.bt_blue));
		tvHeader.setTextColor(res.getColor(com.seldevan.common.R.color.white));
		// Padding values are in pixels.
		tvHeader.setPadding(0, 20, 0, 20);
		tvHeader.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new DialogSupplier(getContext(), null, new CallbackBbg() {
					@Override
					public void suc(Object obj) {
						// The new seller was already appended to the shared list this adapter
						// reads, so notifying is enough to show it.
						_adapterSeller.notifyDataSetChanged();
					}
				});
			}
		});
		// The header is added before any adapter is set, so it takes list position 0 and shifts
		// every supplier row down by one.
		lvMain.addHeaderView(tvHeader);
		_sellers = _logic.getSellers();
		// A null list means it was never loaded or was cleared on login, so it is fetched from the
		// server.
		if (_sellers == null)
			rqGetSellers();
		else
			showSeller();
		return lvMain;
	}

	/** 请求供货商 */
	private void rqGetSellers() {
		NetBbg.getBbgUi(new NetBbg.GetBbg() {
			@Override
			public void response(JSONObject jo) {
				if (NetBbg.isSuc(jo)) {
					_logic.setSellers(BbgJSONUtil.getJSONArray(jo, "data"));
					// Read again because setSellers replaces the list object with a new one.
					_sellers = _logic.getSellers();
					showSeller();
				}
			}

			@Override
			public StringBuilder urlPathAndData() {
				return new StringBuilder("ingredient/getSuppliers")
						.append("?id=").append(ShopBean.getIns().getId());
			}
		});
	}

	private void showSeller() {
		_adapterSeller = new AdapterSeller();
		lvMain.setAdapter(_adapterSeller);
		lvMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				// For example, the first supplier sits at list position 1 under the header, so
				// index 0 is passed.
				Intent intent = new Intent(getContext(), ActSupplier.class);
				// 减去列表头
				intent.putExtra(ActSupplier.INTENT_EXTRA_NAME, position - 1);
				getContext().startActivity(intent);
			}
		});
	}

	/** 供应商 */
	private class AdapterSeller extends BaseAdapter {

		@Override
		public int getCount() {
			// Counts sellers only; the ListView wraps this adapter and accounts for the header
			// itself.
			return _sellers.size();
		}

		@Override
		public Object getItem(int position) {
			return _sellers.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			ViewHolder holder;
			// A row is inflated only when no recycled view exists; the holder in the tag saves
			// later lookups.
			if (v == null) {
				v = _inf.inflate(R.layout.purchase_supplier_item, null);
				holder = new ViewHolder();
				v.setTag(holder);

				holder.tvName = (TextView) v.findViewById(R.id.pis_tv_name);

			} else
				holder = (ViewHolder) v.getTag();

			BeanSeller purchaseSupplierBean = _sellers.get(position);
			holder.tvName.setText(purchaseSupplierBean.getName());
			return v;

		}
	}

	private class ViewHolder {
		TextView tvName;
	}
}
