/*
 * Dialog fragment showing an alert with an optional title and message given as string resource IDs
 * and one OK button that only dismisses it; newInstance stores the IDs in the argument bundle so
 * they survive re-creation of the fragment.
 */
package com.lorlavel.tplib.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class AlertFragment extends DialogFragment {

    private static final String ARG_TITLE_ID = "com.lorlavel.tplib.view.ARG_TITLE_ID";
    private static final String ARG_MESSAGE_ID = "com.lorlavel.tplib.view.ARG_MESSAGE_ID";

    public static AlertFragment newInstance(int titleId, int messageId) {
        AlertFragment f = new AlertFragment();

        Bundle args = new Bundle();
        args.putInt(ARG_TITLE_ID, titleId);
        args.putInt(ARG_MESSAGE_ID, messageId);
        f.setArguments(args);

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        Bundle args = getArguments();
        // An ID of 0 means none, so that part is left out.
        if (args.getInt(ARG_TITLE_ID, 0) != 0) {
            builder.setTitle(args.getInt(ARG_TITLE_ID));
        }
        if (args.getInt(ARG_MESSAGE_ID, 0) != 0) {
            builder.setMessage(args.getInt(ARG_MESSAGE_ID));
        }
        builder.setPositiveButton(android.R.string.ok, null);

        return builder.create();
    }
}
