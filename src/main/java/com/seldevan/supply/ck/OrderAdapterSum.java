/*
 * Feeds the summary list of delivery lines for one meal time: row 0 is a total, then logic's
 * lines, then the unset line. One row at a time is checked and expanded to show its goods totals.
 * rqGetStat loads those totals and caches them in the line's sum for that time, and the same
 * response updates the order counts of other lines. switchTime changes the time and reloads the
 * checked row. The constructor registers a CustomerViewLine watcher that keeps the list in step
 * with added and deleted lines, and removeLineChangedWatcher unregisters it.
 */
package com.seldevan.supply.ck;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.NetBbg;
import com.seldevan.cons.OrderStatusNew;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class OrderAdapterSum extends BaseAdapter implements OrderStatusNew {
	private LogicCk _logic;
	private Context _context;
	private LayoutInflater _inflater;
	
	/**
	 * Index 0 is the total row and the last index is the unset line. Configured lines sit in
	 * between, shifted by one from their index in logic's list.
	 */
	private List<LineDO> _listLine;
	private TimeDO _timeChecked;
	/**
	 * Index in _listLine of the expanded row.
	 */
	private int _iChecked;
	private CustomerViewLine.OnLineChangedWatcher _onLineChangedWatcher;

	/**
	 * Stat URL prefix for the current time. It ends in "&" so rqGetStat can append one parameter.
	 */
	private String _urlStat;

	OrderAdapterSum(OrderFg mainTabLine, TimeDO timeChecked) {
		_logic = LogicCk.getIns();
		_context = mainTabLine.getContext();
		_inflater = LayoutInflater.from(_context);

		_listLine = new ArrayList<>();
		_listLine.add(new LineDO());
		_listLine.addAll(_logic.getLines());
		_listLine.add(_logic.getLineUnset());
		
		switchTime(timeChecked);
		
		_onLineChangedWatcher = new CustomerViewLine.OnLineChangedWatcher() {
			@Override
			public void set(LineDO lineDO) {
				notifyDataSetChanged();
			}
			
			@Override
			public void del(int posi) {
				// posi is the line's index without the total row, hence the +1. Example: with row
				// 3 checked, deleting posi 1 removes index 2, so the checked index becomes 2.
				// Deleting posi 2 instead moves the check to the total row and loads its stats.
				_listLine.remove(posi + 1);
				if (posi + 1 < _iChecked) {
					_iChecked--;
				} else if (posi + 1 == _iChecked) {
					_iChecked = 0;
					rqGetStat(_listLine.get(0));
				}
				notifyDataSetChanged();
			}
			
			@Override
			public void add(LineDO lineDO) {
				// New lines go before the unset row. If the unset row was checked, its index grows
				// by one: with size 5 and row 4 checked, the checked index becomes 5.
				if (_iChecked >= _listLine.size() - 1) {
					_iChecked++;
				}
				_listLine.add(_listLine.size() - 1, lineDO);
				notifyDataSetChanged();
			}
		};
		
		CustomerViewLine.addOnLineChangedWatcher(_onLineChangedWatcher);
	}
	
	void removeLineChangedWatcher() {
		CustomerViewLine.removeOnLineChangedWatcher(_onLineChangedWatcher);
	}
	
	void switchTime(TimeDO timeChecked) {
		_timeChecked = timeChecked;
		_urlStat = new StringBuilder("ck/statNew")
				.append("?day=").append(timeChecked.getDayOrder())
				.append("&meal=").append((int) timeChecked.getMeal())
				.append("&").toString();
		
		// Stats reload only for the checked row; other rows load when tapped.
		rqGetStat(_listLine.get(_iChecked));	
	}
	
	/** 从服务器读取统计信息 */
	private void rqGetStat(final LineDO lineDO) {
		final LineDO.SumDO sumDO = lineDO.getSum(_timeChecked);
		// Skips the request when this line already has goods for this time.
		if (sumDO.getJaOgs() == null) {
			NetBbg.getBbgUi(new NetBbg.GetBbg() {
				@Override
				public void response(JSONObject jo) {
					if (NetBbg.isSuc(jo)) {
						JSONObject jsonObject = BbgJSONUtil.getJSONObject(jo, "data");
						sumDO.setJaOgs(BbgJSONUtil.getJSONArray(jsonObject, "ogs"));
						
						// "aids" maps line ids, as strings, to order counts. Each count is written
						// to the matching line's sum, and the search starts at index 1 to skip the
						// total row.
						JSONObject joAids = BbgJSONUtil.getJSONObject(jsonObject, "aids");
						if (joAids != null) {
							List<LineDO> lines = _listLine;
							TimeDO time = _timeChecked;
							Iterator<String> itr = joAids.keys();
							while (itr.hasNext()) {
								String sAid = itr.next();
								long aid = Long.parseLong(sAid);
								
								for (int j = 1, lenj = lines.size(); j < lenj; j++) {
									if (lines.get(j).getId() == aid) {
										lines.get(j).getSum(time).setNum(BbgJSONUtil.getInt(joAids, sAid, 0));
										break;
									}
								}	
							}
						}
						
						notifyDataSetChanged();
					}
				}

				@Override
				public StringBuilder urlPathAndData() {
					StringBuilder sb = new StringBuilder(_urlStat);					
					// A null name selects the shop-wide query by shop id; any other line is
					// queried by its aid.
					if (lineDO.getName() == null) {
						sb.append("id=").append(ShopBean.getIns().getId());
					} else {
						sb.append("aid=").append(lineDO.getId());
					}
					
					return sb;
				}
			});
		}
	}

	@Override
	public int getCount() {
		return _listLine.size();
	}

	@Override
	public Object getItem(int position) {
		return _listLine.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View v, ViewGroup parent) {
		ViewHolder holder;
		if (v == null) {
			holder = new ViewHolder();
			v = _inflater.inflate(R.layout.team_item_first, null);
			holder.lv = (ListView) v.findViewById(R.id.it_lv);
			holder.tvName = (TextView) v.findViewById(R.id.it_tv);
			holder.tvTime = (TextView) v.findViewById(R.id.it_tv_time);
			
			holder.tvAmount = (TextView) v.findViewById(R.id.it_tv_amount);
			holder.vMiddle = v.findViewById(R.id.it_v_middle);
			holder.tvNull = (TextView) v.findViewById(R.id.it_tv_null);
			
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		
		LineDO line = _listLine.get(position);
		LineDO.SumDO sumDO = line.getSum(_timeChecked);
		// Row 0 is the total and has no count and no link. Other rows open OrderActLine with their
		// position as "A", which OrderActLine reads as 1-based.
		if (position > 0) {
			holder.tvName.setText(line.getName());
			holder.tvAmount.setText(Integer.toString(sumDO.getNum()));
			
			holder.tvName.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(_context, OrderActLine.class);
					intent.putExtra("A", position);
					_context.startActivity(intent);
				}
			});
		} else {
			holder.tvName.setText(R.string.ss_total);
			holder.tvAmount.setText("");
			holder.tvName.setOnClickListener(null);
		}
		
		// Only the checked row shows goods. It shows the empty text instead when nothing is loaded
		// yet or the goods list is empty.
		if (position != _iChecked) {
			holder.tvNull.setVisibility(View.GONE);
			holder.lv.setVisibility(View.GONE);
		} else {
			JSONArray jaOgs = sumDO.getJaOgs();
			if (jaOgs != null && jaOgs.length() > 0) {
				holder.lv.setVisibility(View.VISIBLE);				
				holder.tvNull.setVisibility(View.GONE);
				
				holder.lv.setAdapter(new AdapterGoods(jaOgs));
			} else {
				holder.lv.setVisibility(View.GONE);
				holder.tvNull.setVisibility(View.VISIBLE);
			}
		}
		
		holder.tvTime.setText(MyUtils.getFormatTime(sumDO.getTimeSum()));
		
		holder.vMiddle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Requests stats, then checks the row. The refresh shows cached goods or the empty
				// text, and the response refreshes again once the data arrives.
				if (_iChecked != position) {
					rqGetStat(_listLine.get(position));
					_iChecked = position;
					notifyDataSetChanged();
				}				
			}
		});
		
		return v;
	}
	
	private class ViewHolder {
		ListView lv;
		TextView tvName;
		TextView tvTime;
		
		TextView tvAmount;
		View vMiddle;
		
		TextView tvNull;		
	}
	
	/**
	 * Lists goods totals. Each entry is an array of goods id and amount, and the name and unit
	 * come from logic's goods.
	 */
	private class AdapterGoods extends BaseAdapter {
		private JSONArray _jaOgs;
		
		AdapterGoods(JSONArray jaOgs) {
			_jaOgs = jaOgs;
		}
		
		@Override
		public int getCount() {
			return _jaOgs.length();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			ViewHolderOg holder;			
			if (v == null) {
				v = OrderAdapterSum.this._inflater.inflate(R.layout.supply_item_og, null);
				holder = new ViewHolderOg();
				v.setTag(holder);
				
				holder.tvName = (TextView) v.findViewById(R.id.siog_tv_name);
				holder.tvNum = (TextView) v.findViewById(R.id.siog_tv_num);
				holder.tvUnit = (TextView) v.findViewById(R.id.siog_tv_unit);
			} else {
				holder = (ViewHolderOg) v.getTag();
			}
			
			try {
				JSONArray ja = _jaOgs.getJSONArray(position);
				GoodsDO goodsDO = _logic.getGoods(ja.getLong(0));
				holder.tvName.setText(goodsDO.getName());
				holder.tvUnit.setText(goodsDO.getUnit());
				holder.tvNum.setText(ja.get(1).toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}		
			
			return v;
		}
		
		private class ViewHolderOg {
			TextView tvName;
			TextView tvNum;
			TextView tvUnit;
		}
	}
}
