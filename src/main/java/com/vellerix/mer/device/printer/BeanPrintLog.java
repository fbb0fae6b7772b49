/*
 * Holds one print log entry: the printed content, the width, height and alignment it was printed
 * with, a time and a success flag. One constructor reads cont, time and status from a cursor row
 * in that column order and takes the format from the caller. The other copies the format from a
 * Printer and leaves content, time and status for the caller to set.
 */
package com.vellerix.mer.device.printer;

import android.database.Cursor;

/**
 * 打印日志实体
 * 
 */
public final class BeanPrintLog {
	private String cont;// 内容
	private int width;// 宽度
	private int height = -1;// 高度
	private String align = FormatBase.ALIGN_LEFT;// 对齐
	private long time;// 时间
	private boolean status;// 打印结果

	/**
	 * @param mCursor
	 *            select cont,time,status from print_log
	 */
	public BeanPrintLog(Cursor mCursor, int width, int height, String align) {
		cont = mCursor.getString(0);
		this.width = width;
		this.height = height;
		this.align = align;
		time = mCursor.getLong(1);
		// Any non-zero value in the status column counts as success.
		status = mCursor.getInt(2) != 0;
	}

	public BeanPrintLog(Printer printer) {
		width = printer.getWidth();
		height = printer.getHeight();
		// The time stays 0 here; DBPrintLog.insert stamps its own clock time rather than reading
		// this field.
		align = printer.getAlign();
	}

	public String getCont() {
		return cont;
	}

	public void setCont(String cont) {
		this.cont = cont;
	}

	public boolean isStatus() {
		return status;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public String getAlign() {
		return align;
	}

	public long getTime() {
		return time;
	}

}
