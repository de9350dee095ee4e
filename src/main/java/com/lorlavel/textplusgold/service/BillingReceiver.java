/*
 * Receiver with an empty body; all behavior is inherited from BaseBillingReceiver.
 */
package com.lorlavel.textplusgold.service;

import com.lorlavel.tplib.service.BaseBillingReceiver;

public class BillingReceiver extends BaseBillingReceiver {

}
