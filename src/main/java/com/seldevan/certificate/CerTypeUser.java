package com.seldevan.certificate;

/**
 * staff cert type ids don't collide with shopping cer type ids
 */
public interface CerTypeUser {
	/**
	 * Matched against worker certs by hasWorkerHealth.
	 */
	byte CER_USER_HEALTH = 2;
}
