/*
 * Team database helper that adds nothing to DBBase beyond its constructor.
 */
package com.seldevan.mer.team;

import android.content.Context;

import com.seldevan.common.util.DBBase;

class DBTeam extends DBBase {

	protected DBTeam(Context context) {
		super(context);
	}

}
