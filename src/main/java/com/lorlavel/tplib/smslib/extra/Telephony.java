package com.lorlavel.tplib.smslib.extra;

import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.Set;

/**
 * The phone's SMS, MMS, conversation and APN tables, as far as the messaging code uses them. The
 * column names, Uris and helpers come from android.provider.Telephony; only the thread-id lookup
 * Uri and its projection, which the platform keeps private, are spelled out here.
 */
public final class Telephony {

    private Telephony() {
    }

    public static final class Sms implements BaseColumns, android.provider.Telephony.TextBasedSmsColumns {
        public static final Uri CONTENT_URI = android.provider.Telephony.Sms.CONTENT_URI;

        public static final class Inbox {
            public static final Uri CONTENT_URI = android.provider.Telephony.Sms.Inbox.CONTENT_URI;
        }
    }

    public static final class Mms implements android.provider.Telephony.BaseMmsColumns {
        public static final Uri CONTENT_URI = android.provider.Telephony.Mms.CONTENT_URI;

        public static final class Inbox {
            public static final Uri CONTENT_URI = android.provider.Telephony.Mms.Inbox.CONTENT_URI;
        }

        public static final class Sent {
            public static final Uri CONTENT_URI = android.provider.Telephony.Mms.Sent.CONTENT_URI;
        }

        public static final class Draft {
            public static final Uri CONTENT_URI = android.provider.Telephony.Mms.Draft.CONTENT_URI;
        }

        public static final class Outbox {
            public static final Uri CONTENT_URI = android.provider.Telephony.Mms.Outbox.CONTENT_URI;
        }

        /**
         * "Name <addr@host>" gives "addr@host"; any other text is returned as it is.
         */
        public static String extractAddrSpec(String address) {
            return android.provider.Telephony.Mms.extractAddrSpec(address);
        }

        public static boolean isEmailAddress(String address) {
            return android.provider.Telephony.Mms.isEmailAddress(address);
        }
    }

    public static final class Threads implements android.provider.Telephony.ThreadsColumns {
        public static final Uri CONTENT_URI = android.provider.Telephony.Threads.CONTENT_URI;
        public static final Uri THREAD_ID_CONTENT_URI = Uri.parse("content://mms-sms/threadID");
        public static final String[] ID_PROJECTION = { BaseColumns._ID };

        /**
         * The provider's thread for exactly this set of recipients, made if there is none yet.
         *
         * @throws IllegalArgumentException if the provider gives no thread.
         */
        public static long getOrCreateThreadId(Context context, Set<String> recipients) {
            return android.provider.Telephony.Threads.getOrCreateThreadId(context, recipients);
        }
    }

    public static final class Carriers {
        public static final Uri CONTENT_URI = android.provider.Telephony.Carriers.CONTENT_URI;
    }
}
