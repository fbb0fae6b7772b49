package com.seldevan.common.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import org.json.JSONObject;

/**
 * Keeps the accounts that logged in on this device, in the tables "main" (the shop) and "user"
 * (the user in it), and fills the MainDOBase from them.
 * <p>
 * The login answer's data is read for: id (the shop's id) and name (its name), wid, uid, udid, job,
 * perm of the user; the subclass reads its own keys in fillDpmOfLoginSuc and fillUserOfLoginSuc.
 * Rows are found by the shop's id and this host (getHostId()) and, for the user, by the account.
 */
public abstract class DBAccountBase extends DBBase {

	protected DBAccountBase(Context context) {
		super(context);
	}

	protected abstract void fillDpmOfLoginSuc(ContentValues values, JSONObject jo);

	protected abstract void fillUserOfLoginSuc(ContentValues values, JSONObject jo);

	protected abstract void addMainFinish(long idloc, JSONObject jo);

	protected abstract void addUserFinish(long idloc, JSONObject jo);

	protected abstract void updateMainFinish(long idloc, JSONObject jo);

	protected abstract void updateUserFinish(long idloc, JSONObject jo);

	/** Whether the user row's name is the user's own name (MainDOBase.getMyName). */
	protected abstract boolean hasMyName();

	/** Whether the user row's tel is the user's own phone (MainDOBase.getMyTel). */
	protected abstract boolean hasMyTel();

	/** The user columns that MainDOBase.init reads, each followed by a comma; column 0 is tel. */
	public abstract String getInitUserParams();

	/** The main columns that MainDOBase.init reads, each followed by a comma; from column 0. */
	public abstract String getInitDpmParams();

	/** Runs after MainDOBase.init, with the rows it was read from. */
	public abstract void initMainSuc(Cursor curUser, long uidloc, Cursor curDpm, long didloc);

	/**
	 * Stores a successful login answer's data for the account and its password (added or updated),
	 * then makes it the logged-in account (see {@link #initMain(long)}).
	 */
	public final void loginSuc(JSONObject data, String account, String passwd) {
		final String hostId = Short.toString(BbgConfigCommon.getIns().getHostId());
		final long id = BbgJSONUtil.getLong(data, "id", 0L);

		final ContentValues main = new ContentValues();
		main.put("id", id);
		main.put("host_id", hostId);
		main.put("name", BbgJSONUtil.getString(data, "name"));
		fillDpmOfLoginSuc(main, data);
		long mainIdloc;
		Cursor cur = dbm.rawQuery("select idloc from main where id = ? and host_id = ?;",
				new String[] { Long.toString(id), hostId });
		try {
			mainIdloc = cur.moveToNext() ? cur.getLong(0) : 0L;
		} finally {
			cur.close();
		}
		if (mainIdloc > 0) {
			dbm.update("main", main, "idloc = ?", new String[] { Long.toString(mainIdloc) });
			updateMainFinish(mainIdloc, data);
		} else {
			mainIdloc = dbm.insert("main", null, main);
			addMainFinish(mainIdloc, data);
		}

		final ContentValues user = new ContentValues();
		user.put("fk", mainIdloc);
		user.put("host_id", hostId);
		user.put("wid", BbgJSONUtil.getLong(data, "wid", 0L));
		user.put("uid", BbgJSONUtil.getLong(data, "uid", 0L));
		user.put("udid", BbgJSONUtil.getLong(data, "udid", 0L));
		user.put("job", BbgJSONUtil.getInt(data, "job", 0));
		user.put("perm", BbgJSONUtil.getInt(data, "perm", 0));
		user.put("account", account);
		user.put("passwd", passwd);
		fillUserOfLoginSuc(user, data);
		long userIdloc;
		cur = dbm.rawQuery("select idloc from user where fk = ? and account = ?;",
				new String[] { Long.toString(mainIdloc), account });
		try {
			userIdloc = cur.moveToNext() ? cur.getLong(0) : 0L;
		} finally {
			cur.close();
		}
		if (userIdloc > 0) {
			dbm.update("user", user, "idloc = ?", new String[] { Long.toString(userIdloc) });
			updateUserFinish(userIdloc, data);
		} else {
			userIdloc = dbm.insert("user", null, user);
			addUserFinish(userIdloc, data);
		}
		initMain(userIdloc);
	}

	/**
	 * The user row (idloc) of the account last stored for this host, or 0 when there is none.
	 */
	public final long getUserIdloc(String account) {
		if (account == null) {
			return 0L;
		}
		final Cursor cur = dbm.rawQuery("select idloc from user where account = ? and host_id = ? order by idloc desc;",
				new String[] { account, Short.toString(BbgConfigCommon.getIns().getHostId()) });
		try {
			return cur.moveToNext() ? cur.getLong(0) : 0L;
		} finally {
			cur.close();
		}
	}

	/** The stored password of a user row, or null. */
	public final String getPasswd(long userIdloc) {
		final Cursor cur = dbm.rawQuery("select passwd from user where idloc = ?;", new String[] { Long.toString(userIdloc) });
		try {
			return cur.moveToNext() ? cur.getString(0) : null;
		} finally {
			cur.close();
		}
	}

	/**
	 * Fills the MainDOBase from the stored user row and its shop, and tells its login watchers;
	 * false when the rows are not there.
	 */
	public final boolean initMain(long userIdloc) {
		final MainDOBase mainDO = BbgConfigCommon.getIns().getMainDO();
		final String[] args = { Long.toString(userIdloc) };
		final Cursor base = dbm.rawQuery(
				"select u.fk, m.id, m.name, u.wid, u.uid, u.udid, u.job, u.perm, u.name, u.tel"
						+ " from user u, main m where u.idloc = ? and m.idloc = u.fk;", args);
		try {
			if (!base.moveToNext()) {
				return false;
			}
			final long mainIdloc = base.getLong(0);
			final Cursor curUser = dbm.rawQuery("select tel," + getInitUserParams() + "idloc from user where idloc = ?;", args);
			final Cursor curDpm = dbm.rawQuery("select " + getInitDpmParams() + "idloc from main where idloc = ?;",
					new String[] { Long.toString(mainIdloc) });
			try {
				curUser.moveToFirst();
				curDpm.moveToFirst();
				mainDO.setMyNameAndTel(hasMyName() ? base.getString(8) : null, hasMyTel() ? base.getString(9) : null);
				mainDO.login(mainIdloc, base.getLong(1), base.getString(2), userIdloc, base.getLong(3), base.getLong(4),
						base.getLong(5), base.getInt(6), base.getInt(7), curUser, curDpm);
				initMainSuc(curUser, userIdloc, curDpm, mainIdloc);
			} finally {
				curUser.close();
				curDpm.close();
			}
			return true;
		} finally {
			base.close();
		}
	}

	/** Renames the account of the user row (its password stays), after the server took the new one. */
	public final void setAccount(long userIdloc, String account) {
		final ContentValues values = new ContentValues();
		values.put("account", account);
		dbm.update("user", values, "idloc = ?", new String[] { Long.toString(userIdloc) });
	}
}
