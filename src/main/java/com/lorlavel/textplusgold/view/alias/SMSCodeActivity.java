/*
 * Activity that inherits from BaseSMSCodeActivity and only supplies a new SMSCodeFragment as its
 * pane.
 */
package com.lorlavel.textplusgold.view.alias;

import android.support.v4.app.Fragment;

import com.lorlavel.tplib.view.alias.BaseSMSCodeActivity;

public class SMSCodeActivity extends BaseSMSCodeActivity {

    @Override
    protected Fragment onCreatePane() {
        return new SMSCodeFragment();
    }

}
