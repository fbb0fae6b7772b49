/*
 * Keeps the current shop's certificate state in a lazily created singleton whose identity getters
 * read the ShopBean singleton. ensureTypesLoaded fetches the organisation and user certificate
 * type lists once. Until it completes, getType falls back to new placeholder types. setWorkers
 * fetches the worker list, attaches user-type certificates by uid and stores the list. A login
 * watcher clears the inherited lists on each login, while the two type lists survive it.
 */
package com.seldevan.certificate;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.CallbackBbg;
import com.seldevan.common.util.MainDOBase;
import com.seldevan.common.util.NetBbg;
import com.seldevan.mer.hr.BeanWorker;
import com.seldevan.mer.hr.LogicHr;
import com.vellerix.mer.app.ShopBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 当前门店的证书逻辑，id: {@link ShopBean#getId()} */
public final class LogicCertificate extends CertificateOwnerDOBase {

	private List<CertificateTypeDO> types;
	private List<CertificateTypeDO> userTypes;
	
	private static LogicCertificate ins;

	@Override
	public long getId() { return ShopBean.getIns().getId(); }
	@Override
	public long getCerOwnerId() { return ShopBean.getIns().getId(); }
	
	@Override
	public byte getType() { return ShopBean.getIns().getType(); }
	@Override
	public byte getUt() { return 1; }
	@Override
	public String getName() { return ShopBean.getIns().getName(); }
	
	final List<CertificateTypeDO> getTypes() { return types; }
	final void setTypes(List<CertificateTypeDO> types) { this.types = types; }
	final List<CertificateTypeDO> getUserTypes() { return userTypes; }
	final void setUserTypes(List<CertificateTypeDO> types) { this.userTypes = types; }
	
	/** 获取工人列表，并按uid为工人设置用户类型证书 */
	@Override
	public final void setWorkers(final JSONArray ja, final CallbackBbg callback){
		// Runs asynchronously. callback.suc is called only from the worker-list success handler,
		// after setWorkers(list) has stored the list, even when ja is null.
		LogicHr.getIns().getWorkerList(new LogicHr.CallbackGetWorkerList() {
			
			@Override
			public void suc(List<BeanWorker> list) {
				if (ja != null) {
					JSONObject jo;
					int lenj = list.size(),len = ja.length(),lenCers;
					List<CertificateDO> cers;
					JSONArray jaCers;
					long uid;
					for (int i = 0; i < len; i++) {
						jo = BbgJSONUtil.getJSONObjectAt(ja, i);
						// Entries without a uid read as 0. Each entry updates at most the first
						// worker with that uid, and workers with no entry keep whatever
						// certificates they had.
						uid = BbgJSONUtil.getLong(jo, "uid", 0);
						for (int j = 0; j < lenj; j++) {
							if (list.get(j).getUid() == uid) {
								jaCers = BbgJSONUtil.getJSONArray(jo, "cers");
								lenCers = jaCers.length();
								cers = new ArrayList<CertificateDO>(lenCers);
								for (int k = 0; k < lenCers; k++) {
									jo = BbgJSONUtil.getJSONObjectAt(jaCers, k);
									// Types here are resolved against userTypes, not the
									// organisation list that setCertificates uses.
									cers.add(new CertificateDO(jo, getType(userTypes, 
											(byte)BbgJSONUtil.getInt(jo, "type", 0))));
								}
								list.get(j).setCers(cers);
								break;
							}
						}
					}
				}
				setWorkers(list);
				callback.suc(null);
			}
		});
	}
	
	public CertificateTypeDO getUserType(byte type){
		return getType(userTypes, type);
	}
	
	/** 根据type返回机构类型证书的名称 */
	public String getOrgTypeName(byte typeCer){
		CertificateTypeDO t = getType(types, typeCer);
		return t != null ? t.getName() : ""; 
	}
	
	/** 根据type返回用户类型证书的名称 */
	public String getUserTypeName(byte typeCer){
		CertificateTypeDO t = getUserType(typeCer);
		return t != null ? t.getName() : ""; 
	}
	
	/** 将{@link #types}及{@link #userTypes}赋值并调用callback.suc() */
	public void ensureTypesLoaded(final CallbackBbg callback){
		// Only types is checked, so once it is loaded the callback fires at once without a
		// request.
		if (types != null) {
			callback.suc(null);
		}else {
			NetBbg.getTextUi(new NetBbg.GetText() {
				
				@Override
				public void response(String rs) {
					try {
						JSONObject jo = new JSONObject(rs);
						// Key 1 holds the organisation types and key 2 the user types. If either
						// key is missing, the code throws, leaves both fields unchanged, prints
						// the trace and does not call callback.
						List<CertificateTypeDO> orgTypes = parseTypes(jo.getJSONArray("1"));
						List<CertificateTypeDO> usrTypes = parseTypes(jo.getJSONArray("2"));
						setTypes(orgTypes);
						setUserTypes(usrTypes);
						callback.suc(null);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				@Override
				public String ipAndPathAndData() {
					// The request URL is the standard server address followed by the cerGet path
					// with rqT=3.
					return new StringBuilder(NetBbg.getIpStandard())
							.append("cerGet?rqT=3").toString();
				}
			});
		}
	}

	private List<CertificateTypeDO> parseTypes(JSONArray ja) {
		int len = ja.length();
		List<CertificateTypeDO> list = new ArrayList<CertificateTypeDO>(len);
		for (int i = 0; i < len; i++) {
			list.add(new CertificateTypeDO(BbgJSONUtil.getJSONObjectAt(ja, i)));
		}
		list.add(new CertificateTypeDO()); // 用于“添加证书”
		return list;
	}
	
	/** 比较id找出并返回目标对象，未找到则返回一个新建的对象 */
	CertificateTypeDO getType(List<CertificateTypeDO> types, byte type){
		// Uses a linear search by id. A null list or no match yields a new type with that id and a
		// fixed fallback name, never null. The new object is not added to the list, so repeated
		// misses create new objects.
		if (types != null) {
			int len = types.size();
			for (int i = 0; i < len; i++) {
				if (types.get(i).getId() == type) {
					return types.get(i);
				}
			}
		}
		return new CertificateTypeDO(type, "请截屏给示例商城");
	}
	
	private LogicCertificate(){
		// The watcher runs reset on each login, so lists loaded under an earlier login are
		// dropped.
		ShopBean.getIns().addLoginWatcher(new MainDOBase.LoginWatcher() {
			
			@Override
			public void login() {
				reset();
			}
		});
	}
	
	public static LogicCertificate getIns() {
		// The instance is created on the first call and reused afterwards, so the constructor
		// registers its login watcher only once.
		if (ins == null) {
			ins = new LogicCertificate();
		}
		return ins;
	}
}
