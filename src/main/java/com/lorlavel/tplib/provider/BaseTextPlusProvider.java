package com.lorlavel.tplib.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app's own tables in TextPlusDatabase, served under the authorities of ChatLog, CallLog,
 * RatePlan and TextPlusContacts. Cursors watch their authority's root URI and every write notifies
 * it, so any cursor opened under the authority is refreshed.
 */
public class BaseTextPlusProvider extends ContentProvider {

    public static final Uri SMS_THREADS_URI = Uri.parse("content://mms-sms/conversations?simple=true");

    private static final int GROUPS = 1;
    private static final int GROUP = 2;
    private static final int COMBINED = 3;
    private static final int POSTS = 4;
    private static final int CONVO_POSTS = 5;
    private static final int MEMBERS = 6;
    private static final int CONVO_MEMBERS = 7;

    private static final int CALLS = 10;
    private static final int CALL = 11;
    private static final int CALLS_THREADED = 12;
    private static final int CALLS_FILTER = 13;
    private static final int CALLS_FILTER_NUMBER = 14;
    private static final int CALLS_TYPE = 15;
    private static final int CALLS_TYPE_FILTER = 16;
    private static final int VOICEMAIL_THREADED = 17;

    private static final int RATES = 20;
    private static final int RATES_THREADED = 21;
    private static final int RATES_LABELS = 22;

    private static final int CONTACTS = 30;
    private static final int CONTACT = 31;
    private static final int CONTACTS_FILTER = 32;
    private static final int FRIENDS = 33;
    private static final int FRIENDS_FILTER = 34;
    private static final int PHONES = 35;
    private static final int PHONES_FILTER = 36;
    private static final int ALIASES = 37;
    private static final int MEMBER_ALIASES = 38;
    private static final int ALIASES_FILTER = 39;
    private static final int SYNCED_INFO = 40;
    private static final int SYNCED_INFO_FILTER = 41;

    private static final String[] CALL_TYPES = { "incoming", "outgoing", "missed", "voicemail" };
    private static final int[] CALL_TYPE_VALUES = { CallLog.Calls.INCOMING_TYPE, CallLog.Calls.OUTGOING_TYPE,
            CallLog.Calls.MISSED_TYPE, CallLog.Calls.VOICEMAIL_TYPE };

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Exact segments are added before wildcards: the matcher takes the first child that fits.
        MATCHER.addURI(ChatLog.AUTHORITY, "combined", COMBINED);
        MATCHER.addURI(ChatLog.AUTHORITY, "groups/*", GROUPS);
        MATCHER.addURI(ChatLog.AUTHORITY, "groups/*/*", GROUP);
        MATCHER.addURI(ChatLog.AUTHORITY, "posts/*", POSTS);
        MATCHER.addURI(ChatLog.AUTHORITY, "posts/*/*", CONVO_POSTS);
        MATCHER.addURI(ChatLog.AUTHORITY, "members/*", MEMBERS);
        MATCHER.addURI(ChatLog.AUTHORITY, "members/*/*", CONVO_MEMBERS);

        MATCHER.addURI(CallLog.AUTHORITY, "calls", CALLS);
        MATCHER.addURI(CallLog.AUTHORITY, "calls/thread", CALLS_THREADED);
        MATCHER.addURI(CallLog.AUTHORITY, "calls/filter", CALLS_FILTER);
        MATCHER.addURI(CallLog.AUTHORITY, "calls/filter/*", CALLS_FILTER_NUMBER);
        MATCHER.addURI(CallLog.AUTHORITY, "calls/voicemail/thread", VOICEMAIL_THREADED);
        for (String type : CALL_TYPES) {
            MATCHER.addURI(CallLog.AUTHORITY, "calls/" + type, CALLS_TYPE);
            MATCHER.addURI(CallLog.AUTHORITY, "calls/" + type + "/filter/*", CALLS_TYPE_FILTER);
        }
        MATCHER.addURI(CallLog.AUTHORITY, "calls/#", CALL);

        MATCHER.addURI(RatePlan.AUTHORITY, "rates", RATES);
        MATCHER.addURI(RatePlan.AUTHORITY, "rates/thread", RATES_THREADED);
        MATCHER.addURI(RatePlan.AUTHORITY, "rates/labels", RATES_LABELS);

        MATCHER.addURI(TextPlusContacts.AUTHORITY, "contacts", CONTACTS);
        MATCHER.addURI(TextPlusContacts.AUTHORITY, "contacts/filter/*", CONTACTS_FILTER);
        MATCHER.addURI(TextPlusContacts.AUTHORITY, "contacts/*", CONTACT);
        MATCHER.addURI(TextPlusContacts.AUTHORITY, "friends", FRIENDS);
        MATCHER.addURI(TextPlusContacts.AUTHORITY, "friends/filter/*", FRIENDS_FILTER);
        MATCHER.addURI(TextPlusContacts.AUTHORITY, "phones", PHONES);
        MATCHER.addURI(TextPlusContacts.AUTHORITY, "phones/filter/*", PHONES_FILTER);
        MATCHER.addURI(TextPlusContacts.AUTHORITY, "aliases", ALIASES);
        MATCHER.addURI(TextPlusContacts.AUTHORITY, "aliases/filter/*", ALIASES_FILTER);
        MATCHER.addURI(TextPlusContacts.AUTHORITY, "aliases/*", MEMBER_ALIASES);
        MATCHER.addURI(TextPlusContacts.AUTHORITY, "synced-info", SYNCED_INFO);
        MATCHER.addURI(TextPlusContacts.AUTHORITY, "synced-info/filter/*", SYNCED_INFO_FILTER);
    }

    private TextPlusDatabase database;

    @Override
    public boolean onCreate() {
        database = new TextPlusDatabase(getContext());
        return true;
    }

    /**
     * The table, plus the selection and arguments that the URI itself implies.
     */
    private static class Target {
        String table;
        String selection;
        final List<String> args = new ArrayList<String>();

        Target(String table) {
            this.table = table;
        }

        Target where(String clause, String... values) {
            selection = selection(clause);
            args.addAll(Arrays.asList(values));
            return this;
        }

        String selection(String extra) {
            if (TextUtils.isEmpty(extra)) {
                return selection;
            }
            return selection == null ? extra : "(" + selection + ") AND (" + extra + ")";
        }

        String[] args(String[] extra) {
            List<String> all = new ArrayList<String>(args);
            if (extra != null) {
                all.addAll(Arrays.asList(extra));
            }
            return all.toArray(new String[all.size()]);
        }
    }

    private static boolean isCommunity(Uri uri) {
        return ChatLog.ConvoType.COMMUNITY.getConvoType().equals(uri.getPathSegments().get(1));
    }

    private static int callType(Uri uri) {
        return CALL_TYPE_VALUES[Arrays.asList(CALL_TYPES).indexOf(uri.getPathSegments().get(1))];
    }

    private static String like(String filter) {
        return "%" + filter + "%";
    }

    private static Target target(Uri uri) {
        List<String> segments = uri.getPathSegments();
        switch (MATCHER.match(uri)) {
            case GROUPS:
                return new Target(isCommunity(uri) ? TextPlusDatabase.COMMUNITY_GROUPS_TABLE_NAME : TextPlusDatabase.CONVO_GROUPS_TABLE_NAME);
            case GROUP:
                return new Target(isCommunity(uri) ? TextPlusDatabase.COMMUNITY_GROUPS_TABLE_NAME : TextPlusDatabase.CONVO_GROUPS_TABLE_NAME)
                        .where("convoId=?", segments.get(2));
            case POSTS:
                return new Target(isCommunity(uri) ? TextPlusDatabase.COMMUNITY_POSTS_TABLE_NAME : TextPlusDatabase.CONVO_POSTS_TABLE_NAME);
            case CONVO_POSTS:
                return new Target(isCommunity(uri) ? TextPlusDatabase.COMMUNITY_POSTS_TABLE_NAME : TextPlusDatabase.CONVO_POSTS_TABLE_NAME)
                        .where("convoId=?", segments.get(2));
            case MEMBERS:
                return new Target(isCommunity(uri) ? TextPlusDatabase.COMMUNITY_MEMBERS_TABLE_NAME : TextPlusDatabase.CONVO_MEMBERS_TABLE_NAME);
            case CONVO_MEMBERS:
                return new Target(isCommunity(uri) ? TextPlusDatabase.COMMUNITY_MEMBERS_TABLE_NAME : TextPlusDatabase.CONVO_MEMBERS_TABLE_NAME)
                        .where("convoId=?", segments.get(2));
            case CALLS:
            case CALLS_FILTER:
                return new Target(TextPlusDatabase.CALL_LOGS_TABLE_NAME);
            case CALL:
                return new Target(TextPlusDatabase.CALL_LOGS_TABLE_NAME).where("_id=?", segments.get(1));
            case CALLS_FILTER_NUMBER:
                return new Target(TextPlusDatabase.CALL_LOGS_TABLE_NAME).where("number=?", segments.get(2));
            case CALLS_TYPE:
                return new Target(TextPlusDatabase.CALL_LOGS_TABLE_NAME).where("type=?", String.valueOf(callType(uri)));
            case CALLS_TYPE_FILTER:
                return new Target(TextPlusDatabase.CALL_LOGS_TABLE_NAME)
                        .where("type=? AND number=?", String.valueOf(callType(uri)), segments.get(3));
            case CALLS_THREADED:
                // the newest call of each number
                return new Target(TextPlusDatabase.CALL_LOGS_TABLE_NAME)
                        .where("date=(SELECT MAX(c.date) FROM call_log c WHERE c.number=call_log.number)");
            case VOICEMAIL_THREADED:
                return new Target(TextPlusDatabase.CALL_LOGS_TABLE_NAME)
                        .where("type=? AND date=(SELECT MAX(c.date) FROM call_log c WHERE c.number=call_log.number AND c.type=call_log.type)",
                                String.valueOf(CallLog.Calls.VOICEMAIL_TYPE));
            case RATES:
            case RATES_THREADED:
            case RATES_LABELS:
                return new Target(TextPlusDatabase.RATE_PLAN_TABLE_NAME);
            case CONTACTS:
                return new Target(TextPlusDatabase.CONTACTS_TABLE_NAME);
            case CONTACT:
                return new Target(TextPlusDatabase.CONTACTS_TABLE_NAME).where("memberId=?", segments.get(1));
            case CONTACTS_FILTER:
                return new Target(TextPlusDatabase.CONTACTS_TABLE_NAME)
                        .where("nickname LIKE ? OR username LIKE ? OR display_name LIKE ?",
                                like(segments.get(2)), like(segments.get(2)), like(segments.get(2)));
            case ALIASES:
                return new Target(TextPlusDatabase.ALIASES_TABLE_NAME);
            case MEMBER_ALIASES:
                return new Target(TextPlusDatabase.ALIASES_TABLE_NAME).where("memberId=?", segments.get(1));
            case ALIASES_FILTER:
                return new Target(TextPlusDatabase.ALIASES_TABLE_NAME).where("alias LIKE ?", like(segments.get(2)));
            case SYNCED_INFO:
                return new Target(TextPlusDatabase.SYNCED_INFO_TABLE_NAME);
            case SYNCED_INFO_FILTER:
                return new Target(TextPlusDatabase.SYNCED_INFO_TABLE_NAME).where("address=?", segments.get(2));
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = database.getReadableDatabase();
        int match = MATCHER.match(uri);
        Cursor cursor;

        switch (match) {
            case COMBINED:
                cursor = queryCombined(db, projection, selection, selectionArgs);
                break;
            case FRIENDS:
            case FRIENDS_FILTER:
            case PHONES:
            case PHONES_FILTER:
                cursor = queryFriends(db, uri, match, projection, selection, selectionArgs);
                break;
            default: {
                Target target = target(uri);
                String groupBy = null;
                if (match == RATES_THREADED) {
                    groupBy = RatePlan.Rates.TERMINATION;
                } else if (match == RATES_LABELS) {
                    groupBy = RatePlan.Rates.LABEL;
                }
                cursor = db.query(target.table, projection, target.selection(selection), target.args(selectionArgs),
                        groupBy, null, TextUtils.isEmpty(sortOrder) ? defaultSortOrder(match) : sortOrder);
                cursor.setNotificationUri(getContext().getContentResolver(), rootUri(uri));
                break;
            }
        }
        return cursor;
    }

    private static String defaultSortOrder(int match) {
        switch (match) {
            case GROUPS:
            case GROUP:
                return ChatLog.Groups.DEFAULT_SORT_ORDER;
            case POSTS:
            case CONVO_POSTS:
                return ChatLog.Posts.DEFAULT_SORT_ORDER;
            case MEMBERS:
            case CONVO_MEMBERS:
                return ChatLog.Members.DEFAULT_SORT_ORDER;
            case RATES:
            case RATES_THREADED:
            case RATES_LABELS:
                return RatePlan.Rates.DEFAULT_SORT_ORDER;
            case CONTACTS:
            case CONTACT:
            case CONTACTS_FILTER:
                return TextPlusContacts.Contacts.DEFAULT_SORT_ORDER;
            case SYNCED_INFO:
            case SYNCED_INFO_FILTER:
            case ALIASES:
            case MEMBER_ALIASES:
            case ALIASES_FILTER:
                return null;
            default:
                return CallLog.Calls.DEFAULT_SORT_ORDER;
        }
    }

    /**
     * The conversations, newest first, followed by the phone's SMS threads when they can be read.
     */
    private Cursor queryCombined(SQLiteDatabase db, String[] projection, String selection, String[] selectionArgs) {
        Cursor groups = db.query(TextPlusDatabase.CONVO_GROUPS_TABLE_NAME, projection, selection, selectionArgs,
                null, null, ChatLog.Groups.DEFAULT_SORT_ORDER);
        groups.setNotificationUri(getContext().getContentResolver(), ChatLog.CONTENT_URI);

        Cursor threads = null;
        try {
            threads = getContext().getContentResolver().query(SMS_THREADS_URI, null, null, null, "date DESC");
        } catch (RuntimeException e) {
            // no access to the SMS store: only the conversations are listed
        }
        return threads == null ? groups : new MergeCursor(new Cursor[] { groups, threads });
    }

    /**
     * Members linked to an address book entry. New friends come first and have no
     * "in_visible_group" column; the rest carry it, which is how the people list tells them apart.
     */
    private Cursor queryFriends(SQLiteDatabase db, Uri uri, int match, String[] projection, String selection,
                                String[] selectionArgs) {
        Target target = new Target(TextPlusDatabase.CONTACTS_TABLE_NAME).where("lookup IS NOT NULL AND lookup<>''");
        if (match == PHONES || match == PHONES_FILTER) {
            target.where("(phone IS NOT NULL AND phone<>'') OR (tptn IS NOT NULL AND tptn<>'')");
        }
        if (match == FRIENDS_FILTER || match == PHONES_FILTER) {
            String filter = like(uri.getLastPathSegment());
            target.where("display_name LIKE ? OR nickname LIKE ? OR username LIKE ?", filter, filter, filter);
        }

        String[] columns = projection;
        String[] visibleColumns = null;
        if (projection != null) {
            visibleColumns = Arrays.copyOf(projection, projection.length + 1);
            visibleColumns[projection.length] = "1 AS in_visible_group";
        } else {
            visibleColumns = new String[] { "*", "1 AS in_visible_group" };
        }
        String order = "display_name COLLATE NOCASE ASC";

        Cursor newFriends = db.query(target.table, columns, target.selection(selection == null ? "new=1" : "(" + selection + ") AND new=1"),
                target.args(selectionArgs), null, null, order);
        Cursor others = db.query(target.table, visibleColumns, target.selection(selection == null ? "(new IS NULL OR new<>1)" : "(" + selection + ") AND (new IS NULL OR new<>1)"),
                target.args(selectionArgs), null, null, order);
        newFriends.setNotificationUri(getContext().getContentResolver(), rootUri(uri));
        others.setNotificationUri(getContext().getContentResolver(), rootUri(uri));
        return new MergeCursor(new Cursor[] { newFriends, others });
    }

    @Override
    public String getType(Uri uri) {
        switch (MATCHER.match(uri)) {
            case GROUPS:
            case COMBINED:
                return ChatLog.Groups.CONTENT_TYPE;
            case GROUP:
                return ChatLog.Groups.CONTENT_ITEM_TYPE;
            case POSTS:
            case CONVO_POSTS:
                return ChatLog.Posts.CONTENT_TYPE;
            case MEMBERS:
            case CONVO_MEMBERS:
                return ChatLog.Members.CONTENT_TYPE;
            case CALL:
                return CallLog.Calls.CONTENT_ITEM_TYPE;
            case RATES:
            case RATES_THREADED:
            case RATES_LABELS:
                return RatePlan.Rates.CONTENT_TYPE;
            case CONTACT:
                return TextPlusContacts.Contacts.CONTENT_ITEM_TYPE;
            case CONTACTS:
            case CONTACTS_FILTER:
            case FRIENDS:
            case FRIENDS_FILTER:
            case PHONES:
            case PHONES_FILTER:
                return TextPlusContacts.Contacts.CONTENT_TYPE;
            case ALIASES:
            case MEMBER_ALIASES:
            case ALIASES_FILTER:
                return TextPlusContacts.Aliases.CONTENT_TYPE;
            case SYNCED_INFO:
            case SYNCED_INFO_FILTER:
                return null;
            default:
                return CallLog.Calls.CONTENT_TYPE;
        }
    }

    /**
     * A convo id in the URI is written into the row.
     */
    private static ContentValues withUriValues(Uri uri, ContentValues values) {
        int match = MATCHER.match(uri);
        if (match == CONVO_POSTS || match == CONVO_MEMBERS) {
            values = new ContentValues(values);
            values.put("convoId", uri.getPathSegments().get(2));
        }
        return values;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Target target = target(uri);
        long id = database.getWritableDatabase().insert(target.table, null, withUriValues(uri, values));
        if (id < 0) {
            return null;
        }
        notifyChange(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        Target target = target(uri);
        SQLiteDatabase db = database.getWritableDatabase();
        int count = 0;
        db.beginTransaction();
        try {
            for (ContentValues row : values) {
                if (db.insert(target.table, null, withUriValues(uri, row)) >= 0) {
                    count++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        notifyChange(uri);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target target = target(uri);
        int count = database.getWritableDatabase().update(target.table, values, target.selection(selection), target.args(selectionArgs));
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Target target = target(uri);
        int count = database.getWritableDatabase().delete(target.table, target.selection(selection), target.args(selectionArgs));
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    private static Uri rootUri(Uri uri) {
        return Uri.parse("content://" + uri.getAuthority());
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(rootUri(uri), null);
    }
}
