/*
 * Declares no members, so all behaviour is inherited from BaseVoiceDebugFragment.
 */
package com.lorlavel.textplusgold.view.voice;

import com.lorlavel.tplib.view.voice.BaseVoiceDebugFragment;

public class VoiceDebugFragment extends BaseVoiceDebugFragment {

}
