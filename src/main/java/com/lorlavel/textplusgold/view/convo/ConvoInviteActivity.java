/*
 * Extends BaseConvoInviteActivity; onCreatePane returns a new ConvoInviteFragment each time it is
 * called.
 */
package com.lorlavel.textplusgold.view.convo;

import android.support.v4.app.Fragment;

import com.lorlavel.tplib.view.convo.BaseConvoInviteActivity;

public class ConvoInviteActivity extends BaseConvoInviteActivity {
	@Override
	protected Fragment onCreatePane() {
		return new ConvoInviteFragment();
	}
}
