/*
 * Declares no members, so all behaviour is inherited from BaseCallLogDetailsFragment.
 */
package com.lorlavel.textplusgold.view.voice;

import com.lorlavel.tplib.view.voice.BaseCallLogDetailsFragment;

public class CallLogDetailsFragment extends BaseCallLogDetailsFragment {
}
