/*
 * Receiver with an empty body; all SMS handling is inherited from BaseSMSReceiver.
 */
package com.lorlavel.textplusgold.service;

import com.lorlavel.tplib.service.BaseSMSReceiver;

public class SMSReceiver extends BaseSMSReceiver {

}
