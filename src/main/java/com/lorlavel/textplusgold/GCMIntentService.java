package com.lorlavel.textplusgold;

import com.lorlavel.tplib.BaseGCMIntentService;

/**
 * The app's push message service; the push client starts it by this name (<package>.GCMIntentService).
 */
public class GCMIntentService extends BaseGCMIntentService {

}
