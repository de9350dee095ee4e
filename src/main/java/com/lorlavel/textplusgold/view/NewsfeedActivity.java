package com.lorlavel.textplusgold.view;

import android.os.Bundle;

import com.lorlavel.textplusgold.R;
import com.lorlavel.tplib.view.BaseSimpleWebviewFragment;

/**
 * The news page, opened from the home menu and by tp:// news links: the web view screen with the
 * news address.
 */
public class NewsfeedActivity extends SimpleWebviewActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Callers give no address, and the pane reads it from the intent's extras.
        getIntent().putExtras(BaseSimpleWebviewFragment.getIntent(this,
                getString(R.string.newsfeed_url), getString(R.string.newsfeed_title)));
        super.onCreate(savedInstanceState);
    }
}
