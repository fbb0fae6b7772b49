package com.seldevan.ct.store.goods1;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.Log;
import android.widget.ListView;
import android.widget.Toast;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.CallbackBbg;
import com.seldevan.common.util.MainDOBase;
import com.seldevan.common.util.NetBbg;
import com.seldevan.common.widget.DialogProgressBbg;
import com.seldevan.ct.store.supplier.BeanSeller;
import com.seldevan.ct.store.supplier.LogicPurchase;
import com.seldevan.mer.goods.db.DBGoodsService;
import com.vellerix.mer.R;
import com.vellerix.mer.app.DBAccount;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.widget.DialogSetSn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton holding the shop's category tree and watcher sets. A null catas means nothing is
 * loaded yet; an empty list means loaded with no categories.
 */
public final class LogicGoods implements ICata{
	private static LogicGoods ins;
	private List<BeanCata> catas;
	private AdaC _adaC;
	private ShopBean _shop=ShopBean.getIns();
	private DBGoodsService _dbGoodsService;
	private int posiCataChecked;
	private Set<GoodsWatcher> _setGoodsWatcher=new HashSet<GoodsWatcher>();
	private Set<GoodsCataWatcher> _setGoodsCataWatcher=new HashSet<GoodsCataWatcher>();
	private LogicGoods() {
		// On logout only the cached tree is dropped, so the next initData reloads it from the
		// server; watchers and the selected position are kept.
		_shop.addLoginOutWatcher(new MainDOBase.LoginOutWatcher() {
			
			@Override
			public void loginOut() {
				LogicGoods.this.catas=null;
			}
		});
	}
	
	public interface CallbackGetAll{
		public void suc(List<BeanCata> cataList);
	}
	/**
	 * When the tree is already cached the callback runs at once with no request, so callback must
	 * be non-null on that path.
	 */
	public void initData(Context mContext,CallbackGetAll callback){
		if(catas==null){
			_dbGoodsService=DBGoodsService.getIns(mContext);
			rqGetAllGoodsShop(mContext,callback);
		}else{
			callback.suc(catas);
		}
	}
	
	/**
	 * On failure catas keeps its old value and the callback is never called. The progress dialog
	 * is dismissed on both paths.
	 */
	public void rqGetAllGoodsShop(final Context mContext,final CallbackGetAll callback){
		final DialogProgressBbg dialogProgress=new DialogProgressBbg(mContext, R.string.loading);
		NetBbg.getBbgUi(new NetBbg.GetBbg() {
			@Override
			public void response(JSONObject jo) {
				if(NetBbg.isSuc(jo)){
					JSONObject jsonObject=BbgJSONUtil.getJSONObject(jo, "data");
					LogicPurchase logicPurchase=LogicPurchase.getIns();
					// Sellers are stored before categories are built, because each BeanCata is
					// constructed with this sellers list.
					logicPurchase.setSellers(BbgJSONUtil.getJSONArray(jsonObject, "supplier"));
					List<BeanSeller> sellers=logicPurchase.getSellers();
					JSONArray jaCata=BbgJSONUtil.getJSONArray(jsonObject, "cata");
					final List<BeanCata> catas;
					if(jaCata!=null){
						int len=jaCata.length();
						catas=new ArrayList<BeanCata>(len);
						for (int i = 0; i < len; i++) {
							catas.add(new BeanCata(BbgJSONUtil.getJSONObjectAt(jaCata, i),sellers));
						}
					}else{
						// Use an empty list rather than null when "cata" is missing, so unInit
						// turns false and initData does not request again.
						catas=new ArrayList<BeanCata>();
					}
					// Assigned before notifying, so watchers that call getCatas see the new tree.
					LogicGoods.this.catas=catas;
					DBAccount.getIns().setTimeRefreshGoods();//更新刷新时间
					notifyRefreshAllGoods();
					if(callback!=null){
						callback.suc(catas);
					}
				}else{
					showDialogGetInfoError(mContext);
				}
				dialogProgress.dismiss();
			}
			
			@Override
			public StringBuilder urlPathAndData() {
				return new StringBuilder("store/getShop")
				.append("?id=").append(_shop.getId());
			}
		});
	}
	private void showDialogGetInfoError(final Context mContext) {
		new AlertDialog.Builder(mContext)
		.setTitle(R.string.dialog_alert)
		.setMessage(R.string.goods_dm_get_info_error)
		.setNegativeButton(R.string.lg_dbt_bbg, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				MyUtils.call(mContext, "12300000000");
			}
		}).setPositiveButton(R.string.known, null).create().show();
	}
	
	/**
	 * Fill count shared with the helper methods below; it is reset at the start of each
	 * getAllGoodsForSearch call.
	 */
	private int iGoodsSearch;
	public BeanGoods[] getAllGoodsForSearch() {
		final BeanGoods[] goodss;
		iGoodsSearch=0;
		if(catas!=null){
			// Start with 1000 slots, grow by 1000 when full, then trim to the count. For example,
			// 2350 goods give a 3000-slot array copied down to 2350.
			BeanGoods[] rsGoodses=new BeanGoods[1000];
			rsGoodses=getAllGoodsForSearch(catas, rsGoodses);
			goodss=Arrays.copyOf(rsGoodses, iGoodsSearch);
		}else{
			goodss=new BeanGoods[0];
		}
		return goodss;
	}
	/**
	 * A category whose getCatas is non-null is treated as a parent; otherwise its normal goods are
	 * added, then its offline goods.
	 */
	private BeanGoods[] getAllGoodsForSearch(List<BeanCata> catas,BeanGoods[] rsGoodses) {
		int len=catas.size();
		BeanCata cata;
		for (int i = 0; i < len; i++) {
			cata=catas.get(i);
			if(cata.getCatas()!=null){
				rsGoodses=getAllGoodsForSearch(cata.getCatas(), rsGoodses);
			}else{
				rsGoodses=getAllGoodsForSearchByGoodsList(cata.getListNormal(),rsGoodses);
				rsGoodses=getAllGoodsForSearchByGoodsList(cata.getListOffline(), rsGoodses);
			}
		}
		return rsGoodses;
	}
	/**
	 * May return a larger array, so callers must keep the returned reference.
	 */
	private BeanGoods[] getAllGoodsForSearchByGoodsList(List<BeanGoods> list,BeanGoods[] rsGoodses) {
		int igoods=iGoodsSearch,lenGoods=rsGoodses.length;
		for (int i = 0,len=list.size(); i < len; i++) {
			if(igoods>=lenGoods){
				lenGoods+=1000;
				rsGoodses=Arrays.copyOf(rsGoodses, lenGoods);
			}
			rsGoodses[igoods++]=list.get(i);
		}
		iGoodsSearch=igoods;
		return rsGoodses;
	}
	
	@Override
	public List<BeanCata> getCatas() {
		return catas;
	}
	/**
	 * True until the first successful load and again after logout.
	 */
	public boolean unInit() {
		return catas==null;
	}
	@Override
	public AdaC getAdapter() {
		return _adaC;
	}
	@Override
	public void setAdaC(AdaC adaC) {
		this._adaC= adaC;
	}
	
	/***
	 * 查找名称包含name的商品，最多取10个
	 */
	@SuppressWarnings("unchecked")
	<T extends BeanGoodsBase> void searchGoods(List<T> rsList,CharSequence name,long gid) {
		// catas must be loaded. Appends to rsList without clearing it, and stops once rsList holds
		// more than 9 items, counting entries already there. Goods with id gid are skipped.
		// Matching is case-sensitive String.contains.
		findGoods(rsList,catas, name,gid);
	}
	
	/**
	 * Unlike getGoodsInCata, a leaf is detected here by a non-null normal list.
	 */
	private <T extends BeanGoodsBase> void findGoods(List<T> rsList,List<BeanCata> catas,CharSequence name,long gid) {
		int size=catas.size();
		List<BeanGoods> listGoods;
		for (int i = 0; i < size; i++) {
			listGoods=catas.get(i).getListNormal();
			if(listGoods!=null){//到了底层
				findGoodsInGoodsList(rsList,listGoods, name,gid);
				// Checked between the two lists so offline goods are not searched once the limit
				// is hit. The check after the if/else also stops sibling categories after a
				// recursive call.
				if(rsList.size()>9) return;
				findGoodsInGoodsList(rsList,catas.get(i).getListOffline(), name,gid);
			}else{
				findGoods(rsList,catas.get(i).getCatas(),name,gid);
			}
			if(rsList.size()>9) break;
		}
	}
	private <T extends BeanGoodsBase> void findGoodsInGoodsList(List<T> rsList,List<BeanGoods> listGoods,CharSequence name,long gid) {
		int size=listGoods.size();
		BeanGoods goods;
		for (int i = 0; i < size; i++) {
			goods=listGoods.get(i);
			if(goods.getName().contains(name)&&goods.getId()!=gid){
				// Unchecked cast: the caller's element type must accept BeanGoods.
				rsList.add((T)goods);
				if(rsList.size()>9) return;
			}
		}
	}
	/**
	 * Depth-first, normal list before offline list. Returns null when not found or not loaded.
	 */
	public BeanGoods getGoods(long gid){
		return getGoodsInCata(catas,gid);
	}
	
	private BeanGoods getGoodsInCata(List<BeanCata> listCata,long gid){
		if(listCata!=null){
			BeanGoods goods;
			for (BeanCata cata : listCata) {
				if(cata.isLast()){
					goods=getGoodsInGoodsList(cata.getListNormal(), gid);
					if(goods!=null) return goods;
					goods=getGoodsInGoodsList(cata.getListOffline(), gid);
				}else{
					goods=getGoodsInCata(cata.getCatas(), gid);
				}
				if(goods!=null) return goods;
			}
		}
		return null;
	}
	
	private BeanGoods getGoodsInGoodsList(List<BeanGoods> listGoods,long gid){
		BeanGoods goods;
		for (Iterator<BeanGoods> itr = listGoods.iterator(); itr.hasNext();) {
			goods = itr.next();
			if(goods.getId()==gid) return goods;
		}
		return null;
	}
	/**
	 * On-shelf goods are always sent. Off-shelf goods are sent only when status bit 2 is set;
	 * otherwise nothing happens and the callback is not called.
	 */
	void changeGoodsStatus(final Context mContext,final BeanGoods goods,final CallbackBbg callback) {
		if(goods.isInNormalList()){
			//是上架状态，点击下架
			rqSetStatus(mContext,goods,callback);
		}else{
			if(MyUtils.and(goods.getStatus(), 2)){//可以售卖  0010
				rqSetStatus(mContext,goods,callback);
			}
		}
	}
	private void rqSetStatus(final Context mContext,final BeanGoods goods,final CallbackBbg callback) {
		NetBbg.postBbgUi(new NetBbg.PostBbg() {
			@Override
			public void response(JSONObject jo) {
				if(NetBbg.isSuc(jo)){
					// The new status comes back in "data", defaulting to 0. setStatus reports
					// whether the goods must change lists.
					int statusNew=BbgJSONUtil.getInt(jo, "data", 0);
					final boolean needChangeList=goods.setStatus((byte)statusNew);
					if(needChangeList){//调整成功后，需要把list换到相应的list
						final BeanCata cata=goods.getCata();
						if(goods.isInNormalList()){//原为下架，变为上架
							moveGoodsToNewList(goods,cata.getListOffline(), cata.getListNormal());
							// If the user reorders, updateGoodsPosi and exeSetStatusSuc run again,
							// so the callback and watchers fire a second time.
							if(goods.getPosi()>0){
								//如果把商品从下架移入上架前面，提示{上架成功，是否调整在分类中的顺序}	
								showDialogSetGoodsSn(mContext, null, R.string.goods_dt_online_suc, goods, cata.getListNormal(), new DialogSetSn.PositionChangeNotify() {
									@Override
									public void positionChangeNotify(int from, int to) {
										updateGoodsPosi(cata.getListNormal());
										exeSetStatusSuc(goods,callback,needChangeList);
									}
								});
							}
						}else{//原为上架，变为下架
							moveGoodsToNewList(goods,cata.getListNormal(),cata.getListOffline());
						}
					}
					exeSetStatusSuc(goods,callback,needChangeList);
				}
			}
			
			@Override
			public String urlPath() {
				return "store/setGoodsStatus";
			}
			
			@Override
			public Map<String, Object> request() {
				Map<String, Object> map=new HashMap<String, Object>();
				map.put("id", goods.getId());
				map.put("mode", _shop.getMode());
				// The opposite of the current list, so the call toggles between on and off shelf.
				map.put("normal", !goods.isInNormalList());
				map.put("sid", _shop.getId());
				map.put("stype", _shop.getType());
				return map;
			}
		});
	}
	private void exeSetStatusSuc(BeanGoods goods, CallbackBbg callback,boolean needChangeList) {
		if(callback!=null){
			callback.suc(null);
		}
		notifySetGoodsStatus(goods,needChangeList);
	}
	/**
	 * lvGoods may be null, as in rqSetStatus. The goods' current posi is the starting position.
	 */
	void showDialogSetGoodsSn(final Context mContext,final ListView lvGoods,final int residTitle,final BeanGoods goods, List<BeanGoods> listGoods,DialogSetSn.PositionChangeNotify posiChangeNotify) {
		Map<String, Object> map=new HashMap<String, Object>();
		map.put("fk", goods.getCid());
		map.put("normal", goods.isInNormalList());
		map.put("mode", _shop.getMode());
		map.put("sid", _shop.getId());
		map.put("stype", _shop.getType());
		new DialogSetSn<BeanGoods>(mContext, goods.getPosi(), lvGoods, listGoods, residTitle
				, "store/setGoodsSn", map,posiChangeNotify);
	}
	
	/**
	 * Lists are ordered by sn descending. The goods goes before the first smaller sn, so equal sn
	 * values stay ahead of it, and it is appended when none is smaller. Example: sns [9,7,4] with
	 * sn 5 give posi 2, then [9,7,5,4].
	 */
	public void moveGoodsToNewList(BeanGoods goods,List<BeanGoods> listPre,List<BeanGoods> listNew) {
		// remove(int) removes by index, so posi must be the goods' current index in listPre.
		listPre.remove(goods.getPosi());
		//插入到新列表中第一个sn小于该商品sn的位置
		int posi=0,sn=goods.getSn();
		for (Iterator<BeanGoods> iterator = listNew.iterator(); iterator.hasNext();) {
			if(iterator.next().getSn()<sn) break;
			posi++;
		}
		goods.setPosi(posi);
		listNew.add(posi++, goods);
		updateGoodsPosi(listPre);
		updateGoodsPosi(listNew);
	}
	/**
	 * Keeps each posi equal to its index, which the remove(getPosi()) calls rely on.
	 */
	void updateGoodsPosi(List<BeanGoods> listGoods){
		for (int i = 0,size=listGoods.size(); i < size; i++) {
			listGoods.get(i).setPosi(i);
		}
	}
	
	void delGoods(final Context mContext,final BeanGoods goods) {
		
		Resources mResources=mContext.getResources();
		StringBuilder msg=new StringBuilder(mResources.getString(R.string.mt2_d_del_0))
		.append(goods.getName())
		.append(mResources.getString(R.string.mt2_d_del_goods_1));
		new AlertDialog.Builder(mContext)
		.setTitle(R.string.dialog_alert)
		.setMessage(msg)
		.setNegativeButton(R.string.cancel, null)
        .setNeutralButton(R.string.goods_status_offline, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The offline request is sent only when MyUtils.and(status, 2) is false. It is
				// sent with no callback.
				if(!MyUtils.and(goods.getStatus(), 2)){
					rqSetStatus(mContext, goods, null);
				}
			}
		})
		.setPositiveButton(R.string.d_del_pos, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	NetBbg.postBbgUi(new NetBbg.PostBbg() {
					@Override
					public Map<String, Object> request() {
						Map<String, Object> map=new HashMap<String, Object>();
						map.put("id", goods.getId());
						map.put("mode", _shop.getMode());
						map.put("sid", _shop.getId());
						map.put("type", goods.getType());
						map.put("stype", _shop.getType());
						return map;
					}
					
					@Override
					public void response(JSONObject jo) {
						if(NetBbg.isSuc(jo)){
							toast(mContext, R.string.t_del_goods_suc);
	            			List<BeanGoods> listGoods;
	            			if(goods.isInNormalList()){
	            				listGoods=goods.getCata().getListNormal();
	            			}else{
	            				listGoods=goods.getCata().getListOffline();
	            			}
	            			// Only entries after the removed index shift, so renumbering starts
	            			// there. Removing posi 2 of 5 turns indexes 3 and 4 into 2 and 3.
	            			listGoods.remove(goods.getPosi());
	            			for (int i = goods.getPosi(),size=listGoods.size(); i < size; i++) {
	    						listGoods.get(i).setPosi(i);
	    					}
	            			notifyDelGoods(goods);
	            		}
					}
					
					@Override
					public String urlPath() {
						return "store/delGoods";
					}
				});
            }
        })
		.create().show();
	}
	/**
	 * callback must be non-null. When the goods is already at index 0, the callback and watchers
	 * fire without a request.
	 */
	void setGoodsSnTop(final BeanGoods goods,final CallbackBbg callback) {
		if(goods.getPosi()==0){//已经在顶部
			callback.suc(null);
			notifySetGoodsSn(goods);
			return;
		}
		NetBbg.postBbgUi(new NetBbg.PostBbg() {
			@Override
			public void response(JSONObject jo) {
				if(NetBbg.isSuc(jo)){
					List<BeanGoods> listGoods= goods.getListGoods();
					// The goods takes the old top item's sn, and items before its old position
					// take their successor's sn, before it moves to index 0.
					int snNew=listGoods.get(0).getSn();
					for (int i = 0,len=goods.getPosi(); i < len; i++) {
						listGoods.get(i).setSn(listGoods.get(i+1).getSn());
					}
					goods.setSn(snNew);
					listGoods.remove(goods.getPosi());
					listGoods.add(0, goods);
					updateGoodsPosi(listGoods);
					callback.suc(jo);
					notifySetGoodsSn(goods);
				}
			}

			@Override
			public String urlPath() {
				return "store/setGoodsSn";
			}

			@Override
			public Map<String, Object> request() {
				Map<String, Object> map=new HashMap<String, Object>();
				map.put("fk", goods.getCid());
				map.put("normal", goods.isInNormalList());
				map.put("mode", _shop.getMode());
				map.put("sid", _shop.getId());
				map.put("stype", _shop.getType());
				// Sent as the position before the move, since the list is only changed in
				// response.
				map.put("from", goods.getPosi());
				map.put("to", 0);
				return map;
			}
		});
	}
	/**
	 * Watchers are called synchronously in HashSet order, which is undefined. Adding or removing a
	 * watcher from inside a notification makes the iterator throw ConcurrentModificationException.
	 */
	public static interface GoodsWatcher{
		public void setGoods(BeanGoods goods);
		public void setGoodsSn(BeanGoods goods);
		public void addGoods(BeanGoods goods);
		public void delGoods(BeanGoods goods);
		public void setGoodsStatus(BeanGoods goods,boolean needChangeList);
		public void setGoodsCata(BeanGoods goods);
		public void refreshAllGoods();
	}
	public static interface GoodsCataWatcher{
		public void addCata(ICata parent,BeanCata cata);
		public void delCata(BeanCata cata);
		public void setCata(BeanCata cata);
		public void setCataStatus(BeanCata cata);
		public void setCataSn(BeanCata cata);
	}
	/**
	 * Set semantics: adding the same watcher twice has no effect.
	 */
	public void addGoodsWatcher(GoodsWatcher watcher){
		_setGoodsWatcher.add(watcher);
	}
	public void removeGoodsWatcher(GoodsWatcher watcher) {
		_setGoodsWatcher.remove(watcher);
	}
	public void addGoodsCataWatcher(GoodsCataWatcher watcher) {
		_setGoodsCataWatcher.add(watcher);
	}
	public void removeGoodsCataWatcher(GoodsCataWatcher watcher) {
		_setGoodsCataWatcher.remove(watcher);
	}
	private void notifyRefreshAllGoods() {
		for (Iterator<GoodsWatcher> itr=_setGoodsWatcher.iterator();itr.hasNext();) {
			itr.next().refreshAllGoods();
		}
	}
	public void notifyAddGoods(BeanGoods goods){
		Log.d("LogicGoods", "notifyAddGoods = "+goods.getName());
		for (Iterator<GoodsWatcher> itr=_setGoodsWatcher.iterator();itr.hasNext();) {
			itr.next().addGoods(goods);
		}
	}
	public void notifySetGoodsCata(BeanGoods goods) {
		for (Iterator<GoodsWatcher> itr=_setGoodsWatcher.iterator();itr.hasNext();) {
			itr.next().setGoodsCata(goods);
		}
	}
	public void notifySetGoods(BeanGoods goods) {
		for (Iterator<GoodsWatcher> itr=_setGoodsWatcher.iterator();itr.hasNext();) {
			itr.next().setGoods(goods);
		}
	}
	public void notifySetGoodsStatus(BeanGoods goods,boolean needChangeList) {
		for (Iterator<GoodsWatcher> itr=_setGoodsWatcher.iterator();itr.hasNext();) {
			itr.next().setGoodsStatus(goods,needChangeList);
		}
	}
	public void notifyDelGoods(BeanGoods goods) {
		for (Iterator<GoodsWatcher> itr=_setGoodsWatcher.iterator();itr.hasNext();) {
			itr.next().delGoods(goods);
		}
	}
	void notifySetGoodsSn(BeanGoods goods) {
		for (Iterator<GoodsWatcher> itr=_setGoodsWatcher.iterator();itr.hasNext();) {
			itr.next().setGoodsSn(goods);
		}
	}
	

	void notifySetCataStatus(BeanCata cata) {
		for (Iterator<GoodsCataWatcher> itr=_setGoodsCataWatcher.iterator();itr.hasNext();) {
			itr.next().setCataStatus(cata);
		}
	}

	void notifySetCataSn(BeanCata cata) {
		for (Iterator<GoodsCataWatcher> itr=_setGoodsCataWatcher.iterator();itr.hasNext();) {
			itr.next().setCataSn(cata);
		}
	}



	private void toast(Context mContext,int resid){
		Toast.makeText(mContext, resid, Toast.LENGTH_SHORT).show();
	}
	/**
	 * Lazily created and kept for the process; logout only clears catas.
	 */
	public static LogicGoods getIns(){
		if(ins==null){
			ins = new LogicGoods();
		}
		return ins;
	}
	@Override
	public long getIdloc() {
		return _shop.getIdloc();
	}
	@Override
	public Long getId() {
		return _shop.getId();
	}
	/**
	 * Needs catas loaded and an adapter set. The new category goes to the top and is selected.
	 */
	@Override
	public void addCataNew(BeanCata cataNew) {
		catas.add(0, cataNew);
		_adaC.setItemSelected(0);
	}
	@Override
	public int getCataCheckedPosi() {
		return posiCataChecked;
	}
	@Override
	public void setCataCheckedPosi(int posiCataChecked) {
		this.posiCataChecked =posiCataChecked;
	}
	/**
	 * posiCataChecked must be a valid index into catas. The selection inside that top category is
	 * resolved by its own getCataChecked.
	 */
	@Override
	public BeanCata getCataChecked() {
		return catas.get(posiCataChecked).getCataChecked();
	}
	
	
}
