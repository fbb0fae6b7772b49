package com.seldevan.common.util;

/**
 * Codes of the faults that MyUtils.addBugInfo records; the app's com.seldevan.cons.BugCode
 * numbers its own from 1 up.
 */
public class BugCode {
	protected BugCode() {
	}
}
