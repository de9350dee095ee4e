package com.lorlavel.tplib.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;

import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.data.TimeInterval;
import com.lorlavel.tplib.data.Username;
import com.lorlavel.tplib.model.Group;
import com.lorlavel.tplib.model.TextPlusAPI;
import com.lorlavel.tplib.model.UserPrefs;
import com.lorlavel.tplib.provider.ChatLog;
import com.lorlavel.tplib.util.Objects;
import com.lorlavel.tplib.util.PhoneUtils;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Polls the server for new conversations on a background handler thread, backing off between
 * checks while the app stays in the background.
 */
public abstract class BaseBackgroundPullService extends Service implements Runnable {
	/** The delay between checks once the app has been inactive for too long. */
	private static final int INACTIVE_CHECK_DELAY = 24 * 60 * 60 * 1000; // 24 hrs
	/** The multiplier applied to the delay for the exponential backoff of update checks. */
	private static final float CHECK_MULTIPLIER = 1.2f; // 120%
	/** The minimum delay between checks (60 seconds). */
	private static final int MIN_CHECK_DELAY = 60 * 1000;
	/** The maximum delay between checks (10 minutes). */
	private static final int MAX_CHECK_DELAY = 10 * 60 * 1000;
	/** The maximum amount of time the app will keep checking with the normal backoff after being in the background.
	 * (14 days)
	 */
	private static final int MAX_ACTIVE_TIME = 14 * 24 * 60 * 60 * 1000; // 14 days
	/** The time interval to clear the image cache */
	private static final long CLEAR_CACHE_PERIOD = 24 * 60 * 60 * 1000; // 1 day

	private long nextCheckTime = 0;
	/**
	 * Grows by CHECK_MULTIPLIER after each empty check, e.g. 60000 -> 72000 -> 86400 ms, capped at
	 * MAX_CHECK_DELAY; reset to the minimum when a check finds something.
	 */
	private int nextDelay = MIN_CHECK_DELAY; // 60 sec
	/**
	 * Static, so every instance of the service shares one lock around posting to and tearing down
	 * the handler.
	 */
	private static final Object handlerLock = new Object();
	private Handler mHandler;
	private HandlerThread mHandlerThread;
	private Timer updateTimer;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		delayAndCheck();
		setupMediaReceiver();

		updateTimer = new Timer("clearImageCache");
	}

    /**
     * Created lazily on first use and bound to the looper of the dedicated handler thread, so
     * run() never executes on the main thread.
     */
    private Handler getHandler() {
        if (mHandler == null) {
            mHandler = new Handler(getLooper());
        }
        return mHandler;
    }

	/**
	 * Starts the thread only once; getLooper() blocks until the started thread has a looper ready.
	 */
	private Looper getLooper() {
		if (mHandlerThread == null) {
			mHandlerThread = new HandlerThread("TextPlusAPIThread");
			mHandlerThread.start();
		}
		return mHandlerThread.getLooper();
	}

	private void setupMediaReceiver() {
		IntentFilter sdCardFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        sdCardFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        sdCardFilter.addDataScheme("file");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removing the pending callback stops the polling loop, since run() reposts itself each
		// time; clearing mHandler makes a later delayAndCheck() build a new one.
		synchronized (handlerLock) {
			if (mHandler != null) {
				mHandler.removeCallbacks(this);
                mHandler = null;
			}
		}
	}

	/**
	 * Wakes every 30 seconds; run() decides whether a real server check is due yet.
	 */
	private void delayAndCheck() {
		synchronized (handlerLock) {
			getHandler().postDelayed(this, 30 * 1000); // 30 sec
		}
	}

	@Override
	public void run() {
		long currTime = System.currentTimeMillis();

		// nextCheckTime of 0 means a check is due on the next wake-up.
		if (currTime >= nextCheckTime) {
			nextCheckTime = 0;
			BaseApp app = (BaseApp) getApplication();
			UserPrefs userPrefs = app.getUserPrefs();
			UserPrefs.Notification notification = userPrefs.getNotification();
			TimeInterval active = userPrefs.getTimeSinceAppActive();

			// if we're not logged in, or notifications aren't fetched, don't try
			if (userPrefs.isLoggedIn() && notification == UserPrefs.Notification.FETCH) {
				// if we've been in the background for 30sec or more, do a check
				if (active.getMillis() >= 30 * 1000) {
					// checkServer() waits for the server's answer; unread posts in it bring the
					// next check back to the minimum delay.
					if (checkServer()) {
						// a response is present, reset to minimum interval
						nextDelay = MIN_CHECK_DELAY; // 60 sec
					} else {
						// no response, check at exponentially delayed intervals
						if (active.getMillis() >= MAX_ACTIVE_TIME) { // 14 days
							// the wait time for inactive checks is longer
							nextDelay = INACTIVE_CHECK_DELAY; // 24 hrs
						} else {
							// Rounds up so small delays still grow; e.g. 500000 * 1.2 = 600000,
							// the cap, after which it stays at 10 minutes.
							nextDelay = Math.min(MAX_CHECK_DELAY, (int) Math.ceil(nextDelay * CHECK_MULTIPLIER)); // 10 min max
						}
					}
					// Measured from after the check, so time spent in checkServer() does not
					// shorten the wait.
					nextCheckTime = System.currentTimeMillis() + nextDelay;
				}
			}
		}

		// Reposts whether or not a check ran, to keep the loop alive until onDestroy, which clears
		// the handler (also while a check waited for the server).
		if (mHandler != null) {
			delayAndCheck();
		}
	}

	private boolean checkServer() {
		final boolean[] found = { false };
		// The answer is delivered on the main thread; this service's own thread waits for it.
		final CountDownLatch answered = new CountDownLatch(1);

		try {
            final BaseApp app = (BaseApp) getApplication();

            final TextPlusAPI textPlusAPI = app.getTextPlusAPI();

            // Newest timestamp among cached conversations before the refresh; only conversations
            // newer than this raise a notification.
            long lastTime = 0;
            List<Group> cachedConversations = textPlusAPI.getCachedConversationsSync(ChatLog.ConvoType.CONVO);
            for (Group convo : cachedConversations) {
                if (convo.getTimestamp() > lastTime) {
                    lastTime = convo.getTimestamp();
                }
            }

            final long finalLastTime = lastTime;

            // Asynchronous: the unread count is computed in the callback, which this method waits
            // for; unread posts in the answer count as found.
            textPlusAPI.getConversations(new TextPlusAPI.SimpleCallback() {
				@Override
				public void callback(final Boolean success) {
					textPlusAPI.getCachedConversations(new TextPlusAPI.CollectionCallback<Group>() {
						@Override
						public void callback(Collection<Group> result) {
							if (result != null) {
								found[0] = getUnreadCount(app, result, finalLastTime).unreadCount > 0 && success;
							}
							answered.countDown();
						}
					});
				}
			});
			answered.await(MIN_CHECK_DELAY, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			// Any failure counts as "nothing found", which makes the caller back off.
			found[0] = false;
		}
		return found[0];
	}

	/**
	 * Notifies for each unread conversation newer than lastTime that did not come from the current
	 * member or a blocked member, and sums unread counts and the newest timestamp.
	 */
	private UnreadInfo getUnreadCount(BaseApp app, Collection<Group> convos, long lastTime) {
		int unreadCount = 0;
		long lastDate = 0L;
		int numConvos = 0;

		String convoId	= null;
		String convoType = null;
		String memberId = null;
		int count = 0;
		Username username = null;
		String nickname = null;
		String phoneNumber = null;
		String avatarUrl = null;
		String message = null;
		int activeCount = 2;
		int pendingCount = 0;

		boolean newMessages = false;

		for (Group model : convos) {
			// A conversation of type "n" counts as one unread item no matter its post count.
			int convoUnreadCount = "n".equals(model.getType()) ? 1 : model.getPostCount();

            if (convoUnreadCount > 0) {
                unreadCount += convoUnreadCount;
                numConvos++;

                boolean notify = model.getTimestamp() > lastTime
                    && !(app.getUserPrefs().getMemberId().equals(model.getMemberId())
                    || app.getTextPlusAPI().isMemberBlocked(model.getMemberId()));

                if (notify) {
                    Notifier.notify(app, convoUnreadCount, model.getConvoId(), model.getType(),
                        model.getMemberId(), model.getUsername(), model.getFrom(),
                        model.getFrom(), model.getAvatarURL(),
                        model.getTimestamp(), true, model.getMessage(),
                        model.getMemberCount(), model.getPendingCount(), false);
                }

			}

	        // Counts every conversation, including ones with no unread posts.
	        lastDate = Math.max(lastDate, model.getTimestamp());
		}

        // Attempts to create a better nickname if the conversation doesn't have a name set
        // or the name is a phone number.
		PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
		String defaultCountry = app.getUserPrefs().getServerAddressBookCountryCode();

        Phonenumber.PhoneNumber number = PhoneUtils.parsePhoneNumber(nickname, defaultCountry);
        if (Objects.isNullOrEmpty(nickname) || number != null && phoneNumberUtil.isValidNumber(number)) {
            // If it doesn't have a name, then try to generate one using a phone number from the conversation
            if (Objects.isNullOrEmpty(nickname) && (count == 0 || username.isGuest())
                    && !Objects.isNullOrEmpty(phoneNumber)) {
                nickname = app.getContacts().formatListOfHandles(phoneNumber, null);
            } else if (count != 0) {
                nickname = Objects.toString(username);
            }
        }

		return new UnreadInfo(convoId, unreadCount, lastDate, convoType,
				memberId, Objects.toString(username), nickname, phoneNumber, avatarUrl, message,
				activeCount, pendingCount, newMessages);
	}

	/**
	 * Immutable snapshot of notification data; all fields are final and set once in the
	 * constructor.
	 */
	private static class UnreadInfo {
        public final String convoId;
		public final int unreadCount;
		public final long lastDate;

		public final String convoType;
		public final String memberId;
		public final String username;
		public final String nickname;
		public final String phoneNumber;
		public final String avatarUrl;
		public final String message;

		public final int activeCount;
		public final int pendingCount;

		public final boolean newMessages;

        /**
         * Holds the data passed into the notifier to display in the notification.
         * @param convoId		The conversation ID
         * @param unreadCount  	The number of unread messages
         * @param lastDate  	The receive time for this message
         * @param convoType		The type of conversation
         * @param memberId		The members ID
         * @param username		The members username
         * @param nickname		The name of the contact or conversation
         * @param phoneNumber	Holds a list of phone numbers for the profile, if available
         * @param avatarUrl		The URL of the avatar image
         * @param message		The last message received
         * @param activeCount	The number of active members on the conversation
         * @param pendingCount	The number of pending members on the conversation
         * @param newMessages	Whether there are new messages
         */
		public UnreadInfo(String convoId, int unreadCount, long lastDate, String convoType,
                          String memberId, String username, String nickname, String phoneNumber,
                          String avatarUrl, String message, int activeCount, int pendingCount,
                          boolean newMessages) {
            this.convoId = convoId;
			this.unreadCount = unreadCount;
			this.lastDate = lastDate;
			this.convoType = convoType;
			this.memberId = memberId;
			this.username = username;
			this.nickname = nickname;
			this.phoneNumber = phoneNumber;
			this.avatarUrl = avatarUrl;
			this.message = message;
			this.activeCount = activeCount;
			this.pendingCount = pendingCount;
			this.newMessages = newMessages;
		}

        @Override
		public String toString() {
			// Uses the default locale's short date and time format.
			return unreadCount + " new messages at " + SimpleDateFormat.getInstance().format(new Date(lastDate));
		}
	}

}
