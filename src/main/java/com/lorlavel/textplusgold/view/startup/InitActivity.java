/*
 * Subclasses BaseInitActivity unchanged, so all its behaviour comes from that base class.
 */
package com.lorlavel.textplusgold.view.startup;

import com.lorlavel.tplib.view.startup.BaseInitActivity;

public class InitActivity extends BaseInitActivity {
}
