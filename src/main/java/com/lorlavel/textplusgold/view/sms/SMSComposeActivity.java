/*
 * Extends BaseSMSComposeActivity; onCreatePane returns a new SMSComposeFragment each time it is
 * called.
 */
package com.lorlavel.textplusgold.view.sms;

import android.support.v4.app.Fragment;

import com.lorlavel.tplib.view.sms.BaseSMSComposeActivity;

public class SMSComposeActivity extends BaseSMSComposeActivity {
	@Override
	protected Fragment onCreatePane() {
		return new SMSComposeFragment();
	}
}
