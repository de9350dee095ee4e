/*
 * Subclasses BaseHelpActivity unchanged, so all its behaviour comes from that base class.
 */
package com.lorlavel.textplusgold.view.help;

import com.lorlavel.tplib.view.help.BaseHelpActivity;

public class HelpActivity extends BaseHelpActivity {
}
