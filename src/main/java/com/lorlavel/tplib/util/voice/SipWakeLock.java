package com.lorlavel.tplib.util.voice;

import android.os.PowerManager;

import java.util.HashSet;
import java.util.Set;

/**
 * One partial wake lock shared by several holders: held while any holder has it, released when the last
 * one lets go.
 */
public class SipWakeLock {
	private final PowerManager mPowerManager;
	private final String mTag;
	private PowerManager.WakeLock mWakeLock;
	private final Set<Object> mHolders = new HashSet<Object>();

	public SipWakeLock(PowerManager powerManager, String tag) {
		mPowerManager = powerManager;
		mTag = tag;
	}

	public synchronized void acquire(Object holder) {
		mHolders.add(holder);
		if (mWakeLock == null) {
			mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, mTag);
			mWakeLock.setReferenceCounted(false);
		}
		if (!mWakeLock.isHeld()) {
			mWakeLock.acquire();
		}
	}

	public synchronized void release(Object holder) {
		mHolders.remove(holder);
		if (mWakeLock != null && mHolders.isEmpty() && mWakeLock.isHeld()) {
			mWakeLock.release();
		}
	}

	/** Drops every holder and releases the lock. */
	public synchronized void reset() {
		mHolders.clear();
		release(null);
	}
}
