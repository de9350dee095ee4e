/*
 * Service with an empty body; all behavior is inherited from BaseBackgroundPullService.
 */
package com.lorlavel.textplusgold.service;

import com.lorlavel.tplib.service.BaseBackgroundPullService;

public class BackgroundPullService extends BaseBackgroundPullService {

}
