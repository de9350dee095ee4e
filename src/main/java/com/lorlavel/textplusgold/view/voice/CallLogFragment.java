/*
 * Declares no members, so all behaviour is inherited from BaseCallLogFragment.
 */
package com.lorlavel.textplusgold.view.voice;

import com.lorlavel.tplib.view.voice.BaseCallLogFragment;

public class CallLogFragment extends BaseCallLogFragment {
}
