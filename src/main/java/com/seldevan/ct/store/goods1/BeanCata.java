package com.seldevan.ct.store.goods1;

import android.database.Cursor;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.ct.store.supplier.BeanSeller;
import com.vellerix.mer.bean.BaseName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A category tree node. It holds either child categories (catas non-null) or the two goods lists,
 * never both in use; isLast() tells which.
 */
public final class BeanCata extends Object implements BaseName, ICata {

	protected Long id;
	protected String name;
	protected int status;
	private long idloc;
	
	private ICata father;
	private List<BeanCata> catas;
	private List<BeanGoods> listNormal;
	private List<BeanGoods> listOffline;
	
	private int[] posi;
	private AdaC adapter;
	private int posiChildChecked;
	
	BeanCata(long id,String name) {
		this.id = id;
		this.name = name;
	}
	
	/**
	 * Cursor columns must be in the order idloc, id, name, status, position. The single-element
	 * posi places this category at the top level. The given children are adopted as its own.
	 */
	public BeanCata(Cursor cur,List<BeanCata> catasChild) {
		
		this.idloc = cur.getLong(0);
		this.id = cur.getLong(1);
		this.name = cur.getString(2);
		this.status = cur.getInt(3);
		this.posi = new int[] { cur.getInt(4)};
		
		if (catasChild != null) {
			this.catas = catasChild;
			for (int i = 0, len2 = catasChild.size(); i < len2; i++) {
				catasChild.get(i).setFather(this);
			}
		}
	}

	/**
	 * When "catas" is present, any "goods" are ignored. Children built here get no father and no
	 * posi.
	 */
	BeanCata(JSONObject jo,List<BeanSeller> supplierList) {
		
		this.id = BbgJSONUtil.getLong(jo, "id", 0l);
		this.name = BbgJSONUtil.getString(jo, "name");
		
		this.status = (byte)BbgJSONUtil.getInt(jo, "status", 0);
		
		JSONArray jaCata = BbgJSONUtil.getJSONArray(jo, "catas");
		if (jaCata != null) {
			final int len = jaCata.length();
			this.catas = new ArrayList<BeanCata>(len);
			for (int i = 0; i < len; i++) {
				catas.add(new BeanCata(BbgJSONUtil.getJSONObjectAt(jaCata,i),supplierList));
			}
			return;
		}

		JSONArray jaGoods = BbgJSONUtil.getJSONArray(jo, "goods");
		if (jaGoods != null) {
			// "goods" is a pair of arrays: index 0 is the normal list and index 1 the offline
			// list.
			listNormal = parseGoods(BbgJSONUtil.getJSONArrayAt(jaGoods,0), true, supplierList);
			listOffline = parseGoods(BbgJSONUtil.getJSONArrayAt(jaGoods, 1), false, supplierList);
		} else {
			listNormal = new ArrayList<BeanGoods>();
			listOffline = new ArrayList<BeanGoods>();
		}
	}

	BeanCata(Long id, String name, ICata father, int status, int[] posi) {
		this.id = id;
		this.name = name;
		this.posi = posi;
		this.status = status;
		this.father = father;
	}
	
	/**
	 * posi is the path of indices from the top level. A child's path is the parent's path plus its
	 * own index, e.g. parent {1} gives its third child {1,2}.
	 */
	BeanCata(JSONObject jo, ICata father, int[] posi, List<BeanSeller> supplierList) {
		this(BbgJSONUtil.getLong(jo, "id"), 
				BbgJSONUtil.getString(jo, "name"),
				father,
				BbgJSONUtil.getInt(jo,"status", 0),
				posi);
		
		JSONArray jaCata = BbgJSONUtil.getJSONArray(jo, "catas");
		if (jaCata != null) {
			final int len = jaCata.length();
			this.catas = new ArrayList<BeanCata>(len);
			final int lenPosiFather = posi.length;
			int[] posiChild = Arrays.copyOf(posi, lenPosiFather + 1);
			for (int i = 0; i < len; i++) {
				// Each child needs its own array, so the path is copied before the last index is
				// set.
				posiChild = Arrays.copyOf(posiChild, posiChild.length);
				posiChild[lenPosiFather] = i;
				catas.add(new BeanCata(BbgJSONUtil.getJSONObjectAt(jaCata, i), this,posiChild,supplierList));
			}
			// The checked child is the first one with status 0. If there is none, it stays 0.
			for (int i = 0; i < len; i++) {
				if (catas.get(i).getStatus() == 0) {
					this.posiChildChecked = i;
					return;
				}
			}
			return;
		}

		JSONArray jaGoods = BbgJSONUtil.getJSONArray(jo, "goods");
		listNormal = new ArrayList<BeanGoods>();
		listOffline = new ArrayList<BeanGoods>();
		// Without "goods" both lists stay empty. On a JSONException the error is printed and a
		// list not read stays empty.
		if (jaGoods != null) {
			try {
				listNormal = parseGoods(jaGoods.getJSONArray(0), true, supplierList);
				listOffline = parseGoods(jaGoods.getJSONArray(1) , false, supplierList);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Each goods is told its category, its index in the list and which list it belongs to. A
	 * missing array gives an empty list.
	 */
	private List<BeanGoods> parseGoods(JSONArray jaGoods, boolean isNormaList,List<BeanSeller> supplierList) {
		final int len = jaGoods == null ? 0 : jaGoods.length();
		List<BeanGoods> list = new ArrayList<BeanGoods>(len);
		for (int i = 0; i < len; i++) {
			list.add(new BeanGoods(BbgJSONUtil.getJSONObjectAt(jaGoods, i), this, i, isNormaList, supplierList));
		}
		return list;
	}

	@Override
	public final long getIdloc() {
		return idloc;
	}
	public final void setIdloc(long idloc) {
		this.idloc = idloc;
	}
	
	@Override
	public Long getId() {
		return id;
	}
	
	@Override
	public String getName() {
		return name;
	}
	public int getStatus() {
		return status;
	}
	/**
	 * 是最小的分类，其下不再包含分类，而是商品列表
	 */
	public boolean isLast() {
		return (catas == null);
	}
	/**
	 * 分类是否为第一级，是最大的分类
	 */
	public boolean isFirst() {
		return (father instanceof LogicGoods);
	}
	void setName(String name) {
		this.name = name;
	}

	void setCatas(List<BeanCata> catas) {
		this.catas = catas;
	}
	
	void setListNormal(List<BeanGoods> listNormal) {
		this.listNormal = listNormal;
	}
	void setListOffline(List<BeanGoods> listOffline) {
		this.listOffline = listOffline;
	}
	
	/**
	 * A leaf passes the state to its goods: 0 clears goods status bit 1, anything else sets it. A
	 * non-leaf sets or clears only bit 1 on each child, recursively, so a child with status 2
	 * becomes 3.
	 */
	void setStatus(int status) {
		this.status = status;
		if (listNormal != null) {
			if (status == 0) {
				setGoodsStatusNormalC(listNormal);
				setGoodsStatusNormalC(listOffline);
			} else {
				setGoodsStatusOfflineC(listNormal);
				setGoodsStatusOfflineC(listOffline);
			}
		} else {
			Iterator<BeanCata> itr = catas.iterator();
			if (status != 0) {
				while (itr.hasNext()) {
					BeanCata child = itr.next();
					child.setStatus(child.status | 1);
				}
			} else {
				while (itr.hasNext()) {
					BeanCata child = itr.next();
					child.setStatus(child.status & ~1);
				}
			}
		}
	}

	public ICata getFather() {
		return father;
	}
	public void setFather(ICata father) {
		this.father = father;
	}

	public int[] getPosi() {
		return posi;
	}

	public void setPosi(int[] posi) {
		this.posi = posi;
	}
	private void setGoodsStatusOfflineC(List<BeanGoods> listGoods) {
		Iterator<BeanGoods> itr = listGoods.iterator();
		while (itr.hasNext()) {
			itr.next().addStatus(1);
		}
	}
	private void setGoodsStatusNormalC(List<BeanGoods> listGoods) {
		Iterator<BeanGoods> itr = listGoods.iterator();
		while (itr.hasNext()) {
			itr.next().removeStatus(1);
		}
	}

	public final List<BeanGoods> getListNormal() {
		return listNormal;
	}

	public final List<BeanGoods> getListOffline() {
		return listOffline;
	}

	@Override
	public List<BeanCata> getCatas() {
		return catas;
	}
	public List<BeanCata> initCatas() {
		if (catas == null) {
			catas = new ArrayList<BeanCata>();
		}
		return catas;
	}
	public void initGoodsList() {
		listNormal = new ArrayList<BeanGoods>();
		listOffline = new ArrayList<BeanGoods>();
	}

	/**
	 * 添加第一个子分类，并把当前分类的商品转给子分类
	 */
	void addFirstChildCata(BeanCata cataChild) {
		catas = new ArrayList<BeanCata>();
		catas.add(cataChild);
		moveGoodsList(listNormal,cataChild);
		moveGoodsList(listOffline,cataChild);
		
		cataChild.listNormal = this.listNormal;
		cataChild.listOffline = this.listOffline;
		
		listNormal = null;
		listOffline = null;
	}
	void delLastChildCata() {
		// Takes the goods lists back from the only child. The adapter is dropped because there is
		// no child list left.
		BeanCata cataLast = catas.get(0);
		listNormal = cataLast.listNormal;
		listOffline = cataLast.listOffline;
		catas = null;
		adapter = null;
	}
	private void moveGoodsList(List<BeanGoods> listSource,BeanCata cataChild) {
		final int size = listSource.size();
		for (int i = 0; i < size; i++) {
			listSource.get(i).setCata(cataChild);
		}
	}
	
	public void addGoodsTop(BeanGoods goods) {
		addGoodsTop(goods.isInNormalList() ? listNormal : listOffline, goods);
	}
	/**
	 * Puts the goods first while the sn values stay where they were, in descending order. E.g. sns
	 * [9,7,5] plus new sn 6: after insertion it is [9,7,6,5], the two above it take sn 7 and 6,
	 * the new one takes 9 and moves to index 0.
	 */
	private void addGoodsTop(final List<BeanGoods> listGoods,BeanGoods goods) {
		if (! listGoods.isEmpty()) {
			addGoods(listGoods, goods);

			final int snNew = listGoods.get(0).getSn();
			final int end = goods.getPosi();
			for (int i = 0;i < end; i++) {
				final BeanGoods goodsCur = listGoods.get(i);
				goodsCur.setSn(listGoods.get(i + 1).getSn());
				goodsCur.setPosi(i + 1);
			}
			goods.setSn(snNew);
			listGoods.remove(goods.getPosi());
			listGoods.add(0, goods);
			goods.setPosi(0);
		} else {
			// In an empty list the goods is appended with its sn unchanged.
			listGoods.add(goods);
		}
	}
	/**
	 * The list is kept in descending sn order, and the posi of each goods must equal its index.
	 */
	private void addGoods(final List<BeanGoods> listGoods,BeanGoods goods) {
		final int sn = goods.getSn();
		final int len = listGoods.size();
		int i;
		for (i=0; i<len; i++) {
			if (listGoods.get(i).getSn() < sn) {
				// 只在找到更小的sn时插入
				goods.setPosi(i);
				listGoods.add(i,goods);
				i++;
				break;
			}
		}
		if (i == len && listGoods.size() == len) {
			goods.setPosi(len);
			listGoods.add(goods);
		}
		for (; i<listGoods.size(); i++) {
			listGoods.get(i).setPosi(i);
		}
	}
	
	public void removeGoods(BeanGoods goods) {
		removeGoods(goods.isInNormalList() ? listNormal : listOffline, goods);
	}
	private void removeGoods(List<BeanGoods> listGoods,BeanGoods goods) {
		// Removes by the stored posi, so posi must match the index. The positions are then
		// renumbered.
		listGoods.remove(goods.getPosi());
		LogicGoods.getIns().updateGoodsPosi(listGoods);
	}
	
	@Override
	public AdaC getAdapter() {
		return adapter;
	}
	@Override
	public void setAdaC(AdaC adapter) {
		this.adapter = adapter;
	}
	/**
	 * 是否包含有商品
	 */
	boolean hasGoods() {
		if (! isLast()) {
			for (int i = 0, len = catas.size(); i < len; i++) {
				if (catas.get(i).hasGoods()) {
					return true;
				}
			}
			return false;
		}
		return (listNormal.size() > 0)
				|| (listOffline.size() > 0);
	}
	/**
	 * 分类树中是否包含这个商品
	 * 根据商品所属分类的posi定位
	 */
	public boolean contains(BeanGoods goods) {
		// True when this category's path is a prefix of the goods category's path, e.g. {1}
		// contains goods in {1,3}. That path must be at least as long as this one.
		final int[] posiGoodsCata = goods.getCata().posi;
		final int len = posi.length;
		for (int i = 0; i < len; i++) {
			if (posi[i] != posiGoodsCata[i]) {
				return false;
			}
		}
		return true;
	}
	
	@Override
	public String toString() {
		return name;
	}
	boolean isNormal() {
		// Status 0 or 1 counts as normal.
		return status < 2;
	}

	@Override
	public void addCataNew(BeanCata cata) {
		// The new child goes to index 0, so every existing child's index at this level moves up by
		// one. The adapter must be set.
		for (int i = 0, len = catas.size(); i < len; i++) {
			incPosi(catas.get(i), posi.length);
		}
		catas.add(0, cata);
		
		adapter.setItemSelected(0);
	}
	private static void incPosi(BeanCata cata, int level) {
		cata.posi[level]++;
		if (cata.catas != null) {
			for (int i = 0, len = cata.catas.size(); i < len; i++) {
				incPosi(cata.catas.get(i), level);
			}
		}
	}
	@Override
	public int getCataCheckedPosi() {
		return posiChildChecked;
	}
	@Override
	public void setCataCheckedPosi(int posi) {
		posiChildChecked = posi;
	}

	@Override
	public BeanCata getCataChecked() {
		// Follows the checked index down until it reaches a leaf.
		return catas != null ? catas.get(posiChildChecked).getCataChecked() : this;
	}
}
