/*
 * Notification remote views inflated from the in-call notification layout for the given package.
 */
package com.lorlavel.tplib.widget;

import android.widget.RemoteViews;

import com.lorlavel.tplib.R;

public class CallNotification extends RemoteViews {
	public CallNotification(String packageName) {
		super(packageName, R.layout.incall_notification);
	}
}
