/*
 * Receiver with an empty body; media button handling is inherited from BaseMediaButtonReceiver.
 */
package com.lorlavel.textplusgold.service;

import com.lorlavel.tplib.service.BaseMediaButtonReceiver;

public class MediaButtonReceiver extends BaseMediaButtonReceiver {

}
