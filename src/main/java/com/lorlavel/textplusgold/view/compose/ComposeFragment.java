/*
 * Subclasses BaseComposeFragment unchanged, so all its behaviour comes from that base class.
 */
package com.lorlavel.textplusgold.view.compose;

import com.lorlavel.tplib.view.compose.BaseComposeFragment;

public class ComposeFragment extends BaseComposeFragment {
}
