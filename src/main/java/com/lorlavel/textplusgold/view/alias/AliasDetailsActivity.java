package com.lorlavel.textplusgold.view.alias;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.lorlavel.tplib.view.BaseSinglePaneActivity;

/**
 * Hosts the alias details fragment in a single pane, set up as a sub-activity.
 */
public class AliasDetailsActivity extends BaseSinglePaneActivity {
    @Override
    protected Fragment onCreatePane() {
        return new AliasDetailsFragment();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getActivityHelper().setupSubActivity();
    }
}
