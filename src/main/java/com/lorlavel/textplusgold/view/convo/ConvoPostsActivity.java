/*
 * Extends BaseConvoPostsActivity; onCreatePane returns a new ConvoPostsFragment each time it is
 * called.
 */
package com.lorlavel.textplusgold.view.convo;

import android.support.v4.app.Fragment;

import com.lorlavel.tplib.view.convo.BaseConvoPostsActivity;

public class ConvoPostsActivity extends BaseConvoPostsActivity {
	@Override
	protected Fragment onCreatePane() {
		return new ConvoPostsFragment();
	}
}
