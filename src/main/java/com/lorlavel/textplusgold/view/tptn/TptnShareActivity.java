/*
 * Subclasses BaseTptnShareActivity unchanged, so all its behaviour comes from that base class.
 */
package com.lorlavel.textplusgold.view.tptn;

import com.lorlavel.tplib.view.tptn.BaseTptnShareActivity;

public class TptnShareActivity extends BaseTptnShareActivity {
}
