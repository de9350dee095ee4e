package com.lorlavel.textplusgold;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lorlavel.textplusgold.view.startup.InitActivity;
import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private BackendServer server;
    private TextPlusApp app;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.app();
        app.getUserPrefs().edit().setTextPlusServer(BaseApp.TextPlusServer.LOCAL).commit();
        server = BackendServer.start(8480);
        ProviderInfo info = new ProviderInfo();
        info.authority = ContactsContract.AUTHORITY;
        Robolectric.buildContentProvider(NoProfile.class).create(info);
    }

    /** The phone's contacts provider, which Robolectric lacks, as a new phone has it: no owner profile. */
    public static class NoProfile extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return new MatrixCursor(new String[] { ContactsContract.Contacts.DISPLAY_NAME });
        }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static String texts(View v) {
        StringBuilder out = new StringBuilder();
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.append(((TextView) v).getText()).append(" | ");
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.append(texts(((ViewGroup) v).getChildAt(i)));
        return out.toString();
    }

    private static void click(Activity a, int id) {
        View v = a.findViewById(id);
        assertTrue(v.isShown() && v.isEnabled());
        v.performClick();
    }

    private static Activity waitNext(final Activity from) {
        TestSupport.waitFor(new Callable<Boolean>() { public Boolean call() { return shadowOf(from).peekNextStartedActivity() != null || ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(); } });
        if (shadowOf(from).peekNextStartedActivity() == null) {
            fail("dialog: " + texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        }
        return TestSupport.next(from);
    }

    @Test
    public void signsUp() {
        Activity init = TestSupport.start(InitActivity.class, new Intent(app, InitActivity.class));
        Activity landing = TestSupport.next(init);
        System.out.println("LANDING " + landing + ": " + texts(landing.getWindow().getDecorView()));
        click(landing, R.id.signup_button);
        Activity email = TestSupport.next(landing);
        System.out.println("EMAIL " + email + ": " + texts(email.getWindow().getDecorView()));
        ((EditText) email.findViewById(R.id.email_address_field)).setText("ann@example.com");
        click(email, R.id.verify_button);
        Activity profile = waitNext(email);
        System.out.println("PROFILE " + profile + ": " + texts(profile.getWindow().getDecorView()));
        ((EditText) profile.findViewById(R.id.userProfile_table_firstName_value)).setText("Ann");
        ((EditText) profile.findViewById(R.id.userProfile_table_lastName_value)).setText("Lee");
        ((EditText) profile.findViewById(R.id.userProfile_table_password_value)).setText("secret12");
        click(profile, R.id.userProfile_table_birthday_value);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(1990, 4, 20);
        date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        click(profile, R.id.userProfile_table_gender_value);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        click(profile, R.id.checkbox_terms);
        System.out.println("PROFILE2 " + texts(profile.getWindow().getDecorView()));
        ShadowDialog.reset();
        assertTrue(shadowOf(profile).clickMenuItem(R.id.menu_next));
        Activity post = waitNext(profile);
        System.out.println("POST " + post + ": " + texts(post.getWindow().getDecorView()) + " loggedIn " + app.getUserPrefs().isLoggedIn());
    }
}
