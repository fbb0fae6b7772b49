/*
 * Renders one row per team for a tab of MainTabTeam, showing the goods summary that team holds for
 * `_tabPosi` and, when that summary is checked, a nested list of its goods. Taps on a row open
 * ActTeam for the team, toggle the row through MainTabTeam.changeVivible, or start a status
 * change. A status change goes through a dialog, builds a parameter map and posts it to the
 * "batch_set_status_team" URL. Only a reply whose "ok" field is 1 moves the team's goods and calls
 * MainTabTeam.opt().
 */
package com.seldevan.mer.team;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.cons.MsgTag;
import com.seldevan.cons.OrderStatusNew;
import com.seldevan.cons.ShopMode;
import com.vellerix.mer.R;
import com.vellerix.mer.app.AppContext;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.utils.MyProperUtil;
import com.vellerix.mer.widget.ListViewBBG;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;

/**
 * Implementing OrderStatusNew lets the ORDER_STATUS_* constants be used without qualification in
 * the status requests below.
 */
final class AdapterTeam extends BaseAdapter implements OrderStatusNew {

	/**
	 * Singleton read once at construction; its id, mode and message tag are read again on every
	 * click or request, not cached.
	 */
	private ShopBean mShop = ShopBean.getIns();
	/**
	 * Held by reference as passed in, so getCount and getView always read the caller's current
	 * list contents.
	 */
	private List<BeanTeam> _listTeam;
	private Context _context;

	private LayoutInflater _inflater;
	/**
	 * `_resOpt` is a string resource id for the option button, or negative to hide it; `_tabPosi`
	 * picks which goods summary of each team is shown; `_statusTab` is only forwarded to ActTeam.
	 */
	private int _resOpt, _tabPosi, _colorPos, _colorNeg, _statusTab;
	private MainTabTeam _mainTabTeam;

	AdapterTeam(MainTabTeam mainTabTeam, List<BeanTeam> listTeam, int tabPosi,
			int statusTab, int resOpt) {
		_mainTabTeam = mainTabTeam;
		_context = mainTabTeam.getContext();
		_colorPos = _context.getResources().getColor(R.color.app_style);
		_colorNeg = _context.getResources().getColor(com.seldevan.common.R.color.black);
		_inflater = LayoutInflater.from(_context);
		_listTeam = listTeam;
		_resOpt = resOpt;
		_tabPosi = tabPosi;
		_statusTab = statusTab;
	}

	@Override
	public int getCount() {
		return _listTeam.size();
	}

	@Override
	public Object getItem(int position) {
		return _listTeam.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the id, so ids shift when the list changes.
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// Rows are recycled: the holder is built once per inflated view and found again through
		// its tag.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			// Inflated with a null parent, hence the lint suppression above.
			convertView = _inflater.inflate(R.layout.team_item_first, null);
			viewHolder.lv = (ListViewBBG) convertView.findViewById(R.id.it_lv);
			viewHolder.tvName = (TextView) convertView.findViewById(R.id.it_tv);
			viewHolder.tvTime = (TextView) convertView
					.findViewById(R.id.it_tv_time);
			viewHolder.tvAmount = (TextView) convertView
					.findViewById(R.id.it_tv_amount);
			viewHolder.tvAmountNew = (TextView) convertView
					.findViewById(R.id.it_tv_amount_new);
			viewHolder.vMiddle = convertView.findViewById(R.id.it_v_middle);
			viewHolder.tvNull = (TextView) convertView
					.findViewById(R.id.it_tv_null);
			viewHolder.tvOpt = (TextView) convertView
					.findViewById(R.id.it_tv_opt);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		BeanTeam team = _listTeam.get(position);
		viewHolder.tvName.setText(team.getName());
		BeanGoodsSum goods = team.getGoods(_tabPosi);
		viewHolder.tvTime.setText(goods.getTime());

		// With goods the count is shown and the option button appears only if `_resOpt` is not
		// negative; otherwise the count reads "" when getAmountNew is 0 and "0" when not, e.g.
		// amountAll 0 and amountNew 3 gives "0".
		if (goods.getAmountAll() > 0) {
			viewHolder.tvAmount.setText(Integer.toString(goods.getAmountAll()));
			if (_resOpt > -1) {
				viewHolder.tvOpt.setText(_resOpt);
				viewHolder.tvOpt.setVisibility(View.VISIBLE);
			} else {
				viewHolder.tvOpt.setVisibility(View.GONE);
			}
		} else {
			viewHolder.tvOpt.setVisibility(View.GONE);
			viewHolder.tvAmount.setText((goods.getAmountNew() == 0) ? "" : "0");
		}

		// Checked rows show getAmountNew and the goods list, or the empty view for an empty list;
		// unchecked rows hide both and show getAmountNewMem instead.
		if (goods.isChecked()) {
			Util.showAndOrSub(viewHolder.tvAmountNew, goods.getAmountNew(),
					_colorPos, _colorNeg);
			List<BeanItemGoods> goodsList = goods.getList();
			if (goodsList.isEmpty()) {
				viewHolder.tvNull.setVisibility(View.VISIBLE);
				viewHolder.lv.setVisibility(View.GONE);
			} else {
				viewHolder.tvNull.setVisibility(View.GONE);
				viewHolder.lv.setVisibility(View.VISIBLE);
				// A fresh nested adapter is created on every bind, so recycled rows never keep
				// another team's goods.
				viewHolder.lv.setAdapter(new AdapterOrderTeamGoods(_context,
						goodsList));
			}
		} else {
			viewHolder.tvNull.setVisibility(View.GONE);
			viewHolder.lv.setVisibility(View.GONE);
			Util.showAndOrSub(viewHolder.tvAmountNew,
					goods.getAmountNewMem(), _colorPos, _colorNeg);
		}

		// A new listener is bound each time so it carries this row's position; it routes by the
		// clicked view's id.
		MyOnClickListener onClickLinstener = new MyOnClickListener(position);
		viewHolder.tvName.setOnClickListener(onClickLinstener);
		viewHolder.vMiddle.setOnClickListener(onClickLinstener);
		viewHolder.tvOpt.setOnClickListener(onClickLinstener);
		return convertView;
	}

	/**
	 * The team position is also the request code passed to startActivityForResult.
	 */
	private void sendMsgOfGotoTeam(int posiTeam) {
		Intent intent = new Intent(_context, ActTeam.class);
		intent.putExtra(ActTeam.INTENT_POSI_TEAM, posiTeam);
		intent.putExtra(ActTeam.INTENT_TAB_STAUTS, _statusTab);
		intent.putExtra(ActTeam.INTENT_TAB_POSI, _tabPosi);
		_mainTabTeam.startActivityForResult(intent, posiTeam);
	}

	private void showDialogSetStatus(final int position) {
		final BeanTeam team = _listTeam.get(position);
		Resources res = _context.getResources();
		// The message template has "?" replaced by the team name and "~" by the on-way label on
		// the pack tab, or the arrived label on any other tab.
		String dm = res
				.getString(R.string.mteam_d_opt)
				.replace("?", team.getName())
				.replace(
						"~",
						(_tabPosi == MainTabTeam.TAB_POSI_PACK) ? res
								.getString(R.string.tab_order_onway) : res
								.getString(R.string.tab_order_arrived));
		new AlertDialog.Builder(_context).setTitle(R.string.dialog_alert).setMessage(dm)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Uses the overload that derives the target status from the goods' current
						// status.
						rqSetStatus(position, team);
					}
				}).create().show();
	}

	private void showDialogSetStatusArrive(final int position) {
		final BeanTeam team = _listTeam.get(position);
		View v = LayoutInflater.from(_context).inflate(
				R.layout.team_dilaog_msg, null);
		final EditText etAddr = (EditText) v.findViewById(R.id.tdm_et_addr);
		final EditText etRemark = (EditText) v.findViewById(R.id.tdm_et_remark);
		etAddr.setText(team.getName());
		// Puts the cursor after the prefilled team name.
		etAddr.setSelection(team.getName().length());
		final AlertDialog dialogArrive = new AlertDialog.Builder(_context)
				.setTitle(R.string.tdm_dt).setView(v)
				.setPositiveButton(R.string.confirm, null)
				.setNegativeButton(R.string.cancel, null).create();
		// show() must come first because getButton only returns the button once the dialog has
		// been shown.
		dialogArrive.show();
		// own listener so the dialog stays open while the input is invalid
		dialogArrive.getButton(DialogInterface.BUTTON_POSITIVE)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Resources res = _context.getResources();
						String addr = etAddr.getText().toString().trim();
						// Checks run in order: address not empty, remark not empty, remark at most
						// 20 characters after trimming; each failure shows its own toast and
						// stops.
						if (addr.length() == 0) {
							Toast.makeText(
									_context,
									new StringBuilder(res
											.getString(R.string.tdm_tv_addr))
											.append(res
													.getString(R.string.t_cannot_null)),
									Toast.LENGTH_SHORT).show();
						} else {
							String remark = etRemark.getText().toString()
									.trim();
							if (remark.length() == 0) {
								Toast.makeText(
										_context,
										new StringBuilder(
												res.getString(R.string.wmt_tv_descr))
												.append(res
														.getString(R.string.t_cannot_null)),
										Toast.LENGTH_SHORT).show();
							} else if (remark.length() > 20) {
								Toast.makeText(
										_context,
										new StringBuilder(
												res.getString(R.string.wmt_tv_descr))
												.append(res
														.getString(R.string.t_wmt_thing_length_20)),
										Toast.LENGTH_SHORT).show();
							} else {
								rqSetStatusArrive(team, addr, remark);
								// The dialog closes as soon as the request is sent, before any
								// reply.
								dialogArrive.dismiss();
							}
						}
					}
				});
	}

	private void rqSetStatusArrive(BeanTeam team, String addr, String remark) {
		Map<String, Object> map = new HashMap<String, Object>();
		// Always requests the courier-goods to courier-arrive step, without reading the goods'
		// current status as the other overload does.
		map.put("statusPre", ORDER_STATUS_COUR_GOODS);
		map.put("statusEnd", ORDER_STATUS_COUR_ARRIVE);
		map.put("addr", addr);
		map.put("remark", remark);
		rqSetStatus(map, team);
	}

	private void rqSetStatus(int posiTeam, BeanTeam team) {
		BeanGoodsSum goods = team.getGoods(_tabPosi);
		Map<String, Object> map = new HashMap<String, Object>();
		int statusPre = goods.getStatus();
		int statusEnd;
		// Only two steps are allowed: shop-accept to courier-goods and courier-goods to
		// courier-arrive; any other status returns with no request.
		switch (statusPre) {
		case ORDER_STATUS_SHOP_ACCEPT:
			statusEnd = ORDER_STATUS_COUR_GOODS;
			break;
		case ORDER_STATUS_COUR_GOODS:
			statusEnd = ORDER_STATUS_COUR_ARRIVE;
			break;
		default:
			return;
		}
		map.put("statusPre", statusPre);
		map.put("statusEnd", statusEnd);
		rqSetStatus(map, team);
	}

	/**
	 * Adds the team, shop, editor and self-mode fields shared by both status requests before
	 * posting.
	 */
	private void rqSetStatus(Map<String, Object> map, final BeanTeam team) {
		map.put("teamId", team.getId());
		map.put("sid", mShop.getId());
		map.put("editor", AppContext.uid);
		map.put("isSelf", mShop.getMode() == ShopMode.MODE_SELF);
		String url = MyProperUtil.getUrl(_context, "batch_set_status_team");
		new DhNet(url, MyUtils.packPostData(map)).doPost(new NetTask(_context) {
			@Override
			public void doInUI(Response response, Integer transfer) {
				// A missing "ok" field counts as 0, so the team and the tab are left unchanged.
				if (BbgJSONUtil.getInt(response.jSON(), "ok", 0) == 1) {
					team.moveGoods(_tabPosi);
					_mainTabTeam.opt();
				}
			}
		});
	}

	private class ViewHolder {
		TextView tvName, tvTime, tvAmount, tvAmountNew, tvOpt, tvNull;
		View vMiddle;
		ListViewBBG lv;
	}

	private class MyOnClickListener implements View.OnClickListener {
		int position;

		MyOnClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			// Name opens the team screen, the middle area toggles the row, the option button
			// starts a status change.
			switch (v.getId()) {
			case R.id.it_tv:
				sendMsgOfGotoTeam(position);
				break;
			case R.id.it_v_middle:
				_mainTabTeam.changeVivible(position);
				break;
			case R.id.it_tv_opt:
				// On the on-way tab, when the shop's message tag contains TAG_WX_MSG, the arrive
				// dialog is shown to collect address and remark; otherwise a plain confirm dialog
				// is shown.
				if (_tabPosi == MainTabTeam.TAB_POSI_ONWAY
						&& MyUtils.and(mShop.getTagMsg(), MsgTag.TAG_WX_MSG)) {
					showDialogSetStatusArrive(position);
				} else {
					showDialogSetStatus(position);
				}
				break;
			default:
				break;
			}
		}
	}
}
