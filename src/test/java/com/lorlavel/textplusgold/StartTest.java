package com.lorlavel.textplusgold;

import static com.lorlavel.textplusgold.TestSupport.idle;
import static com.lorlavel.textplusgold.TestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.EditText;

import com.lorlavel.textplusgold.view.alias.AliasPostRegistrationActivity;
import com.lorlavel.textplusgold.view.home.HomeTabActivity;
import com.lorlavel.textplusgold.view.settings.ProfileRegistrationActivity;
import com.lorlavel.textplusgold.view.startup.InitLandingActivity;
import com.lorlavel.textplusgold.view.startup.InitLoginActivity;
import com.lorlavel.tplib.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.concurrent.Callable;

import backend.BackendServer;

/**
 * The start, sign-up and log-in, from the launcher through the screens as a person uses them,
 * against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private static final String EMAIL = "ann.lee@example.com";
    private static final String PASSWORD = "secret12";

    private TextPlusApp app;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.app();
        TestSupport.startBackend();
        // a new phone: no owner profile to fill in the names from
        FakeContacts.install();
    }

    @After
    public void tearDown() {
        TestSupport.tearDown();
    }

    @Test
    public void newPersonSeesLanding() {
        Activity landing = TestSupport.openApp();

        assertTrue(landing instanceof InitLandingActivity);
        assertTrue(Collections.indexOfSubList(TestSupport.texts(landing),
                Arrays.asList(app.getString(R.string.sign_up), app.getString(R.string.settings_login_title))) >= 0);
    }

    @Test
    public void signsUpWithEmail() {
        Activity profile = enterEmail(EMAIL);
        fillProfile(profile, "Ann", "Lee", PASSWORD, 1990);
        Activity post = tapNext(profile);

        assertTrue(post instanceof AliasPostRegistrationActivity);
        assertTrue(TestSupport.texts(post).contains("Welcome, Ann Lee!"));
        assertTrue(app.getUserPrefs().isLoggedIn());
        assertEquals(EMAIL, app.getUserPrefs().getValidatedEmails().get(0));
    }

    @Test
    public void logsOut() {
        BackendServer.createMember("annlee", PASSWORD, "Ann Lee", null);
        assertTrue(TestSupport.login("annlee", PASSWORD));
        PreferenceActivity settings = openSettings(TestSupport.openApp());
        clickPreference(settings, R.string.settings_logout);
        Activity loggedOutHome = waitForScreen(settings);

        assertFalse(app.getUserPrefs().isLoggedIn());
        assertTrue(TestSupport.next(loggedOutHome) instanceof InitLandingActivity);
    }

    @Test
    public void logsInWithEmail() {
        registerAndLogOut(EMAIL, PASSWORD);
        Activity home = logIn(EMAIL, PASSWORD);

        assertTrue(home instanceof HomeTabActivity);
        assertTrue(app.getUserPrefs().isLoggedIn());
        assertEquals("Ann Lee", app.getUserPrefs().getNickname());
    }

    @Test
    public void wrongPasswordStaysOnLogIn() {
        registerAndLogOut(EMAIL, PASSWORD);
        Activity login = openLogIn();
        type(login, R.id.login_username, EMAIL);
        type(login, R.id.login_password, "wrong123");
        String alert = clickForAlert(login, R.id.login_button);

        assertTrue(alert.contains(app.getString(R.string.login_failed_message)));
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(app.getUserPrefs().isLoggedIn());
    }

    @Test
    public void forgotPasswordSendsRequest() {
        registerAndLogOut(EMAIL, PASSWORD);
        assertNull(BackendServer.lastCode(EMAIL));
        Activity login = openLogIn();
        click(login, R.id.login_forgot_password);
        Activity forgot = TestSupport.next(login);
        type(forgot, R.id.edit_text_view, EMAIL);
        String alert = clickForAlert(forgot, R.id.account_forgot_password_button);

        assertTrue(alert.contains(app.getString(R.string.account_forgot_password_confirmation_email)));
        assertNotNull(BackendServer.lastCode(EMAIL));
    }

    @Test
    public void changesPassword() {
        Activity change = openChangePassword();
        type(change, R.id.account_password, "newpass34");
        type(change, R.id.account_password2, "newpass34");
        String alert = clickForAlert(change, R.id.change_password_button);

        assertTrue(alert.contains(app.getString(R.string.account_password_success)));
        assertFalse(TestSupport.login(EMAIL, PASSWORD));
        assertTrue(TestSupport.login(EMAIL, "newpass34"));
    }

    @Test
    public void emailScreenRefusesBadOrTakenEmail() {
        registerAndLogOut(EMAIL, PASSWORD);
        Activity landing = TestSupport.openApp();
        click(landing, R.id.signup_button);
        Activity emailScreen = TestSupport.next(landing);
        type(emailScreen, R.id.email_address_field, "ann.lee@");
        assertTrue(clickForAlert(emailScreen, R.id.verify_button).contains(app.getString(R.string.account_email_invalid)));
        type(emailScreen, R.id.email_address_field, EMAIL.toUpperCase());
        assertTrue(clickForAlert(emailScreen, R.id.verify_button).contains(app.getString(R.string.email_in_use_message)));

        assertNull(shadowOf(emailScreen).getNextStartedActivity());
    }

    @Test
    public void profileRefusesEmptyNameTooYoungBadPassword() {
        Activity profile = enterEmail(EMAIL);
        fillProfile(profile, "", "Lee", PASSWORD, 1990);
        String missing = tapNextForAlert(profile);
        assertTrue(missing.contains(app.getString(R.string.user_information_firstName)));
        assertFalse(missing.contains(app.getString(R.string.user_information_lastName)));
        type(profile, R.id.userProfile_table_firstName_value, "Ann");
        pickBirthDate(profile, Calendar.getInstance().get(Calendar.YEAR) - 12);
        assertTrue(tapNextForAlert(profile).contains(app.getString(R.string.register_choose_birthdate)));
        pickBirthDate(profile, 1990);
        type(profile, R.id.userProfile_table_password_value, "abc");
        assertTrue(tapNextForAlert(profile).contains(app.getString(R.string.account_password_invalid)));

        assertNull(shadowOf(profile).getNextStartedActivity());
        assertFalse(app.getUserPrefs().isLoggedIn());
    }

    @Test
    public void logInRefusesEmptyFields() {
        Activity login = openLogIn();
        click(login, R.id.login_button);
        assertEquals(app.getString(R.string.login_enter_username), String.valueOf(((EditText) login.findViewById(R.id.login_username)).getError()));
        type(login, R.id.login_username, EMAIL);
        click(login, R.id.login_button);
        assertEquals(app.getString(R.string.login_enter_password), String.valueOf(((EditText) login.findViewById(R.id.login_password)).getError()));
    }

    @Test
    public void forgotPasswordRefusesUnknownOrEmailless() {
        BackendServer.createMember("annlee", PASSWORD, "Ann Lee", null);
        Activity login = openLogIn();
        click(login, R.id.login_forgot_password);
        Activity forgot = TestSupport.next(login);
        type(forgot, R.id.edit_text_view, EMAIL);
        assertTrue(clickForAlert(forgot, R.id.account_forgot_password_button).contains(app.getString(R.string.account_forgot_password_user_not_found)));
        type(forgot, R.id.edit_text_view, "annlee");
        assertTrue(clickForAlert(forgot, R.id.account_forgot_password_button).contains(app.getString(R.string.account_forgot_password_user_has_no_email)));

        assertFalse(forgot.isFinishing());
    }

    @Test
    public void changePasswordRefusesInvalidOrUnmatched() {
        Activity change = openChangePassword();
        type(change, R.id.account_password, "abc");
        type(change, R.id.account_password2, "abc");
        assertTrue(clickForAlert(change, R.id.change_password_button).contains(app.getString(R.string.account_password_invalid)));
        type(change, R.id.account_password, "newpass34");
        type(change, R.id.account_password2, "newpass35");
        assertTrue(clickForAlert(change, R.id.change_password_button).contains(app.getString(R.string.account_confirm_password_no_match)));

        assertFalse(change.isFinishing());
        assertTrue(TestSupport.login(EMAIL, PASSWORD));
    }

    /*-------------------------------------------------------------------------------------------
     * Steps as a person takes them
     *-----------------------------------------------------------------------------------------*/

    /** Landing, Sign up, the email; returns the profile screen it leads to. */
    private Activity enterEmail(String email) {
        Activity landing = TestSupport.openApp();
        click(landing, R.id.signup_button);
        Activity emailScreen = TestSupport.next(landing);
        type(emailScreen, R.id.email_address_field, email);
        click(emailScreen, R.id.verify_button);
        Activity profile = waitForScreen(emailScreen);
        assertTrue(profile instanceof ProfileRegistrationActivity);
        return profile;
    }

    /** Types the names and password, picks a birth date (May 20 of the year) and a gender, agrees to the terms. */
    private static void fillProfile(Activity profile, String first, String last, String password, int birthYear) {
        type(profile, R.id.userProfile_table_firstName_value, first);
        type(profile, R.id.userProfile_table_lastName_value, last);
        type(profile, R.id.userProfile_table_password_value, password);
        pickBirthDate(profile, birthYear);
        click(profile, R.id.userProfile_table_gender_value);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        idle();
        click(profile, R.id.checkbox_terms);
    }

    private static void pickBirthDate(Activity profile, int year) {
        click(profile, R.id.userProfile_table_birthday_value);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(year, Calendar.MAY, 20);
        date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Taps Next in the profile screen's menu and returns the alert it shows. */
    private static String tapNextForAlert(Activity profile) {
        ShadowDialog.reset();
        assertTrue(shadowOf(profile).clickMenuItem(R.id.menu_next));
        return waitForAlert();
    }

    /** Taps Next in the profile screen's menu and returns the screen it leads to. */
    private static Activity tapNext(Activity profile) {
        ShadowDialog.reset();
        assertTrue(shadowOf(profile).clickMenuItem(R.id.menu_next));
        return waitForScreen(profile);
    }

    private Activity openLogIn() {
        Activity landing = TestSupport.openApp();
        click(landing, R.id.login_button);
        Activity login = TestSupport.next(landing);
        assertTrue(login instanceof InitLoginActivity);
        return login;
    }

    private Activity logIn(String login, String password) {
        Activity loginScreen = openLogIn();
        type(loginScreen, R.id.login_username, login);
        type(loginScreen, R.id.login_password, password);
        click(loginScreen, R.id.login_button);
        return waitForScreen(loginScreen);
    }

    /** A member who signed up with EMAIL logs in and opens change password from settings. */
    private Activity openChangePassword() {
        registerAndLogOut(EMAIL, PASSWORD);
        PreferenceActivity settings = openSettings(logIn(EMAIL, PASSWORD));
        clickPreference(settings, R.string.settings_change_password);
        return TestSupport.next(settings);
    }

    private static PreferenceActivity openSettings(Activity home) {
        assertTrue(home instanceof HomeTabActivity);
        shadowOf(home).clickMenuItem(R.id.menu_settings);
        return (PreferenceActivity) TestSupport.next(home);
    }

    private static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertTrue(view.isShown() && view.isEnabled());
        view.performClick();
    }

    private static void clickPreference(PreferenceActivity settings, int keyId) {
        TestSupport.tapPreference(settings, settings.getString(keyId));
    }

    /*-------------------------------------------------------------------------------------------
     * Waiting and reading what is shown
     *-----------------------------------------------------------------------------------------*/

    private static boolean dialogShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && !(dialog instanceof android.app.ProgressDialog);
    }

    /** Waits for the screen that the activity opens next, failing with the alert that it shows instead. */
    private static Activity waitForScreen(final Activity from) {
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(from).peekNextStartedActivity() != null || dialogShown();
            }
        });
        assertNotNull("alert: " + (dialogShown() ? TestSupport.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()) : ""),
                shadowOf(from).peekNextStartedActivity());
        return TestSupport.next(from);
    }

    /** Taps the view and waits for the alert that the screen shows then; returns its texts. */
    private static String clickForAlert(Activity activity, int id) {
        ShadowDialog.reset();
        click(activity, id);
        return waitForAlert();
    }

    private static String waitForAlert() {
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return dialogShown();
            }
        });
        return TestSupport.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString();
    }

    /*-------------------------------------------------------------------------------------------
     * Set-up through the app's API
     *-----------------------------------------------------------------------------------------*/

    /** Signs up with the email through the API, as the profile screen does, then logs out. */
    private static void registerAndLogOut(String email, String password) {
        TestSupport.signUp(email, "EMAIL", password, "Ann Lee");
        TestSupport.logout();
        assertFalse(TestSupport.app().getUserPrefs().isLoggedIn());
    }
}
