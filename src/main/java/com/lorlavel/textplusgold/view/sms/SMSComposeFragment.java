/*
 * Subclasses BaseSMSComposeFragment unchanged, so all its behaviour comes from that base class.
 */
package com.lorlavel.textplusgold.view.sms;

import com.lorlavel.tplib.view.sms.BaseSMSComposeFragment;

public class SMSComposeFragment extends BaseSMSComposeFragment {
}
