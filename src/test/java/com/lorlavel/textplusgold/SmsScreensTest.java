package com.lorlavel.textplusgold;

import static com.lorlavel.textplusgold.TestSupport.idle;
import static com.lorlavel.textplusgold.TestSupport.rowTexts;
import static com.lorlavel.textplusgold.TestSupport.type;
import static com.lorlavel.textplusgold.TestSupport.waitForRows;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlavel.textplusgold.TestSupport.Phone;
import com.lorlavel.textplusgold.TestSupport.ShadowRadio;
import com.lorlavel.textplusgold.service.SMSRespondService;
import com.lorlavel.textplusgold.view.compose.ComposeActivity;
import com.lorlavel.textplusgold.view.sms.SMSComposeActivity;
import com.lorlavel.textplusgold.view.sms.SMSIntentActivity;
import com.lorlavel.textplusgold.view.sms.SMSPostsActivity;
import com.lorlavel.tplib.R;
import com.lorlavel.tplib.model.UserPrefs;
import com.lorlavel.tplib.smslib.extra.SendReq;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephony;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import backend.MmsCentre;

/**
 * The SMS and MMS screens, run from the app's start, logged in, with the phone's messages shown
 * in the app: the phone's SMS side is TestSupport.Phone (its store FakeTelephonyProvider, the
 * radio ShadowRadio, the carrier's MMS centre MmsCentre).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRadio.class)
public class SmsScreensTest {

    private TextPlusApp app;
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.app();
        phone = new Phone();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        TestSupport.startBackend();
        TestSupport.signIn("alice", "Alice", null);
        // the phone's messages in the app, the SMS inbox on the conversations tab, SMS as the
        // network for text links
        app.getUserPrefs().edit().setIntegrateSms(true).setConvoTab(2)
                .setDefaultTextNetwork(UserPrefs.TextNetwork.SMS).commit();
    }

    @After
    public void tearDown() {
        // the screens' reloads still under way end here, not in the next test
        settle();
        TestSupport.tearDown();
        phone.remove();
    }

    @Test
    public void smsTabListsThePhonesThreads() {
        sms("content://sms/inbox", "+15550001111", "Lunch tomorrow?", 1000);
        sms("content://sms/sent", "+15550002222", "On my way", 2000);

        Activity home = TestSupport.openApp();
        ListView list = (ListView) home.findViewById(R.id.convo_list);
        waitForRows(list, 2);
        assertTrue(rowTexts(list, 0).toString(), rowTexts(list, 0).contains("On my way"));
        assertTrue(rowTexts(list, 0).contains("+15550002222"));
        assertTrue(rowTexts(list, 1).toString(), rowTexts(list, 1).contains("Lunch tomorrow?"));
    }

    @Test
    public void composedSmsToTwoNumbersIsSentAndShownInItsThread() throws Exception {
        Activity compose = openCompose();
        addRecipient(compose, "+15551230001");
        addRecipient(compose, "+15551230002");
        type(compose, R.id.input_bar_text, new String(new char[170]).replace('\0', 'a'));
        type(compose, R.id.input_bar_text, "See you at 8");
        // the counter's limit is one SMS again once the text is short
        assertEquals("12/160", ((TextView) compose.findViewById(R.id.input_bar_counter)).getText().toString());
        compose.findViewById(R.id.input_bar_send_sms).performClick();
        idle();

        assertEquals(2, ShadowRadio.sent.size());
        // numbers of the address book's country go in their national form
        assertEquals("5551230001", ShadowRadio.sent.get(0).getDestinationAddress());
        assertEquals("5551230002", ShadowRadio.sent.get(1).getDestinationAddress());
        assertEquals("See you at 8", ShadowRadio.sent.get(1).getText());
        // the radio reports both sent
        for (ShadowSmsManager.TextSmsParams params : ShadowRadio.sent) {
            params.getSentIntent().send(Activity.RESULT_OK);
        }
        idle();
        Activity thread = TestSupport.next(compose);
        assertTrue(compose.isFinishing());
        ListView posts = (ListView) thread.findViewById(R.id.sms_detail_posts_list);
        waitForRows(posts, 1);
        assertEquals(Arrays.asList("Me", "See you at 8"), rowTexts(posts, 0).subList(0, 2));
        assertEquals(1, phone.count("content://sms/sent", "address='5551230001' AND body='See you at 8'"));
    }

    @Test
    public void arrivingSmsShowsInItsThreadAndRaisesTheNotification() throws Exception {
        phone.deliverSms("+15550009999", "Are you coming?");

        Notification notification = TestSupport.notifications().get(0);
        assertEquals("Are you coming?", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // as a person taps it
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        Activity thread = TestSupport.start(SMSPostsActivity.class, open);
        ListView posts = (ListView) thread.findViewById(R.id.sms_detail_posts_list);
        waitForRows(posts, 1);
        assertTrue(rowTexts(posts, 0).toString(), rowTexts(posts, 0).contains("Are you coming?"));
        assertEquals(0, phone.count("content://sms/inbox", "read=0"));
    }

    @Test
    public void pictureMessageGoesToTheMmsCentreAndShowsInItsThread() throws Exception {
        sms("content://sms/inbox", "5551230002", "Send me the picture", 1000);
        Activity compose = openCompose();
        addRecipient(compose, "+15551230001");
        addRecipient(compose, "+15551230002");
        attachPicture(compose);
        // sent with the keyboard's Enter, which opens the thread of the send, as the send button does
        type(compose, R.id.input_bar_text, "Look at this\n");
        idle();
        phone.runTransactions();

        assertEquals(0, ShadowRadio.sent.size());
        assertEquals(2, phone.centre.getReceived().size());
        SendReq posted = phone.centre.getReceived().get(1);
        assertEquals("5551230002", posted.getTo()[0].getString());
        assertArrayEquals(phone.readAll(phone.picture()), posted.getBody().getPart(1).getData());
        Activity thread = TestSupport.next(compose);
        ListView posts = (ListView) thread.findViewById(R.id.sms_detail_posts_list);
        waitForRows(posts, 3);
        assertTrue(rowTexts(posts, 0).toString(), rowTexts(posts, 0).contains("Send me the picture"));
        View image = posts.getAdapter().getView(1, null, posts).findViewById(R.id.imagepost);
        assertNotNull(image);
        assertTrue(rowTexts(posts, 2).toString(), rowTexts(posts, 2).contains("Look at this"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void smstoLinkFromAnotherAppOpensComposeWithTheNumber() throws Exception {
        // the system finds the app's screen for the link, as for another app's startActivity
        Intent link = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:+15551230001"));
        List<ResolveInfo> handlers = app.getPackageManager().queryIntentActivities(link, 0);
        assertEquals(1, handlers.size());
        Activity trampoline = TestSupport.start(
                (Class<Activity>) Class.forName(handlers.get(0).activityInfo.name), link);
        assertTrue(trampoline instanceof SMSIntentActivity);
        assertTrue(trampoline.isFinishing());
        Activity compose = TestSupport.next(trampoline);
        assertTrue(compose instanceof SMSComposeActivity);
        ListView recipients = (ListView) compose.findViewById(R.id.contacts_list_view);
        assertEquals(1, recipients.getAdapter().getCount());
        assertTrue(rowTexts(recipients, 0).toString(), rowTexts(recipients, 0).contains("5551230001"));
        assertTrue(compose.findViewById(R.id.input_bar_send_sms).isEnabled());
        // links the screen does not handle are not offered to it
        assertTrue(app.getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_SENDTO, Uri.parse("mmsto:+15551230001")), 0).isEmpty());
    }

    @Test
    public void quickReplyFromTheCallScreenSends() {
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        Intent reply = new Intent("android.intent.action.RESPOND_VIA_MESSAGE", Uri.parse("smsto:%2B15550009999"))
                .setClass(app, SMSRespondService.class).putExtra(Intent.EXTRA_TEXT, "Can't talk now");
        Robolectric.buildIntentService(SMSRespondService.class, reply).create().handleIntent();
        idle();

        assertEquals(1, ShadowRadio.sent.size());
        assertEquals("+15550009999", ShadowRadio.sent.get(0).getDestinationAddress());
        assertEquals("Can't talk now", ShadowRadio.sent.get(0).getText());
    }

    @Test
    public void deletingAThreadRemovesIt() {
        sms("content://sms/inbox", "+15550001111", "Lunch tomorrow?", 1000);
        sms("content://sms/inbox", "+15550002222", "Call me", 2000);
        Activity home = TestSupport.openApp();
        ListView list = (ListView) home.findViewById(R.id.convo_list);
        waitForRows(list, 2);

        assertTrue(list.getChildAt(list.getHeaderViewsCount()).performLongClick());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.detail_delete_title), shadowOf(confirm).getTitle().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForRows(list, 1);
        assertTrue(rowTexts(list, 0).contains("Lunch tomorrow?"));
        assertEquals(0, phone.count("content://sms", "address='+15550002222'"));
    }

    @Test
    public void emptyMessageIsRefused() {
        Activity compose = openCompose();
        addRecipient(compose, "+15551230001");
        type(compose, R.id.input_bar_text, "   ");
        compose.findViewById(R.id.input_bar_send_sms).performClick();
        idle();

        assertEquals(0, ShadowRadio.sent.size());
        assertNull(shadowOf(compose).getNextStartedActivity());
        assertFalse(compose.isFinishing());
    }

    @Test
    public void threadScreenRepliesAndOffersToResendAFailedText() throws Exception {
        sms("content://sms/inbox", "+15550001111", "Lunch tomorrow?", 1000);
        Activity thread = openOnlyThread();
        ListView posts = (ListView) thread.findViewById(R.id.sms_detail_posts_list);
        // opening it marks it read once, and the screen then stays still
        assertEquals(0, phone.count("content://sms", "read=0"));
        settle();
        int queries = phone.store.getQueryCount();
        settle();
        assertEquals(queries, phone.store.getQueryCount());

        // the counter's limit follows the text: two SMS for 170 characters, one again for 120
        TextView counter = (TextView) thread.findViewById(R.id.input_bar_counter);
        type(thread, R.id.input_bar_text, new String(new char[170]).replace('\0', 'a'));
        assertEquals("170/320", counter.getText().toString());
        type(thread, R.id.input_bar_text, new String(new char[120]).replace('\0', 'a'));
        assertEquals("120/160", counter.getText().toString());
        type(thread, R.id.input_bar_text, "Sure");
        thread.findViewById(R.id.input_bar_send_sms).performClick();
        idle();
        assertEquals(1, ShadowRadio.sent.size());
        assertEquals("Sure", ShadowRadio.sent.get(0).getText());
        assertEquals("", ((EditText) thread.findViewById(R.id.input_bar_text)).getText().toString());
        // the radio could not send it: the bubble shows the error, a tap on it offers to resend
        ShadowRadio.sent.get(0).getSentIntent().send(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        waitForRows(posts, 2);
        settle();
        View error = ((ViewGroup) posts.getAdapter().getView(1, null, posts)).getChildAt(0);
        assertTrue(error instanceof ImageView);
        error.performClick();
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.sms_retry_title), shadowOf(retry).getTitle().toString());
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(2, ShadowRadio.sent.size());
        assertEquals(ShadowRadio.sent.get(0).getDestinationAddress(), ShadowRadio.sent.get(1).getDestinationAddress());
        ShadowRadio.sent.get(1).getSentIntent().send(Activity.RESULT_OK);
        settle();
        assertEquals(1, phone.count("content://sms/sent", "body='Sure'"));
        assertFalse(((ViewGroup) posts.getAdapter().getView(1, null, posts)).getChildAt(0) instanceof ImageView);
    }

    @Test
    public void smsLinksFollowTheTextNetworkSetting() {
        // no network chosen yet: the person is asked, and may keep the choice
        app.getUserPrefs().edit().setDefaultTextNetwork(UserPrefs.TextNetwork.NONE).commit();
        Activity trampoline = TestSupport.start(SMSIntentActivity.class,
                new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:5551230001")));
        assertFalse(trampoline.isFinishing());
        Dialog choice = ShadowDialog.getLatestDialog();
        ((CheckBox) choice.findViewById(R.id.text_network_checkbox)).setChecked(true);
        choice.findViewById(R.id.text_network_sms).performClick();
        idle();
        assertTrue(trampoline.isFinishing());
        assertTrue(TestSupport.next(trampoline) instanceof SMSComposeActivity);
        assertEquals(UserPrefs.TextNetwork.SMS, app.getUserPrefs().getDefaultTextNetwork());

        // the app's own network: a new convo with that number
        app.getUserPrefs().edit().setDefaultTextNetwork(UserPrefs.TextNetwork.TEXTPLUS).commit();
        trampoline = TestSupport.start(SMSIntentActivity.class, new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:5551230001")));
        Activity convo = TestSupport.next(trampoline);
        assertTrue(convo instanceof ComposeActivity);
        assertEquals("5551230001", convo.getIntent().getStringExtra("phone0"));

        // the phone's messages are not in the app: it asks to bring them in, then opens the thread
        sms("content://sms/inbox", "+15550001111", "Lunch tomorrow?", 1000);
        String threadId = firstString("content://sms", "thread_id");
        app.getUserPrefs().edit().setIntegrateSms(false).commit();
        trampoline = TestSupport.start(SMSIntentActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("content://mms-sms/conversations/" + threadId)));
        assertNull(shadowOf(trampoline).peekNextStartedActivity());
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.sms_integration_title), shadowOf(ask).getTitle().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(app.getUserPrefs().getIntegrateSms());
        Activity thread = TestSupport.next(trampoline);
        ListView posts = (ListView) thread.findViewById(R.id.sms_detail_posts_list);
        waitForRows(posts, 1);
        assertTrue(rowTexts(posts, 0).contains("Lunch tomorrow?"));
    }

    @Test
    public void quickReplyIsRefusedUnlessTheAppIsTheMessagingApp() {
        Intent reply = new Intent("android.intent.action.RESPOND_VIA_MESSAGE", Uri.parse("smsto:%2B15550009999"))
                .setClass(app, SMSRespondService.class).putExtra(Intent.EXTRA_TEXT, "Can't talk now");
        Robolectric.buildIntentService(SMSRespondService.class, reply).create().handleIntent();
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        Robolectric.buildIntentService(SMSRespondService.class, new Intent(reply).putExtra(Intent.EXTRA_TEXT, ""))
                .create().handleIntent();
        Robolectric.buildIntentService(SMSRespondService.class, new Intent(reply).setData(null)).create().handleIntent();
        idle();
        assertEquals(0, ShadowRadio.sent.size());
        assertEquals(0, phone.count("content://sms", null));
    }

    @Test
    public void composeRecipientRules() throws Exception {
        Activity compose = openCompose();
        ListView recipients = (ListView) compose.findViewById(R.id.contacts_list_view);
        // the same number written twice is one recipient
        addRecipient(compose, "+15551230001");
        addRecipient(compose, "(555) 123-0001");
        assertEquals(1, recipients.getAdapter().getCount());
        // an email address needs the MMS path of the phone's own messaging app: refused
        addRecipient(compose, "friend@example.com");
        assertEquals(app.getString(R.string.kitkat_mms_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(1, recipients.getAdapter().getCount());
        // a recipient taken off through its row is not sent to
        addRecipient(compose, "+15551230002");
        recipients.performItemClick(recipients.getAdapter().getView(1, null, recipients), 1, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        assertEquals(1, recipients.getAdapter().getCount());
        // a number left in the box when sending is sent to as well
        type(compose, R.id.choose_superbox, "5551230003");
        type(compose, R.id.input_bar_text, "Hi all");
        compose.findViewById(R.id.input_bar_send_sms).performClick();
        idle();

        assertEquals(2, ShadowRadio.sent.size());
        assertEquals("5551230001", ShadowRadio.sent.get(0).getDestinationAddress());
        assertEquals("5551230003", ShadowRadio.sent.get(1).getDestinationAddress());
    }

    @Test
    public void pictureMessageIsNotSentOffline() throws Exception {
        Activity compose = openCompose();
        addRecipient(compose, "+15551230001");
        attachPicture(compose);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        shadowOf(compose).clearNextStartedActivities();
        compose.findViewById(R.id.input_bar_send_sms).performClick();
        idle();
        phone.runTransactions();

        assertEquals(app.getString(R.string.offline_chat),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(0, phone.centre.getReceived().size());
        assertEquals(0, phone.count("content://mms", null));
        assertFalse(compose.isFinishing());
        assertNull(shadowOf(compose).getNextStartedActivity());
    }

    @Test
    public void attachmentAudioRowPicksAudioOnAPhoneWithoutACamera() {
        // no camera, and a music app that picks tracks
        ResolveInfo music = new ResolveInfo();
        music.activityInfo = new ActivityInfo();
        music.activityInfo.packageName = "org.example.music";
        music.activityInfo.name = "org.example.music.TrackPicker";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI), music);
        Activity compose = openCompose();
        compose.findViewById(R.id.input_bar_attachment).performClick();
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        idle();

        Intent started = shadowOf(compose).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, started.getAction());
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, started.getData());
    }

    @Test
    public void arrivingSmsRules() throws Exception {
        // with its thread open, it shows there at once
        sms("content://sms/inbox", "+15550009999", "Are you coming?", 1000);
        Activity thread = openOnlyThread();
        ListView posts = (ListView) thread.findViewById(R.id.sms_detail_posts_list);
        phone.deliverSms("+15550009999", "Hello?");
        waitForRows(posts, 2);
        assertTrue(rowTexts(posts, 1).toString(), rowTexts(posts, 1).contains("Hello?"));

        // with notification bar alerts off it is kept, with no notification
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        app.getUserPrefs().edit().setNotificationBarAlerts(false).commit();
        phone.deliverSms("+15550008888", "Quiet one");
        assertEquals(0, TestSupport.notifications().size());
        assertEquals(1, phone.count("content://sms/inbox", "address='+15550008888' AND body='Quiet one'"));

        // a text in two parts is kept whole, as one message
        phone.deliverSms("+15550007777", "Running late, ", "start without me");
        assertEquals(1, phone.count("content://sms/inbox", "address='+15550007777'"));
        assertEquals(1, phone.count("content://sms/inbox", "body='Running late, start without me'"));
    }

    // ------------------------------------------------------------------------------------------

    /** From the start, home's new message item. */
    private static Activity openCompose() {
        Activity home = TestSupport.openApp();
        assertTrue(shadowOf(home).clickMenuItem(R.id.menu_new_convo));
        return TestSupport.next(home);
    }

    /** From the start, the list's only thread, once it shows its one message. */
    private static Activity openOnlyThread() {
        Activity home = TestSupport.openApp();
        ListView list = (ListView) home.findViewById(R.id.convo_list);
        waitForRows(list, 1);
        TestSupport.clickRow(list, 0);
        Activity thread = TestSupport.next(home);
        waitForRows((ListView) thread.findViewById(R.id.sms_detail_posts_list), 1);
        return thread;
    }

    /** Lets the screens finish what the last change started. */
    private static void settle() {
        final long until = System.currentTimeMillis() + 500;
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return System.currentTimeMillis() > until;
            }
        });
    }

    /** Types a number in the address box and adds it, as a person does once the suggestions show. */
    private static void addRecipient(Activity compose, String number) {
        type(compose, R.id.choose_superbox, number);
        settle();
        compose.findViewById(R.id.compose_add).performClick();
        idle();
    }

    /** Picks a picture through the attachment button, as a person does in the gallery. */
    private void attachPicture(Activity compose) throws Exception {
        compose.findViewById(R.id.input_bar_attachment).performClick();
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        ShadowActivity.IntentForResult pick = shadowOf(compose).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(compose).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(phone.picture()));
        idle();
    }

    private String firstString(String uri, String column) {
        Cursor c = app.getContentResolver().query(Uri.parse(uri), new String[] { column }, null, null, null);
        try {
            assertTrue(c.moveToFirst());
            return c.getString(0);
        } finally {
            c.close();
        }
    }

    private void sms(String folder, String address, String body, long date) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("body", body);
        values.put("date", date);
        app.getContentResolver().insert(Uri.parse(folder), values);
    }
}
