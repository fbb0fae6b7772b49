package com.seldevan.common.util;

import android.database.Cursor;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The logged-in account: the shop (main row: id, idloc, name) and the user working in it (user row:
 * widloc, wid, uid, udid, job, perm, myName, myTel). DBAccountBase fills it at login; the app's
 * subclass reads its own columns in init. Watchers hear of each login and logout.
 */
public abstract class MainDOBase {

	public interface LoginWatcher {
		void login();
	}

	public interface LoginOutWatcher {
		void loginOut();
	}

	private long id;
	private long idloc;
	private String name;
	private long widloc;
	private long wid;
	private long uid;
	private long udid;
	private int job;
	private int perm;
	private String myName;
	private String myTel;

	private final List<LoginWatcher> loginWatchers = new ArrayList<LoginWatcher>();
	private final List<LoginOutWatcher> loginOutWatchers = new ArrayList<LoginOutWatcher>();

	/** Reads the app's own columns: curUser and curDpm stand on the row, columns as DBAccountBase's getInit...Params give them. */
	public abstract void init(Cursor curUser, Cursor curDpm);

	/** Drops what the app holds of the account that logs out. */
	protected abstract void clear();

	/** Sets the ids, runs init and tells the login watchers. */
	final void login(long idloc, long id, String name, long widloc, long wid, long uid, long udid, int job, int perm,
			Cursor curUser, Cursor curDpm) {
		this.idloc = idloc;
		this.id = id;
		this.name = name;
		this.widloc = widloc;
		this.wid = wid;
		this.uid = uid;
		this.udid = udid;
		this.job = job;
		this.perm = perm;
		init(curUser, curDpm);
		for (LoginWatcher w : new ArrayList<LoginWatcher>(loginWatchers)) {
			w.login();
		}
	}

	final void setMyNameAndTel(String myName, String myTel) {
		this.myName = myName;
		this.myTel = myTel;
	}

	/** The user's own name and phone from the server's user info (keys name, tel). */
	public void setMyInfo(JSONObject jo) {
		myName = BbgJSONUtil.getString(jo, "name");
		myTel = BbgJSONUtil.getString(jo, "tel");
	}

	/** Tells the logout watchers, then forgets the account. */
	public final void loginOut() {
		for (LoginOutWatcher w : new ArrayList<LoginOutWatcher>(loginOutWatchers)) {
			w.loginOut();
		}
		clear();
		id = idloc = widloc = wid = uid = udid = 0L;
		job = perm = 0;
		name = myName = myTel = null;
	}

	public final void addLoginWatcher(LoginWatcher watcher) {
		loginWatchers.add(watcher);
	}

	public final void addLoginOutWatcher(LoginOutWatcher watcher) {
		loginOutWatchers.add(watcher);
	}

	/** True when the user's perm holds any bit of perm. */
	public final boolean hasPerm(int perm) {
		return (this.perm & perm) != 0;
	}

	public final long getId() {
		return id;
	}

	public final void setId(long id) {
		this.id = id;
	}

	public final long getIdloc() {
		return idloc;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public final long getWidloc() {
		return widloc;
	}

	public final long getWid() {
		return wid;
	}

	public final long getUid() {
		return uid;
	}

	public final long getUdid() {
		return udid;
	}

	public final int getJob() {
		return job;
	}

	public String getMyName() {
		return myName;
	}

	public void setMyName(String myName) {
		this.myName = myName;
	}

	public String getMyTel() {
		return myTel;
	}

	public void setMyTel(String myTel) {
		this.myTel = myTel;
	}
}
