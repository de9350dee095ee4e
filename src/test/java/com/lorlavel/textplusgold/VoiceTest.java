package com.lorlavel.textplusgold;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;

import com.lorlavel.textplusgold.service.VoiceService;
import com.lorlavel.textplusgold.view.voice.VoiceErrorActivity;
import com.lorlavel.tplib.linphone.LinphoneManager;
import com.lorlavel.tplib.model.UserPrefs;
import com.lorlavel.tplib.model.voice.SipCallInfo;
import com.lorlavel.tplib.provider.CallLog;
import com.lorlavel.tplib.util.PhoneUtils;

/**
 * Calls through the voice service as the app starts it for a member who signed up with a number of
 * their own and voice; the SIP engine stand-in plays the far side.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceTest {

    private static final String NUMBER = "+12015550123";
    private static final String CALLER = "\"Bob\" <sip:+15551234567@host>";

    private ServiceController<VoiceService> controller;
    private VoiceService service;
    private final List<SipCallInfo> calls = new CopyOnWriteArrayList<SipCallInfo>();
    private volatile boolean registered;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.lorlavel.voice.SIP_REGISTERED".equals(intent.getAction())) {
                registered = true;
            } else {
                calls.add((SipCallInfo) intent.getSerializableExtra("call_info"));
            }
        }
    };

    @Before
    public void setUp() throws Exception {
        TestSupport.startBackend();
        IntentFilter filter = new IntentFilter("com.lorlavel.voice.SIP_REGISTERED");
        filter.addAction("com.lorlavel.voice.CALL_CHANGED");
        LocalBroadcastManager.getInstance(TestSupport.app()).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(TestSupport.app()).unregisterReceiver(receiver);
        if (controller != null) {
            TestSupport.stopVoice(controller);
        }
        TestSupport.tearDown();
    }

    @Test
    public void theMembersSipAccountRegistersWhenTheAppStartsVoice() {
        startVoice();

        assertTrue(registered);
        assertEquals(1, LinphoneManager.getInstance().getRegisteredProxyConfigs().size());
        assertEquals(200, service.getAccountStatusCode());
    }

    @Test
    public void outgoingCallRingsConnectsAndEndsWhenHungUp() {
        startVoice();

        assertTrue(service.makeCall(NUMBER, 0));
        SipCallInfo ringing = waitForCall(3);
        assertEquals("sip:" + NUMBER + "@localhost", ringing.getRemoteInfo());
        assertFalse(ringing.isIncoming());

        lc().remoteAnswer(lc().getCurrentCall());
        waitForCall(5);
        assertEquals(5, service.getCurrentCallInfo().getState());

        service.hangupCall();
        assertEquals(200, waitForCall(6).getLastStatusCode());
        assertNull(service.getCurrentCallInfo());
        assertEquals(0, lc().getCallsNb());
    }

    @Test
    public void anEndedCallIsWrittenToTheCallLog() {
        startVoice();

        LinphoneCall call = lc().receiveCall(CALLER);
        waitForCall(2);
        service.answerCall();
        waitForCall(5);
        lc().remoteTerminate(call);
        waitForCall(6);
        waitForCall(0);

        List<String[]> log = callLog();
        assertEquals(1, log.size());
        assertArrayEquals(new String[] { "5551234567", String.valueOf(CallLog.Calls.INCOMING_TYPE), "0" }, log.get(0));
    }

    @Test
    public void anIncomingCallWhileBusyIsDeclined() {
        startVoice();
        connectOutgoingCall();

        LinphoneCall second = lc().receiveCall(CALLER);
        SipCallInfo declined = waitForCall(6);
        assertEquals(CALLER, declined.getRemoteInfo());
        assertEquals(486, declined.getLastStatusCode());
        assertEquals(LinphoneCall.State.CallReleased, second.getState());
        assertEquals(5, service.getCurrentCallInfo().getState());
        assertEquals(1, lc().getCallsNb());
    }

    @Test
    public void muteAndSpeakerRouteAsAsked() {
        startVoice();
        connectOutgoingCall();

        service.setMicrophoneMute(true);
        service.setSource(1);
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return lc().isMicMuted() && audio().isSpeakerphoneOn();
            }
        });
        assertTrue(service.getCurrentAudioState().isMicrophoneMute());
        assertTrue(service.getCurrentAudioState().isSpeakerphoneOn());

        service.setMicrophoneMute(false);
        service.setSource(0);
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !lc().isMicMuted() && !audio().isSpeakerphoneOn();
            }
        });
        assertFalse(service.getCurrentAudioState().isMicrophoneMute());
        assertFalse(service.getCurrentAudioState().isSpeakerphoneOn());
    }

    // Rules the calls rest on

    @Test
    public void callsToTheMembersOwnNumberOrToNoNumberAreRefused() {
        startVoice();
        UserPrefs prefs = TestSupport.app().getUserPrefs();
        String own = PhoneUtils.getPhoneNumberString(prefs.getTptnPhoneNumber(), prefs.getTptnCountryCode());

        assertFalse(service.makeCall(own, 0));
        assertEquals(5, nextVoiceError());
        assertFalse(service.makeCall("12345", 0));
        assertEquals(6, nextVoiceError());
        assertEquals(0, lc().getCallsNb());
    }

    @Test
    public void unansweredIncomingCallsAreLoggedMissedOrDeclined() {
        startVoice();
        LinphoneCall missed = lc().receiveCall(CALLER);
        waitForCall(2);
        lc().remoteTerminate(missed);
        waitForCall(0);

        // After an incoming call the account is unregistered; the next call's push registers it again
        registered = false;
        TestSupport.app().startVoiceService(true, true);
        controller.withIntent(TestSupport.find(TestSupport.startedServices(), VoiceService.class)).startCommand(0, 2);
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return registered;
            }
        });
        lc().receiveCall("<sip:+15559876543@host>");
        waitForCall(2);
        service.hangupCall();
        assertEquals(603, waitForCall(6).getLastStatusCode());
        waitForCall(0);

        List<String[]> log = callLog();
        assertEquals(2, log.size());
        assertArrayEquals(new String[] { "5559876543", String.valueOf(CallLog.Calls.INCOMING_TYPE), "0" }, log.get(0));
        assertArrayEquals(new String[] { "5551234567", String.valueOf(CallLog.Calls.MISSED_TYPE), "1" }, log.get(1));
    }

    @Test
    public void aFailedRegistrationGetsTheAccountFromTheServerAgain() {
        Intent intent = TestSupport.signUpForVoice();
        final UserPrefs prefs = TestSupport.app().getUserPrefs();
        final String password = prefs.getSipAuthData();
        prefs.edit().setSipAuthData("").setSipProxies("localhost, backup.localhost").commit();

        start(intent);
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return password.equals(prefs.getSipAuthData());
            }
        });
        assertFalse(registered);

        // The next call registers the account the server handed out again
        assertTrue(service.makeCall(NUMBER, 0));
        waitForCall(3);
        assertTrue(registered);
    }

    @Test
    public void theNextCallStartsUnmutedOnTheEarpieceAfterOneEndedMutedOnTheSpeaker() {
        startVoice();
        connectOutgoingCall();
        service.setMicrophoneMute(true);
        service.setSource(1);
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return lc().isMicMuted() && audio().isSpeakerphoneOn();
            }
        });
        service.hangupCall();
        waitForCall(0);

        connectOutgoingCall();
        assertFalse(lc().isMicMuted());
        assertFalse(service.getCurrentAudioState().isMicrophoneMute());
        assertFalse(audio().isSpeakerphoneOn());
        assertFalse(service.getCurrentAudioState().isSpeakerphoneOn());

        service.setMicrophoneMute(true);
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return lc().isMicMuted();
            }
        });
        assertTrue(service.getCurrentAudioState().isMicrophoneMute());
    }

    // Helpers

    private void start(Intent intent) {
        controller = Robolectric.buildService(VoiceService.class, intent).create().startCommand(0, 1);
        service = controller.get();
    }

    /** Signs up and starts the voice service; waits for the account to register. */
    private void startVoice() {
        start(TestSupport.signUpForVoice());
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return registered;
            }
        });
    }

    /** Calls NUMBER, which answers. */
    private void connectOutgoingCall() {
        assertTrue(service.makeCall(NUMBER, 0));
        waitForCall(3);
        lc().remoteAnswer(lc().getCurrentCall());
        waitForCall(5);
    }

    private static LinphoneCore lc() {
        return LinphoneManager.getLcIfManagerNotDestroyedOrNull();
    }

    private AudioManager audio() {
        return (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    /** Waits for the service to report a call in the state; returns that report, dropping it and the ones before. */
    private SipCallInfo waitForCall(final int state) {
        final AtomicReference<SipCallInfo> found = new AtomicReference<SipCallInfo>();
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                while (!calls.isEmpty()) {
                    SipCallInfo info = calls.remove(0);
                    if (info.getState() == state) {
                        found.set(info);
                        return true;
                    }
                }
                return false;
            }
        });
        return found.get();
    }

    /** The error the voice error screen was started with. */
    private static int nextVoiceError() {
        Intent intent = shadowOf(TestSupport.app()).getNextStartedActivity();
        assertEquals(VoiceErrorActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getIntExtra("errorId", -1);
    }

    /** The call log as the call log screen reads it: number, type and new, newest first. */
    private static List<String[]> callLog() {
        List<String[]> rows = new java.util.ArrayList<String[]>();
        Cursor cursor = TestSupport.app().getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null,
                "date DESC");
        while (cursor.moveToNext()) {
            rows.add(new String[] { cursor.getString(cursor.getColumnIndex("number")),
                    cursor.getString(cursor.getColumnIndex("type")), cursor.getString(cursor.getColumnIndex("new")) });
        }
        cursor.close();
        return rows;
    }
}
