package com.lorlavel.textplusgold.view.alias;

import android.support.v4.app.Fragment;

import com.lorlavel.tplib.view.BaseSinglePaneActivity;

/**
 * Hosts the alias details fragment in a single pane.
 */
public class AliasDetailsActivity extends BaseSinglePaneActivity {
    @Override
    protected Fragment onCreatePane() {
        return new AliasDetailsFragment();
    }
}
