/*
 * Resolves phone numbers, email addresses and members to address-book contacts, turns handle lists
 * into readable names, and builds the cursors used for contact search. Lookups go through one
 * LruCache keyed by avatar URL, member id, username, email string or a "p"-prefixed phone key, so
 * one shared map serves every path. A miss is stored as the NULL_CONTACT sentinel, so later calls
 * skip the database. Callers that pass a callback get null at once while the work runs on
 * getHandler(), and the result is posted back through getUiHandler(). The name and list formatters
 * build on the lookup methods, and runQuery merges cursors from the native contacts provider and
 * TextPlusContacts.
 */
package com.lorlavel.tplib.model;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.util.LruCache;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.data.EmailAddress;
import com.lorlavel.tplib.data.Validator;
import com.lorlavel.tplib.provider.TextPlusContacts;
import com.lorlavel.tplib.util.Objects;
import com.lorlavel.tplib.util.PhoneUtils;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"UnusedDeclaration"})
public class Contacts extends BaseContacts {

    /*-ddddddddddddddddddddddddd-
     *            Data
    -ddddddddddddddddddddddddd-*/

    public static final Contact NULL_CONTACT = new Contact(null, -1, null, null);
    // A new Contact starts as NOT_SET, and getContact replaces that with FLAGGED or NOT_FLAGGED
    // after asking isPictureUrlFlagged about the avatar URL.
    public enum AvatarFlagState {
        FLAGGED,
        NOT_FLAGGED,
        NOT_SET
    }


    /*-ccccccccccccccccccccccccc-
     *     Static inner classes
    -ccccccccccccccccccccccccc-*/
    public static class Contact {
        /**
         * Null for contacts found by phone or email in the device address book.
         */
        public String memberId;
        /**
         * Device contact id, or -1 when none is known.
         */
        public long id;
        public String name;
        public String avatarUrl;
        private AvatarFlagState avatarState;
        public Contact(String n, String avatarUrl) {
            this(null, -1, n, avatarUrl);
        }
        public Contact(String memberId, long id, String name, String avatarUrl) {
            this.memberId = memberId;
            this.id = id;
            this.name = name;
            this.avatarUrl = avatarUrl;
            this.avatarState = AvatarFlagState.NOT_SET;
        }

        public AvatarFlagState getAvatarState() {
            return avatarState;
        }

        public void setAvatarState(AvatarFlagState avatarState) {
            this.avatarState = avatarState;
        }
    }
    // Measures each entry by its string bytes rather than by count, so maxSize is a byte budget.
    static class ContactLruCache extends LruCache<String, Contact> {
        public static int getDefaultLruCacheSize() {
            // Example: a 64 MB heap gives 67108864 / 128 = 524288 units for the cache.
            final int maxMemory = (int)Runtime.getRuntime().maxMemory();
            final int cacheSize = maxMemory / 128;
            return cacheSize;
        }

        /**
         * Sets the size of the cache.
         */
        public ContactLruCache() {
            this(getDefaultLruCacheSize());
        }

        /**
         * Sets the size of the cache.
         *
         * @param maxSize The maximum total size of the entries, as measured by sizeOf
         */
        public ContactLruCache(int maxSize) {
            super(maxSize);
        }

        @Override
        protected int sizeOf(String key, Contact value) {
            // Sums the byte lengths of the non-null strings plus a small term from bit counts.
            // Example: memberId "abc", name "Ann", no avatar URL, id 5 (two set bits) and NOT_SET
            // (ordinal 2, one set bit) gives (2 + 1) / 8 = 0, plus 3 + 3, for a size of 6.
            return ((Long.bitCount(value.id) + Integer.bitCount(value.avatarState.ordinal())) / 8) + (value.memberId != null ? value.memberId.getBytes().length : 0) + (value.name != null ? value.name.getBytes().length : 0) + (value.avatarUrl != null ? value.avatarUrl.getBytes().length : 0);
        }
    }


    /*-mmmmmmmmmmmmmmmmmmmmmmmmm-
     *   Instance member fields
    -mmmmmmmmmmmmmmmmmmmmmmmmm-*/

    private final ContactLruCache mContactLruCache;


    /*-ccccccccccccccccccccccccc-
     *         Constructors
    -ccccccccccccccccccccccccc-*/

    public Contacts(BaseApp app) {
        super(app);
        // Each Contacts instance owns its own cache, and every lookup method below shares it.
        mContactLruCache = new ContactLruCache();
    }


    /*-gggggggggpppppppppppppppp-
     *     Getters & Setters
    -gggggggggpppppppppppppppp-*/

    public String getPhoneKey(Phonenumber.PhoneNumber phone) { return String.format("p%1$s", PhoneUtils.getPhoneNumberString(phoneNumberUtil, phone, app.getUserPrefs().getAddressBookCountryCode())); }

    /*-ppppppppppppppppppppppppp-
     *           Public
    -ppppppppppppppppppppppppp-*/

    // Get a contact by phone
    private Contact getContactForPhone(final Phonenumber.PhoneNumber address, final TextPlusAPI.DataCallback<Contact> callback) {
        // A cache hit returns at once and the callback is never called. Only a miss with a
        // callback defers the result.
        if (address == null) {
            return null;
        }
        Contact contact = mContactLruCache.get(getPhoneKey(address));
        if (contact == null) {
            if (callback == null) {
                // On the first synchronous miss this returns null but caches NULL_CONTACT, so a
                // repeat call for the same number returns the sentinel instead.
                contact = getContactForPhoneFromDB(address);
                if (contact == null) {
                    mContactLruCache.put(getPhoneKey(address), NULL_CONTACT);
                } else {
                    mContactLruCache.put(getPhoneKey(address), contact);
                }
            } else {
                // The database query runs on the background handler, and this method returns null
                // right away.
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        final Contact contact = getContactForPhoneFromDB(address);
                        if (contact == null) {
                            mContactLruCache.put(getPhoneKey(address), NULL_CONTACT);
                        } else {
                            mContactLruCache.put(getPhoneKey(address), contact);
                        }
                        // The callback receives the database result itself, either a contact or
                        // null, and never the sentinel.
                        getUiHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                callback.callback(contact);
                            }
                        });
                    }
                });
            }
        }
        return contact;
    }
    // Works like getContactForPhone, with the email string from Objects.toString as the cache key.
    private Contact getContactForEmail(final EmailAddress address, final TextPlusAPI.DataCallback<Contact> callback) {
        if (address == null) {
            return null;
        }
        Contact contact = mContactLruCache.get(Objects.toString(address));
        if (contact == null) {
            if (callback == null) {
                contact = getContactForEmailFromDB(address);
                if (contact == null) {
                    mContactLruCache.put(Objects.toString(address), NULL_CONTACT);
                } else {
                    mContactLruCache.put(Objects.toString(address), contact);
                }
            } else {
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        final Contact contact = getContactForEmailFromDB(address);
                        if (contact == null) {
                            mContactLruCache.put(Objects.toString(address), NULL_CONTACT);
                        } else {
                            mContactLruCache.put(Objects.toString(address), contact);
                        }
                        getUiHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                callback.callback(contact);
                            }
                        });
                    }
                });
            }
        }
        return contact;
    }
    // Finds a Contact for a member, either from the cache or by scheduling a background search. A
    // non-null return means the callback will not be called. A null return means the answer
    // arrives later through the callback.
    public Contact getContact(final LorlavelMember member, final TextPlusAPI.DataCallback<Contact> callback) {
        // Check for a contact by member id or phone

        if (member == null) {
            return null;
        }

        // True for a non-guest member with a member id that is not the signed-in user's own.
        final boolean isMemberIdUser = member.getUsername() != null && !member.getUsername().isGuest() &&
                !TextUtils.isEmpty(member.getMemberId()) && !member.getMemberId().equals(app.getUserPrefs().getMemberId()) && !member.isSelf(app.getUserPrefs());

        // Every member id user is also a username user, so the branches below test isMemberIdUser
        // first.
        final boolean isUsernameUser = member.getUsername() != null && !member.getUsername().isGuest();


        Contact contact = null;
        final String avatarURL = member.getAvatarURL();
        // Cache key priority matches how the background branch stores entries: avatar URL first,
        // then member id, then username, then phone key.
        if (!TextUtils.isEmpty(avatarURL)) {
            contact = mContactLruCache.get(avatarURL);
        } else {
            contact = isMemberIdUser ? mContactLruCache.get(member.getMemberId()) :
                                             (isUsernameUser ? mContactLruCache.get(Objects.toString(member.getUsername()))
                                                             : (member.getPhone() == null ? null
                                                                                          : mContactLruCache.get(getPhoneKey(member.getPhone()))));
        }
        if (contact != null && !NULL_CONTACT.equals(contact)) {
            // The code below edits the returned contact, so it works on a copy and leaves the
            // cached entry unchanged.
            contact = copyOf(contact);
        }

        if (!TextUtils.isEmpty(member.getLookupKey())) {
            // A member with a lookup key is treated as an address-book contact. One is built from
            // the member's fields when nothing usable was cached, and the id always comes from the
            // member.
            contact = contact == null || NULL_CONTACT.equals(contact) ? new Contact(member.getMemberId(), member.getContactId(), TextUtils.isEmpty(member.getDisplayName()) ? member.getNickname() : member.getDisplayName(), avatarURL) : contact;
            contact.id = member.getContactId();
        }

        if (contact == null || NULL_CONTACT.equals(contact)) {
            contact = null;

        } else {
            if (!TextUtils.isEmpty(avatarURL) && !Objects.equals(avatarURL, contact.avatarUrl)) {
                // The entry stored under the old avatar URL is dropped, because that key no longer
                // matches this member.
                mContactLruCache.remove(contact.avatarUrl);
                contact.avatarUrl = avatarURL;
            }
            if (!TextUtils.isEmpty(member.getDisplayName())) {
                contact.name = member.getDisplayName();
            } else if ((TextUtils.isEmpty(contact.name) || contact.name.contains(",")) && !TextUtils.isEmpty(member.getNickname())) {
                contact.name = member.getNickname();
            }
        }


        final Contact fContact = contact;

        if (fContact == null || NULL_CONTACT.equals(fContact)) {
            // The callback is used inside this runnable without a null check, so a caller must
            // supply one whenever the cache lookup can miss.
            getHandler().post(new Runnable() {
                @Override
                public void run() {

                    Contact newContact = null;

                    // Phone-based members are tried in a fixed order: main phone, phone aliases,
                    // getTptn(), then email aliases. The first real contact wins. Each lookup is
                    // synchronous here and caches its own hit or miss.
                    if (!isMemberIdUser && !isUsernameUser) {
                        // getContactForPhone returns null for a null number, so a member without a
                        // phone simply moves on to the aliases.
                        newContact = getContactForPhone(member.getPhone(), null);

                        if (newContact == null || NULL_CONTACT.equals(newContact)) {

                            List<Phonenumber.PhoneNumber> aliases = member.getPhoneAliases();
                            if (aliases != null && !aliases.isEmpty()) {
                                for (final Phonenumber.PhoneNumber addr : aliases) {
                                    newContact = getContactForPhone(addr, null);
                                    if (newContact != null && !NULL_CONTACT.equals(newContact)) {
                                        break;
                                    }
                                }
                            }

                            if (newContact == null || NULL_CONTACT.equals(newContact)) {
                                newContact = getContactForPhone(member.getTptn(), null);

                                if (newContact == null || NULL_CONTACT.equals(newContact)) {

                                    List<EmailAddress> emailAliases = member.getEmailAliases();
                                    if (emailAliases != null && !emailAliases.isEmpty()) {
                                        for (final EmailAddress addr : emailAliases) {
                                            newContact = getContactForEmail(addr, null);
                                            if (newContact != null && !NULL_CONTACT.equals(newContact)) {
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // The found contact is cached by phone or email, so the avatar is set
                        // on a copy and the cached entry stays as it is.
                        if (newContact != null && !NULL_CONTACT.equals(newContact)) {
                            newContact = copyOf(newContact);
                            newContact.avatarUrl = member.getAvatarURL();
                        }

                        final Contact fNewContact = newContact;
                        // The callback may receive null, a copy with the member's avatar, or
                        // NULL_CONTACT when the last lookup tried was a cached miss.
                        getUiHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                callback.callback(fNewContact);
                            }
                        });
                    } else {

                        LorlavelMember me = null;
                        // look up the cached member by member id first, then by username
                        me = TextUtils.isEmpty(member.getMemberId()) || member.getMemberId().equals(app.getUserPrefs().getMemberId())
                             || member.isSelf(app.getUserPrefs()) ? me
                                                              : app.getTextPlusAPI().getCachedLorlavelMember(
                                                                   member.getMemberId());

                        me = me == null ? app.getTextPlusAPI().getCachedLorlavelMember(member.getUsername(), null,
                                                                                 null)
                                         : me;
                        // The member passed in is the last fallback, so me is never null past this
                        // line.
                        me = me == null ? member : me;

                        final Contact fNewContact = new Contact(me.getMemberId(), me.getContactId(),
                                                                TextUtils.isEmpty(me.getDisplayName()) ? me.getNickname()
                                                                                                       : me.getDisplayName(),
                                                                me.getAvatarURL());

                        // A Contact built just above is always NOT_SET, so this check always runs.
                        // The flag is read from the passed member's avatar URL.
                        if (fNewContact.getAvatarState() == AvatarFlagState.NOT_SET) {
                            if (app.getTextPlusAPI().isPictureUrlFlagged(member.getAvatarURL())) {
                                fNewContact.setAvatarState(AvatarFlagState.FLAGGED);
                            } else {
                                fNewContact.setAvatarState(AvatarFlagState.NOT_FLAGGED);
                            }
                        }
                        // The UI callback is posted before the cache write below, so for a short
                        // time a second call for the same member can still miss and start another
                        // lookup.
                        getUiHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                callback.callback(fNewContact);
                            }
                        });

                        // The store key follows the same priority as the read at the top of this
                        // method, so the next call for this member finds this entry.
                        if (!TextUtils.isEmpty(fNewContact.avatarUrl)) {
                            mContactLruCache.put(fNewContact.avatarUrl, fNewContact);
                        } else if (isMemberIdUser) {
                            mContactLruCache.put(me.getMemberId(), fNewContact);
                        } else if (isUsernameUser) {
                            mContactLruCache.put(Objects.toString(me.getUsername()), fNewContact);
                        }
                    }
                }
            });
            // Whenever work is scheduled, the caller gets null, and the result comes only through
            // the callback.
            contact = null;
        }

        return contact;
    }

    // Copies all four fields and the avatar state, so edits to the copy never reach a cached
    // entry.
    private static Contact copyOf(Contact c) {
        Contact copy = new Contact(c.memberId, c.id, c.name, c.avatarUrl);
        copy.setAvatarState(c.getAvatarState());
        return copy;
    }

    // Get a contact name by phone
    public String getContactNameForPhone(final Phonenumber.PhoneNumber address, final TextPlusAPI.DataCallback<String> callback) {
        if (address == null) {
            return null;
        }

        // The wrapper forwards only non-null results, so the string callback fires only when the
        // database found a contact.
        Contact contact = null;
        if (callback == null) {
            contact = getContactForPhone(address, null);
        } else {
            contact = getContactForPhone(address, new TextPlusAPI.DataCallback<Contact>() {
                @Override
                public void callback(Contact data) {
                    if (callback != null && data != null) {
                        callback.callback(data.name);
                    }
                }
            });
        }
        // null means no answer yet, or a first synchronous miss. The sentinel becomes the number
        // formatted for the address-book country, and a match gives its name.
        return contact == null ? null : (NULL_CONTACT.equals(contact) ? PhoneUtils.formatPhoneNumber(phoneNumberUtil, address, app.getUserPrefs().getAddressBookCountryCode()) : contact.name);
    }
    public String getContactNameForEmail(final EmailAddress address, final TextPlusAPI.DataCallback<String> callback) {
        if (address == null) {
            return null;
        }

        Contact contact = null;
        if (callback == null) {
            contact = getContactForEmail(address, null);
        } else {
            contact = getContactForEmail(address, new TextPlusAPI.DataCallback<Contact>() {
                @Override
                public void callback(Contact data) {
                    if (callback != null && data != null) {
                        callback.callback(data.name);
                    }
                }
            });
        }
        // For a cached miss the email address string is returned in place of a name.
        return contact == null ? null : (NULL_CONTACT.equals(contact) ? Objects.toString(address) : contact.name);
    }


    // Takes a list of handles from the server and puts the contact name in place of
    // the phone number if possible
    public String formatListOfHandles(final String list, final TextPlusAPI.DataCallback<String> callback) {
        // Shows contact names in place of numbers.
        return formatListOfHandles(list, true, callback);
    }
    // Rewrites a comma-separated handle list, or a single handle, into display form. Numbers are
    // parsed with the server address-book country. With a callback, uncached numbers are looked up
    // in the background, and the callback later receives the whole list rewritten once a name is
    // found.
    public String formatListOfHandles(final String sList, final boolean showNames, final TextPlusAPI.DataCallback<String> callback) {
        if (sList == null) {
            return null;
        }

        String sRet = sList;

        // check for multiple handles
        if (Validator.validListOfHandles(sRet)) {
            StringBuilder sNewString = new StringBuilder();
            // Example: "A,B", where A is a number with a cached name "Ann" and B is not a valid
            // number, builds ", Ann, B", and the leading separator is stripped below to give "Ann,
            // B".
            String[] m_array = sRet.split(",");
            for (String handle : m_array) {
                Phonenumber.PhoneNumber p = PhoneUtils.parsePhoneNumber(phoneNumberUtil, handle, app.getUserPrefs().getServerAddressBookCountryCode());
                if (p != null && phoneNumberUtil.isValidNumber(p)) {
                    String contactName = null;
                    if (callback == null) {
                        contactName = getContactNameForPhone(p, null);
                    } else {
                        contactName = getContactNameForPhone(p, new TextPlusAPI.DataCallback<String>() {
                            @Override
                            public void callback(String data) {
                                if (data != null) {

                                    getHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // By now the name for this number is cached, so a
                                            // synchronous rerun of the whole list can fill in
                                            // every name and number before it goes to the UI.
                                            final String formattedHandles = formatListOfHandles(sList, showNames, null);
                                            getUiHandler().post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    callback.callback(formattedHandles);
                                                }
                                            });
                                        }
                                    });
                                }
                            }
                        });
                    }
                    if (contactName != null) {
                        if (showNames) {
                            sNewString.append(", ").append(contactName);
                        } else {
                            sNewString.append(", ").append(PhoneUtils.formatPhoneNumber(phoneNumberUtil, p, app.getUserPrefs().getServerAddressBookCountryCode()));
                        }
                    } else if (contactName == null && callback != null) {
                        // A pending lookup ends the loop early and returns the raw list with ", "
                        // separators. Later handles are handled by the synchronous rerun once a
                        // name arrives.
                        return sList.replaceAll(",", ", ");
                    } else {
                        sNewString.append(", ").append(PhoneUtils.formatPhoneNumber(phoneNumberUtil, p, app.getUserPrefs().getServerAddressBookCountryCode()));
                    }
                } else {
                    // Handles that are not valid numbers, such as usernames, are kept as typed
                    // apart from trimming.
                    sNewString.append(", ").append(handle.trim());
                }
            }
            sRet = sNewString.toString();
            if (sRet.startsWith(", ")) {
                sRet = sRet.substring(2);
            } else if (sRet.startsWith(",")) {
                sRet = sRet.substring(1);
            }
        } else {
            Phonenumber.PhoneNumber p = PhoneUtils.parsePhoneNumber(phoneNumberUtil, sRet, app.getUserPrefs().getServerAddressBookCountryCode());
            if (p != null && phoneNumberUtil.isValidNumber(p)) {
                String contactName = null;
                if (callback == null) {
                    contactName = getContactNameForPhone(p, null);
                } else {
                    contactName = getContactNameForPhone(p, new TextPlusAPI.DataCallback<String>() {
                        @Override
                        public void callback(String data) {
                            // In the single-handle case the callback fires only when a name is
                            // found and names are wanted.
                            if (data != null && showNames) {
                                callback.callback(data);
                            }
                        }
                    });
                }
                // A pending or missing name falls back to the formatted number. Input that is not
                // a valid number is returned unchanged.
                sRet = contactName != null ? (showNames ? contactName : PhoneUtils.formatPhoneNumber(phoneNumberUtil, p, app.getUserPrefs().getServerAddressBookCountryCode())) : PhoneUtils.formatPhoneNumber(phoneNumberUtil, p, app.getUserPrefs().getServerAddressBookCountryCode());
            }
        }

        return sRet;
    }

    // same as above but formats it for sending via SMS only
    public String smsFormatListOfHandles(final String sList) {
        if (sList == null) {
            return null;
        }

        String sRet = sList;
        if (Validator.validListOfHandles(sRet)) {
            String sNewString = "";
            String[] m_array = sRet.split(",");
            for (String handle : m_array) {
                Phonenumber.PhoneNumber p = PhoneUtils.parsePhoneNumber(phoneNumberUtil, handle, app.getUserPrefs().getAddressBookCountryCode());
                if (p != null) {
                    String contactName = getContactNameForPhone(p, null);
                    if (contactName != null) {
                        String[] tokenizedStr = contactName.split(" ");
                        // Shortens a multi-word name to the first word plus the initial of the
                        // second. Example: "Ann Marie Lee" becomes "Ann M", while "Bo J" stays
                        // whole because its second word is one character long.
                        if (tokenizedStr.length > 1 && tokenizedStr[1].length() > 1) {
                            sNewString = sNewString + ", " + tokenizedStr[0] + " " + tokenizedStr[1].substring(0, 1);
                        } else {
                            sNewString = sNewString + ", " + contactName;
                        }
                    } else {
                        sNewString = sNewString + ", " + PhoneUtils.formatPhoneNumber(phoneNumberUtil, p, app.getUserPrefs().getAddressBookCountryCode());
                    }
                } else {
                    sNewString = sNewString + ", " + handle.trim();
                }
            }
            sRet = sNewString;
            // Strips the leading separator left by the loop, the same as in formatListOfHandles.
            if (sRet.startsWith(", ")) {
                sRet = sRet.substring(2);
            } else if (sRet.startsWith(",")) {
                sRet = sRet.substring(1);
            }
        } else {
            Phonenumber.PhoneNumber p = PhoneUtils.parsePhoneNumber(phoneNumberUtil, sRet, app.getUserPrefs().getAddressBookCountryCode());
            if (p != null) {
                String contactName = getContactNameForPhone(p, null);
                sRet = contactName != null ? contactName : PhoneUtils.formatPhoneNumber(phoneNumberUtil, p, app.getUserPrefs().getAddressBookCountryCode());
            }
        }
        return sRet;
    }

    /* (non-Javadoc)
     * @see com.lorlavel.tplib.model.BaseContacts#runQuery(java.lang.CharSequence)
     */
    @Override
    public Cursor runQuery(final CharSequence c) {
        // Empty or null input returns null and runs no queries.
        if (!TextUtils.isEmpty(c)) {
            List<Cursor> cursors = new ArrayList<Cursor>();
            String lookup = c.toString();

            // Check phone
            final char ch = lookup.charAt(0);
            // A leading letter means a name or email search. Anything else is treated as a phone
            // number, either complete or partial.
            if (Character.isLetter(ch)) {

                // search private address book
                Cursor cursor1 = runQueryByPartialName(lookup);
                if (cursor1 != null) {
                    cursors.add(cursor1);
                }

                // get email address matches in private address book
                Cursor cursor2 = runQueryByPartialEmail(lookup);
                if (cursor2 != null) {
                    cursors.add(cursor2);
                }

                // search textplus contacts
                String[] textPlusProjection = new String[] {
                        "_id",
                        "nickname",
                        "username",
                        "'textPlus' AS TYPE",
                        "avatarUrl"
                };

                // Matches provider rows that have a lookup key and a username of at least three
                // characters that neither starts with a digit nor has the guest prefix. ?1 is
                // bound to the typed text and can match at the start of the username, the start of
                // the nickname, or any later nickname word. Example: "jo" matches the nickname
                // "Mary Jones" through the '% jo%' pattern.
                String selection = "lookup IS NOT NULL AND lookup IS NOT '' "
                        + "AND length(username) >= 3 "
                        + "AND username NOT GLOB '[0-9]*' "
                        + "AND username NOT LIKE 'guest_uid_%' "
                        + "AND ((username like ?1 || '%') OR ("
                        + "nickname like ?1 || '%')"
                        + " OR (nickname like '% ' || ?1 || '%'))";

                Cursor c1 = app.getContentResolver().query(TextPlusContacts.Contacts.CONTENT_URI, textPlusProjection, selection, new String[] {lookup}, null);
                if (c1 != null) {
                    cursors.add(c1);
                }

            } else {
                // search native contacts
                Phonenumber.PhoneNumber p = PhoneUtils.parsePhoneNumber(phoneNumberUtil, lookup, app.getUserPrefs().getAddressBookCountryCode());
                if (p != null && phoneNumberUtil.isValidNumber(p)) {
                    // A full valid number always yields exactly one row, even with no contact, so
                    // the typed number can still be chosen.
                    Contact contact = getContactForPhone(p, null);
                    String contactName = "";
                    if (contact != null) {
                        contactName = contact.name;
                    }
                    // The columns follow the same order as the phone projections in
                    // runQueryByPartialName and runQueryByPartialPhoneNumber, so merged rows line
                    // up by position.
                    MatrixCursor cursor = new MatrixCursor(new String[] {
                        "_id", "name", "phone", "type", "label", "lookup"
                    });
                    cursor.addRow(new Object[] {
                            "0", contactName, lookup, Integer.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE), "", ""
                    });
                    cursors.add(cursor);
                } else {
                    // search private address book
                    Cursor cursor = runQueryByPartialPhoneNumber(lookup);
                    if (cursor != null) {
                        cursors.add(cursor);
                    }
                }
            }

            // No source gives null, one source is returned as it is, and more are merged in the
            // order added: names, emails, then provider matches.
            Cursor cursor = cursors.size() == 0 ? null : (cursors.size() == 1 ? cursors.get(0) : new MergeCursor(cursors.toArray(new Cursor[cursors.size()])));
            return cursor;
        } else {
            return null;
        }
    }


    /*-pppppppppppppppppppppppppp-
     *   Protected & package only
    -pppppppppppppppppppppppppppp-*/

    Contact getContactForPhoneFromDB(Phonenumber.PhoneNumber address) {

        if (address == null) {
            return null;
        }

        // PhoneLookup takes the number as a path segment, so it is URI-encoded first.
        Uri contactUri = ContactsContract.PhoneLookup.CONTENT_FILTER_URI;
        String[] projection = { ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME };
        Cursor c = null;
        try {
            String selection = null;
            String[] selectionArgs = null;
            // When BaseApp's device check is true the selection is left null, so contacts outside
            // visible groups are included as well.
            if (!BaseApp.isKindleFire()) {
                // the visible-group filter is skipped on Kindle Fire
                selection = "in_visible_group=?";
                selectionArgs = new String[] { "1" };
            }

            c = app.getContentResolver().query(Uri.withAppendedPath(contactUri, Uri.encode(PhoneUtils.getPhoneNumberString(phoneNumberUtil, address, app.getUserPrefs().getAddressBookCountryCode()))), projection,
                    selection, selectionArgs, null);

            // Only the first row is read. The Contact has no member id or avatar, just the device
            // contact id and display name.
            if (c != null && c.moveToFirst()) {
                // return match!
                final int idIndex = c.getColumnIndex(projection[0]);
                final int nameIndex = c.getColumnIndex(projection[1]);
                Contact contact = new Contact(null, c.getLong(idIndex), c.getString(nameIndex), null);
                return contact;
            }
        } catch (SQLiteException e) {
        } finally {
            if (c != null) {
                try {
                    c.close();
                } catch (SQLiteException e) {
                }
            }
        }
        return null;
    }
    // Reads column 0 as the contact id and column 1 as the lookup key, then resolves the display
    // name through getContactNameFromLookupKey. A SQLiteException here is not caught and goes to
    // the caller.
    Contact getContactForEmailFromDB(EmailAddress address) {
        if (address == null) {
            return null;
        }

        Uri contactUri = ContactsContract.CommonDataKinds.Email.CONTENT_LOOKUP_URI;
        String[] projection = { ContactsContract.CommonDataKinds.Email.CONTACT_ID, ContactsContract.CommonDataKinds.Email.LOOKUP_KEY, ContactsContract.CommonDataKinds.Email.DATA2, ContactsContract.CommonDataKinds.Email.DATA3 };
        Cursor c = app.getContentResolver().query(Uri.withAppendedPath(contactUri, Uri.encode(Objects.toString(address))), projection,
                BaseApp.isKindleFire() ? null : "in_visible_group=?", BaseApp.isKindleFire() ? null : new String[] { "1" }, null);
        try {
            if (c != null && c.moveToFirst()) {
                // return match!
                Contact contact = new Contact(null, c.getLong(0), getContactNameFromLookupKey(app, c.getString(1)), null);
                return contact;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return null;
    }

    // Finds contacts whose name matches the filter and that have a phone number, then runs one
    // Phone query per contact, so N matching contacts produce up to N cursors. The caller owns
    // every returned cursor, while the id cursor is closed here.
    Cursor runQueryByPartialName(String sFilter) {

        Uri contactUri = ContactsContract.Contacts.CONTENT_FILTER_URI;
        String[] projection = new String[] {
                ContactsContract.Contacts._ID,
        };
        StringBuilder selection = new StringBuilder();
        selection.append("has_phone_number>?");
        if (!BaseApp.isKindleFire()) {
            // the visible-group filter is skipped on Kindle Fire
            selection.append(" AND in_visible_group=?");
        }

        Cursor cursor = null;
        List<Cursor> cursors = null;

        // The selection arguments track the placeholders: only "0" for has_phone_number when the
        // visible-group clause is left out, and "0" and "1" when it is included.
        Cursor c = app.getContentResolver().query(Uri.withAppendedPath(contactUri, Uri.encode(sFilter)), projection, selection.toString(), BaseApp.isKindleFire() ? new String[] { "0" } : new String[] { "0", "1" }, null);
        try {
            if (c != null && c.moveToFirst()) {
                // return match!
                final int idIndex = c.getColumnIndex(projection[0]);

                cursors = new ArrayList<Cursor>();
                do {
                    String id = c.getString(idIndex);
                    projection = new String[] {
                            ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.LABEL, ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY
                    };

                    cursor = app.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection,
                            "contact_id = " + id, null, null);
                    if (cursor != null) {
                        cursors.add(cursor);
                    }

                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        // Returns null, a single phone cursor, or a MergeCursor over all of them, following the
        // same rule as runQuery.
        return (cursors == null || cursors.size() == 0) ? null :
                (cursors.size() == 1 ? cursors.get(0) : new MergeCursor(cursors.toArray(new Cursor[cursors.size()])));
    }

    Cursor runQueryByPartialPhoneNumber(String s) {
        if (s != null) {
            // stripSeparators removes formatting characters before the filter query. Example: "12
            // 34-5" becomes "12345".
            return app.getContentResolver().query(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI, PhoneNumberUtils.stripSeparators(s)), new String[] {
                    ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.LABEL, ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY
            }, BaseApp.isKindleFire() ? null : "in_visible_group=?", BaseApp.isKindleFire() ? null : new String[] { "1" }, null);
        } else {
            return null;
        }
    }

    Cursor runQueryByPartialEmail(String s) {
        if (s != null) {
            // The column order lines up with the phone projections (id, DATA4, address, type,
            // label, lookup key), so runQuery can merge email rows with phone rows.
            return app.getContentResolver().query(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_FILTER_URI, s), new String[] {
                    ContactsContract.CommonDataKinds.Email._ID, ContactsContract.CommonDataKinds.Email.DATA4, ContactsContract.CommonDataKinds.Email.DATA1, ContactsContract.CommonDataKinds.Email.DATA2, ContactsContract.CommonDataKinds.Email.DATA3, ContactsContract.CommonDataKinds.Email.LOOKUP_KEY
            }, BaseApp.isKindleFire() ? null : "in_visible_group=?", BaseApp.isKindleFire() ? null : new String[] { "1" }, null);
        } else {
            return null;
        }
    }


}
