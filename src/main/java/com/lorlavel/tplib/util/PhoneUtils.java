/*
 * Parses and formats phone numbers with libphonenumber's PhoneNumberUtil and ShortNumberInfo, and
 * falls back to Android's PhoneNumberUtils where a library call fails with a linkage error. Text
 * typically flows from parsePhoneNumber to formatPhoneNumber to getPhoneNumberString, which strips
 * separators from the formatted result. A null or empty region is replaced with "US", and
 * overloads without a util argument use the library singleton. Country-name lookups match by index
 * across two parallel string arrays from resources, so those arrays must keep the same order and
 * length.
 */
package com.lorlavel.tplib.util;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.lorlavel.tplib.R;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.google.i18n.phonenumbers.ShortNumberInfo;

import java.util.Locale;

/**
 * Helpers for parsing and formatting phone numbers with libphonenumber.
 */
public class PhoneUtils {
	
	public static boolean isEmergencyNumber(String number, String defaultRegion) {
		return isEmergencyNumber(ShortNumberInfo.getInstance(), number, defaultRegion);
	}

	/**
	 * A null number is never an emergency number; if the library throws IllegalAccessError, the
	 * platform check runs without any region.
	 */
	public static boolean isEmergencyNumber(ShortNumberInfo shortInfo, String number, String defaultRegion) {
		if (number == null) {
			return false;
		}
		if (TextUtils.isEmpty(defaultRegion)) {
			defaultRegion = Locale.US.getCountry().toUpperCase(Locale.US);
		}
		try {
			return shortInfo.isEmergencyNumber(number, defaultRegion);
		} catch (IllegalAccessError e) {
			// fall back to the platform check
			return PhoneNumberUtils.isEmergencyNumber(number);
		}
	}
	
	public static PhoneNumber parsePhoneNumber(String number, String defaultRegion) {
		return parsePhoneNumber(PhoneNumberUtil.getInstance(), number, defaultRegion);
	}
	
	public static PhoneNumber parsePhoneNumber(PhoneNumberUtil util, String number, String defaultRegion) {
		// Returns null for empty input, for text that is not a global phone number once separators
		// are removed, or when the library cannot parse it.
		if (!TextUtils.isEmpty(number) && PhoneNumberUtils.isGlobalPhoneNumber(PhoneNumberUtils.stripSeparators(number))) {
			if (TextUtils.isEmpty(defaultRegion)) {
				defaultRegion = Locale.US.getCountry().toUpperCase(Locale.US);
			}
			try {
				return util.parse(number, defaultRegion);
			} catch (NumberParseException e) {
				// no-op
			}
		}
		return null;
	}
	
	/**
	 * If the library method cannot be linked, the raw national number is printed as a long, which
	 * drops any leading zero that the significant-number form would keep.
	 */
	public static String getNationalNumber(PhoneNumberUtil util, PhoneNumber number) {
		try {
			return util.getNationalSignificantNumber(number);
		} catch (IncompatibleClassChangeError e) {
			// fall back to the raw national number
			return String.valueOf(number.getNationalNumber());
		}
	}
	
	public static String getPhoneNumberString(String number, String defaultRegion) {
		return getPhoneNumberString(PhoneNumberUtil.getInstance(), number, defaultRegion);
	}
	
	public static String getPhoneNumberString(PhoneNumberUtil util, String number, String defaultRegion) {
		PhoneNumber pn = parsePhoneNumber(util, number, defaultRegion);
		return getPhoneNumberString(util, pn, defaultRegion);
	}
	
	public static String getPhoneNumberString(PhoneNumber number, String defaultRegion) {
		return getPhoneNumberString(PhoneNumberUtil.getInstance(), number, defaultRegion);
	}
	
	/**
	 * Spaces and dashes are removed, so "+1 650-253-0000" becomes "+16502530000".
	 */
	public static String getPhoneNumberString(PhoneNumberUtil util, PhoneNumber number, String defaultRegion) {
		return PhoneNumberUtils.stripSeparators(formatPhoneNumber(util, number, defaultRegion));
	}
	
	public static String getApiPhoneNumberString(PhoneNumber number, String defaultRegion) {
		return getApiPhoneNumberString(PhoneNumberUtil.getInstance(), number, defaultRegion);
	}
	
	/**
	 * A null number gives null.
	 */
	public static String getApiPhoneNumberString(PhoneNumberUtil util, PhoneNumber number, String defaultRegion) {
		return number == null ? null : getPhoneNumberString(util, number, defaultRegion);
	}
	
	public static String formatPhoneNumber(String number, String defaultRegion) {
		return formatPhoneNumber(PhoneNumberUtil.getInstance(), number, defaultRegion);
	}
	
	public static String formatPhoneNumber(PhoneNumberUtil util, String number, String defaultRegion) {
		PhoneNumber pn = parsePhoneNumber(util, number, defaultRegion);
		return formatPhoneNumber(util, pn, defaultRegion);
	}
	
	public static String formatPhoneNumber(PhoneNumber number, String defaultRegion) {
		return formatPhoneNumber(number, defaultRegion, false);
	}
	
	public static String formatPhoneNumber(PhoneNumberUtil util, PhoneNumber number, String defaultRegion) {
		return formatPhoneNumber(util, number, defaultRegion, false);
	}
	
	public static String formatPhoneNumber(PhoneNumber number, String defaultRegion, boolean showPartial) {
		return formatPhoneNumber(PhoneNumberUtil.getInstance(), number, defaultRegion, showPartial);
	}

	/**
	 * Returns null for a null number or one whose national number is 0. International format is
	 * used when the number is valid, or when it carries a country code whose region differs from
	 * defaultRegion; otherwise only the national significant number is returned.
	 */
	public static String formatPhoneNumber(PhoneNumberUtil util, PhoneNumber number, String defaultRegion, boolean showPartial) {
		String formattedNumber = null;
		if (number != null) {
			// When the library finds no region, defaultRegion stands in, so the region comparison
			// below then counts as equal.
			String region = util.getRegionCodeForNumber(number);
			if (TextUtils.isEmpty(region)) {
				region = defaultRegion;
			}
			if ((number.hasCountryCode() && !Objects.equals(region, defaultRegion)) || util.isValidNumber(number)) {
				formattedNumber = util.format(number, PhoneNumberFormat.INTERNATIONAL);
				if (showPartial) {
					// keep the first and last groups, mask the digits of the groups in between
					StringBuilder sb = new StringBuilder(formattedNumber.length());
					// Groups are split at dashes when the format has any and otherwise at spaces;
					// with neither, the number is left unmasked.
					int partialIndex = formattedNumber.indexOf('-');
					if (partialIndex < 0) {
						partialIndex = formattedNumber.indexOf(' ');
					}
					if (partialIndex >= 0) {
						sb.append(formattedNumber.substring(0, partialIndex + 1));
						int next = partialIndex;
						// Each pass finds the next separator after partialIndex, writes an x for
						// every character before it and copies the separator. The loop ends when
						// no separator is left, and the tail is copied unchanged: "+1
						// 650-253-0000" builds "+1 650-", then "xxx-", and ends with "0000",
						// giving "+1 650-xxx-0000".
						while (next >= 0) {
							next = formattedNumber.indexOf('-', partialIndex + 1);
							if (next < 0) {
								next = formattedNumber.indexOf(' ', partialIndex + 1);
							}
							if (next >= partialIndex) {
								while (partialIndex < next - 1) {
									partialIndex++;
									sb.append('x');
								}
								partialIndex++;
								sb.append(formattedNumber.charAt(partialIndex));
							}
						}
						sb.append(formattedNumber.substring(partialIndex + 1));
						formattedNumber = sb.toString();
					}
				}
			} else if (number.getNationalNumber() > 0) {
				formattedNumber = getNationalNumber(util, number);
			}
		}
		return formattedNumber;
	}
	
	public static String getNoCountryCodeFormat(PhoneNumber number, String countryCode) {
		return getNoCountryCodeFormat(PhoneNumberUtil.getInstance(), number, countryCode);
	}
	
	/**
	 * countryCode is a region code, used as the default region; a null number or empty countryCode
	 * gives null.
	 */
	public static String getNoCountryCodeFormat(PhoneNumberUtil util, PhoneNumber number, String countryCode) {
		if (number == null || TextUtils.isEmpty(countryCode)) {
			return null;
		}

		String s = formatPhoneNumber(util, number, countryCode);
		// Removes the plus sign and the calling-code digits, then trims: for country code 1, "+1
		// 650-253-0000" loses two characters and the leading space, leaving "650-253-0000".
		if (number.hasCountryCode() && s.startsWith("+")) {
			s = s.substring(String.valueOf(number.getCountryCode()).length() + 1).trim();
		}
		
		return s;
	}
	
	public static String getCountryNameForRegionCode(Context context, String regionCode) {
		if (TextUtils.isEmpty(regionCode)) {
			return null;
		}
		String[] regionCodes = context.getResources().getStringArray(R.array.country_codes);
		String[] countryNames = context.getResources().getStringArray(R.array.country_names);
		return getCountryNameForRegionCode(regionCodes, countryNames, regionCode);
	}
	
	/**
	 * Uses an exact, case-sensitive match where the first matching index wins and no match gives
	 * null; countryNames must be at least as long as regionCodes.
	 */
	public static String getCountryNameForRegionCode(String[] regionCodes, String[] countryNames, String regionCode) {
		for (int i = 0, j = regionCodes.length; i < j; i++) {
			if (regionCode.equals(regionCodes[i])) {
				return countryNames[i];
			}
		}
		return null;
	}
	
	public static String getRegionCodeForCountryName(Context context, String countryName) {
		if (TextUtils.isEmpty(countryName)) {
			return null;
		}
		String[] regionCodes = context.getResources().getStringArray(R.array.country_codes);
		String[] countryNames = context.getResources().getStringArray(R.array.country_names);
		return getRegionCodeForCountryName(regionCodes, countryNames, countryName);
	}
	
	/**
	 * Reverse of the lookup above; regionCodes must be at least as long as countryNames.
	 */
	public static String getRegionCodeForCountryName(String[] regionCodes, String[] countryNames, String countryName) {
		for (int i = 0, j = countryNames.length; i < j; i++) {
			if (countryName.equals(countryNames[i])) {
				return regionCodes[i];
			}
		}
		return null;
	}
	
	/**
	 * Labels take the form "country - line type" and are split at the last dash, so a hyphenated
	 * country survives: "Guinea-Bissau - Mobile" gives "Guinea-Bissau". With no dash, or only one
	 * at index 0, the whole label is returned.
	 */
	public static String getCountryNameFromLabel(String label) {
		if (label == null) {
			return null;
		}
		String countryName = label;
		int sep = countryName.lastIndexOf('-');
		if (sep > 0) {
			countryName = countryName.substring(0, sep).trim();
		}
		return countryName;
	}

	/**
	 * Uses the same split as above and keeps the trimmed text after the last dash: "Guinea-Bissau
	 * - Mobile" gives "Mobile".
	 */
	public static String getLineTypeFromLabel(String label) {
		if (label == null) {
			return null;
		}
		String lineType = label;
		int sep = lineType.lastIndexOf('-');
		if (sep > 0) {
			lineType = lineType.substring(sep + 1).trim();
		}
		return lineType;
	}
	
}
