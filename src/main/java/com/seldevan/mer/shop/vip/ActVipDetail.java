/*
 * Screen that either creates a new VIP level or edits an existing one, chosen by its index in the
 * shared LogicVip level list. When editing, it shows the level's norms, privileges and users,
 * first fetching the level's detail from the server if the bean lacks it. Dialogs let the user
 * add, change or delete norms and edit the coupon multiple privilege. Each change is posted
 * through NetBbg, and the local beans and adapters are updated only after a success response. A
 * null _levelSet marks add mode, and norm or privilege edits are refused until a level exists and
 * its detail has loaded.
 */
package com.seldevan.mer.shop.vip;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.seldevan.buyer.AdapterBuyer;
import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.NetBbg;
import com.seldevan.common.widget.WdTopBar;
import com.vellerix.mer.R;
import com.vellerix.mer.app.AppContext;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.ioc.annotation.InjectView;

import org.json.JSONObject;

public final class ActVipDetail extends BaseAct {

	/**
	 * Intent extra key for the level's index in LogicVip.getLevels(). An index equal to the list
	 * size means add mode; for example, with 3 levels, 3 adds and 0 to 2 edit.
	 */
	static final String INTENT_EXTRA_POSI = "A";

	// #ui
	private @InjectView(id = R.id.vipad_wtb) WdTopBar wtb;
	/**
	 * The click attribute routes taps by method name to onClickCallback, which switches on the
	 * view id.
	 */
	private @InjectView(click = "onClickCallback", id = R.id.vipad_bt_save) Button btSave;
	private @InjectView(id = R.id.vipad_et_name) EditText etName;
	// #ui end

	// #ui
	private @InjectView(id = R.id.vipad_lv_norm) ListView lvNorm;
	private @InjectView(click = "onClickCallback", id = R.id.vipad_bt_add_norm) TextView tvAddNorm;
	// #ui end

	// #ui
	private @InjectView(id = R.id.vipad_lv_privilege) ListView lvPrivilege;
	private @InjectView(click = "onClickCallback", id = R.id.vipad_bt_add_privilege) TextView tvAddPrivilege;
	// #ui end

	// #ui
	private @InjectView(id = R.id.vipad_lv_user) ListView lvUser;
	// #ui end

	// #ui
	private @InjectView(id = R.id.vipad) View vWhole;
	private @InjectView(id = R.id.cad_sv) ScrollView sv;

	// #dialog
	private RadioButton rbNormCur;// radioButton current checked, either in add or set

	// #data
	private LogicVip _logic = LogicVip.getIns();
	/**
	 * Null in add mode, and it stays null after a successful add, so the norm and privilege
	 * dialogs keep refusing with a toast.
	 */
	private BeanVipLevel _levelSet;//level which is being set

	// #data
	private List<BeanVipNorm> _listNorm;
	/**
	 * Built only in showDetail, so it stays null until the detail has loaded; showDialogNorm uses
	 * that null to call rqDetail instead of opening.
	 */
	private AdapterNorm _adaNorm;

	// #data
	private AdapterPrivilege _adaPrivilege;

	// #data
	private AdapterBuyer<BeanVipUser> _adaUser;

	/**
	 * Holds the latest animation so that a repeated resetForAddNext can cancel it before starting
	 * new ones.
	 */
	private AlphaAnimation mHideAnimation = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vip_act_detail);
		initView();
	}

	private void initView() {
		List<BeanVipLevel> levels = this._logic.getLevels();
		// Defaults to 0 when the extra is absent, which means add mode when the level list is
		// empty.
		int posi = this.getIntent().getIntExtra(INTENT_EXTRA_POSI, 0);
		if (posi == levels.size()) {
			this.wtb.setText(R.string.vip_add);
		} else {// set
			_levelSet = levels.get(posi);
			this.wtb.setText(R.string.vip_set);
			this.etName.setText(_levelSet.getName());
			// The detail is cached on the bean, so reopening an already loaded level needs no
			// request.
			if (this._levelSet.hasDetail()) {
				this.showDetail();
			} else {
				this.rqDetail();
			}
		}
	}

	/**
	 * Loads norms, privileges and users for _levelSet, stores the "data" object on the bean and
	 * then builds the lists. A failed response leaves the adapters null, so a later tap on an add
	 * button retries the request.
	 */
	private void rqDetail() {
		NetBbg.getBbgUi(new NetBbg.GetBbg() {
			@Override
			public void response(JSONObject jo) {
				if (NetBbg.isSuc(jo)) {
					_levelSet.setDetail(BbgJSONUtil.getJSONObject(jo, "data"));
					showDetail();
				}
			}

			@Override
			public StringBuilder urlPathAndData() {
				// For a level id of 42 the path becomes "mer/getVipLevelDetail?id=42".
				return new StringBuilder("mer/getVipLevelDetail").append("?id=").append(_levelSet.getId());
			}
		});
	}

	/**
	 * The adapters wrap the bean's own lists, so the add, set and delete handlers can change those
	 * lists and then just call notifyDataSetChanged.
	 */
	private void showDetail() {
		this._listNorm = this._levelSet.getListNorm();
		this._adaNorm = new AdapterNorm(this, _listNorm);
		this.lvNorm.setAdapter(this._adaNorm);
		this._adaPrivilege = new AdapterPrivilege(this, this._levelSet.getListPrivilege());
		this.lvPrivilege.setAdapter(this._adaPrivilege);
		this._adaUser = new AdapterBuyer<BeanVipUser>(this, this._levelSet.getListUser());
		this.lvUser.setAdapter(this._adaUser);
		// A tapped norm row opens the modify-or-delete choice for that position.
		this.lvNorm.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showDialogNormOpt(position);
			}
		});
		// Any privilege row opens the same editor, because the privileges are edited as a whole;
		// the position is ignored.
		this.lvPrivilege.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showDialogPrivilege();
			}
		});
	}

	public void onClickCallback(View v) {
		switch (v.getId()) {
		case R.id.vipad_bt_save:
			this.clickSave();
			break;
		case R.id.vipad_bt_add_norm:
			this.showDialogNorm(null);
			break;
		case R.id.vipad_bt_add_privilege:
			this.showDialogPrivilege();
			break;
		default:
			break;
		}
	}

	/**
	 * The name is trimmed, so a name of only spaces is rejected as empty.
	 */
	private void clickSave() {
		String name = this.etName.getText().toString().trim();
		if (name.isEmpty()) {
			this.toast(R.string.vip_t_name_null);
		} else {
			if (this._levelSet == null) {
				this.rqAdd(name);
			} else {
				this.rqSet(name);
			}
		}
	}

	/**
	 * A null norm opens the dialog for adding; a non-null norm opens it for editing that norm,
	 * with its type locked.
	 */
	private void showDialogNorm(final BeanVipNorm norm) {
		if (this._levelSet == null) {
			this.toast(R.string.vip_t_null);
		} else if (this._adaNorm == null) {
			this.rqDetail();
		} else {
			final ViewHolderNorm holder = new ViewHolderNorm();
			final View v = LayoutInflater.from(this).inflate(R.layout.vip_dialog_norm, null);
			// rbNormCur starts at the number option. The add listeners use it to uncheck the
			// previously chosen radio, because the two buttons are kept exclusive by hand.
			holder.rbNum = this.rbNormCur = (RadioButton) v.findViewById(R.id.vipdn_rb_num);
			holder.rbTotal = (RadioButton) v.findViewById(R.id.vipdn_rb_total);
			holder.tvNumUnit = (TextView) v.findViewById(R.id.vipdn_tv_num_unit);
			holder.etNum = (EditText) v.findViewById(R.id.vipdn_et_num);
			holder.tvTotalUnit = (TextView) v.findViewById(R.id.vipdn_tv_total_unit);
			holder.etTotal = (EditText) v.findViewById(R.id.vipdn_et_total);
			if (norm == null) {// add
				configDialogAsAddNorm(holder);
			} else {// set
				configDialogAsSetNorm(holder, norm);
			}
			// The positive button gets a null listener here and is replaced after show(), because
			// getButton only returns it once the dialog is shown. The replacement also stops the
			// automatic dismiss, so validation failures keep the dialog open.
			final AlertDialog mDialog = new AlertDialog.Builder(this)//
					.setTitle(R.string.vip_norm)//
					.setView(v)//
					.setNegativeButton(R.string.cancel, null)//
					.setPositiveButton(com.seldevan.common.R.string.save, null)//
					.create();
			mDialog.show();
			mDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (norm == null) {// can change type
						rqAddNorm(mDialog, holder);
					} else {
						rqSetNorm(mDialog, holder, norm);
					}
				}
			});
		}
	}

	/**
	 * Groups the dialog's views so the configure and request methods can read the chosen type and
	 * the entered value.
	 */
	private class ViewHolderNorm {
		RadioButton rbNum;
		TextView tvNumUnit;
		EditText etNum;
		RadioButton rbTotal;
		TextView tvTotalUnit;
		EditText etTotal;
	}

	private void configDialogAsAddNorm(final ViewHolderNorm holder) {
		// Checking one radio unchecks rbNormCur, which fires the other radio's listener. That
		// listener's unchecked branch then hides its unit and input, so only one input is visible.
		holder.rbNum.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					rbNormCur.setChecked(false);
					holder.tvNumUnit.setVisibility(View.VISIBLE);
					holder.etNum.setVisibility(View.VISIBLE);
					rbNormCur = holder.rbNum;
				} else {
					holder.tvNumUnit.setVisibility(View.INVISIBLE);
					holder.etNum.setVisibility(View.INVISIBLE);
				}
			}
		});
		holder.rbTotal.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					rbNormCur.setChecked(false);
					holder.tvTotalUnit.setVisibility(View.VISIBLE);
					holder.etTotal.setVisibility(View.VISIBLE);
					rbNormCur = holder.rbTotal;
				} else {
					holder.tvTotalUnit.setVisibility(View.INVISIBLE);
					holder.etTotal.setVisibility(View.INVISIBLE);
				}
			}
		});
	}

	/**
	 * Both radios first get a listener that unchecks them and shows a toast. The listener is then
	 * removed from the radio matching the norm's stored type, so only switching to the other type
	 * is blocked.
	 */
	private void configDialogAsSetNorm(final ViewHolderNorm holder, final BeanVipNorm norm) {

		holder.rbTotal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				holder.rbTotal.setChecked(false);
				toast(R.string.vip_t_norm_cannot_change_type);
			}
		});
		holder.rbNum.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				holder.rbNum.setChecked(false);
				toast(R.string.vip_t_norm_cannot_change_type);
			}
		});

		// The amount type uses the dialog's default layout, with the number side showing, so only
		// the value is filled in.
		if (norm.getType() == BeanVipNorm.NORM_TYPE_AMOUNT) {// by number
			holder.rbNum.setOnClickListener(null);
			holder.etNum.setText(Integer.toString(norm.getNorm()));
		} else {
			// The total type flips the radios and field visibility by hand and shows the stored
			// value in money format through MyUtils.getMoneyNum.
			holder.rbTotal.setOnClickListener(null);
			holder.rbNum.setChecked(false);
			holder.rbTotal.setChecked(true);
			holder.etNum.setVisibility(View.INVISIBLE);
			holder.tvNumUnit.setVisibility(View.INVISIBLE);
			holder.etTotal.setVisibility(View.VISIBLE);
			holder.tvTotalUnit.setVisibility(View.VISIBLE);
			holder.etTotal.setText(MyUtils.getMoneyNum(norm.getNorm()));
		}
	}

	/**
	 * Takes the type from whichever radio is checked; if neither is checked, it returns silently
	 * and leaves the dialog open. The dialog closes before the request is sent, so a failed
	 * response discards the input.
	 */
	private void rqAddNorm(final AlertDialog mDialog, final ViewHolderNorm holder) {
		int type;
		int norm;
		if (holder.rbNum.isChecked()) {
			String num = holder.etNum.getText().toString();
			if (num.length() == 0) {
				this.toast(R.string.vip_t_norm_null);
				return;
			} else {
				type = BeanVipNorm.NORM_TYPE_AMOUNT;
				norm = Integer.parseInt(num);
			}
		} else if (holder.rbTotal.isChecked()) {
			// A null from getIntMoney is treated the same as empty input.
			Integer total = MyUtils.getIntMoney(holder.etTotal);
			if (total == null) {
				this.toast(R.string.vip_t_norm_null);
				return;
			} else {
				type = BeanVipNorm.NORM_TYPE_TOTAL;
				norm = total;
			}
		} else {// invalid input
			return;
		}

		mDialog.dismiss();

		// Copied into finals so the anonymous request and response callbacks can capture them.
		final int normValue = norm;
		final int normType = type;
		NetBbg.postBbgUi(new NetBbg.PostBbg() {
			@Override
			public void response(JSONObject jo) {
				if (NetBbg.isSuc(jo)) {
					// The server returns the new norm's id in "data"; it falls back to 0 if the
					// field is missing.
					_listNorm.add(new BeanVipNorm(BbgJSONUtil.getLong(jo, "data", 0L), normValue, normType));
					_adaNorm.notifyDataSetChanged();
				}
			}

			@Override
			public String urlPath() {
				return "mer/addVipNorm";
			}

			@Override
			public Map<String, Object> request() {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("vlid", _levelSet.getId());
				map.put("norm", normValue);
				map.put("type", normType);
				map.put("editor", AppContext.uid);
				return map;
			}
		});
	}

	/**
	 * The type cannot change, so only the field matching the stored type is read. The dialog
	 * closes only on success, which lets the user retry after a failure.
	 */
	private void rqSetNorm(final AlertDialog mDialog, final ViewHolderNorm holder, final BeanVipNorm norm) {
		int value;
		switch (norm.getType()) {
		case BeanVipNorm.NORM_TYPE_AMOUNT:
			String sNum = holder.etNum.getText().toString();
			if (sNum.length() == 0) {
				this.toast(R.string.vip_t_norm_null);
				return;
			} else {
				value = Integer.parseInt(sNum);
			}
			break;
		case BeanVipNorm.NORM_TYPE_TOTAL:
			Integer total = MyUtils.getIntMoney(holder.etTotal);
			if (total == null) {
				this.toast(R.string.vip_t_norm_null);
				return;
			} else {
				value = total;
			}
			break;
		default:
			// A norm of any other type sends nothing and leaves the dialog open.
			return;
		}

		final int newNorm = value;
		NetBbg.postBbgUi(new NetBbg.PostBbg() {
			@Override
			public void response(JSONObject jo) {
				if (NetBbg.isSuc(jo)) {
					norm.setNorm(newNorm);
					_adaNorm.notifyDataSetChanged();
					mDialog.dismiss();
				}
			}

			@Override
			public String urlPath() {
				return "mer/setVipNorm";
			}

			@Override
			public Map<String, Object> request() {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("id", norm.getId());
				map.put("norm", newNorm);
				return map;
			}
		});
	}

	/**
	 * "Modify" reopens the norm dialog in edit mode for the bean at this position; "delete" asks
	 * for confirmation first.
	 */
	private void showDialogNormOpt(final int posi) {
		new AlertDialog.Builder(this)//
				.setPositiveButton(R.string.modify, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showDialogNorm(_listNorm.get(posi));
					}
				})//
				.setNegativeButton(com.seldevan.common.R.string.del, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showDialogDelNorm(posi);
					}
				})//
				.create().show();
	}

	private void showDialogDelNorm(final int posi) {
		new AlertDialog.Builder(this)//
				.setTitle(R.string.dialog_alert)//
				.setMessage(R.string.vip_dm_norm_del)//
				.setNegativeButton(R.string.cancel, null)//
				.setPositiveButton(R.string.d_del_pos, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						NetBbg.postBbgUi(new NetBbg.PostBbg() {
							@Override
							public void response(JSONObject jo) {
								if (NetBbg.isSuc(jo)) {
									// Removes by the position captured when the row was tapped, so
									// it depends on the list not changing while the request is in
									// flight.
									_listNorm.remove(posi);
									_adaNorm.notifyDataSetChanged();
								}
							}

							@Override
							public String urlPath() {
								return "mer/delVipNorm";
							}

							@Override
							public Map<String, Object> request() {
								// The norm is looked up when the request is built, not when the
								// row was tapped.
								BeanVipNorm norm = _listNorm.get(posi);
								Map<String, Object> map = new HashMap<String, Object>();
								map.put("id", norm.getId());
								map.put("editor", AppContext.uid);
								return map;
							}
						});
					}
				}).create().show();
	}

	/**
	 * The privilege editor covers only the coupon multiple. Its checkbox is pre-checked and filled
	 * in when the level's current multiple is above 0.
	 */
	private void showDialogPrivilege() {
		if (this._levelSet == null) {
			this.toast(R.string.vip_t_null);
		} else if (this._adaPrivilege == null) {
			this.rqDetail();
		} else {
			View v = LayoutInflater.from(this).inflate(R.layout.vip_dialog_privilege, null);
			final CheckBox cbCouponsMulti = (CheckBox) v.findViewById(R.id.vipdp_cb_coupons_multi);
			final TextView tvCouponsMultiUnit = (TextView) v.findViewById(R.id.vipdp_tv_coupons_multi_unit);
			final EditText etCouponsMulti = (EditText) v.findViewById(R.id.vipdp_et_coupons_multi);
			cbCouponsMulti.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						tvCouponsMultiUnit.setVisibility(View.VISIBLE);
						etCouponsMulti.setVisibility(View.VISIBLE);
					} else {
						tvCouponsMultiUnit.setVisibility(View.INVISIBLE);
						etCouponsMulti.setVisibility(View.INVISIBLE);
					}
				}
			});
			if (this._levelSet.getCouponsMulti() > 0) {
				cbCouponsMulti.setChecked(true);
				etCouponsMulti.setText(MyUtils.getMultipleText(this._levelSet.getCouponsMulti()));
			}
			final AlertDialog mDialog = new AlertDialog.Builder(this)//
					.setTitle(R.string.privilege)//
					.setView(v)//
					.setNegativeButton(R.string.cancel, null)//
					.setPositiveButton(com.seldevan.common.R.string.save, null)//
					.create();
			mDialog.show();
			mDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Map<String, Object> rqMap = new HashMap<>();
					// {1 = newly set / 2 = modified, multiple}; all zeros cancels it
					int[] rqCouponsMulti = new int[2];
					if (cbCouponsMulti.isChecked()) {
						// MyUtils.getMultiple signals problems with sentinels: MIN_VALUE aborts
						// without a message, and MAX_VALUE shows the empty-input toast.
						int multi = MyUtils.getMultiple(etCouponsMulti);
						switch (multi) {
						case Integer.MIN_VALUE:
							return;
						case Integer.MAX_VALUE:
							toast(R.string.vip_t_privilege_coupons_multi_null);
							return;
						default:
							// The change is sent only if the value differs. A current value of 0
							// and a new value of 15 gives {1, 15}; a current value of 10 and a new
							// value of 15 gives {2, 15}.
							if (_levelSet.getCouponsMulti() != multi) {
								rqCouponsMulti[0] = _levelSet.getCouponsMulti() == 0 ? 1 : 2;
								rqCouponsMulti[1] = multi;
								rqMap.put("couponsMulti", rqCouponsMulti);
							}
							break;
						}
					} else if (_levelSet.getCouponsMulti() != 0) {
						rqMap.put("couponsMulti", rqCouponsMulti);
					}
					// If nothing changed, the map may be empty; the request is still sent, and
					// rqSetPrivilege adds only the level id.
					rqSetPrivilege(mDialog, rqMap);
				}
			});
		}
	}

	/**
	 * On success, the second array element is written to the bean, which is 0 when the privilege
	 * was cancelled. packPrivilege is then called before the adapter refreshes and the dialog
	 * closes.
	 */
	private void rqSetPrivilege(final AlertDialog mDialog, final Map<String, Object> rqMap) {
		NetBbg.postBbgUi(new NetBbg.PostBbg() {
			@Override
			public void response(JSONObject jo) {
				if (NetBbg.isSuc(jo)) {
					int[] couponsMulti = (int[]) rqMap.get("couponsMulti");
					if (couponsMulti != null) {
						_levelSet.setCouponsMulti(couponsMulti[1]);
					}
					_levelSet.packPrivilege();
					_adaPrivilege.notifyDataSetChanged();
					mDialog.dismiss();
				}
			}

			@Override
			public String urlPath() {
				return "mer/setVipPrivilege";
			}

			@Override
			public Map<String, Object> request() {
				// Adds the level id at send time by changing the caller's map, the same map the
				// response callback later reads "couponsMulti" from.
				rqMap.put("vlid", _levelSet.getId());
				return rqMap;
			}
		});
	}

	/**
	 * On success, the new level is appended to the shared list with the id from "data". _levelSet
	 * stays null, so the next save adds another level.
	 */
	private void rqAdd(final String name) {
		NetBbg.postBbgUi(new NetBbg.PostBbg() {
			@Override
			public void response(JSONObject jo) {
				if (NetBbg.isSuc(jo)) {
					_logic.getLevels().add(new BeanVipLevel(BbgJSONUtil.getLong(jo, "data", 0L), name));
					showDialogAddSuc();
				}
			}

			@Override
			public String urlPath() {
				return "mer/addVipLevel";
			}

			@Override
			public Map<String, Object> request() {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("name", name);
				// Ties the new level to the current shop through ShopBean's id.
				map.put("fk", ShopBean.getIns().getId());
				map.put("editor", AppContext.uid);
				return map;
			}
		});
	}

	/**
	 * On success, the bean's name is updated in place, and RESULT_OK tells the calling screen that
	 * the level changed.
	 */
	private void rqSet(final String name) {
		NetBbg.postBbgUi(new NetBbg.PostBbg() {
			@Override
			public void response(JSONObject jo) {
				if (NetBbg.isSuc(jo)) {
					_levelSet.setName(name);
					setResult(RESULT_OK);
					showDialogSetSuc();
				}
			}

			@Override
			public String urlPath() {
				return "mer/setVipLevel";
			}

			@Override
			public Map<String, Object> request() {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("name", name);
				map.put("id", _levelSet.getId());
				map.put("editor", AppContext.uid);
				return map;
			}
		});
	}

	/**
	 * After an add, the user either leaves the screen or stays to add another level.
	 */
	private void showDialogAddSuc() {
		new AlertDialog.Builder(this)// #dialog
				.setTitle(R.string.dialog_alert)//
				.setMessage(R.string.vip_dm_set_suc)//
				.setNegativeButton(R.string.dt_add_neg, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})//
				.setPositiveButton(R.string.dt_add_continue, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						resetForAddNext();
					}
				})//
				.create().show();
	}

	/**
	 * Clears the name, runs a fade-out and then a fade-in on the whole form, and scrolls back to
	 * the top so the next level starts from a blank form.
	 */
	private void resetForAddNext() {
		this.etName.setText("");
		// #ui
		if (mHideAnimation != null) {
			mHideAnimation.cancel();
		}
		mHideAnimation = new AlphaAnimation(1.0f, 0.0f);
		mHideAnimation.setDuration(200);
		mHideAnimation.setFillAfter(true);
		this.vWhole.startAnimation(mHideAnimation);
		mHideAnimation = new AlphaAnimation(0.0f, 1.0f);
		mHideAnimation.setDuration(100);
		mHideAnimation.setFillAfter(true);
		this.vWhole.startAnimation(mHideAnimation);
		this.sv.smoothScrollTo(0, 0);
		// #ui end
	}

	/**
	 * After an edit, the negative button keeps the screen open for more changes, and the positive
	 * button finishes it.
	 */
	private void showDialogSetSuc() {
		new AlertDialog.Builder(this)// #dialog
				.setTitle(R.string.dialog_alert)//
				.setMessage(R.string.vip_dm_set_suc)//
				.setNegativeButton(R.string.goods_detail_dt_modify, null)//
				.setPositiveButton(R.string.goods_detail_dt_finish, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})//
				.create().show();
	}
}
