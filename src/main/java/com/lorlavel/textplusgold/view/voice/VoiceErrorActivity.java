/*
 * Declares no members, so all behaviour is inherited from BaseVoiceErrorActivity.
 */
package com.lorlavel.textplusgold.view.voice;

import com.lorlavel.tplib.view.voice.BaseVoiceErrorActivity;

public class VoiceErrorActivity extends BaseVoiceErrorActivity {
}
