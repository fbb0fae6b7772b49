/*
 * Models one node of the goods category tree, built either from a database cursor or recursively
 * from JSON, where inner nodes hold child categories and leaf nodes hold a normal and an offline
 * goods list. Each node carries a position path (posi) of child indices from the top, which
 * contains() compares as a prefix and addCataNew shifts when a child is inserted. Status changes
 * cascade down the tree to child categories or goods, and goods lists are kept sorted by
 * descending sn with each goods' posi matching its list index. Adding the first child or removing
 * the last one moves the goods lists between parent and child.
 */
package com.seldevan.wholesale.goods;

import android.database.Cursor;

import com.seldevan.common.util.BbgJSONUtil;
import com.vellerix.mer.bean.BaseName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BeanCata implements BaseName, ICata {

	// 用于本地数据库互相关联的id
	private long idloc;
	
	// Global id
	protected Long id;
	
	protected String name;
	
	protected int status;
	
	/**
	 * 
	 * 分类在所有商品分类中所处的位置
	 * <ul><li>若有父分类，则[父分类posi][本分类posi]</li>
	 * <li>若为最顶层分类，则[本分类posi]</li></ul>
	 */
	private int[] posi;
	
	/**
	 * Child categories; null marks a leaf, which instead uses listNormal and listOffline.
	 */
	private List<BeanCata> catas;
	
	/**
	 * 保存子分类被选中项的位置
	 */
	private int posiChildChecked;
	
	private AdaC adapter;
	
	private ICata father;
	
	/**
	 * Goods lists of a leaf, one for normal goods and one for offline goods; inner nodes keep them
	 * null.
	 */
	private List<BeanGoods> listNormal;
	private List<BeanGoods> listOffline;
	
	/**
	 * Reads columns 0 to 4 as idloc, id, name, status and a single position index, then links each
	 * given child back to this node as father.
	 */
	public BeanCata(Cursor cur, List<BeanCata> catasChild) {
		idloc = cur.getLong(0);
		id = cur.getLong(1);
		name = cur.getString(2);
		status = cur.getInt(3);
		posi = new int[] { cur.getInt(4) };
		if (catasChild != null) {
			catas = catasChild;
			int len = catasChild.size();
			for (int i=0; i<len; i++) {
				catasChild.get(i).setFather(this);
			}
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
	 * 
	 * 从JSON解析分类，含下级分类或商品列表
	 * 
	 */
	BeanCata(JSONObject jo, ICata father, int[] posi) {
		this(
			BbgJSONUtil.getLong(jo, "id"),
			BbgJSONUtil.getString(jo, "name"), 
			father, 
			BbgJSONUtil.getInt(jo, "status", 0), 
			posi
		);
		JSONArray jaCata = BbgJSONUtil.getJSONArray(jo, "catas");
		if (jaCata != null) {
			int len = jaCata.length();
			catas = new ArrayList<>(len);
			// 下级分类位置＝本分类位置＋下级分类在列表的顺序
			int lenPosiFather = posi.length;
			// Child paths are the parent path plus one slot; parent [2] gives children [2,0],
			// [2,1], and so on.
			int[] posiChild = Arrays.copyOf(posi, lenPosiFather+1);
			for (int i=0; i<len; i++) {
				// A fresh copy per child is needed because each child keeps its array; sharing one
				// would leave every child with the last index.
				posiChild = Arrays.copyOf(posiChild, posiChild.length);
				posiChild[lenPosiFather] = i;
				catas.add(new BeanCata(BbgJSONUtil.getJSONObjectAt(jaCata, i), this, posiChild));
			}
			// 设置默认选中的子分类
			for (int i=0; i<len; i++) {
				// The first child with status 0 becomes the default selection; if none has status
				// 0 the selection stays at index 0.
				if (catas.get(i).getStatus() == 0) {
					posiChildChecked = i;
					break;
				}
			}
		} 
		else {
			JSONArray jaGoods = BbgJSONUtil.getJSONArray(jo, "goods");
			if (jaGoods != null) {
				try {
					// A "goods" array is read as two arrays: index 0 for the normal list, index 1
					// for the offline list.
					listNormal = parseGoods(jaGoods.getJSONArray(0), true);
					listOffline = parseGoods(jaGoods.getJSONArray(1), false);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else {
				listNormal = new ArrayList<>();
				listOffline = new ArrayList<>();
			}
		}
	}
	
	private List<BeanGoods> parseGoods(JSONArray jaGoods, boolean isNormaList) {
		int len = jaGoods.length();
		List<BeanGoods> list = new ArrayList<>(len);
		for (int i=0; i<len; i++) {
			// Each goods gets its list index as position and a flag telling which of the two lists
			// it sits in.
			list.add(new BeanGoods(BbgJSONUtil.getJSONObjectAt(jaGoods, i), this, i, isNormaList));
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
	
	public boolean isLast() {
		return catas == null;
	}
	
	public boolean isFirst() {
		// A node whose father is LogicGoods is a top-level category.
		return father instanceof LogicGoods;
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
	 * Leaves pass the change to every goods as addStatus(1) or removeStatus(1); inner nodes set or
	 * clear bit 1 on each child and recurse, keeping other bits, so a child with status 2 becomes
	 * 3 when the parent goes non-zero.
	 */
	void setStatus(int status) {
		this.status = status;
		if (listNormal != null) {
			if (status == 0) {
				setGoodsStatusNormalC(listNormal);
				setGoodsStatusNormalC(listOffline);
			}
			else {
				setGoodsStatusOfflineC(listNormal);
				setGoodsStatusOfflineC(listOffline);
			}
		}
		else {
			Iterator<BeanCata> itr = catas.iterator();
			if (status != 0) {
				while (itr.hasNext()) {
					BeanCata cata = itr.next();
					cata.setStatus(cata.status | 1);
				}
			}
			else {
				while (itr.hasNext()) {
					BeanCata cata = itr.next();
					cata.setStatus(cata.status & ~1);
				}
			}
		}
	}
	
	public ICata getFather() {
		return father;
	}
	
	public void setFather(ICata father){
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
			catas = new ArrayList<>();
		}
		return catas;
	}
	
	public void initGoodsList() {
		listNormal = new ArrayList<>();
		listOffline = new ArrayList<>();
	}
	
	/**
	 * Turning a leaf into a parent hands its goods lists, with each goods re-pointed to the child,
	 * to the new first child.
	 */
	void addFirstChildCata(BeanCata cataChild) {
		catas = new ArrayList<>();
		catas.add(cataChild);
		
		// 本分类的商品列表转移到子分类
		moveGoodsList(listNormal, cataChild);
		moveGoodsList(listOffline, cataChild);
		cataChild.listNormal = listNormal;
		cataChild.listOffline = listOffline;
		// 原分类商品列表换空
		listNormal = null;
		listOffline = null;
	}
	
	/**
	 * Reverse of addFirstChildCata: the sole remaining child's goods lists move back here and the
	 * child adapter is dropped.
	 */
	void delLastChildCata() {
		// 子分类的商品列表转移到此
		BeanCata cataLast = catas.get(0);
		listNormal = cataLast.listNormal;
		listOffline = cataLast.listOffline;
		moveGoodsList(listNormal, this);
		moveGoodsList(listOffline, this);
		// 去掉子
		catas = null;
		adapter = null;
	}
	
	private void moveGoodsList(List<BeanGoods> listSource, BeanCata cataChild) {
		int size = listSource.size();
		for (int i=0; i<size; i++) {
			listSource.get(i).setCata(cataChild);
		}
	}
	
	public void addGoodsTop(BeanGoods goods) {
		addGoodsTop(goods.isInNormalList() ? listNormal : listOffline, goods);
	}
	
	/**
	 * Inserts by sn, then rotates so the goods takes the top sn; with sns [9,7,5] and new 6, items
	 * before it take their successor's sn and move down one slot, giving [new 9, 7, 6, 5].
	 */
	private void addGoodsTop(List<BeanGoods> listGoods, BeanGoods goods) {
		if (!listGoods.isEmpty()) {
			addGoods(listGoods, goods);
			
			int snNew = listGoods.get(0).getSn();
			int end = goods.getPosi();
			BeanGoods goodsCur;
			for (int i=0; i<end; i++) {
				goodsCur = listGoods.get(i);
				goodsCur.setSn(listGoods.get(i+1).getSn());
				goodsCur.setPosi(i+1);
			}
			goods.setSn(snNew);
			listGoods.remove(goods.getPosi());
			listGoods.add(0, goods);
			goods.setPosi(0);
		} 
		else {
			listGoods.add(goods);
		}
	}
	
	/**
	 * Places goods before the first entry with a smaller sn, keeping the list in descending sn,
	 * then renumbers posi from there to the end.
	 */
	private void addGoods(List<BeanGoods> listGoods, BeanGoods goods) {
		int sn = goods.getSn();
		int i = 0;
		int len = listGoods.size();
		for (; i<len; i++) {
			if (listGoods.get(i).getSn() < sn) {
				goods.setPosi(i++);
				listGoods.add(i-1, goods);
				break;
			}
		}
		// The size check stops a second add when the goods was inserted just before the last
		// entry, which also leaves i equal to len.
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
	
	/**
	 * Removal is by the goods' stored posi, so posi must match its index; LogicGoods then updates
	 * the remaining positions.
	 */
	private void removeGoods(List<BeanGoods> listGoods, BeanGoods goods) {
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
	 * A parent has goods if any descendant leaf has at least one normal or offline goods.
	 */
	boolean hasGoods() {
		if (!isLast()) {
			for (int i=0, length=catas.size(); i<length; i++) {
				if (catas.get(i).hasGoods()) return true;
			}
			return false;
		}
		else {
			return listNormal.size()>0 || listOffline.size()>0;
		}
	}
	
	/**
	 * True when this node's path is a prefix of the goods' category path; [1] contains goods in
	 * [1,3] but not in [2,0].
	 */
	public boolean contains(BeanGoods goods) {
		// 商品所在分类的位置以本分类位置开头，即属于本分类或其下级分类
		int[] posiGoodsCata = goods.getCata().posi;
		for (int i=0, len=posi.length; i<len; i++) {
			if (posi[i] != posiGoodsCata[i]) return false;
		}
		return true;
	}
	
	@Override
	public String toString() {
		return name;
	}
	
	/**
	 * 状态值小于2的分类才能查看商品
	 * @return 是否能显示详情
	 */
	boolean isNormal() {
		return status < 2;
	}

	/**
	 * Existing children shift one slot at this level, with their descendants, so the new category
	 * can take index 0 and be selected.
	 */
	@Override
	public void addCataNew(BeanCata cata) {
		int len = catas.size();
		for (int i=0; i<len; i++) {
			incPosi(catas.get(i), posi.length);
		}
		catas.add(0, cata);
		adapter.setItemSelected(0);
	}

	/**
	 * level is the index of the slot to bump in each path, the same for the child and all its
	 * descendants.
	 */
	private static void incPosi(BeanCata cata, int level) {
		cata.posi[level]++;
		if (cata.catas != null) {
			for (int i=0, len=cata.catas.size(); i<len; i++) {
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
		this.posiChildChecked = posi;
	}

	/**
	 * Follows the checked child at each level down to a leaf and returns that leaf, or this node
	 * if it has no children.
	 */
	@Override
	public BeanCata getCataChecked() {
		return catas != null ? catas.get(posiChildChecked).getCataChecked() : this;
	}

}
