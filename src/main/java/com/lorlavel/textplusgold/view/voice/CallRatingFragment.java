/*
 * Declares no members, so all behaviour is inherited from BaseCallRatingFragment.
 */
package com.lorlavel.textplusgold.view.voice;

import com.lorlavel.tplib.view.voice.BaseCallRatingFragment;

public class CallRatingFragment extends BaseCallRatingFragment {
}
