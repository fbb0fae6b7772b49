/*
 * Adapts an organization item or a worker to ICertificates, keeping its id and name and the
 * certificate and contract lists returned by its getters at construction. A worker has no
 * contracts, so it gets an empty list.
 */
package com.seldevan.certificate;

import java.util.ArrayList;
import java.util.List;

final class CerItemOwner implements ICertificates {
    private final long _id;
    private final String _name;
    private final List<CertificateDO> _cers;
    private final List<ContractDO> _contracts;

    CerItemOwner(final BeanCerItemNew item) {
        _id = item.getId();
        _name = item.getName();
        _cers = item.getCers();
        _contracts = item.getContracts();
    }

    CerItemOwner(final BeanCerItemWorker worker) {
        _id = worker.getId();
        _name = worker.getName();
        _cers = worker.getCers();
        // A new list for each worker, so getContracts does not return null for workers.
        _contracts = new ArrayList<ContractDO>(0);
    }

    @Override
    public long getCerOwnerId() {
        return _id;
    }

    @Override
    public String getName() {
        return _name;
    }

    @Override
    public List<CertificateDO> getCers() {
        return _cers;
    }

    @Override
    public List<ContractDO> getContracts() {
        return _contracts;
    }
}
