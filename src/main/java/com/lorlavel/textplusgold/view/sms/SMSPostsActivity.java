/*
 * Extends BaseSMSPostsActivity; onCreatePane returns a new SMSPostsFragment on each call.
 */
package com.lorlavel.textplusgold.view.sms;

import android.support.v4.app.Fragment;

import com.lorlavel.tplib.view.sms.BaseSMSPostsActivity;

public class SMSPostsActivity extends BaseSMSPostsActivity {
	@Override
	protected Fragment onCreatePane() {
		return new SMSPostsFragment();
	}
}
