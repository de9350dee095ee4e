/*
 * Extends BaseProfileRegistrationActivity; onCreatePane returns a new ProfileRegistrationFragment
 * each time it is called, and adds nothing else.
 */
package com.lorlavel.textplusgold.view.settings;

import android.support.v4.app.Fragment;

import com.lorlavel.tplib.view.settings.BaseProfileRegistrationActivity;

public class ProfileRegistrationActivity extends BaseProfileRegistrationActivity {
	@Override
	protected Fragment onCreatePane() {
		return new ProfileRegistrationFragment();
	}
}
