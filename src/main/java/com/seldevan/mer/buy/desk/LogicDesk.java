/*
 * Holds the shop's desk list as one shared instance. The list is loaded from DBDesk when the
 * instance is created and reloaded after every login via the ShopBean watcher. setDesks rebuilds
 * the list from a JSON array and writes it to the database, while set and addDesk change only the
 * list in memory. rqCommit posts an order's pending changes and, on success, hands the returned
 * data back to the order. Registered watchers are called when notifyDeskChanged runs.
 */
package com.seldevan.mer.buy.desk;

import android.content.Context;
import android.widget.Toast;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.MainDOBase;
import com.seldevan.common.util.NetBbg;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LogicDesk {

	/**
	 * Created on the first getIns call; later calls return it and ignore their Context.
	 */
	private static LogicDesk _ins;
	
	private DBDesk _dbDesk;
	private List<BeanDesk> _desks;
	
	/**
	 * Being a set, it registers a watcher once even if added twice, and notification order is not
	 * fixed.
	 */
	private Set<DeskChangedWatcher> _setDeskChangedWatcher = new HashSet<DeskChangedWatcher>();
	
	private LogicDesk(Context mContext)
	{
		_dbDesk = DBDesk.getIns(mContext);
		_desks = _dbDesk.getDesks();
		ShopBean.getIns().addLoginWatcher(new MainDOBase.LoginWatcher() {
			@Override
			public void login() {
				_desks = _dbDesk.getDesks();
			}
		});
	}
	
	public static LogicDesk getIns(Context mContext)
	{
		if(_ins == null)
			_ins = new LogicDesk(mContext);
		return _ins;
	}
	
	public void setDesks(JSONArray ja)
	{
		int len = ja.length();
		List<BeanDesk> desks = new ArrayList<BeanDesk>(len);
		// _desks points at the new list before it is filled; batchInsert then stores the finished
		// list.
		_desks = desks;
		for(int i = 0; i < len; i++)
			desks.add(new BeanDesk(BbgJSONUtil.getJSONObjectAt(ja, i)));
		_dbDesk.batchInsert(desks);
	}
	
	/**
	 * Replaces the list in memory only, with no database write.
	 */
	void set(List<BeanDesk> desks)
	{
		_desks = desks;
	}
	
	public List<BeanDesk> getDesks()
	{
		return _desks;
	}
	
	/**
	 * 加入台桌
	 * @param desk 台桌
	 */
	void addDesk(BeanDesk desk){
		// Adds to whatever list _desks currently holds, without writing to the database.
		_desks.add(desk);
	}
	
	/**
	 * Linear search by id. It never returns null: a missing id or a null list yields a new desk
	 * named unknown, which is not added to the list.
	 */
	public BeanDesk getDesk(long id)
	{
		BeanDesk desk;
		if(_desks != null)
		{
			int len = _desks.size();
			for(int i = 0; i < len; i++)
				if(_desks.get(i).getId() == id){
					desk = _desks.get(i);
					return desk;
				}
		}
		desk = new BeanDesk(id, MyUtils.getString(R.string.unknown));
		return desk;
	}
	
	/**
	 * A null commit map means nothing is pending, so no request is sent and only the optional
	 * toast appears. On a successful response the order receives the data array; other responses
	 * get no handling here.
	 */
	void rqCommit(final Context mContext, final BeanOrderDesk order,final boolean showToast)
	{
		final Map<String, Object> map = order.getDataCommit();
		if(map != null){
			NetBbg.postBbgUi(new NetBbg.PostBbg() {
				@Override
				public void response(JSONObject resp) {
					if(NetBbg.isSuc(resp)){
						if(showToast)
							toast(mContext, R.string.commit_suc);
						order.commited(BbgJSONUtil.getJSONArray(resp, "data"));
					}
				}
				@Override
				public String urlPath() {
					return "desk/update_desk_goods";
				}
				@Override
				public Map<String, Object> request() {
					return map;
				}
			});
		}else{
			if(showToast)
				toast(mContext, R.string.t_no_content_for_commi);
		}
	}
	
	void notifyDeskChanged()
	{
		Iterator<DeskChangedWatcher> itr = _setDeskChangedWatcher.iterator();
		while(itr.hasNext())
			itr.next().onChanged();
	}
	
	void addDeskChangedWatcher(DeskChangedWatcher watcher)
	{
		_setDeskChangedWatcher.add(watcher);
	}
	
	void removeDeskChangedWatcher(DeskChangedWatcher watcher)
	{
		_setDeskChangedWatcher.remove(watcher);
	}
	
	private void toast(Context mContext, int resId)
	{
		Toast.makeText(mContext, resId, Toast.LENGTH_SHORT).show();;
	}
	
	interface DeskChangedWatcher
	{
		void onChanged();
	}
}
