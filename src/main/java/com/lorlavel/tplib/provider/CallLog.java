package com.lorlavel.tplib.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract for the call log provider under authority tpgold_call_log.
 */
public class CallLog {
    public static final String AUTHORITY = "tpgold_call_log";

    /**
     * The content:// style URL for this provider
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    /**
     * CallLog represents the details of calls made including contact information, when the call happened, the duration of the call, and the direction
     * of the call: incoming, outgoing, or missed.
     */
    public static class Calls implements BaseColumns {
        /**
         * The content:// style URL for this table.
         */
        public static final Uri CONTENT_URI = CallLog.CONTENT_URI.buildUpon().appendEncodedPath("calls").build();

        public static final Uri CONTENT_FILTER_URI = Calls.CONTENT_URI.buildUpon().appendEncodedPath("filter").build();

        public static final Uri CONTENT_URI_THREADED = Calls.CONTENT_URI.buildUpon().appendEncodedPath("thread").build();

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of phone calls.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/calls";
        /**
         * The MIME type of a {@link #CONTENT_URI} sub-directory of a single call.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/calls";

        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = "date DESC";

        /**
         * The reverse of the default sort order
         */
        public static final String REVERSE_SORT_ORDER = "date ASC";

        /**
         * The call number. Type: TEXT
         */
        public final static String NUMBER = "number";

        /**
         * The call member id. Type: TEXT
         */
        public final static String MEMBER_ID = "memberid";

        /**
         * The call username. Type: TEXT
         */
        public final static String USERNAME = "username";

        /**
         * The type of the call (incoming, outgoing, missed or voicemail). Type: INTEGER
         */
        public static final String TYPE = "type";

        public static final String IS_VM_PLAYED = "isVmPlayed";

        public static final String AVATAR_URL = "avatarUrl";

        /**
         * incoming message type Type: INTEGER
         */
        public static final int INCOMING_TYPE = 1;

        /**
         * outgoing message type Type: INTEGER
         */
        public static final int OUTGOING_TYPE = 2;

        /**
         * missed message type Type: INTEGER
         */
        public static final int MISSED_TYPE = 3;

        /**
         * voicemail message type Type: INTEGER
         */
        public static final int VOICEMAIL_TYPE = 7;

        /**
         * The date the call occured, in milliseconds since the epoch Type: INTEGER (long)
         */
        public static final String DATE = "date";

        /**
         * The duration of the call in seconds Type: INTEGER (long)
         */
        public static final String DURATION = "duration";

        /**
         * Flag indicating if the call was new or not Type: INTEGER (integer) 0 = not new, 1 = new
         */
        public static final String NEW = "new";

        public static final String SERVER_CALL_ID = "servercallid";

        public static final String SYNC_STATUS = "syncstatus";

        /**
         * The stored value is the explicit int from getSyncStatus, not ordinal(). Reordering the
         * constants keeps LOCAL=0, CONNECTED=1, SERVER=2.
         */
        public static enum SyncStatus {
            LOCAL(0), CONNECTED(1), SERVER(2);

            final int syncStatus;

            private SyncStatus(int syncStatus) {
                this.syncStatus = syncStatus;
            }

            public int getSyncStatus() {
                return this.syncStatus;
            }
        }

        /**
         * The default name of the contact Type: TEXT
         */
        public static final String CACHED_NAME = "name";

        /**
         * The type of the the contact phone number
         */
        public static final String CACHED_NUMBER_TYPE = "numbertype";
        /**
         * The label of the the contact phone number
         */
        public static final String CACHED_NUMBER_LABEL = "numberlabel";

        public static final String VM_URL = "vmUrl";

        public static Uri buildCallUri(String callId) {
            return CONTENT_URI.buildUpon().appendPath(callId).build();
        }

        /**
         * Maps a call type to a sub-path. For example, MISSED_TYPE (3) gives .../calls/missed. Any
         * value other than 1, 2, 3 or 7 gives the threaded URI.
         */
        public static Uri buildFullCallUri(int callType) {
            Uri uri;
            switch(callType) {
                case INCOMING_TYPE:
                    uri = CONTENT_URI.buildUpon().appendPath("incoming").build();
                    break;
                case OUTGOING_TYPE:
                    uri = CONTENT_URI.buildUpon().appendPath("outgoing").build();
                    break;
                case MISSED_TYPE:
                    uri = CONTENT_URI.buildUpon().appendPath("missed").build();
                    break;
                case VOICEMAIL_TYPE:
                    uri = CONTENT_URI.buildUpon().appendPath("voicemail").build();
                    break;
                default:
                    uri = CONTENT_URI_THREADED;
                    break;
            }
            return uri;
        }

        /**
         * filterString is encoded as one segment, so a "/" inside it does not add path levels.
         * Unknown types return CONTENT_FILTER_URI, which carries no filter string.
         */
        public static Uri buildFilterCallUri(int callType, String filterString) {
            Uri uri;
            switch(callType) {
                case INCOMING_TYPE:
                    uri = CONTENT_URI.buildUpon().appendPath("incoming").appendPath("filter").appendPath(filterString).build();
                    break;
                case OUTGOING_TYPE:
                    uri = CONTENT_URI.buildUpon().appendPath("outgoing").appendPath("filter").appendPath(filterString).build();
                    break;
                case MISSED_TYPE:
                    uri = CONTENT_URI.buildUpon().appendPath("missed").appendPath("filter").appendPath(filterString).build();
                    break;
                case VOICEMAIL_TYPE:
                    // The voicemail case ignores filterString and always returns
                    // .../calls/voicemail/thread.
                    uri = CONTENT_URI.buildUpon().appendPath("voicemail").appendPath("thread").build();
                    break;
                default:
                    uri = CONTENT_FILTER_URI;
                    break;
            }
            return uri;
        }

    }

}
