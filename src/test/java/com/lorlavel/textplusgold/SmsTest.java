package com.lorlavel.textplusgold;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.SmsManager;

import com.lorlavel.textplusgold.TestSupport.Phone;
import com.lorlavel.textplusgold.TestSupport.ShadowRadio;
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
import com.lorlavel.tplib.smslib.util.MmsUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.MmsCentre;

/**
 * SMS and MMS through the phone's own store (FakeTelephonyProvider), the radio (ShadowRadio, over
 * Robolectric's SmsManager shadow) and the carrier's MMS centre (MmsCentre): TestSupport.Phone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRadio.class)
public class SmsTest {

    private TextPlusApp app;
    private Phone phone;
    private MmsCentre centre;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.app();
        phone = new Phone();
        centre = phone.centre;
    }

    @After
    public void tearDown() {
        phone.remove();
        TestSupport.tearDown();
    }

    @Test
    public void sendsSmsToTwoNumbers() throws Exception {
        // as the compose screen sends a text without attachment
        new SmsTransaction(app).createSMSMessage(Arrays.asList("+15551230001", "+15551230002"), "See you at 8");

        assertEquals(2, ShadowRadio.sent.size());
        assertEquals("+15551230001", ShadowRadio.sent.get(0).getDestinationAddress());
        assertEquals("+15551230002", ShadowRadio.sent.get(1).getDestinationAddress());
        assertEquals("See you at 8", ShadowRadio.sent.get(1).getText());
        assertEquals(2, phone.count("content://sms/outbox", null));

        // the radio reports each one sent
        for (ShadowSmsManager.TextSmsParams params : ShadowRadio.sent) {
            params.getSentIntent().send(Activity.RESULT_OK);
        }
        TestSupport.idle();
        assertEquals(0, phone.count("content://sms/outbox", null));
        assertEquals(1, phone.count("content://sms/sent", "address='+15551230001' AND body='See you at 8'"));
        assertEquals(1, phone.count("content://sms/sent", "address='+15551230002' AND body='See you at 8'"));
    }

    @Test
    public void receivedSmsReachesInboxAndThreadList() throws Exception {
        phone.deliverSms("+15550009999", "Are you coming?");

        assertEquals(1, phone.count("content://sms/inbox", "address='+15550009999' AND body='Are you coming?' AND read=0"));
        final long[] thread = { -1 };
        app.getTextPlusAPI().getNextSmsThread(System.currentTimeMillis() + 1000, new TextPlusAPI.DataCallback<Long>() {
            public void callback(Long data) {
                thread[0] = data;
            }
        });
        TestSupport.idle();
        assertEquals(firstLong("content://sms/inbox", "thread_id"), thread[0]);
        // the conversation list's loader lists the thread with its newest text
        Cursor list = app.getContentResolver().query(ChatLog.Groups.CONTENT_COMBINED_URI, null, null, null, null);
        assertTrue(list.moveToLast());
        assertEquals(thread[0], list.getLong(list.getColumnIndex("_id")));
        assertEquals("Are you coming?", list.getString(list.getColumnIndex("snippet")));
        list.close();
        assertEquals("Are you coming?", TestSupport.notifications().get(0)
                .extras.getCharSequence("android.text").toString());
    }

    @Test
    public void mmsWithTextAndImageSurvivesComposeAndParse() throws Exception {
        SendReq req = new SendReq();
        req.setTo(EncodedStringValue.encodeStrings(new String[] { "+15551230001", "friend@example.com" }));
        req.setSubject(new EncodedStringValue("Photo"));
        SlideshowModel slides = SlideshowModel.createNew(app);
        SlideModel slide = new SlideModel(slides);
        slide.add(new ImageModel(app, phone.picture(), slides.getLayout().getImageRegion()));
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
        assertArrayEquals(phone.readAll(phone.picture()), body.getPart(1).getData());
        assertEquals("text/plain", type(body.getPart(2)));
        assertEquals("Look at this", new EncodedStringValue(body.getPart(2).getCharset(), body.getPart(2).getData()).getString());
        assertEquals("text_0.txt", PduPersister.toIsoString(body.getPart(2).getContentLocation()));
    }

    @Test
    public void sendsMmsToTheCentreAndRecordsTheConfirmation() throws Exception {
        MmsUtil.sendMMS(app, "+1 (555) 123-0001", null, "Look at this", phone.picture().toString(), MmsUtil.AttachmentType.IMAGE);
        phone.runTransactions();

        assertEquals(1, centre.getReceived().size());
        SendReq posted = centre.getReceived().get(0);
        assertEquals("15551230001", posted.getTo()[0].getString());
        assertEquals(3, posted.getBody().getPartsNum());
        assertArrayEquals(phone.readAll(phone.picture()), posted.getBody().getPart(1).getData());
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
        body.addPart(part("image/png", phone.readAll(phone.picture())));
        other.setBody(body);

        pushWap(centre.deposit(other));
        phone.runTransactions();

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
        assertEquals(0, phone.count("content://sms", null));

        // a text longer than one SMS goes as its parts, each a row of its own
        app.getUserPrefs().edit().setSMSDeliveryReport(true).commit();
        char[] longText = new char[200];
        Arrays.fill(longText, 'a');
        sms.createSMSMessage(Arrays.asList("+15551230001"), new String(longText));
        assertEquals(2, ShadowRadio.sent.size());
        assertEquals(153, ShadowRadio.sent.get(0).getText().length());
        assertEquals(2, phone.count("content://sms/outbox", null));

        // the radio: one part failed, the other delivered
        ShadowRadio.sent.get(0).getSentIntent().send(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        ShadowRadio.sent.get(1).getSentIntent().send(Activity.RESULT_OK);
        ShadowRadio.sent.get(1).getDeliveryIntent().send(app, Activity.RESULT_OK,
                new Intent().putExtra("pdu", statusReport(0x00)).putExtra("format", "3gpp"));
        TestSupport.idle();
        assertEquals(1, phone.count("content://sms/failed", "read=0"));
        assertEquals(1, phone.count("content://sms/sent", "status=" + SmsTransaction.STATUS_COMPLETE));

        // an email address goes by MMS, to the MMS centre, once with the whole text
        sms.createSMSMessage(Arrays.asList("friend@example.com"), new String(longText));
        phone.runTransactions();
        assertEquals(2, ShadowRadio.sent.size());
        assertEquals(1, centre.getReceived().size());
        assertEquals("friend@example.com", centre.getReceived().get(0).getTo()[0].getString());
    }

    @Test
    public void mmsSendFailures() throws Exception {
        // the centre refuses the message: failed, with the centre's status and no message id
        centre.setResponseStatus(0xE0);
        MmsUtil.sendMMS(app, "+15551230001", null, "First", null, MmsUtil.AttachmentType.NONE);
        phone.runTransactions();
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
        phone.runTransactions();
        assertEquals(2, phone.count("content://mms", "msg_box=5"));

        // larger than the user's limit (in KB): kept as a draft, never posted
        app.getUserPrefs().edit().setMMSSizeLimit(1).commit();
        char[] longText = new char[2000];
        Arrays.fill(longText, 'a');
        MmsUtil.sendMMS(app, "+15551230001", null, new String(longText), null, MmsUtil.AttachmentType.NONE);
        phone.runTransactions();
        assertEquals(1, phone.count("content://mms/drafts", null));
        assertEquals(1, centre.getReceived().size());

        // the scheduled retry at the last try gives up: the message is kept, marked failed
        app.sendBroadcast(new Intent("com.android.mms.transaction.SEND_MMS", Uri.parse(phone.picture() + "/10"))
                .setClass(app, MMSReceiver.class).putExtra("com.android.mms.transaction.retryCount", 10L)
                .putExtra("com.android.mms.transaction.recipient", "+15551230001")
                .putExtra("com.android.mms.transaction.message", "Third")
                .putExtra("com.android.mms.transaction.imageUrl", phone.picture().toString()));
        TestSupport.idle();
        assertEquals(3, phone.count("content://mms", "msg_box=5"));
        assertEquals(1, centre.getReceived().size());
    }

    @Test
    public void incomingMessageFaults() throws Exception {
        // a deliver intent without PDUs, and a pushed PDU that is no MMS notification, store nothing
        app.sendBroadcast(new Intent(android.provider.Telephony.Sms.Intents.SMS_DELIVER_ACTION).setClass(app, SMSReceiver.class));
        pushWap(new byte[] { (byte) PduHeaders.MESSAGE_TYPE, (byte) PduHeaders.MESSAGE_TYPE_SEND_CONF });
        assertEquals(0, phone.count("content://sms", null));
        assertEquals(0, phone.count("content://mms", null));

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
        phone.runTransactions();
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
        TestSupport.idle();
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
