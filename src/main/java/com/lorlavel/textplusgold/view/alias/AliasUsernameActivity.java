/*
 * Single-pane activity that hosts an AliasUsernameFragment and sets itself up as a sub-activity
 * once creation finishes. It handles the settings menu item itself and leaves every other item to
 * its base class.
 */
package com.lorlavel.textplusgold.view.alias;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.lorlavel.textplusgold.R;
import com.lorlavel.tplib.view.BaseSinglePaneActivity;
import com.lorlavel.tplib.view.settings.BaseSettingsActivity;

public class AliasUsernameActivity extends BaseSinglePaneActivity {
    @Override
    protected Fragment onCreatePane() {
        return new AliasUsernameFragment();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after super.onPostCreate, so the base class has finished its own post-create setup
        // first.
        getActivityHelper().setupSubActivity();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as true because the settings branch consumes the event; only other items take the
        // base class result.
        boolean out = true;
        if (item.getItemId() == R.id.menu_settings) {
            pushActivity(BaseSettingsActivity.getIntent(this, false, false, true));
        } else {
            out = super.onOptionsItemSelected(item);
        }
        return out;
    }
}
