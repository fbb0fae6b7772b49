/*
 * Holds one node of a goods category tree. A node is built either from a DB cursor row, with a
 * one-level posi and its children passed in, or recursively from JSON. In JSON, a node with a
 * "catas" array gets child nodes, and a node without one is a leaf holding a normal and an offline
 * goods list. posi records the index at every level from the top, so a child's posi is its
 * father's plus its own index; contains, shiftPosi and addCataNew rely on that prefix relation.
 * isLast tests catas for null, while setStatus picks its branch by listNormal, so
 * addFirstChildCata and delLastChildCata swap the two together. addGoods and addGoodsTop insert
 * goods so that sn stays descending and each goods' posi matches its list index.
 */
package com.seldevan.mer.goods;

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
    private List<BeanCata> catas;
    private List<BeanGoods> listNormal;
    private List<BeanGoods> listOffline;
    /**
     * Parent node: another BeanCata, or a LogicGoods for a top-level category, which is what
     * isFirst tests.
     */
    private ICata father;
    /**
     * Index in catas of the child that getCataChecked descends into. The JSON constructor sets it
     * to the first child with status 0, and it stays 0 when no child has that status.
     */
    private int posiChildChecked;
    protected Long id;
    protected String name;
    /** 0-正常。1-下线(商家主动下线) */
    protected int status;
    /** 每一级在同级中的索引 */
    private int[] posi;
    /** UI，单独赋值 */
    private AdaC adapter;
    /** 本地索引号 */
    private long idloc;


    /** 构造从DB中查询出的数据 */
    public BeanCata(Cursor cur, List<BeanCata> catasChild) {
        // 获取本地索引
        idloc = cur.getLong(0);
        // 获取网络ID
        id = cur.getLong(1);
        // 获取分类名
        name = cur.getString(2);
        // 状态
        status = cur.getInt(3);
        // 位置数组
        posi = new int[] { cur.getInt(4) };

        // Each child gets this node as father, so its getFather returns this node. A null list
        // leaves the node a leaf unless initCatas adds children later.
        if(catasChild != null) {
            // 子分类集合
            catas = catasChild;
            int len = catasChild.size();
            for(int i=0; i<len; i++) {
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

    /** 从JSON构造分类 */
    BeanCata(JSONObject jo, ICata father, int[] posiFather) {
        // posiFather becomes this node's own posi. The recursion below passes each child a fresh
        // copy of it, extended by the child's index.
        this(BbgJSONUtil.getLong(jo, "id"), BbgJSONUtil.getString(jo, "name"), father, BbgJSONUtil.getInt(jo, "status", 0), posiFather);

        // 当前分类，非最后一级
        JSONArray jaCata = BbgJSONUtil.getJSONArray(jo, "catas");
        if(jaCata != null) {
            int len = jaCata.length();
            // 子分类集合
            catas = new ArrayList<BeanCata>(len);
            int[] posi = Arrays.copyOf(posiFather, posiFather.length+1);// 用于提前为posi预留好空间
            int lenPosiFather = posiFather.length;
            for (int i = 0; i < len; i++) {
                // A new array per child keeps earlier children's posi from being overwritten. For
                // example, father posi [2] gives children [2,0], [2,1] and [2,2].
                posi = Arrays.copyOf(posi, posi.length);
                posi[lenPosiFather] = i;
                BeanCata cata = new BeanCata(BbgJSONUtil.getJSONObjectAt(jaCata, i), this, posi);
                catas.add(cata);
            }
            // 默认选中的cata
            int lenChild = catas.size();
            for (int i=0; i<lenChild; i++) {
                if(catas.get(i).getStatus()==0) {
                    posiChildChecked = i;
                    break;
                }
            }

            // A node with children ignores any goods array, so only leaves carry goods lists.
            return;
        }

        // 以下是最后一级分类
        JSONArray jaGoods = BbgJSONUtil.getJSONArray(jo, "goods");
        // The goods array holds two arrays: index 0 is parsed as the normal list and index 1 as
        // the offline list, each with the matching isNormaList flag.
        if(jaGoods != null) {
            try {
                listNormal = parseGoods(jaGoods.getJSONArray(0), true);
                listOffline = parseGoods(jaGoods.getJSONArray(1), false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // Empty lists rather than null keep setStatus on its leaf branch, which it picks by
            // listNormal, and let hasGoods call size.
            listNormal = new ArrayList<BeanGoods>();
            listOffline = new ArrayList<BeanGoods>();
        }
    }

    private List<BeanGoods> parseGoods(JSONArray jaGoods, boolean isNormaList) {
        int len = jaGoods.length();
        List<BeanGoods> list = new ArrayList<BeanGoods>(len);
        for(int i=0; i<len; i++) {
            // Each goods gets this category and its list index i as its starting posi.
            BeanGoods g = new BeanGoods(BbgJSONUtil.getJSONObjectAt(jaGoods, i), this, i, isNormaList);
            list.add(g);
        }
        return list;
    }

    /** 获取本地索引号 */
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

    /** 是否是最底层分类 */
    public boolean isLast() {
        return catas==null;
    }

    /** 是否是第一级分类 */
    public boolean isFirst() {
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

    /** 设置分类状态，同时设置子分类或者本分类下的商品状态 */
    void setStatus(int status) {
        // A leaf adds or removes GOODS_STATUS_OFFLINE_C on both goods lists; a parent recurses
        // into every child.
        this.status = status;
        if(listNormal != null) {
            if(status == 0) {
                //上线，清除商品下线状态
                setGoodsStatusNormalC(listNormal);
                setGoodsStatusNormalC(listOffline);
            } else {
                //下线，标记商品下线标志
                setGoodsStatusOfflineC(listNormal);
                setGoodsStatusOfflineC(listOffline);
            }
        } else {
            Iterator<BeanCata> itr = catas.iterator();
            if(status == 0) {
                while(itr.hasNext()) {
                    //上线，清除子分类下线标志
                    BeanCata cata = itr.next();
                    // Only bit 0 of a child's status is cleared, so its other bits survive: 3
                    // becomes 2 and 2 stays 2. The recursion then reaches that child's own
                    // children or goods.
                    status = cata.status & ~0x0001;// 清除最后一位
                    cata.setStatus(status);
                }
            } else {
                while(itr.hasNext()) {
                    //下线，标记子分类下线标志
                    BeanCata cata = itr.next();
                    // Bit 0 is set on the way down, so 0 becomes 1 and 2 becomes 3. isNormal still
                    // counts 1 as normal because it tests status < 2.
                    status = cata.status | 0x0001;
                    cata.setStatus(status);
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

    /** 标记商品下线状态 */
    private void setGoodsStatusOfflineC(List<BeanGoods> listGoods) {
        Iterator<BeanGoods> itr = listGoods.iterator();
        while(itr.hasNext()) {
            BeanGoods g = itr.next();
            g.addStatus(GoodsStatus.GOODS_STATUS_OFFLINE_C);
        }
    }

    /** status=0时调用。清除商品下线状态 */
    private void setGoodsStatusNormalC(List<BeanGoods> listGoods) {
        Iterator<BeanGoods> itr = listGoods.iterator();
        while(itr.hasNext()) {
            BeanGoods g = itr.next();
            g.removeStatus(GoodsStatus.GOODS_STATUS_OFFLINE_C);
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

    /** 用于从DB中加载分类，为catas添加子分类时使用 */
    public List<BeanCata> initCatas() {
        if(catas == null) {
            catas = new ArrayList<BeanCata>();
        }
        return catas;
    }

    /** 用于从DB中加载分类，为最后一级分类添加商品时使用 */
    public void initGoodsList() {
        listNormal = new ArrayList<BeanGoods>();
        listOffline = new ArrayList<BeanGoods>();
    }

    /** 给当前分类列表添加分类。当将本分类转化为子节点，所有的商品移到这个子节点 */
    void addFirstChildCata(BeanCata cataChild) {
        // 1、商家分类集合尾部添加cata
        catas = new ArrayList<BeanCata>();
        catas.add(cataChild);

        // 2、商品转移到商家新分类下
        moveGoodsList(listNormal, cataChild);
        moveGoodsList(listOffline, cataChild);

        // 3、加载商品转移到商家cata下
        cataChild.listNormal = listNormal;
        cataChild.listOffline = listOffline;

        // 4、本分类，删除商品集合
        listNormal = null;
        listOffline = null;
    }

    /** 将listSource中商品的所属分类改为cataChild */
    private void moveGoodsList(List<BeanGoods> listSource, BeanCata cataChild) {
        int size = listSource.size();
        for(int i=0; i<size; i++) {
            BeanGoods g = listSource.get(i);
            g.setCata(cataChild);
        }
    }

    /** 删除最后一个子分类，其商品集合移回本分类 */
    void delLastChildCata() {
        // Only index 0 is read, so the call expects exactly one child left. Its lists come back
        // and their goods are repointed to this node. Then catas is nulled to make this a leaf
        // again, and the adapter is dropped.
        BeanCata cataLast = catas.get(0);
        listNormal = cataLast.listNormal;
        listOffline = cataLast.listOffline;
        moveGoodsList(listNormal, this);
        moveGoodsList(listOffline, this);

        catas = null;
        adapter = null;
    }

    public void addGoodsTop(BeanGoods goods) {
        // isInNormalList chooses which of the two lists the goods belongs to.
        addGoodsTop(goods.isInNormalList() ? listNormal : listOffline, goods);
    }

    /** 至于置顶 */
    private void addGoodsTop(List<BeanGoods> listGoods, BeanGoods goods) {
        // addGoods first places the goods by sn. Entries 0 to its posi minus 1 then each take the
        // sn of the entry after them and move down one posi. The goods takes the old top sn and
        // moves to index 0. For example, sns [9,7,5] plus goods 6 become [9,7,6,5] after
        // insertion; then the old 9 gets 7, the old 7 gets 6, and the goods gets 9 and goes first.
        if(!listGoods.isEmpty()) {
            addGoods(listGoods, goods);
            int snNew = listGoods.get(0).getSn();
            int end = goods.getPosi();
            for(int i=0; i<end; i++) {
                BeanGoods goodsCur = listGoods.get(i);
                goodsCur.setSn(listGoods.get(i+1).getSn());
                goodsCur.setPosi(i+1);
            }
            goods.setSn(snNew);
            listGoods.remove(goods.getPosi());
            goods.setPosi(0);
            listGoods.add(0, goods);
        } else {
            // An empty list simply takes the goods, and its sn and posi are left unchanged.
            listGoods.add(goods);
        }
    }

    /** 给商品列表添加商品 */
    private void addGoods(List<BeanGoods> listGoods, BeanGoods goods) {
        final int sn = goods.getSn();
        final int len = listGoods.size();
        int start = -1;
        // The goods goes before the first entry with a smaller sn, so a descending list stays
        // descending and a newcomer with an equal sn goes after the existing ones. For example,
        // sns [9,5] with sn 7 insert at index 1, giving [9,7,5].
        for(int i=0; i<len; i++) {
            if(listGoods.get(i).getSn() < sn) {
                goods.setPosi(i);
                start = i+1;
                listGoods.add(i, goods);
                break;
            }
        }
        if(start >= 0) {
            // 插入后列表长度为len+1，更新插入位置之后商品的posi
            for(int i=start; i<=len; i++) listGoods.get(i).setPosi(i);
        } else {
            // If no smaller sn is found, including on an empty list, the goods is appended with
            // posi len.
            listGoods.add(goods);
            goods.setPosi(len);
        }
    }

    public void removeGoods(BeanGoods goods) {
        removeGoods(goods.isInNormalList() ? listNormal : listOffline, goods);
    }

    /** 删除商家商品 */
    private void removeGoods(List<BeanGoods> listGoods, BeanGoods goods) {
        // Removal uses the goods' stored posi, so that value must match its list index. LogicGoods
        // is then asked to update the positions of the remaining goods.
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

    boolean hasGoods() {
        // A parent has goods if any descendant leaf does, and the search stops at the first hit.
        if(!isLast()) {
            int length = catas.size();
            for(int i=0; i<length; i++) {
                if(catas.get(i).hasGoods()) return true;
            }
            return false;
        } else {
            return listNormal.size() >0 || listOffline.size() >0;
        }
    }

    public boolean contains(BeanGoods goods) {
        // True when this node's posi is a prefix of the goods' category posi, meaning the goods
        // sits in this category or below it. For example, posi [1] against [1,3] is true, and
        // against [2,0] is false.
        int[] posiGoodsCata = goods.getCata().posi;
        int len = posi.length;
        for(int i=0; i<len; i++) {
            if(posi[i] != posiGoodsCata[i]) return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return name;
    }

    boolean isNormal() {
        // Any status below 2, including the 1 set when a parent goes offline, counts as normal.
        return status < 2;
    }

    @Override
    public void addCataNew(BeanCata cata) {
        int len = catas.size();
        for(int i=0; i<len; i++) {
            // The new category goes to index 0, so each existing child's index at this level moves
            // up by one, in place in its posi array and those of its descendants. An adapter must
            // already be set.
            shiftPosi(catas.get(i), posi.length);
        }
        catas.add(0, cata);
        adapter.setItemSelected(0);
    }

    /** 将cata及其所有子分类在level层的索引加一 */
    static void shiftPosi(BeanCata cata, int level) {
        // All descendants use the same level because they share this node's posi prefix. For
        // example, level 1 turns [0,2] into [0,3] and its child [0,2,4] into [0,3,4].
        cata.posi[level]++;
        if(cata.catas != null) {
            int len = cata.catas.size();
            for(int i=0; i<len; i++) {
                shiftPosi(cata.catas.get(i), level);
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

    @Override
    public BeanCata getCataChecked() {
        // Follows posiChildChecked down one level at a time and returns the leaf it reaches; a
        // leaf returns itself.
        return catas != null ? catas.get(posiChildChecked).getCataChecked() : this;
    }
}
