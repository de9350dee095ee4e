package com.lorlavel.textplusgold.view.user;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.lorlavel.tplib.view.BaseSinglePaneActivity;

/**
 * Hosts the user details edit fragment in a single pane, set up as a sub-activity.
 */
public class UserDetailsEditActivity extends BaseSinglePaneActivity {
    @Override
    protected Fragment onCreatePane() {
        return new UserDetailsEditFragment();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getActivityHelper().setupSubActivity();
    }
}
