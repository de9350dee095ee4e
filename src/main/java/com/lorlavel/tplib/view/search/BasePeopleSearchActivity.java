/*
 * Base activity for people search; after creation it has its activity helper set the screen up as
 * a sub-activity.
 */
package com.lorlavel.tplib.view.search;

import android.os.Bundle;

import com.lorlavel.tplib.view.BaseSinglePaneActivity;

public abstract class BasePeopleSearchActivity extends BaseSinglePaneActivity {

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        getActivityHelper().setupSubActivity();
    }
}
