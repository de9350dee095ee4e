/*
 * Subclasses BaseProfileRegistrationFragment unchanged, so all its behaviour comes from that base
 * class.
 */
package com.lorlavel.textplusgold.view.settings;

import com.lorlavel.tplib.view.settings.BaseProfileRegistrationFragment;

public class ProfileRegistrationFragment extends BaseProfileRegistrationFragment {
}
