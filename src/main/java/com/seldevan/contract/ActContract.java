/*
 * Shows a shop's purchase contracts and, for users holding permission 256, lets them add a
 * contract and record consumption against one. init adds the add button as a list header, wires
 * item taps and calls loadList, which fetches contracts through LogicContract and either creates
 * the AdapterContract or swaps its list. The add dialog keeps its in-progress values (supplier,
 * category, begin/end/bid dates) in activity fields rather than in the dialog. That lets the date
 * pickers, the three-year radio button, the supplier picker and onActivityResult all write to the
 * same state that submitAdd later checks. Each successful add or log reloads the list.
 */
package com.seldevan.contract;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.common.activity.BaseActLv;
import com.seldevan.common.util.CallbackBbg;
import com.seldevan.cons.GoodsCataUtil;
import com.seldevan.supply.WdSupplyCtg;
import com.seldevan.supply.buy.ActSuppliers;
import com.seldevan.supply.buy.BeanSupplier;
import com.seldevan.supply.buy.LogicSupply;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.widget.WdOffenUse;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**采购合同：新增合同（供货商、备注、总额、有效期等），记录采购消耗。*/
public final class ActContract extends BaseActLv{
	/**
	 * Request code for the ActSuppliers screen opened from the supplier picker; onActivityResult
	 * matches on it to take the newly added supplier.
	 */
	private static final int RQ_ADD_SUPPLIER=1001;
	
	private final LogicContract _logic=new LogicContract();
	private List<BeanContractBuy>_list;
	private AdapterContract _adapter;
	
	//add
	private BeanSupplier _pickedSupplier;
	/**
	 * Set when the supplier picker is shown and cleared on its dismissal, so a second successful
	 * supplier request cannot open another picker on top of an open one.
	 */
	private boolean _pickingSupplier;
	/**
	 * Views of the add dialog now open; they are reassigned on every showDialogAdd so the picker
	 * callbacks and onActivityResult update the current dialog.
	 */
	private EditText _etSupplier,_etCtg,_etEnd;
	private RadioButton _rbEnd3y;
	/**
	 * Category value shown through GoodsCataUtil.format; reset to 0 for each add dialog and then
	 * overwritten by the picked supplier's category or by the category dialog.
	 */
	private int _ctg;
	/**
	 * Millisecond timestamps. Picked dates are local midnight, but the defaults keep the current
	 * time of day until the user picks a date.
	 */
	private long _beginMs,_endMs,_bidTimeMs,_logDayMs;
	private boolean _hasBidTime;						//用户是否选择了投标时间
	
	@Override
	protected void init(){
		wtb.setText(R.string.contract_buy_title);
		wtb.setTextRight(R.string.function, new View.OnClickListener(){
			@Override
			public void onClick(View v){
				showDialogFunction();
			}});
		
		// Permission 256 is checked here only to decide whether the header exists; item taps check
		// it again on every tap.
		final boolean canManage=ShopBean.getIns().hasPerm(256);
		if(canManage){
			final TextView tvAdd=new TextView(this);
			tvAdd.setText(R.string.contract_buy_add);
			tvAdd.setTextColor(0xffffffff);
			tvAdd.setGravity(Gravity.CENTER);
			tvAdd.setBackgroundResource(com.seldevan.common.R.drawable.bt_blue);
			// Converts 12dp to pixels for the current screen; at density 2.0 this gives 24px
			// padding on each side.
			final int pad=(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f, getResources().getDisplayMetrics());
			tvAdd.setPadding(pad, pad, pad, pad);
			tvAdd.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			tvAdd.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					showDialogAdd();
				}});
			
			lv.addHeaderView(tvAdd);
		}
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?>parent,View view,int position,long id){
				// A header shifts adapter positions by one, so with the add button present,
				// position 0 gives index -1 (the button itself) and is ignored.
				final int index=position-lv.getHeaderViewsCount();
				if(index<0||_adapter==null||index>=_adapter.getCount())return;
				
				if(ShopBean.getIns().hasPerm(256)){
					showDialogLog(_adapter.getItem(index));
				}else{
					Toast.makeText(ActContract.this, R.string.t_no_perm, Toast.LENGTH_SHORT).show();
				}
			}});
		
		loadList();
	}
	
	private void showDialogFunction(){
		final CharSequence[]items={getString(R.string.set_as_offen_use)};
		new AlertDialog.Builder(this)
			.setItems(items, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog,int which){
					// The list holds a single entry, so 0 is the only choice that acts.
					if(which==0){
						WdOffenUse.addOpt(ActContract.this,(byte)4);
					}
				}})
			.create().show();
	}
	
	private void loadList(){
		_logic.getList(this, new CallbackBbg(){
			@Override
			public void suc(Object rs){
				// Unchecked cast that relies on LogicContract delivering a List of
				// BeanContractBuy; the adapter is built on the first result and only gets a new
				// list afterwards.
				_list=(List<BeanContractBuy>)rs;
				if(_adapter==null){
					_adapter=new AdapterContract(ActContract.this, _list);
					lv.setAdapter(_adapter);
				}else{
					_adapter.setList(_list);
				}
			}});
	}
	
	@SuppressLint("InflateParams")
	private void showDialogAdd(){
		final View vAdd=LayoutInflater.from(this).inflate(R.layout.contract_dialog_add, null);
		_etSupplier=(EditText)vAdd.findViewById(R.id.contract_dialog_add_et_supplier);
		final EditText etMark=(EditText)vAdd.findViewById(R.id.contract_dialog_add_et_mark);
		final EditText etTotal=(EditText)vAdd.findViewById(R.id.contract_dialog_add_et_total);
		final EditText etBidTime=(EditText)vAdd.findViewById(R.id.contract_dialog_add_et_bid_time);
		final EditText etBidMark=(EditText)vAdd.findViewById(R.id.contract_dialog_add_et_bid_mark);
		_etCtg=(EditText)vAdd.findViewById(R.id.contract_dialog_add_et_ctg);
		final EditText etBegin=(EditText)vAdd.findViewById(R.id.contract_dialog_add_et_begin);
		_etEnd=(EditText)vAdd.findViewById(R.id.contract_dialog_add_et_end);
		_rbEnd3y=(RadioButton)vAdd.findViewById(R.id.contract_dialog_add_rb_end_3y);
		
		// Clears values left from a previously opened add dialog so they are not submitted again.
		_pickedSupplier=null;
		_ctg=0;
		_hasBidTime=false;
		_bidTimeMs=0;
		refreshCtgText();
		
		// Default range starts now and ends at the same instant one year later.
		Calendar cld=Calendar.getInstance();
		_beginMs=cld.getTimeInMillis();
		etBegin.setText(MyUtils.getFormatDateNoTime(_beginMs));
		cld.add(Calendar.YEAR, 1);
		_endMs=cld.getTimeInMillis();
		_etEnd.setText(MyUtils.getFormatDateNoTime(_endMs));
		// Starts unchecked so the end date follows the begin date only after the user selects the
		// three-year option.
		_rbEnd3y.setChecked(false);
		
		_etSupplier.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				showDialogPickSupplier();
			}});
		
		etBidTime.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				pickBidTime(etBidTime);
			}});
		
		_etCtg.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				showCtgDialog();
			}});
		
		etBegin.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				pickDate(etBegin, true);
			}});
		
		_etEnd.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				pickDate(_etEnd, false);
			}});
		
		// Only checking acts; unchecking leaves the current end date unchanged.
		_rbEnd3y.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked){
				if(isChecked){
					applyEndYears3();
				}
			}});
		
		new AlertDialog.Builder(this)
			.setTitle(R.string.contract_buy_title)
			.setView(vAdd)
			.setNegativeButton(R.string.cancel, null)
			.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog,int which){
					// AlertDialog closes on its buttons before validation runs, so a rejected
					// entry shows a toast after the dialog and its typed text are gone.
					submitAdd(etMark.getText().toString().trim(),
							etTotal.getText().toString().trim(),
							etBidMark.getText().toString().trim());
				}}).create().show();
	}
	
	private void pickBidTime(final EditText et){
		final Calendar cld=Calendar.getInstance();
		// Reopening the picker starts at the bid date already chosen, otherwise at today.
		if(_hasBidTime)cld.setTimeInMillis(_bidTimeMs);
		final DatePickerDialog d=new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener(){
			@Override
			public void onDateSet(DatePicker view,int year,int monthOfYear,int dayOfMonth){
				Calendar c=Calendar.getInstance();
				// Calendar.set with these fields leaves milliseconds untouched, so the next line
				// clears them to get exact local midnight.
				c.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
				c.set(Calendar.MILLISECOND, 0);
				_bidTimeMs=c.getTimeInMillis();
				_hasBidTime=true;
				et.setText(MyUtils.getFormatDateNoTime(_bidTimeMs));
			}},
			cld.get(Calendar.YEAR),
			cld.get(Calendar.MONTH),
			cld.get(Calendar.DAY_OF_MONTH));
		d.show();
	}
	
	/**@param isBegin 是否选择开始日期，否则为结束日期*/
	private void pickDate(final EditText et,final boolean isBegin){
		final Calendar cld=Calendar.getInstance();
		// The picker opens on whichever of the stored begin or end date is being edited.
		cld.setTimeInMillis(isBegin?_beginMs:_endMs);
		final DatePickerDialog d=new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener(){
			@Override
			public void onDateSet(DatePicker view,int year,int monthOfYear,int dayOfMonth){
				Calendar c=Calendar.getInstance();
				c.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
				c.set(Calendar.MILLISECOND, 0);
				final long ms=c.getTimeInMillis();
				if(isBegin){
					_beginMs=ms;
					et.setText(MyUtils.getFormatDateNoTime(_beginMs));
					// While the three-year option is checked, moving the begin date also moves the
					// end date.
					if(_rbEnd3y!=null&&_rbEnd3y.isChecked()){
						applyEndYears3();
					}
				}else{
					_endMs=ms;
					et.setText(MyUtils.getFormatDateNoTime(_endMs));
					// A manually chosen end date cancels the three-year option; the unchecked
					// state fires the listener but it does nothing then.
					if(_rbEnd3y!=null)_rbEnd3y.setChecked(false);
				}
			}},
			cld.get(Calendar.YEAR),
			cld.get(Calendar.MONTH),
			cld.get(Calendar.DAY_OF_MONTH));
		d.show();
	}
	
	/**
	 * Sets the end to the begin plus three calendar years, keeping month, day and time of day, and
	 * mirrors it into the end field when the add dialog is open.
	 */
	private void applyEndYears3(){
		Calendar c=Calendar.getInstance();
		c.setTimeInMillis(_beginMs);
		c.add(Calendar.YEAR, 3);
		_endMs=c.getTimeInMillis();
		if(_etEnd!=null)_etEnd.setText(MyUtils.getFormatDateNoTime(_endMs));
	}
	
	private void showCtgDialog(){
		// The category widget starts from the current value; the choice is copied back only when
		// the user confirms.
		final WdSupplyCtg wdCtg=new WdSupplyCtg(this, null);
		wdCtg.setCtg(_ctg);
		final ScrollView scroll=new ScrollView(this);
		scroll.addView(wdCtg,new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		final AlertDialog dialog=new AlertDialog.Builder(this)
			.setTitle(R.string.contract_buy_ctg)
			.setView(scroll)
			.setNegativeButton(R.string.cancel, null)
			.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog,int which){
					_ctg=wdCtg.getCtg();
					refreshCtgText();
				}}).create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener(){
			@Override
			public void onShow(DialogInterface d){
				//限制高度不超过屏幕的60%
				scroll.post(new Runnable(){
					@Override
					public void run(){
						final int maxH=(int)(getResources().getDisplayMetrics().heightPixels*.6f);
						final View child=scroll.getChildAt(0);
						// Falls back to the scroll view's own height if the widget is not its
						// child.
						final int h=child!=null?child.getHeight():scroll.getHeight();
						if(h>maxH){
							final ViewGroup.LayoutParams lp=scroll.getLayoutParams();
							lp.height=maxH;
							scroll.setLayoutParams(lp);
						}
					}});
			}});
		dialog.show();
	}
	
	private void refreshCtgText(){
		if(_etCtg!=null){
			_etCtg.setText(GoodsCataUtil.format(this, _ctg));
		}
	}
	
	private void showDialogPickSupplier(){
		// The supplier list is requested on every tap of the field; the picker appears only from
		// the success callback.
		LogicSupply.getIns().rqGetSuppliers(this, new CallbackBbg(){
			@Override
			public void suc(Object rs){
				if(_pickingSupplier)return;
				_pickingSupplier=true;
				
				final List<BeanSupplier>suppliers=(List<BeanSupplier>)rs;
				final int len=suppliers==null?0:suppliers.size();
				// One extra slot at the end holds the add-supplier entry; with 3 suppliers items
				// has 4 entries and choosing index 3 opens ActSuppliers.
				final CharSequence[]items=new CharSequence[len+1];
				for(int i=0;i<len;++i){
					items[i]=suppliers.get(i).getName();
				}
				items[len]=getString(R.string.contract_buy_add_supplier);
				
				final AlertDialog dialog=new AlertDialog.Builder(ActContract.this)
					.setTitle(R.string.contract_buy_pick_supplier)
					.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog,int which){
							if(which<len){
								setPickedSupplier(suppliers.get(which));
							}else{
								final Intent intent=new Intent(ActContract.this, ActSuppliers.class);
								intent.putExtra(ActSuppliers.INTENT_NAME_SOURCE, ActSuppliers.SOURCE_BUY_GOODS);
								startActivityForResult(intent, RQ_ADD_SUPPLIER);
							}
							dialog.dismiss();
						}})
					.setOnDismissListener(new DialogInterface.OnDismissListener(){
						@Override
						public void onDismiss(DialogInterface dialog){
							_pickingSupplier=false;
						}})
					.create();
				dialog.show();
			}});
	}
	
	private void setPickedSupplier(final BeanSupplier supplier){
		_pickedSupplier=supplier;
		// A null supplier still clears the picked supplier but leaves the field text and category
		// as they were.
		if(_etSupplier!=null&&supplier!=null){
			_etSupplier.setText(supplier.getName());
			// Picking a supplier replaces any category chosen earlier with the supplier's own; the
			// user may change it afterwards.
			_ctg=supplier.getCata();
			refreshCtgText();
		}
	}
	
	private void submitAdd(final String mark,final String totalStr,final String bidMark){
		// Checks run in this order and stop at the first failure, showing one toast each.
		if(_pickedSupplier==null){
			Toast.makeText(this, R.string.contract_buy_t_supplier, Toast.LENGTH_SHORT).show();
			return;
		}
		if(mark==null||mark.length()==0){
			Toast.makeText(this, R.string.contract_buy_t_mark, Toast.LENGTH_SHORT).show();
			return;
		}
		final Integer total=MyUtils.getIntMoney(totalStr);
		// The total must parse and be positive; an unparseable or zero total is rejected.
		if(total==null||total<=0){
			Toast.makeText(this, R.string.contract_buy_t_total, Toast.LENGTH_SHORT).show();
			return;
		}
		// The end must be strictly after the begin; equal timestamps are rejected.
		if(_endMs<=_beginMs){
			Toast.makeText(this, R.string.contract_buy_t_range, Toast.LENGTH_SHORT).show();
			return;
		}
		
		// The bid time is sent as null when the user never picked one.
		final Long bidTime=_hasBidTime?Long.valueOf(_bidTimeMs):null;
		final Map<String,Object>map=LogicContract.buildAddMap(_pickedSupplier.getId(), mark, total,
				_beginMs, _endMs, bidTime, bidMark, _ctg);
		_logic.add(this, map, new CallbackBbg(){
			@Override
			public void suc(Object rs){
				loadList();
			}});
	}
	
	@SuppressLint("InflateParams")
	private void showDialogLog(final BeanContractBuy contract){
		final View vLog=LayoutInflater.from(this).inflate(R.layout.contract_dialog_log, null);
		final EditText etNum=(EditText)vLog.findViewById(R.id.contract_dialog_log_et_num);
		final EditText etDay=(EditText)vLog.findViewById(R.id.contract_dialog_log_et_day);
		final EditText etRemark=(EditText)vLog.findViewById(R.id.contract_dialog_log_et_remark);
		
		// The log date defaults to the current moment, not midnight, until the user picks a day.
		_logDayMs=System.currentTimeMillis();
		etDay.setText(MyUtils.getFormatDateNoTime(_logDayMs));
		etDay.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				final Calendar cld=Calendar.getInstance();
				cld.setTimeInMillis(_logDayMs);
				final DatePickerDialog d=new DatePickerDialog(ActContract.this, new DatePickerDialog.OnDateSetListener(){
					@Override
					public void onDateSet(DatePicker view,int year,int monthOfYear,int dayOfMonth){
						Calendar c=Calendar.getInstance();
						c.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
						c.set(Calendar.MILLISECOND, 0);
						_logDayMs=c.getTimeInMillis();
						etDay.setText(MyUtils.getFormatDateNoTime(_logDayMs));
					}},
					cld.get(Calendar.YEAR),
					cld.get(Calendar.MONTH),
					cld.get(Calendar.DAY_OF_MONTH));
				d.show();
			}});
		
		new AlertDialog.Builder(this)
			.setTitle(contract.getBname())
			.setView(vLog)
			.setNegativeButton(R.string.cancel, null)
			.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog,int which){
					submitLog(contract, etNum.getText().toString().trim(), etRemark.getText().toString().trim());
				}}).create().show();
	}
	
	private void submitLog(final BeanContractBuy contract,final String numStr,final String remark){
		// The consumed amount goes through the same money parser as the contract total and must be
		// positive.
		final Integer num=MyUtils.getIntMoney(numStr);
		if(num==null||num<=0){
			Toast.makeText(this, R.string.contract_buy_t_log_num, Toast.LENGTH_SHORT).show();
			return;
		}
		
		// _logDayMs is shared, so it holds the date of the log dialog opened most recently.
		final Map<String,Object>map=LogicContract.buildLogMap(contract.getId(), num, _logDayMs, remark);
		_logic.addLog(this, map, new CallbackBbg(){
			@Override
			public void suc(Object rs){
				loadList();
			}});
	}
	
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful result is handled. The last supplier in the cached list is taken as the new
		// one; if there is none, the picker opens again.
		if(requestCode==RQ_ADD_SUPPLIER&&resultCode==RESULT_OK){
			final List<BeanSupplier>suppliers=LogicSupply.getIns().getSuppliers();
			if(suppliers==null||suppliers.isEmpty()){
				showDialogPickSupplier();
			}else{
				setPickedSupplier(suppliers.get(suppliers.size()-1));
			}
		}
	}
}
