package com.lorlavel.textplusgold.view.multimedia;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.lorlavel.tplib.view.BaseSinglePaneActivity;

/**
 * Hosts the full screen picture fragment as a sub-activity.
 */
public class FullscreenImageActivity extends BaseSinglePaneActivity {
    @Override
    protected Fragment onCreatePane() {
        return new FullscreenImageFragment();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getActivityHelper().setupSubActivity();
    }
}
