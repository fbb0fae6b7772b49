/*
 * Models one node of a shop zone tree, with a parent link and a child list built recursively from
 * JSON. Freight can be set on any node. getFreightFromZone checks the node and then its ancestors,
 * while getFreight checks only the ancestors and falls back to the shop default at the root.
 * Partner freights live in a per-node map that must be set before any lookup. Location type and
 * the joined name are also worked out by walking up through the parents.
 */
package com.seldevan.mer.shop.zone;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.cons.ShopStatus;
import com.seldevan.mer.shop.cour.BeanFreight;
import com.vellerix.mer.app.ShopBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.net.JSONUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @category 店铺分区
 */
public final class BeanZone implements IZone, ShopStatus {
	/**
	 * Results of getLocationType: the node has its own lng, nothing is set, or the value is
	 * inherited from an ancestor.
	 */
	static final int LOACTION_TYPE_NO = 0;
	static final int LOACTION_TYPE_YES = 1;
	static final int LOACTION_TYPE_FATHER = 2;

	private Long id;
	private String name;
	private int status = 1;
	private int indexFreight;
	private List<BeanZone> listZone = new ArrayList<BeanZone>();
	private BeanFreight freight;
	private BeanZone fAddr;

	private Double lat;
	private Double lng;

	private int index;

	private boolean isOpened = false;

	private Map<Long, BeanFreight> mapPartnerFreight;

	BeanZone(Long id, String name, Double lat, Double lng, int index, BeanFreight freight) {
		this.id = id;
		this.lat = lat;
		this.lng = lng;
		this.name = name;
		this.freight = freight;

		this.index = index;
	}

	/**
	 * Builds the zone and its children from JSON, matching "fid" against listFreight.
	 */
	public BeanZone(JSONObject jo, BeanZone fAddr, List<BeanFreight> listFreight) {
		id = BbgJSONUtil.getLong(jo, "id");
		lat = BbgJSONUtil.getDouble(jo, "lat");
		lng = BbgJSONUtil.getDouble(jo, "lng");
		name = BbgJSONUtil.getString(jo, "name");

		// A missing status reads as 1, the same as the field's initial value.
		status = BbgJSONUtil.getInt(jo, "status", 1);

		this.fAddr = fAddr;

		// indexFreight counts the entries passed before a match. If fid equals the third freight's
		// id, it ends at 2. With no match it ends equal to the list size and freight stays null.
		// With no fid it stays 0.
		Long sfid = BbgJSONUtil.getLong(jo, "fid");
		if (sfid != null) {
			for (BeanFreight freight : listFreight) {
				if (sfid.longValue() == freight.getId().longValue()) {
					this.freight = freight;
					break;
				}

				++indexFreight;
			}
		}

		JSONArray ja = JSONUtil.getJSONArray(jo, "listChild");
		for (int i = 0; i < ja.length(); i++) {
			// Each child gets this node as its parent, so the whole subtree is built here.
			listZone.add(new BeanZone(JSONUtil.getJSONObjectAt(ja, i), this, listFreight));
		}
	}

	BeanZone(Long id, BeanZone fAddr, String name, Double lat, Double lng, int index, BeanFreight freight) {
		this(id, name, lat, lng, index, freight);

		this.fAddr = fAddr;
	}

	@Override
	public Long getId() {
		return id;
	}

	void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public BeanFreight getFreightSelf() {
		return freight;
	}

	BeanFreight getFreight(ShopBean shop) {
		// The node's own freight is skipped. For C under B under A, with B's freight null and A's
		// set to F, C gets F; a root gets the shop default.
		return fAddr != null ? (fAddr.freight != null ? fAddr.freight : fAddr.getFreight(shop)) : shop.getFreightDef();
	}

	public String getFreightName() {
		return freight == null ? "" : freight.getName();
	}

	Long getSfid() {
		return freight == null ? null : freight.getId();
	}

	int getIndexFreight() {
		return indexFreight;
	}

	int getIndex() {
		return index;
	}

	void setIndex(int index) {
		this.index = index;
	}

	String getNameContainsFatherName() {
		if (fAddr == null) {
			return getName();
		}
		else {
			// Names are joined from the root down with no separator, so A, B and C give ABC.
			StringBuilder rs = new StringBuilder();
			getFatherName(rs);
			return rs.toString();
		}
	}

	private void getFatherName(StringBuilder fName) {
		if (fAddr == null) {
			fName.append(getName());
		}
		else {
			fAddr.getFatherName(fName);
			fName.append(name);
		}
	}

	/**
	 * 修改
	 */
	void set(String name, Double lat, Double lng) {
		this.name = name;

		this.lng = lng;
		this.lat = lat;
	}

	/**
	 * 设置运费
	 */
	void setFreight(BeanFreight freight) {
		this.freight = freight;
	}

	public BeanZone getfAddr() {
		return fAddr;
	}

	@Override
	public List<BeanZone> getListZone() {
		return listZone;
	}

	Double getLat() {
		return lat;
	}

	Double getLng() {
		return lng;
	}

	public boolean isOpened() {
		return isOpened;
	}

	public void setOpened(boolean isOpened) {
		this.isOpened = isOpened;
	}

	int getLocationType() {
		// Only lng decides whether a zone has a location; lat is not checked. Without lng, the
		// answer is the father type when any ancestor has one.
		return lng != null ? LOACTION_TYPE_YES : (fAddr != null && fAddr.getLocationType() != LOACTION_TYPE_NO ? LOACTION_TYPE_FATHER : LOACTION_TYPE_NO);
	}

	Map<Long, BeanFreight> getMapPartnerFreight() {
		return mapPartnerFreight;
	}

	void setMapPartnerFreight(Map<Long, BeanFreight> mapPartnerFreight) {
		this.mapPartnerFreight = mapPartnerFreight;
	}

	BeanFreight getPartnerFreight(Long pid) {
		// The map must be set first. A missing pid yields a new BeanFreight(0), not the parent's
		// entry.
		BeanFreight freight = mapPartnerFreight.get(pid);

		return freight == null ? new BeanFreight(0) : freight;
	}

	/**
	 * Unlike getPartnerFreight, this walks the ancestors on a miss and returns null when none of
	 * them has the pid. Every map on that path must be set.
	 */
	private BeanFreight getPartnerFreightFromMap(Long pid) {
		BeanFreight freight = mapPartnerFreight.get(pid);

		if (freight == null) {
			if (fAddr != null) {
				freight = fAddr.getPartnerFreightFromMap(pid);
			}
			else {
				freight = null;
			}
		}

		return freight;
	}

	public BeanFreight getFreightFromZone() {
		return freight != null ? freight : (fAddr != null ? fAddr.getFreightFromZone() : null);
	}

}
