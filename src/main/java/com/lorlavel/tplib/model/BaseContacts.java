/*
 * Base for contact sources used as a FilterQueryProvider, with subclasses supplying runQuery. It
 * lazily provides a background handler on its own thread and a main-thread handler. Static helpers
 * build avatar and contact image URIs, look up a display name by lookup key, and reorder
 * comma-separated handles.
 */
package com.lorlavel.tplib.model;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.widget.FilterQueryProvider;

import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.R;
import com.lorlavel.tplib.util.PhoneUtils;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Arrays;
import java.util.Comparator;

public abstract class BaseContacts implements FilterQueryProvider {
	protected final BaseApp app;
	protected final PhoneNumberUtil phoneNumberUtil;

	private Handler mHandler;
	private Handler mUiHandler;
	private HandlerThread mHandlerThread;

	public BaseContacts(BaseApp app) {
		this.app = app;
		this.phoneNumberUtil = PhoneNumberUtil.getInstance();
	}

	protected Handler getHandler() {
		if (mHandler == null) {
			mHandler = new Handler(getLooper());
		}

		return mHandler;
	}

	/**
	 * The thread must be started before getLooper, because HandlerThread returns no looper for a
	 * thread that is not alive. The thread is created once and reused for every later handler.
	 */
	private Looper getLooper() {
		if (mHandlerThread == null) {
			mHandlerThread = new HandlerThread("ContactsThread");
			mHandlerThread.start();
		}

		return mHandlerThread.getLooper();
	}

	protected Handler getUiHandler() {
		if (mUiHandler == null) {
			mUiHandler = new Handler(Looper.getMainLooper());
		}

		return mUiHandler;
	}

	public static Uri getAvatarUriWithExtras(BaseApp app, String url, boolean largeImage) {
		Uri uri = null;

		if (!TextUtils.isEmpty(url)) {
			if (url.startsWith("http")) {
				uri = Uri.parse(url);
			}
			else {
				Uri.Builder builder = Uri.parse(String.format("http://%1$s", url)).buildUpon();
				builder.appendQueryParameter("dev", app.getUserPrefs().getDeviceName());
				builder.appendQueryParameter("app", app.getVersion());
				builder.appendQueryParameter("udid", app.getUserPrefs().getDeviceId());
				builder.appendQueryParameter("token", app.getUserPrefs().getToken());

				if (largeImage) {
					builder.appendQueryParameter("msize", "prev");
				}

				uri = builder.build();
			}
		}

		return uri;
	}

	/**
	 * Invalid or unparsable handles are sorted ahead of valid numbers, with validity judged
	 * against the server address-book country code. The comparator returns 1 whenever num1 is
	 * valid, without looking at num2.
	 */
	public String reorderHandles(String handles) {
		String[] nums = handles.split(",");

		Arrays.sort(nums, new Comparator<String>() {

			@Override
			public int compare(String num1, String num2) {

				int comparison = 0;

				Phonenumber.PhoneNumber phoneNumber = PhoneUtils.parsePhoneNumber(phoneNumberUtil, num1, app
						.getUserPrefs().getServerAddressBookCountryCode());
				if (phoneNumber != null && phoneNumberUtil.isValidNumber(phoneNumber)) {
					// a valid number 1 is sorted after
					comparison = 1;
				}
				else {
					phoneNumber = PhoneUtils.parsePhoneNumber(phoneNumberUtil, num2, app.getUserPrefs()
							.getServerAddressBookCountryCode());
					if (phoneNumber != null && phoneNumberUtil.isValidNumber(phoneNumber)) {
						// number 1 is not valid and number 2 is, number 1 is first
						comparison = -1;
					}
				}
				return comparison;
			}

		});

		// Each part is rejoined with ", " unless it already starts with a space, and then the
		// leading separator is cut off. For example, parts "x" and " y" build ", x, y", which
		// becomes "x, y".
		String finalHandles = "";

		for (String num : nums) {
			if (num.startsWith(" ")) {
				finalHandles += "," + num;
			}
			else {
				finalHandles += ", " + num;
			}
		}

		if (finalHandles.startsWith(", ")) {
			finalHandles = finalHandles.substring(2);
		}
		else if (finalHandles.startsWith(",")) {
			finalHandles = finalHandles.substring(1);
		}

		return finalHandles;
	}

	/**
	 * Checks run in order: a blocked member gets a placeholder drawable resource URI; otherwise a
	 * non-empty avatarUrl gives the avatar URI; otherwise a non-negative contactId gives the
	 * contacts content URI; otherwise the result is null.
	 */
	public static Uri getContactImageUri(BaseApp app, String memberId, long contactId, String avatarUrl, boolean largeImage) {
		Uri uri = null;

		if (!TextUtils.isEmpty(memberId) && app.getTextPlusAPI().isMemberBlocked(memberId)) {
			uri = new Uri.Builder().scheme("resource").authority("drawable")
					.appendQueryParameter("resourceId", String.valueOf(largeImage ? R.drawable.placeholder_large_blocked : R.drawable.placeholder_small_blocked))
					.build();
		}
		else if (avatarUrl != null && !TextUtils.isEmpty(avatarUrl)) {
			uri = getAvatarUriWithExtras(app, avatarUrl, largeImage);

			// uri is non-null here because a non-empty avatarUrl always yields a URI from
			// getAvatarUriWithExtras.
			if (contactId >= 0) {
				uri = uri.buildUpon().appendQueryParameter("contactId", String.valueOf(contactId)).build();
			}
		}
		else if (contactId >= 0) {
			Uri.Builder builder = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId).buildUpon();
			
			// Here "msize=prev" marks the small image, the reverse of the avatar path, where it is
			// added for large images.
			if (!largeImage) {
				builder.appendQueryParameter("msize", "prev");
			}
			
			uri = builder.build();
		}

		return uri;
	}

	/**
	 * Returns the display name from the first matching row. It returns null when the query gives
	 * no cursor or no rows, and the cursor is always closed.
	 */
	public static String getContactNameFromLookupKey(Context context, String lookupKey) {
		String name = null;

		Cursor cursor = context.getContentResolver().query(
				ContactsContract.Contacts.CONTENT_LOOKUP_URI.buildUpon().appendPath(lookupKey).build(),
				new String[] { ContactsContract.Contacts.DISPLAY_NAME }, null, null, null);

		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					name = cursor.getString(0);
				}
			}
			finally {
				cursor.close();
			}
		}

		return name;
	}

	public static Uri getContactsUri() {
		return ContactsContract.Contacts.CONTENT_URI;
	}

	public abstract Cursor runQuery(CharSequence constraint);

	public static enum ContactImageSize {
		MINI, SMALL, MEDIUM, LARGE, FULL
	}
}
