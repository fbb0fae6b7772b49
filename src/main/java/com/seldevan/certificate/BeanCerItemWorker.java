/*
 * Parses one worker of a certificate item from JSON: id, name, phone and the worker's own
 * certificates. Each certificate is resolved against the user certificate types from the
 * LogicCertificate that BeanCerItemNew passes in.
 */
package com.seldevan.certificate;

import com.seldevan.common.util.BbgJSONUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BeanCerItemWorker {
    private long id;
    private String name; // 姓名
    private String tel; // 电话
    private List<CertificateDO> cers; // 证书

    BeanCerItemWorker(JSONObject jo, LogicCertificate logic) {
        this.id = BbgJSONUtil.getLong(jo, "id", 0);
        this.name = BbgJSONUtil.getString(jo, "name");
        this.tel = BbgJSONUtil.getString(jo, "tel");
        JSONArray ja = BbgJSONUtil.getJSONArray(jo, "cers");
        // A missing cers array gives an empty list, so getCers never returns null.
        if (ja == null) {
            this.cers = new ArrayList<CertificateDO>(0);
        } else {
            int len = ja.length();
            this.cers = new ArrayList<CertificateDO>(len);
            // Worker certificates resolve against getUserTypes, fetched once before the loop,
            // instead of the item-level getTypes list, so the same type byte can map to a
            // different CertificateTypeDO here.
            List<CertificateTypeDO> types = logic.getUserTypes();
            JSONObject joCer;
            for (int i = 0; i < len; i++) {
                joCer = BbgJSONUtil.getJSONObjectAt(ja, i);
                this.cers.add(new CertificateDO(joCer, logic.getType(types, (byte)BbgJSONUtil.getInt(joCer, "type", 0))));
            }
        }
    }

    public final long getId() {
        return this.id;
    }

    public final String getName() {
        return this.name;
    }

    public final String getTel() {
        return this.tel;
    }

    public final List<CertificateDO> getCers() {
        return this.cers;
    }

}
