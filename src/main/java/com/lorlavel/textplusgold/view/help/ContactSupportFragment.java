/*
 * Subclasses BaseContactSupportFragment unchanged, so all its behaviour comes from that base
 * class.
 */
package com.lorlavel.textplusgold.view.help;

import com.lorlavel.tplib.view.help.BaseContactSupportFragment;

public class ContactSupportFragment extends BaseContactSupportFragment {
}
