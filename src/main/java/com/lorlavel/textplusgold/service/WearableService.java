/*
 * Wearable service whose only code passes a fixed name string to the BaseWearableService
 * constructor.
 */
package com.lorlavel.textplusgold.service;

import com.lorlavel.tplib.service.BaseWearableService;

public class WearableService extends BaseWearableService {

    public WearableService() {
        super("BaseWearableService");
    }
}
