/*
 * Subclasses BaseNextplusUpgradeActivity unchanged, so all its behaviour comes from that base
 * class.
 */
package com.lorlavel.textplusgold.view.help;

import com.lorlavel.tplib.view.help.BaseNextplusUpgradeActivity;

public class NextplusUpgradeActivity extends BaseNextplusUpgradeActivity {
}
