/*
 * Declares no members, so all behaviour is inherited from BaseInCallScreenFragment.
 */
package com.lorlavel.textplusgold.view.voice;

import com.lorlavel.tplib.view.voice.BaseInCallScreenFragment;

public class InCallScreenFragment extends BaseInCallScreenFragment {

}
