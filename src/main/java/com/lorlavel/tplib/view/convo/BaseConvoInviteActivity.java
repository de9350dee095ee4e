package com.lorlavel.tplib.view.convo;

import android.os.Bundle;

import com.lorlavel.tplib.view.BaseSinglePaneActivity;

/**
 * Hosts an invitation to a convo in a single pane, set up as a sub-activity.
 */
public abstract class BaseConvoInviteActivity extends BaseSinglePaneActivity {
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getActivityHelper().setupSubActivity();
    }
}
