/*
 * Static helpers that treat null leniently: equality, hashing, string conversion, first-non-null,
 * boolean and numeric parsing with defaults, and MD5 hashing. Each Object parse overload returns
 * the value directly when it is already the matching boxed type. Otherwise it converts the value
 * with toString, where null becomes an empty string, and passes it to the String parser, which
 * falls back to its default (0 or false) on null or unparsable text.
 */
package com.lorlavel.tplib.util;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Objects {

	public static <T> int indexOf(T[] arr, T object) {
		return indexOf(arr, object, -1);
	}

	/**
	 * Matching uses equals below, which is false whenever either side is null, so searching for
	 * null never matches and yields defaultIndex.
	 */
	public static <T> int indexOf(T[] arr, T object, int defaultIndex) {
		for (int i = 0; i < arr.length; i++) {
			if (equals(arr[i], object)) {
				return i;
			}
		}
		return defaultIndex;
	}

	public static int hashCode(Object o) {
		return o == null ? 0 : o.hashCode();
	}

	/**
	 * Uses the usual 17/31 combination: two null arguments give 31 * (31 * 17 + 0) + 0 = 16337,
	 * and no arguments give 17.
	 */
	public static int hashCode(Object... objects) {
		int result = 17;
		for (Object object : objects) {
			result = 31 * result + hashCode(object);
		}
		return result;
	}

	public static String toString(Object obj) {
		return toString(obj, "");
	}

	public static String toString(Object obj, String defaultValue) {
		return obj != null ? obj.toString() : defaultValue;
	}

	/**
	 * Two nulls give false, not true.
	 */
	public static boolean equals(Object o1, Object o2) {
		return o1 == null || o2 == null ? false : o1.equals(o2);
	}

	/**
	 * Compares the toString forms ignoring case, so Integer 5 and the string "5" are equal.
	 */
	public static boolean equalsIgnoreCase(Object o1, Object o2) {
		return o1 == null || o2 == null ? false : o1.toString().equalsIgnoreCase(o2.toString());
	}

	public static boolean isNullOrEmpty(CharSequence s) {
		return s == null || s.length() == 0;
	}

	public static <T> T firstNonNull(T... args) {
		for (T arg : args) {
			if (arg != null) {
				return arg;
			}
		}
		return null;
	}

	public static boolean parseBoolean(Object o) {
		return o instanceof Boolean ? ((Boolean) o).booleanValue() : parseBoolean(toString(o), false);
	}

	public static boolean parseBoolean(String s) {
		return parseBoolean(s, false);
	}

	/**
	 * "1" or "true" in any case gives true, and "0" or "false" gives false. Any other text,
	 * including null, gives defaultValue: parseBoolean("yes", true) is true and
	 * parseBoolean("FALSE", true) is false.
	 */
	public static boolean parseBoolean(String s, boolean defaultValue) {
		return "1".equals(s) || "true".equalsIgnoreCase(s)
				|| (!"0".equals(s) && !"false".equalsIgnoreCase(s) && defaultValue);
	}

	public static int parseInt(Object o) {
		return o instanceof Integer ? ((Integer) o).intValue() : parseInt(toString(o));
	}

	public static int parseInt(String s) {
		return parseInt(s, 0);
	}

	/**
	 * Null, or text that Integer.parseInt rejects such as "" or "12.5", leaves defaultValue; the
	 * long, float and double versions below follow the same pattern.
	 */
	public static int parseInt(String s, int defaultValue) {
		int i = defaultValue;
		try {
			if (s != null) {
				i = Integer.parseInt(s);
			}
		} catch (NumberFormatException e) {
			// no-op
		}
		return i;
	}

	public static long parseLong(Object o) {
		return o instanceof Long ? ((Long) o).longValue() : parseLong(toString(o));
	}

	public static long parseLong(String s) {
		return parseLong(s, 0);
	}

	public static long parseLong(String s, long defaultValue) {
		long l = defaultValue;
		try {
			if (s != null) {
				l = Long.parseLong(s);
			}
		} catch (NumberFormatException e) {
			// no-op
		}
		return l;
	}

	public static float parseFloat(Object o) {
		return o instanceof Float ? ((Float) o).floatValue() : parseFloat(toString(o));
	}

	public static float parseFloat(String s) {
		return parseFloat(s, 0f);
	}

	public static float parseFloat(String s, float defaultValue) {
		float f = defaultValue;
		try {
			if (s != null) {
				f = Float.parseFloat(s);
			}
		} catch (NumberFormatException e) {
			// no-op
		}
		return f;
	}

	public static double parseDouble(Object o) {
		return o instanceof Double ? ((Double) o).doubleValue() : parseDouble(toString(o));
	}

	public static double parseDouble(String s) {
		return parseDouble(s, 0);
	}

	public static double parseDouble(String s, double defaultValue) {
		double d = defaultValue;
		try {
			if (s != null) {
				d = Double.parseDouble(s);
			}
		} catch (NumberFormatException e) {
			// no-op
		}
		return d;
	}

	/**
	 * Returns 32 lowercase hex digits, or null if the runtime has no MD5 provider; input bytes
	 * come from the platform default charset.
	 */
	public static String getMD5(String input) {

		String result = input;
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
			byte[] messageDigest = md.digest(input.getBytes());
			// Signum 1 reads the digest as a positive magnitude, and toString(16) drops leading
			// zero digits, so the loop pads back to the full 32 characters.
			BigInteger number = new BigInteger(1, messageDigest);
			String md5 = number.toString(16);

			while (md5.length() < 32) {
				md5 = "0" + md5;
			}
			result = md5;

		} catch (NoSuchAlgorithmException e) {
			result = null;
		}

		return result;
	}

	/**
	 * Returns the 16-byte digest, or null when MD5 is unavailable.
	 */
	public static byte[] getMD5Raw(String input) {

		byte[] digest = null;

		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			digest = md.digest(input.getBytes());
		} catch (NoSuchAlgorithmException e) {}

		return digest;
	}
}
