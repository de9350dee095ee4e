/*
 * Shows a dialog where the user picks an abuse category from a spinner, can type a detail, and
 * flags either a conversation image or an avatar through the app's TextPlusAPI. newInstance puts
 * the ids, image URL and avatar flag into the fragment arguments and keeps the caller's callback
 * in a field. onCreate reads the arguments back, and onCreateDialog builds the view. The closed
 * spinner shows a hint until the user first touches it, and the selected item is copied into
 * flagType. The positive button sends flagType and the typed detail through flagAvatar or
 * flagImage, forwards the result to the caller's callback, and dismisses the dialog.
 */
package com.lorlavel.tplib.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.R;
import com.lorlavel.tplib.model.TextPlusAPI;
import com.lorlavel.tplib.util.UIUtils;

public class ImageFlagDialogFragment extends DialogFragment {

    private BaseApp app;

    /**
     * Held only in a field, not in the arguments, so a fragment the system recreates through its
     * no-argument constructor has a null callback; both flag methods check for null before
     * forwarding.
     */
    private TextPlusAPI.SimpleCallback callback;

    /**
     * Stays false until the first finger-up on the spinner; while it is false,
     * HintedSpinnerAdapter draws the hint text in the closed spinner instead of the selected item.
     */
    private boolean mSpinnerSelected = false;
    private HintedSpinnerAdapter spinnerAdapter;
    /**
     * Category label sent to the API; it is empty until the spinner reports a selection, and after
     * that it equals complaintItems at the selected position.
     */
    private String flagType;
    private String[] complaintItems;
    private String memberId;
    private String imageUrl;
    private long contactId; // used when flagging avatars
    private boolean isAvatar;

    private static final String MEMBER_ID_ARGUMENT = "memberId";
    private static final String CONTACT_ID_ARGUMENT = "contactId";
    private static final String IMAGE_URL_ARGUMENT = "imageUrl";
    private static final String IS_AVATAR_ARGUMENT = "isAvatar";

    /**
     * Packs everything except the callback into arguments so onCreate can rebuild the state from
     * the Bundle; contactId matters only when isAvatar is true.
     */
    public static ImageFlagDialogFragment newInstance(
            String memberId,
            long contactId,
            String imageUrl,
            boolean isAvatar,
            TextPlusAPI.SimpleCallback callback
    ) {
        ImageFlagDialogFragment dialog = new ImageFlagDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString(MEMBER_ID_ARGUMENT, memberId);
        bundle.putLong(CONTACT_ID_ARGUMENT, contactId);
        bundle.putString(IMAGE_URL_ARGUMENT, imageUrl);
        bundle.putBoolean(IS_AVATAR_ARGUMENT, isAvatar);
        dialog.setArguments(bundle);
        dialog.callback = callback;
        return dialog;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle arguments = getArguments();
        memberId = arguments.getString(MEMBER_ID_ARGUMENT);
        contactId = arguments.getLong(CONTACT_ID_ARGUMENT);
        imageUrl = arguments.getString(IMAGE_URL_ARGUMENT);
        isAvatar = arguments.getBoolean(IS_AVATAR_ARGUMENT);
        app = BaseApp.getBaseApplication();
        // The same array backs the spinner adapter, so a spinner position indexes it directly.
        complaintItems = getResources().getStringArray(R.array.image_abuse_type);

        // Reset on every create so a recreated dialog starts again with the hint shown and no
        // category chosen.
        mSpinnerSelected = false;
        flagType = "";
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View layout = null;
        Spinner spinner = null;

        LayoutInflater inflater = LayoutInflater.from(getActivity());

        layout = inflater.inflate(R.layout.image_fullscreen_flag, null, false);

        spinner = (Spinner) layout.findViewById(R.id.image_fullscreen_flag_type);
        spinnerAdapter = new HintedSpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item, android.R.id.text1, complaintItems);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(spinnerAdapter);
        // Returning false leaves the event to the spinner so it still opens its dropdown;
        // notifyDataSetChanged makes the closed view redraw with the real selected item once the
        // flag flips.
        spinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if ( motionEvent.getAction() == MotionEvent.ACTION_UP ) {
                    mSpinnerSelected = true;
                    spinnerAdapter.notifyDataSetChanged();
                }
                return false;
            }
        });
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                // pos refers to the same complaintItems array given to the adapter, so pos 2
                // stores the third label.
                flagType = complaintItems[pos];
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                //Do nothing
            }
        });

        // When UIUtils.isHoneycomb() is false, the description and detail text are set to white
        // and the spinner gets a light gray background.
        if (!UIUtils.isHoneycomb()) {
            TextView description = (TextView) layout.findViewById(R.id.image_fullscreen_flag_description);
            description.setTextColor(Color.WHITE);
            spinner.setBackgroundColor(Color.LTGRAY);
            TextView optional = (TextView) layout.findViewById(R.id.image_fullscreen_flag_detail);
            optional.setTextColor(Color.WHITE);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setView(layout);
        builder.setTitle(R.string.image_fullscreen_flag_title);
        // The flag method runs before dismiss(), while getDialog() still returns this dialog,
        // because both flag methods read the detail field from it.
        builder.setPositiveButton(R.string.image_fullscreen_flag_flag, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (isAvatar) {
                    flagAvatar();
                } else {
                    flagImage();
                }
                dismiss();
            }
        });

        return builder.create();
    }


    /**
     * Sends the image URL, the category and the typed detail to flagConvoPicMsg; detail stays
     * empty if the field is not found. The API result reaches the caller only through the wrapped
     * callback, and only when one was supplied.
     */
    private void flagImage() {
        EditText txtDescription = (EditText) getDialog().findViewById(R.id.image_fullscreen_flag_detail);
        String detail = "";
        if (txtDescription != null) {
            detail = txtDescription.getText().toString();
        }
        app.getTextPlusAPI().flagConvoPicMsg(
            imageUrl,
            flagType,
            detail,
            new TextPlusAPI.SimpleCallback() {
                @Override
                public void callback(Boolean data) {
                    if (callback != null) {
                        callback.callback(data);
                    }
                }
            }
        );
    }

    /**
     * Works like flagImage but calls flagAvatar, which also receives memberId and contactId to
     * identify whose avatar is flagged.
     */
    private void flagAvatar() {
        EditText txtDescription = (EditText) getDialog().findViewById(R.id.image_fullscreen_flag_detail);
        String detail = "";
        if (txtDescription != null) {
            detail = txtDescription.getText().toString();
        }
        app.getTextPlusAPI().flagAvatar(
                memberId, contactId,
            imageUrl,
            flagType,
            detail,
            new TextPlusAPI.SimpleCallback() {
                @Override
                public void callback(Boolean data) {
                    if (callback != null) {
                        callback.callback(data);
                    }
                }
            }
        );
    }



    /**
     * Leaves the dropdown rows to ArrayAdapter, since getDropDownView is not overridden, and
     * replaces only the closed spinner view.
     */
    private class HintedSpinnerAdapter extends ArrayAdapter<String> {
        private int mTextViewResourceId;
        private int mResource;

        public HintedSpinnerAdapter( Context context, int resource, int textViewResourceId, String[] objects ) {
            super( context, resource, textViewResourceId, objects );

            mResource = resource;
            mTextViewResourceId = textViewResourceId;
        }

        @Override
        public View getView( int position, View convertView, ViewGroup parent ) {
            View view = null;

            // After the first touch, this defers to ArrayAdapter so the closed spinner shows the
            // selected label.
            if ( mSpinnerSelected ) {
                view = super.getView(position, convertView, parent);
            } else {
                // A recycled convertView is reused as it is; it was inflated from the same
                // mResource, so the same text view id is present.
                if ( convertView == null ) {
                    LayoutInflater inflater =
                            (LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
                    convertView = inflater.inflate(mResource, null);
                }

                TextView tv = (TextView) convertView.findViewById(mTextViewResourceId);
                tv.setText(R.string.image_fullscreen_flag_complaint_title);

                view = convertView;
            }

            return view;
        }

    }
}
