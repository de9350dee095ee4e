/*
 * Subclasses BaseTptnDialogActivity unchanged, so all its behaviour comes from that base class.
 */
package com.lorlavel.textplusgold.view.tptn;

import com.lorlavel.tplib.view.tptn.BaseTptnDialogActivity;

public class TptnDialogActivity extends BaseTptnDialogActivity {
}
