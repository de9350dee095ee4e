package com.lorlavel.textplusgold;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;

import com.android.internal.telephony.ISms;
import com.lorlavel.textplusgold.service.MMSReceiver;
import com.lorlavel.textplusgold.service.SMSReceiver;
import com.lorlavel.tplib.model.SMSPost;
import com.lorlavel.tplib.provider.ChatLog;
import com.lorlavel.tplib.model.TextPlusAPI;
import com.lorlavel.tplib.smslib.extra.EncodedStringValue;
import com.lorlavel.tplib.smslib.extra.PduBody;
import com.lorlavel.tplib.smslib.extra.PduComposer;
import com.lorlavel.tplib.smslib.extra.PduHeaders;
import com.lorlavel.tplib.smslib.extra.PduParser;
import com.lorlavel.tplib.smslib.extra.PduPart;
import com.lorlavel.tplib.smslib.extra.PduPersister;
import com.lorlavel.tplib.smslib.extra.SendReq;
import com.lorlavel.tplib.smslib.model.ImageModel;
import com.lorlavel.tplib.smslib.model.SlideModel;
import com.lorlavel.tplib.smslib.model.SlideshowModel;
import com.lorlavel.tplib.smslib.model.TextModel;
import com.lorlavel.tplib.smslib.transaction.SmsTransaction;
import com.lorlavel.tplib.smslib.transaction.TransactionService;
import com.lorlavel.tplib.smslib.util.MmsUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.MmsCentre;

/**
 * SMS and MMS through the phone's own store (FakeTelephonyProvider), the radio (Robolectric's
 * SmsManager shadow) and the carrier's MMS centre (MmsCentre).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SmsTest.ShadowRadio.class)
public class SmsTest {

    /** ShadowSmsManager keeps the last text sent; the radio stand-in also keeps every one. */
    @Implements(SmsManager.class)
    public static class ShadowRadio extends ShadowSmsManager {
        static final List<TextSmsParams> sent = new ArrayList<TextSmsParams>();

        @Implementation
        @Override
        protected void sendTextMessage(String destinationAddress, String scAddress, String text,
                                       PendingIntent sentIntent, PendingIntent deliveryIntent) {
            super.sendTextMessage(destinationAddress, scAddress, text, sentIntent, deliveryIntent);
            sent.add(getLastSentTextMessageParams());
        }
    }

    private TextPlusApp app;
    private FakeTelephonyProvider phone;
    private MmsCentre centre;
    private SmsManager defaultSmsManager;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.app();
        phone = FakeTelephonyProvider.install();
        // SmsManager asks the phone's SMS service how to split a text; a phone without IMS answers no
        ShadowServiceManager.addBinderService("isms", ISms.class, ReflectionHelpers.createDelegatingProxy(ISms.class, new Object() {
            public IBinder asBinder() {
                return new Binder();
            }
        }));
        // the app's SmsManager may have been made (with a plain shadow) before this test: the radio
        // stand-in gets a new one for the test
        defaultSmsManager = SmsManager.getDefault();
        ReflectionHelpers.setStaticField(SmsManager.class, "DEFAULT_INSTANCE", ReflectionHelpers.callConstructor(SmsManager.class,
                ReflectionHelpers.ClassParameter.from(Context.class, null),
                ReflectionHelpers.ClassParameter.from(int.class, SubscriptionManager.DEFAULT_SUBSCRIPTION_ID)));
        ShadowRadio.sent.clear();
        centre = MmsCentre.start(app);
        ContentValues apn = new ContentValues();
        apn.put("name", "Carrier MMS");
        apn.put("type", "mms");
        apn.put("mmsc", centre.getUrl());
        apn.put("current", 1);
        app.getContentResolver().insert(Uri.parse("content://telephony/carriers"), apn);
    }

    @After
    public void tearDown() {
        centre.stop();
        phone.shutdown();
        ReflectionHelpers.setStaticField(SmsManager.class, "DEFAULT_INSTANCE", defaultSmsManager);
    }

    @Test
    public void sendsSmsToTwoNumbers() throws Exception {
        // as the compose screen sends a text without attachment
        new SmsTransaction(app).createSMSMessage(Arrays.asList("+15551230001", "+15551230002"), "See you at 8");

        assertEquals(2, ShadowRadio.sent.size());
        assertEquals("+15551230001", ShadowRadio.sent.get(0).getDestinationAddress());
        assertEquals("+15551230002", ShadowRadio.sent.get(1).getDestinationAddress());
        assertEquals("See you at 8", ShadowRadio.sent.get(1).getText());
        assertEquals(2, count("content://sms/outbox", null));

        // the radio reports each one sent
        for (ShadowSmsManager.TextSmsParams params : ShadowRadio.sent) {
            params.getSentIntent().send(Activity.RESULT_OK);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, count("content://sms/outbox", null));
        assertEquals(1, count("content://sms/sent", "address='+15551230001' AND body='See you at 8'"));
        assertEquals(1, count("content://sms/sent", "address='+15551230002' AND body='See you at 8'"));
    }

    @Test
    public void receivedSmsReachesInboxAndThreadList() throws Exception {
        deliverSms("+15550009999", "Are you coming?");

        assertEquals(1, count("content://sms/inbox", "address='+15550009999' AND body='Are you coming?' AND read=0"));
        final long[] thread = { -1 };
        app.getTextPlusAPI().getNextSmsThread(System.currentTimeMillis() + 1000, new TextPlusAPI.DataCallback<Long>() {
            public void callback(Long data) {
                thread[0] = data;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(firstLong("content://sms/inbox", "thread_id"), thread[0]);
        // the conversation list's loader lists the thread with its newest text
        Cursor list = app.getContentResolver().query(ChatLog.Groups.CONTENT_COMBINED_URI, null, null, null, null);
        assertTrue(list.moveToLast());
        assertEquals(thread[0], list.getLong(list.getColumnIndex("_id")));
        assertEquals("Are you coming?", list.getString(list.getColumnIndex("snippet")));
        list.close();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Are you coming?", shadowOf(notifications).getAllNotifications().get(0)
                .extras.getCharSequence("android.text").toString());
    }

    @Test
    public void mmsWithTextAndImageSurvivesComposeAndParse() throws Exception {
        SendReq req = new SendReq();
        req.setTo(EncodedStringValue.encodeStrings(new String[] { "+15551230001", "friend@example.com" }));
        req.setSubject(new EncodedStringValue("Photo"));
        SlideshowModel slides = SlideshowModel.createNew(app);
        SlideModel slide = new SlideModel(slides);
        slide.add(new ImageModel(app, picture(), slides.getLayout().getImageRegion()));
        TextModel text = new TextModel(app, "text/plain", "text_0.txt", slides.getLayout().getTextRegion());
        text.setText("Look at this");
        slide.add(text);
        slides.add(slide);
        req.setBody(slides.toPduBody());

        SendReq back = (SendReq) new PduParser(new PduComposer(app, req).make()).parse();

        assertEquals("+15551230001", back.getTo()[0].getString());
        assertEquals("friend@example.com", back.getTo()[1].getString());
        assertEquals("Photo", back.getSubject().getString());
        assertArrayEquals(req.getTransactionId(), back.getTransactionId());
        PduBody body = back.getBody();
        assertEquals(3, body.getPartsNum());
        assertEquals("application/smil", type(body.getPart(0)));
        assertEquals("image/png", type(body.getPart(1)));
        assertArrayEquals(readAll(picture()), body.getPart(1).getData());
        assertEquals("text/plain", type(body.getPart(2)));
        assertEquals("Look at this", new EncodedStringValue(body.getPart(2).getCharset(), body.getPart(2).getData()).getString());
        assertEquals("text_0.txt", PduPersister.toIsoString(body.getPart(2).getContentLocation()));
    }

    @Test
    public void sendsMmsToTheCentreAndRecordsTheConfirmation() throws Exception {
        MmsUtil.sendMMS(app, "+1 (555) 123-0001", null, "Look at this", picture().toString(), MmsUtil.AttachmentType.IMAGE);
        runTransactions();

        assertEquals(1, centre.getReceived().size());
        SendReq posted = centre.getReceived().get(0);
        assertEquals("15551230001", posted.getTo()[0].getString());
        assertEquals(3, posted.getBody().getPartsNum());
        assertArrayEquals(readAll(picture()), posted.getBody().getPart(1).getData());
        Cursor sent = query("content://mms/sent", null);
        assertTrue(sent.moveToFirst());
        assertEquals("M1", sent.getString(sent.getColumnIndex("m_id")));
        assertEquals(PduHeaders.RESPONSE_STATUS_OK, sent.getInt(sent.getColumnIndex("resp_st")));
        sent.close();
    }

    @Test
    public void receivedMmsIsDownloadedIntoTheInbox() throws Exception {
        SendReq other = new SendReq();
        other.setFrom(new EncodedStringValue("+15550009999"));
        other.setTo(EncodedStringValue.encodeStrings(new String[] { "+15551230001" }));
        PduBody body = new PduBody();
        body.addPart(part("text/plain", "Hi from the beach".getBytes("utf-8")));
        body.addPart(part("image/png", readAll(picture())));
        other.setBody(body);

        pushWap(centre.deposit(other));
        runTransactions();

        Cursor inbox = query("content://mms/inbox", null);
        assertEquals(1, inbox.getCount());
        inbox.moveToFirst();
        long threadId = inbox.getLong(inbox.getColumnIndex("thread_id"));
        inbox.close();
        // as the conversation shows it: the text and the picture, from the sender
        List<SMSPost> posts = new SmsTransaction(app).getMMSMessages(String.valueOf(threadId), null, false);
        assertEquals(2, posts.size());
        assertEquals("Hi from the beach", posts.get(0).getText());
        assertEquals("p", posts.get(1).getMediaType());
        assertEquals("+15550009999", posts.get(0).getAddress());
        assertEquals("+15550009999", new SmsTransaction(app).getAddressFromThreadId(String.valueOf(threadId)));
    }

    @Test
    public void smsSendRulesAndRadioReports() throws Exception {
        SmsTransaction sms = new SmsTransaction(app);
        // nothing to send: refused before the radio
        sms.createSMSMessage(Arrays.asList("+15551230001"), "");
        sms.createSMSMessage(new ArrayList<String>(), "Hello");
        assertEquals(0, ShadowRadio.sent.size());
        assertEquals(0, count("content://sms", null));

        // a text longer than one SMS goes as its parts, each a row of its own
        app.getUserPrefs().edit().setSMSDeliveryReport(true).commit();
        char[] longText = new char[200];
        Arrays.fill(longText, 'a');
        sms.createSMSMessage(Arrays.asList("+15551230001"), new String(longText));
        assertEquals(2, ShadowRadio.sent.size());
        assertEquals(153, ShadowRadio.sent.get(0).getText().length());
        assertEquals(2, count("content://sms/outbox", null));

        // the radio: one part failed, the other delivered
        ShadowRadio.sent.get(0).getSentIntent().send(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        ShadowRadio.sent.get(1).getSentIntent().send(Activity.RESULT_OK);
        ShadowRadio.sent.get(1).getDeliveryIntent().send(app, Activity.RESULT_OK,
                new Intent().putExtra("pdu", statusReport(0x00)).putExtra("format", "3gpp"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, count("content://sms/failed", "read=0"));
        assertEquals(1, count("content://sms/sent", "status=" + SmsTransaction.STATUS_COMPLETE));

        // an email address goes by MMS, to the MMS centre, with the whole text
        sms.createSMSMessage(Arrays.asList("friend@example.com"), "Hello");
        runTransactions();
        assertEquals(2, ShadowRadio.sent.size());
        assertEquals("friend@example.com", centre.getReceived().get(0).getTo()[0].getString());
    }

    @Test
    public void mmsSendFailures() throws Exception {
        // the centre refuses the message: failed, with the centre's status and no message id
        centre.setResponseStatus(0xE0);
        MmsUtil.sendMMS(app, "+15551230001", null, "First", null, MmsUtil.AttachmentType.NONE);
        runTransactions();
        Cursor failed = query("content://mms", "msg_box=5");
        assertTrue(failed.moveToFirst());
        assertEquals(0xE0, failed.getInt(failed.getColumnIndex("resp_st")));
        assertNull(failed.getString(failed.getColumnIndex("m_id")));
        failed.close();

        // the APN names a centre that does not answer
        ContentValues apn = new ContentValues();
        apn.put("mmsc", "http://localhost:1/mms");
        app.getContentResolver().update(Uri.parse("content://telephony/carriers"), apn, null, null);
        MmsUtil.sendMMS(app, "+15551230001", null, "Second", null, MmsUtil.AttachmentType.NONE);
        runTransactions();
        assertEquals(2, count("content://mms", "msg_box=5"));

        // larger than the user's limit (in KB): kept as a draft, never posted
        app.getUserPrefs().edit().setMMSSizeLimit(1).commit();
        char[] longText = new char[2000];
        Arrays.fill(longText, 'a');
        MmsUtil.sendMMS(app, "+15551230001", null, new String(longText), null, MmsUtil.AttachmentType.NONE);
        runTransactions();
        assertEquals(1, count("content://mms/drafts", null));
        assertEquals(1, centre.getReceived().size());

        // the scheduled retry at the last try gives up: the message is kept, marked failed
        app.sendBroadcast(new Intent("com.android.mms.transaction.SEND_MMS", Uri.parse(picture() + "/10"))
                .setClass(app, MMSReceiver.class).putExtra("com.android.mms.transaction.retryCount", 10L)
                .putExtra("com.android.mms.transaction.recipient", "+15551230001")
                .putExtra("com.android.mms.transaction.message", "Third")
                .putExtra("com.android.mms.transaction.imageUrl", picture().toString()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, count("content://mms", "msg_box=5"));
        assertEquals(1, centre.getReceived().size());
    }

    @Test
    public void incomingMessageFaults() throws Exception {
        // a deliver intent without PDUs, and a pushed PDU that is no MMS notification, store nothing
        app.sendBroadcast(new Intent(android.provider.Telephony.Sms.Intents.SMS_DELIVER_ACTION).setClass(app, SMSReceiver.class));
        pushWap(new byte[] { (byte) PduHeaders.MESSAGE_TYPE, (byte) PduHeaders.MESSAGE_TYPE_SEND_CONF });
        assertEquals(0, count("content://sms", null));
        assertEquals(0, count("content://mms", null));

        // the download fails (its centre is gone): the notice stays, shown as a message to fetch again
        MmsCentre gone = MmsCentre.start(app);
        SendReq other = new SendReq();
        other.setFrom(new EncodedStringValue("+15550009999"));
        PduBody body = new PduBody();
        body.addPart(part("text/plain", "Hi".getBytes("utf-8")));
        other.setBody(body);
        byte[] notice = gone.deposit(other);
        gone.stop();
        pushWap(notice);
        runTransactions();
        Cursor inbox = query("content://mms/inbox", null);
        assertTrue(inbox.moveToFirst());
        assertEquals(SmsTransaction.STATE_TRANSIENT_FAILURE, inbox.getInt(inbox.getColumnIndex("st")));
        long id = inbox.getLong(inbox.getColumnIndex("_id"));
        String threadId = inbox.getString(inbox.getColumnIndex("thread_id"));
        inbox.close();
        List<SMSPost> posts = new SmsTransaction(app).getMMSMessages(threadId, null, false);
        assertEquals(1, posts.size());
        assertEquals(SmsTransaction.MESSAGE_TYPE_MMS_NOT_DOWNLOADED, posts.get(0).getType());
        assertEquals("mms://" + id, posts.get(0).getText());
    }

    @Test
    public void pduRulesRejectWrongInput() throws Exception {
        SendReq req = new SendReq();
        req.setTo(EncodedStringValue.encodeStrings(new String[] { "+15551230001" }));
        PduBody body = new PduBody();
        body.addPart(part("text/plain", "Hi".getBytes("utf-8")));
        req.setBody(body);
        byte[] pdu = new PduComposer(app, req).make();

        // cut short, or of a type the app does not read
        assertNull(new PduParser(Arrays.copyOf(pdu, pdu.length - 1)).parse());
        assertNull(new PduParser(new byte[] { (byte) PduHeaders.MESSAGE_TYPE, (byte) 0x86 }).parse());
        // a part with no data to send
        body.addPart(new PduPart());
        body.getPart(1).setContentType("image/png".getBytes());
        assertNull(new PduComposer(app, req).make());
    }

    /* helpers */

    private void deliverSms(String from, String text) throws Exception {
        android.telephony.SmsMessage.SubmitPdu deliver = android.telephony.SmsMessage.getSmsPdu(
                SmsManager.getDefaultSmsSubscriptionId(), SmsManager.STATUS_ON_ICC_UNREAD, "+15550000000", from, text,
                System.currentTimeMillis());
        byte[] pdu = new byte[deliver.encodedScAddress.length + deliver.encodedMessage.length];
        System.arraycopy(deliver.encodedScAddress, 0, pdu, 0, deliver.encodedScAddress.length);
        System.arraycopy(deliver.encodedMessage, 0, pdu, deliver.encodedScAddress.length, deliver.encodedMessage.length);
        // the system hands a new SMS to the default messaging app's receiver
        Intent intent = new Intent(android.provider.Telephony.Sms.Intents.SMS_DELIVER_ACTION)
                .setClass(app, SMSReceiver.class).putExtra("pdus", new Object[] { pdu }).putExtra("format", "3gpp");
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A GSM SMS-STATUS-REPORT for +15551230001 with the given TP-Status. */
    private static byte[] statusReport(int status) {
        byte[] head = { 0x00, 0x06, 0x01, 0x0B, (byte) 0x91, 0x51, 0x55, 0x21, 0x03, 0x10, (byte) 0xF1,
                0x52, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00, 0x52, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00 };
        byte[] pdu = Arrays.copyOf(head, head.length + 1);
        pdu[head.length] = (byte) status;
        return pdu;
    }

    /** Hands a pushed MMS PDU to the app, as the system does. */
    private void pushWap(byte[] pdu) {
        app.sendBroadcast(new Intent(android.provider.Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION)
                .setClass(app, MMSReceiver.class).setType("application/vnd.wap.mms-message").putExtra("data", pdu));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the MMS work that was handed to TransactionService, as its worker thread would. */
    private void runTransactions() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (TransactionService.class.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.buildIntentService(TransactionService.class, intent).create().handleIntent();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Uri picture() throws Exception {
        File file = new File(app.getCacheDir(), "beach.png");
        if (!file.exists()) {
            Bitmap bitmap = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(0xff3366cc);
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        }
        return Uri.fromFile(file);
    }

    private byte[] readAll(Uri uri) throws Exception {
        java.io.InputStream in = app.getContentResolver().openInputStream(uri);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        in.close();
        return out.toByteArray();
    }

    private static PduPart part(String type, byte[] data) {
        PduPart part = new PduPart();
        part.setContentType(type.getBytes());
        part.setData(data);
        return part;
    }

    private static String type(PduPart part) {
        return PduPersister.toIsoString(part.getContentType());
    }

    private Cursor query(String uri, String selection) {
        return app.getContentResolver().query(Uri.parse(uri), null, selection, null, null);
    }

    private int count(String uri, String selection) {
        Cursor c = query(uri, selection);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    private long firstLong(String uri, String column) {
        Cursor c = app.getContentResolver().query(Uri.parse(uri), new String[] { column }, null, null, null);
        try {
            assertTrue(c.moveToFirst());
            return c.getLong(0);
        } finally {
            c.close();
        }
    }
}
