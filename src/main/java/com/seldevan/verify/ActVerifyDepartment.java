/*
 * Edits the approvers of one approval entry, picked by type and list position from the launching
 * intent. Departments are fetched once into LogicDepartment, and each department's workers are
 * fetched on its first selection and then kept on that department. For entry type 0, approvers are
 * kept per department: moving to another department asks whether to save or discard pending
 * changes, and the save button posts them. For other types a single fixed department holds the
 * approvers, fetched until known and saved through saveWorkerFixed. _verify is an element of
 * LogicVerify's shared list, which onDestroy resets.
 */
package com.seldevan.verify;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.NetBbg;
import com.seldevan.common.widget.WdTopBar;
import com.vellerix.mer.R;
import com.vellerix.mer.app.AppContext;
import com.vellerix.mer.app.ShopBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.ioc.annotation.InjectView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ActVerifyDepartment extends BaseAct {
	static final String INTENT_EXTRA_TYPE = ActVerify.INTENT_EXTRA_TYPE; 
	/**
	 * Index into LogicVerify's list for the type, as computed by ActVerify.
	 */
	static final String INTENT_EXTRA_POSI = "B"; 
	@InjectView(id=R.id.vad_wtb)
	private WdTopBar wtb;
	@InjectView(id=R.id.vad_lv_department)
	private ListView lvDepartment;
	@InjectView(id = R.id.vad_lv_worker)
	private ListView lvWorker;
	@InjectView(id = R.id.vad_tv_department)
	private TextView tvDepartment;
	@InjectView(id = R.id.vad_tv_checked)
	private TextView tvWorkerChecked;
	@InjectView(id = R.id.vad_tv_save_check, click = "onClickCallback")
	private TextView tvSave;
	@InjectView(id = R.id.vad_tv_name, click = "onClickCallback") 
	private TextView tvSearchName;
	@InjectView(id = R.id.vad_tv_sno, click = "onClickCallback") 
	private TextView tvSearchSno;
	private BeanVerify _verify;
	private int _type;
	private LogicDepartment _logicDepartment=LogicDepartment.getIns();
	private LogicVerify _logicVerify=LogicVerify.getIns();
	private AdaWorker _adaWorker;
	private BeanDepartment _departmentChecked;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.verify_act_department);
		initView();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// _verify is the list element itself, not a copy, so reset acts on shared state when this
		// screen goes away.
		_verify.reset();
	}

	private void initView(){
		int posi=getIntent().getIntExtra(INTENT_EXTRA_POSI, 0);
		_type=getIntent().getIntExtra(INTENT_EXTRA_TYPE, 0);
		// posi defaults to 0 and must be a valid index into the list for this type.
		BeanVerify verify=_logicVerify.getListVerify(_type).get(posi);
		_verify=verify;
		wtb.setText(verify.getName());
		_adaWorker = new AdaWorker(this, verify);
		lvWorker.setAdapter(_adaWorker);
		
		// null means departments were never fetched; once set, the list lives in the
		// LogicDepartment instance and later visits skip the request.
		if(_logicDepartment.getListDepartment()==null){
			rqGetDepartList();
		}else{
			showDepartment();
		}
	}
	
	private void showDepartment(){
		lvDepartment.setAdapter(new AdaDepartment(this, _logicDepartment, lvDepartment, true));
	}

	private void rqGetDepartList(){
		NetBbg.getBbgUi(new NetBbg.GetBbg() {
			@Override
			public void response(JSONObject jo) {
				if(NetBbg.isSuc(jo)){
					JSONArray array=BbgJSONUtil.getJSONArray(jo, "data");
					int len=array.length();
					List<BeanDepartment> list = new ArrayList<BeanDepartment>(len);
					for (int i = 0; i < len; i++) {
						// Each array element becomes one BeanDepartment. The whole list then
						// replaces the cached one before it is shown.
						list.add(new BeanDepartment(BbgJSONUtil.getJSONObjectAt(array, i)));
					}
					_logicDepartment.setListDepartment(list);
					showDepartment();
				}
			}
			@Override
			public StringBuilder urlPathAndData() {
				return new StringBuilder("mer/get_org_buy_list").append("?sid=").append(ShopBean.getIns().getId());
			}
		});
	}
	
	/**
	 * Bound through the click attribute of the InjectView annotations. The two search buttons only
	 * show a toast.
	 */
	public void onClickCallback(View v){
		switch (v.getId()) {
		case R.id.vad_tv_save_check:
			// Type 0 saves the pending changes of the department currently shown; any other type
			// saves against the fixed department.
			if(_verify.getType()==0){
				if(_departmentChecked!=null){//首次显示部门之前为null
					checkChanged(true);
				}
			}else{
				saveWorkerFixed();
			}
			break;
		case R.id.vad_tv_name:
			toast(R.string.verify_bt_search_name);
			break;
		case R.id.vad_tv_sno:
			toast(R.string.verify_bt_search_sno);
			break;
		}
	}
	
	/**
	 * A department's workers are requested only once; afterwards the list kept on the department
	 * is shown directly.
	 */
	void setChecked(final BeanDepartment dmChecked) {
		if(dmChecked.getListWorker()==null){
			rqGetListWorker(dmChecked);
		}else{
			showWorker(dmChecked);
		}
	}

	private void rqGetListWorker(final BeanDepartment dm){
		NetBbg.getBbgUi(new NetBbg.GetBbg() {
			@Override
			public void response(JSONObject jo) {
				if(NetBbg.isSuc(jo)){
					JSONArray ja = BbgJSONUtil.getJSONArray(jo, "data");
					int len=ja.length();
					List<BeanDepartmentWorker> listWorker = new ArrayList<BeanDepartmentWorker>(len);
					for (int i = 0; i < len; i++) {
						listWorker.add(new BeanDepartmentWorker(BbgJSONUtil.getJSONObjectAt(ja, i)));
					}
					dm.setListWorker(listWorker);
					showWorker(dm);
				}
			}
			@Override
			public StringBuilder urlPathAndData() {
				return new StringBuilder("org/getUserListRaw").append("?id=").append(dm.getId());
			}
		});
	}
	
	/**
	 * For type 0, pending changes on the previously shown department are checked before
	 * _departmentChecked moves on. checkChanged reads its id, so this order matters. Other types
	 * fetch their fixed workers until they are known, whether the department's workers were
	 * cached or just loaded.
	 */
	private void showWorker(BeanDepartment dm) {
		if(_verify.getType()==0){
			if(_departmentChecked!=null){//首次显示部门之前为null
				checkChanged(false);
			}
			showWorkerChecked(dm);
		}else if(_verify.getDepartmentFixed()==null){//还没获取固定的审核人
			rqGetWorkerListChecked(dm);
		}
		_adaWorker.setDepartment(dm);
		_departmentChecked = dm;
	}

	void showWorkerChecked(BeanDepartment dm) {
		// null means the approvers of this department have not been fetched yet.
		ArrayList<BeanDepartmentWorker> listWorkerChecked = _verify.getWorkerChecked(dm.getId());
		if (listWorkerChecked == null) {
			rqGetWorkerListChecked(dm);
		}else{
			showWorkerChecked(listWorkerChecked);
		}
	}
	
	/**
	 * Until the fixed department is known it is requested; once known, its name and approvers are
	 * shown only if there is at least one approver.
	 */
	void showWorkerFixedChecked(BeanDepartment dm){
		if(_verify.getDepartmentFixed()==null){
			rqGetWorkerListChecked(dm);
		}else if(_verify.getWorkerFixedChecked().size()>0){
			tvDepartment.setVisibility(View.VISIBLE);
			tvDepartment.setText(dm.getName());
			showWorkerChecked(_verify.getWorkerFixedChecked());
		}
	}

	private void rqGetWorkerListChecked(final BeanDepartment department){
		NetBbg.getBbgUi(new NetBbg.GetBbg() {
			@Override
			public void response(JSONObject jo) {
				if(NetBbg.isSuc(jo)){
					JSONObject joAll = BbgJSONUtil.getJSONObject(jo, "data");
					BeanDepartment departmentChecked = department;
					List<BeanDepartmentWorker> listWorkerAll = departmentChecked.getListWorker();
					// A nonzero did names the department that holds the approvers. When it matches
					// a cached department, that department and its worker list replace the one
					// passed in; otherwise the passed department is kept. If the matched
					// department's workers were never fetched, listWorkerAll is null and no
					// approver is matched.
					long did = BbgJSONUtil.getLong(joAll, "did", 0L);
					if(did!=0){
						List<BeanDepartment> listDm = _logicDepartment.getListDepartment();
						for (int len = listDm.size(), i = 0; i < len; i++) {
							if(listDm.get(i).getId() == did){
								departmentChecked = listDm.get(i);
								tvDepartment.setText(departmentChecked.getName());
								tvDepartment.setVisibility(View.VISIBLE);
								listWorkerAll = departmentChecked.getListWorker();
								break;
							}
						}
					}
					
					JSONArray ja=BbgJSONUtil.getJSONArray(joAll, "worker");
					int len;
					// A missing "worker" array counts as zero approvers.
					if(ja!=null){
						len = ja.length();
					}else{
						len = 0;
					}
					ArrayList<BeanDepartmentWorker> listWorkerChecked = new ArrayList<BeanDepartmentWorker>(len);
					for (int i = 0; i < len; i++) {
						JSONObject joWorker = BbgJSONUtil.getJSONObjectAt(ja, i);
						// Approvers with no matching worker in listWorkerAll are dropped from the
						// checked list.
						BeanDepartmentWorker worker = getWorker(BbgJSONUtil.getLong(joWorker, "uid", 0L),BbgJSONUtil.getString(joWorker, "sno", ""), listWorkerAll);
						if(worker!=null){
							listWorkerChecked.add(worker);
						}
					}
					_verify.initWorkerChecked(departmentChecked, listWorkerChecked);
					showWorkerChecked(listWorkerChecked);
					// The worker list is redrawn because the stored approvers changed.
					_adaWorker.notifyDataSetChanged();
				}
			}
			@Override
			public StringBuilder urlPathAndData() {
				StringBuilder sbUrl = new StringBuilder("verify/getVerifyWorkerList").append("?id=").append(_verify.getId()).append("&type=").append(_type);
				// Only type 0 asks about one department; other types leave out did and learn the
				// department from the response.
				if(_verify.getType()==0)
					sbUrl.append("&did=").append(department.getId());
				return sbUrl;
			}
			// Workers are tried in list order, each first by uid and then by sno, so an earlier
			// worker with a matching sno wins over a later one with a matching uid. A sno match
			// writes the server uid into that worker, so later lookups and saves can use the uid.
			private BeanDepartmentWorker getWorker(long uid, String sno, List<BeanDepartmentWorker> listWorker) {
				if(listWorker==null){
					return null;
				}
				for (Iterator<BeanDepartmentWorker> itr = listWorker.iterator(); itr.hasNext();) {
					BeanDepartmentWorker worker = itr.next();
					if(worker.getUid()==uid){
						return worker;
					}else if (sno.equals(worker.getSno())) {
						worker.setUid(uid);
						return worker;
					}
				}
				return null;
			}
		});
	}
	
	private void showWorkerChecked(ArrayList<BeanDepartmentWorker> listWorkerChecked) {
		final String stopSign = getString(R.string.stop_sign);
		StringBuilder sbWorkerChecked;
		Iterator<BeanDepartmentWorker> itrWorkerChecked = listWorkerChecked.iterator();
		sbWorkerChecked = new StringBuilder();
		while (itrWorkerChecked.hasNext()) {
			BeanDepartmentWorker worker = itrWorkerChecked.next();
			sbWorkerChecked.append(worker.getName()).append(stopSign);
		}
		// deleteCharAt removes the one character after the last name. Example: workers A and B
		// give "A" + sign + "B". An empty list shows the "nothing" text.
		if (sbWorkerChecked.length() > 0) {
			sbWorkerChecked.deleteCharAt(sbWorkerChecked.length() - 1);
			tvWorkerChecked.setText(sbWorkerChecked);
		} else {
			tvWorkerChecked.setText(R.string.nothing);
		}
	}
	
	/**
	 * clickSave true posts the changes at once; false, used when switching departments, asks
	 * first. With no changes, only a save click gives the success toast.
	 */
	private void checkChanged(boolean clickSave){
		final List<BeanDepartmentWorker> listAdd=new ArrayList<BeanDepartmentWorker>();
		final List<BeanDepartmentWorker> listDel=new ArrayList<BeanDepartmentWorker>();
		final long did=_departmentChecked.getId();
		if(_verify.isChanged(did,listAdd, listDel)){
			if(clickSave){
				rqSavedCheckedWorker(did, listAdd, listDel);
			}else{
				showDialogWorkerChanged(did, listAdd, listDel);
			}
		}else if(clickSave){
			toast(R.string.t_set_suc);
		}
	}
	
	private void saveWorkerFixed() {
		final List<BeanDepartmentWorker> listAdd=new ArrayList<BeanDepartmentWorker>();
		final List<BeanDepartmentWorker> listDel=new ArrayList<BeanDepartmentWorker>();
		if(_verify.isFixedChanged(listAdd, listDel)){
			// Fixed-type changes are saved under the fixed department's id.
			rqSavedCheckedWorker(_verify.getDepartmentFixed().getId(), listAdd, listDel);
		}else{
			toast(R.string.t_set_suc);
		}
	}
	
	private void showDialogWorkerChanged(final long did,final List<BeanDepartmentWorker> listAdd,final List<BeanDepartmentWorker> listDel){
		new AlertDialog.Builder(this).setTitle(R.string.dialog_alert).setMessage(R.string.verify_dm_worker_changed).setNegativeButton(com.seldevan.common.R.string.unsave, new DialogInterface.OnClickListener() {//不保存，则恢复原状
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Discarding restores this department's approvers through resetWorker.
				_verify.resetWorker(did);
			}
		}).setPositiveButton(com.seldevan.common.R.string.save, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				rqSavedCheckedWorker(did, listAdd, listDel);
			}
		}).show();
	}
	
	private void rqSavedCheckedWorker(final long did,final List<BeanDepartmentWorker> listAdd,final List<BeanDepartmentWorker> listDel) {
		final Map<String, Object> map= new HashMap<String, Object>();
		map.put("fkType", _type);
		map.put("fid", ShopBean.getIns().getFid());
		map.put("fk", _verify.getId());
		map.put("did", did);
		map.put("vType", _verify.getType());
		map.put("uid", AppContext.uid);
		int len=listAdd.size();
		if(len>0){
			Iterator<BeanDepartmentWorker> itrAdd;
			String[] snoAdd=new String[len];
			String[] nameAdd=new String[len];
			int iSno,iUid;
			long[] uidAdd=new long[len];
			BeanDepartmentWorker worker;
			// Example: three added workers, one already holding a uid, give uidAdd of length 1 and
			// snoAdd/nameAdd of length 2. The uid worker is removed, so listAdd keeps only the two
			// sno workers, in snoAdd order.
			for (itrAdd = listAdd.iterator(), iSno=0,iUid=0; itrAdd.hasNext();) {
				worker = itrAdd.next();
				if(worker.getUid()>0){//从sno变为uid
					uidAdd[iUid++]=worker.getUid();
					itrAdd.remove();
				}else{
					nameAdd[iSno]=worker.getName();
					snoAdd[iSno++]=worker.getSno();
				}
			}
			// copyOf trims each array to the slots actually filled.
			map.put("snoAdd", Arrays.copyOf(snoAdd, iSno));
			map.put("nameAdd", Arrays.copyOf(nameAdd, iSno));
			map.put("uidAdd", Arrays.copyOf(uidAdd, iUid));
		}
		len=listDel.size();
		if(len>0){
			// Removed approvers are sent by uid only.
			long[] uidDel=new long[len];
			for (int i = 0; i < len; i++) {
				uidDel[i]=listDel.get(i).getUid();
			}
			map.put("uidDel", uidDel);
		}
		
		NetBbg.postBbgUi(new NetBbg.PostBbg() {
			@Override
			public void response(JSONObject jo) {
				if(NetBbg.isSuc(jo)){
					_verify.saveSuc(did);
					if(listAdd.size()>0){
						// The i-th uid in "data" goes to the i-th worker left in listAdd, which
						// lines up with snoAdd order. The step is skipped when every added worker
						// already had a uid.
						JSONArray jaUid=BbgJSONUtil.getJSONArray(jo, "data");
						for (int i = 0, len=listAdd.size(); i < len; i++) {
							try {
								listAdd.get(i).setUid(jaUid.getLong(i));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
			@Override
			public String urlPath() {
				return "verify/setVerifyWorker";
			}
			@Override
			public Map<String, Object> request() {
				return map;
			}
		});
	}
}
