/*
 * Subclasses BaseManageAliasesActivity unchanged, so all its behaviour comes from that base class.
 */
package com.lorlavel.textplusgold.view.settings;

import com.lorlavel.tplib.view.settings.BaseManageAliasesActivity;

public class ManageAliasesActivity extends BaseManageAliasesActivity {
}
