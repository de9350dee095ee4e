package com.lorlavel.textplusgold.view.user;

import android.support.v4.app.Fragment;

import com.lorlavel.tplib.view.BaseSinglePaneActivity;

/**
 * Hosts the user details avatar fragment in a single pane.
 */
public class UserDetailsAvatarActivity extends BaseSinglePaneActivity {
    @Override
    protected Fragment onCreatePane() {
        return new UserDetailsAvatarFragment();
    }
}
