/*
 * Receiver with an empty body; all behavior is inherited from BaseTextPlusReceiver.
 */
package com.lorlavel.textplusgold.service;

import com.lorlavel.tplib.service.BaseTextPlusReceiver;

public class TextPlusReceiver extends BaseTextPlusReceiver {

}
