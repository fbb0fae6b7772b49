/*
 * Holds the goods type chosen by template for a new supply goods item and tells listeners when it
 * changes. The constructor wires the template row to open the picker and finds the label.
 * showDialogTempl builds the template list for the shop type on its first call and shows it as a
 * list dialog. Picking an entry stores the type, updates the label and notifies every watcher;
 * showDetail sets a type directly and also notifies. A watcher hears only changes made after
 * addWatcher.
 */
package com.seldevan.ws.basic.goods;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import com.seldevan.common.util.CallbackBbg;
import com.seldevan.common.widget.WdCourse;
import com.seldevan.cons.ShopType;
import com.vellerix.mer.R;
import com.vellerix.mer.app.ShopBean;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * process template
 */
final class ModuleGoodsTypeSupplyNew{
	private Activity _act;
	private Templ[] templs;
	/**
	 * Stays 0 until showDetail or a dialog choice sets it.
	 */
	private byte _type;
	/**
	 * A set, so adding the same watcher twice has no effect and call order is not defined.
	 */
	private Set<TypeChangedWatcher> _watchers = new HashSet<TypeChangedWatcher>();
	private TextView tvType;
	
	/**
	 * The activity's layout must already hold ga_v_templ and ga_tv_templ, since both are looked up
	 * here.
	 */
	public ModuleGoodsTypeSupplyNew(final Activity act){
		_act = act;
		_act.findViewById(R.id.ga_v_templ).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(final View v){
				showDialogTempl(null);
			}
		});
		tvType = (TextView)_act.findViewById(R.id.ga_tv_templ);
	}
	
	/**
	 * Watchers are told before the label changes; the label comes from the type's string resource.
	 */
	void showDetail(final byte type){
		this._type = type;
		 notifyTypeChanged(type);
		 final int resType = GoodsTypeSupply.getTypeResid(type);
		 tvType.setText(resType);
	}

	void showDialogTempl(final CallbackBbg callback){
		// The list is built once, from the shop type at that moment: factories and central kitchen
		// chains get two templates, every other shop type six.
		if(templs == null)
			switch(ShopBean.getIns().getType()){
				case ShopType.TYPE_FACTORY:
				case ShopType.TYPE_CENTRAL_KITCHEN_CHAIN:
					templs = new Templ[]{
						new Templ(GoodsTypeSupply.TYPE_FOOD_FACTORY, R.string.food_factory, R.string.food_factory_descr, 0),
						new Templ(GoodsTypeSupply.TYPE_UNFOOD, R.string.tableware, 0, 0),
					};
					break;
				default:
					templs = new Templ[]{
						new Templ(GoodsTypeSupply.TYPE_FOOD_FACTORY, R.string.food_factory, R.string.food_factory_descr, 0), 
						new Templ(GoodsTypeSupply.TYPE_FARM, R.string.food_farm, R.string.food_farm_descr, 0), 
						new Templ(GoodsTypeSupply.TYPE_SIMPLE_MAKE, R.string.food_simple_processing, R.string.food_simple_processing_descr, 0),
						new Templ(GoodsTypeSupply.TYPE_FRESH_MEAT, R.string.fresh_meat, R.string.fresh_meat_descr, 0),
						new Templ(GoodsTypeSupply.TYPE_IMM_MAKE, R.string.fresh_food, R.string.fresh_food_descr, 0),
						new Templ(GoodsTypeSupply.TYPE_UNFOOD, R.string.tableware, 0, 0), };
					break;
			}
		final AlertDialog.Builder dg = new AlertDialog.Builder(_act);
		// With a callback the dialog follows a successful add: the negative button closes the
		// activity, and a pick calls the callback before applying the type.
		if(callback != null){
			dg.setTitle(R.string.dt_add_goods_suc);
			dg.setNegativeButton(R.string.dbt_add_goods_uncontinue, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(final DialogInterface dialog, final int which){
					_act.finish();
				}
			});
		}else
			dg.setTitle(R.string.goods_tv_template);
		dg.setAdapter(new AdapterTempl(), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(final DialogInterface dialog, final int which){
				if(callback != null)
					callback.suc(null);
				// which equals the index into templs, because the adapter's positions follow the
				// array.
				final Templ templ = templs[which];
				_type = templ.type;
				tvType.setText(templ.templateName);
				notifyTypeChanged(_type);
			}
		}).create().show();
	}

	byte getType(){return this._type;}

	void addWatcher(final TypeChangedWatcher watcher){_watchers.add(watcher);}

	private void notifyTypeChanged(final byte type){
		for(final Iterator<TypeChangedWatcher> itr = _watchers.iterator(); itr.hasNext();)
			itr.next().onChanged(type);
	}

	private final class AdapterTempl extends BaseAdapter{
		private LayoutInflater _inf = LayoutInflater.from(_act);

		@Override
		public int getCount(){return templs.length;}

		@Override
		public Templ getItem(final int position){return templs[position];}

		@Override
		public long getItemId(final int position){return position;}

		@SuppressLint("InflateParams")
		@Override
		public View getView(final int position, View v, final ViewGroup parent){
			final Templ bt = getItem(position);
			ViewHolder holder;
			if(v == null){
				holder = new ViewHolder();
				v = _inf.inflate(R.layout.goods_item_templ, null);
				holder.rb = (RadioButton)v.findViewById(R.id.uim_rb);
				// The radio button neither takes clicks nor focus, so taps reach the dialog's item
				// listener.
				holder.rb.setClickable(false);
				holder.rb.setFocusable(false);
				holder.rb.setCompoundDrawables(null, null, null, null);
				holder.tvDescr = (TextView)v.findViewById(R.id.uim_tv);
				holder.cbDef = (CheckBox)v.findViewById(R.id.uim_cb_def);
				holder.cbDef.setVisibility(View.GONE);
				holder.cbDef.setClickable(false);
				holder.wc = (WdCourse)v.findViewById(R.id.uim_course);
				v.setTag(holder);
			}else
				holder = (ViewHolder)v.getTag();
			holder.rb.setText(bt.getTemplateName());
			// Every template here has course 0, so the course widget is hidden; a positive course
			// would be stored as its tag.
			if(bt.getCourse() > 0){
				holder.wc.setVisibility(View.VISIBLE);
				holder.wc.setTag(bt.getCourse());
			}else
				holder.wc.setVisibility(View.GONE);
			// A description id of 0, as for tableware, hides the description line.
			if(bt.getTemplateDescr() > 0){
				holder.tvDescr.setText(bt.getTemplateDescr());
				holder.tvDescr.setVisibility(View.VISIBLE);
			}else
				holder.tvDescr.setVisibility(View.GONE);
			return v;
		}

		private class ViewHolder{
			RadioButton rb;
			WdCourse wc;
			TextView tvDescr;
			CheckBox cbDef;
		}
	}

	/**
	 * Pairs a goods type with its name and description string ids and a course value.
	 */
	private class Templ{
		byte type;
		int templateDescr;
		int templateName;
		int course;
		Templ(final byte type, final int templateName, final int templateDescr, final int course){
			this.type = type;
			this.templateDescr = templateDescr;
			this.templateName = templateName;
			this.course = course;
		}
		final int getTemplateName(){return this.templateName;}
		final int getTemplateDescr(){return this.templateDescr;}
		final int getCourse(){return this.course;}
	}
	
	interface TypeChangedWatcher{
		public void onChanged(final byte type);
	}
	
}
