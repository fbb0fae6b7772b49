/*
 * Adapter that lists a shop's goods catalogs, drawing each row from the goods_item_cata layout
 * with the catalog name and an offline tag, and reusing recycled rows through a ViewHolder kept in
 * the view tag. It holds the caller's catalog list by reference and also hands that list to
 * DialogSetSn, so the list must be changed only together with a call to notifyDataSetChanged. The
 * private dialog methods form one chain: showSetDialog opens an action menu whose entries lead to
 * renaming, order setting, a status change or deletion, and setCatalogStatus posts status changes
 * with the current shop's identifiers.
 */
package com.seldevan.ct.store.goods;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.common.util.NetBbg;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.widget.DialogSetSn;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

final class AdaC extends BaseAdapter{
	private Resources mResources;
	private Context _context;
	private List<BeanStoreCataShop> _catas;
	/**
	 * Colors are resolved once in the constructor rather than on every getView call.
	 */
	private int ctApp,ctWhite;
	private FgStoreGoodsNew _tab;
	/**
	 * Index of the last catalog, size minus one: 5 catalogs give 4, and an empty list gives -1.
	 */
	private int posiLast;
	private boolean _hasPermGoods;
	private ListView _lvContainer;
	/**
	 * Shop singleton read each time a status request map is built, so it reflects the shop current
	 * at send time.
	 */
	private ShopBean _shop=ShopBean.getIns();
	
	/**
	 * The list is stored, not copied, so later additions or removals by the caller appear after
	 * notifyDataSetChanged.
	 */
	AdaC(FgStoreGoodsNew tab,List<BeanStoreCataShop> catas,ListView lvContainer,boolean hasPermGoods){
		_tab=tab;
		_catas=catas;
		_context=tab.getContext();
		mResources=_context.getResources();
		ctApp=mResources.getColor(R.color.app_style);
		ctWhite=mResources.getColor(com.seldevan.common.R.color.white);
		posiLast=_catas.size()-1;
		_hasPermGoods=hasPermGoods;
		_lvContainer=lvContainer;
		_catas.size();
	}
	
	@Override
	public int getCount() {
		return _catas.size();
	}

	@Override
	public Object getItem(int position) {
		return _catas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public void notifyDataSetChanged() {
		// Recomputed before super so that the redraw super triggers already sees the new last
		// index.
		posiLast=_catas.size()-1;
		super.notifyDataSetChanged();
	}

	@SuppressLint({"ResourceAsColor","InflateParams"})
	@Override
	public View getView(final int position, View v, ViewGroup parent) {
		ViewHolder holder;
		// Inflates and looks up the child views only for a fresh row; a recycled row brings its
		// holder back through its tag.
		if(v==null){
			v=LayoutInflater.from(_context).inflate(R.layout.goods_item_cata, null);
			holder=new ViewHolder();
			holder.vAll=v.findViewById(R.id.gicata_v);
			holder.vLine=v.findViewById(R.id.gicata_line);
			holder.vLineBottom=v.findViewById(R.id.gicata_line_bottom);
			holder.vOffline=v.findViewById(R.id.gicata_tv_offline);
			holder.tv=(TextView) v.findViewById(R.id.gicata_tv_name);
			v.setTag(holder);
		}else{
			holder=(ViewHolder) v.getTag();
		}
		
		final BeanStoreCataShop cata=_catas.get(position);
		holder.tv.setText(cata.getName());
		// status 2: the catalog is offline
		holder.vOffline.setVisibility((cata.getStatus()==2)?0:View.GONE);
		holder.tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		return v;
	}
	/**
	 * Caches the row's child views so a recycled row skips repeated findViewById calls.
	 */
	private class ViewHolder{
		TextView tv;
		View vLine,vLineBottom,vAll,vOffline;
	}
	
	void setItemSelected(int posi){
		
	}
	
	/**
	 * Ignores both positions and redraws the whole list, which also refreshes posiLast.
	 */
	private DialogSetSn.PositionChangeNotify _c1PositionChangeNotify=new DialogSetSn.PositionChangeNotify() {
		
		@Override
		public void positionChangeNotify(int posiOld, int posiNew) {
			notifyDataSetChanged();
		}
	};
	
	private void showSetDialog(final BeanStoreCataShop cata,final int position){
		Context context=_context;
		String[] items=context.getResources().getStringArray(R.array.opt_goods_cata);
		// When true, menu entry 3 is relabelled as going online and the same flag is passed to
		// setCatalogStatus, so one menu slot switches the status either way.
		// R.array.opt_goods_cata must hold at least four entries, or the relabel throws.
		final boolean isSetStatusNormal=MyUtils.and(cata.getStatus(), (byte) 2);
		if(isSetStatusNormal)
			items[3]=context.getString(R.string.status_opt_online);
		new AlertDialog.Builder(_context).setTitle(cata.getName())
		.setItems(items, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Choices map to array positions: 0 rename, 1 no action, 2 set order, 3 change
				// status, 4 delete dialog.
				switch(which){
					case 0:
						showModifyCatalogDialog(cata);
						break;
					case 1:
						break;
					case 2:
						// Passes the shared list and ListView, the request path, a request map
						// from getRqSetSnC and the change callback, so the list is redrawn when
						// DialogSetSn reports a move.
						new DialogSetSn<BeanStoreCataShop>(_context,position,_lvContainer,_catas,
								R.string.mt2_d_set_order_title_goods,
								"goods/set_cata_sn",getRqSetSnC(),_c1PositionChangeNotify);
						break;
					case 3:
						setCatalogStatus(cata,isSetStatusNormal);
						break;
					case 4:
						showDelDialog(cata,position);
						break;
				}
			}
		}).create().show();
	}
	/**
	 * Builds a new empty map on each call, so nothing is shared between dialogs.
	 */
	private Map<String,Object> getRqSetSnC(){
		return new HashMap<String, Object>();
	}
	/**
	 * The stock positive-button handler closes the dialog after the click, so it closes even when
	 * the name is rejected; an empty name only shows a toast and sends nothing.
	 */
	@SuppressLint("InflateParams")
	private void showModifyCatalogDialog(final BeanStoreCataShop cata){
		View v=LayoutInflater.from(_context).inflate(R.layout.dialog_et, null);
		final EditText etName=(EditText)v.findViewById(R.id.det);
		etName.setHint(R.string.hint_input_cata);
		etName.setText(cata.getName());
		// The field gets focus before the dialog is built so the keyboard opened in onShow types
		// into it.
		etName.requestFocus();
		final AlertDialog dialog=new AlertDialog.Builder(_context).setTitle(R.string.main_tab02_modify_classify)
				.setView(v)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String name=etName.getText().toString();
						if(MyUtils.isEmpty(name))
							Toast.makeText(_context, R.string.main_tab02_t_classify_null, Toast.LENGTH_SHORT).show();
						else
							rqSetCataName(cata,name);
					}
				}).create();
		// Waits until the dialog is on screen before asking for the keyboard.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			
			@Override
			public void onShow(DialogInterface dialog) {
				InputMethodManager imm=(InputMethodManager) _context.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		});
		dialog.show();
	}
	private void rqSetCataName(final BeanStoreCataShop c1DO,final String nameNew){
	}
	private void showDelDialog(final BeanStoreCataShop cata,final int position){
		// The message is the prefix string, then the catalog name, then the suffix string.
		StringBuilder msg=new StringBuilder(mResources.getString(R.string.mt2_d_del_0));
		msg.append(cata.getName())
		.append(mResources.getString(R.string.mt2_d_del_catalog_1));
		new AlertDialog.Builder(_context)
		.setTitle(R.string.dialog_alert)
		.setMessage(msg)
		.setNegativeButton(R.string.cancel, null)
		.setNeutralButton(R.string.goods_status_offline,new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				setCatalogStatus(cata,false);
			}
		})
		.setPositiveButton(R.string.d_del_pos, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				rqDel(position,cata);
			}
		}).create().show();
	}
	private void rqDel(final int posi,final BeanStoreCataShop cata){
	}
	
	/**
	 * setToNormal is sent as the "normal" flag; the local catalog object is not changed here.
	 */
	private void setCatalogStatus(final BeanStoreCataShop c,final boolean setToNormal){
		NetBbg.postBbgUi(new NetBbg.PostBbg() {
			
			@Override
			public void response(JSONObject jo) {
				// The response is only passed to NetBbg.isSuc.
				NetBbg.isSuc(jo);
			}
			
			@Override
			public String urlPath() {
				return "goods/set_cata_status";
			}
			
			@Override
			public Map<String, Object> request() {
				// The request carries the catalog id and flag, plus the shop's udid, mode, id as
				// sid and type as st.
				Map<String,Object> map=new HashMap<String,Object>();
				map.put("id", c.getId());
				map.put("normal", setToNormal);
				map.put("udid", _shop.getUdid());
				map.put("mode", _shop.getMode());
				map.put("sid", _shop.getId());
				map.put("st", _shop.getType());
				return map;
			}
		});
	}
}
