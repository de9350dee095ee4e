/*
 * Receiver with an empty body; all behavior is inherited from BaseSMSReceiverLegacy.
 */
package com.lorlavel.textplusgold.service;

import com.lorlavel.tplib.service.BaseSMSReceiverLegacy;

public class SMSReceiverLegacy extends BaseSMSReceiverLegacy {

}
