/*
 * Holds one owner's certificates, contracts, supplier factories and workers, built from JSON
 * arrays, and answers whether certificates are missing or expired. Subclasses supply id, type and
 * ut, and fill workers through the abstract JSON setter, which hands a list to the protected list
 * setter. Each list stays null until its setter runs, and reset puts all four back to null, so
 * null means not loaded. setCertificates looks up each entry's type in the LogicCertificate
 * singleton's type list; when that list is absent or has no match, the certificate gets a fallback
 * type.
 */
package com.seldevan.certificate;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.CallbackBbg;
import com.seldevan.mer.hr.BeanWorker;
import com.seldevan.supply.buy.BeanSupplier;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class CertificateOwnerDOBase implements ICertificates {
	
	private List<CertificateDO> cers;
	private List<ContractDO> contracts;
	private List<BeanSupplier> factories;
	private List<BeanWorker> workers;
	
	protected abstract void setWorkers(JSONArray ja, CallbackBbg callback);
	
	public void reset(){
		cers = null;
		contracts = null;
		factories = null;
		workers = null;
	}
	
	@Override
	public final List<CertificateDO> getCers(){
		return cers;
	}
	
	/**
	 * Requires cers to be non-null. Returns true at the first certificate that reports expiry for
	 * the given day value.
	 */
	protected final boolean isCerExpired(int today){
		int len = cers.size();
		for (int i = 0; i < len; i++) {
			if (cers.get(i).isExpired(today)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Gives a three-way result: null while cers is unloaded, true for a loaded but empty list,
	 * false when any certificate is expired, and null again when all are current.
	 */
	public final Boolean localCerLackOrExpired(int today){
		Boolean r = null;
		if (cers != null) { // null means unknown
			if (cers.isEmpty()) {
				r = true;
			}else {
				if (isCerExpired(today)) {
					r = false;
				}
			}
		}
		return r;
	}
	
	/**
	 * Returns true when no certificate has the CER_ID type, so an empty list also gives true. cers
	 * must be non-null.
	 */
	protected final boolean isNoCerId(){
		int len = cers.size();
		for (int i = 0; i < len; i++) {
			if (cers.get(i).getType() == CerType.CER_ID) 
				return false;
		}
		return true;
	}
	
	/**
	 * Returns false at the first type above 2 that is not 10, 11 or 20. For example, types 1 and
	 * 10 give true, and a type of 5 gives false.
	 */
	protected final boolean isNoCerLicense(){
		int len = cers.size();
		for (int i = 0; i < len; i++) {
			byte t = cers.get(i).getType();
			if (t > 2 && t != 10 
					&& t != 11 && t != 20) 
				return false;
		}
		return true;
	}
	
	public final void setCertificates(JSONArray ja){
		int len = ja.length();
		List<CertificateDO> cers = new ArrayList<CertificateDO>(len);
		// The field is assigned before the list is filled. An empty ja leaves an empty, non-null
		// list, which localCerLackOrExpired reports as true.
		this.cers = cers;
		LogicCertificate logic = LogicCertificate.getIns();
		List<CertificateTypeDO> types = logic.getTypes();
		JSONObject jo;
		for (int i = 0; i < len; i++) {
			jo = BbgJSONUtil.getJSONObjectAt(ja, i);
			// A missing type key is read as 0 and then looked up like any other id.
			cers.add(new CertificateDO(jo, 
					logic.getType(types, (byte)BbgJSONUtil.getInt(jo, "type", 0))));
		}
	}
	
	final List<BeanWorker> getWorkers() { return workers; }
	protected final void setWorkers(List<BeanWorker> workers) { this.workers = workers; }
	
	/** 设置工厂的合同信息，如有合同，不管是否过期，都返回true */
	public final boolean setFactoryMayHave(JSONObject jo){
		// Without a contracts key, the old contracts list is kept and false is returned. With the
		// key, even for an empty array, the list is replaced and true is returned.
		JSONArray ja = BbgJSONUtil.getJSONArray(jo, "contracts");
		if (ja != null) {
			int len = ja.length();
			List<ContractDO> li = new ArrayList<ContractDO>(len);
			contracts = li;
			for (int i = 0; i < len; i++) 
				li.add(new ContractDO(BbgJSONUtil.getJSONObjectAt(ja, i)));
			return true;
		}
		return false;
	}
	
	@Override
	public final List<ContractDO> getContracts() { return contracts; }
	
	/**
	 * A null array leaves factories unchanged. Each factory is built with (byte)1. It gets its own
	 * certificates only when a cers key exists, and it always gets its contracts through
	 * setFactoryMayHave.
	 */
	void setFactories(JSONArray ja){
		if (ja != null) {
			int len = ja.length();
			List<BeanSupplier> li = new ArrayList<BeanSupplier>(len);
			factories = li;
			for (int i = 0; i < len; i++) {
				JSONObject jo = BbgJSONUtil.getJSONObjectAt(ja, i);
				BeanSupplier f = new BeanSupplier(jo, (byte)1);
				JSONArray fcers = BbgJSONUtil.getJSONArray(jo, "cers");
				if (fcers != null) 
					f.setCertificates(fcers);
				f.setFactoryMayHave(jo);
				li.add(f);
			}
		}
	}

	public List<BeanSupplier> getFactories() {
		return factories;
	}

	public void setFactories(List<BeanSupplier> factories) {
		this.factories = factories;
	}

	public abstract long getId();
	public abstract byte getType();
	public abstract byte getUt();
}
