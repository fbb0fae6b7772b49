/*
 * Shows a list of boxes followed by one extra row with an add button, and runs each box's add,
 * rename, delete and reset actions through dialogs and network requests. getView binds each box in
 * one of two layouts, chosen by its status, and attaches click listeners that lead into the dialog
 * methods and then the rq* request methods. When a request's response code matches, the handler
 * changes the shared _listBox or the BeanBox in place, calls notifyDataSetChanged, and sends a
 * Message to _handler with arg1 set to the row position so the owning screen can react. Every
 * request also shows the server's "message" text as a toast, except the status check.
 */
package com.vellerix.mer.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.vellerix.mer.R;
import com.vellerix.mer.activity.ActDispatchCour;
import com.vellerix.mer.app.AppContext;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.bean.BeanBox;
import com.vellerix.mer.utils.MyProperUtil;
import com.vellerix.mer.widget.ListViewBBG;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.JSONUtil;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;

public final class AdapterDispatch extends BaseAdapter {

	private LayoutInflater _layoutInflater;
	/**
	 * Shared with the caller and changed in place by rqAddBox and rqDelBox, so the caller's list
	 * stays in step with the rows.
	 */
	private List<BeanBox> _listBox;
	private Handler _handler;
	private Context _context;
	private Resources resources;
	/**
	 * Singleton whose id is sent as "sbid" when a box is added.
	 */
	private ShopBean mShop= ShopBean.getIns();

	public AdapterDispatch(Context context, List<BeanBox> listBox,
			Handler mHandler) {
		_layoutInflater = LayoutInflater.from(context);
		_listBox = listBox;
		_context = context;
		_handler = mHandler;
		resources = context.getResources();
	}

	@Override
	public int getCount() {
		// One row more than there are boxes, for the add row: with 3 boxes there are 4 rows,
		// positions 0 to 2 are boxes and position 3 is the add button.
		return _listBox.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		return _listBox.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// Rows are recycled between box rows and the add row, so each branch below sets the
		// visibility of vMain and vAdd again instead of trusting the recycled state.
		if (convertView == null) {
			convertView = _layoutInflater.inflate(R.layout.item_box, null);
			viewHolder = new ViewHolder();
			viewHolder.vBody = convertView.findViewById(R.id.id_ll_body);
			viewHolder.vMain = convertView.findViewById(R.id.id_ll_main);
			viewHolder.vBox = convertView.findViewById(R.id.id_v_box);
			viewHolder.vOut = convertView.findViewById(R.id.id_v_out);
			viewHolder.tvBoxSn = (TextView) convertView
					.findViewById(R.id.id_tv_box_sn);
			viewHolder.tvSum = (TextView) convertView
					.findViewById(R.id.id_tv_sum);
			viewHolder.tvTime = (TextView) convertView
					.findViewById(R.id.id_tv_time);
			viewHolder.tvReset = (Button) convertView
					.findViewById(R.id.id_tv_reset);
			viewHolder.btPrint = (TextView) convertView
					.findViewById(R.id.id_bt_print);
			viewHolder.vAdd = convertView.findViewById(R.id.id_v_add);
			viewHolder.btAdd = (Button) convertView.findViewById(R.id.id_bt_add);
			viewHolder.lvOrder = (ListViewBBG) convertView
					.findViewById(R.id.id_lv_order);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		if (position < _listBox.size()) {
			final BeanBox beanBox = _listBox.get(position);

			viewHolder.vMain.setVisibility(View.VISIBLE);
			viewHolder.tvBoxSn.setText(beanBox.getSn());// sn
			viewHolder.tvSum.setText(beanBox.getAmount() + "");// 总数

			// Status 0 shows the print button and the nested order list and makes the box
			// clickable; any other status shows the time and a reset button instead.
			if (beanBox.getStatus()==0) {
				viewHolder.vOut.setVisibility(View.GONE);
				viewHolder.tvReset.setVisibility(View.GONE);

				viewHolder.btPrint.setVisibility(View.VISIBLE);// 打印
				viewHolder.lvOrder.setVisibility(View.VISIBLE);// 已有订单

				viewHolder.btPrint.setOnClickListener(new MyOnClickListener(
						beanBox, position));
				// A new nested adapter is built on every bind, wrapping this box's own order list.
				AdapterBoxOrder adapterBoxOrder = new AdapterBoxOrder(_context,
						beanBox.getOrderList(), 0);
				viewHolder.lvOrder.setAdapter(adapterBoxOrder);
				// A tap on an order sends arg1 = box position and arg2 = order index; a tap on the
				// box itself sends arg2 = -1, so the handler can tell the two apart.
				viewHolder.lvOrder.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int posi, long id) {
								Message msg = Message.obtain();
								msg.arg1 = position;
								msg.arg2 = posi;
								msg.what = ActDispatchCour.HANDLER_BOX;
								_handler.sendMessage(msg);
							}
						});
				viewHolder.vBox
						.setOnClickListener(new MyOnClickListener(beanBox,
								position));

			} else {
				viewHolder.vOut.setVisibility(View.VISIBLE);
				viewHolder.tvTime.setText(beanBox.getTime());// 时间

				viewHolder.tvReset.setVisibility(View.VISIBLE);

				viewHolder.btPrint.setVisibility(View.GONE);
				viewHolder.lvOrder.setVisibility(View.GONE);
				viewHolder.tvReset.setOnClickListener(new MyOnClickListener(
						beanBox, position));
				// Clears any box click left on a recycled row that last showed a status-0 box.
				viewHolder.vBox.setOnClickListener(null);
			}

			// The long press is set in both branches, so every box row can open the edit-or-delete
			// choice.
			viewHolder.vBox
					.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							showSetOrDelDialog(beanBox, position);
							return true;
						}
					});

			// Hides the add button in case this view was recycled from the add row.
			viewHolder.vAdd.setVisibility(View.GONE);

			if (beanBox.isChecked()) {
				viewHolder.vBody.setBackgroundColor(resources
						.getColor(R.color.app_style));
			} else {
				viewHolder.vBody.setBackgroundColor(resources
						.getColor(R.color.app_text_color_gray));
			}
		} else {

			viewHolder.vMain.setVisibility(View.GONE);

			viewHolder.vAdd.setVisibility(View.VISIBLE);
			// No box is passed, and the position is the current list size, which is the index a
			// newly added box will take.
			viewHolder.btAdd.setOnClickListener(new MyOnClickListener(null,
					_listBox.size()));
		}

		return convertView;
	}

	/**
	 * A single listener class serves four views and picks its action by view id; beanBox is null
	 * only for the add button, whose branch does not read it.
	 */
	private class MyOnClickListener implements View.OnClickListener {

		private BeanBox beanBox;
		private int position;

		public MyOnClickListener(BeanBox beanBox, int position) {
			this.beanBox = beanBox;
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.id_bt_add:
				showBoxDialog(null, true, position);
				break;
			case R.id.id_bt_print:
				Message msg1 = Message.obtain();
				msg1.arg1 = position;
				msg1.what = ActDispatchCour.HANDLER_PRINT;
				_handler.sendMessage(msg1);
				break;
			case R.id.id_v_box:
				Message msg = Message.obtain();
				msg.arg1 = position;
				msg.arg2 = -1;
				msg.what = ActDispatchCour.HANDLER_BOX;
				_handler.sendMessage(msg);
				break;
			case R.id.id_tv_reset:
				// A reset first asks the server whether the box still has orders before any status
				// change is sent.
				rqGetBoxStatus(beanBox, 0, position);
				break;

			default:
				break;
			}

		}
	}

	/**
	 * With isAdd true beanBox may be null; with isAdd false it must not be null, because its sn
	 * fills the text field.
	 */
	private void showBoxDialog(final BeanBox beanBox, final boolean isAdd,
			final int position) {

		View view = _layoutInflater.inflate(R.layout.dialog_box, null);
		final EditText etSn = (EditText) view.findViewById(R.id.db_et_box);

		int titleId;
		if (isAdd) {
			titleId = R.string.id_add_box;
		} else {
			titleId = R.string.id_set_box;
			etSn.setText(beanBox.getSn());
		}

		final AlertDialog dialog1 = new AlertDialog.Builder(_context)

		.setTitle(titleId).setView(view)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.confirm, null).create();
		// The positive button can only be fetched once the dialog is shown; its listener replaces
		// the default one, so the dialog stays open on empty input and closes only when the
		// request succeeds.
		dialog1.show();
		dialog1.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String sn = etSn.getText().toString().trim();
						// A blank serial number (after trim) only shows a toast and sends no
						// request.
						if (MyUtils.isEmpty(sn)) {
							Toast.makeText(_context, R.string.id_t_sn_null,
									Toast.LENGTH_SHORT).show();
						} else {
							if (isAdd) {
								rqAddBox(sn, dialog1, position);
							} else {
								rqSetBox(beanBox, sn, dialog1, position);
							}
						}
					}
				});
	}

	/**
	 * Long-press menu: the negative button leads to a delete confirmation, the positive button to
	 * the rename dialog.
	 */
	private void showSetOrDelDialog(final BeanBox beanBox, final int position) {

		AlertDialog.Builder builder = new AlertDialog.Builder(_context);

		builder.setNegativeButton(R.string.id_d_del,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showDelDialog(beanBox, position);
					}
				})

		.setPositiveButton(R.string.id_d_set,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showBoxDialog(beanBox, false, position);
					}
				}).create().show();

	}

	private void showDelDialog(final BeanBox beanBox, final int position) {
		new AlertDialog.Builder(_context).setTitle(R.string.dialog_alert)
				.setMessage(R.string.id_d_del_msg)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						rqDelBox(beanBox, position);
					}
				}).create().show();
	}

	/**
	 * Posts the shop id, serial number and user id; the new box's id comes back in the response's
	 * "data" field.
	 */
	private void rqAddBox(final String sn, final AlertDialog dialog1,
			final int position) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("sbid",mShop.getId());
		map.put("sn", sn);
		map.put("uid", AppContext.uid);
		String url = MyProperUtil.getUrl(_context, "add_box");
		DhNet dhNet = new DhNet(url, MyUtils.packPostData(map));
		dhNet.doPost(new NetTask(_context) {
			@Override
			public void doInUI(Response response, Integer transfer) {
				if (1022 == JSONUtil.getInt(response.jSON(), "code")) {
					BeanBox beanBox = new BeanBox(JSONUtil.getInt(
							response.jSON(), "data"), sn);
					// Appends at the end, so the box lands at the index the add row passed in,
					// provided the list has not changed since that row was bound.
					_listBox.add(_listBox.size(), beanBox);
					notifyDataSetChanged();
					dialog1.dismiss();
					
					Message msg = Message.obtain();
					msg.arg1 = position;
					msg.what = ActDispatchCour.HANDLER_ADD;
					_handler.sendMessage(msg);
				}
				// The server's message is shown whether or not the code matched.
				Toast.makeText(_context,
						JSONUtil.getString(response.jSON(), "message"),
						Toast.LENGTH_SHORT).show();

			}
		});
	}

	/**
	 * Renames the box in place only after the server answers with code 1023; the local sn is
	 * untouched on any other answer.
	 */
	private void rqSetBox(final BeanBox beanBox, final String sn,
			final AlertDialog dialog1, final int position) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", beanBox.getId());
		map.put("sn", sn);
		String url = MyProperUtil.getUrl(_context, "set_box");
		DhNet dhNet = new DhNet(url, MyUtils.packPostData(map));
		dhNet.doPost(new NetTask(_context) {
			@Override
			public void doInUI(Response response, Integer transfer) {
				if (1023 == JSONUtil.getInt(response.jSON(), "code")) {
					beanBox.setSn(sn);
					notifyDataSetChanged();
					dialog1.cancel();
					
					Message msg = Message.obtain();
					msg.arg1 = position;
					msg.what = ActDispatchCour.HANDLER_SET;
					_handler.sendMessage(msg);
				}
				Toast.makeText(_context,
						JSONUtil.getString(response.jSON(), "message"),
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * The box is removed by object rather than by index; position is only passed on in the
	 * message.
	 */
	private void rqDelBox(final BeanBox beanBox, final int position) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", beanBox.getId());
		String url = MyProperUtil.getUrl(_context, "del_box");
		DhNet dhNet = new DhNet(url, MyUtils.packPostData(map));
		dhNet.doPost(new NetTask(_context) {
			@Override
			public void doInUI(Response response, Integer transfer) {
				if (1024 == JSONUtil.getInt(response.jSON(), "code")) {
					_listBox.remove(beanBox);
					notifyDataSetChanged();
					Message msg = Message.obtain();
					msg.arg1 = position;
					msg.what = ActDispatchCour.HANDLER_REMOVE;
					_handler.sendMessage(msg);
				}
				Toast.makeText(_context,
						JSONUtil.getString(response.jSON(), "message"),
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	private void rqGetBoxStatus(final BeanBox beanBox, final int status,
			final int position) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("bid", beanBox.getId());
		String url = MyProperUtil.getUrl(_context, "get_box_status");
		// Unlike the other requests, this one is a GET whose map is passed as is rather than
		// packed.
		DhNet dhNet = new DhNet(url, map);
		dhNet.doGet(new NetTask(_context) {
			@Override
			public void doInUI(Response response, Integer transfer) {
				// Any other code leaves the box unchanged and shows nothing.
				if (1039 == JSONUtil.getInt(response.jSON(), "code")) {
					// 1已存在订单 0 新订单
					if (1 == JSONUtil.getInt(response.jSON(), "data")) {
						showDialogResetBox(beanBox, position);
					} else {
						// Local orders are cleared before the status request is sent, so they stay
						// cleared even if that request fails.
						beanBox.getOrderList().clear();
						rqSetBoxStatus(beanBox, 0, 0, position);
					}
				}
			}
		});

	}

	/**
	 * Three choices: the neutral button sends isAcceptOrder 1, which also clears the local orders
	 * on success; the positive button sends 0; cancel sends nothing.
	 */
	private void showDialogResetBox(final BeanBox beanBox, final int position) {
		new AlertDialog.Builder(_context).setTitle(R.string.dialog_alert)
				.setMessage(R.string.id_d_reset)

				.setNeutralButton(R.string.id_d_reset_neu,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								rqSetBoxStatus(beanBox, 0, 1, position);
							}
						})

				.setNegativeButton(R.string.cancel, null)

				.setPositiveButton(R.string.id_d_reset_pos,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								rqSetBoxStatus(beanBox, 0, 0, position);
							}
						}).create().show();
	}

	/**
	 * Posts the box id, new status, isAcceptOrder flag and editor uid; only code 1025 updates the
	 * box.
	 */
	private void rqSetBoxStatus(final BeanBox beanBox, final int status,
			final int isAcceptOrder, final int position) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", beanBox.getId());
		map.put("status", status);
		map.put("isAcceptOrder", isAcceptOrder);

		map.put("editor", AppContext.uid);
		String url = MyProperUtil.getUrl(_context, "set_box_status");

		DhNet dhNet = new DhNet(url, MyUtils.packPostData(map));

		dhNet.doPost(new NetTask(_context) {
			@Override
			public void doInUI(Response response, Integer transfer) {
				if (1025 == JSONUtil.getInt(response.jSON(), "code")) {
					beanBox.setStatus(status);
					if (isAcceptOrder == 1) {
						beanBox.getOrderList().clear();
					}
					notifyDataSetChanged();
					
					Message msg = Message.obtain();
					msg.arg1 = position;
					// A nonzero status reports a removal and zero reports an add; a reset sends
					// status 0, so the handler receives HANDLER_ADD with arg1 = position.
					msg.what =( status != 0) ? ActDispatchCour.HANDLER_REMOVE : ActDispatchCour.HANDLER_ADD;
					_handler.sendMessage(msg);
				}
				Toast.makeText(_context,
						JSONUtil.getString(response.jSON(), "message"),
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Caches the row's views in the view tag so recycled rows skip findViewById.
	 */
	private class ViewHolder {
		View vBody, vMain, vBox, vOut, vAdd;
		TextView btPrint;
		Button btAdd, tvReset;
		TextView tvBoxSn, tvSum, tvTime;
		ListViewBBG lvOrder;
	}
}
