/*
 * Declares no members, so all behaviour is inherited from BaseDialerFragment.
 */
package com.lorlavel.textplusgold.view.voice;

import com.lorlavel.tplib.view.voice.BaseDialerFragment;

public class DialerFragment extends BaseDialerFragment {
}
