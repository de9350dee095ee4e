/*
 * Subclasses BaseSMSIntentActivity unchanged, so all its behaviour comes from that base class.
 */
package com.lorlavel.textplusgold.view.sms;

import com.lorlavel.tplib.view.sms.BaseSMSIntentActivity;

public class SMSIntentActivity extends BaseSMSIntentActivity {
}
