/*
 * Shows a dialog for adding or changing a certificate, contract or worker certificate. The user
 * picks pictures or one PDF and sets begin and end days, and the dialog posts everything to the
 * certificate add path. Static entry points and the show methods build the record, and all of them
 * go through open, which lays out the form and checks it on confirm. rqSave then posts the form
 * and, on success, hands the new or updated record to the Callback. Picker results come back
 * through the host screen into the static onActivityResult, which passes them to the dialog held
 * in _active.
 */
package com.seldevan.certificate;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.common.pic.ActPicCheck;
import com.seldevan.common.pic.AdapterPicLocal;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.NetBbg;
import com.seldevan.common.util.PermissionsBbg;
import com.seldevan.common.widget.DialogProgressBbg;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.NetUrlBbg;
import com.vellerix.mer.app.ShopBean;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 上传证书/合同的弹窗：选类型、选图片或PDF、选起止日期，提交 certificate/addNew。
 * 选择结果经静态 {@link #onActivityResult} 分派给 {@link #_active}。
 */
public final class CertificateUploadDialog {

	/**
	 * Request codes for the picture picker and the PDF picker; onActivityResult uses them to tell
	 * this dialog's results from others.
	 */
	private static final int REQUEST_CODE_PIC = 321, REQUEST_CODE_PDF = 322;
	/** rqT：证书、合同、员工证书 */
	private static final byte RQ_T_CER = 1, RQ_T_CONTRACT = 2, RQ_T_WORKER = 3;
	/**
	 * 300 * 1024 = 307200, passed to postBbgPics with the picture paths.
	 */
	private static final int PIC_SIZE_MAX = 300 * 1024;

	/**
	 * The one dialog that receives picker results. open and gotoPick set it, and clearActiveIfSelf
	 * clears it on cancel or after a successful save.
	 */
	private static CertificateUploadDialog _active;

	/** 保存成功：cer 为新增或已改的对象，replaceIndex&lt;0 表示新增 */
	public interface Callback {
		/**
		 * replaceIndex is the value given to open: -1 from showFromNotice, a new contract and a
		 * type pick, otherwise the record's index in the owner's list, which is also -1 if it is
		 * not found there.
		 */
		void onSuccess(CertificateDOBase cer, byte rqT, int replaceIndex);
	}

	private final Activity _act;
	/**
	 * Recreated by each open; setPdf and addPics check it for null in case no dialog was opened
	 * yet.
	 */
	private AdapterPicLocal _adapterPic;
	private TextView _tvFile;
	/**
	 * The chosen PDF; when it is set, the pictures are cleared, so only one kind of file is sent.
	 */
	private Uri _pdf;
	/**
	 * True after "recheck", so that the next pictures replace the list; false after "add", so that
	 * they are appended.
	 */
	private boolean _isReload;

	public CertificateUploadDialog(Activity act) {
		_act = act;
	}

	/** 转发选择结果；仅当属于本类的请求时返回 true */
	public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other code is left to the caller.
		if (requestCode != REQUEST_CODE_PIC && requestCode != REQUEST_CODE_PDF) {
			return false;
		}
		// Returns true even when nothing is applied (cancelled, no data, no dialog), so the result
		// is still marked as handled.
		if (_active == null || resultCode != Activity.RESULT_OK || data == null) {
			return true;
		}
		if (requestCode == REQUEST_CODE_PDF) {
			_active.setPdf(data.getData());
		} else {
			_active.addPics(data.getStringArrayExtra(ActPicCheck.RS_PICS));
		}
		return true;
	}

	/** 从到期通知进入：通知的 type 为 rqT，id 为证书/合同 id，typeCer 为证书类型，nameB 为合同乙方 */
	public static void showFromNotice(Activity aty, JSONObject jo, final Runnable onSuc) {
		// A missing field reads as 0, so a missing type becomes a certificate record, not a
		// contract.
		final byte rqT = (byte) BbgJSONUtil.getInt(jo, "type", 0);
		final long id = BbgJSONUtil.getLong(jo, "id", 0L);
		final LogicCertificate logic = LogicCertificate.getIns();
		final byte typeCer = (byte) BbgJSONUtil.getInt(jo, "typeCer", 0);
		final CertificateDOBase cer;
		if (rqT == RQ_T_CONTRACT) {
			cer = new ContractDO(BbgJSONUtil.getString(jo, "nameB"), 0,
					BbgJSONUtil.getInt(jo, "end", 0));
		} else {
			cer = new CertificateDO(rqT == RQ_T_WORKER ? logic.getUserType(typeCer)
					: logic.getType(logic.getTypes(), typeCer), 0, BbgJSONUtil.getInt(jo, "end", 0));
		}
		// With a non-zero id the save counts as a change: the id is sent, and the answer's data is
		// not read as a new id.
		cer.setId(id);
		// No owner id is known here, so 0 is sent as the owner.
		new CertificateUploadDialog(aty).open(BbgJSONUtil.getString(jo, "name"), 0L, rqT, cer, -1,
				new Callback() {
					@Override
					public void onSuccess(CertificateDOBase c, byte t, int i) {
						if (onSuc != null) {
							onSuc.run();
						}
					}
				});
	}

	/** 先选证书类型（员工证书用用户类型），再上传 */
	public void showCertificateType(final ICertificates owner, final long ownerId, final byte rqT,
			final Callback callback) {
		final LogicCertificate logic = LogicCertificate.getIns();
		// Worker certificates list the user types, and the others list the certificate types.
		final List<CertificateTypeDO> types = rqT == RQ_T_WORKER ? logic.getUserTypes() : logic.getTypes();
		// With no types the method returns without showing anything.
		if (types == null || types.isEmpty()) {
			return;
		}
		new AlertDialog.Builder(_act).setTitle(R.string.certificate_dt_check)
				.setAdapter(new ArrayAdapter<CertificateTypeDO>(_act,
						android.R.layout.simple_list_item_1, types), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								final CertificateTypeDO type = types.get(which);
								// The last entry (id 0) is no type that can be uploaded.
								if (type.getId() != 0) {
									// Begin and end are 0, so the form opens with both days empty.
									open(owner.getName(), ownerId, rqT,
											new CertificateDO(type, 0, 0), -1, callback);
								}
							}
						}).create().show();
	}

	/** 修改已有证书 */
	public void showCertificate(ICertificates owner, long ownerId, CertificateDO cer, byte rqT,
			Callback callback) {
		// indexOf goes by the list's equals, so a record not in the owner's list gives -1.
		open(owner.getName(), ownerId, rqT, cer, indexOf(owner.getCers(), cer), callback);
	}

	/** 新增（contract 为 null）或修改合同 */
	public void showContract(ICertificates owner, long ownerId, ContractDO contract, Callback callback) {
		if (contract == null) {
			open(owner.getName(), ownerId, RQ_T_CONTRACT, new ContractDO(null, 0, 0), -1, callback);
		} else {
			open(owner.getName(), ownerId, RQ_T_CONTRACT, contract,
					indexOf(owner.getContracts(), contract), callback);
		}
	}

	private static int indexOf(List<? extends CertificateDOBase> list, CertificateDOBase cer) {
		return list == null ? -1 : list.indexOf(cer);
	}

	/**
	 * replaceIndex&lt;0 且 cer 无 id 时为新增，必须选文件；修改时不选文件则保留原文件。
	 */
	private void open(String ownerName, final long ownerId, final byte rqT, final CertificateDOBase cer,
			final int replaceIndex, final Callback callback) {
		// Registers this dialog before any picker can start, and forgets a PDF left from an
		// earlier open.
		_active = this;
		_pdf = null;
		final View v = LayoutInflater.from(_act).inflate(R.layout.certificate_dg_upload, null);
		final EditText etBname = (EditText) v.findViewById(R.id.cdu_et_bname);
		final EditText etBegin = (EditText) v.findViewById(R.id.cdu_et_begin);
		final EditText etEnd = (EditText) v.findViewById(R.id.cdu_et_end);
		final CheckBox cbPermanent = (CheckBox) v.findViewById(R.id.cdu_cb_permanent);
		_tvFile = (TextView) v.findViewById(R.id.cdu_tv_file);
		final GridView gv = (GridView) v.findViewById(R.id.cd_gv_pic);
		_adapterPic = new AdapterPicLocal(_act, new String[0], 5);
		gv.setAdapter(_adapterPic);
		// Begin and end as day numbers, where 0 means not set. The date pickers and the confirm
		// listener share this array, so every one of them sees the latest pick.
		final int[] days = { cer.getBegin(), cer.getEnd() };
		if (rqT == RQ_T_CONTRACT) {
			etBname.setText(((ContractDO) cer).getBname());
		} else {
			etBname.setVisibility(View.GONE);
		}
		if (days[0] > 0) {
			etBegin.setText(MyUtils.getDayFull(days[0]));
		}
		if (days[1] > 0) {
			etEnd.setText(MyUtils.getDayFull(days[1]));
		}
		// Permanent is checked only for a saved record (non-zero id) that has no end day.
		cbPermanent.setChecked(cer.getId() != 0 && days[1] == 0);
		bindDay(etBegin, days, 0);
		bindDay(etEnd, days, 1);
		v.findViewById(R.id.cd_tv_add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				_isReload = false;
				pick(REQUEST_CODE_PIC);
			}
		});
		v.findViewById(R.id.cd_tv_recheck).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				_isReload = true;
				pick(REQUEST_CODE_PIC);
			}
		});
		v.findViewById(R.id.cd_tv_reset).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				_adapterPic.clear();
				setPdf(null);
			}
		});
		v.findViewById(R.id.cd_tv_add_pdf).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pick(REQUEST_CODE_PDF);
			}
		});
		final CharSequence title = rqT == RQ_T_CONTRACT ? _act.getString(R.string.contract_maker)
				: ((CertificateDO) cer).getName();
		// A null owner name gives a title that starts with "-".
		final AlertDialog dg = new AlertDialog.Builder(_act)
				.setTitle(new StringBuilder(ownerName == null ? "" : ownerName).append('-').append(title))
				.setView(v).setPositiveButton(R.string.confirm, null)
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						clearActiveIfSelf();
					}
				}).create();
		// The positive button exists only after show. Its listener is set here, not in the
		// builder, so a failed check leaves the dialog open.
		dg.show();
		dg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final String bname = etBname.getText().toString().trim();
				final int today = MyUtils.getDay(Calendar.getInstance());
				// A permanent record is saved with end 0, whatever day was picked.
				final int end = cbPermanent.isChecked() ? 0 : days[1];
				final String[] pics = _adapterPic.getPics();
				final boolean hasFile = _pdf != null || pics.length > 0;
				// The checks run in order and stop at the first failure: contract party, begin,
				// end, begin not after today and not after end, end not before today, then a file.
				if (rqT == RQ_T_CONTRACT && bname.length() == 0) {
					MyUtils.showToastNull(_act, R.string.contract_maker);
				} else if (days[0] == 0) {
					MyUtils.showToastNull(_act, R.string.time_begin);
				} else if (!cbPermanent.isChecked() && days[1] == 0) {
					MyUtils.showToastNull(_act, R.string.time_end);
				} else if (days[0] > today || (end > 0 && end < days[0])) {
					Toast.makeText(_act, R.string.certificate_t_begin_error, Toast.LENGTH_SHORT).show();
				} else if (end > 0 && end < today) {
					Toast.makeText(_act, R.string.certificate_t_expired, Toast.LENGTH_SHORT).show();
				} else if (!hasFile && (cer.getId() == 0 || cer.getPic() == null)) {
					Toast.makeText(_act, R.string.certificate_t_no_pic, Toast.LENGTH_SHORT).show();
				} else {
					// A fresh record holds the form's values, so cer stays unchanged until the
					// server accepts.
					final CertificateDOBase saved = rqT == RQ_T_CONTRACT ? new ContractDO(bname, days[0], end)
							: new CertificateDO(((CertificateDO) cer).getTypeDO(), days[0], end);
					rqSave(dg, ownerId, rqT, cer, saved, pics, replaceIndex, callback);
				}
			}
		});
	}

	private void bindDay(final EditText et, final int[] days, final int i) {
		et.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker opens on the stored day, or on today when none is set.
				final Calendar cld = days[i] > 0 ? MyUtils.getCalendar(days[i]) : Calendar.getInstance();
				new DatePickerDialog(_act, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
						// DatePicker gives the month from 0, so the number is year * 10000 + that
						// month index * 100 + day.
						days[i] = year * 10000 + month * 100 + dayOfMonth;
						et.setText(MyUtils.getDayText(year, month, dayOfMonth));
					}
				}, cld.get(Calendar.YEAR), cld.get(Calendar.MONTH), cld.get(Calendar.DAY_OF_MONTH)).show();
			}
		});
	}

	private void rqSave(final AlertDialog dg, long ownerId, final byte rqT, final CertificateDOBase cer,
			final CertificateDOBase saved, String[] pics, final int replaceIndex, final Callback callback) {
		final ShopBean shop = ShopBean.getIns();
		final Map<String, Object> map = new HashMap<String, Object>();
		// Id 0 marks a new record.
		map.put("id", cer.getId());
		map.put("fk", ownerId);
		map.put("rqT", rqT);
		if (rqT == RQ_T_CONTRACT) {
			map.put("bname", ((ContractDO) saved).getBname());
		} else {
			map.put("type", ((CertificateDO) saved).getType());
		}
		map.put("begin", saved.getBegin());
		map.put("end", saved.getEnd());
		map.put("editor", shop.getUid());
		map.put("udid", shop.getUdid());
		// The file names as they are sent: the PDF's last path segment, or each picture's name.
		final StringBuilder pic = new StringBuilder();
		// A PDF takes precedence, and the picture names are joined with commas.
		if (_pdf != null) {
			pic.append(_pdf.getLastPathSegment());
		} else {
			for (String p : pics) {
				if (pic.length() > 0) {
					pic.append(',');
				}
				pic.append(new File(p).getName());
			}
		}
		final DialogProgressBbg dgUploading = new DialogProgressBbg(_act, com.seldevan.common.R.string.uploading);
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				dgUploading.dismiss();
				final JSONObject jo = (JSONObject) msg.obj;
				// A null answer closes the progress dialog without a message.
				if (!NetBbg.isSuc(jo)) {
					if (jo != null) {
						Toast.makeText(_act, BbgJSONUtil.getString(jo, "msg"), Toast.LENGTH_SHORT).show();
					}
					return;
				}
				DialogNotice.invalidate();
				saved.setEditor(shop.getUid());
				final CertificateDOBase rs;
				// Same test as for a new record in open. The new id comes from the answer's data,
				// or 0 if it is missing.
				if (replaceIndex < 0 && cer.getId() == 0) {
					saved.setId(BbgJSONUtil.getLong(jo, "data", 0L));
					saved.setPic(pic.toString());
					rs = saved;
				} else {
					cer.update(saved);
					// A change without a new file keeps the stored file name.
					if (pic.length() > 0) {
						cer.setPic(pic.toString());
					}
					if (cer instanceof CertificateDO) {
						((CertificateDO) cer).updateType(((CertificateDO) saved).getTypeDO());
					}
					rs = cer;
				}
				// Runs only after success, so a failed post leaves the form open for another try.
				clearActiveIfSelf();
				dg.dismiss();
				Toast.makeText(_act, R.string.dbt_modify_suc, Toast.LENGTH_SHORT).show();
				callback.onSuccess(rs, rqT, replaceIndex);
			}
		};
		// The PDF is posted as a file, pictures go through postBbgPics with the size value, and
		// without files only the fields are posted.
		if (_pdf != null) {
			NetBbg.postBbgFile(_act, NetUrlBbg.CERTIFICATE_ADD_NEW, map, _pdf, false, handler);
		} else if (pics.length > 0) {
			NetBbg.postBbgPics(NetUrlBbg.CERTIFICATE_ADD_NEW, map, pics, PIC_SIZE_MAX, handler);
		} else {
			NetBbg.postBbgUi(NetUrlBbg.CERTIFICATE_ADD_NEW, map, false, handler);
		}
	}

	private void pick(final int requestCode) {
		// Without the storage permission, a watcher opens the picker once it is granted. A refusal
		// shows the returned message resource.
		if (PermissionsBbg.hasPerm(_act, Manifest.permission.READ_EXTERNAL_STORAGE)) {
			gotoPick(requestCode);
		} else {
			PermissionsBbg.addWatcherPermission(Manifest.permission.READ_EXTERNAL_STORAGE,
					new PermissionsBbg.WatcherPermission() {
						@Override
						public int refused() {
							return com.seldevan.common.R.string.permission_upload_pic;
						}

						@Override
						public void granted() {
							gotoPick(requestCode);
						}
					});
		}
	}

	private void gotoPick(int requestCode) {
		// Set again so that the result goes to the dialog that started this pick.
		_active = this;
		if (requestCode == REQUEST_CODE_PDF) {
			// The PDF comes from the system's content picker, and pictures come as paths from
			// ActPicCheck.
			final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("application/pdf");
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			_act.startActivityForResult(intent, REQUEST_CODE_PDF);
		} else {
			_act.startActivityForResult(new Intent(_act, ActPicCheck.class), REQUEST_CODE_PIC);
		}
	}

	/** 图片与PDF二选一：选了PDF则清空图片 */
	private void setPdf(Uri uri) {
		// A null uri clears both the PDF and its name shown in the form.
		_pdf = uri;
		if (_tvFile != null) {
			_tvFile.setText(uri == null ? "" : MyUtils.getFileNameFromUri(_act, uri));
		}
		if (uri != null && _adapterPic != null) {
			_adapterPic.clear();
		}
	}

	/**
	 * Does nothing for a null array or before any dialog was opened.
	 */
	private void addPics(String[] pics) {
		if (pics == null || _adapterPic == null) {
			return;
		}
		if (_isReload) {
			_adapterPic.setPics(pics);
		} else {
			_adapterPic.addPics(pics);
		}
		// An empty result leaves a chosen PDF in place.
		if (pics.length > 0) {
			_pdf = null;
			_tvFile.setText("");
		}
	}

	/**
	 * Compares with this instance so that a newer dialog's registration is not cleared.
	 */
	private void clearActiveIfSelf() {
		if (_active == this) {
			_active = null;
		}
	}
}
