package com.seldevan.mer.team;

public abstract class BaseItemOrderNew<T> implements Comparable<T> {

	private long id;
	private int sn;

	private long clickTime;

	public long getId() {
		return id;
	}

	void setId(long id) {
		this.id = id;
	}

	public int getSn() {
		return sn;
	}

	void setSn(int sn) {
		this.sn = sn;
	}

	// true if clicked again within one second of the last accepted click
	boolean click() {
		boolean ret;
		long cur = System.currentTimeMillis();
		// A rejected click keeps the old time, so fast repeated taps are accepted again one second
		// after the last accepted one.
		if (cur - clickTime < 1000L) {
			ret = true;
		} else {
			clickTime = cur;
			ret = false;
		}
		return ret;
	}

}
