/*
 * Web view activity that differs from its base only by returning a new SimpleWebviewFragment as
 * its pane.
 */
package com.lorlavel.textplusgold.view;

import android.support.v4.app.Fragment;

import com.lorlavel.tplib.view.BaseSimpleWebviewActivity;

public class SimpleWebviewActivity extends BaseSimpleWebviewActivity {
    @Override
    protected Fragment onCreatePane() {
        return new SimpleWebviewFragment();
    }

}
