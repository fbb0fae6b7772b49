/*
 * Lets the user pick the goods template that decides which modules and defaults the goods editor
 * uses, and records that choice in the save request. init builds the template list for the shop
 * type, matches it against the goods type and may open the picker at once. The picker dialog keeps
 * its pending choice in AdapterTempl; on confirm, switchGoodsTempl copies it into _posiCur, tells
 * the activity, and may post it as the shop's default template. Bit 1 of the shop's alert tag
 * records whether the picker should stay closed when new goods are created.
 */
package com.seldevan.mer.goods.self;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.seldevan.common.util.NetBbg;
import com.seldevan.common.widget.WdCourse;
import com.seldevan.cons.ShopType;
import com.seldevan.mer.goods.BeanGoods;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

final class LogicTempl extends LogicBase<BeanGoods> {
	/**
	 * _posiCur indexes templs and is the choice that is sent; _idTemplDef mirrors the shop's
	 * default template id so the dialog can pre-check "set as default".
	 */
	private int _posiCur, _idTemplDef;
	private ShopBean _shop;
	
	LogicTempl(ActGoods act, BeanGoods goods, boolean isSet) {
		super(act, null, goods, isSet);
	}
	
	private TemplBase[] templs;
	private AdapterTempl _adapterGoodsTempl;
	private LayoutInflater _inf;
	private TextView tvTempl;
	
	@Override
	protected void init(ActGoodsBase act, BeanGoods goods, boolean isSet) {
		tvTempl = (TextView) act.findViewById(R.id.ga_tv_templ);
		act.findViewById(R.id.ga_v_templ).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialogTemplate();
			}
		});
		_shop = ShopBean.getIns();
		// Read once here and refreshed only after a successful default-template post, so the
		// dialog's default checkbox follows this copy rather than the server.
		_idTemplDef = _shop.getGoodsTemplDef();
		switch(_shop.getType()) {
		case ShopType.TYPE_BGYPSL:
			templs = new TemplBase[]{
					new TemplBgypsl(),
			};
			break;
		default:
			templs = new TemplBase[]{
					new Templ0(),
					new Templ1(),
					new Templ2(),
					new Templ3(), new Templ5(),
					new Templ8(), new Templ10(),
					new Templ9(),
			};
			break;
		}
		
		int idTempl = goods.getType();
		for(int i = 0, len = templs.length; i < len; i++) {
			TemplBase templ = templs[i];
			// The first template whose id equals the goods type wins; when none matches, _posiCur
			// stays at its initial 0, which agrees with the templs[0] fallback below.
			if(templ.getTemplateId() != idTempl) continue;
			_posiCur = i;
			_templ = templ;
			// The picker opens on its own only for new goods (isSet false) and only while bit 1 of
			// the alert tag is clear; the dialog's "don't alert" checkbox sets that bit.
			if(!isSet && (_shop.getTagAlertLoc() & 1) == 0) 
				showDialogTemplate();
			break;
		}
		if(_templ == null) 
			_templ = templs[0];
	}
	TemplBase getTempl() {
		return _templ;
	}
	
	@Override
	boolean onActivityResult(int requestCode, Intent data) {
		return false;
	}
	@Override
	public boolean packRq(Map<String, Object> rqMap, BeanGoods goodsOrig, boolean isSet) {
		// The type comes from the array position, so it always matches the row the user last
		// confirmed.
		rqMap.put("type", templs[_posiCur].getTemplateId());
		return false;
	}
	@Override
	void rqSuc(BeanGoods goods, JSONObject jo) {
		goods.setType(_templ.getTemplateId());
	}
	@Override
	void notifyTemplChanged(TemplBase templ) {
		// Shows the name of _templ, not of the argument.
		tvTempl.setText(_templ.getTemplateName());
	}
	@Override
	void reset() {
	}
	
	private AlertDialog _dialogTempl = null;
	@SuppressLint("InflateParams") private void showDialogTemplate() {
		// The dialog and its adapter are built once; the first build seeds _posiChecked from
		// _posiCur through the adapter's field initializer.
		if(_dialogTempl == null) {
			_inf = LayoutInflater.from(_act);
			 _adapterGoodsTempl = new AdapterTempl();
			View v = _inf.inflate(R.layout.goods_d_templ, null);
			final CheckBox cbNotAlert = (CheckBox) v.findViewById(R.id.gdt_cb_no_alert);
			ListView lv = (ListView)v.findViewById(R.id.gdt_lv);
			lv.setAdapter(_adapterGoodsTempl);
			cbNotAlert.setChecked(MyUtils.and(_shop.getTagAlertLoc(), 1));
			_dialogTempl = new AlertDialog.Builder(_act)
			.setTitle(R.string.goods_tv_template)
			.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The alert bit is written whenever the dialog is confirmed, even when the
					// template itself is unchanged.
					if(cbNotAlert.isChecked()) 
						_shop.addTagAlertLoc(1);
					else 
						_shop.subTagAlertLoc(1);
					switchGoodsTempl();
				}
			}).setNegativeButton(R.string.cancel, null)
			.setView(v).create();
			_dialogTempl.show();
		} else {
			// A cancelled choice stays in the adapter, so each later opening resets the pending
			// row to the confirmed one. The redraw also clears _isSetAsDef.
			_adapterGoodsTempl._posiChecked = _posiCur;
			_adapterGoodsTempl.notifyDataSetChanged();
			_dialogTempl.show();
		}
	}
	private void switchGoodsTempl() {
		// Confirming the current template does nothing, even if "set as default" was ticked.
		if(_posiCur == _adapterGoodsTempl._posiChecked) return;
		_posiCur = _adapterGoodsTempl._posiChecked;
		final TemplBase templ = templs[_posiCur];
		_act.notifyTemplChanged(templ);
		// The default is posted only when the box was ticked and the chosen id differs from the
		// shop's stored default. For example, with stored default 3, choosing template 5 with the
		// box ticked posts 5, while choosing 3 posts nothing.
		if(templ.getTemplateId() != _shop.getGoodsTemplDef() && _adapterGoodsTempl._isSetAsDef) 
			setDefGoodsTempl(templ);
	}
	private void setDefGoodsTempl(final TemplBase templ) {
		NetBbg.postBbgUi(new NetBbg.PostBbg() {
			@Override
			public void response(JSONObject jo) {
				// Local state changes only after the server reports success. A failed post leaves
				// both _idTemplDef and the shop's default as they were.
				if(NetBbg.isSuc(jo)) {
					_idTemplDef = templ.getTemplateId();
					_shop.setGoodsTemplDef(_idTemplDef);
				}
			}
			@Override
			public String urlPath() {
				return "shop/setGoodsTemplDef";
			}
			@Override
			public Map<String, Object> request() {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("id", _shop.getId());
				map.put("goodsTemplDef", templ.getTemplateId());
				return map;
			}
		});
	}
	/**
	 * Lists templs as radio rows. Only the row at _posiChecked shows the default checkbox, so one
	 * template at a time can be marked as the new default.
	 */
	private final class AdapterTempl extends BaseAdapter {
		private boolean _isSetAsDef;
		private int _posiChecked = _posiCur;
		@Override
		public int getCount() {
			return templs.length;
		}
		@Override
		public TemplBase getItem(int position) {
			return templs[position];
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public void notifyDataSetChanged() {
			// Every redraw, including a radio click, drops the pending "set as default" choice.
			// Because setChecked fires the change listener when the state flips, the getView calls
			// that follow may set it again from _idTemplDef.
			_isSetAsDef = false;
			super.notifyDataSetChanged();
		}
		@SuppressLint("InflateParams") @Override
		public View getView(final int position, View v, ViewGroup parent) {
			TemplBase templ = getItem(position);
			ViewHolder holder;
			if(v == null) {
				holder = new ViewHolder();
				v = _inf.inflate(R.layout.goods_item_templ, null);
				holder.rb = (RadioButton) v.findViewById(R.id.uim_rb);
				holder.tvDescr = (TextView) v.findViewById(R.id.uim_tv);
				holder.cbDef = (CheckBox) v.findViewById(R.id.uim_cb_def);
				holder.wc = (WdCourse) v.findViewById(R.id.uim_course);
				
				holder.rb.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The tag holds the row position written in getView, so recycled views
						// report the row they show now rather than the one they were created for.
						_posiChecked = (Integer) v.getTag();
						notifyDataSetChanged();
					}
				});
				holder.cbDef.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						_isSetAsDef = isChecked;
					}
				});
				v.setTag(holder);
			} else 
				holder = (ViewHolder) v.getTag();
			holder.rb.setText(templ.getTemplateName());
			holder.rb.setTag(position);
			if(_posiChecked == position) {
				holder.rb.setChecked(true);
				holder.cbDef.setVisibility(View.VISIBLE);
				holder.cbDef.setChecked(_idTemplDef == templ.getTemplateId());
			} else {
				holder.rb.setChecked(false);
				holder.cbDef.setVisibility(View.GONE);
			}
			if(templ.getCourse() > 0) {
				holder.wc.setVisibility(View.VISIBLE);
				holder.wc.setTag(templ.getCourse());
			} else 
				holder.wc.setVisibility(View.GONE);
			if(templ.getTemplateDescr() > 0) {
				// The description value is passed to setText(int), so it is a string resource id;
				// 0 or less hides the text.
				holder.tvDescr.setText(templ.getTemplateDescr());
				holder.tvDescr.setVisibility(View.VISIBLE);
			} else 
				holder.tvDescr.setVisibility(View.GONE);
			return v;
		}
		private class ViewHolder {
			RadioButton rb;
			TextView tvDescr;
			CheckBox cbDef;
			WdCourse wc;
		}
	}
}
