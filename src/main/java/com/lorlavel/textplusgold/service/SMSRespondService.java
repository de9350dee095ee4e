/*
 * Service with an empty body; all behavior is inherited from BaseSMSRespondService.
 */
package com.lorlavel.textplusgold.service;

import com.lorlavel.tplib.service.BaseSMSRespondService;

public class SMSRespondService extends BaseSMSRespondService {

}
