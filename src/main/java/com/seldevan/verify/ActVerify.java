/*
 * Lists the approval entries for one owner type and lets the user add new ones to the end of that
 * list. init reads the type from the launching intent, binds the list held by LogicVerify to an
 * adapter and puts an add button in the list header. Tapping a row opens ActVerifyDepartment with
 * the type and the row's index. The add dialog checks the name and kind, then rqAddVerify posts an
 * entry chained after the current last one; on success it appends the entry to the shared list and
 * links the old last entry to it.
 */
package com.seldevan.verify;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.seldevan.common.activity.BaseActLv;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.NetBbg;
import com.vellerix.mer.R;
import com.vellerix.mer.app.ShopBean;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class ActVerify extends BaseActLv {
	/**
	 * ActVerifyDepartment reads the type under this same key, so both screens share it.
	 */
	static final String INTENT_EXTRA_TYPE = "A"; 
	private AdapterVerify _adapterVerify;
	private List<BeanVerify> _listVerify;
	private int _type;
	private AlertDialog _dialogVerify;
	
	@Override
	protected void init() {
		wtb.setText(R.string.verify_title);
		// A missing extra falls back to type 0.
		_type = getIntent().getIntExtra(INTENT_EXTRA_TYPE, 0);
		_listVerify = LogicVerify.getIns().getListVerify(_type);
		View vHeader=LayoutInflater.from(this).inflate(R.layout.item_footer_bt, null);
		((TextView)vHeader.findViewById(R.id.ifb)).setText(R.string.verify_add);
		vHeader.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialogAddVerify();
			}
		});
		lv.addHeaderView(vHeader);
		_adapterVerify = new AdapterVerify(this, _listVerify);
		lv.setAdapter(_adapterVerify);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(ActVerify.this, ActVerifyDepartment.class);
				intent.putExtra(INTENT_EXTRA_TYPE, _type);
				// The header view takes position 0, so list entry i sits at position i+1;
				// subtracting one gives the index into _listVerify.
				intent.putExtra(ActVerifyDepartment.INTENT_EXTRA_POSI, position-1);
				startActivity(intent);
			}
		});
	}
	
	private void showDialogAddVerify(){
		// The dialog is built once and reused, so the name field keeps its text unless a
		// successful add cleared it.
		if(_dialogVerify==null){
			View v=LayoutInflater.from(this).inflate(R.layout.verify_dialog, null);
			final EditText etName=(EditText)v.findViewById(R.id.vd_et_name);
			final RadioButton rbInner=(RadioButton)v.findViewById(R.id.vd_rb_inner);
			final RadioButton rbDepartment=(RadioButton)v.findViewById(R.id.vd_rb_department);
			
			_dialogVerify = new AlertDialog.Builder(this).setTitle(R.string.verify_add).setView(v).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.confirm, null).create();
			// The dialog is shown before getButton is called because the buttons do not exist
			// until then. Replacing the positive listener keeps the dialog open when input is
			// invalid; the default listener would close it.
			_dialogVerify.show();
			_dialogVerify.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final String name=etName.getText().toString().trim();
					if(name.length()==0){
						toast(R.string.t_name_null);
						return;
					}
					// -1 means no radio button is checked; 0 and 1 are sent as the request's
					// "type".
					int type=-1;
					if(rbInner.isChecked()){
						type=0;
					}else if(rbDepartment.isChecked()){
						type=1;
					}
					if(type<0){
						toast(R.string.verify_t_type_not_choice);
					}else{
						rqAddVerify(etName, name,type);
					}
				}
			});
		}else{
			_dialogVerify.show();
		}
	}

	private void rqAddVerify(final EditText etName, final String name, final int type) {
		NetBbg.postBbgUi(new NetBbg.PostBbg() {
			@Override
			public void response(JSONObject jo) {
				if(NetBbg.isSuc(jo)){
					long id=BbgJSONUtil.getLong(jo, "data", 0L);
					// Linking example: with entries [a, b] and new entry c, b gets c's id as
					// idNext, so the chain stays a→b→c.
					_listVerify.add(new BeanVerify(id, name, type));
					_adapterVerify.notifyDataSetChanged();
					if(_listVerify.size()>1){
						_listVerify.get(_listVerify.size()-2).setIdNext(id);
					}
					etName.setText("");
					setResult(RESULT_OK);
				}
				// The dialog closes whether or not the request succeeded.
				_dialogVerify.dismiss();
			}
			@Override
			public String urlPath() {
				return "verify/addVerify";
			}
			@Override
			public Map<String, Object> request() {
				Map<String, Object> map= new HashMap<String, Object>();
				map.put("fkType", _type);
				map.put("fk", ShopBean.getIns().getId());
				map.put("name", name);
				map.put("type", type);
				// idPre is read before the response appends the new entry, so it is the current
				// last entry's id; it is left out when the list is empty.
				if(_listVerify.size()>0){
					map.put("idPre", _listVerify.get(_listVerify.size()-1).getId());
				}
				return map;
			}
		});
	}
}
