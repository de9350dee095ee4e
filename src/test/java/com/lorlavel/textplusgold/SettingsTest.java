package com.lorlavel.textplusgold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.lorlavel.textplusgold.view.DialogActivity;
import com.lorlavel.textplusgold.view.TpLinkActivity;
import com.lorlavel.textplusgold.view.settings.ChangeTptnActivity;
import com.lorlavel.textplusgold.view.settings.ManageAliasesActivity;
import com.lorlavel.textplusgold.view.settings.SettingsActivity;
import com.lorlavel.textplusgold.view.startup.InitActivity;
import com.lorlavel.textplusgold.view.startup.InitLandingActivity;
import com.lorlavel.textplusgold.view.tptn.TptnShareActivity;
import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.model.Alias;
import com.lorlavel.tplib.model.TextPlusAPI;
import com.lorlavel.tplib.service.BaseVoiceService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;

/**
 * Settings, the member's aliases and the app's own number (TPTN), driven from the start
 * (InitActivity, home, its Settings menu item) against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private TextPlusApp app;
    private Dialog shown;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.app();
        TestSupport.startBackend();
    }

    @After
    public void tearDown() {
        TestSupport.tearDown();
    }

    @Test
    public void changedPreferencesAreKeptAndReadBack() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("Carrier");
        FakeTelephonyProvider.install();
        TestSupport.signIn("alice", "alice", "+14155550199");
        PreferenceActivity settings = openSettings();

        choose(settings, R.string.settings_notification_sounds, "Silent");
        clickPref(settings, R.string.settings_integrate_sms);
        assertEquals("none", app.getUserPrefs().getNotificationSoundKey());
        assertEquals("Silent", pref(settings, R.string.settings_notification_sounds).getSummary());
        assertTrue(app.getUserPrefs().getIntegrateSms());

        choose(settings, R.string.settings_theme, "Light");
        assertEquals(app.getString(R.string.theme_light), app.getUserPrefs().getTheme());
        Activity home = TestSupport.next(settings);
        assertEquals(R.style.Theme_Green_Light, home.getThemeResId());
    }

    @Test
    public void serverOptionsSwitchTheServer() {
        TestSupport.signIn("alice", "alice", "+14155550199");
        PreferenceActivity settings = openSettings();

        clickPref(settings, R.string.settings_server_options);
        Activity options = TestSupport.next(settings);
        RadioGroup group = (RadioGroup) options.findViewById(R.id.server_options_group);
        for (int i = 0; i < group.getChildCount(); i++) {
            if ("LIVE".equals(((RadioButton) group.getChildAt(i)).getText().toString())) {
                group.getChildAt(i).performClick();
            }
        }

        assertEquals(BaseApp.TextPlusServer.LIVE, app.getUserPrefs().getTextPlusServer());
        assertEquals(app.getString(R.string.server_live_api), app.getServerURL());
    }

    @Test
    public void contactInfoListsTheAliasesRightAfterLogIn() {
        TestSupport.signIn("alice", "alice", "+14155550199");

        assertEquals("+1 415-555-0199, ALICE", pref(openSettings(), R.string.settings_receive).getSummary());
    }

    @Test
    public void manageAliasesListsAddsAndValidatesAnEmail() {
        TestSupport.signIn("alice", "alice", "+14155550199");
        Activity aliases = openManageAliases();
        waitForRows(aliases, "+14155550199", "ALICE");

        aliases.findViewById(R.id.add_email_button).performClick();
        Activity email = TestSupport.next(aliases);
        verify(email, R.id.email_address_field, "alice@example.org");
        AlertDialog sent = nextDialog();
        assertEquals(app.getString(R.string.verification_email_sent_title), shadowOf(sent).getTitle());
        sent.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(app.getVerifyEmailActivityClass(), TestSupport.waitForNext(email).getClass());

        // the person opens the link in the email, which carries the code the server sent
        String link = BackendServer.openEmailLink("alice@example.org", BackendServer.lastCode("alice@example.org"));
        Activity verified = TestSupport.next(TestSupport.start(TpLinkActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))));
        assertEquals(app.getString(R.string.email_verified), shadowOf(nextDialog()).getTitle());
        waitForRows(verified, "+14155550199", "alice@example.org", "ALICE");
    }

    @Test
    public void aliasDetailsDeleteAnAlias() {
        TestSupport.signIn("alice", "alice", "+14155550199");
        addVerifiedEmail("alice@example.org");
        Activity aliases = openManageAliases();
        waitForRows(aliases, "+14155550199", "alice@example.org", "ALICE");

        clickRow(aliases, "alice@example.org");
        final Activity details = TestSupport.next(aliases);
        details.findViewById(R.id.remove_alias_button).performClick();
        nextDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return details.isFinishing();
            }
        });

        assertTrue(app.getUserPrefs().getValidatedEmails().isEmpty());
        waitForRows(TestSupport.start(ManageAliasesActivity.class, new Intent(app, ManageAliasesActivity.class)),
                "+14155550199", "ALICE");
    }

    @Test
    public void phoneAliasOfAnotherMemberIsTransferred() {
        BackendServer.createMember("bobby", "secret2", "Bob", "+14155550142");
        String alice = TestSupport.signIn("alice", "alice", "+14155550199");
        Activity aliases = openManageAliases();

        aliases.findViewById(R.id.add_phone_button).performClick();
        Activity number = TestSupport.next(aliases);
        verify(number, R.id.phone_number, "4155550142");
        nextDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog inUse = nextDialog();
        assertEquals(app.getString(R.string.phone_number_in_use_title), shadowOf(inUse).getTitle());
        inUse.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Activity code = TestSupport.waitForNext(number);
        typeCode(code, BackendServer.lastCode("+14155550142"));

        assertEquals(app.getString(R.string.phone_number_verified), shadowOf(nextDialog()).getTitle());
        assertTrue(app.getUserPrefs().getValidatedPhones().contains("+14155550142"));
        // the number now signs in to this member's account
        assertTrue(TestSupport.login("+14155550142", "secret1"));
        assertEquals(alice, app.getUserPrefs().getMemberId());
    }

    @Test
    public void choosingRegionAndAreaGivesANumberShownInSettings() {
        TestSupport.signIn("alice", "alice", "+14155550199");
        PreferenceActivity settings = openSettings();
        Preference tptn = pref(settings, R.string.settings_tptn);
        assertEquals(app.getString(R.string.get_a_free_tptn_button), tptn.getTitle());

        clickPref(settings, R.string.settings_tptn);
        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        final Activity change = TestSupport.start(ChangeTptnActivity.class, started.intent);
        nextDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        pick(nextDialog(), "California");
        pick(nextDialog(), "San Francisco");
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return change.isFinishing();
            }
        });
        shadowOf(settings).receiveResult(started.intent, shadowOf(change).getResultCode(), shadowOf(change).getResultIntent());

        assertEquals(app.getString(R.string.get_number_success_message, "+1 415-555-0100"), shadowOf(nextDialog()).getMessage());
        assertEquals(app.getString(R.string.settings_tptn_title), tptn.getTitle());
        assertEquals("+1 415-555-0100", tptn.getSummary());
        assertEquals("+1 415-555-0100", pref(openSettings(), R.string.settings_tptn).getSummary());
    }

    @Test
    public void turningThePhoneWhileTheRegionListShowsKeepsTheScreen() {
        TestSupport.signIn("alice", "alice", "+14155550199");
        PreferenceActivity settings = openSettings();
        clickPref(settings, R.string.settings_tptn);
        ActivityController<Activity> change = TestSupport.open(shadowOf(settings).getNextStartedActivityForResult().intent);
        nextDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        nextDialog();
        change.recreate();
        TestSupport.idle();

        assertFalse(change.get().isFinishing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void turningThePhoneLeavesTheOldSettingsScreenNoLongerListeningToTheVoiceService() {
        TestSupport.signIn("alice", "alice", "+14155550199");
        ActivityController<Activity> settings = TestSupport.open(new Intent(app, SettingsActivity.class));
        Activity before = settings.get();
        settings.recreate();

        List<?> listeners = ReflectionHelpers.getStaticField(BaseVoiceService.class, "voiceListeners");
        assertFalse(listeners.contains(before));
        assertTrue(listeners.contains(settings.get()));
    }

    @Test
    public void onlyANumberTakenBackIsToldExpired() {
        TestSupport.signIn("alice", "alice", "+14155550199");
        PreferenceActivity settings = openSettings();
        clickPref(settings, R.string.settings_tptn);
        TestSupport.next(settings);
        assertEquals(app.getString(R.string.get_a_number_message), shadowOf(nextDialog()).getMessage());

        TestSupport.Done owned = new TestSupport.Done();
        app.getTextPlusAPI().ownTPTNByAreaCode("US", "415", owned);
        assertTrue(owned.await());
        BackendServer.takeBackNumber("alice");
        assertTrue(TestSupport.login("alice", "secret1"));
        settings = openSettings();
        clickPref(settings, R.string.settings_tptn);
        TestSupport.next(settings);
        assertEquals(app.getString(R.string.number_expired_calling_message), shadowOf(nextDialog()).getMessage());
    }

    @Test
    public void sharingTheNumberSendsIt() {
        TestSupport.signIn("alice", "alice", "+14155550199");
        TestSupport.Done owned = new TestSupport.Done();
        app.getTextPlusAPI().ownTPTNByAreaCode("US", "415", owned);
        owned.await();
        FakeContacts.install().add("Carol", "(650) 555-0123");
        ResolveInfo messages = new ResolveInfo();
        messages.activityInfo = new ActivityInfo();
        messages.activityInfo.packageName = "org.example.messages";
        messages.activityInfo.name = "org.example.messages.sms.ComposeActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), messages);

        Activity home = TestSupport.openApp();
        shadowOf(home).clickMenuItem(R.id.menu_share);
        // the person picks the app's own "text my contacts" choice in the chooser
        Intent share = null;
        for (Parcelable choice : shadowOf(home).getNextStartedActivity().getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)) {
            if (((Intent) choice).getComponent() != null
                    && TptnShareActivity.class.getName().equals(((Intent) choice).getComponent().getClassName())) {
                share = (Intent) choice;
            }
        }
        final Activity shareScreen = TestSupport.start(TptnShareActivity.class, share);
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shareScreen.findViewById(R.id.ok).isEnabled();
            }
        });
        shadowOf((ListView) shareScreen.findViewById(R.id.contact_list)).performItemClick(0);
        shareScreen.findViewById(R.id.ok).performClick();
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shareScreen.isFinishing();
            }
        });

        assertEquals(Activity.RESULT_OK, shadowOf(shareScreen).getResultCode());
        assertEquals(app.getString(R.string.tptn_contacts_sent), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loggingOutFromSettingsReturnsToLanding() {
        TestSupport.signIn("alice", "alice", "+14155550199");
        final PreferenceActivity settings = openSettings();

        clickPref(settings, R.string.settings_logout);
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return settings.isFinishing();
            }
        });

        assertFalse(app.getUserPrefs().isLoggedIn());
        assertEquals(InitLandingActivity.class, TestSupport.next(TestSupport.next(settings)).getClass());
    }

    @Test
    public void malformedEmailAliasIsRefused() {
        TestSupport.signIn("alice", "alice", "+14155550199");
        Activity aliases = openManageAliases();
        aliases.findViewById(R.id.add_email_button).performClick();
        Activity email = TestSupport.next(aliases);

        verify(email, R.id.email_address_field, "alice@localhost");

        assertEquals(app.getString(R.string.account_email_invalid_title), shadowOf(nextDialog()).getTitle());
        assertNull(shadowOf(email).getNextStartedActivity());
        assertTrue(app.getUserPrefs().getNonValidatedEmails().isEmpty());
        assertNull(BackendServer.lastCode("alice@localhost"));
    }

    @Test
    public void settingsOfferOnlyWhatApplies() {
        PreferenceActivity loggedOut = TestSupport.start(SettingsActivity.class, new Intent(app, SettingsActivity.class));
        assertNotNull(pref(loggedOut, R.string.settings_login));
        assertNull(pref(loggedOut, R.string.settings_logout));
        // the screen's own call connects the device anew; a login racing it could be undone by its answer
        TestSupport.waitForServerCalls();

        TestSupport.signIn("alice", "alice", "+14155550199");
        PreferenceActivity local = openSettings();
        assertNotNull(pref(local, R.string.settings_server_options));
        assertNotNull(pref(local, R.string.settings_voice_debug));
        // sound, vibrate and screen-on only apply while some alert is on
        clickPref(local, R.string.settings_notification_bar);
        assertFalse(pref(local, R.string.settings_notification_sounds).isEnabled());
        assertFalse(app.getUserPrefs().getNotificationBarAlerts());
        clickPref(local, R.string.settings_popup);
        assertTrue(pref(local, R.string.settings_notification_sounds).isEnabled());

        app.getUserPrefs().edit().setTextPlusServer(BaseApp.TextPlusServer.LIVE).commit();
        PreferenceActivity live = TestSupport.start(SettingsActivity.class, new Intent(app, SettingsActivity.class));
        assertNull(pref(live, R.string.settings_category_debug));
    }

    @Test
    public void emailInUseOrLinkWithWrongCodeIsRefused() {
        BackendServer.createMember("bobby", "secret2", "Bob", null);
        assertTrue(TestSupport.login("bobby", "secret2"));
        addVerifiedEmail("bob@example.org");
        TestSupport.signIn("alice", "alice", "+14155550199");
        Activity aliases = openManageAliases();
        aliases.findViewById(R.id.add_email_button).performClick();
        Activity email = TestSupport.next(aliases);

        verify(email, R.id.email_address_field, "bob@example.org");
        AlertDialog inUse = nextDialog();
        assertEquals(app.getString(R.string.account_email_in_use_title), shadowOf(inUse).getTitle());
        inUse.dismiss();

        verify(email, R.id.email_address_field, "alice@example.org");
        nextDialog();
        String code = BackendServer.lastCode("alice@example.org");
        String link = BackendServer.openEmailLink("alice@example.org", "0000".equals(code) ? "1111" : "0000");
        Activity invalid = TestSupport.next(TestSupport.start(TpLinkActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))));

        assertEquals(DialogActivity.class, invalid.getClass());
        assertEquals(app.getString(R.string.dialog_invalid_link_title), shadowOf(nextDialog()).getTitle());
        waitForRows(TestSupport.start(ManageAliasesActivity.class, new Intent(app, ManageAliasesActivity.class)),
                "+14155550199", "ALICE", "alice@example.org (pending)");
    }

    @Test
    public void wrongPhoneCodesAreRefusedUntilTooMany() {
        TestSupport.signIn("alice", "alice", "+14155550199");
        Activity aliases = openManageAliases();
        aliases.findViewById(R.id.add_phone_button).performClick();
        Activity number = TestSupport.next(aliases);
        verify(number, R.id.phone_number, "4155550177");
        nextDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Activity code = TestSupport.waitForNext(number);
        String right = BackendServer.lastCode("+14155550177");
        String wrong = "0000".equals(right) ? "1111" : "0000";

        typeCode(code, wrong);
        AlertDialog refused = nextDialog();
        assertEquals(app.getString(R.string.unable_to_verify_code), shadowOf(refused).getMessage());
        assertEquals("", ((EditText) code.findViewById(R.id.digit_4)).getText().toString());
        refused.dismiss();
        typeCode(code, wrong);
        nextDialog().dismiss();
        typeCode(code, wrong);
        AlertDialog tooMany = nextDialog();
        assertEquals(app.getString(R.string.too_many_code_attempts), shadowOf(tooMany).getMessage());
        tooMany.dismiss();
        typeCode(code, right);
        assertEquals(app.getString(R.string.too_many_code_attempts), shadowOf(nextDialog()).getMessage());

        assertFalse(app.getUserPrefs().getValidatedPhones().contains("+14155550177"));
    }

    @Test
    public void removalIsOfferedOnlyWithTwoVerifiedAliases() {
        TestSupport.signIn("alice", "alice", "+14155550199");
        Activity aliases = openManageAliases();
        waitForRows(aliases, "+14155550199", "ALICE");

        clickRow(aliases, "+14155550199");
        Activity details = TestSupport.next(aliases);

        assertEquals(View.GONE, details.findViewById(R.id.remove_alias_button).getVisibility());
    }

    @Test
    public void numberPickWithoutRegionListSaysSo() {
        TestSupport.signIn("alice", "alice", "+14155550199");
        app.getUserPrefs().edit().setTptnCountryCode("GB").commit();
        PreferenceActivity settings = openSettings();

        clickPref(settings, R.string.settings_tptn);
        TestSupport.next(settings);
        nextDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertEquals(app.getString(R.string.error_tptn_area_list), shadowOf(nextDialog()).getMessage());
        assertNull(app.getUserPrefs().getTptnPhoneNumber());
    }

    /*-------------------------------------------------------------------------------------------
     * Helpers
     *-----------------------------------------------------------------------------------------*/

    /** Adds the email to the member logged in and opens the link of the email the server sends. */
    private void addVerifiedEmail(String email) {
        TestSupport.Got<TextPlusAPI.CreateAliasResult> added = new TestSupport.Got<TextPlusAPI.CreateAliasResult>();
        app.getTextPlusAPI().createAlias(email, "EMAIL", true, added);
        assertEquals(TextPlusAPI.CreateAliasResult.SUCCESS, added.await());
        BackendServer.openEmailLink(email, BackendServer.lastCode(email));
    }

    /** From the start: home, past its notice on emergency calls until that is accepted, then its Settings menu item. */
    private PreferenceActivity openSettings() {
        Activity home = TestSupport.openApp();
        if (!app.getUserPrefs().hasAcceptedEmergencyWarning()) {
            nextDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        }
        shadowOf(home).clickMenuItem(R.id.menu_settings);
        return (PreferenceActivity) TestSupport.next(home);
    }

    /**
     * Settings, then its contact info item, once the screen's refresh of the aliases is back (a later
     * answer would put back the aliases as they were when it was asked).
     */
    private Activity openManageAliases() {
        PreferenceActivity settings = openSettings();
        clickPref(settings, R.string.settings_receive);
        Activity aliases = TestSupport.next(settings);
        TestSupport.waitForServerCalls();
        return aliases;
    }

    private Preference pref(PreferenceActivity activity, int keyId) {
        return activity.findPreference(app.getString(keyId));
    }

    /** Taps the preference in the settings list, as a person would. */
    private void clickPref(PreferenceActivity activity, int keyId) {
        TestSupport.tapPreference(activity, app.getString(keyId));
    }

    /** Opens the list preference, picks the entry and saves with OK. */
    private void choose(PreferenceActivity activity, int keyId, String entry) {
        clickPref(activity, keyId);
        AlertDialog dialog = nextDialog();
        pick(dialog, entry);
    }

    /** Picks the entry of the dialog's list and continues with its positive button. */
    private static void pick(AlertDialog dialog, String entry) {
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().contains(entry)) {
                shadowOf(list).performItemClick(i);
            }
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }

    /**
     * Waits for the next alert (not a progress dialog) to show and returns it: another one than
     * the last, or the last again once it was closed.
     */
    private AlertDialog nextDialog() {
        final Dialog previous = shown;
        final boolean previousOpen = previous != null && previous.isShowing();
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()
                        && (dialog != previous || !previousOpen);
            }
        });
        shown = ShadowDialog.getLatestDialog();
        return (AlertDialog) shown;
    }

    /** Types the alias in the screen's field and taps Verify. */
    private static void verify(Activity screen, int fieldId, String alias) {
        ((EditText) screen.findViewById(fieldId)).setText(alias);
        screen.findViewById(R.id.verify_button).performClick();
    }

    private static void typeCode(Activity screen, String code) {
        int[] digits = { R.id.digit_1, R.id.digit_2, R.id.digit_3, R.id.digit_4 };
        for (int i = 0; i < digits.length; i++) {
            ((EditText) screen.findViewById(digits[i])).setText(code.substring(i, i + 1));
        }
    }

    /** The aliases the list shows, pending ones marked. */
    private static List<String> rows(Activity aliases) {
        ListAdapter adapter = ((ListView) aliases.findViewById(R.id.list)).getAdapter();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.isEnabled(i) ? adapter.getItem(i) : null;
            if (item instanceof Alias) {
                rows.add(((Alias) item).alias + (((Alias) item).isVerified ? "" : " (pending)"));
            }
        }
        return rows;
    }

    private static void waitForRows(final Activity aliases, String... expected) {
        final List<String> rows = Arrays.asList(expected);
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return rows.equals(rows(aliases));
            }
        });
    }

    private static void clickRow(Activity aliases, String alias) {
        ListView list = (ListView) aliases.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().isEnabled(i) ? list.getAdapter().getItem(i) : null;
            if (item instanceof Alias && alias.equals(((Alias) item).alias)) {
                shadowOf(list).performItemClick(i);
                return;
            }
        }
        throw new AssertionError("no row " + alias);
    }
}
