/*
 * Receiver with an empty body; all behavior is inherited from BaseInstallReferrerReceiver.
 */
package com.lorlavel.textplusgold.service;

import com.lorlavel.tplib.service.BaseInstallReferrerReceiver;

public class InstallReferrerReceiver extends BaseInstallReferrerReceiver {

}
