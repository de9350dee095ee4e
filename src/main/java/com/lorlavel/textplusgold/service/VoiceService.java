/*
 * Service with an empty body; all voice behavior is inherited from BaseVoiceService.
 */
package com.lorlavel.textplusgold.service;

import com.lorlavel.tplib.service.BaseVoiceService;

public class VoiceService extends BaseVoiceService {

}
