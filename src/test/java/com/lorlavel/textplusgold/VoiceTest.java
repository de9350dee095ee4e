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

import backend.BackendServer;

import com.lorlavel.textplusgold.service.VoiceService;
import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.data.TimeInterval;
import com.lorlavel.tplib.linphone.LinphoneManager;
import com.lorlavel.tplib.model.TextPlusAPI;
import com.lorlavel.tplib.model.voice.SipCallInfo;
import com.lorlavel.tplib.provider.CallLog;

/**
 * Calls through the voice service as the app starts it for a member who signed up with a number of
 * their own and voice; the SIP engine stand-in plays the far side.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceTest {

    private static final String NUMBER = "+12015550123";
    private static final String CALLER = "\"Bob\" <sip:+15551234567@host>";

    private BackendServer server;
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
        TestSupport.app().getUserPrefs().edit().setTextPlusServer(BaseApp.TextPlusServer.LOCAL).commit();
        server = BackendServer.start(8480);
        IntentFilter filter = new IntentFilter("com.lorlavel.voice.SIP_REGISTERED");
        filter.addAction("com.lorlavel.voice.CALL_CHANGED");
        LocalBroadcastManager.getInstance(TestSupport.app()).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(TestSupport.app()).unregisterReceiver(receiver);
        if (controller != null) {
            controller.destroy();
            TestSupport.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return !LinphoneManager.isInstanciated();
                }
            });
        }
        server.stop();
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

        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return callLog().size() == 1;
            }
        });
        String[] row = callLog().get(0);
        assertEquals(CALLER, row[0]);
        assertEquals(String.valueOf(CallLog.Calls.INCOMING_TYPE), row[1]);
        assertEquals("0", row[2]);
    }

    @Test
    public void anIncomingCallWhileBusyIsDeclined() {
        startVoice();
        service.makeCall(NUMBER, 0);
        waitForCall(3);
        lc().remoteAnswer(lc().getCurrentCall());
        waitForCall(5);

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
        service.makeCall(NUMBER, 0);
        waitForCall(3);
        lc().remoteAnswer(lc().getCurrentCall());
        waitForCall(5);
        final AudioManager audio = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);

        service.setMicrophoneMute(true);
        service.setSource(1);
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return lc().isMicMuted() && audio.isSpeakerphoneOn();
            }
        });
        assertTrue(service.getCurrentAudioState().isMicrophoneMute());
        assertTrue(service.getCurrentAudioState().isSpeakerphoneOn());

        service.setMicrophoneMute(false);
        service.setSource(0);
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !lc().isMicMuted() && !audio.isSpeakerphoneOn();
            }
        });
        assertFalse(service.getCurrentAudioState().isMicrophoneMute());
        assertFalse(service.getCurrentAudioState().isSpeakerphoneOn());
    }

    // Helpers

    /**
     * Signs a new member up with a number of their own and voice, gets the SIP account, and starts
     * the voice service with the intent that the app sent; waits for the account to register.
     */
    private void startVoice() {
        final AtomicReference<Object> done = new AtomicReference<Object>();
        final TextPlusAPI api = TestSupport.app().getTextPlusAPI();
        api.fullRegistration("alice", "USERNAME", null, "secret1",
                new TimeInterval(System.currentTimeMillis() - 30L * 365 * 24 * 3600 * 1000), "F", "US", "Alice",
                false, true, true, new TextPlusAPI.DataCallback<TextPlusAPI.RegistrationResult>() {
                    public void callback(TextPlusAPI.RegistrationResult result) {
                        done.set(result);
                        api.registerVoiceDevice(new TextPlusAPI.SimpleCallback() {
                            public void callback(Boolean success) {
                                done.set(success);
                            }
                        });
                    }
                });
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.TRUE.equals(done.get());
            }
        });
        Intent intent;
        do {
            intent = shadowOf(TestSupport.app()).getNextStartedService();
            assertNotNull("the voice service was not started", intent);
        } while (!intent.getComponent().getClassName().equals(VoiceService.class.getName()));

        controller = Robolectric.buildService(VoiceService.class, intent).create().startCommand(0, 1);
        service = controller.get();
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return registered;
            }
        });
    }

    private static LinphoneCore lc() {
        return LinphoneManager.getLcIfManagerNotDestroyedOrNull();
    }

    /** Waits for the service to report a call in the state; returns the report. */
    private SipCallInfo waitForCall(final int state) {
        final AtomicReference<SipCallInfo> found = new AtomicReference<SipCallInfo>();
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (SipCallInfo info : calls) {
                    if (info.getState() == state) {
                        found.set(info);
                        calls.remove(info);
                        return true;
                    }
                }
                return false;
            }
        });
        return found.get();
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
