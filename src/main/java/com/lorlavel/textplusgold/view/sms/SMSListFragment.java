/*
 * Subclasses BaseSMSListFragment unchanged, so all its behaviour comes from that base class.
 */
package com.lorlavel.textplusgold.view.sms;

import com.lorlavel.tplib.view.sms.BaseSMSListFragment;

public class SMSListFragment extends BaseSMSListFragment {
}
