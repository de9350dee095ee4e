/*
 * Represents one chat participant, built from a server map, from a database Cursor row or through
 * setters. getContentValues writes it back under the same column names that fromCursor reads, plus
 * "convoId". Phone numbers are parsed and written using the server address-book country code from
 * the user prefs. getDisplayHandle picks the text shown for the member and may fill nickname from
 * the device contacts. Equality and hashing both use getUniqueID: the username string when there
 * is one, otherwise the display handle.
 */
package com.lorlavel.tplib.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.R;
import com.lorlavel.tplib.data.Username;
import com.lorlavel.tplib.model.internal.net.RemoteResult;
import com.lorlavel.tplib.provider.ChatLog;
import com.lorlavel.tplib.util.Objects;
import com.lorlavel.tplib.util.PhoneUtils;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ChatMember {

    /**
     * A list kept apart from phone. In this class only its getter and setter touch it, and none of
     * the constructors, fromCursor or getContentValues use it.
     */
    private List<Phonenumber.PhoneNumber> numbers = new ArrayList<Phonenumber.PhoneNumber>();
    private Phonenumber.PhoneNumber phone;
    private String memberId;
    private Username username;
    private ChatLog.ChatMemberStatus status;
    private String nickname;
    private String avatarURL;

    public ChatMember() {
        super();
    }

    public ChatMember(BaseApp app, Map<String, Object> chatMemberDict) {
        super();

        if (chatMemberDict != null) {
            // parse info from dict
            avatarURL               =   RemoteResult.valueForKey(chatMemberDict, "avatarURL");
            status                  =   ChatLog.ChatMemberStatus.findByParamValue(RemoteResult.valueForKey(chatMemberDict, "status"));
            nickname                =   RemoteResult.valueForKey(chatMemberDict, "nickname");
            username                =   Username.parseFromServer(RemoteResult.valueForKey(chatMemberDict, "username"));
            memberId                =   RemoteResult.valueForKey(chatMemberDict, "memberId");

            // The value under "name" is tried as a phone number first. If it does not parse, the
            // nickname is tried instead, in case the server sent the number as the nickname.
            String phoneNumberValue = RemoteResult.valueForKey(chatMemberDict, "name");
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            phone = PhoneUtils.parsePhoneNumber(phoneUtil, phoneNumberValue, app.getUserPrefs().getServerAddressBookCountryCode());
            if (phone == null) {
                phone =  PhoneUtils.parsePhoneNumber(phoneUtil, nickname, app.getUserPrefs().getServerAddressBookCountryCode());
            }
            // When the server gave no nickname but a phone number parsed, the nickname is filled
            // from the local contact name for that number. If no contact name is found, the
            // formatted number is used.
            if (TextUtils.isEmpty(nickname) && (phone != null)) {
                String potentialNickname =  app.getContacts().getContactNameForPhone(phone, null);
                if (potentialNickname == null) {
                    nickname = PhoneUtils.formatPhoneNumber(phoneUtil, phone, app.getUserPrefs().getServerAddressBookCountryCode());
                } else {
                    nickname = potentialNickname;
                }
            }
        }
    }

    /**
     * Reads the row the cursor currently points at and does not move it, so the caller must
     * position the cursor first. Returns null for a null cursor. A column missing from the cursor
     * has index -1, and the matching field is left null. The numbers list is never filled here.
     */
    public static ChatMember fromCursor(BaseApp app, PhoneNumberUtil phoneUtil, Cursor c) {
        if (c == null) {
            return null;
        }
        int idxId = c.getColumnIndex("memberId");
        int idxUsername = c.getColumnIndex("username");
        int idxNickname = c.getColumnIndex("nickname");
        int idxAvatarURL = c.getColumnIndex("avatarURL");
        int idxPhoneNumber = c.getColumnIndex("phone");
        int idxStatus = c.getColumnIndex("status");

        ChatMember chatMember = new ChatMember();
        if (idxId >= 0) {
            chatMember.memberId = c.getString(idxId);
        }
        if (idxUsername >= 0) {
            String rawUsername = c.getString(idxUsername);
            chatMember.username = Username.parseFromServer(rawUsername);
        }
        if (idxNickname >= 0) {
            chatMember.nickname = c.getString(idxNickname);
        }
        if (idxAvatarURL >= 0) {
            chatMember.avatarURL = c.getString(idxAvatarURL);
        }
        if (idxPhoneNumber >= 0) {
            String phoneNum = c.getString(idxPhoneNumber);
            chatMember.phone = PhoneUtils.parsePhoneNumber(phoneUtil, phoneNum, app.getUserPrefs().getServerAddressBookCountryCode());
        }
        if (idxStatus >= 0) {
            chatMember.status = ChatLog.ChatMemberStatus.findByParamValue(c.getString(idxStatus));
        }

        return chatMember;
    }

    /**
     * Any key whose field is null is left out, except "phone", which is always written with
     * whatever getPhoneNumberString returns. The status is stored as its toString text, and
     * fromCursor reads it back through findByParamValue, so the two forms must match.
     */
    public ContentValues getContentValues(BaseApp app, String conversationId) {
        ContentValues cv = new ContentValues();
        if (conversationId != null) {
            cv.put("convoId", conversationId);
        }
        if (memberId != null) {
            cv.put("memberId", memberId);
        }
        if (username != null) {
            cv.put("username", Objects.toString(username));
        }
        if (nickname != null) {
            cv.put("nickname", nickname);
        }
        if (avatarURL != null) {
            cv.put("avatarURL", avatarURL);
        }
        cv.put("phone", PhoneUtils.getPhoneNumberString(phone, app.getUserPrefs().getServerAddressBookCountryCode()));
        if (status != null) {
            cv.put("status", status.toString());
        }

        return cv;
    }

    public String getDisplayHandle(BaseApp app,
                                   boolean wantsUsername) {
        // Side effect: when the nickname is empty and a phone is known, the contact name found for
        // it is saved into nickname. Later calls, getContentValues and equality then see that
        // value. With a null app the lookup is skipped.
        if (phone != null && Objects.isNullOrEmpty(nickname) && app != null) {
            nickname = app.getContacts().getContactNameForPhone(phone, null);
        }

        String handle;
        // Order of choice: nickname, then username, then formatted phone, then a placeholder. A
        // guest or generated username is never shown. For example, nickname "Ann" with username
        // "ann99" and wantsUsername set gives "Ann (ann99)"; with no nickname it gives "ann99".
        if (!Objects.isNullOrEmpty(nickname)) {
            handle = nickname;
            if (wantsUsername && username != null && !username.isGuest() && !username.isGenerated()) {
                handle += " (" + username.getUsername() + ")";
            }
        } else if (wantsUsername && username != null && !username.isGuest() && !username.isGenerated()) {
            handle = username.getUsername();
        } else if (phone != null) {
            String defaultCountryCode = (app != null) ? app.getUserPrefs().getServerAddressBookCountryCode() : null;
            handle = PhoneUtils.formatPhoneNumber(phone, defaultCountryCode);
        } else {
            // Without an app there are no resources to read, so a fixed English string is used
            // instead.
            if(app != null) {
                handle = app.getResources().getString(R.string.new_member);
            } else{
                handle = "New Person";
            }
        }

        return handle;
    }

    public boolean isIdentifiable() {
        // True when any one of a non-empty memberId, a username or a phone is present.
        return !Objects.isNullOrEmpty(memberId) || username != null || phone != null;
    }

    public String getMemberId() {
        return memberId;
    }

    public ChatLog.ChatMemberStatus getStatus() {
        return status;
    }

    public String getNickname() {
        return nickname;
    }

    public String getAvatarURL() {
        return avatarURL;
    }

    public void setStatus(ChatLog.ChatMemberStatus status) {
        this.status = status;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setAvatarURL(String avatarURL) {
        this.avatarURL = avatarURL;
    }

    public Username getUsername() {
        return username;
    }

    public void setUsername(Username username) {
        this.username = username;
    }

    public Phonenumber.PhoneNumber getPhone() {
        return phone;
    }

    public void setPhone(Phonenumber.PhoneNumber phone) {
        this.phone = phone;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public boolean isSelf(UserPrefs userPrefs) {
        // userPrefs must not be null. The member counts as self if any one of its member id,
        // username or phone matches the prefs. Validated phones are compared as strings, built the
        // same way getContentValues builds the "phone" column.
        String pMemberId = userPrefs.getMemberId();
        Username pUsername = userPrefs.getUsername();
        Phonenumber.PhoneNumber pPhone = userPrefs.getPhone();
        ArrayList<String> pValidatedPhones = userPrefs.getValidatedPhones();
        return (pMemberId != null && pMemberId.equals(memberId))
                || (pUsername != null && pUsername.equals(username))
                || (pPhone != null && pPhone.equals(phone))
                || (pValidatedPhones != null && pValidatedPhones.contains(
                        PhoneUtils.getPhoneNumberString(phone, userPrefs.getServerAddressBookCountryCode())));
    }

    private String getUniqueID() {
        // Calling getDisplayHandle with a null app means no contact lookup and no change to
        // nickname. Without a username, the id depends on the nickname or phone, so changing
        // either one changes hashCode and equals. Do not change them while the member sits in a
        // hash-based set or map.
        return (username != null) ? username.getUsername() : getDisplayHandle(null, true);
    }

    @Override
    public int hashCode() {
        return getUniqueID().hashCode();
    }

    @Override
    public boolean equals(Object o) {
        boolean retVal;

        if (this == o) {
            retVal = true;
        } else if (o == null || getClass() != o.getClass()) {
            retVal = false;
        } else {
            ChatMember member = (ChatMember) o;
            // Members are equal when their unique ids match. Two members with no username are
            // therefore equal whenever their display handles are the same text.
            retVal = Objects.equals(getUniqueID(), member.getUniqueID());
        }

        return retVal;
    }

    public List<Phonenumber.PhoneNumber> getNumbers() {
        return numbers;
    }

    public void setNumbers(List<Phonenumber.PhoneNumber> numbers) {
        this.numbers = numbers;
    }
}
