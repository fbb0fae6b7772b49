/*
 * Shows the goods related to one attribute item as a list, with a "no goods" view that stays
 * visible until at least one goods is shown. bind() reuses the goods list cached on the attribute
 * object when it has one. Otherwise it sends an HTTP GET, parses the JSON "data" array into
 * BeanGoods, stores the list back on the attribute and then displays it. The LayoutInflater
 * created at construction builds both this layout and every list row.
 */
package com.seldevan.mer.goods;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.seldevan.common.util.BbgJSONUtil;
import com.vellerix.mer.R;
import com.vellerix.mer.utils.MyProperUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 商品详情页面 - 关联商品
 */
public final class WdReleted extends LinearLayout{

	private ListView lv;

	private View tvNo;

	/**
	 * Kept after initView so the adapter can inflate row views with the same inflater.
	 */
	private LayoutInflater _inflater;

	public WdReleted(Context context) {
		super(context);
		initView(context);
	}

	public WdReleted(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	/**
	 * 初始化控件
	 */
	private void initView(Context context) {
		_inflater = LayoutInflater.from(context);

		// With attachToRoot true, inflate returns this layout itself, so the lookups below search
		// the children just added to it.
		View v = _inflater.inflate(
				R.layout.goods_v_related, this, true);

		lv = (ListView) v.findViewById(R.id.gvl_lv);
		tvNo = v.findViewById(R.id.gvl_no_goods);
	}

	/**
	 * 绑定控件和数据
	 */
	void bind(AttrWithReletedGoods attr) {
		// A null list means the goods were never loaded, while an empty list means they were
		// loaded and there were none, so that case sends no second request.
		if (attr.getListGoods() == null) {
			rqGetListGoodsInAttr(attr);
		} else {
			showListGoods(attr);
		}
	}

	/**
	 * 展示列表商品
	 */
	private void showListGoods(AttrWithReletedGoods attr) {
		// The adapter is set and the "no goods" view hidden only when there is at least one goods;
		// an empty list changes neither view.
		if (attr.getListGoods().size() > 0) {
			tvNo.setVisibility(View.GONE);
			lv.setAdapter(getAdapter(attr.getListGoods()));
		}
	}

	/**
	 * 请求获取列表商品信息
	 */
	private void rqGetListGoodsInAttr(final AttrWithReletedGoods attr) {
		// The attribute's id and type are the only request parameters.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", attr.getId());
		map.put("type", attr.getType());

		String url = MyProperUtil.getUrl(getContext(), "get_goods_releted");
		new DhNet(url, map)
			.doGet(new NetTask(getContext()) {

				@Override
				public void doInUI(Response response, Integer transfer) {
					JSONObject json = response.jSON();
					// Only a response whose "ok" is 1 is handled. Any other response leaves the
					// attribute's list null, so the next bind() requests again.
					if (BbgJSONUtil.getInt(json, "ok", 0) == 1) {
						JSONArray ja = BbgJSONUtil.getJSONArray(json, "data");
						int length = ja.length();
						List<BeanGoods> listGoods = new ArrayList<BeanGoods>(length);
						for (int i=0; i<length; i++) {
							BeanGoods goods = new BeanGoods();

							JSONObject jo = BbgJSONUtil.getJSONObjectAt(ja, i);
							goods.setId(BbgJSONUtil.getLong(jo, "id", 0L));
							goods.setName(BbgJSONUtil.getString(jo, "name"));
							// A missing status defaults to 0 and is narrowed to a byte for the
							// adapter's switch.
							goods.setStatus((byte) BbgJSONUtil.getInt(jo, "status", 0));
							goods.setStock(BbgJSONUtil.getInt(jo, "stock"));

							listGoods.add(goods);
						}

						// 展示数据
						attr.setListGoods(listGoods);
						showListGoods(attr);
					}
				}
			});
	}

	private BaseAdapter getAdapter(final List<BeanGoods> listGoods) {
		return new BaseAdapter() {

			@Override
			public int getCount() {
				return listGoods.size();
			}

			@Override
			public Object getItem(int position) {
				return listGoods.get(position);
			}

			@Override
			public long getItemId(int position) {
				// The row position is also used as the item id.
				return position;
			}

			@Override
			public View getView(int position, View v, ViewGroup parent) {
				// A new row is inflated once and its holder kept in the view tag, so a recycled
				// row only looks up its holder instead of finding its views again.
				ViewHolder holder = null;
				if (v == null) {
					holder = new ViewHolder();

					v = _inflater.inflate(R.layout.goods_adapter_related, null);
					v.setTag(holder);

					holder.tvName = (TextView) v.findViewById(R.id.gar_name);
					holder.tvStock = (TextView) v.findViewById(R.id.gar_stock);
					holder.tvStockTitle = (TextView) v.findViewById(R.id.gar_stock_title);
					holder.tvStatus = (TextView) v.findViewById(R.id.gar_status);
				} else {
					holder = (ViewHolder) v.getTag();
				}

				BeanGoods goods = listGoods.get(position);
				holder.tvName.setText(goods.getName());

				// 商品状态
				switch (goods.getStatus()) {
				case 0:
					holder.tvStatus.setText("");
					break;
				case 1:
					holder.tvStatus.setText(R.string.goods_status_offline_c);
					break;
				case 2:
					holder.tvStatus.setText(R.string.goods_status_offline);
					break;
				default:
					holder.tvStatus.setText("");
					break;
				}

				// 商品库存
				if (goods.getStock() == null) {
					holder.tvStockTitle.setVisibility(View.GONE);
					holder.tvStock.setVisibility(View.GONE);
				} else {
					if (goods.getStock() > 0) {
						holder.tvStockTitle.setVisibility(View.VISIBLE);
						holder.tvStock.setVisibility(View.VISIBLE);
						holder.tvStock.setText(goods.getStock().toString());
					} else {
						holder.tvStockTitle.setVisibility(View.GONE);
						holder.tvStock.setVisibility(View.VISIBLE);
						holder.tvStock.setText(R.string.gd_stock_soldout);
					}
				}

				return v;
			}

			class ViewHolder {
				TextView tvName;
				TextView tvStock;
				TextView tvStockTitle;
				TextView tvStatus;
			}

		};
	}


	/**
	 * The attribute owns the cached goods list, and its id and type form the request that fills
	 * it.
	 */
	interface AttrWithReletedGoods {
		long getId();
		int getType();
		List<BeanGoods> getListGoods();
		void setListGoods(List<BeanGoods> listGoods);
	}

}
