/*
 * Shows a one-time dialog of expiring certificates, contracts, worker papers and goods-inspection
 * notices for the logged-in shop, grouped by the subject they concern. check() loads type names,
 * then requests msg/getNoticeNew. buildNoticeGroups turns the owner/notice JSON into NoticeGroup →
 * OwnerGroup → NoticeItem trees. applyDefaultExpanded sets what starts open, refreshSupplierNames
 * fills missing group names (possibly through org/getOrgs), and showDialogList displays the
 * result. The static fields _shown, _noticeDialog and _sGoodsInspection are shared by every call.
 * Row buttons in the nested adapters call back into the static handlers here, which talk to the
 * server and then prune the shared group list through AdapterNotice, closing the dialog once it is
 * empty.
 */
package com.seldevan.certificate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.CallbackBbg;
import com.seldevan.common.util.MainDOBase;
import com.seldevan.common.util.NetBbg;
import com.seldevan.cons.ShopType;
import com.seldevan.supply.buy.BeanSupplier;
import com.seldevan.supply.buy.LogicSupply;
import com.seldevan.supply.buy.lib.LogicBuyLib;
import com.seldevan.ws.basic.goods.GoodsInspectionDialog;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members; implementing NoticeConstType lets the code use the TYPE_* notice
 * constants without qualification.
 */
public final class DialogNotice implements NoticeConstType{

	private DialogNotice(){}
		
	/**
	 * Threshold on the total cert count across all groups: at 20 or fewer every group and owner
	 * starts expanded, at 21 or more everything starts collapsed except the first group.
	 */
	private static final int DEFAULT_EXPAND_MAX_COUNT=20;
	/** 自有资质组的 subjectId */
	private static final long OWN_SUBJECT_ID=-1;
		
	/**
	 * Stops check() from fetching and showing again. It is set before the async chain starts, so
	 * repeated check() calls during loading do nothing. A login, show(), invalidate() with no
	 * dialog showing, or resetIfActivityInvalid clears it.
	 */
	private static boolean _shown=false;
	/**
	 * The notice dialog currently tracked. showDialogList replaces it after dismissing the
	 * previous one, and its dismiss listener clears it only while it is still the same instance.
	 */
	private static AlertDialog _noticeDialog;
	/**
	 * Label read from resources in check() so that buildCerContent, which has no Activity, can
	 * append it. It stays null until check() has run once.
	 */
	private static String _sGoodsInspection;
	static{
		// A new login clears the shown flag, so the next check() fetches notices for the new
		// account.
		ShopBean.getIns().addLoginWatcher(new MainDOBase.LoginWatcher() {
			@Override
			public void login() {
				_shown=false;
			}
		});
	}
	
	/**
	 * On API levels below 17 only isFinishing is checked, because Activity.isDestroyed is not
	 * available there.
	 */
	static boolean isActivityValid(Activity act){
		return act != null && !act.isFinishing()
				&& (Build.VERSION.SDK_INT < 17 || !act.isDestroyed());
	}

	/**
	 * Called from async callbacks that find their activity gone. It closes the dialog and clears
	 * _shown, so a later check() from a live activity is not blocked by the flag set for the dead
	 * one.
	 */
	private static void resetIfActivityInvalid(Activity act){
		if(!isActivityValid(act)){
			dismissNoticeDialog();
			_shown=false;
		}
	}
	
	/**
	 * dismiss() can throw if the window is already detached; the exception is logged, and the
	 * reference is cleared either way.
	 */
	private static void dismissNoticeDialog(){
		if(_noticeDialog != null){
			try{
				if(_noticeDialog.isShowing()){
					_noticeDialog.dismiss();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			_noticeDialog=null;
		}
	}
	
	/**
	 * Forces a fresh fetch even after a dialog was already shown in this session.
	 */
	public static void show(Activity aty){
		_shown=false;
		check(aty);
	}
	
	/**
	 * 通知对话框未显示时允许再次检查
	 */
	public static void invalidate(){
		// While a notice dialog is on screen the flag is kept, so the next check() cannot stack a
		// second dialog on top.
		if(_noticeDialog == null || !_noticeDialog.isShowing()){
			_shown=false;
		}
	}
	
	/**
	 * Entry point. It does nothing for a dead activity or when already shown, otherwise it starts
	 * the type-load → notice request → group build → name lookup → dialog chain.
	 */
	public static void check(final Activity aty){
		if(!isActivityValid(aty)){
			return ;
		}
		if(_shown){
			return;
		}
		// The flag stays true when the server later returns nothing to show, so the request is not
		// repeated until one of the resets clears it.
		_shown=true;
		// Must be cached before buildCerContent runs, because that method appends this label for
		// goods-type notices.
		_sGoodsInspection = aty.getString(R.string.inspection_report);
		// The notice request starts only inside this callback; buildCerContent then reads org and
		// user type names from the same LogicCertificate instance.
		LogicCertificate.getIns().ensureTypesLoaded(new CallbackBbg() {
			@Override
			public void suc(Object rs) {
				// The activity may have closed while the types were loading.
				if(!isActivityValid(aty)){
					resetIfActivityInvalid(aty);
					return;
				}
				rqGetNotice(aty);
			}
		});		
	}
	
	/**
	 * GETs msg/getNoticeNew with the shop id and type. An empty body or "F" means no notices;
	 * otherwise the body is a JSON array of owners, each with id, name and a notices array.
	 */
	private static void rqGetNotice(final Activity aty){
		ShopBean sb=ShopBean.getIns();
		NetBbg.getBbgUiNoAuth(new StringBuilder("msg/getNoticeNew").append("?id=").append(sb.getId())
				.append("&rqT=").append(sb.getType()), false, new Handler(){
			@Override
			public void handleMessage(Message ms) {
				if(!isActivityValid(aty)){
					resetIfActivityInvalid(aty);
					return;
				}
				if(ms.obj == null){
					return;
				}
				String cer=ms.obj.toString();
				// An empty or "F" response ends the chain quietly, and _shown stays set.
				if(cer.length()==0 || "F".equals(cer)){
					return;
				}
				try{
					// A body that is not a JSON array is logged and dropped, so no dialog appears.
					JSONArray ja=new JSONArray(cer);
					if(ja.length()==0){
						return;
					}
					showDialog(aty, ja);
				}catch(JSONException e){
					e.printStackTrace();
				}
			}
		});
	}

	private static void showDialog(final Activity aty, JSONArray ja){
		if(!isActivityValid(aty)){
			resetIfActivityInvalid(aty);
			return;
		}
		// Today is converted through the same day-number → midnight Calendar path as each notice's
		// end value, so getExpireText compares the two on the same scale.
		int day=MyUtils.getDay(Calendar.getInstance());
		Calendar cldToday=dayToCalendar(day);
		LogicCertificate logicCer=LogicCertificate.getIns();
		// The shop's own id separates its own notices from notices of other owners.
		final List<NoticeGroup> groups=buildNoticeGroups(aty, ja, logicCer, cldToday, ShopBean.getIns().getId());
		// When there are no groups, nothing is shown, and _shown stays true.
		if(groups.isEmpty()){
			return;
		}
		applyDefaultExpanded(groups);
		// Names are resolved before the list is built so group headers can show them. This may
		// involve a network round trip, so the dialog appears in the callback.
		refreshSupplierNames(aty, groups, new Runnable() {
			@Override
			public void run() {
				if(!isActivityValid(aty)){
					resetIfActivityInvalid(aty);
					return;
				}
				showDialogList(aty, groups);
			}
		});
	}

	private static void showDialogList(final Activity aty, final List<NoticeGroup> groups){
		if(!isActivityValid(aty)){
			resetIfActivityInvalid(aty);
			return;
		}
		// Inflated without a parent because AlertDialog.setView attaches it later.
		View vLv=LayoutInflater.from(aty).inflate(R.layout.dialog_lv, null);
		ListView lv=(ListView)vLv.findViewById(R.id.dlv);
		// A null listener on the positive button just closes the dialog. The negative button opens
		// the full certificate screen. Non-cancelable means the back key and outside touches do
		// not close it.
		final AlertDialog noticeDialog = new AlertDialog.Builder(aty)
				.setTitle(R.string.notice_cer_expire_title)
				.setView(vLv)
				.setPositiveButton(R.string.known, null)
				.setNegativeButton(R.string.certificate_title_all, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int i) {
						aty.startActivity(new Intent(aty, ActCertificateNew.class));
					}
				})
				.setCancelable(false)
				.create();
		// The adapter keeps the dialog so row actions can dismiss it once the last group is
		// removed.
		AdapterNotice adapter=new AdapterNotice(aty, groups, noticeDialog);
		lv.setAdapter(adapter);
		// The old dialog is closed before the reference is replaced, so only one notice dialog is
		// tracked at a time.
		dismissNoticeDialog();
		_noticeDialog = noticeDialog;
		// The identity check keeps a late dismissal of an older dialog from clearing the reference
		// to this newer one.
		noticeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if(_noticeDialog == dialog){
					_noticeDialog = null;
				}
			}
		});
		noticeDialog.show();
		// Set again because a reset during the async chain may have cleared it.
		_shown=true;
	}

	/**
	 * 解析通知为 owner→certs 列表，再按去重后的 idsRelated 将 owner 挂到各客户层分组下。
	 */
	private static List<NoticeGroup> buildNoticeGroups(Activity aty, JSONArray ownersJa,
			LogicCertificate logicCer, Calendar cldToday, long selfSellerId){
		// own notices go into one flat group. relatedMap keeps the other groups keyed by subject
		// id, in first-seen order.
		NoticeGroup ownGroup=null;
		Map<Long, NoticeGroup> relatedMap=new LinkedHashMap<Long, NoticeGroup>();
		String ownTitle=aty.getString(R.string.notice_cer_own);
		
		for(int i=0;i<ownersJa.length();i++){
			JSONObject ownerJo=BbgJSONUtil.getJSONObjectAt(ownersJa, i);
			// Malformed entries are skipped instead of aborting the whole list.
			if(ownerJo == null){
				continue;
			}
			long ownerId=BbgJSONUtil.getLong(ownerJo, "id", 0);
			String ownerName=BbgJSONUtil.getString(ownerJo, "name");
			JSONArray notices=BbgJSONUtil.getJSONArray(ownerJo, "notices");
			// An owner without a notices array produces no group at all.
			if(notices == null){
				continue;
			}
			for(int n=0;n<notices.length();n++){
				JSONObject jo=BbgJSONUtil.getJSONObjectAt(notices, n);
				if(jo == null){
					continue;
				}
				byte type=BbgJSONUtil.getByte(jo, "type", (byte)0);
				// Gives cert and contract notices a "name" taken from their owner when they lack
				// one, so later users of item.jo, such as the upload dialog, receive it.
				fillOwnerNameOnJo(jo, type, ownerName);
				NoticeItem item=new NoticeItem();
				item.jo=jo;
				item.type=type;
				item.ownerId=ownerId;
				item.idsRelated=parseIdsRelated(BbgJSONUtil.getString(jo, "idsRelated"));
				// Content is built once here. Only goods types get the item name as a prefix.
				item.content=buildCerContent(jo, logicCer, cldToday, isGoodsType(type));
				// Fills supplierMap from the supplier cache, when it is loaded, for each related
				// id.
				resolveSuppliersFromCache(item);
				if(item.idsRelated.length == 0){
					// A notice with no related ids from another owner is grouped under that
					// owner's own id. The group subject then equals its single owner, which
					// isMergedOwnerLayer treats as a merged layer.
					if(ownerId != selfSellerId){
						NoticeGroup related=relatedMap.get(ownerId);
						if(related == null){
							related=new NoticeGroup();
							related.own=false;
							related.subjectId=ownerId;
							related.subjectName=ownerName;
							relatedMap.put(ownerId, related);
						}else if(related.subjectName == null || related.subjectName.length() == 0){
							related.subjectName=ownerName;
						}
						getOrCreateOwner(related, ownerId, ownerName).certs.add(item);
						continue;
					}
					if(ownGroup == null){
						ownGroup=new NoticeGroup();
						ownGroup.own=true;
						ownGroup.subjectId=OWN_SUBJECT_ID;
						ownGroup.subjectName=ownTitle;
					}
					ownGroup.certs.add(item);
					continue;
				}
				// The same NoticeItem is added under every related id. For example, owner 7 with
				// idsRelated "3,5,3" parses to [3,5], and the item sits in group 3/owner 7 and
				// group 5/owner 7. Groups created here have no name until refreshSupplierNames.
				for(int j=0;j<item.idsRelated.length;j++){
					long sellerId=item.idsRelated[j];
					NoticeGroup related=relatedMap.get(sellerId);
					if(related == null){
						related=new NoticeGroup();
						related.own=false;
						related.subjectId=sellerId;
						relatedMap.put(sellerId, related);
					}
					getOrCreateOwner(related, ownerId, ownerName).certs.add(item);
				}
			}
		}
		
		List<NoticeGroup> groups=new ArrayList<NoticeGroup>();
		// The own group, when present, comes first, followed by the related groups in first-seen
		// order.
		if(ownGroup != null && !ownGroup.certs.isEmpty()){
			groups.add(ownGroup);
		}
		groups.addAll(relatedMap.values());
		return groups;
	}

	/**
	 * Writes only when the notice has no non-empty "name". A JSONException from put is ignored,
	 * leaving the notice unchanged.
	 */
	private static void fillOwnerNameOnJo(JSONObject jo, byte type, String ownerName){
		if(ownerName == null || ownerName.length() == 0){
			return;
		}
		if(type != TYPE_CERTIFICATE && type != TYPE_CONTRACT){
			return;
		}
		String exist=BbgJSONUtil.getString(jo, "name");
		if(exist == null || exist.length() <= 0){
			try{
				jo.put("name", ownerName);
			}catch(JSONException e){}
		}
	}
	
	/**
	 * Linear search by ownerId keeps owners unique within a group, in insertion order.
	 */
	private static OwnerGroup getOrCreateOwner(NoticeGroup related, long ownerId, String ownerName){
		for(int i=0;i<related.owners.size();i++){
			OwnerGroup og=related.owners.get(i);
			if(og.ownerId == ownerId){
				return og;
			}
		}
		OwnerGroup og=new OwnerGroup();
		og.ownerId=ownerId;
		og.ownerName=ownerName;
		related.owners.add(og);
		return og;
	}

	/**
	 * The four goods-inspection types get a name prefix in their content, the goods action
	 * buttons, and GoodsInspectionDialog for updates.
	 */
	private static boolean isGoodsType(byte type){
		return type == TYPE_GOODS_FACTORY || type == TYPE_GOODS_WORKSHOP
				|| type == TYPE_GOODS_CHAIN || type == TYPE_GOODS_SUPPLIER;
	}

	/**
	 * An own group counts its flat certs; other groups sum over their owners. An item listed under
	 * two groups is counted in each.
	 */
	private static int countGroupCers(NoticeGroup group){
		int total=0;
		if(group.own){
			return group.certs.size();
		}
		for(int i=0;i<group.owners.size();i++){
			total += group.owners.get(i).certs.size();
		}
		return total;
	}

	private static int countDisplayCers(List<NoticeGroup> groups){
		int total=0;
		for(int i=0;i<groups.size();i++){
			total += countGroupCers(groups.get(i));
		}
		return total;
	}

	/**
	 * 证件总数不大于阈值时默认全部展开；首组始终展开；首组为未合并的供应商组时展开其首位 OwnerGroup；
	 * 首组为自有资质或已合并的单供应商层（组与 owner 同一）时只展开首 NoticeGroup。
	 */
	private static void applyDefaultExpanded(List<NoticeGroup> groups){
		if(groups.isEmpty()){
			return;
		}
		// Worked example: groups with 8, 9 and 6 certs give 23 > 20, so all start collapsed and
		// only the first group (plus its first owner when not merged) opens. Groups with 8, 9 and
		// 3 give 20, so all start expanded.
		boolean expandAll=countDisplayCers(groups) <= DEFAULT_EXPAND_MAX_COUNT;
		for(int i=0;i<groups.size();i++){
			NoticeGroup group=groups.get(i);
			group.expanded=expandAll;
			for(int j=0;j<group.owners.size();j++){
				group.owners.get(j).expanded=expandAll;
			}
		}
		NoticeGroup first=groups.get(0);
		first.expanded=true;
		// An own group has no owners. A merged layer renders its owner's certs directly, so the
		// owner's expanded flag is unused there.
		if(!first.own && !isMergedOwnerLayer(first) && !first.owners.isEmpty()){
			first.owners.get(0).expanded=true;
		}
	}

	private static boolean isOwnGroup(NoticeGroup group){
		return group != null && group.own;
	}

	/** 非自有组仅 1 个 owner，且该 owner 即组主体 */
	private static boolean isMergedOwnerLayer(NoticeGroup group){
		// Such a group is drawn with its owner's certs directly under the group header, without an
		// owner row.
		return group != null && !group.own && group.owners.size() == 1
				&& group.owners.get(0).ownerId == group.subjectId;
	}

	/**
	 * @param idsStr 逗号分隔的客户 id；null/空 表示自有资质
	 */
	private static long[] parseIdsRelated(String idsStr){
		// Example: " 3, 5,,x,3" gives [3,5]. Blanks are skipped, non-numeric parts are dropped,
		// and duplicates keep their first position. When every part is invalid, the result is
		// empty, and the notice is treated like one without related ids.
		if(idsStr == null || idsStr.length() == 0){
			return new long[0];
		}
		Set<Long> ids=new LinkedHashSet<Long>();
		String[] parts=idsStr.split(",");
		for(int i=0;i<parts.length;i++){
			String part=parts[i].trim();
			if(part.length() == 0){
				continue;
			}
			try{
				ids.add(Long.parseLong(part));
			}catch(NumberFormatException e){}
		}
		long[] result=new long[ids.size()];
		int j=0;
		for(Long id : ids){
			result[j++]=id;
		}
		return result;
	}
	
	/**
	 * Notices without related ids are left untouched; ids that cannot be found stay out of the
	 * map.
	 */
	private static void resolveSuppliersFromCache(NoticeItem item){
		for(int i=0;i<item.idsRelated.length;i++){
			long id=item.idsRelated[i];
			BeanSupplier supplier=resolveSupplier(id, item);
			if(supplier != null){
				item.supplierMap.put(id, supplier);
			}
		}
	}

	/** 先查通知自带的 supplierMap，再查 {@link LogicSupply#getSupplier(long)} 缓存 */
	private static BeanSupplier resolveSupplier(long id, NoticeItem item){
		BeanSupplier supplier=item.supplierMap.get(id);
		if(supplier != null){
			return supplier;
		}
		// getSupplier is consulted only when getSuppliers returns a list.
		if(LogicSupply.getIns().getSuppliers() != null){
			return LogicSupply.getIns().getSupplier(id);
		}
		return null;
	}

	/**
	 * 已进货供应商可从 getSuppliers 缓存解析；缺失的再走 org/getOrgs。
	 */
	private static void refreshSupplierNames(final Activity aty, final List<NoticeGroup> groups,
			final Runnable onFinish){
		// Order: take names from the cache, gather non-own subject ids, and keep only those still
		// unresolved. Finish synchronously when none remain; otherwise fetch, distribute, retry
		// the cache and then finish. If the activity is gone when the response arrives, onFinish
		// never runs and resetIfActivityInvalid clears the state instead.
		resolveGroupNamesFromCache(groups);
		long[] allIds=collectAllIds(groups);
		if(allIds.length == 0){
			onFinish.run();
			return;
		}
		String missingIds=buildMissingIds(allIds, groups);
		if(missingIds.length() == 0){
			onFinish.run();
			return;
		}
		rqGetOrgs(aty, missingIds, new CallbackBbg() {
			@SuppressWarnings("unchecked")
			@Override
			public void suc(Object rs) {
				// After a failed request rqGetOrgs passes an empty list. The dialog still appears,
				// and headers without names fall back to the subject id.
				List<BeanSupplier> fetched=(List<BeanSupplier>)rs;
				for(int i=0;i<fetched.size();i++){
					BeanSupplier supplier=fetched.get(i);
					distributeSupplier(groups, supplier);
				}
				resolveGroupNamesFromCache(groups);
				onFinish.run();
			}
		});
	}

	/** 组名已有（接口返回）时不覆盖；自有资质组跳过 */
	private static void resolveGroupNamesFromCache(List<NoticeGroup> groups){
		// Group names from the notice response are kept; only empty names are filled from the
		// supplier cache.
		for(int i=0;i<groups.size();i++){
			NoticeGroup group=groups.get(i);
			if(isOwnGroup(group)){
				continue;
			}
			if(group.subjectName != null && group.subjectName.length() > 0){
				continue;
			}
			if(LogicSupply.getIns().getSuppliers() == null){
				continue;
			}
			BeanSupplier supplier=LogicSupply.getIns().getSupplier(group.subjectId);
			if(supplier != null){
				group.subjectName=supplier.getName();
			}
		}
	}

	/**
	 * Subject ids of the non-own groups, de-duplicated and in group order.
	 */
	private static long[] collectAllIds(List<NoticeGroup> groups){
		Set<Long> ids=new LinkedHashSet<Long>();
		for(int i=0;i<groups.size();i++){
			NoticeGroup group=groups.get(i);
			if(isOwnGroup(group)){
				continue;
			}
			ids.add(group.subjectId);
		}
		long[] result=new long[ids.size()];
		int j=0;
		for(Long id : ids){
			result[j++]=id;
		}
		return result;
	}

	/**
	 * Returns a new list each call, so callers iterate a snapshot of the group's items.
	 */
	private static Iterable<NoticeItem> iterateCerts(NoticeGroup group){
		List<NoticeItem> list=new ArrayList<NoticeItem>();
		if(group.own){
			list.addAll(group.certs);
		} else {
			for(int i=0;i<group.owners.size();i++){
				list.addAll(group.owners.get(i).certs);
			}
		}
		return list;
	}

	/**
	 * Sets the name of every group whose subject matches the id, overwriting any existing name. It
	 * also adds the supplier to each item that lists the id among its related ids.
	 */
	private static void distributeSupplier(List<NoticeGroup> groups, BeanSupplier supplier){
		long id=supplier.getId();
		for(int i=0;i<groups.size();i++){
			NoticeGroup group=groups.get(i);
			if(group.subjectId == id){
				group.subjectName=supplier.getName();
			}
			for(NoticeItem item : iterateCerts(group)){
				for(int j=0;j<item.idsRelated.length;j++){
					if(item.idsRelated[j] == id){
						item.supplierMap.put(id, supplier);
						break;
					}
				}
			}
		}
	}

	/** 已能解析名称的供应商不再发起 org/getOrgs */
	private static String buildMissingIds(long[] ids, List<NoticeGroup> groups){
		// Example: with ids [3,5,9], supplier 3 in the cache and group 5 already named, the result
		// is "9". Ids are joined by commas with no trailing comma; an empty string means no
		// request is needed.
		List<BeanSupplier> suppliers=LogicSupply.getIns().getSuppliers();
		StringBuilder sb=new StringBuilder();
		if(suppliers == null){
			for(int i=0;i<ids.length;i++){
				if(isIdResolved(ids[i], groups)){
					continue;
				}
				if(sb.length() > 0){
					sb.append(',');
				}
				sb.append(ids[i]);
			}
			return sb.toString();
		}
		for(int i=0;i<ids.length;i++){
			long id=ids[i];
			if(LogicSupply.getIns().getSupplier(id) != null){
				continue;
			}
			if(isIdResolved(id, groups)){
				continue;
			}
			if(sb.length() > 0){
				sb.append(',');
			}
			sb.append(id);
		}
		return sb.toString();
	}

	/** 组名已有或已有 supplierMap 则无需再请求 */
	private static boolean isIdResolved(long id, List<NoticeGroup> groups){
		for(int i=0;i<groups.size();i++){
			NoticeGroup group=groups.get(i);
			if(group.subjectId == id && group.subjectName != null && group.subjectName.length() > 0){
				return true;
			}
			for(NoticeItem item : iterateCerts(group)){
				if(item.supplierMap.containsKey(id)){
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * GETs org/getOrgs for a comma-separated id list and maps "data" entries to BeanSupplier. On
	 * failure the callback still receives an empty list. When the activity is gone the callback is
	 * never called.
	 */
	private static void rqGetOrgs(final Activity aty, final String ids, final CallbackBbg callback){
		NetBbg.getBbgUi(new StringBuilder("org/getOrgs").append("?ids=").append(ids),
				false, new Handler(){@Override
			public void handleMessage(Message ms) {
				if(!isActivityValid(aty)){
					resetIfActivityInvalid(aty);
					return;
				}
				List<BeanSupplier> list=new ArrayList<BeanSupplier>();
				if(NetBbg.isSuc(ms)){
					JSONArray ja=BbgJSONUtil.getJSONArray((JSONObject) ms.obj, "data");
					if(ja != null){
						for(int i=0;i<ja.length();i++){
							list.add(new BeanSupplier(BbgJSONUtil.getJSONObjectAt(ja, i), (byte)1));
						}
					}
				}
				if(callback != null){
					callback.suc(list);
				}
			}});
	}

	/**
	 * Handler for a group's remind button. It looks for the subject's supplier in the item's map,
	 * then in the cache, and otherwise fetches that single id; it then dials the supplier's phone
	 * or shows a no-phone toast.
	 */
	static void onRemindUpdate(final Activity aty, final long subjectId, final NoticeItem item){
		if(!isActivityValid(aty)){
			return;
		}
		resolveSuppliersFromCache(item);
		BeanSupplier supplier=resolveSupplier(subjectId, item);
		if(supplier != null){
			dialSupplier(aty, supplier);
			return;
		}
		if(LogicSupply.getIns().getSuppliers() != null){
			supplier=LogicSupply.getIns().getSupplier(subjectId);
		}
		if(supplier != null){
			dialSupplier(aty, supplier);
			return;
		}
		rqGetOrgs(aty, Long.toString(subjectId), new CallbackBbg() {
			@SuppressWarnings("unchecked")
			@Override
			public void suc(Object rs) {
				List<BeanSupplier> ls=(List<BeanSupplier>)rs;
				if(ls.size()>0){
					BeanSupplier sup=ls.get(0);
					// Stored on the item so the next press on the same group skips the request.
					item.supplierMap.put(sup.getId(), sup);
					dialSupplier(aty, sup);
				}else{
					Toast.makeText(aty, R.string.t_tel_null, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	private static void dialSupplier(final Activity aty, BeanSupplier supplier){
		if(!isActivityValid(aty)){
			return;
		}
		// A missing supplier or an empty phone number both show the same no-phone toast instead of
		// dialing.
		if(supplier == null || supplier.getTel() == null || supplier.getTel().length() == 0){
			Toast.makeText(aty, R.string.t_tel_null, Toast.LENGTH_SHORT).show();
		}else{
			MyUtils.dial(aty, supplier.getTel());
		}
	}

	/** idsRelated 为空即自有通知 */
	private static boolean isOwnNotice(NoticeItem item){
		// This also matches notices of another owner that carry no related ids, so
		// putFactoryIfNotOwn sends no factory for them.
		return item != null && item.idsRelated.length == 0;
	}

	/**
	 * Decides the goods actions: these accounts remove goods from the buy library, while other
	 * accounts take goods offline or delete them.
	 */
	private static boolean isCaterAccount(){
		return ShopBean.getIns().getType() == ShopType.TYPE_CATER;
	}

	private static String goodsStatusUrl(){
		if(ShopBean.getIns().getType() == ShopType.TYPE_WHOLESALER){}
		return "supply/setGoodsStatus";
	}

	private static String goodsDelUrl(){
		return "supply/delGoods";
	}

	/** 自有商品不传 factory；通知内供货商商品传 factory 表示商品owner */
	private static void putFactoryIfNotOwn(Map<String, Object> map, NoticeItem item){
		if(!isOwnNotice(item)){
			map.put("factory", item.ownerId);
		}
	}

	/** {@link AdapterNoticeCer} 删除商品公共库 / 下架 / 删除成功后调用 */
	private static void onGoodsActionSuc(final Activity aty, final NoticeItem item,
			final AdapterNotice adapter, final AlertDialog noticeDialog){
		if(!isActivityValid(aty)){
			return;
		}
		adapter.removeCer(item, new Runnable() {
			@Override
			public void run() {
				noticeDialog.dismiss();
			}
		});
	}

	static void confirmAndRemoveBuyLib(final Activity aty, final NoticeItem item,
			final AdapterNotice adapter, final AlertDialog noticeDialog){
		if(!isActivityValid(aty)){
			return;
		}
		// The confirmation names the goods using the notice's "name" field.
		String name=BbgJSONUtil.getString(item.jo, "name");
		String msg=aty.getString(R.string.buy_lib_remove_goods_confirm, name);
		new AlertDialog.Builder(aty)
				.setTitle(R.string.dialog_alert)
				.setMessage(msg)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int i) {
				rqRemoveBuyLib(aty, item, adapter, noticeDialog);
			}
		}).create().show();
	}

	private static void rqRemoveBuyLib(final Activity aty, final NoticeItem item,
			final AdapterNotice adapter, final AlertDialog noticeDialog){
		// The notice owner serves as the supplier id and the notice's "id" as the goods id, which
		// defaults to 0 when absent.
		LogicBuyLib.getIns().rqDelGoods(aty, item.ownerId, BbgJSONUtil.getLong(item.jo, "id", 0),
				new CallbackBbg() {
					@Override
					public void suc(Object rs) {
						onGoodsActionSuc(aty, item, adapter, noticeDialog);
					}
				});
	}

	static void confirmAndOfflineGoods(final Activity aty, final NoticeItem item,
			final AdapterNotice adapter, final AlertDialog noticeDialog){
		if(!isActivityValid(aty)){
			return;
		}
		new AlertDialog.Builder(aty)
				.setTitle(R.string.dialog_alert)
				.setMessage(R.string.confirm_offline)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int i) {
						rqOfflineGoods(aty, item, adapter, noticeDialog);
					}
				}).create().show();
	}

	private static void rqOfflineGoods(final Activity aty, final NoticeItem item,
			final AdapterNotice adapter, final AlertDialog noticeDialog){
		ShopBean sb=ShopBean.getIns();
		// The status request carries normal=false plus the shop's mode, id and type. On failure
		// the server's msg is toasted, and a null response is ignored silently.
		Map<String, Object> rqMap=new HashMap<String, Object>();
		rqMap.put("id", BbgJSONUtil.getLong(item.jo, "id", 0));
		rqMap.put("mode", sb.getMode());
		rqMap.put("normal", false);
		rqMap.put("sid", sb.getId());
		rqMap.put("st", sb.getType());
		putFactoryIfNotOwn(rqMap, item);
		NetBbg.postBbgUi(goodsStatusUrl(), rqMap, true,
				new Handler(){@Override
			public void handleMessage(Message ms) {
				if(!isActivityValid(aty)){
					resetIfActivityInvalid(aty);
					return;
				}
				JSONObject jo=(JSONObject)ms.obj;
				if(NetBbg.isSuc(jo)){
					onGoodsActionSuc(aty, item, adapter, noticeDialog);
				}else if(jo != null){
					Toast.makeText(aty, BbgJSONUtil.getString(jo, "msg"), Toast.LENGTH_SHORT).show();
				}
			}});
	}

	static void confirmAndDelGoods(final Activity aty, final NoticeItem item,
			final AdapterNotice adapter, final AlertDialog noticeDialog){
		if(!isActivityValid(aty)){
			return;
		}
		String name=BbgJSONUtil.getString(item.jo, "name");
		// The message is built as fixed text + goods name + fixed text.
		StringBuilder msg=new StringBuilder(aty.getString(R.string.mt2_d_del_0)).append(name)
				.append(aty.getString(R.string.mt2_d_del_goods_1));
		new AlertDialog.Builder(aty)
				.setTitle(R.string.dialog_alert)
				.setMessage(msg)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.d_del_pos, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int i) {
				rqDelGoodsFromNotice(aty, item, adapter, noticeDialog);
			}
		}).create().show();
	}
	
	private static void rqDelGoodsFromNotice(final Activity aty, final NoticeItem item,
			final AdapterNotice adapter, final AlertDialog noticeDialog){
		ShopBean sb=ShopBean.getIns();
		// Same identifying fields as the status request minus mode and normal, plus the device
		// udid.
		Map<String, Object> rqMap=new HashMap<String, Object>();
		rqMap.put("id", BbgJSONUtil.getLong(item.jo, "id", 0));
		rqMap.put("sid", sb.getId());
		rqMap.put("st", sb.getType());
		rqMap.put("udid", sb.getUdid());
		putFactoryIfNotOwn(rqMap, item);
		NetBbg.postBbgUi(goodsDelUrl(), rqMap, true,
				new Handler(){@Override
			public void handleMessage(Message ms) {
				if(!isActivityValid(aty)){
					resetIfActivityInvalid(aty);
					return;
				}
				JSONObject jo=(JSONObject)ms.obj;
				if(NetBbg.isSuc(jo)){
					Toast.makeText(aty, R.string.t_del_goods_suc, Toast.LENGTH_SHORT).show();
					onGoodsActionSuc(aty, item, adapter, noticeDialog);
				}else if(jo != null){
					Toast.makeText(aty, BbgJSONUtil.getString(jo, "msg"), Toast.LENGTH_SHORT).show();
				}
			}});
	}
	
	/** owner 含资质或合同（type 1/2）时可查询其商品 */
	private static boolean ownerHasCerOrContract(OwnerGroup owner){
		if(owner == null){
			return false;
		}
		// Returns at the first cert or contract found; goods-only owners get no query button.
		for(int i=0;i<owner.certs.size();i++){
			byte type=owner.certs.get(i).type;
			if(type == TYPE_CERTIFICATE || type == TYPE_CONTRACT){
				return true;
			}
		}
		return false;
	}

	/**
	 * GETs supply/getGoodsesFactory for one owner and maps "data" to NoticeSupplyGoods, with
	 * missing numbers defaulting to 0 and null entries skipped. The callback runs only on success.
	 * Failures toast the server msg, or a generic data-error text when it is empty.
	 */
	private static void rqGetGoodsesSupply(final Activity aty, final long factoryId, final CallbackBbg callback){
		ShopBean sb=ShopBean.getIns();
		NetBbg.getBbgUi(new StringBuilder("supply/getGoodsesFactory").append("?rqT=").append(sb.getType())
				.append("&id=").append(sb.getId())
				.append("&factory=").append(factoryId),
				true, new Handler(){@Override
			public void handleMessage(Message ms) {
				if(!isActivityValid(aty)){
					resetIfActivityInvalid(aty);
					return;
				}
				if(NetBbg.isSuc(ms)){
					List<NoticeSupplyGoods> list=new ArrayList<NoticeSupplyGoods>();
					JSONArray ja=BbgJSONUtil.getJSONArray((JSONObject)ms.obj, "data");
					if(ja != null){
						for(int i=0;i<ja.length();i++){
							JSONObject gJo=BbgJSONUtil.getJSONObjectAt(ja, i);
							if(gJo == null){
								continue;
							}
							NoticeSupplyGoods g=new NoticeSupplyGoods();
							g.id=BbgJSONUtil.getLong(gJo, "id", 0);
							g.fgid=BbgJSONUtil.getLong(gJo, "fgid", 0);
							g.name=BbgJSONUtil.getString(gJo, "name");
							g.status=BbgJSONUtil.getByte(gJo, "status", (byte)0);
							list.add(g);
						}
					}
					if(callback != null){
						callback.suc(list);
					}
				}else{
					String err=null;
					if(ms.obj instanceof JSONObject){
						err=BbgJSONUtil.getString((JSONObject)ms.obj, "msg");
					}
					if(err == null || err.length() == 0){
						err=aty.getString(R.string.ag_t_data_error);
					}
					Toast.makeText(aty, err, Toast.LENGTH_SHORT).show();
				}
			}});
	}
	
	static void onOwnerQueryGoods(final Activity aty, final OwnerGroup owner,
			final AdapterNotice adapter, final AlertDialog noticeDialog){
		if(!isActivityValid(aty)){
			return;
		}
		if(owner == null){
			return;
		}
		// The goods list is fetched once per OwnerGroup and then reused, including local removals.
		// An empty list is also cached, since only null triggers a request.
		if(owner.goodsList != null){
			showOwnerGoodsDialog(aty, owner, adapter, noticeDialog);
			return;
		}
		rqGetGoodsesSupply(aty, owner.ownerId, new CallbackBbg() {
			@SuppressWarnings("unchecked")
			@Override
			public void suc(Object rs) {
				owner.goodsList=(List<NoticeSupplyGoods>)rs;
				showOwnerGoodsDialog(aty, owner, adapter, noticeDialog);
			}
		});
	}

	/**
	 * Lists the owner's goods using NoticeSupplyGoods.toString. The ArrayAdapter wraps goodsList
	 * itself, so removals from that list appear after notifyDataSetChanged.
	 */
	private static void showOwnerGoodsDialog(final Activity aty, final OwnerGroup owner,
			final AdapterNotice noticeAdapter, final AlertDialog noticeDialog){
		if(!isActivityValid(aty)){
			return;
		}
		final List<NoticeSupplyGoods> goodsList=owner.goodsList;
		String title=owner.ownerName;
		if(title == null || title.length() == 0){
			title=aty.getString(R.string.related_goods);
		}
		final ArrayAdapter<NoticeSupplyGoods> adaGoods=new ArrayAdapter<>(aty,
				android.R.layout.simple_list_item_1, goodsList);
		// No listener is passed to setAdapter. The item listener is set on the dialog's ListView
		// after create(), and it does not dismiss the goods dialog, so the list stays open for
		// further actions.
		final AlertDialog goodsDialog=new AlertDialog.Builder(aty)
				.setAdapter(adaGoods, null).setTitle(title).create();
		goodsDialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position indexes goodsList directly; it stays aligned because the adapter shares
				// that list.
				NoticeSupplyGoods goods=goodsList.get(position);
				onOwnerGoodsClick(aty, owner, goods, goodsList, adaGoods, goodsDialog,
						noticeAdapter, noticeDialog);
			}
		});
		goodsDialog.show();
	}
	
	private static void onOwnerGoodsClick(final Activity aty, final OwnerGroup owner,
			final NoticeSupplyGoods goods, final List<NoticeSupplyGoods> list,
			final ArrayAdapter<NoticeSupplyGoods> adapterGoods, final AlertDialog goodsDialog,
			final AdapterNotice noticeAdapter, final AlertDialog noticeDialog){
		// Buy-library removal works by fgid, so goods with no positive fgid show a data-error
		// toast.
		if(isCaterAccount()){
			if(goods.fgid <= 0){
				Toast.makeText(aty, R.string.ag_t_data_error, Toast.LENGTH_SHORT).show();
				return;
			}
			String msg=aty.getString(R.string.buy_lib_remove_goods_confirm, goods.name);
			new AlertDialog.Builder(aty).setTitle(R.string.dialog_alert).setMessage(msg)
					.setNegativeButton(R.string.cancel, null)
					.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface d, int i) {
							LogicBuyLib.getIns().rqDelGoods(aty, owner.ownerId, goods.fgid,
									new CallbackBbg() {
										@Override
										public void suc(Object rs) {
											applyBuyLibDelResponse(aty, owner.ownerId, list,
													adapterGoods, goodsDialog, noticeAdapter,
													noticeDialog, (JSONObject)rs);
										}
									});
						}
					}).create().show();
		}else{
			new AlertDialog.Builder(aty)
					.setTitle(R.string.dialog_alert)
					.setMessage(R.string.notice_owner_goods_del_msg)
					.setNegativeButton(R.string.cancel, null)
					.setNeutralButton(R.string.goods_status_offline, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface d, int i) {
							// The offline action always sends the owner as factory.
							rqOfflineGoodsById(aty, goods.id, owner.ownerId, true, new CallbackBbg() {
								@Override
								public void suc(Object rs) {
									removeOwnerGoodsFromList(list, adapterGoods, goods, goodsDialog);
								}
							});
						}
					})
					.setPositiveButton(R.string.d_del_pos, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface d, int i) {
							// Example: when the owner id equals the shop's own id, the delete
							// request carries no factory parameter.
							boolean withFactory=owner.ownerId != ShopBean.getIns().getId();
							rqDelGoodsById(aty, goods.id, owner.ownerId, withFactory, new CallbackBbg() {
								@Override
								public void suc(Object rs) {
									Toast.makeText(aty, R.string.t_del_goods_suc, Toast.LENGTH_SHORT).show();
									removeOwnerGoodsFromList(list, adapterGoods, goods, goodsDialog);
								}
							});
						}
					}).create().show();
		}
	}

	/**
	 * Walks backwards so removals do not shift indexes still to be visited, and removes every
	 * entry with the id.
	 */
	private static void removeOwnerGoodsById(List<NoticeSupplyGoods> list,
			ArrayAdapter<NoticeSupplyGoods> adapterGoods, long goodsId){
		if(list == null){
			return;
		}
		for(int i=list.size()-1;i>=0;i--){
			if(list.get(i).id == goodsId){
				list.remove(i);
			}
		}
		if(adapterGoods != null){
			adapterGoods.notifyDataSetChanged();
		}
	}

	/**
	 * Removes by object and closes only the goods dialog when it empties; the notice dialog is
	 * left as it is.
	 */
	static void removeOwnerGoodsFromList(List<NoticeSupplyGoods> list,
			ArrayAdapter<NoticeSupplyGoods> adapterGoods, NoticeSupplyGoods goods, AlertDialog goodsDialog){
		list.remove(goods);
		adapterGoods.notifyDataSetChanged();
		if(list.isEmpty() && goodsDialog != null){
			goodsDialog.dismiss();
		}
	}

	/** 按返回的 [供应商 id, 商品 id] 列表，同步移除本地采购库、商品列表与通知中的对应商品 */
	static void applyBuyLibDelResponse(Activity aty, long factoryOwnerId, List<NoticeSupplyGoods> goodsList,
			ArrayAdapter<NoticeSupplyGoods> adapterGoods, AlertDialog goodsDialog, AdapterNotice noticeAdapter,
			AlertDialog noticeDialog, JSONObject jo){
		if(!isActivityValid(aty)){
			return;
		}
		// goods id → fgid is captured before the loop, because removeOwnerGoodsById drops entries
		// from goodsList while the loop still needs their fgid.
		Map<Long, Long> idToFgid=new HashMap<Long, Long>();
		if(goodsList != null){
			for(int i=0;i<goodsList.size();i++){
				NoticeSupplyGoods g=goodsList.get(i);
				idToFgid.put(g.id, g.fgid);
			}
		}
		JSONArray data=BbgJSONUtil.getJSONArray(jo, "data");
		if(data != null){
			for(int i=0;i<data.length();i++){
				JSONArray pair=data.optJSONArray(i);
				// Malformed pairs are skipped. optLong yields 0 for non-numeric values.
				if(pair == null || pair.length() < 2){
					continue;
				}
				long supplierId=pair.optLong(0);
				long goodsId=pair.optLong(1);
				Long fgidObj=idToFgid.get(goodsId);
				long fgid=fgidObj != null ? fgidObj : 0L;
				LogicBuyLib.getIns().removeLocalGoods(supplierId, goodsId);
				removeOwnerGoodsById(goodsList, adapterGoods, goodsId);
				// Example: pair [4,11] where goods 11 has fgid 900 removes goods-type notices
				// whose jo id is 900 under group 4, owner factoryOwnerId. Goods without a known
				// fgid leave the notices unchanged.
				if(noticeAdapter != null && fgid > 0){
					noticeAdapter.removeGoodsBySupplierOwnerFgid(supplierId,
							factoryOwnerId, fgid);
				}
			}
		}
		if(adapterGoods != null){
			adapterGoods.notifyDataSetChanged();
		}
		if(goodsList != null && goodsList.isEmpty() && goodsDialog != null && goodsDialog.isShowing()){
			goodsDialog.dismiss();
		}
		// removeGoodsBySupplierOwnerFgid does not notify by itself, so the refresh happens here
		// once, after all pairs.
		if(noticeAdapter != null){
			noticeAdapter.notifyDataSetChanged();
			if(noticeAdapter.getCount() == 0 && noticeDialog != null){
				noticeDialog.dismiss();
			}
		}
	}
	
	/**
	 * Like rqOfflineGoods but for an explicit goods id. The callback receives the response object,
	 * and failures toast the server msg.
	 */
	static void rqOfflineGoodsById(final Activity aty, long goodsId, long factoryId,
			boolean withFactory, final CallbackBbg callback){
		ShopBean sb=ShopBean.getIns();
		Map<String, Object> rqMap=new HashMap<String, Object>();
		rqMap.put("id", goodsId);
		rqMap.put("mode", sb.getMode());
		rqMap.put("normal", false);
		rqMap.put("sid", sb.getId());
		rqMap.put("st", sb.getType());
		if(withFactory){
			rqMap.put("factory", factoryId);
		}
		NetBbg.postBbgUi(goodsStatusUrl(), rqMap, true,
				new Handler(){@Override
			public void handleMessage(Message ms) {
				if(!isActivityValid(aty)){
					resetIfActivityInvalid(aty);
					return;
				}
				JSONObject jo=(JSONObject)ms.obj;
				if(NetBbg.isSuc(jo)){
					if(callback != null){
						callback.suc(jo);
					}
				}else if(jo != null){
					Toast.makeText(aty, BbgJSONUtil.getString(jo, "msg"), Toast.LENGTH_SHORT).show();
				}
			}});
	}
	
	/**
	 * Like rqDelGoodsFromNotice but for an explicit goods id; factory is included only when
	 * withFactory is set.
	 */
	static void rqDelGoodsById(final Activity aty, long goodsId, long factoryId,
			boolean withFactory, final CallbackBbg callback){
		ShopBean sb=ShopBean.getIns();
		Map<String, Object> rqMap=new HashMap<String, Object>();
		rqMap.put("id", goodsId);
		rqMap.put("sid", sb.getId());
		rqMap.put("st", sb.getType());
		rqMap.put("udid", sb.getUdid());
		if(withFactory){
			rqMap.put("factory", factoryId);
		}
		NetBbg.postBbgUi(goodsDelUrl(), rqMap, true,
				new Handler(){@Override
			public void handleMessage(Message ms) {
				if(!isActivityValid(aty)){
					resetIfActivityInvalid(aty);
					return;
				}
				JSONObject jo=(JSONObject)ms.obj;
				if(NetBbg.isSuc(jo)){
					if(callback != null){
						callback.suc(jo);
					}
				}else if(jo != null){
					Toast.makeText(aty, BbgJSONUtil.getString(jo, "msg"), Toast.LENGTH_SHORT).show();
				}
			}});
	}

	static void onClickUpdate(final Activity aty, final NoticeItem item,
			final AdapterNotice adapter, final AlertDialog noticeDialog){
		if(!isActivityValid(aty)){
			return;
		}
		// Cert, contract and worker notices open the upload dialog; goods types open the
		// inspection dialog with the related ids. In each case, completion removes the item and
		// closes the notice dialog once empty. Other types do nothing.
		switch(item.type){
		case TYPE_CERTIFICATE:
		case TYPE_CONTRACT:
		case TYPE_WORKER:
			CertificateUploadDialog.showFromNotice(aty, item.jo, new Runnable() {
				@Override
				public void run() {
					if(!isActivityValid(aty)){
						return;
					}
					adapter.removeCer(item, new Runnable() {
						@Override
						public void run() {
							noticeDialog.dismiss();
						}
					});
				}
			});
			break;
		case TYPE_GOODS_FACTORY:
		case TYPE_GOODS_WORKSHOP:
		case TYPE_GOODS_CHAIN:
		case TYPE_GOODS_SUPPLIER:
			new GoodsInspectionDialog(aty).showFromNotice(item.jo, item.idsRelated, new Runnable() {
				@Override
				public void run() {
					if(!isActivityValid(aty)){
						return;
					}
					adapter.removeCer(item, new Runnable() {
						@Override
						public void run() {
							noticeDialog.dismiss();
						}
					});
				}
			});
			break;
		}
	}
	
	/** @param includeName 为 true 时内容前加名称（商品类通知） */
	private static String buildCerContent(JSONObject jo, LogicCertificate logicCer,
			Calendar cldToday, boolean includeName){
		// Content is [goods name] + type label + expiry text. For example, a contract gives the
		// contract-maker text, then "nameB", then the day count.
		byte type=(byte)BbgJSONUtil.getInt(jo, "type", 0);
		byte typeCer=(byte)BbgJSONUtil.getInt(jo, "typeCer", 0);
		int end=BbgJSONUtil.getInt(jo, "end", 0);
		StringBuilder sb=new StringBuilder();
		if(includeName){
			sb.append(BbgJSONUtil.getString(jo, "name"));
		}
		switch(type){
			case TYPE_CERTIFICATE:
				sb.append(logicCer.getOrgTypeName(typeCer));
				break;
			case TYPE_CONTRACT:
				sb.append(MyUtils.getString(R.string.contract_maker)).append(BbgJSONUtil.getString(jo, "nameB"));
				break;
			case TYPE_WORKER:
				sb.append(logicCer.getUserTypeName(typeCer));
				break;
			case TYPE_GOODS_FACTORY:
			case TYPE_GOODS_WORKSHOP:
			case TYPE_GOODS_CHAIN:
			case TYPE_GOODS_SUPPLIER:
				sb.append(_sGoodsInspection);
				break;
		}
		// An end of 0 or less adds no expiry text.
		sb.append(getExpireText(end, cldToday));
		return sb.toString();
	}

	private static String getExpireText(int end, Calendar cldToday){
		if(end <= 0){
			return"";
		}
		Calendar cldEnd=dayToCalendar(end);
		// The difference in milliseconds is divided by one day and rounded, so an hour's drift
		// from a clock change still lands on whole days. Example: end three days after today gives
		// 3 and the "expires in" text; two days before gives -2 and the "expired" text formatted
		// with 2.
		int diffDays=(int)Math.round((cldEnd.getTimeInMillis() - cldToday.getTimeInMillis()) / 86400000.0);
		if(diffDays>0){
			return String.format(MyUtils.getString(R.string.notice_cer_expire_days), diffDays);
		}else if(diffDays==0){
			return MyUtils.getString(R.string.notice_cer_expire_today);
		}else{
			return String.format(MyUtils.getString(R.string.notice_cer_expired_days), -diffDays);
		}
	}

	private static Calendar dayToCalendar(int day){
		Calendar cld=Calendar.getInstance();
		// Splits a value of 10000*Y + 100*M + D into Y, M and D and sets them as year, month field
		// and day, with the time at midnight.
		int year=day/10000;
		int monthDay=day%10000;
		cld.set(year, monthDay/100, monthDay%100, 0, 0, 0);
		// Milliseconds are cleared too, so two Calendars built from the same day value compare
		// equal.
		cld.set(Calendar.MILLISECOND, 0);
		return cld;
	}

	/**
	 * Supplies the item that the remind button stores a fetched supplier on. Its result is null
	 * only when the group has no certs.
	 */
	private static NoticeItem firstCert(NoticeGroup group){
		if(group.own){
			return group.certs.isEmpty() ? null : group.certs.get(0);
		}
		for(int i=0;i<group.owners.size();i++){
			OwnerGroup og=group.owners.get(i);
			if(!og.certs.isEmpty()){
				return og.certs.get(0);
			}
		}
		return null;
	}

	/**
	 * An own group uses only certs, with subjectId -1; other groups use only owners. expanded
	 * lives here so it survives row rebinding.
	 */
	static final class NoticeGroup{
		final List<NoticeItem> certs=new ArrayList<NoticeItem>();
		final List<OwnerGroup> owners=new ArrayList<OwnerGroup>();
		boolean own;
		long subjectId;
		String subjectName;
		boolean expanded;

		private NoticeGroup(){}
	}

	static final class OwnerGroup{
		long ownerId;
		String ownerName;
		final List<NoticeItem> certs=new ArrayList<NoticeItem>();
		/**
		 * Filled lazily by onOwnerQueryGoods and then reused.
		 */
		List<NoticeSupplyGoods> goodsList;
		boolean expanded;

		private OwnerGroup(){}
	}

	static final class NoticeItem{
		/**
		 * The same instance can sit in several groups. NoticeItem does not override equals, so
		 * list removal matches this exact instance in each group.
		 */
		JSONObject jo;
		String content;
		byte type;
		long ownerId;
		/**
		 * Starts empty, so code can read its length without a null check.
		 */
		long[] idsRelated=new long[0];
		/**
		 * Related id → supplier for this notice, filled from the cache, org/getOrgs or a remind
		 * lookup.
		 */
		final Map<Long, BeanSupplier> supplierMap=new HashMap<Long, BeanSupplier>();

		private NoticeItem(){}
	}

	static final class NoticeSupplyGoods{
		long id;
		long fgid;
		String name;
		byte status;

		private NoticeSupplyGoods(){}

		@Override
		public String toString() {
			// Status 0 shows the plain name; any other status appends "-" and the offline label.
			return status == 0 ? name : new StringBuilder(name).append("-")
					.append(MyUtils.getString(R.string.goods_status_offline)).toString();
		}
	}

	/**
	 * Rows for one list of notices. Parent adapters create a new instance on every bind, wrapping
	 * the group's or owner's live cert list.
	 */
	static final class AdapterNoticeCer extends BaseAdapter{

		private final List<NoticeItem> _certs;
		private final LayoutInflater _inf;
		final Activity _activity;
		final AdapterNotice _parentAdapter;
		final AlertDialog _noticeDialog;

		AdapterNoticeCer(Activity activity, List<NoticeItem> certs, AdapterNotice parentAdapter,
				AlertDialog noticeDialog){
			_activity=activity;
			_certs=certs;
			_inf=LayoutInflater.from(activity);
			_parentAdapter=parentAdapter;
			_noticeDialog=noticeDialog;
		}

		@Override
		public int getCount() {
			return _certs.size();
		}

		@Override
		public NoticeItem getItem(int position) {
			return _certs.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if(convertView == null){
				convertView=_inf.inflate(R.layout.order_dg_notice_item, parent, false);
				holder=new ViewHolder();
				holder.tvContent=(TextView)convertView.findViewById(R.id.odni_tv_content);
				holder.btUpdate=(Button)convertView.findViewById(R.id.odni_bt_update);
				holder.btRemind=(Button)convertView.findViewById(R.id.odni_bt_remind);
				holder.btProxy=(Button)convertView.findViewById(R.id.odni_bt_proxy);
				holder.btRemoveLib=(Button)convertView.findViewById(R.id.odni_bt_remove_lib);
				holder.btOffline=(Button)convertView.findViewById(R.id.odni_bt_offline);
				holder.btDelete=(Button)convertView.findViewById(R.id.odni_bt_delete);
				//通知列表不展示供应商
				convertView.findViewById(R.id.odni_tv_suppliers).setVisibility(View.GONE);
				convertView.setTag(holder);
			}else{
				holder=(ViewHolder)convertView.getTag();
			}
			final NoticeItem item=getItem(position);
			holder.tvContent.setText(item.content);
			// Notices with related ids show the proxy button and own ones the update button. Both
			// call onClickUpdate, and the remind button is always hidden in these rows.
			if(item.idsRelated.length > 0){
				holder.btUpdate.setVisibility(View.GONE);
				holder.btRemind.setVisibility(View.GONE);
				holder.btProxy.setVisibility(View.VISIBLE);
				bindUpdateButton(holder.btProxy, item);
			}else{
				holder.btUpdate.setVisibility(View.VISIBLE);
				holder.btRemind.setVisibility(View.GONE);
				holder.btProxy.setVisibility(View.GONE);
				bindUpdateButton(holder.btUpdate, item);
			}
			bindGoodsActionButtons(holder, item);
			return convertView;
		}

		private void bindUpdateButton(Button bt, final NoticeItem item){
			bt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onClickUpdate(_activity, item, _parentAdapter, _noticeDialog);
				}
			});
		}

		private void bindGoodsActionButtons(ViewHolder holder, final NoticeItem item){
			// All three are hidden first, because a recycled row may have shown them for a goods
			// notice.
			holder.btRemoveLib.setVisibility(View.GONE);
			holder.btOffline.setVisibility(View.GONE);
			holder.btDelete.setVisibility(View.GONE);
			if(!isGoodsType(item.type)){
				return;
			}
			if(isCaterAccount()){
				holder.btRemoveLib.setVisibility(View.VISIBLE);
				holder.btRemoveLib.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						confirmAndRemoveBuyLib(_activity, item, _parentAdapter, _noticeDialog);
					}
				});
			} else {
				holder.btOffline.setVisibility(View.VISIBLE);
				holder.btDelete.setVisibility(View.VISIBLE);
				holder.btOffline.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						confirmAndOfflineGoods(_activity, item, _parentAdapter, _noticeDialog);
					}
				});
				holder.btDelete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						confirmAndDelGoods(_activity, item, _parentAdapter, _noticeDialog);
					}
				});
			}
		}

		static final class ViewHolder{
			TextView tvContent;
			Button btUpdate;
			Button btRemind;
			Button btProxy;
			Button btRemoveLib;
			Button btOffline;
			Button btDelete;

			private ViewHolder(){}
		}

	}

	/**
	 * 通知按主体（自有资质 / 供应商）分组的列表适配器。
	 */
	static final class AdapterNotice extends BaseAdapter{

		/**
		 * The same list built in showDialog; removeCer and removeGoodsBySupplierOwnerFgid change
		 * it in place.
		 */
		private final List<NoticeGroup> _groups;
		final Activity _activity;
		private final LayoutInflater _inf;
		final AlertDialog _noticeDialog;

		AdapterNotice(Activity activity, List<NoticeGroup> groups, AlertDialog noticeDialog){
			_activity=activity;
			_groups=groups;
			_inf=LayoutInflater.from(activity);
			_noticeDialog=noticeDialog;
		}

		/**
		 * Walks groups and owners backwards so index removals stay valid. The item is removed from
		 * every group, since one notice can be shared, and emptied owners and groups are pruned.
		 * Example: an item alone in groups 3 and 5 removes both, and onEmpty runs if nothing
		 * remains.
		 */
		void removeCer(NoticeItem item, Runnable onEmpty){
			for(int i=_groups.size()-1;i>=0;i--){
				NoticeGroup group=_groups.get(i);
				if(!group.own){
					for(int j=group.owners.size()-1;j>=0;j--){
						OwnerGroup og=group.owners.get(j);
						og.certs.remove(item);
						if(og.certs.isEmpty()){
							group.owners.remove(j);
						}
					}
					if(group.owners.isEmpty()){
						_groups.remove(i);
					}
					continue;
				}
				group.certs.remove(item);
				if(group.certs.isEmpty()){
					_groups.remove(i);
				}
			}
			notifyDataSetChanged();
			if(_groups.isEmpty() && onEmpty != null){
				onEmpty.run();
			}
		}

		/**
		 * Matches only goods-type notices whose jo id equals fgid, inside the given supplier group
		 * and owner. The caller must call notifyDataSetChanged afterwards.
		 */
		void removeGoodsBySupplierOwnerFgid(long supplierId, long ownerId, long fgid){
			if(fgid <= 0){
				return;
			}
			for(int i=_groups.size()-1;i>=0;i--){
				NoticeGroup group=_groups.get(i);
				if(group.own || group.subjectId != supplierId){
					continue;
				}
				for(int j=group.owners.size()-1;j>=0;j--){
					OwnerGroup owner=group.owners.get(j);
					if(owner.ownerId != ownerId){
						continue;
					}
					for(int k=owner.certs.size()-1;k>=0;k--){
						NoticeItem item=owner.certs.get(k);
						if(!isGoodsType(item.type)){
							continue;
						}
						if(BbgJSONUtil.getLong(item.jo, "id", 0) == fgid){
							owner.certs.remove(k);
						}
					}
					if(owner.certs.isEmpty()){
						group.owners.remove(j);
					}
				}
				if(group.owners.isEmpty()){
					_groups.remove(i);
				}
			}
		}

		@Override
		public int getCount() {
			return _groups.size();
		}

		@Override
		public NoticeGroup getItem(int position) {
			return _groups.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if(convertView == null){
				convertView=_inf.inflate(R.layout.order_dg_notice_group_item, parent, false);
				holder=new ViewHolder();
				holder.tvName=(TextView)convertView.findViewById(R.id.odng_tv_name);
				holder.btRemind=(Button)convertView.findViewById(R.id.odng_bt_remind);
				holder.btQueryGoods=(Button)convertView.findViewById(R.id.odng_bt_bulk_remove);
				holder.lvCers=(ListView)convertView.findViewById(R.id.odng_lv_cers);
				convertView.setTag(holder);
			}else{
				holder=(ViewHolder)convertView.getTag();
			}
			// The header is bound before the merged case, because bindGroupHeader hides the query
			// button and bindMergedQueryGoodsButton may show it again.
			final NoticeGroup group=getItem(position);
			bindGroupHeader(holder, group);
			if(group.own){
				// Own groups list their certs directly, merged layers list their only owner's
				// certs, and other groups show one row per owner.
				holder.lvCers.setAdapter(new AdapterNoticeCer(_activity, group.certs, this, _noticeDialog));
			}else if(isMergedOwnerLayer(group)){
				OwnerGroup owner=group.owners.get(0);
				bindMergedQueryGoodsButton(holder, owner);
				holder.lvCers.setAdapter(new AdapterNoticeCer(_activity, owner.certs, this, _noticeDialog));
			}else{
				holder.lvCers.setAdapter(new AdapterOwner(_activity, group.owners, this, _noticeDialog));
			}
			applyExpanded(holder, group);
			// The toggle is stored on the group, so it survives when the row is rebound.
			holder.tvName.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					group.expanded=!group.expanded;
					applyExpanded(holder, group);
				}
			});
			return convertView;
		}

		/** 合并层没有 owner 标题行，查询商品按钮挂到分组标题行 */
		private void bindMergedQueryGoodsButton(ViewHolder holder, final OwnerGroup owner){
			// Hidden by default, so a recycled header does not keep the button of another group.
			holder.btQueryGoods.setVisibility(View.GONE);
			if(ownerHasCerOrContract(owner)){
				holder.btQueryGoods.setVisibility(View.VISIBLE);
				holder.btQueryGoods.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onOwnerQueryGoods(_activity, owner, AdapterNotice.this, _noticeDialog);
					}
				});
			}
		}

		private void bindGroupHeader(ViewHolder holder, final NoticeGroup group){
			String name=group.subjectName;
			if(name == null || name.length() == 0){
				// A group with no resolved name shows its subject id.
				name=Long.toString(group.subjectId);
			}
			holder.tvName.setText(String.format(_activity.getString(R.string.notice_cer_group_title),
					name, countGroupCers(group)));
			holder.btQueryGoods.setVisibility(View.GONE);
			// Own groups and groups without certs get no remind button.
			if(isOwnGroup(group) || countGroupCers(group) <= 0){
				holder.btRemind.setVisibility(View.GONE);
				return;
			}
			holder.btRemind.setVisibility(View.VISIBLE);
			// The item is captured at bind time; the click handler skips a null item.
			final NoticeItem item=firstCert(group);
			holder.btRemind.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(item != null){
						onRemindUpdate(_activity, group.subjectId, item);
					}
				}
			});
		}

		/**
		 * Only the nested list is hidden; the header row stays visible.
		 */
		static void applyExpanded(ViewHolder holder, NoticeGroup group){
			holder.lvCers.setVisibility(group.expanded ? View.VISIBLE : View.GONE);
		}

		static final class ViewHolder{
			TextView tvName;
			Button btRemind;
			Button btQueryGoods;
			ListView lvCers;

			private ViewHolder(){}
		}

	}

	/**
	 * Owner rows inside a non-merged group, using the same row layout as the group header but with
	 * the remind button always hidden.
	 */
	static final class AdapterOwner extends BaseAdapter{

		private final List<OwnerGroup> _owners;
		private final LayoutInflater _inf;
		final Activity _activity;
		final AdapterNotice _parentAdapter;
		final AlertDialog _noticeDialog;

		AdapterOwner(Activity activity, List<OwnerGroup> owners, AdapterNotice parentAdapter,
				AlertDialog noticeDialog){
			_activity=activity;
			_owners=owners;
			_inf=LayoutInflater.from(activity);
			_parentAdapter=parentAdapter;
			_noticeDialog=noticeDialog;
		}

		@Override
		public int getCount() {
			return _owners.size();
		}

		@Override
		public OwnerGroup getItem(int position) {
			return _owners.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if(convertView == null){
				convertView=_inf.inflate(R.layout.order_dg_notice_group_item, parent, false);
				holder=new ViewHolder();
				holder.tvName=(TextView)convertView.findViewById(R.id.odng_tv_name);
				holder.btRemind=(Button)convertView.findViewById(R.id.odng_bt_remind);
				holder.btQueryGoods=(Button)convertView.findViewById(R.id.odng_bt_bulk_remove);
				holder.lvCers=(ListView)convertView.findViewById(R.id.odng_lv_cers);
				convertView.setTag(holder);
			}else{
				holder=(ViewHolder)convertView.getTag();
			}
			final OwnerGroup owner=getItem(position);
			String name=owner.ownerName;
			if(name == null || name.length() == 0){
				name=Long.toString(owner.ownerId);
			}
			holder.tvName.setText(String.format(_activity.getString(R.string.notice_cer_group_title),
					name, owner.certs.size()));
			holder.btRemind.setVisibility(View.GONE);
			bindOwnerQueryGoodsButton(holder, owner);
			// Nested cert rows get the top-level AdapterNotice, so their removals prune the shared
			// group list and can close the dialog.
			holder.lvCers.setAdapter(new AdapterNoticeCer(_activity, owner.certs, _parentAdapter, _noticeDialog));
			holder.lvCers.setVisibility(owner.expanded ? View.VISIBLE : View.GONE);
			holder.tvName.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The toggle is stored on the OwnerGroup, so the state survives rebinding and
					// is the value set by applyDefaultExpanded.
					owner.expanded=!owner.expanded;
					holder.lvCers.setVisibility(owner.expanded ? View.VISIBLE : View.GONE);
				}
			});
			return convertView;
		}

		private void bindOwnerQueryGoodsButton(ViewHolder holder, final OwnerGroup owner){
			holder.btQueryGoods.setVisibility(View.GONE);
			// Only owners with a cert or contract notice get the query-goods button.
			if(ownerHasCerOrContract(owner)){
				holder.btQueryGoods.setVisibility(View.VISIBLE);
				holder.btQueryGoods.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onOwnerQueryGoods(_activity, owner, _parentAdapter, _noticeDialog);
					}
				});
			}
		}

		static final class ViewHolder{
			TextView tvName;
			Button btRemind;
			Button btQueryGoods;
			ListView lvCers;

			private ViewHolder(){}
		}

	}

}
