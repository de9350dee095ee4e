/*
 * Subclasses BaseChangePasswordActivity unchanged, so all its behaviour comes from that base
 * class.
 */
package com.lorlavel.textplusgold.view.settings;

import com.lorlavel.tplib.view.settings.BaseChangePasswordActivity;

public class ChangePasswordActivity extends BaseChangePasswordActivity {
}
