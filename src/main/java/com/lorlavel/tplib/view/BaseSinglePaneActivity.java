package com.lorlavel.tplib.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.lorlavel.tplib.R;

/**
 * A screen that hosts one fragment, made by {@link #onCreatePane()}, with the intent's extras as
 * its arguments, above the banner ad of the screens that show one.
 */
public abstract class BaseSinglePaneActivity extends BaseActivity {

    private Fragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_singlepane_empty);
        insertAd();

        if (savedInstanceState == null) {
            mFragment = onCreatePane();
            mFragment.setArguments(intentToFragmentArguments(getIntent()));
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.root_container, mFragment)
                    .commit();
        } else {
            mFragment = getSupportFragmentManager().findFragmentById(R.id.root_container);
        }
    }

    /**
     * Makes the fragment this screen shows.
     */
    protected abstract Fragment onCreatePane();

    public Fragment getFragment() {
        return mFragment;
    }
}
