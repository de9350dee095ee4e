/*
 * Activity with an empty body; all behavior is inherited from BaseVoiceIntentActivity.
 */
package com.lorlavel.textplusgold.view;

import com.lorlavel.tplib.view.BaseVoiceIntentActivity;

public class VoiceIntentActivity extends BaseVoiceIntentActivity {

}
