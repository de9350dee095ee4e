/*
 * Subclasses BaseFullscreenImageFragment unchanged, so all its behaviour comes from that base
 * class.
 */
package com.lorlavel.textplusgold.view.multimedia;

import com.lorlavel.tplib.view.multimedia.BaseFullscreenImageFragment;

public class FullscreenImageFragment extends BaseFullscreenImageFragment {
}
