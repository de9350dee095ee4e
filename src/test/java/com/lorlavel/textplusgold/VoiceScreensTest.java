package com.lorlavel.textplusgold;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;

import backend.BackendServer;

import com.lorlavel.textplusgold.service.VoiceService;
import com.lorlavel.textplusgold.view.startup.InitActivity;
import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.R;
import com.lorlavel.tplib.data.TimeInterval;
import com.lorlavel.tplib.linphone.LinphoneManager;
import com.lorlavel.tplib.model.TextPlusAPI;

/**
 * The voice screens as a member with voice uses them, from the app's start: the dialer, the in-call
 * screen, the call log and its details, the rating screen, the voice error screen, tel: links and the
 * headset button. The SIP engine stand-in plays the far side.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceScreensTest {

    private static final int[] KEYS = { R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four, R.id.five, R.id.six,
            R.id.seven, R.id.eight, R.id.nine };

    private TextPlusApp app;
    private BackendServer server;
    private ServiceController<VoiceService> controller;
    private VoiceService service;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.app();
        app.getUserPrefs().edit().setTextPlusServer(BaseApp.TextPlusServer.LOCAL).commit();
        server = BackendServer.start(8480);
        ProviderInfo info = new ProviderInfo();
        info.authority = ContactsContract.AUTHORITY;
        Robolectric.buildContentProvider(EmptyContacts.class).create(info);
        // The phone has been on for a while: the service brings the call screen up at most once in two seconds
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
    }

    @After
    public void tearDown() {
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
    public void theDialerTakesTypedDigitsAndPlacesTheCall() {
        startVoice();
        Activity home = openDialer();

        dial(home, "2015550123");
        EditText digits = (EditText) home.findViewById(R.id.digits);
        System.out.println("DIGITS " + digits.getText());
        home.findViewById(R.id.dialButton).performClick();
        idle();

        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return lc().getCallsNb() == 1;
            }
        });
        System.out.println("CALL " + lc().getCurrentCall().getRemoteContact());
        Activity incall = nextActivity(home);
        System.out.println("INCALL " + incall.getClass());
        dump(incall.getWindow().getDecorView(), "");
        lc().remoteAnswer(lc().getCurrentCall());
        idle();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return service.getCurrentCallInfo() != null && service.getCurrentCallInfo().getState() == 5;
            }
        });
        idle();
        dump(incall.getWindow().getDecorView(), "");
        incall.findViewById(R.id.mute).performClick();
        incall.findViewById(R.id.source).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return lc().isMicMuted();
            }
        });
        idle();
        System.out.println("MUTE " + incall.findViewById(R.id.mute).isSelected());
        incall.findViewById(R.id.ignore_call).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return lc().getCallsNb() == 0;
            }
        });
        idle();
        dump(incall.getWindow().getDecorView(), "");
    }

    /** Opens the screen started last, from the activity or from the service. */
    private Activity nextActivity(Activity from) {
        final Intent[] next = new Intent[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                next[0] = shadowOf(app).getNextStartedActivity();
                return next[0] != null;
            }
        });
        try {
            return TestSupport.start((Class<Activity>) Class.forName(next[0].getComponent().getClassName()), next[0]);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    static void dump(View v, String ind) { String t = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : ""; System.out.println(ind + v.getClass().getSimpleName() + " " + (v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "") + t + " vis=" + v.getVisibility()); if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + "  "); }

    // Helpers

    /** The phone's contacts provider, which Robolectric lacks, with an empty address book. */
    public static class EmptyContacts extends ContentProvider {
        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return new MatrixCursor(projection != null ? projection : new String[] { BaseColumns._ID });
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(Callable<Boolean> condition) {
        TestSupport.waitFor(condition);
    }

    private static LinphoneCore lc() {
        return LinphoneManager.getLcIfManagerNotDestroyedOrNull();
    }

    /** Signs a new member up with a number of their own and voice, and starts voice as the app does. */
    private void startVoice() {
        final AtomicReference<Object> done = new AtomicReference<Object>();
        final TextPlusAPI api = app.getTextPlusAPI();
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
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.TRUE.equals(done.get());
            }
        });
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
            assertNotNull("the voice service was not started", intent);
        } while (!intent.getComponent().getClassName().equals(VoiceService.class.getName()));
        controller = Robolectric.buildService(VoiceService.class, intent).create().startCommand(0, 1);
        service = controller.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, VoiceService.class),
                service.onBind(intent));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return LinphoneManager.isInstanciated()
                        && !LinphoneManager.getInstance().getRegisteredProxyConfigs().isEmpty();
            }
        });
    }

    /** Opens the app and its dialer tab. */
    private Activity openDialer() {
        Activity init = TestSupport.start(InitActivity.class, new Intent(app, InitActivity.class));
        Activity home = TestSupport.next(init);
        ((View) home.getActionBar().getTabAt(1).getCustomView().getParent()).performClick();
        idle();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        if (notice != null && notice.isShowing()) {
            notice.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            idle();
        }
        return home;
    }

    /** Types the digits on the dialer's keys. */
    private static void dial(Activity home, String number) {
        for (int i = 0; i < number.length(); i++) {
            home.findViewById(KEYS[number.charAt(i) - '0']).performClick();
        }
        idle();
    }
}
