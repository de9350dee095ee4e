/*
 * Service with an empty body; all billing behavior is inherited from BaseBillingService.
 */
package com.lorlavel.textplusgold.service;

import com.lorlavel.tplib.service.BaseBillingService;

public class BillingService extends BaseBillingService {

}
