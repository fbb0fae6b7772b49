package com.seldevan.common.account;

import android.content.Context;
import android.database.Cursor;

import com.seldevan.common.util.BbgConfigCommon;
import com.seldevan.common.util.DBBase;

import java.util.ArrayList;
import java.util.List;

/** The accounts that logged in on this device for this host, with their passwords kept for switching to them. */
final class DBAccountList extends DBBase {

	DBAccountList(Context context) {
		super(context);
	}

	/** Each entry: { account, shop's name }, newest first, one a account. */
	List<String[]> getAccounts() {
		List<String[]> list = new ArrayList<String[]>();
		List<String> seen = new ArrayList<String>();
		Cursor cur = dbm.rawQuery("select u.account, m.name from user u, main m where m.idloc = u.fk and u.host_id = ?"
				+ " and u.passwd is not null and u.account is not null order by u.idloc desc;",
				new String[] { Short.toString(BbgConfigCommon.getIns().getHostId()) });
		try {
			while (cur.moveToNext()) {
				String account = cur.getString(0);
				if (!seen.contains(account)) {
					seen.add(account);
					list.add(new String[] { account, cur.getString(1) });
				}
			}
		} finally {
			cur.close();
		}
		return list;
	}
}
