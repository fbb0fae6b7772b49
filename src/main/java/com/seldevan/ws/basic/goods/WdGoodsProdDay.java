/*
 * Shows and edits the list of production-date and shelf-life entries for one goods item, behind a
 * checkbox. bindGoods must run before the checkbox is first checked, because the listener reads
 * _goodsDO and the dialog reads _owner. Checking the box builds the list from the bound goods and
 * wires the add and long-press actions to showDialogProdDay. That dialog checks the input, then
 * either edits the local list or, once showDetail has marked the goods as existing, posts the
 * change to the server and updates the list in the callback. For a new goods item, packRqMap puts
 * the entries into the add request, and addGoodsSuc then assigns the returned ids and adds the
 * stock to the first store.
 */
package com.seldevan.ws.basic.goods;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.CallbackBbg;
import com.seldevan.common.util.NetBbg;
import com.seldevan.store.BeanStore;
import com.seldevan.store.LogicStore;
import com.seldevan.supply.basic.GoodsProdDayDO;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WdGoodsProdDay extends LinearLayout{
	/**
	 * Supplies the unit label shown in the dialog; a null unit makes showDialogProdDay return
	 * without opening anything.
	 */
	public interface IGoodsProdDayOwner{
		String getGoodsName();
		void setGoodsName(String name);
		String getUnit();
	}
	private ActSupplyBasicGoods _activity;
	private LayoutInflater _inf;
	private final CheckBox cbKeep;
	private IGoodsProdDayOwner _owner;
	private SupplyGoodsDO _goodsDO;
	/**
	 * Becomes true once showDetail runs with a goods bound; it switches the dialog from editing
	 * the local list to posting each change to the server.
	 */
	private boolean _isSet;
	/**
	 * Stays null until the checkbox is first checked; it is then a new list holding the goods'
	 * entries, so local additions do not reach the goods until addGoodsSuc hands the list over.
	 */
	private List<GoodsProdDayDO> _prodDayList;
	private AdapterProdDay _adapterProdDay;
	/**
	 * Filled asynchronously by rqGetStores; while it is null or empty, packRqMapProdDay and
	 * addToStore add nothing.
	 */
	private List<BeanStore> _stores;
	public WdGoodsProdDay(Context context, AttributeSet attrs){
		super(context, attrs);
		// The cast means this widget can only be inflated inside ActSupplyBasicGoods, whose getSt
		// and getShop are used later.
		_activity = (ActSupplyBasicGoods)context;
		_inf = LayoutInflater.from(context);
		final View v = _inf.inflate(R.layout.wd_goods_prod_day, this, true);
		cbKeep = (CheckBox)v.findViewById(R.id.wgpd_cb_keep);
		
		final View tvAddKeep = v.findViewById(R.id.wgpd_tv_add_keep);
		final ListView lvKeep = (ListView)v.findViewById(R.id.wgpd_lv_keep);
		
		// 监听：保质期
		cbKeep.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
						// 1.设置：列表数据
						if(_prodDayList == null){
							_prodDayList = new ArrayList<GoodsProdDayDO>();
							if(_goodsDO.getProdDayList() != null){
								_prodDayList.addAll(_goodsDO.getProdDayList());
							}else{
								// The dialog only touches the list and adapter when confirmed, and
								// by then the adapter below has been set.
								showDialogProdDay(null);
							}
							
							_adapterProdDay = new AdapterProdDay(_inf, _prodDayList, null);
							lvKeep.setAdapter(_adapterProdDay);
							
							// 1.1 长按编辑（仅第一项）
							lvKeep.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
								@Override
								public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
									if(position == 0){
										showDialogProdDay(_prodDayList.get(position));
									}
									// Returning true consumes the long press on every row, so rows
									// after the first do nothing.
									return true;
								}
							});
							
							//2. 添加：生产保质
							tvAddKeep.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									showDialogProdDay(null);
								}
							});
						}
						tvAddKeep.setVisibility(View.VISIBLE);
						lvKeep.setVisibility(View.VISIBLE);
				}else{
					tvAddKeep.setVisibility(View.GONE);
					lvKeep.setVisibility(View.GONE);
				}
			}
		});
	}
	public void bindGoods(IGoodsProdDayOwner owner, SupplyGoodsDO goodsDO, ModuleGoodsTypeSupplyNew mgts){
		_owner = owner;
		_goodsDO = goodsDO;
		
		mgts.addWatcher(new ModuleGoodsTypeSupplyNew.TypeChangedWatcher() {
			@Override
			public void onChanged(byte typeNew) {
				switch(typeNew){
				// Types 4 and 8 hide the checkbox. packRqMap also checks the checkbox's
				// visibility, so hiding it stops the list from being sent.
				case GoodsTypeSupply.TYPE_FRESH_MEAT:
				case GoodsTypeSupply.TYPE_IMM_MAKE:
					cbKeep.setVisibility(View.GONE);
					break;
				default:
					cbKeep.setVisibility(View.VISIBLE);
					break;
				}
			}
		});
	}
	public void showDetail(){
		if(_goodsDO != null){
			// This flag is set even when the goods has no entries yet.
			_isSet = true;
			if(_goodsDO.getProdDayList() != null){
				// setChecked fires the checkbox listener, which builds the list from these entries
				// and shows it.
				cbKeep.setChecked(true);
			}
		}
	}
	/**
	 * 添加/修改：生产日期、保质期
	 */
	private void showDialogProdDay(final GoodsProdDayDO prodDayDO){

		final String unit = _owner.getUnit();
		if(unit == null){
			return;
		}
		// 0.拉取：门店
		if(MyUtils.and(ShopBean.getIns().getTag(), 268435456)){
			LogicStore.getIns().rqGetStores(new CallbackBbg(){
				@Override
				public void suc(Object rs) {
					_stores = (List<BeanStore>)rs;
				}
			});
		}
		// 1.显示对话框
		final View v = _inf.inflate(R.layout.ws_basic_dg_prod_day, null);
		((TextView)v.findViewById(R.id.wbdpd_tv_unit)).setText(_owner.getUnit());
		final EditText etDay = (EditText)v.findViewById(R.id.wbdpd_et_prod_day);
		final EditText etKeep = (EditText)v.findViewById(R.id.wbdpd_et_prod_keep);
		final EditText etNum = (EditText)v.findViewById(R.id.wbdpd_et_num);
		final RadioButton rbYear = (RadioButton)v.findViewById(R.id.wbdpd_rb_year);
		final RadioButton rbMonth = (RadioButton)v.findViewById(R.id.wbdpd_rb_month);
		final RadioButton rbDay = (RadioButton)v.findViewById(R.id.wbdpd_rb_day);
		
		// Holds the chosen production date: an edit starts from the entry's date, an add starts
		// from now until a date is picked.
		final Calendar cld = Calendar.getInstance();
		final int titleId;
		if(prodDayDO != null){
			etDay.setText(MyUtils.getDayFull(prodDayDO.getProdDay()));
			// 保质期
			etKeep.setText(Integer.toString(prodDayDO.getKeepLen()));
			etNum.setText(Short.toString(prodDayDO.getNum()));
			
			checkTimeUnit(prodDayDO.getKeepUnit(), rbYear, rbMonth, rbDay);
			
			titleId = R.string.prod_day_set;
			MyUtils.setCalendar(cld, prodDayDO.getProdDay());
		}else{	// 添加生产日期
			titleId = R.string.prod_day_add;
			// For an add, keep length and unit are prefilled from the goods' first entry, not from
			// _prodDayList.
			List<GoodsProdDayDO> goodsProdDays = _goodsDO.getProdDayList();
			if(goodsProdDays != null && goodsProdDays.size() > 0 ){
				// 显示保质时间与单位
				GoodsProdDayDO prodDayDOLast = goodsProdDays.get(0);
				etKeep.setText(Short.toString(prodDayDOLast.getKeepLen()));
				checkTimeUnit(prodDayDOLast.getKeepUnit(), rbYear, rbMonth, rbDay);
			}
		}
		// 监听：日期
		etDay.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				new DatePickerDialog(_activity, 
					new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
							cld.set(year, month, dayOfMonth);
							etDay.setText(MyUtils.getDayText(year, month, dayOfMonth));
						}
					}, cld.get(Calendar.YEAR), cld.get(Calendar.MONTH), cld.get(Calendar.DAY_OF_MONTH)
				).show();
			}
		});
		// 更新：生产日期
		final AlertDialog dg = new AlertDialog.Builder(_activity)
		.setTitle(titleId)
		.setView(v)
		.setPositiveButton(R.string.confirm, null)
		.setNegativeButton(R.string.cancel, null)
		.create();
		dg.show();

		// The listener is attached after show() instead of through the builder, so an early return
		// keeps the dialog open on bad input.
		dg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new OnClickListener() {
			public void onClick(View ignore) {
				final String sDay = etDay.getText().toString();
				if(sDay.length() == 0){
					MyUtils.showToastNull(_activity, R.string.prod_day);
					return;
				}
				
				// Production dates in the future are rejected.
				if(cld.getTimeInMillis() > System.currentTimeMillis()){
					toast(R.string.prod_day_t_day_large_than_now);
					return;
				}

				// 保质期
				final String sKeep = etKeep.getText().toString().trim();
				if(sKeep.length() == 0){
					MyUtils.showToastNull(_activity, R.string.prod_keep);
					return;}
				final String sStock = etNum.getText().toString().trim();
				final int day = MyUtils.getDay(cld);
				final short keep = Short.parseShort(sKeep);
				final short stock;
				try{
					// An empty count means 0; text that is not a number or is out of short range
					// keeps the dialog open with focus on the count field.
					stock = sStock.length() > 0 ? Short.parseShort(sStock) : 0;
				}catch(NumberFormatException e){
					etNum.requestFocus();
					return;
				}
				// 过期时间
				final Calendar cldExpired = Calendar.getInstance();
				cldExpired.setTimeInMillis(cld.getTimeInMillis());
				
				// Unit codes are 1 for years, 2 for months and 5 for days, the same codes
				// checkTimeUnit reads back.
				final byte keepUnit;
				if(rbYear.isChecked()){
					keepUnit = 1;
					cldExpired.set(Calendar.YEAR, cld.get(Calendar.YEAR) + keep);
				}else if(rbMonth.isChecked()){
					keepUnit = 2;
					// Example: production in November (MONTH 10) with keep 5 gives 15, so the year
					// goes up by 15/12 = 1 and MONTH becomes 15%12 = 3, which is April.
					int month = cld.get(Calendar.MONTH) + keep;
					cldExpired.set(Calendar.YEAR, cld.get(Calendar.YEAR) + month / 12);
					cldExpired.set(Calendar.MONTH, month % 12);
				}else if(rbDay.isChecked()){
					keepUnit = 5;
					// The long literal makes the product a long; 30 days adds 2592000000 ms, which
					// would overflow an int.
					cldExpired.setTimeInMillis(cld.getTimeInMillis() + keep * 86400000L);
				}else{
					toast(R.string.prod_day_t_check_unit_time); return;}
				// An entry whose shelf life has already ended is rejected.
				if(cldExpired.getTimeInMillis() < System.currentTimeMillis()){
					toast(R.string.prod_day_t_expired);
					return;
				}
				// Entries are matched by production day only: another entry with the same day
				// blocks the save, while an edit may keep its own day.
				GoodsProdDayDO exist = getExist(day);
				if(exist != null && exist != prodDayDO){
					toast(R.string.prod_day_t_exist);
					return;
				}
				
				// Existing goods are updated on the server first, and the local list changes only
				// in the response handler.
				if(_isSet){
					// 货品已存在：提交到服务器
					final Map<String, Object> rqMap = new HashMap<String, Object>();
					// 1. 货品属性：生产保质
					rqMap.put("prodDay", day);
					rqMap.put("keepLen", keep);
					rqMap.put("keepUnit", keepUnit);
					rqMap.put("num", stock);
					// 2. 货品
					rqMap.put("gid", _goodsDO.getId());
					rqMap.put("st", _activity.getSt());
					
					if(prodDayDO == null){
						rqAddProdDay(dg, rqMap, day, keep, keepUnit, stock); 
					}else{
						rqSetProdDay(dg, prodDayDO, rqMap, day, keep, keepUnit, stock);
					}
				}else{
					// New goods only change the local list, which packRqMap sends when the goods
					// is added.
					if(prodDayDO == null){
						GoodsProdDayDO prodDayNew = new GoodsProdDayDO(day, keep,keepUnit, stock);
						_prodDayList.add(prodDayNew);
						
					}else{
						// 1. 编辑
						prodDayDO.set(day, keep, keepUnit, stock);
					}
					// 3. 通知
					_adapterProdDay.notifyDataSetChanged();
					dg.dismiss();
				}
			}
			// Returns the first entry with this day, or null when the list has not been built.
			GoodsProdDayDO getExist(int day){
				if(_prodDayList != null){
					final int len = _prodDayList.size();
					for(int i = 0; i < len; i++){
						if(_prodDayList.get(i).getProdDay() == day){
							return _prodDayList.get(i);
						}
					}
				}
				return null;
			}
		});
	}
	/**
	 * Codes other than 1, 2 and 5 leave the radio buttons unchanged, so the confirm step asks for
	 * a unit.
	 */
	private void checkTimeUnit(byte unitType, final RadioButton rbYear, 
			final RadioButton rbMonth, final RadioButton rbDay){
		switch(unitType){
		case 1: rbYear.setChecked(true); break;
		case 2: rbMonth.setChecked(true); break;
		case 5: rbDay.setChecked(true); break;
		}
	}
	private void rqAddProdDay(final AlertDialog dg, final Map<String, Object> rqMap, 
			final int day, final short keep, final byte keepUnit, final short stock){
		final SupplyGoodsDO goodsDO = _goodsDO;
		// 货品 tag
		final byte tagNew = (byte)(goodsDO.getTag() | 1);
		if(tagNew != goodsDO.getTag()){
			rqMap.put("tag", tagNew);
		}
		// A new entry sends its full count to the first store.
		packRqMapProdDay(rqMap, stock);
		final Handler handler = new Handler(){
			public void handleMessage(Message msg) {
				if(NetBbg.isCode200(msg)){
					JSONObject jo = (JSONObject)msg.obj;
					if(NetBbg.isSuc(jo)){
						jo = BbgJSONUtil.getJSONObject(jo, "data");
						final GoodsProdDayDO prodDayDO = new GoodsProdDayDO(day, keep, keepUnit, stock);
						prodDayDO.setId(BbgJSONUtil.getLong(jo, "id", 0l));
						// 1.1 生产日期
						if(goodsDO.getProdDayList() == null){
							final List<GoodsProdDayDO> prodDayList = new ArrayList<GoodsProdDayDO>();
							goodsDO.setProdDayList(_activity.getShop(), prodDayList);
						}
						// The new entry goes to index 0 in both the goods' list and the widget's
						// list.
						goodsDO.getProdDayList().add( 0, prodDayDO);
						
						// 1.2 列表
						_prodDayList.add(0, prodDayDO);
						
						// 2.通知
						_adapterProdDay.notifyDataSetChanged();
						
						dg.dismiss();
						MyUtils.showDialogSetOneItemSuc(_activity);
						
						// 3. 加入仓库
						addToStore(jo, stock);
					}else{
						Toast.makeText(_activity, BbgJSONUtil.getString(jo, "msg"), Toast.LENGTH_SHORT).show();
					}
				}
			}
		};
		NetBbg.postBbgUi("supply/addProdDay", rqMap, false, handler);
	}
	private void rqSetProdDay(final AlertDialog dg, final GoodsProdDayDO prodDayDO, final Map<String, Object> rqMap, 
			final int day, final short keep, final byte keepUnit, final short stock){
		rqMap.put("id", prodDayDO.getId());
		// Only the change in count goes to the store; for example 10 to 14 sends 4, 10 to 7 sends
		// -3, and an unchanged count sends no store fields.
		final int numChanged = stock - prodDayDO.getNum();
		if(numChanged != 0){
			packRqMapProdDay(rqMap, (short)numChanged);
		}
		final Handler handler = new Handler(){
			public void handleMessage(Message msg) {
				if(NetBbg.isCode200(msg)){
					JSONObject jo = (JSONObject)msg.obj;
					if(NetBbg.isSuc(jo)){
						if(numChanged != 0){
							addToStore(BbgJSONUtil.getJSONObject(jo, "data"), numChanged); 
						}
						// The entry is changed in place only after the server confirms it, so a
						// failed request leaves the list unchanged.
						prodDayDO.set(day, keep, keepUnit, stock);
						_adapterProdDay.notifyDataSetChanged();
						dg.dismiss();
						MyUtils.showDialogSetOneItemSuc(_activity);
					}else{
						Toast.makeText(_activity, BbgJSONUtil.getString(jo, "msg"), Toast.LENGTH_SHORT).show();
					}
				}
			}
		};
		NetBbg.postBbgUi("supply/setProdDay", rqMap, false, handler);
	}
	/**
	 * 选择属性及检查
	 */
	public boolean checkForAddGoods(){
		// 检查：生产日期
		if(isKeepOn() && (_prodDayList == null || _prodDayList.size() <= 0)){
			MyUtils.showToastNull(_activity, R.string.prod_keep);
			return false;
		}
		return true;
	}
	public void packRqMap(final Map<String, Object> rqMap){
		// Nothing is sent when this widget is hidden, the checkbox is hidden or unchecked, or
		// there are no entries.
		if(getVisibility() != VISIBLE || !isKeepOn() || _prodDayList == null || _prodDayList.size() <= 0){
			return;
		}
		final List<GoodsProdDayDO> prodDayList = _prodDayList;
		final int len = prodDayList.size();
		final List<Map<String, Object>> listMapProdDay = new ArrayList<Map<String,Object>>(len);
		rqMap.put("prodDays", listMapProdDay);
		for(int i = 0; i < len; i++){
			final Map<String, Object> map = new HashMap<String, Object>();
			listMapProdDay.add(map);
			final GoodsProdDayDO prodDayAdd = prodDayList.get(i);
			map.put("prodDay", prodDayAdd.getProdDay());
			map.put("keepLen", prodDayAdd.getKeepLen());
			map.put("keepUnit", prodDayAdd.getKeepUnit());
			map.put("num", prodDayAdd.getNum());
			map.put("sgid", _goodsDO.getSgid());
			// When stores are loaded, each entry map also carries its own single-store quantity.
			packRqMapProdDay(map, prodDayAdd.getNum());
		}
	}
	private void packRqMapProdDay(Map<String, Object> map, short num){
		if(_stores != null && _stores.size() > 0){
			// Only the first loaded store is used, paired by position with one quantity.
			map.put("stores", new long[]{_stores.get(0).getId()});
			map.put("nums", new short[]{num});
			map.put("sgid", _goodsDO.getSgid());
		}
	}
	/**
	 * 添加货品：成功回调
	 */
	public void addGoodsSuc(SupplyGoodsDO goods, JSONObject jo){
		// Nothing is done when the list was never built, or when the checkbox is hidden or
		// unchecked.
		if(_prodDayList == null || !isKeepOn()){
			return;
		}
		final int len = _prodDayList.size();
		if(len > 0){
			int num = 0;
			GoodsProdDayDO prodDayDO;
			// Ids are assigned by position, so the i-th id goes to the i-th entry; a missing or
			// non-numeric value only prints the error and leaves that entry's id as it was.
			final JSONArray ja = BbgJSONUtil.getJSONArray(jo, "prodDays" );
			for(int i = 0; i < len; i++){
				prodDayDO = _prodDayList.get(i);
				try {
					prodDayDO.setId(ja.getLong(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// All counts are summed into one stock increase, for example 3 + 5 gives 8.
				num += prodDayDO.getNum();
			}
			// The goods now holds the widget's own list object.
			goods.setProdDayList(_activity.getShop(), _prodDayList);
			// 加入仓库
			addToStore(jo, num);
		}
	} 
	private void addToStore(JSONObject rsJo, int numAdd){
		if(_stores == null || _stores.size() <= 0){
			return;
		}
		// When the goods has no sgid, it is taken from the response, with 0 as the fallback.
		if(_goodsDO.getSgid() == null){
			final long sgid = BbgJSONUtil.getLong(rsJo, "sgid", 0l);
			_goodsDO.setSgid(sgid);
		}

		_stores.get(0).addGoods(_goodsDO, numAdd);
	}
	// 添加下一个货品
	public void resetForAddMore(){
		// Unchecking fires the listener, which hides the views; clearing the list makes the next
		// check rebuild it, and since the goods' entries are cleared too, the add dialog opens at
		// once.
		cbKeep.setChecked(false);
		_goodsDO.setProdDayList(null, null);
		_prodDayList = null;
	}
	private boolean isKeepOn(){
		// Hiding the checkbox for certain goods types turns the feature off even if it is still
		// checked.
		return cbKeep.isChecked() && cbKeep.getVisibility() == VISIBLE;
	}
	private void toast(int resId){
		// Duration 0 is Toast.LENGTH_SHORT.
		Toast.makeText(_activity, resId, 0).show();
	}
}
