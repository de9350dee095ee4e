/*
 * Subclasses BaseVideoPlayerActivity unchanged, so all its behaviour comes from that base class.
 */
package com.lorlavel.textplusgold.view.multimedia;

import com.lorlavel.tplib.view.multimedia.BaseVideoPlayerActivity;

public class VideoPlayerActivity extends BaseVideoPlayerActivity {
}
