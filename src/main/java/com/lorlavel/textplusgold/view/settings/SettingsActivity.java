/*
 * Subclasses BaseSettingsActivity unchanged, so all its behaviour comes from that base class.
 */
package com.lorlavel.textplusgold.view.settings;

import com.lorlavel.tplib.view.settings.BaseSettingsActivity;

public class SettingsActivity extends BaseSettingsActivity {
}
