/*
 * Holds the byte status code 5, which marks a worker who has resigned.
 */
package com.seldevan.mer.hr;

public interface WorkerStatus {

	/**
	 * 5-辞职
	 */
	byte WORKER_STATUS_DIMISSION = 5;

}
