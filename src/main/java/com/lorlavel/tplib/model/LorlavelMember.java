/*
 * Models one member of the messaging service and converts it between four forms: a server property
 * map, a database row read through a Cursor or written as ContentValues, an Android Parcel, and a
 * ChatMember that can be merged in. Each constructor sets a Completeness level that tells how much
 * of the profile is filled: EMPTY for id-only members, BASIC from chat data and FULL from a server
 * map. Phone numbers are kept parsed and turned to strings with the server address book country
 * code taken from the app's user prefs, so every conversion reads those prefs. Display helpers
 * pick a human-readable name from the stored display name, the nickname, a contact lookup, the
 * username or the phone number, in a fixed order of preference.
 */
package com.lorlavel.tplib.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.R;
import com.lorlavel.tplib.data.EmailAddress;
import com.lorlavel.tplib.data.Username;
import com.lorlavel.tplib.model.internal.net.RemoteResult;
import com.lorlavel.tplib.util.Objects;
import com.lorlavel.tplib.util.PhoneUtils;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class LorlavelMember implements Parcelable {
    /**
     * EMPTY is set by the id-only constructors, BASIC by the ChatMember constructor and by merge,
     * and FULL by the map constructor when the map is not null.
     */
    public enum Completeness {
        EMPTY, BASIC, FULL
    }

    /**
     * Compared against the upper-cased username in isTextPlusSupportAccount, so the match ignores
     * case.
     */
    private static final String TEXTPLUS_ACCOUNT = "TEXTPLUS";

    private String memberId;
    private Username username;
    private String nickname;
    private Phonenumber.PhoneNumber phone;
    private Phonenumber.PhoneNumber tptn;
    private String avatarURL;
    private EmailAddress email;
    private int age;
    private String gender;
    private String zip;
    private String country;
    private String city;
    private String aboutMe;
    private boolean hasText;
    private boolean hasVoice;
    private boolean blocked;
    private String lookupKey;
    /**
     * -1 is kept when no address book id or contact row was supplied; the map constructor only
     * replaces it with values of zero or more.
     */
    private long contactId = -1;
    private String displayName;
    private boolean isNew;
    private Completeness completeness = Completeness.EMPTY;
    /**
     * These alias lists stay null until the first non-null alias is added; isSelf checks them
     * against the validated phones and emails in the user prefs.
     */
    private List<Phonenumber.PhoneNumber> phoneAliases;
    private List<EmailAddress> emailAliases;
    /**
     * Unlike the alias lists, this list is written to and read from the parcel.
     */
    private List<Phonenumber.PhoneNumber> nativePhoneNumbers;

    /**
     * A null map leaves completeness EMPTY and every field at its Java default, so hasText and
     * hasVoice are false here, unlike in the id-only constructors. With a map, "id" is read first
     * and "memberId" is used only when "id" is empty, and "tptnPhoneNumber" is tried before
     * "tptn".
     */
    public LorlavelMember(BaseApp app, PhoneNumberUtil phoneNumberUtil, Map<String, Object> properties) {
        if (properties != null) {
            completeness = Completeness.FULL;
            memberId = RemoteResult.valueForKey(properties, "id");
            if (TextUtils.isEmpty(memberId)) {
                memberId = RemoteResult.valueForKey(properties, "memberId");
            }
            long contactId = RemoteResult.longValueForKey(properties, "addressBookId");
            if (contactId >= 0) {
                this.contactId = contactId;
            }
            username = Username.parseFromServer(RemoteResult.valueForKey(properties, "username"));
            nickname = RemoteResult.valueForKey(properties, "nickname");
            // Numbers without a country prefix are parsed against the server address book country
            // code from the user prefs; the same code is used when they are written back out.
            phone = PhoneUtils.parsePhoneNumber(phoneNumberUtil, RemoteResult.valueForKey(properties, "phone"), app.getUserPrefs().getServerAddressBookCountryCode());
            tptn = PhoneUtils.parsePhoneNumber(phoneNumberUtil, RemoteResult.valueForKey(properties, "tptnPhoneNumber"), app.getUserPrefs().getServerAddressBookCountryCode());
            if (tptn == null) {
                tptn = PhoneUtils.parsePhoneNumber(phoneNumberUtil, RemoteResult.valueForKey(properties, "tptn"), app.getUserPrefs().getServerAddressBookCountryCode());
            }
            avatarURL = RemoteResult.valueForKey(properties, "avatarUrl");
            email = EmailAddress.parse(RemoteResult.valueForKey(properties, "email"));
            age = RemoteResult.intValueForKey(properties, "age");
            gender = RemoteResult.valueForKey(properties, "gender");
            zip = RemoteResult.valueForKey(properties, "zip");
            country = RemoteResult.valueForKey(properties, "country");
            city = RemoteResult.valueForKey(properties, "city");
            aboutMe = RemoteResult.valueForKey(properties, "aboutMe");
            // The capability flags and the blocked state come from the keys "TP", "VP" and
            // "isBlocked".
            hasText = RemoteResult.boolValueForKey(properties, "TP");
            hasVoice = RemoteResult.boolValueForKey(properties, "VP");
            blocked = RemoteResult.boolValueForKey(properties, "isBlocked");
        }
    }

    /**
     * Only the identity and avatar fields are known from a chat member, so the profile is marked
     * BASIC, and the member is assumed to have both capabilities and not to be blocked.
     */
    public LorlavelMember(ChatMember member) {
        this.completeness = Completeness.BASIC;
        memberId = member.getMemberId();
        username = member.getUsername();
        phone = member.getPhone();
        nickname = member.getNickname();
        avatarURL = member.getAvatarURL();
        hasText = true;
        hasVoice = true;
        blocked = false;
    }

    /**
     * Used by merge. Scalar and object fields are shared by reference, but each alias list and the
     * native number list gets its own ArrayList, so adding to the copy's lists never changes the
     * source.
     */
    private LorlavelMember(LorlavelMember o) {
        super();
        this.memberId = o.memberId;
        this.username = o.username;
        this.nickname = o.nickname;
        this.phone = o.phone;
        this.tptn = o.tptn;
        this.avatarURL = o.avatarURL;
        this.email = o.email;
        this.age = o.age;
        this.gender = o.gender;
        this.zip = o.zip;
        this.country = o.country;
        this.city = o.city;
        this.aboutMe = o.aboutMe;
        this.hasText = o.hasText;
        this.hasVoice = o.hasVoice;
        this.blocked = o.blocked;
        this.lookupKey = o.lookupKey;
        this.contactId = o.contactId;
        this.displayName = o.displayName;
        this.isNew = o.isNew;
        this.completeness = o.completeness;
        this.phoneAliases = o.phoneAliases == null ? null : new ArrayList<>(o.phoneAliases);
        this.emailAliases = o.emailAliases == null ? null : new ArrayList<>(o.emailAliases);
        this.nativePhoneNumbers = o.nativePhoneNumbers == null ? null : new ArrayList<>(o.nativePhoneNumbers);
    }

    /**
     * Creates an EMPTY member that has only an id, with both capabilities on and not blocked.
     */
    public LorlavelMember(String memberId) {
        this.completeness = Completeness.EMPTY;
        this.memberId = memberId;
        this.hasText = true;
        this.hasVoice = true;
        this.blocked = false;
    }

    public LorlavelMember(String memberId, boolean blocked) {
        this.completeness = Completeness.EMPTY;
        this.memberId = memberId;
        this.hasText = true;
        this.hasVoice = true;
        this.blocked = blocked;
    }

    /**
     * Runs the map constructor first and then records the contact lookup key, which is kept even
     * when the map is null.
     */
    public LorlavelMember(BaseApp app, PhoneNumberUtil phoneNumberUtil, Map<String, Object> properties, String lookupKey) {
        this(app, phoneNumberUtil, properties);
        this.lookupKey = lookupKey;
    }

    /**
     * Sets both capability flags to true so that cursor rows lacking those columns still read as
     * capable; completeness stays EMPTY and contactId stays -1.
     */
    public LorlavelMember() {
        super();
        this.hasText = true;
        this.hasVoice = true;
    }

    /**
     * Returns a new member and leaves this one unchanged. Id, username, phone and nickname are
     * copied from the chat member even when they are null, but the avatar is taken only when it is
     * non-empty, so an existing picture survives. Completeness is raised from EMPTY to BASIC, and
     * a BASIC or FULL level is kept.
     */
    public LorlavelMember merge(ChatMember other) {
        LorlavelMember merged = new LorlavelMember(this);
        merged.memberId = other.getMemberId();
        merged.username = other.getUsername();
        merged.phone = other.getPhone();
        merged.nickname = other.getNickname();
        if (!Objects.isNullOrEmpty(other.getAvatarURL())) {
            merged.avatarURL = other.getAvatarURL();
        }
        if (merged.completeness == Completeness.EMPTY) {
            merged.completeness = Completeness.BASIC;
        }
        return merged;
    }

    /**
     * Every column is optional: a column that is missing gives an index below zero, and the
     * matching field keeps its default from the no-arg constructor. This lets one reader handle
     * member tables and contact queries alike. A null cursor returns null, and the cursor must
     * already be positioned on a row.
     */
    public static LorlavelMember fromCursor(BaseApp app, PhoneNumberUtil phoneNumberUtil, Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        int colMemberId = cursor.getColumnIndex("memberId");
        int colUsername = cursor.getColumnIndex("username");
        int colNickname = cursor.getColumnIndex("nickname");
        int colPhone = cursor.getColumnIndex("phone");
        int colAvatarURL = cursor.getColumnIndex("avatarUrl");
        int colTptn = cursor.getColumnIndex("tptn");
        int colEmail = cursor.getColumnIndex("email");
        int colAge = cursor.getColumnIndex("age");
        int colGender = cursor.getColumnIndex("gender");
        int colZip = cursor.getColumnIndex("zip");
        int colCountry = cursor.getColumnIndex("country");
        int colCity = cursor.getColumnIndex("city");
        int colAboutMe = cursor.getColumnIndex("aboutMe");
        int colHasText = cursor.getColumnIndex("hasText");
        int colHasVoice = cursor.getColumnIndex("hasVoice");
        int colBlocked = cursor.getColumnIndex("blocked");
        int colCompleteness = cursor.getColumnIndex("completeness");
        int colContactId = cursor.getColumnIndex("contactId");
        if (colContactId < 0) {
            // fall back to the row id when there is no contact id column
            colContactId = cursor.getColumnIndex("_id");
        }
        // "lookup" and "display_name" are the names used by contact queries, which lets rows
        // joined with contact data fill the contact fields.
        int colLookupKey = cursor.getColumnIndex("lookup");
        int colDisplayName = cursor.getColumnIndex("display_name");
        int colIsNew = cursor.getColumnIndex("new");

        LorlavelMember instance = new LorlavelMember();

        if (colMemberId >= 0) {
            instance.memberId = cursor.getString(colMemberId);
        }
        if (colUsername >= 0) {
            instance.username = Username.parseFromServer(cursor.getString(colUsername));
        }
        if (colNickname >= 0) {
            instance.nickname = cursor.getString(colNickname);
        }
        if (colPhone >= 0) {
            instance.phone = PhoneUtils.parsePhoneNumber(phoneNumberUtil, cursor.getString(colPhone), app.getUserPrefs().getServerAddressBookCountryCode());
        }
        if (colAvatarURL >= 0) {
            instance.avatarURL = cursor.getString(colAvatarURL);
        }
        if (colTptn >= 0) {
            instance.tptn = PhoneUtils.parsePhoneNumber(phoneNumberUtil, cursor.getString(colTptn), app.getUserPrefs().getServerAddressBookCountryCode());
        }
        if (colEmail >= 0) {
            instance.email = EmailAddress.parse(cursor.getString(colEmail));
        }
        if (colAge >= 0) {
            instance.age = cursor.getInt(colAge);
        }
        if (colGender >= 0) {
            instance.gender = cursor.getString(colGender);
        }
        if (colZip >= 0) {
            instance.zip = cursor.getString(colZip);
        }
        if (colCountry >= 0) {
            instance.country = cursor.getString(colCountry);
        }
        if (colCity >= 0) {
            instance.city = cursor.getString(colCity);
        }
        if (colAboutMe >= 0) {
            instance.aboutMe = cursor.getString(colAboutMe);
        }
        if (colHasText >= 0) {
            // Only the value 1 counts as true, so 0, 2 or a null column, which getInt reads as 0,
            // all give false.
            instance.hasText = (cursor.getInt(colHasText) == 1 ? true : false);
        }
        if (colHasVoice >= 0) {
            instance.hasVoice = (cursor.getInt(colHasVoice) == 1 ? true : false);
        }
        if (colBlocked >= 0) {
            instance.blocked = (cursor.getInt(colBlocked) == 1 ? true : false);
        }
        if (colCompleteness >= 0) {
            String completeness = cursor.getString(colCompleteness);
            // An empty or null value gives EMPTY. Any other value must be the exact name of a
            // constant, or Enum.valueOf throws IllegalArgumentException, for example on "full" or
            // "PARTIAL".
            instance.completeness = TextUtils.isEmpty(completeness) ? Completeness.EMPTY : Completeness.valueOf(completeness);
        }
        if (colContactId >= 0) {
            instance.contactId = cursor.getLong(colContactId);
        }
        if (colLookupKey >= 0) {
            instance.lookupKey = cursor.getString(colLookupKey);
        }
        if (colDisplayName >= 0) {
            instance.displayName = cursor.getString(colDisplayName);
        }
        if (colIsNew >= 0) {
            instance.isNew = (cursor.getInt(colIsNew) == 1 ? true : false);
        }

        return instance;
    }

    /**
     * Uses the same column names that fromCursor reads, so a saved row loads back into an equal
     * member. Null fields are left out instead of being written as null, so an update through
     * these values leaves those columns as they were. age, the three flags, contactId (including
     * -1) and the new flag are always written.
     */
    public ContentValues getContentValues(BaseApp app) {
        ContentValues ret = new ContentValues();

        if (memberId != null) {
            ret.put("memberId", memberId);
        }

        if (username != null) {
            ret.put("username", Objects.toString(username));
        }

        if (nickname != null) {
            ret.put("nickname", nickname);
        }

        if (avatarURL != null) {
            ret.put("avatarUrl", avatarURL);
        }

        if (phone != null) {
            // The phone is stored as a string formatted with the server address book country code,
            // the same code fromCursor passes when it parses the value back.
            ret.put("phone", PhoneUtils.getPhoneNumberString(phone, app.getUserPrefs().getServerAddressBookCountryCode()));
        }

        if (tptn != null) {
            ret.put("tptn", PhoneUtils.getPhoneNumberString(tptn, app.getUserPrefs().getServerAddressBookCountryCode()));
        }

        if (email != null) {
            ret.put("email", Objects.toString(email));
        }

        ret.put("age", age);

        if (gender != null) {
            ret.put("gender", gender);
        }

        if (zip != null) {
            ret.put("zip", zip);
        }

        if (country != null) {
            ret.put("country", country);
        }

        if (zip != null) {
            ret.put("zip", zip);
        }

        if (aboutMe != null) {
            ret.put("aboutMe", aboutMe);
        }

        if (city != null) {
            ret.put("city", city);
        }

        if (aboutMe != null) {
            ret.put("aboutMe", aboutMe);
        }

        // Booleans are stored as 1 or 0 to match the "== 1" test in fromCursor.
        ret.put("hasText", hasText ? 1 : 0);
        ret.put("hasVoice", hasVoice ? 1 : 0);
        ret.put("blocked", blocked ? 1 : 0);
        if (completeness != null) {
            ret.put("completeness", completeness.toString());
        }
        ret.put("contactId", contactId);
        if (lookupKey != null) {
            ret.put("lookup", lookupKey);
        }
        if (displayName != null) {
            ret.put("display_name", displayName);
        }
        ret.put("new", isNew ? 1 : 0);

        return ret;
    }

    /**
     * The starting name is the nickname. A non-empty stored display name replaces it, or else a
     * contact name found by phone is used when the nickname is empty. A name found this way gets
     * the username appended when the username is neither guest nor generated: nickname "Sam" with
     * username "sam99" gives "Sam (sam99)". With no name it falls back to that username alone,
     * then the formatted phone, then the new_member string.
     */
    public String getDisplayHandle(BaseApp app) {
        String displayName = nickname;
        if (!TextUtils.isEmpty(this.displayName)) {
            displayName = this.displayName;
        } else if (phone != null && Objects.isNullOrEmpty(nickname)) {
            displayName = app.getContacts().getContactNameForPhone(phone, null);
        }

        if (!Objects.isNullOrEmpty(displayName)) {
            if (username != null && username.isGuest() == false && username.isGenerated() == false) {
                // just add the username as well so that all senders are identified.
                displayName += " (";
                displayName += username.getUsername();
                displayName += ")";
            }
        } else if (username != null && username.isGuest() == false && username.isGenerated() == false) {
            displayName = username.getUsername();
        } else if (phone != null) {
            displayName = PhoneUtils.formatPhoneNumber(phone, app.getUserPrefs().getServerAddressBookCountryCode());
        } else {
            displayName = app.getResources().getString(R.string.new_member);
        }

        return displayName;
    }

    public String getListDisplayHandle(BaseApp app) {
        return getListDisplayHandle(app, true);
    }

    /**
     * Unlike getDisplayHandle, this never appends the username. The contact lookup is used only
     * when lookup is true and there is neither a display name nor a nickname, and a name it finds
     * is returned at once.
     */
    public String getListDisplayHandle(BaseApp app, boolean lookup) {
        String displayName = null;
        if (!TextUtils.isEmpty(this.displayName)) {
            // prefer the stored display name
            displayName = this.displayName;
        } else if (!TextUtils.isEmpty(nickname)) {
            // backup to setting nickname if we have it.
            displayName = nickname;
        } else {
            // last thing we'll do is use contact lookup if want to
            if (lookup) {
                if (phone != null) {
                    displayName = app.getContacts().getContactNameForPhone(phone, null);
                    if (!TextUtils.isEmpty(displayName)) {
                        return displayName;
                    }
                }
            }

            // failing all of that, use the username unless it is a guest or auto-generated one,
            // and then we'll display their phone number
            if (username != null && username.isGuest() == false && username.isGenerated() == false) {
                displayName = username.getUsername();
            } else if (phone != null) {
                displayName = PhoneUtils.formatPhoneNumber(phone, app.getUserPrefs().getServerAddressBookCountryCode());
            } else {
                displayName = app.getString(R.string.new_member);
            }
        }

        return displayName;
    }

    /**
     * Checks member id, username, phone and tptn against the user prefs in that order and returns
     * true on the first match. Phone aliases are checked only when none of those four prefs values
     * matched. Each alias is converted to a string with the address book country code and looked
     * up in the validated phones. Email aliases are then checked against the validated emails.
     */
    public boolean isSelf(UserPrefs prefs) {
        if (prefs.getMemberId() != null && prefs.getMemberId().equals(memberId)) {
            return true;
        } else if (prefs.getUsername() != null && prefs.getUsername().equals(username)) {
            return true;
        } else if (prefs.getPhone() != null && prefs.getPhone().equals(phone)) {
            return true;
        } else if (prefs.getTptnPhoneNumber() != null && prefs.getTptnPhoneNumber().equals(tptn)) {
            return true;
        } else if (phoneAliases != null && prefs.getValidatedPhones() != null) {
            PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
            List<String> validatedPhones = prefs.getValidatedPhones();
            for (Phonenumber.PhoneNumber phone : phoneAliases) {
                if (validatedPhones.contains(PhoneUtils.getPhoneNumberString(phoneNumberUtil, phone, prefs.getAddressBookCountryCode()))) {
                    return true;
                }
            }
        }

        // Outside the else-if chain, so email aliases are tried after every earlier test has
        // failed, including the phone alias loop.
        if (emailAliases != null && prefs.getValidatedEmails() != null) {
            List<String> validatedEmails = prefs.getValidatedEmails();
            for (EmailAddress email : emailAliases) {
                if (validatedEmails.contains(Objects.toString(email))) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * False when there is no username; otherwise compares the upper-cased username, so "textplus"
     * and "TextPlus" both match the constant.
     */
    public boolean isTextPlusSupportAccount() {
        if (username == null) {
            return false;
        }

        return TEXTPLUS_ACCOUNT.equals(username.getUsername().toUpperCase());
    }

    public String getLocation() {
        return getLocation(getCity(), getZip(), getCountry());
    }

    /**
     * Country defaults to an empty string, and the four spellings of the United States below, in
     * any case, become "US". City is preferred over zip as the leading part. City "Springfield"
     * with country "usa" gives "Springfield, US"; no city, zip "12345" and no country gives
     * "12345"; a null city, zip and country give "".
     */
    public static String getLocation(String city, String zip, String country) {
        String location = Objects.firstNonNull(country, "");

        // convert any variants of USA with US
        if ("UNITED STATES".equalsIgnoreCase(location) ||
                "USA".equalsIgnoreCase(location) ||
                "U.S.".equalsIgnoreCase(location) ||
                "U.S.A.".equalsIgnoreCase(location)) {
            location = "US";
        }

        if (!Objects.isNullOrEmpty(city)) {
            if (location.length() > 0) {
                location = city + ", " + location;
            } else {
                location = city;
            }
        } else if (!Objects.isNullOrEmpty(zip)) {
            if (location.length() > 0) {
                location = zip + ", " + location;
            } else {
                location = zip;
            }
        }
        return location;
    }

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public Username getUsername() {
        return username;
    }

    public void setUsername(Username username) {
        this.username = username;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public Phonenumber.PhoneNumber getPhone() {
        return phone;
    }

    public void setPhone(Phonenumber.PhoneNumber phone) {
        this.phone = phone;
    }

    public Phonenumber.PhoneNumber getTptn() {
        return tptn;
    }

    public void setTptn(Phonenumber.PhoneNumber tptn) {
        this.tptn = tptn;
    }

    public String getAvatarURL() {
        return avatarURL;
    }

    public void setAvatarURL(String avatarURL) {
        this.avatarURL = avatarURL;
    }

    public EmailAddress getEmail() {
        return email;
    }

    public void setEmail(EmailAddress email) {
        this.email = email;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getAboutMe() {
        return aboutMe;
    }

    public void setAboutMe(String aboutMe) {
        this.aboutMe = aboutMe;
    }

    public boolean hasText() {
        return hasText;
    }

    public boolean hasVoice() {
        return hasVoice;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public Completeness getCompleteness() {
        return completeness;
    }

    public String getLookupKey() {
        return lookupKey;
    }

    public void setLookupKey(String lookupKey) {
        this.lookupKey = lookupKey;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setIsNew(boolean isNew) {
        this.isNew = isNew;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public long getContactId() {
        return contactId;
    }

    public void setContactId(long contactId) {
        this.contactId = contactId;
    }

    public List<Phonenumber.PhoneNumber> getPhoneAliases() {
        return phoneAliases;
    }

    /**
     * Null phones are ignored, so the list is never created just to hold a null.
     */
    public void addPhoneAlias(Phonenumber.PhoneNumber phone) {
        if (phone != null) {
            if (phoneAliases == null) {
                phoneAliases = new ArrayList<>();
            }
            phoneAliases.add(phone);
        }
    }

    public List<EmailAddress> getEmailAliases() {
        return emailAliases;
    }

    /**
     * Null emails are ignored, matching addPhoneAlias.
     */
    public void addEmailAlias(EmailAddress email) {
        if (email != null) {
            if (emailAliases == null) {
                emailAliases = new ArrayList<>();
            }
            emailAliases.add(email);
        }
    }

    /**
     * Built from the same seventeen fields that equals compares. completeness, contactId,
     * displayName and the three lists take no part, so members that differ only in those are equal
     * and hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(age, avatarURL, city, country, email,
                gender, hasText, hasVoice, blocked, memberId, nickname, phone,
                tptn, username, zip, lookupKey, isNew);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        LorlavelMember other = (LorlavelMember) obj;
        // Boolean and int fields are boxed for Objects.equals, which compares them by value.
        return Objects.equals(age, other.age)
                && Objects.equals(avatarURL, other.avatarURL)
                && Objects.equals(city, other.city)
                && Objects.equals(country, other.country)
                && Objects.equals(email, other.email)
                && Objects.equals(gender, other.gender)
                && Objects.equals(hasText, other.hasText)
                && Objects.equals(hasVoice, other.hasVoice)
                && Objects.equals(blocked, other.blocked)
                && Objects.equals(memberId, other.memberId)
                && Objects.equals(nickname, other.nickname)
                && Objects.equals(phone, other.phone)
                && Objects.equals(tptn, other.tptn)
                && Objects.equals(username, other.username)
                && Objects.equals(zip, other.zip)
                && Objects.equals(lookupKey, other.lookupKey)
                && Objects.equals(isNew, other.isNew);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order is the read order in readFromParcel, and the two must change together or
     * every later field is read into the wrong slot. Phone and tptn go over as strings with the
     * server address book country code, which needs the application instance from BaseApp. Phone
     * and email aliases are not written, so a member read back from a parcel has both alias lists
     * null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        BaseApp app = BaseApp.getBaseApplication();
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();

        dest.writeString(memberId);
        dest.writeString(Objects.toString(username));
        dest.writeString(nickname);
        dest.writeString(PhoneUtils.getPhoneNumberString(phoneNumberUtil, phone, app.getUserPrefs().getServerAddressBookCountryCode()));
        dest.writeString(PhoneUtils.getPhoneNumberString(phoneNumberUtil, tptn, app.getUserPrefs().getServerAddressBookCountryCode()));
        dest.writeString(avatarURL);
        dest.writeString(Objects.toString(email));
        dest.writeInt(age);
        dest.writeString(gender);
        dest.writeString(zip);
        dest.writeString(country);
        dest.writeString(city);
        dest.writeString(aboutMe);
        dest.writeInt(hasText ? 1 : 0);
        dest.writeInt(hasVoice ? 1 : 0);
        dest.writeInt(blocked ? 1 : 0);
        dest.writeString(lookupKey);
        dest.writeLong(contactId);
        dest.writeString(displayName);
        dest.writeInt(isNew ? 1 : 0);
        // The enum is written as a Serializable, and readFromParcel casts it back to Completeness.
        dest.writeSerializable(completeness);
        dest.writeList(nativePhoneNumbers);
    }

    /**
     * Replaces every parcelled field. nativePhoneNumbers is always set to a fresh list before
     * readList fills it, so the list is never null after a read, even when a null list was
     * written.
     */
    public void readFromParcel(Parcel in) {
        BaseApp app = BaseApp.getBaseApplication();
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();

        memberId = in.readString();
        username = Username.parseFromServer(in.readString());
        nickname = in.readString();
        phone = PhoneUtils.parsePhoneNumber(phoneNumberUtil, in.readString(), app.getUserPrefs().getServerAddressBookCountryCode());
        tptn = PhoneUtils.parsePhoneNumber(phoneNumberUtil, in.readString(), app.getUserPrefs().getServerAddressBookCountryCode());
        avatarURL = in.readString();
        email = EmailAddress.parse(in.readString());
        age = in.readInt();
        gender = in.readString();
        zip = in.readString();
        country = in.readString();
        city = in.readString();
        aboutMe = in.readString();
        hasText = (in.readInt() == 1 ? true : false);
        hasVoice = (in.readInt() == 1 ? true : false);
        blocked = (in.readInt() == 1 ? true : false);
        lookupKey = in.readString();
        contactId = in.readLong();
        displayName = in.readString();
        isNew = (in.readInt() == 1 ? true : false);
        completeness = (Completeness) in.readSerializable();
        nativePhoneNumbers = new ArrayList<Phonenumber.PhoneNumber>();
        in.readList(nativePhoneNumbers, null);
    }

    /**
     * Creates a member from a parcel. The no-arg defaults do not apply here, because every
     * parcelled field is overwritten from the parcel.
     */
    public LorlavelMember(Parcel source) {
        this.readFromParcel(source);
    }

    /**
     * Required by Parcelable so that Android can rebuild members and arrays of members from a
     * parcel.
     */
    public static final Parcelable.Creator<LorlavelMember> CREATOR = new Parcelable.Creator<LorlavelMember>() {
        @Override
        public LorlavelMember createFromParcel(Parcel source) {
            return new LorlavelMember(source);
        }

        @Override
        public LorlavelMember[] newArray(int size) {
            return new LorlavelMember[size];
        }
    };

    /**
     * Creates the list on first use. Unlike the alias adders, this adds a null number as given.
     */
    public void addNativePhoneNumber(Phonenumber.PhoneNumber number) {
        if (nativePhoneNumbers == null) {
            nativePhoneNumbers = new ArrayList<>();
        }

        nativePhoneNumbers.add(number);
    }

    /**
     * Creates an empty list on first call and returns the live list, so changes a caller makes to
     * the list change this member too.
     */
    public List<Phonenumber.PhoneNumber> getNativePhoneNumbers() {
        if (nativePhoneNumbers == null) {
            nativePhoneNumbers = new ArrayList<>();
        }

        return nativePhoneNumbers;
    }

    /**
     * Stores the given list without copying it, and a null list is allowed; the next
     * getNativePhoneNumbers call then replaces it with an empty list.
     */
    public void setNativePhoneNumbers(List<Phonenumber.PhoneNumber> nativePhoneNumbers) {
        this.nativePhoneNumbers = nativePhoneNumbers;
    }

    /**
     * True only for a non-empty id made wholly of ASCII digits: "12345" gives true, "12a" false
     * and "" false.
     */
    public static boolean hasValidMemberId(LorlavelMember lorlavelMember) {
        if (TextUtils.isEmpty(lorlavelMember.getMemberId())) {
            return false;
        }

        Pattern memberPattern = Pattern.compile("^[0-9]+$");
        return memberPattern.matcher(lorlavelMember.getMemberId()).matches();
    }
}
