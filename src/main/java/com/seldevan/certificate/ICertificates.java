/*
 * Exposes an owner's name, owner id, certificates and contracts to readers.
 */
package com.seldevan.certificate;

import java.util.List;

public interface ICertificates {

	/** 获取认证拥有者的名字 */
	public String getName();
	public long getCerOwnerId();
	
	public List<CertificateDO> getCers();
	public List<ContractDO> getContracts();
}
