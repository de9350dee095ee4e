/*
 * Receiver with an empty body; all behavior is inherited from BaseMMSReceiver.
 */
package com.lorlavel.textplusgold.service;

import com.lorlavel.tplib.service.BaseMMSReceiver;

public class MMSReceiver extends BaseMMSReceiver {

}
