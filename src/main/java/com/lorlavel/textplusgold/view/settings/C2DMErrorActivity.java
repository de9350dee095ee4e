/*
 * Subclasses BaseC2DMErrorActivity unchanged, so all its behaviour comes from that base class.
 */
package com.lorlavel.textplusgold.view.settings;

import com.lorlavel.tplib.view.settings.BaseC2DMErrorActivity;

public class C2DMErrorActivity extends BaseC2DMErrorActivity {
}
