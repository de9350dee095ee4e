package com.lorlavel.textplusgold;

import static com.lorlavel.textplusgold.TestSupport.find;
import static com.lorlavel.textplusgold.TestSupport.idle;
import static com.lorlavel.textplusgold.TestSupport.notifications;
import static com.lorlavel.textplusgold.TestSupport.startedServices;
import static com.lorlavel.textplusgold.TestSupport.waitForNotification;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.view.View;
import android.view.ViewGroup;

import com.admarvel.android.ads.AdMarvelView;
import com.amazon.device.messaging.ADM;
import com.fiksu.asotracking.FiksuTrackingManager;
import com.lorlavel.textplusgold.service.BackgroundPullService;
import com.lorlavel.textplusgold.service.VoiceService;
import com.lorlavel.textplusgold.service.WearableService;
import com.lorlavel.textplusgold.view.settings.C2DMErrorActivity;
import com.lorlavel.textplusgold.view.sms.SMSComposeActivity;
import com.lorlavel.textplusgold.view.startup.InitActivity;
import com.lorlavel.tplib.BaseADMMessageHandler;
import com.lorlavel.tplib.R;
import com.lorlavel.tplib.analytics.Analytics;
import com.lorlavel.tplib.analytics.AnalyticsDB;
import com.lorlavel.tplib.model.Group;
import com.lorlavel.tplib.model.UserPrefs;
import com.lorlavel.tplib.provider.ChatLog;
import com.lorlavel.tplib.service.Notifier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;

/**
 * Background work, logged in with the backend stand-in: the pull service, push messages by the
 * second push client (the first one's path is in UiTest), the app's receivers, a reply from a
 * watch, the analytics upload and the banner ads.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    private ServiceController<BackgroundPullService> pull;

    @After
    public void tearDown() {
        if (pull != null) {
            pull.destroy();
        }
        TestSupport.tearDown();
    }

    @Test
    public void pullServiceFetchesAPostWhenPushIsOff() throws Exception {
        logIn();
        String cid = BackendServer.inviteAs("bobby", "hello", "alice");
        BackendServer.acceptAs("alice", cid);
        BackendServer.postAs("bobby", cid, "are you there?");

        // The phone cannot take push: the push client reports it and the person dismisses the alert.
        Robolectric.buildIntentService(GCMIntentService.class,
                new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", "PHONE_REGISTRATION_ERROR"))
                .create().handleIntent();
        Intent shown = shadowOf(TestSupport.app()).getNextStartedActivity();
        assertEquals(C2DMErrorActivity.class.getName(), shown.getComponent().getClassName());
        TestSupport.start(C2DMErrorActivity.class, shown);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        startPull(startedServices());
        Notification notification = waitForNotification();
        assertEquals("Bob", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("are you there?", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
    }

    @Test
    public void pushBySecondClientCachesThePostAndFetchesTheConvo() throws Exception {
        String memberId = logIn();
        String cid = BackendServer.inviteAs("bobby", "hello", "alice");
        BackendServer.acceptAs("alice", cid);
        long sent = BackendServer.postAs("bobby", cid, "see you at six");

        Notification notification = pushPost(memberId, cid, sent, "see you at six");
        assertEquals(sent, notification.when);
        assertEquals("Bob", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("see you at six", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // The conversation was new here, so it is fetched from the server.
        final long[] cached = new long[1];
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                List<Group> convos = TestSupport.app().getTextPlusAPI().getCachedConversationsSync(ChatLog.ConvoType.CONVO);
                cached[0] = convos.size() == 1 ? convos.get(0).getTimestamp() : 0;
                return cached[0] != 0;
            }
        });
        assertEquals(sent, cached[0]);
    }

    @Test
    public void bootStartsThePullAndVoiceServices() throws Exception {
        logIn();
        TestSupport.app().getUserPrefs().edit().setVoiceEnabled(true).commit();

        TestSupport.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();

        List<Intent> started = startedServices();
        assertNotNull(started.toString(), find(started, BackgroundPullService.class));
        Intent voice = find(started, VoiceService.class);
        assertNotNull(started.toString(), voice);
        assertTrue(voice.getBooleanExtra("start_and_register", false));
    }

    @Test
    public void installReferrerIsKept() {
        int before = FiksuTrackingManager.getUploads().size();

        TestSupport.app().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source%3Dfriend%26utm_campaign%3Dshare"));
        idle();

        List<String> uploads = FiksuTrackingManager.getUploads();
        assertEquals(before + 1, uploads.size());
        assertEquals("install utm_source=friend&utm_campaign=share", uploads.get(before));
    }

    @Test
    public void replyFromTheWatchIsPostedToTheConvo() throws Exception {
        String memberId = logIn();
        final String cid = BackendServer.inviteAs("bobby", "hello", "alice");
        BackendServer.acceptAs("alice", cid);
        Notification notification = pushPost(memberId, cid, BackendServer.postAs("bobby", cid, "dinner?"), "dinner?");

        // The person speaks or types the reply on the watch, which fills the notification's reply action.
        NotificationCompat.Action reply = new NotificationCompat.WearableExtender(notification).getActions().get(0);
        Intent intent = shadowOf(reply.actionIntent).getSavedIntent();
        Bundle typed = new Bundle();
        typed.putCharSequence(reply.getRemoteInputs()[0].getResultKey(), "on my way ");
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), intent, typed);
        assertEquals(WearableService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildIntentService(WearableService.class, intent).create().handleIntent();

        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "on my way".equals(lastMessageOnServer(cid));
            }
        });
    }

    @Test
    public void analyticsAreUploadedAtTheNextStartAndCleared() throws Exception {
        logIn();
        final Analytics analytics = TestSupport.app().getAnalytics();
        // this session's report, due 15 s after the start, has run before the events
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        shadowOf((Looper) ReflectionHelpers.callInstanceMethod(analytics, "getLooper")).idle();
        for (int i = 0; i < 9; i++) {
            analytics.record(Analytics.AnalyticsEvent.CONVO_TAB, null);
        }
        analytics.record(Analytics.AnalyticsEvent.PHONE_KEYPAD_VIEW_RATING, "4");

        restartApp();

        // events recorded while the report is under way (its answer waits on the main looper)
        for (int i = 0; i < 100 && BackendServer.reportedAnalytics().isEmpty(); i++) {
            Thread.sleep(50);
        }
        for (int i = 0; i < 10; i++) {
            analytics.record(Analytics.AnalyticsEvent.PEOPLE_TAB, null);
        }
        List<String> uploads = waitForAnalytics(1);
        assertTrue(uploads.get(0), uploads.get(0).contains("InboxTab}"));
        assertTrue(uploads.get(0), uploads.get(0).contains("ActiveCallRatingX:4}"));
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return new AnalyticsDB(TestSupport.app(), analytics).getSizeOfLog() == 1;
            }
        });
        restartApp();
        assertTrue(waitForAnalytics(2).get(1).contains("PeopleTab}"));
    }

    @Test
    public void pullNotifiesOnlyConvosNewerThanTheOnesSeen() throws Exception {
        logIn();
        String seen = BackendServer.inviteAs("bobby", "old news", "alice");
        BackendServer.acceptAs("alice", seen);
        assertEquals("old news", lastMessageOnServer(seen));
        String fresh = BackendServer.inviteAs("bobby", "new news", "alice");
        BackendServer.acceptAs("alice", fresh);

        Notifier.clearNotifications(TestSupport.app());
        TestSupport.app().getUserPrefs().edit().setNotification(UserPrefs.Notification.FETCH).commit();
        TestSupport.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        startPull(startedServices());

        Notification notification = waitForNotification();
        assertEquals("new news", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(1, notification.number);
        // the look found unread posts, so the next one comes after the shortest delay, a minute
        // (the service keeps its schedule by the wall clock, which a test cannot move on)
        assertEquals(60 * 1000, (int) ReflectionHelpers.getField(pull.get(), "nextDelay"));
    }

    @Test
    public void secondClientDropsPushForAnotherMemberAndCachesInvitations() throws Exception {
        String memberId = logIn();
        String cid = BackendServer.inviteAs("bobby", "join us", "alice");

        pushBySecondClient("999999", "c", cid, System.currentTimeMillis(), "not for alice");
        assertTrue(notifications().isEmpty());
        assertTrue(TestSupport.app().getTextPlusAPI().getCachedConversationsSync(ChatLog.ConvoType.CONVO).isEmpty());

        pushBySecondClient(memberId, "i", cid, System.currentTimeMillis(), "join us");
        Notification notification = waitForNotification();
        assertEquals("Bob", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(TestSupport.app().getString(R.string.convo_invite),
                notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        List<Group> convos = TestSupport.app().getTextPlusAPI().getCachedConversationsSync(ChatLog.ConvoType.CONVO);
        assertEquals(1, convos.size());
        assertEquals("n", convos.get(0).getType());
        assertEquals("join us", convos.get(0).getMessage());
    }

    @Test
    public void receiverStartsVoiceOnConnectivityAndOpensTappedMarketingNotifications() throws Exception {
        logIn();
        TestSupport.app().getUserPrefs().edit().setVoiceEnabled(true).commit();
        TestSupport.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        List<Intent> started = startedServices();
        assertNotNull(started.toString(), find(started, VoiceService.class));
        assertNull(started.toString(), find(started, BackgroundPullService.class));

        String opened = TestSupport.app().getPackageName() + ".intent.APPBOY_NOTIFICATION_OPENED";
        Bundle extra = new Bundle();
        extra.putString("tplink", "purchase");
        TestSupport.app().sendBroadcast(new Intent(opened).putExtra("extra", extra));
        idle();
        Intent link = shadowOf(TestSupport.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(Uri.parse("tp://purchase"), link.getData());

        TestSupport.app().sendBroadcast(new Intent(opened).putExtra("extra", new Bundle()));
        idle();
        assertEquals(InitActivity.class.getName(), shadowOf(TestSupport.app()).getNextStartedActivity().getComponent().getClassName());

        TestSupport.app().sendBroadcast(new Intent(opened));
        idle();
        assertNull(shadowOf(TestSupport.app()).getNextStartedActivity());
    }

    @Test
    public void smsScreenShowsABannerUnlessTheMemberHasTheNoAdsFeature() {
        FakeTelephonyProvider.install();
        Intent open = new Intent(TestSupport.app(), SMSComposeActivity.class);
        ActivityController<SMSComposeActivity> withAds = Robolectric.buildActivity(SMSComposeActivity.class, open).setup();
        idle();
        assertEquals(View.VISIBLE, withAds.get().findViewById(R.id.ad_frame).getVisibility());
        assertTrue(((ViewGroup) withAds.get().findViewById(R.id.ad_container)).getChildAt(0) instanceof AdMarvelView);

        TestSupport.app().getUserPrefs().edit().setSavedMemberFeatures("[{\"featureId\":\"42\"}]").commit();
        ActivityController<SMSComposeActivity> noAds = Robolectric.buildActivity(SMSComposeActivity.class, open).setup();
        idle();
        assertEquals(View.GONE, noAds.get().findViewById(R.id.ad_frame).getVisibility());
        assertEquals(0, ((ViewGroup) noAds.get().findViewById(R.id.ad_container)).getChildCount());
        // the banners' refresh timer stops with the last screen that shows one
        withAds.pause().stop().destroy();
        noAds.pause().stop().destroy();
    }

    @Test
    public void fullAnalyticsLogStopsRecordingUntilUploaded() throws Exception {
        logIn();
        final Analytics analytics = TestSupport.app().getAnalytics();
        // this session's report, due 15 s after the start, has run before the log fills
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        shadowOf((Looper) ReflectionHelpers.callInstanceMethod(analytics, "getLooper")).idle();
        // 500 rows of 10 events fill the log; what comes after is dropped
        for (int i = 0; i < 5000; i++) {
            analytics.record(Analytics.AnalyticsEvent.CONVO_TAB, null);
        }
        for (int i = 0; i < 10; i++) {
            analytics.record(Analytics.AnalyticsEvent.PHONE_TAB, null);
        }
        assertEquals(500, new AnalyticsDB(TestSupport.app(), analytics).getSizeOfLog());

        restartApp();
        assertFalse(waitForAnalytics(1).get(0).contains("PhoneTab"));
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return new AnalyticsDB(TestSupport.app(), analytics).getSizeOfLog() == 0;
            }
        });

        // once uploaded, the log takes events again
        for (int i = 0; i < 10; i++) {
            analytics.record(Analytics.AnalyticsEvent.PEOPLE_TAB, null);
        }
        assertEquals(1, new AnalyticsDB(TestSupport.app(), analytics).getSizeOfLog());
    }

    // Helpers

    /** Signs up alice and bobby on the backend and logs alice in; returns alice's member id. */
    private String logIn() throws Exception {
        TestSupport.startBackend();
        String memberId = TestSupport.signIn("alice", "Alice", null);
        BackendServer.createMember("bobby", "secret2", "Bob", null);
        startedServices();
        return memberId;
    }

    /** Hands a post to the second push client and returns its notification. */
    private static Notification pushPost(String memberId, String cid, long ts, String body) {
        pushBySecondClient(memberId, "c", cid, ts, body);
        return waitForNotification();
    }

    /**
     * Hands a message to the second push client, which hands over its payload as string extras,
     * and runs the handler service that its receiver starts.
     */
    private static void pushBySecondClient(String recipientId, String type, String cid, long ts, String body) {
        Bundle message = new Bundle();
        message.putString("rid", recipientId);
        message.putString("t", type);
        message.putString("cid", cid);
        message.putLong("ts", ts);
        message.putString("body", body);
        message.putString("un", "bobby");
        message.putString("rname", "Bob");
        ADM.deliverMessage(TestSupport.app(), message);
        idle();
        Intent started = find(startedServices(), BaseADMMessageHandler.class);
        assertNotNull("no handler started", started);
        Robolectric.buildIntentService(BaseADMMessageHandler.class, started).create().handleIntent();
    }

    /** The conversation's last message as the server tells it to alice, or null. */
    private static String lastMessageOnServer(String cid) {
        TestSupport.Done done = new TestSupport.Done();
        TestSupport.app().getTextPlusAPI().getConversations(done);
        done.await();
        for (Group convo : TestSupport.app().getTextPlusAPI().getCachedConversationsSync(ChatLog.ConvoType.CONVO)) {
            if (cid.equals(convo.getConvoId())) {
                return convo.getMessage();
            }
        }
        return null;
    }

    /** The app starts again; its report of the logged analytics follows 15 seconds later. */
    private static void restartApp() {
        TestSupport.app().onCreate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
    }

    private static List<String> waitForAnalytics(final int count) {
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return BackendServer.reportedAnalytics().size() >= count;
            }
        });
        return BackendServer.reportedAnalytics();
    }

    /** Runs the pull service from its start intent, as if the app went to the background a minute ago. */
    private void startPull(List<Intent> started) {
        Intent intent = find(started, BackgroundPullService.class);
        assertNotNull("pull service not started: " + started, intent);
        TestSupport.app().getSharedPreferences(TestSupport.app().getPackageName(), 0).edit()
                .putString("Active", Long.toString(System.currentTimeMillis() - 60 * 1000)).commit();
        pull = Robolectric.buildService(BackgroundPullService.class, intent).create().startCommand(0, 1);
        // its first look at the server comes after 30 seconds
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
    }
}
