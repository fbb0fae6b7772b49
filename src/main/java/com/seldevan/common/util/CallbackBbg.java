package com.seldevan.common.util;

/**
 * Hands a finished job's result back to its caller; what rs holds is told where the job is.
 */
public interface CallbackBbg {
	void suc(Object rs);
}
