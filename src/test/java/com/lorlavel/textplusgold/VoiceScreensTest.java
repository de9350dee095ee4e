package com.lorlavel.textplusgold;

import static com.lorlavel.textplusgold.TestSupport.idle;
import static com.lorlavel.textplusgold.TestSupport.rowTexts;
import static com.lorlavel.textplusgold.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.net.Uri;
import android.content.Context;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ResolveInfo;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.media.AudioManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;

import backend.BackendServer;

import com.lorlavel.textplusgold.service.VoiceService;
import com.lorlavel.textplusgold.view.VoiceIntentActivity;
import com.lorlavel.textplusgold.view.home.HomeTabActivity;
import com.lorlavel.textplusgold.view.startup.InitActivity;
import com.lorlavel.textplusgold.view.settings.SettingsActivity;
import com.lorlavel.textplusgold.view.startup.InitLandingActivity;
import com.lorlavel.textplusgold.view.voice.CallLogDetailsActivity;
import com.lorlavel.textplusgold.view.voice.InCallScreenActivity;
import com.lorlavel.textplusgold.view.voice.VoiceDebugActivity;
import com.lorlavel.textplusgold.view.voice.VoiceErrorActivity;
import com.lorlavel.tplib.R;
import com.lorlavel.tplib.linphone.LinphoneManager;
import com.lorlavel.tplib.view.voice.BaseCallRatingFragment;

/**
 * The voice screens as a member with voice uses them, from the app's start: the dialer, the in-call
 * screen, the call log and its details, the rating screen, the voice error screen, tel: links and the
 * headset button. The SIP engine stand-in plays the far side.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceScreensTest {

    private static final int[] KEYS = { R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four, R.id.five, R.id.six,
            R.id.seven, R.id.eight, R.id.nine };

    private static final String NUMBER = "+12015550123";

    private TextPlusApp app;
    private Activity home;
    private final Map<Activity, ActivityController<Activity>> screens = new HashMap<Activity, ActivityController<Activity>>();
    private ServiceController<VoiceService> controller;
    private VoiceService service;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.app();
        TestSupport.startBackend();
        FakeContacts.install();
        // The phone has been on for a while: the service brings the call screen up at most once in two seconds
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
    }

    @After
    public void tearDown() {
        if (controller != null) {
            TestSupport.stopVoice(controller);
        }
        TestSupport.tearDown();
    }

    @Test
    public void theDialerTakesTypedDigitsAndPlacesTheCall() {
        startVoice();
        openDialer();

        dial(home, "2015550123");
        EditText digits = (EditText) home.findViewById(R.id.digits);
        assertEquals("(201) 555-0123", digits.getText().toString());
        home.findViewById(R.id.dialButton).performClick();

        started(InCallScreenActivity.class);
        assertEquals(1, lc().getCallsNb());
        assertEquals("sip:" + NUMBER + "@localhost", lc().getCurrentCall().getRemoteContact());
        assertEquals("", digits.getText().toString());
    }

    @Test
    public void aCallDialledWithIncomingCallsTurnedOffStartsVoiceAndIsPlaced() {
        startVoice();
        openDialer();
        shadowOf(home).clickMenuItem(R.id.menu_settings);
        PreferenceActivity settings = started(SettingsActivity.class);
        TestSupport.tapPreference(settings, app.getString(R.string.settings_incoming_calls));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(app).getNextStoppedService() != null;
            }
        });
        // the server took the change and the app stopped the voice service, which the system destroys
        assertFalse(app.getUserPrefs().getIncomingCallsEnabled());
        TestSupport.stopVoice(controller);

        dial(home, NUMBER.substring(2));
        home.findViewById(R.id.dialButton).performClick();
        idle();
        // the dialer's bind, then the service started with the call to make
        List<Intent> services = TestSupport.startedServices();
        Intent start = services.get(services.size() - 1);
        assertEquals(NUMBER, start.getStringExtra("callToMake"));
        runService(start);

        Activity call = started(InCallScreenActivity.class);
        waitForText(call, R.id.name, "+1 201-555-0123");
        assertEquals(1, lc().getCallsNb());
        assertEquals("sip:" + NUMBER + "@localhost", lc().getCurrentCall().getRemoteContact());
    }

    @Test
    public void theCallScreenShowsTheNumberTheStateAndTheTime() {
        startVoice();
        Activity call = callFromDialer();
        final TextView state = (TextView) call.findViewById(R.id.info);
        waitForText(call, R.id.name, "+1 201-555-0123");
        assertEquals(app.getString(R.string.incall_calling), state.getText().toString());

        lc().remoteAnswer(lc().getCurrentCall());
        waitForText(call, R.id.info, "00:00");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(95));
        leaveAndComeBack(call);
        assertEquals("01:35", state.getText().toString());
        assertEquals("+1 201-555-0123", text(call, R.id.name));
    }

    @Test
    public void muteAndSpeakerToggleOnTheCallScreen() {
        startVoice();
        final Activity call = answeredCall();
        final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

        call.findViewById(R.id.mute).performClick();
        call.findViewById(R.id.source).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return call.findViewById(R.id.mute).isSelected() && lc().isMicMuted() && audio.isSpeakerphoneOn();
            }
        });

        call.findViewById(R.id.mute).performClick();
        call.findViewById(R.id.source).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !call.findViewById(R.id.mute).isSelected() && !lc().isMicMuted() && !audio.isSpeakerphoneOn();
            }
        });
    }

    @Test
    public void hangingUpEndsTheCallAndTheLogShowsItWithItsDuration() {
        startVoice();
        Activity call = answeredCall();
        sleep(5500);

        call.findViewById(R.id.ignore_call).performClick();
        waitForText(call, R.id.info, app.getString(R.string.incall_call_ended));
        assertEquals(0, lc().getCallsNb());
        waitForClose(call);

        ListView log = openCallLog();
        List<String> row = rowTexts(log, 0);
        assertTrue(row.toString(), row.contains(app.getString(R.string.outgoing_call).toUpperCase()));
        assertTrue(row.toString(), row.contains("1 min"));
    }

    @Test
    public void theCallsDetailsOpenFromTheLog() {
        startVoice();
        hangUp(answeredCall());
        ListView log = openCallLog();

        TestSupport.clickRow(log, 0);
        Activity details = started(CallLogDetailsActivity.class);
        assertEquals(app.getString(R.string.call_blank, "+1 201-555-0123"), text(details, R.id.number));
        ListView calls = (ListView) details.findViewById(R.id.call_log);
        waitForRows(calls, 1);
        assertTrue(rowTexts(calls, 0).toString(),
                rowTexts(calls, 0).contains(app.getString(R.string.outgoing_call).toUpperCase()));
    }

    @Test
    public void theRatingScreenStoresTheScoreWithTheServer() {
        startVoice();
        FragmentActivity rating = (FragmentActivity) start(
                BaseCallRatingFragment.getIntent(app, false, "sip:" + NUMBER + "@localhost", 95));
        DialogFragment dialogFragment = (DialogFragment) rating.getSupportFragmentManager()
                .findFragmentByTag("rating_bar_dialog");
        Dialog dialog = dialogFragment.getDialog();

        ((RatingBar) dialog.findViewById(R.id.rating_bar)).setRating(3);
        ((Spinner) dialog.findViewById(R.id.problem_spinner)).setSelection(1);
        idle();
        dialog.findViewById(R.id.btn_rate_quality).performClick();

        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !BackendServer.qualityScores().isEmpty();
            }
        });
        assertEquals("alice 3 echo 0 sip:" + NUMBER + "@localhost 95 0", BackendServer.qualityScores().get(0));
        assertTrue(rating.isFinishing());
    }

    @Test
    public void aCallWhileTheAccountIsNotRegisteredShowsTheVoiceError() {
        startVoice();
        // The SIP password the phone keeps is refused (the engine stand-in refuses an empty one)
        app.getUserPrefs().edit().setSipAuthData("").commit();
        openDialer();

        dial(home, NUMBER.substring(2));
        home.findViewById(R.id.dialButton).performClick();
        Activity error = started(VoiceErrorActivity.class);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(app.getString(R.string.sip_registration_failure_retry_title), shadowOf(alert).getTitle());
        assertEquals(app.getString(R.string.sip_registration_failure_retry), shadowOf(alert).getMessage());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(error.isFinishing());
    }

    @Test
    public void callingDebugFromSettingsShowsTheSipAccountAndItsStatus() {
        startVoice();
        openHome();
        shadowOf(home).clickMenuItem(R.id.menu_settings);
        PreferenceActivity settings = started(SettingsActivity.class);
        TestSupport.tapPreference(settings, app.getString(R.string.settings_voice_debug));

        Activity debug = started(VoiceDebugActivity.class);
        assertEquals(app.getUserPrefs().getMemberId(), text(debug, R.id.debug_username));
        assertEquals("sip:localhost", text(debug, R.id.debug_domain));
        waitForText(debug, R.id.debug_status_text, app.getString(R.string.sip_status_ok));
        assertEquals("200", text(debug, R.id.debug_status_code));
    }

    @Test
    public void aTelLinkFromAnotherAppOpensTheDialerWithItsNumber() {
        startVoice();
        Intent link = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode("(201) 555-0123")));
        ResolveInfo handler = app.getPackageManager().resolveActivity(link, 0);
        assertEquals(VoiceIntentActivity.class.getName(), handler.activityInfo.name);

        Activity intentScreen = start(new Intent(link).setClassName(app, handler.activityInfo.name));
        home = started(HomeTabActivity.class);
        assertTrue(intentScreen.isFinishing());
        assertEquals(1, home.getActionBar().getSelectedNavigationIndex());
        assertEquals("(201) 555-0123", text(home, R.id.digits));
        assertEquals(0, lc().getCallsNb());
    }

    @Test
    public void theHeadsetButtonAnswersAnIncomingCall() {
        startVoice();
        lc().receiveCall("\"Bob\" <sip:+15551234567@host>");
        Activity call = started(InCallScreenActivity.class);
        waitForText(call, R.id.info, app.getString(R.string.incall_incoming));
        assertTrue(call.findViewById(R.id.accept_call).isShown());

        pressHeadsetButton();
        waitForText(call, R.id.info, "00:00");
        assertFalse(call.findViewById(R.id.accept_call).isShown());
        assertEquals(LinphoneCall.State.StreamsRunning, lc().getCurrentCall().getState());
    }

    // Rules the screens rest on

    @Test
    public void theDialerRefusesAnEmptyOrUnreadableNumberAndRedialsTheLastOne() {
        startVoice();
        openDialer();
        EditText digits = (EditText) home.findViewById(R.id.digits);

        home.findViewById(R.id.dialButton).performClick();
        idle();
        assertEquals("", digits.getText().toString());

        dial(home, "1");
        home.findViewById(R.id.dialButton).performClick();
        idle();
        AlertDialog invalid = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.invalid_number_alert_title), shadowOf(invalid).getTitle());
        assertEquals(0, lc().getCallsNb());
        invalid.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        home.findViewById(R.id.deleteButton).performClick();
        home.findViewById(R.id.zero).performLongClick();
        dial(home, "4930");
        assertEquals("+49 30", digits.getText().toString());
        home.findViewById(R.id.dialButton).performClick();
        idle();
        assertTrue(invalid.isShowing());
        assertEquals(0, lc().getCallsNb());

        home.findViewById(R.id.deleteButton).performLongClick();
        dial(home, NUMBER.substring(2));
        home.findViewById(R.id.dialButton).performClick();
        started(InCallScreenActivity.class.getName());
        lc().remoteTerminate(lc().getCurrentCall());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return lc().getCallsNb() == 0 && service.getCurrentCallInfo() == null;
            }
        });
        home.findViewById(R.id.dialButton).performClick();
        idle();
        assertEquals("(201) 555-0123", digits.getText().toString());
        assertEquals(0, lc().getCallsNb());
    }

    @Test
    public void aCallEndingWithNoCreditOffersMinutesOrTheMembersOwnNumber() {
        BackendServer.createMember("bobby", "secret2", "Bob", "+12015550188");
        startVoice();

        hangUp(answeredCall());
        assertEquals(Collections.singleton(VoiceErrorActivity.NO_BALANCE_ALERT), errorsShown());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        dial(home, "2015550188");
        home.findViewById(R.id.dialButton).performClick();
        Activity call = started(InCallScreenActivity.class);
        lc().remoteAnswer(lc().getCurrentCall());
        waitForText(call, R.id.info, "00:00");
        hangUp(call);
        assertEquals(Collections.singleton(VoiceErrorActivity.NO_BALANCE_SWITCH_TPTN_ALERT), errorsShown());
    }

    @Test
    public void theHeadsetButtonHangsUpACallAndIsLeftToOtherAppsWithoutOne() {
        startVoice();
        final List<Intent> otherApp = new ArrayList<Intent>();
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
        filter.setPriority(-1);
        app.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                otherApp.add(intent);
            }
        }, filter);

        pressHeadsetButton();
        assertEquals(1, otherApp.size());

        Activity call = answeredCall();
        pressHeadsetButton();
        waitForText(call, R.id.info, app.getString(R.string.incall_call_ended));
        assertEquals(0, lc().getCallsNb());
        assertEquals(1, otherApp.size());
    }

    @Test
    public void fiveStarsSendNoProblemAndTheScoreWaitsForAStar() {
        startVoice();
        FragmentActivity rating = (FragmentActivity) start(
                BaseCallRatingFragment.getIntent(app, true, "sip:" + NUMBER + "@localhost", 70));
        Dialog dialog = ((DialogFragment) rating.getSupportFragmentManager().findFragmentByTag("rating_bar_dialog"))
                .getDialog();
        View rate = dialog.findViewById(R.id.btn_rate_quality);
        assertFalse(rate.isEnabled());

        ((Spinner) dialog.findViewById(R.id.problem_spinner)).setSelection(2);
        ((RatingBar) dialog.findViewById(R.id.rating_bar)).setRating(5);
        idle();
        assertTrue(rate.isEnabled());
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.problem_spinner).getVisibility());
        rate.performClick();

        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !BackendServer.qualityScores().isEmpty();
            }
        });
        assertEquals("alice 5 none 1 sip:" + NUMBER + "@localhost 70 0", BackendServer.qualityScores().get(0));
    }

    @Test
    public void aTelCallLinkCallsAtOnceForAMemberAndSendsOthersToSignIn() {
        Intent link = new Intent(Intent.ACTION_CALL, Uri.parse("tel:2015550123")).setClass(app, VoiceIntentActivity.class);
        Activity loggedOut = start(link);
        assertEquals(InitLandingActivity.class.getName(),
                shadowOf(loggedOut).getNextStartedActivity().getComponent().getClassName());

        startVoice();
        Activity intentScreen = start(link);
        started(InCallScreenActivity.class.getName());
        assertEquals("sip:" + NUMBER + "@localhost", lc().getCurrentCall().getRemoteContact());
        assertTrue(intentScreen.isFinishing());
    }

    @Test
    public void theLogShowsTheServersCallsAndTheDetailsOnlyThatNumbersOnesToCallBack() {
        startVoice();
        long now = System.currentTimeMillis();
        BackendServer.addCallRecord("alice", "OUTGOING", NUMBER, null, now - 3600000, 90);
        BackendServer.addCallRecord("alice", "INCOMING", "+15551234567", null, now - 7200000, 30);
        BackendServer.addCallRecord("alice", "INMISSED", NUMBER, null, now - 10800000, 0);
        openHome();
        ListView log = openCallLog();
        waitForRows(log, 3);
        assertTrue(rowTexts(log, 0).toString(), rowTexts(log, 0).containsAll(Arrays.asList("+1 201-555-0123", "2 mins")));
        assertTrue(rowTexts(log, 1).toString(), rowTexts(log, 1).contains("1 min"));
        assertTrue(rowTexts(log, 2).toString(), rowTexts(log, 2).contains(app.getString(R.string.missed_call).toUpperCase()));

        TestSupport.clickRow(log, 0);
        Activity details = started(CallLogDetailsActivity.class);
        ListView calls = (ListView) details.findViewById(R.id.call_log);
        waitForRows(calls, 2);
        assertEquals(2, calls.getAdapter().getCount());
        assertTrue(rowTexts(calls, 0).toString(), rowTexts(calls, 0).contains("2 mins"));
        assertTrue(rowTexts(calls, 1).toString(), rowTexts(calls, 1).contains(app.getString(R.string.missed_call).toUpperCase()));

        details.findViewById(R.id.number).performClick();
        started(InCallScreenActivity.class.getName());
        assertEquals("sip:" + NUMBER + "@localhost", lc().getCurrentCall().getRemoteContact());
    }

    // Helpers

    /** Lets the time pass for the app (whose wall clock is the real one under Robolectric). */
    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private static LinphoneCore lc() {
        return LinphoneManager.getLcIfManagerNotDestroyedOrNull();
    }

    /** Signs a new member up with a number of their own and voice, and starts voice as the app does. */
    private void startVoice() {
        runService(TestSupport.signUpForVoice());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return LinphoneManager.isInstanciated()
                        && !LinphoneManager.getInstance().getRegisteredProxyConfigs().isEmpty();
            }
        });
    }

    /** Runs the voice service as the system would for the start; the app's binds reach it. */
    private void runService(Intent intent) {
        controller = Robolectric.buildService(VoiceService.class, intent).create().startCommand(0, 1);
        service = controller.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, VoiceService.class),
                service.onBind(intent));
    }

    /** Opens the app on its home screen. */
    private void openHome() {
        TestSupport.start(InitActivity.class, new Intent(app, InitActivity.class));
        home = start(started(HomeTabActivity.class.getName()));
    }

    /** Opens the app and its dialer tab, past the notice on emergency calls. */
    private void openDialer() {
        openHome();
        ((View) home.getActionBar().getTabAt(1).getCustomView().getParent()).performClick();
        idle();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.no_emergency_calls), shadowOf(notice).getTitle());
        notice.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
    }

    /** Types the digits on the dialer's keys. */
    private static void dial(Activity home, String number) {
        for (int i = 0; i < number.length(); i++) {
            home.findViewById(KEYS[number.charAt(i) - '0']).performClick();
        }
        idle();
    }

    /** Calls NUMBER from the dialer; returns the call screen. */
    private Activity callFromDialer() {
        openDialer();
        dial(home, NUMBER.substring(2));
        home.findViewById(R.id.dialButton).performClick();
        return started(InCallScreenActivity.class);
    }

    /** Calls NUMBER from the dialer, which answers; returns the call screen. */
    private Activity answeredCall() {
        Activity call = callFromDialer();
        lc().remoteAnswer(lc().getCurrentCall());
        waitForText(call, R.id.info, "00:00");
        return call;
    }

    /** Hangs up on the call screen and waits for it to close (three seconds after the call ended). */
    private static void hangUp(Activity call) {
        call.findViewById(R.id.ignore_call).performClick();
        waitForClose(call);
    }

    private static void waitForClose(final Activity screen) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return screen.isFinishing();
            }
        });
    }

    /** The home screen's call log tab. */
    private ListView openCallLog() {
        ((View) home.getActionBar().getTabAt(2).getCustomView().getParent()).performClick();
        idle();
        final ListView log = (ListView) home.findViewById(R.id.call_log);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return log.getAdapter() != null && log.getAdapter().getCount() > log.getHeaderViewsCount();
            }
        });
        return log;
    }

    /** The intent of the next screen of the class started from anywhere in the app. */
    private Intent started(final String className) {
        final Intent[] found = new Intent[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Intent intent;
                while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                    if (intent.getComponent() != null && className.equals(intent.getComponent().getClassName())) {
                        found[0] = intent;
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0];
    }

    /** Opens the next screen of the class started from anywhere in the app. */
    private <T extends Activity> T started(Class<T> activityClass) {
        return activityClass.cast(start(started(activityClass.getName())));
    }

    /** Opens the screen, as the system would. */
    private Activity start(Intent intent) {
        ActivityController<Activity> screen = TestSupport.open(intent);
        screens.put(screen.get(), screen);
        return screen.get();
    }

    /** The person leaves the screen for another app and comes back to it. */
    private void leaveAndComeBack(Activity activity) {
        screens.get(activity).pause().stop().restart().start().resume();
        idle();
    }

    private static void waitForText(final Activity activity, final int id, final String text) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(text(activity, id));
            }
        });
    }

    /** The headset's button is pressed; the platform hands the press to the media button receivers in turn. */
    private void pressHeadsetButton() {
        Intent press = new Intent(Intent.ACTION_MEDIA_BUTTON);
        press.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        app.sendOrderedBroadcast(press, null);
        idle();
    }

    /**
     * The errors the voice error screen was started with once a call ended (the call screen decides once for
     * each update it gets of the ended call).
     */
    private Set<Integer> errorsShown() {
        Set<Integer> errors = new HashSet<Integer>();
        errors.add(started(VoiceErrorActivity.class.getName()).getIntExtra("errorId", -1));
        long end = System.currentTimeMillis() + 1000;
        while (System.currentTimeMillis() < end) {
            idle();
            sleep(10);
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                if (VoiceErrorActivity.class.getName().equals(intent.getComponent().getClassName())) {
                    errors.add(intent.getIntExtra("errorId", -1));
                }
            }
        }
        return errors;
    }

    private static void waitForRows(final ListView list, final int count) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() - list.getHeaderViewsCount() >= count
                        && list.getChildCount() >= count;
            }
        });
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
