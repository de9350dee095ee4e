/*
 * Drives periodic refreshes. While running, a check reposted on a Handler every 5 seconds calls
 * the listener once 60 seconds have passed since the last refresh. For non-ad instances it also
 * refreshes when a shared-preferences flag marking a received SMS is set, and then clears that
 * flag. start begins the chain, stop cancels it, and forceRefresh refreshes at once but no more
 * than once per forceRefreshDelay (30 seconds by default). The no-argument Handler binds to the
 * Looper of the thread that constructs the manager.
 */
package com.lorlavel.tplib.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;

import com.lorlavel.tplib.BaseApp;

public class RefreshManager {

	private static final int CHECK_TIME = 5000;
	private static final int DEFAULT_AUTO_REFRESH_DELAY = 60000; // 1 min
	
	public interface RefreshListener {
		public void refresh();
	}
	
	private final BaseApp app;
	private final RefreshListener listener;
	private final Object lock = new Object();
	private final Handler handler = new Handler();
	private final Runnable runnable = new Runnable() {
		@Override
		public void run() {
			check();
		}
	};
	
	private boolean running;
	private long autoRefreshDelay = DEFAULT_AUTO_REFRESH_DELAY;
	/**
	 * Half of autoRefreshDelay, which is 30000 ms; this works because autoRefreshDelay is declared
	 * first.
	 */
	private long forceRefreshDelay = autoRefreshDelay / 2;
	private long lastRefreshTime = 0;
	private long lastForceRefreshTime = 0;
	private final boolean isForAd;
	
	public RefreshManager(BaseApp app, RefreshListener callback) {
		this(app, callback, false);
	}
	
	public RefreshManager(BaseApp app, RefreshListener callback, boolean isForAds) {
		this.app = app;
		this.listener = callback;
		running = false;
		this.isForAd = isForAds;
	}
	
	public void setForceRefreshDelay(int seconds) {
		forceRefreshDelay = seconds * 1000;
	}
	
	/**
	 * Returns whether the first check refreshed, or false if already running; on a new instance
	 * lastRefreshTime is 0, so the first start refreshes at once.
	 */
	public boolean start() {
		synchronized (lock) {
			boolean success = false;
			if (!running) {
				running = true;
				success = check();
			}
			return success;
		}
	}
	
	public void stop() {
		synchronized (lock) {
			if (running) {
				running = false;
				handler.removeCallbacks(runnable);
			}
		}
	}
	
	/**
	 * Returns false without refreshing when called within forceRefreshDelay of the last successful
	 * call.
	 */
	public boolean forceRefresh() {
		synchronized (lock) {
			boolean success = false;
			long currTime = System.currentTimeMillis();
			if (currTime >= (lastForceRefreshTime + forceRefreshDelay)) {
				success = true;
				lastForceRefreshTime = currTime;
				if (running) {
					handler.removeCallbacks(runnable);
					// Zeroing lastRefreshTime makes the check treat the auto delay as elapsed, so
					// it refreshes and reposts itself, restarting the 5-second cadence from now.
					lastRefreshTime = 0;
					check();
				} else {
					lastRefreshTime = currTime;
					listener.refresh();
				}
			} else {
				if (!isForAd) {
					// only do for non-ad views
					setNetworkActivityIndicatorVisible(true);
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							setNetworkActivityIndicatorVisible(false);
						}
					}, 500L);
				}
			}
			return success;
		}
	}
	
	private void setNetworkActivityIndicatorVisible(boolean isVisible) {
	}

	public boolean isRunning() {
		return running;
	}
	
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	private boolean check() {
		boolean success = false;
		synchronized (lock) {
			if (running) {
				long currTime = System.currentTimeMillis();
				if (currTime >= (lastRefreshTime + autoRefreshDelay)) {
					success = true;
				}
				// check if we have received a sms...
				if (!isForAd) {
					SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), Activity.MODE_PRIVATE);
					if (prefs.getBoolean("LorlavelSmsReceived", false)) {
						success = true;
						SharedPreferences.Editor editor = prefs.edit()
								.putBoolean("LorlavelSmsReceived", false);
						// apply writes asynchronously and exists from API 9 on; older devices use
						// the blocking commit.
						if (Build.VERSION.SDK_INT >= 9) {
							editor.apply();
						} else {
							editor.commit();
						}
					}
				}
				if (success) {
					lastRefreshTime = System.currentTimeMillis();
					listener.refresh();
				}
				handler.postDelayed(runnable, CHECK_TIME);
			}
			return success;
		}
	}
	
}
