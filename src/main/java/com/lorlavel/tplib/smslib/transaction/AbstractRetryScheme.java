package com.lorlavel.tplib.smslib.transaction;

/**
 * INCOMING and OUTGOING are separate bits, so one int can hold both. Subclasses derive the wait
 * and the limit from mRetriedTimes.
 */
public abstract class AbstractRetryScheme {
	
	public static final int INCOMING = 0x2;
	public static final int OUTGOING = 0x1;

	protected int mRetriedTimes;
	
	public AbstractRetryScheme(int  retriedTimes) {
		this.mRetriedTimes = retriedTimes;
	}
	
	/**
	 * @return Wait interval in msec
	 */
	public abstract long getWaitingInterval();

	/**
	 * 
	 * @return 0 if no retrying allowed, specified number from others
	 */
	public abstract int getRetryLimit();
}
