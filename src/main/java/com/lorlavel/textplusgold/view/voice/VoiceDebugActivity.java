package com.lorlavel.textplusgold.view.voice;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.lorlavel.tplib.view.BaseSinglePaneActivity;

/**
 * Hosts the voice debug fragment as a sub-activity; the settings screen's calling debug item
 * opens it.
 */
public class VoiceDebugActivity extends BaseSinglePaneActivity {
    @Override
    protected Fragment onCreatePane() {
        return new VoiceDebugFragment();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getActivityHelper().setupSubActivity();
    }
}
