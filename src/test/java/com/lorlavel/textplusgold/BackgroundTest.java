package com.lorlavel.textplusgold;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;

import com.amazon.device.messaging.ADM;
import com.fiksu.asotracking.FiksuTrackingManager;
import com.lorlavel.textplusgold.service.BackgroundPullService;
import com.lorlavel.textplusgold.service.VoiceService;
import com.lorlavel.textplusgold.service.WearableService;
import com.lorlavel.textplusgold.view.settings.C2DMErrorActivity;
import com.lorlavel.tplib.BaseADMMessageHandler;
import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.model.Group;
import com.lorlavel.tplib.model.TextPlusAPI;
import com.lorlavel.tplib.provider.ChatLog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;

/**
 * Background work: the pull service, push messages by the second push client, the boot and
 * install referrer receivers, a reply from a watch, and the analytics upload.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    private BackendServer server;
    private ServiceController<BackgroundPullService> pull;

    @After
    public void tearDown() {
        if (pull != null) {
            pull.destroy();
        }
        if (server != null) {
            server.stop();
        }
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

    // Helpers

    /** Signs up alice and bobby on the backend and logs alice in; returns alice's member id. */
    private String logIn() throws Exception {
        server = BackendServer.start(8480);
        TestSupport.app().getUserPrefs().edit().setTextPlusServer(BaseApp.TextPlusServer.LOCAL).commit();
        String memberId = BackendServer.createMember("alice", "secret1", "Alice", null);
        BackendServer.createMember("bobby", "secret2", "Bob", null);
        final Boolean[] done = new Boolean[1];
        TestSupport.app().getTextPlusAPI().login("alice", "secret1", new TextPlusAPI.SimpleCallback() {
            public void callback(Boolean result) {
                done[0] = result;
            }
        });
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return done[0] != null;
            }
        });
        assertTrue(done[0]);
        startedServices();
        return memberId;
    }

    /** The services started since the last look, as the system would have been asked to start them. */
    private static List<Intent> startedServices() {
        List<Intent> started = new ArrayList<Intent>();
        Intent intent;
        while ((intent = shadowOf(TestSupport.app()).getNextStartedService()) != null) {
            started.add(intent);
        }
        return started;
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

    private static Intent find(List<Intent> intents, Class<?> serviceClass) {
        for (Intent intent : intents) {
            if (intent.getComponent() != null && serviceClass.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    private static Notification waitForNotification() {
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !notifications().isEmpty();
            }
        });
        return notifications().get(0);
    }
}
