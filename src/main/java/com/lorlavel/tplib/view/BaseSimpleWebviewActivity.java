package com.lorlavel.tplib.view;

import android.os.Bundle;
import android.text.TextUtils;

/**
 * Hosts the web view fragment as a sub-screen titled with the title it is given.
 */
public abstract class BaseSimpleWebviewActivity extends BaseSinglePaneActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra(BaseSimpleWebviewFragment.EXTRA_TITLE);
        if (!TextUtils.isEmpty(title)) {
            setTitle(title);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getActivityHelper().setupSubActivity();
    }
}
