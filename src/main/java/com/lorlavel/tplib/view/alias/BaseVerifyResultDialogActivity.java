/*
 * A title-less activity that exists only to show one phone-verification result alert. Which alert
 * appears is chosen by the boolean extra that getIntent writes. Both alerts dismiss and pop the
 * activity when OK is pressed. When there are no extras, isSuccess keeps its default of false and
 * the failure alert is shown.
 */
package com.lorlavel.tplib.view.alias;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.R;
import com.lorlavel.tplib.view.BaseActivity;

public abstract class BaseVerifyResultDialogActivity extends BaseActivity {
    public static final String IS_SUCCESS_EXTRA = "isSuccess";

    public static final int VALIDATE_SMS_SUCCESS = 0;
    public static final int VALIDATE_SMS_FAIL    = 1;

    public static final int VALIDATE_SMS_REQUEST_CODE = 745;

    private static final int VERIFY_SUCCESS_DIALOG = 0;
    private static final int VERIFY_FAILURE_DIALOG = 1;

    private boolean isSuccess;
    
    private BaseApp app;

    @Override
    public void onCreate (Bundle savedInstanceState) {
        // Configured before super.onCreate, and that order should be kept.
        getActivityHelper().setHasTitle(false);

        super.onCreate(savedInstanceState);

        app = BaseApp.getBaseApplication();

        final Bundle args = getIntent().getExtras();
        // No extras leaves isSuccess false, so the failure dialog is shown.
        if (null != args) {
            isSuccess = args.getBoolean(IS_SUCCESS_EXTRA);
        }

        // The dialog is requested at creation, so the activity's only content is this alert.
        if (isSuccess) {
            showDialog(VERIFY_SUCCESS_DIALOG);
        } else {
            showDialog(VERIFY_FAILURE_DIALOG);
        }
    }

    @Override
    public Dialog onCreateDialog (int id) {
        Dialog result;
        switch (id) {
        case VERIFY_SUCCESS_DIALOG:
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.phone_number_verified_title);
            builder.setMessage(R.string.phone_number_verified_message);
            // Cancelling with back skips the OK listener, so popActivity is not called on that
            // path.
            builder.setCancelable(true);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener () {
                @Override
                public void onClick (DialogInterface dialog, int id) {
                    // Dismissing before popActivity takes the dialog down before the activity
                    // itself is closed.
                    dialog.dismiss();
                    popActivity();
                }
            });

            result = builder.create();
            break;

        case VERIFY_FAILURE_DIALOG:
            AlertDialog.Builder badPinBuilder = new AlertDialog.Builder(this);
            badPinBuilder.setTitle(R.string.verify_phone_number_title);
            badPinBuilder.setMessage(R.string.verify_phone_number_message);
            // Same behaviour as the success dialog; only the title and message differ.
            badPinBuilder.setCancelable(true);
            badPinBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener () {
                @Override
                public void onClick (DialogInterface dialog, int id) {
                    dialog.dismiss();
                    popActivity();
                }
            });

            result = badPinBuilder.create();
            break;
        default:
            result = super.onCreateDialog(id);
        }
        return result;
    }

    /**
     * Targets the activity class the application supplies, which is why the base class is
     * abstract. The flag is read back in onCreate under IS_SUCCESS_EXTRA.
     */
    public static Intent getIntent(Context context, boolean isSuccess) {
        Intent intent = new Intent(context, (Class<?>)
            BaseApp.getBaseApplication().getVerifyResultDialogActivityClass());
        intent.putExtra(IS_SUCCESS_EXTRA, isSuccess);
        return intent;
    }
}
