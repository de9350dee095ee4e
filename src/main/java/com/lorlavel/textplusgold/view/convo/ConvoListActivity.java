package com.lorlavel.textplusgold.view.convo;

import android.support.v4.app.Fragment;

import com.lorlavel.tplib.view.BaseSinglePaneActivity;

/**
 * Hosts the convo list fragment in a single pane.
 */
public class ConvoListActivity extends BaseSinglePaneActivity {
    @Override
    protected Fragment onCreatePane() {
        return new ConvoListFragment();
    }
}
