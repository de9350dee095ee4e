/*
 * Immutable base for a message recipient that holds a name, a parsed phone number, a type string
 * and an avatar URL. One constructor takes a raw number string and parses it with the user's
 * address-book country code, then hands the result to the constructor that only assigns fields.
 */
package com.lorlavel.tplib.model;

import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.util.PhoneUtils;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

public abstract class AbstractRecipient {
	public final static String TYPE_TEXTPLUS = "textPlus";

	protected final String name;
	protected final Phonenumber.PhoneNumber phoneNumber;
	protected final String type;
	protected final String avatarUrl;

	public AbstractRecipient(BaseApp app, PhoneNumberUtil phoneNumberUtil, String name, String rawPhoneNumberString, String type, String avatarUrl) {
		// The number is parsed before any field is set, and app must be non-null because its user
		// prefs supply the parsing region.
		this(name, PhoneUtils.parsePhoneNumber(phoneNumberUtil, rawPhoneNumberString, app.getUserPrefs().getAddressBookCountryCode()),
				type, avatarUrl);
	}

	public AbstractRecipient(String name, Phonenumber.PhoneNumber phoneNumber, String type, String avatarUrl) {
		this.name = name;
		this.phoneNumber = phoneNumber;
		this.type = type;
		this.avatarUrl = avatarUrl;
	}

	public String getName() {
		return this.name;
	}

	public Phonenumber.PhoneNumber getPhoneNumber() {
		return this.phoneNumber;
	}

	public String getType() {
		return this.type;
	}

	public String getAvatarUrl() {
		return this.avatarUrl;
	}

	@Override
	public int hashCode() {
		// Only the phone number feeds the hash, so recipients that share a number hash alike
		// whatever their name or type; a null number hashes to 0.
		return phoneNumber != null ? this.phoneNumber.hashCode() : 0;
	}
	
	public String toString() {
        String nameString = "name: " + name;
        String phoneNumberString = "phoneNumber: " + phoneNumber;
        String typeString = "type: " + type;
        String avatarUrlString = "avatarUrl: " + avatarUrl;
        // The four parts are joined with no separator, so name x and type y give "name:
        // xphoneNumber: ...type: yavatarUrl: ...".
        return nameString + phoneNumberString + typeString + avatarUrlString;
    }
}
