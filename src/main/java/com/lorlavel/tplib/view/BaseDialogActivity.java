package com.lorlavel.tplib.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.R;

/**
 * A screen that only shows one alert, for places that have no screen of their own to show it on
 * (a link handler that finishes at once). It closes with the alert.
 */
public abstract class BaseDialogActivity extends BaseActivity {

    /** The email verification link is no longer valid and the aliases were reset. */
    public static final int DIALOG_INVALID_LINK_SIGNED_OUT = 0;
    /** The email verification link is no longer valid. */
    public static final int DIALOG_INVALID_LINK = 1;

    private static final String EXTRA_DIALOG = "dialog";

    public static void showDialog(Context context, BaseApp app, int dialog) {
        Intent intent = new Intent(context, app.getDialogActivityClass());
        intent.putExtra(EXTRA_DIALOG, dialog);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getActivityHelper().setHasTitle(false);
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            showDialog(getIntent().getIntExtra(EXTRA_DIALOG, DIALOG_INVALID_LINK));
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        int message = id == DIALOG_INVALID_LINK_SIGNED_OUT ? R.string.dialog_invalid_link_signed_out_message : R.string.dialog_invalid_link_message;
        return new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_invalid_link_title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                })
                .create();
    }
}
