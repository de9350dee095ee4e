package com.lorlavel.tplib.view.help;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.R;
import com.lorlavel.tplib.view.BaseActivity;

/**
 * Offers the upgrade to the newer app: its store page, or going back.
 */
public abstract class BaseNextplusUpgradeActivity extends BaseActivity implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.app_upgrade);

        findViewById(R.id.upgrade_button).setOnClickListener(this);
        findViewById(R.id.upgrade_later_button).setOnClickListener(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getActivityHelper().setupSubActivity();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.upgrade_button) {
            app.logEvent("Upgrade/Accepted");
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(getString(R.string.free_market_link, getString(R.string.upgrade_package))));
            if (BaseApp.isIntentSupported(intent)) {
                startActivity(intent);
            } else {
                showAlert(R.string.upgrade_title, R.string.upgrade_no_store);
            }
        } else {
            app.logEvent("Upgrade/Later");
            popActivity();
        }
    }
}
