/*
 * Shows a single-choice list of region names under a formatted title and reports the result when
 * the dialog goes away. newInstance packs an optional owning fragment reference and the display
 * data into the arguments, and onCreate reads them back. The Continue button stays disabled until
 * some region is selected. onCancel raises a flag that onDismiss reads to pick the cancel or the
 * positive callback. That callback goes to the owning fragment if it implements the listener,
 * otherwise to the host activity. A dismissal that follows onDestroyView reports nothing.
 */
package com.lorlavel.tplib.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.R;

import java.util.HashMap;
import java.util.Map;

public class TptnRegionDialogFragment extends DialogFragment {
    /**
     * Implemented by the owning fragment or the host activity; the positive callback receives an
     * index into regionNames.
     */
    public interface TptnRegionDialogListener {
        public void onTptnRegionPositiveClick(int selectedRegionIndex);
        public void onTptnRegionCancel();
    }

    /**
     * Bundle keys written by newInstance and read back by onCreate.
     */
    private static final String FRAGMENT_ARGUMENT = "fragment";
    private static final String REGION_LABEL_ARGUMENT = "regionLabel";
    private static final String REGION_NAMES_ARGUMENT = "regionNames";
    private static final String SELECTED_REGION_ARGUMENT = "selectedRegion";

    private Fragment mFragment;
    private String regionLabel;
    private String[] regionNames;
    /**
     * Index into regionNames, negative when nothing is chosen; each tap on a list row overwrites
     * it.
     */
    private int selectedRegion;
    /**
     * Set only by onCancel, which runs before onDismiss for the same closing.
     */
    private boolean canceled;
    private boolean viewDestroyed;

    public static TptnRegionDialogFragment newInstance(Fragment fragment, String regionLabel, String[] regionNames, int selectedRegion) {
        TptnRegionDialogFragment regionFragment = new TptnRegionDialogFragment();
        Bundle args = new Bundle();
        if (fragment != null)
            fragment.getFragmentManager().putFragment(args, FRAGMENT_ARGUMENT, fragment);
        args.putString(REGION_LABEL_ARGUMENT, regionLabel);
        args.putStringArray(REGION_NAMES_ARGUMENT, regionNames);
        args.putInt(SELECTED_REGION_ARGUMENT, selectedRegion);
        regionFragment.setArguments(args);
        return regionFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        mFragment = getFragmentManager().getFragment(args, FRAGMENT_ARGUMENT);
        regionLabel = args.getString(REGION_LABEL_ARGUMENT);
        regionNames = args.getStringArray(REGION_NAMES_ARGUMENT);
        // A negative value such as -1 leaves the list unchecked and the Continue button disabled.
        selectedRegion = args.getInt(SELECTED_REGION_ARGUMENT);
        canceled = false;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(String.format(getString(R.string.select_a), regionLabel));
        // Picking any row makes a later Continue click valid, so the button is enabled here.
        builder.setSingleChoiceItems(regionNames, selectedRegion, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                selectedRegion = which;
                ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
            }
        });
        // With no listener the button still dismisses the dialog, so its result is delivered from
        // onDismiss with canceled still false.
        builder.setPositiveButton(R.string.btn_continue, null);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // cancel() runs onCancel before the dismissal, so the negative button ends on the
                // cancel callback.
                dialog.cancel();
            }
        });

        // Create the AlertDialog object and return it
        final AlertDialog dialog = builder.create();
        // The dialog is shown first because getButton returns null until the buttons exist.
        dialog.show();
        if (selectedRegion < 0)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        return dialog;
    }

    @Override
    public void onDestroyView() {
        // The dismissal that follows only takes the dialog down with its screen; it is not a choice
        // made by the user.
        viewDestroyed = true;
        super.onDestroyView();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (viewDestroyed)
            return;
        // Example: back pressed, or dismissed with selectedRegion at -1, gives onTptnRegionCancel.
        if (canceled || selectedRegion < 0) {
            if (mFragment instanceof TptnRegionDialogListener) {
                ((TptnRegionDialogListener) mFragment).onTptnRegionCancel();
            } else if (getActivity() instanceof TptnRegionDialogListener) {
                ((TptnRegionDialogListener) getActivity()).onTptnRegionCancel();
            }
        } else {
            // Example: names {"North","South"} with selectedRegion 1 logs "South" under the
            // "Region" key, then passes 1 to the listener.
            if (mFragment instanceof TptnRegionDialogListener) {
                Map<String, String> flurryParams = new HashMap<>();
                flurryParams.put("Region", regionNames[selectedRegion]);
                BaseApp.getBaseApplication().logEvent("Account/GetNewNumberRegion", flurryParams);
                ((TptnRegionDialogListener) mFragment).onTptnRegionPositiveClick(selectedRegion);
            } else if (getActivity() instanceof TptnRegionDialogListener) {
                Map<String, String> flurryParams = new HashMap<>();
                flurryParams.put("Region", regionNames[selectedRegion]);
                BaseApp.getBaseApplication().logEvent("Account/GetNewNumberRegion", flurryParams);
                ((TptnRegionDialogListener) getActivity()).onTptnRegionPositiveClick(selectedRegion);
            }
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        canceled = true;
    }
}
