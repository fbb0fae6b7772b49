/*
 * Shop notice management screen: it shows the shop's notices in a list and lets the user add,
 * edit, reorder, change status or delete them through dialogs. The list comes from the ShopBean
 * singleton's cache when already loaded, otherwise from a mer/get_notice_list request that fills
 * the cache and then calls showNotice. Each change is posted to the server. Only on success is the
 * shared _list or its bean changed and the adapter notified, so the screen never shows an edit the
 * server rejected. _list and _adapter stay null until showNotice has run, and the add path checks
 * for that.
 */
package com.seldevan.mer.shop.notice;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Toast;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.NetBbg;
import com.seldevan.common.widget.WdTopBar;
import com.vellerix.mer.R;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.widget.DialogSetSn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.JSONUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 店铺公告
 */
public final class ActNotice extends BaseAct {
	/**
	 * Top bar whose right icon opens the add-notice dialog.
	 */
	@InjectView(id = R.id.asn_wtb)
	private WdTopBar _wtb;
	@InjectView(id = R.id.asn_lv)
	private ListView _lv;

	/**
	 * Shared shop state; its notice list acts as a cache reused across openings of this screen.
	 */
	private ShopBean mShop = ShopBean.getIns();
	// 数据源
	private List<BeanNotice> _list;
	private AdapterNotice _adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_shop_notice);
		initView();
	}

	private void initView() {
		// 设置公告
		if (mShop.isInitedNotice()) {
			showNotice();
		} else {
			rqGetNotice();// 请求获取店铺公告
		}
		// 添加公告
		_wtb.setOnClickListenerRightIv(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialogNotice(null);
			}
		});
	}

	// 显示店铺公告
	@SuppressLint("InflateParams")
	private void showNotice() {
		// The adapter keeps this reference and makes no copy, so later edits to _list and to its
		// beans are what it renders.
		_list = mShop.getListNotice();
		_adapter = new AdapterNotice(this, _list);
		_lv.setAdapter(_adapter);
		// Long-press and tap both open the same options dialog; returning true consumes the long
		// press so no click follows it.
		_lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {
				showDialogOpt(position);
				return true;
			}
		});
		_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				showDialogOpt(position);
			}
		});
	}

	private void showDialogOpt(final int position) {
		// The three buttons are: neutral reorders, negative opens the status chooser, positive
		// edits. All of them act on the position captured when the row was chosen.
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setNeutralButton(R.string.set_order,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								setOrder(position);
							}
						})
				.setNegativeButton(R.string.set_status,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								showDialogSetStatus(position);
							}
						})
				.setPositiveButton(R.string.asn_dt_set,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								showDialogNotice(_list.get(position));
							}
						}).create();
		dialog.show();
	}

	// “添加”或“编辑”公告Dialog
	@SuppressLint("InflateParams")
	private void showDialogNotice(final BeanNotice notice) {
		// Inflated with no parent because the AlertDialog supplies the container through setView.
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_notice,
				null);
		final EditText etCont = (EditText) view.findViewById(R.id.dn_et_cont);
		final RadioButton rbOrdinary = (RadioButton) view
				.findViewById(R.id.dn_rb_ordinary);
		final RadioButton rbCard = (RadioButton) view
				.findViewById(R.id.dn_rb_card);

		int titleId;
		// A null notice means add, with plain text as the default type; otherwise the content and
		// type radio are prefilled from the notice.
		if (notice == null) {// 添加
			rbOrdinary.setChecked(true);
			titleId = R.string.asn_add;
		} else {// 编辑
			etCont.setText(notice.getName());
			(notice.getType() == BeanNotice.TYPE_TEXT ? rbOrdinary : rbCard)
					.setChecked(true);
			titleId = R.string.asn_dt_set;
		}
		final AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(titleId).setView(view)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.confirm, null).create();
		// The button listeners are replaced only after show(), because the buttons exist only
		// then. The replacements keep the dialog open on invalid input, which the default button
		// handling would close.
		dialog.show();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// 公告内容
						final String name = etCont.getText().toString().trim();
						// Trimmed first, so content made only of whitespace counts as empty; the
						// toast appears and the dialog stays open for correction.
						if (name.equals("")) {
							toast(R.string.asn_cont_null);// 公告内容不能为空
						} else {
							// 公告类型
							final int type = rbOrdinary.isChecked() ? BeanNotice.TYPE_TEXT
									: BeanNotice.TYPE_CARD;// 新公告类型
							if (notice == null) {// 网络请求“添加”公告
								rqAddNotice(name, type);
							} else {// 网络请求“设置”公告
								rqSetNotice(notice, name, type);
							}
							dialog.dismiss();
						}
					}
				});
	}

	// “设置公告状态”Dialog
	private void showDialogSetStatus(final int position) {
		// Preselects item 0 when the notice is normal and item 1 otherwise. Item 2 is delete,
		// which asks for confirmation first. Any choice closes the chooser after it is handled.
		new AlertDialog.Builder(this)
				.setSingleChoiceItems(R.array.status_notice,
						_list.get(position).isNormal() ? 0 : 1,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Items 0 and 1 send a status change only if it differs from the
								// current one (see rqSetStatusNotice).
								switch (which) {
								case 0:// 上架
									rqSetStatusNotice(_list.get(position), true);
									break;
								case 1:// 下架
									rqSetStatusNotice(_list.get(position),
											false);
									break;
								case 2:// 删除
									showDialogDel(position);
									break;
								}
								dialog.dismiss();
							}
						}).create().show();
	}

	// 删除公告提示框
	private void showDialogDel(final int position) {
		// Confirmation dialog that also offers taking the notice offline in place of deleting it.
		new AlertDialog.Builder(this)
				.setTitle(R.string.dialog_alert)
				.setMessage(R.string.asn_dm_del)
				.setNegativeButton(R.string.goods_status_offline,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// 将该公告下架
								rqSetStatusNotice(_list.get(position), false);
							}
						})
				.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// 发送请求删除公告
								rqDel(position);
							}
						}).create().show();
	}

	// 排序
	private void setOrder(int position) {
		// The shop id goes under fk; DialogSetSn gets the position, list view, list and the
		// mer/set_sn_notice path.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("fk", mShop.getId());
		new DialogSetSn<BeanNotice>(this, position, _lv, _list,
				R.string.set_order, "mer/set_sn_notice", map);
	}

	// ==========================
	// 联网请求
	// ==========================
	// 请求店铺公告
	private void rqGetNotice() {
		// GET request with the shop id as the sid query parameter. On failure nothing is stored or
		// shown, and _list stays null.
		NetBbg.getBbgUi(new NetBbg.GetBbg() {
			@Override
			public void response(JSONObject jo) {
				// 请求成功
				if (NetBbg.isSuc(jo)) {
					JSONArray ja = BbgJSONUtil.getJSONArray(jo, "data");
					final List<BeanNotice> listNotice = new ArrayList<BeanNotice>(
							ja.length());
					// Beans are built in server order; for example, a data array of three objects
					// gives a list of three notices.
					for (int i = 0; i < ja.length(); i++) {
						listNotice.add(new BeanNotice(BbgJSONUtil
								.getJSONObjectAt(ja, i)));
					}
					mShop.setListNotice(listNotice);
					showNotice();
				}
			}

			@Override
			public StringBuilder urlPathAndData() {
				return new StringBuilder("mer/get_notice_list")
						.append("?sid=").append(mShop.getId());
			}
		});
	}

	// 添加公告
	private void rqAddNotice(final String name, final int type) {
		NetBbg.postBbgUi(new NetBbg.PostBbg() {
			@Override
			public void response(JSONObject jo) {
				if (NetBbg.isSuc(jo)) {
					// The add button works before any list was shown, for example after a failed
					// first fetch. In that case the whole list is fetched again rather than
					// appended to a null list.
					if (_list == null) {// 列表尚未加载，重新请求
						rqGetNotice();
					} else {
						// The new notice's id is read from the response's data field; the bean
						// starts as normal through its field default.
						_list.add(new BeanNotice(BbgJSONUtil.getLong(jo, "data"),
								name, type));
						_adapter.notifyDataSetChanged();
					}
				}
				// The server message is shown whether the add succeeded or not.
				Toast.makeText(ActNotice.this, JSONUtil.getString(jo, "msg"),
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public String urlPath() {
				return "mer/add_notice";
			}

			@Override
			public Map<String, Object> request() {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("fk", mShop.getId());
				map.put("name", name);
				map.put("type", type);
				return map;
			}
		});
	}

	// 编辑公告，无变化时不请求
	private void rqSetNotice(final BeanNotice notice, final String name,
			final int type) {
		// The request is skipped when neither text nor type changed. For example, confirming an
		// unchanged notice sends nothing and shows no toast.
		if (!notice.getName().equals(name) || notice.getType() != type) {
			NetBbg.postBbgUi(new NetBbg.PostBbg() {
				@Override
				public void response(JSONObject jo) {
					if (NetBbg.isSuc(jo)) {
						// The local bean is changed only after the server confirms; the adapter
						// reads the same object, so the row updates on notify.
						notice.set(name, type);// 更新公告
						_adapter.notifyDataSetChanged();
					}
					Toast.makeText(ActNotice.this,
							JSONUtil.getString(jo, "msg"), Toast.LENGTH_SHORT)
							.show();
				}

				@Override
				public String urlPath() {
					return "mer/set_notice";
				}

				@Override
				public Map<String, Object> request() {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("id", notice.getId());
					map.put("fk", mShop.getId());
					map.put("name", name);
					map.put("type", type);
					return map;
				}
			});
		}
	}

	// 设置公告的状态，状态不变时无需设置
	private void rqSetStatusNotice(final BeanNotice notice, final boolean normal) {
		// Choosing the status a notice already has sends nothing; for example, picking item 0 on a
		// normal notice does nothing.
		if (notice.isNormal() != normal) {
			NetBbg.postBbgUi(new NetBbg.PostBbg() {
				@Override
				public void response(JSONObject jo) {
					if (NetBbg.isSuc(jo)) {
						notice.setNormal(normal);// 公告状态
						_adapter.notifyDataSetChanged();
						// Unlike add and edit, this shows the server message only on success.
						Toast.makeText(ActNotice.this,
								JSONUtil.getString(jo, "msg"),
								Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public String urlPath() {
					return "mer/set_status_notice";
				}

				@Override
				public Map<String, Object> request() {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("id", notice.getId());
					map.put("normal", normal);
					return map;
				}
			});
		}
	}

	// 删除公告
	private void rqDel(final int position) {
		NetBbg.postBbgUi(new NetBbg.PostBbg() {
			@Override
			public void response(JSONObject jo) {
				if (NetBbg.isSuc(jo)) {
					// Removes the entry at the position captured when the options dialog opened.
					_list.remove(position);
					_adapter.notifyDataSetChanged();
					Toast.makeText(ActNotice.this,
							JSONUtil.getString(jo, "msg"), Toast.LENGTH_SHORT)
							.show();// 删除成功
				}
			}

			@Override
			public String urlPath() {
				return "mer/del_notice";
			}

			@Override
			public Map<String, Object> request() {
				Map<String, Object> map = new HashMap<String, Object>();
				// The id is read from the list when the request body is built, using the same
				// captured position.
				map.put("id", _list.get(position).getId());
				map.put("fk", mShop.getId());
				return map;
			}
		});
	}

	/**
	 * Shows the resource string as a short toast.
	 */
	@Override
	protected void toast(int id) {
		Toast.makeText(this, id, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Logs at info level under the ActShopNotice tag.
	 */
	@Override
	protected void log(String msg) {
		Log.i("ActShopNotice", msg);
	}

}
