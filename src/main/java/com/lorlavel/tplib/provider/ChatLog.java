package com.lorlavel.tplib.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract for the chat provider under authority tpgold_chat_log. It covers the groups, posts and
 * members tables.
 */
public class ChatLog {
    public static final String AUTHORITY = "tpgold_chat_log";

    /**
     * The content:// style URL for this provider
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    /**
     * One row per conversation, holding details of its last post.
     */
    public static class Groups implements BaseColumns {
        /**
         * The content:// style URL for this table.
         */
        public static final Uri CONTENT_URI = ChatLog.CONTENT_URI.buildUpon().appendEncodedPath("groups").build();

        public static final Uri CONTENT_COMBINED_URI = ChatLog.CONTENT_URI.buildUpon().appendEncodedPath("combined").build();

        public static Uri buildConvoUri(ConvoType chatContentType) {
            return CONTENT_URI.buildUpon().appendPath(chatContentType.getConvoType()).build();
        }

        /**
         * listItemType is encoded as one more segment, for example
         * .../groups/convo/<listItemType>.
         */
        public static Uri buildConvoUri(ConvoType chatContentType, String listItemType) {
            return CONTENT_URI.buildUpon().appendPath(chatContentType.getConvoType()).appendPath(listItemType).build();
        }

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of group chat messages.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/tpgroups";
        /**
         * The MIME type of a {@link #CONTENT_URI} sub-directory of a single group chat message.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/groups";

        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = "type desc, date desc";

        /**
         * Convo id
         */
        public static final String CONVO_ID = "convoId";
        /**
         * Last post's main content
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String MESSAGE = "message";

        /**
         * The conversation's status: "n" while it is an invitation, "c" once accepted, so the
         * default sort order puts invitations first.
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String TYPE = "type";

        /**
         * alias handle
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String HANDLE = "handle";

        /**
         * nick name
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String NICKNAME = "nickname";

        /**
         * member id
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String MEMBER_ID = "memberId";

        /**
         * username
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String USERNAME = "username";

        /**
         * number of members or num fetched participants (from p2p, no member id, just handle, server notification, sending posts to participants etc)
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String MEMBER_COUNT = "memberCount";

        /**
         * how many pending members waiting server approval
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String PENDING_COUNT = "pendingCount";

        /**
         * owner flag
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String IS_OWNER = "isOwner";

        /**
         * last update time
         * <P>
         * Type: DATETIME
         * </P>
         */
        public static final String LAST_UPDATE = "lastUpdate";

        /**
         * the date this conversation thread occurred.
         * <P>
         * Type: INTEGER (long from System.curentTimeMillis())
         * </P>
         */
        public static final String DATE = "date";

        /**
         * The post count.
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String POST_COUNT = "postCount";

        /**
         * The avatar uri.
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String AVATAR_URL = "avatarURL";

        /**
         * The normalized date of this conversation.
         */
        public static final String NORMALIZED_DATE = "normalized_date";

        /**
         * The from field of this conversation.
         */
        public static final String FROM_FIELD = "from_field";

    }

    /**
     * Individual chat posts. These URIs follow the same convo-type layout as Groups, but under
     * /posts.
     */
    public static class Posts implements BaseColumns {
        /**
         * The content:// style URL for this table.
         */
        public static final Uri CONTENT_URI = ChatLog.CONTENT_URI.buildUpon().appendEncodedPath("posts").build();

        public static Uri buildChatUri(ConvoType chatContentType) {
            return CONTENT_URI.buildUpon().appendPath(chatContentType.getConvoType()).build();
        }

        /**
         * listItemType is encoded as one extra segment after the convo type.
         */
        public static Uri buildChatUri(ConvoType chatContentType, String listItemType) {
            return CONTENT_URI.buildUpon().appendPath(chatContentType.getConvoType()).appendPath(listItemType).build();
        }

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of group chat messages.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/tpposts";
        /**
         * The MIME type of a {@link #CONTENT_URI} sub-directory of a single group chat message.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/tpposts";

        /**
         * Convo id
         */
        public static final String CONVO_ID = "convoId";
        /**
         * Post's main content
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String MESSAGE = "message";

        /**
         * Post's message type.
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String TYPE = "type";

        /**
         * Post's media type.
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String MEDIA_TYPE = "mediaType";

        /**
         * Post's status: fetched/pushed/sent/sending/failed.
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String STATUS = "status";

        /**
         * nick name
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String NICKNAME = "nickname";

        /**
         * username
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String USERNAME = "username";

        /**
         * my post or not?
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String MY_POST = "myPost";

        /**
         * member id
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String MEMBER_ID = "memberId";

        /**
         * The avatar uri.
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String AVATAR_URL = "avatarURL";

        /**
         * The thumbnail url.
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String THUMBNAIL_URL = "thumbnailUrl";

        /**
         * To phone number
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String TO_PHONE_NUMBER = "toPhoneNumber";

        /**
         * From phone number
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String FROM_PHONE_NUMBER = "fromPhoneNumber";

        /**
         * the date this conversation thread occurred.
         * <P>
         * Type: INTEGER (long from System.curentTimeMillis())
         * </P>
         */
        public static final String DATE = "date";

        /**
         * the ordinal of this post on local.
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String ORDINAL = "ordinal";

        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = "date asc";

        /**
         * The reverse of above
         */
        public static final String REVERSE_SORT_ORDER = "date desc";

    }

    /**
     * Conversation members, addressed by convo type and optionally by conversation id.
     */
    public static class Members implements BaseColumns {
        /**
         * The content:// style URL for this table.
         */
        public static final Uri CONTENT_URI = ChatLog.CONTENT_URI.buildUpon().appendEncodedPath("members").build();

        public static Uri buildMembersUri(ConvoType chatContentType) {
            return CONTENT_URI.buildUpon().appendPath(chatContentType.getConvoType()).build();
        }

        /**
         * convoId is encoded as a single segment, for example .../members/convo/<convoId>.
         */
        public static Uri buildMembersUri(ConvoType chatContentType, String convoId) {
            return CONTENT_URI.buildUpon().appendPath(chatContentType.getConvoType()).appendPath(convoId).build();
        }

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of members.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/tpchatmember";
        /**
         * The MIME type of a {@link #CONTENT_URI} sub-directory of a single member.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/tpchatmember";

        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = "status asc";

        /**
         * username
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String USERNAME = "username";

        /**
         * phone
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String PHONE = "phone";

        /**
         * nickname
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String NICKNAME = "nickname";

        /**
         * The avatar uri.
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String AVATAR_URL = "avatarURL";

        /**
         * member id
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String MEMBER_ID = "memberId";

        /**
         * Convo id
         */
        public static final String CONVO_ID = "convoId";

        /**
         * status
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String STATUS = "status";

    }

    /**
     * These strings are used as URI path segments by Groups, Posts and Members. Changing one
     * changes every URI built from it.
     */
    public static enum ConvoType {
        CONVO("convo"), COMMUNITY("community");

        private final String convoType;

        private ConvoType(String convoType) {
            this.convoType = convoType;
        }

        public String getConvoType() {
            return this.convoType;
        }
    }

    /**
     * The constants carry no explicit code. Anything that stores them by ordinal() depends on this
     * order, and anything that stores them by name() depends on this spelling.
     */
    public static enum PostStatus {
        FETCHED, PUSHED, SENT, SENDING, FAILED
    }

    /**
     * Each member status is a one-letter code. findByParamValue matches server values against that
     * code.
     */
    public static enum ChatMemberStatus {
        APPROVED("a"), INVITED("i"), PENDING("p"), LEFT("l");

        private final String chatMemberStatus;

        private ChatMemberStatus(String chatMemberStatus) {
            this.chatMemberStatus = chatMemberStatus;
        }

        /**
         * Returns the letter code, not the constant name. String concatenation therefore yields
         * "a", "i", "p" or "l", and name() is still needed for "APPROVED".
         */
        @Override
        public String toString() {
            return chatMemberStatus;
        }

        /**
         * This is a case-sensitive linear match on the letter code. Null, "A" or any unknown value
         * yields PENDING rather than an exception.
         */
        public static ChatMemberStatus findByParamValue(String fromServerValue) {
            for(ChatMemberStatus status : ChatMemberStatus.values()) {
                if(status.toString().equals(fromServerValue)) {
                    return status;
                }
            }

            return PENDING;
        }
    }
}
