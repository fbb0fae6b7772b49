/*
 * Holds the fields shared by dated certificates and contracts: id, picture, begin and end as
 * yyyyMMdd ints, editor, and edit time. The JSON constructor defaults absent numbers to 0, and an
 * end of 0 means no expiry, which getTimeSpan shows as permanent.
 */
package com.seldevan.certificate;

import com.seldevan.common.util.BbgJSONUtil;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;

import org.json.JSONObject;

abstract class CertificateDOBase {

	private long id;
	private String pic;
	private int begin;
	private int end;
	private long editor;
	private long time;

	CertificateDOBase(final JSONObject jo) {
		id = BbgJSONUtil.getLong(jo, "id", 0L);
		pic = BbgJSONUtil.getString(jo, "pic");
		begin = BbgJSONUtil.getInt(jo, "begin", 0);
		end = BbgJSONUtil.getInt(jo, "end", 0);
		editor = BbgJSONUtil.getLong(jo, "editor", 0L);
		time = BbgJSONUtil.getLong(jo, "time", 0L);
	}

	/**
	 * Leaves id, editor and time at 0 and pic null.
	 */
	CertificateDOBase(final int begin, final int end) {
		this.begin = begin;
		this.end = end;
	}

	abstract String getName();

	/**
	 * copy dates, editor and time of t into current object
	 * @param t data source
	 */
	void update(final CertificateDOBase t) {
		// id and pic are not copied, so the target stays the same record.
		begin = t.begin;
		end = t.end;
		editor = t.editor;
		time = t.time;
	}

	/**
	 * @param today yyyyMMdd (only used when {@link #end} > 0)
	 * @return true if currently expired
	 */
	protected boolean isExpired(final int today) {
		// An end of 0 or below never expires, and an end equal to today is still valid.
		return end > 0 && end < today;
	}

	public final long getId() {
		return id;
	}

	final void setId(final long id) {
		this.id = id;
	}

	public final String getPic() {
		return pic;
	}

	final void setPic(final String pic) {
		this.pic = pic;
	}

	final int getBegin() {
		return begin;
	}

	final int getEnd() {
		return end;
	}

	final void setEnd(final int end) {
		this.end = end;
	}

	public final long getEditor() {
		return editor;
	}

	final void setEditor(final long editor) {
		this.editor = editor;
		// Setting the editor also stamps the edit time with the current clock.
		time = System.currentTimeMillis();
	}

	final long getTime() {
		return time;
	}

	final StringBuilder getTimeSpan() {
		// Example: begin 20240101 with end 0 gives the formatted begin date, a tilde, then the
		// permanent label.
		final StringBuilder sb = new StringBuilder(MyUtils.getDayFull(begin));
		sb.append("~");
		if (end > 0) {
			sb.append(MyUtils.getDayFull(end));
		} else {
			sb.append(MyUtils.getString(R.string.permanent));
		}
		return sb;
	}
}
