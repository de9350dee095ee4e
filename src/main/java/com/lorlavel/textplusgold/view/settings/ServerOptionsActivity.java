package com.lorlavel.textplusgold.view.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.lorlavel.tplib.view.BaseSinglePaneActivity;

/**
 * Hosts the server options fragment as a sub-activity; the settings screen's server options item
 * opens it.
 */
public class ServerOptionsActivity extends BaseSinglePaneActivity {
    @Override
    protected Fragment onCreatePane() {
        return new ServerOptionsFragment();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getActivityHelper().setupSubActivity();
    }
}
