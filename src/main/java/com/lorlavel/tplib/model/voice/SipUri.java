package com.lorlavel.tplib.model.voice;

import java.util.regex.Pattern;

/**
 * Helpers for the parts of SIP addresses.
 */
public class SipUri {
	// Digits with an optional leading "+", allowing the usual separators
	private static final Pattern PHONE_NUMBER = Pattern.compile("^\\+?[0-9][0-9 ().\\-]*$");

	/**
	 * Whether a user or display name is a phone number rather than a name.
	 */
	public static boolean isPhoneNumber(String value) {
		return value != null && PHONE_NUMBER.matcher(value.trim()).matches();
	}
}
