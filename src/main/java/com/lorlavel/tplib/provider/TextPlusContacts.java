package com.lorlavel.tplib.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract for the contacts provider under authority tpgold_contacts. It covers contacts, aliases
 * and synced info.
 */
public class TextPlusContacts {
	public static final String AUTHORITY = "tpgold_contacts";
	
	/** The content:// style URL for this provider */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
    
    /**
     * Contacts
     */
    public static class Contacts implements BaseColumns {
    	/** The content:// style URL for this table */
        public static final Uri CONTENT_URI = TextPlusContacts.CONTENT_URI.buildUpon().appendEncodedPath("contacts").build();
        
        public static final Uri FRIENDS_URI = TextPlusContacts.CONTENT_URI.buildUpon().appendEncodedPath("friends").build();
        
        public static final Uri PHONES_URI = TextPlusContacts.CONTENT_URI.buildUpon().appendEncodedPath("phones").build();
        
        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of contacts.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/tpcontacts";
        /**
         * The MIME type of a {@link #CONTENT_URI} sub-directory of a single contact.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/contact";
        
        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = "nickname desc";
        
        /** The memberId of the contact */
        public static final String MEMBER_ID = "memberId";
        
        /** The username of the contact */
        public static final String USERNAME = "username";
        
        /** The nickname of the contact */
        public static final String NICKNAME = "nickname";
        
        public static final String PHONE = "phone";
        
        public static final String TPTN = "tptn";
        
        public static final String EMAIL = "email";
        
        /** The avatar url of the contact */
        public static final String AVATAR_URL = "avatarUrl";
        
        /** The flag indicate whether being blocked */
        public static final String BLOCKED = "blocked";
        
        /** The flag indicate whether the contact has voice */
        public static final String HAS_VOICE = "hasVoice";
        
        public static final String HAS_TEXT = "hasText";
        
        /** The flag indicate whether the contact is newly added */
        public static final String NEW = "new";
        
        /** lookup key */
        public static final String LOOKUP_KEY = "lookup";
        
        public static final String COMPLETENESS = "completeness";
        
        public static final String AGE = "age";
		
		public static final String GENDER = "gender";
		
		public static final String ZIP = "zip";
		
		public static final String CITY = "city";
		
		public static final String COUNTRY = "country";
		
		public static final String ABOUT_ME = "aboutMe";
		
		public static final String CONTACT_ID = "contactId";
		
		/**
		 * Unlike the other columns, this name is snake_case.
		 */
		public static final String DISPLAY_NAME = "display_name";

        /**
         * memberId is encoded as a single segment. A memberId of "filter" produces the same path
         * prefix as buildFilterUri.
         */
        public static Uri buildMemberUri(String memberId) {
            return CONTENT_URI.buildUpon().appendPath(memberId).build();
        }
        
        /**
         * filterString is encoded as one segment. For example, "a b" gives
         * .../contacts/filter/a%20b.
         */
        public static Uri buildFilterUri(String filterString) {
            return CONTENT_URI.buildUpon().appendPath("filter").appendPath(filterString).build();
        }
        
        public static Uri buildFriendsFilterUri(String filterString) {
            return FRIENDS_URI.buildUpon().appendPath("filter").appendPath(filterString).build();
        }
        
        public static Uri buildPhonesFilterUri(String filterString) {
            return PHONES_URI.buildUpon().appendPath("filter").appendPath(filterString).build();
        }
    }
    
    /**
     * Aliases
     */
    public static class Aliases implements BaseColumns {
    	/** The content:// style URL for this table */
        public static final Uri CONTENT_URI = TextPlusContacts.CONTENT_URI.buildUpon().appendEncodedPath("aliases").build();
        
        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of aliases.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/tpaliases";
        /**
         * The MIME type of a {@link #CONTENT_URI} sub-directory of a single alias.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/alias";
        
        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = "type desc, date desc";
        
        /** The memberId of the alias */
        public static final String MEMBER_ID = "memberId";
        
        /** The alias */
        public static final String ALIAS = "alias";
        
        /** The type of alias: username, phone or email */
        public static final String ALIAS_TYPE = "aliasType";
        
        /**
         * Values for ALIAS_TYPE. They are uppercase and compared as exact strings.
         */
        public static final String TYPE_USERNAME = "USERNAME";
        
        public static final String TYPE_PHONE = "PHONE";
        
        public static final String TYPE_EMAIL = "EMAIL";
        
        /**
         * memberId is encoded as a single segment under /aliases.
         */
        public static Uri buildMemberUri(String memberId) {
            return CONTENT_URI.buildUpon().appendPath(memberId).build();
        }
        
        /**
         * filterString is encoded as one segment. For example, "x/y" stays one segment,
         * .../aliases/filter/x%2Fy.
         */
        public static Uri buildFilterUri(String filterString) {
            return CONTENT_URI.buildUpon().appendPath("filter").appendPath(filterString).build();
        }
    }
    
    /**
     * SyncedInfo
     */
    public static class SyncedInfo implements BaseColumns {
    	/** The content:// style URL for this table */
        public static final Uri CONTENT_URI = TextPlusContacts.CONTENT_URI.buildUpon().appendEncodedPath("synced-info").build();
        
        /** The sync info address: phone number, etc */
        public static final String ADDRESS = "address";
        
        /**
         * address is encoded as one segment, so a leading "+" becomes %2B in the URI.
         */
        public static Uri buildFilterUri(String address) {
            return CONTENT_URI.buildUpon().appendPath("filter").appendPath(address).build();
        }
    }
}
