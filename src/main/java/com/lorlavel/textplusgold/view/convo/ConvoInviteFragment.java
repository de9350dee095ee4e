/*
 * Subclasses BaseConvoInviteFragment unchanged, so all its behaviour comes from that base class.
 */
package com.lorlavel.textplusgold.view.convo;

import com.lorlavel.tplib.view.convo.BaseConvoInviteFragment;

public class ConvoInviteFragment extends BaseConvoInviteFragment {
}
