/*
 * Lets a logged-in user edit their profile and sends each change to the server through the app's
 * API client. The profile covers first and last name, signature, birthday, gender, location and
 * avatar. onCreateView inflates the layout and wires each row and field to this fragment's onClick
 * or to per-field listeners; onActivityCreated then fills the screen from UserPrefs and asks the
 * server for a fresh member record, repainting through updateProfileGUI when it arrives. Name,
 * birthday and gender edits disable the views, send one request and re-enable them in its
 * callback, while the signature is only written to UserPrefs. A new avatar comes back through
 * onActivityResult, is decoded and uploaded, and the member record is then polled until its avatar
 * URL changes.
 */
package com.lorlavel.tplib.view.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;
import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.R;
import com.lorlavel.tplib.data.EmailAddress;
import com.lorlavel.tplib.data.TimeInterval;
import com.lorlavel.tplib.data.Username;
import com.lorlavel.tplib.data.Validator;
import com.lorlavel.tplib.model.BaseContacts;
import com.lorlavel.tplib.model.LorlavelMember;
import com.lorlavel.tplib.model.TextPlusAPI;
import com.lorlavel.tplib.model.UserPrefs;
import com.lorlavel.tplib.smslib.util.MmsUtil;
import com.lorlavel.tplib.util.BitmapUtil;
import com.lorlavel.tplib.util.IconListAdapter;
import com.lorlavel.tplib.util.Objects;
import com.lorlavel.tplib.util.UIUtils;
import com.lorlavel.tplib.view.BaseFragment;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseUserDetailsEditFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Dialog id passed to showDialog; the picker is built once in onCreateDialog and reset to
     * birthDate in onPrepareDialog before each showing.
     */
    private static final int DIALOG_DATE = 998;

    private static final int DIALOG_GENDER = 997;

    /**
     * Lowest year the birthday picker opens on: a stored birth year before 1901 is raised to 1901
     * when the dialog is created or prepared.
     */
    private static final int DIALOG_YEAR_LIMIT = 1901;
    private static final int DIALOG_PICTURE = 1902;
    private static final int DIALOG_NO_NETWORK_CONNECTION = 1904;

    /**
     * Earliest date the picker may scroll to; onDateChanged snaps anything before it back to this
     * day.
     */
    private static final TimeInterval MIN_DATE = TimeInterval.yearMonthDay(1901, 1, 1);
    /**
     * Latest allowed birthday, computed once when the class is initialised, so it stays fixed for
     * the life of the process. Dates after it get the under-13 toast in onDateSet and are snapped
     * back in onDateChanged.
     */
    private static final TimeInterval MAX_DATE = new TimeInterval().dateYearsAgo(13);

    /**
     * Request codes for startActivityForResult; onActivityResult switches on them to route each
     * result.
     */
    private static final int PICK_PHOTO_REQUEST_CODE = 999;
    private static final int CAPTURE_PHOTO_REQUEST_CODE = 997;
    private static final int SET_LOCATION_REQUEST_CODE = 995;

    /**
     * Drawable id resolved from the theme in onCreate and used as the icon of the picture dialog.
     */
    private int btnAttachment;

    /**
     * Set to IMAGE once a picked or captured photo decodes to a bitmap.
     */
    MmsUtil.AttachmentType attachmentType = MmsUtil.AttachmentType.NONE;

    /**
     * Bound in configureInfoTableRow, so onClick and the listeners that read these fields rely on
     * onCreateView having run first.
     */
    private EditText firstNameView;
    private EditText lastNameView;

    private EditText signatureEditText;

    /**
     * Birthday shown in the picker and used as the "current" value by updateDOB. It starts at 18
     * years back, is reloaded from UserPrefs by updateProfileGUI, and changes afterwards only when
     * the server accepts a new date.
     */
    private TimeInterval birthDate = new TimeInterval().dateYearsAgo(18);

    /**
     * Polls left while waiting for the server to report a new avatar URL; getNewAvatarURL resets
     * it to 10 and each attempt decrements it.
     */
    private int newAvatarAttemptsRemaining;

    /**
     * Adds the menu holding the done item that onOptionsItemSelected handles.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.user_details_edit_menu_items, menu);

    }

    /**
     * The done item reads the three fields straight from the current view, trimming each, instead
     * of using the cached field references.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        if (item.getItemId() == R.id.menu_done) {
            EditText firstNameView = (EditText) getView().findViewById(R.id.userProfile_table_firstName_value);
            EditText lastNameView = (EditText) getView().findViewById(R.id.userProfile_table_lastName_value);
            EditText signatureEditText = (EditText) getView().findViewById(R.id.userProfile_table_signature_value);
            String firstname = firstNameView.getText().toString().trim();
            String lastname = lastNameView.getText().toString().trim();
            String signature = signatureEditText.getText().toString().trim();

            UserPrefs.Editor editor = getApp().getUserPrefs().edit();
            // The signature is committed before the name is checked, so it is saved even when
            // updateName rejects the name and the screen stays open.
            editor.setSignature(signature).commit();

            // updateName is called with false so the "profile" toasts are shown. It returns true
            // once a request has been sent, not once the server confirms, so the screen closes
            // while the update is still in flight.
            if (updateName(lastname, firstname, false)) {
                getActivity().onBackPressed();
            }

            // The done item always counts as handled, whether or not the name passed validation.
            handled = true;

        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;

    }

    /**
     * Resolves the themed attachment icon once per fragment instance.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int[] attrs = new int[] { R.attr.btnAttachment };
        TypedArray ta = getActivity().obtainStyledAttributes(attrs);
        // Falls back to R.drawable.btn_attachment when the current theme does not define the
        // attribute.
        btnAttachment = ta.getResourceId(0, R.drawable.btn_attachment);
        // A TypedArray must be recycled after use so the framework can reuse it.
        ta.recycle();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.user_details_edit, container, false);

        configureAvatarOnClick(root);
        // This binds firstNameView, lastNameView and signatureEditText; onClick dereferences them,
        // so it has to run before any click can arrive.
        configureInfoTableRow(root);

        // The camera icon is only made visible when the layout contains it; a tap on it opens the
        // same picture dialog as the avatar.
        View cameraIcon = root.findViewById(R.id.camera_icon);
        if (cameraIcon != null) {
            cameraIcon.setVisibility(View.VISIBLE);
        }

        return root;
    }

    /**
     * Routes every click registered with this fragment by view id. A tap on a name or signature
     * field shows the keyboard and moves the cursor to the end of the text, e.g. "Ann" puts it at
     * index 3. A tap on the surrounding row does the same but first moves focus, because the tap
     * landed on the row rather than on the field.
     */
    @Override
    public void onClick(View view) {
        int viewId = view.getId();

        if (viewId == R.id.user_details_avatar) {
            // Logged before the dialog opens, so every avatar tap is counted, even when the user
            // then cancels.
            app.logEvent("Account/AvatarTapped");

            showDialog(DIALOG_PICTURE);

        } else if (viewId == R.id.userProfile_table_firstName_value) {
            setSoftKeyboardVisible(firstNameView, true);
            int length = firstNameView.getText().toString().length();
            firstNameView.setSelection(length);

        } else if (viewId == R.id.userProfile_table_lastName_value) {
            setSoftKeyboardVisible(lastNameView, true);
            int length = lastNameView.getText().toString().length();
            lastNameView.setSelection(length);

        } else if (viewId == R.id.userProfile_table_signature_value) {
            setSoftKeyboardVisible(signatureEditText, true);
            int length = signatureEditText.getText().toString().length();
            signatureEditText.setSelection(length);

        } else if (viewId == R.id.userProfile_table_row_signature) {
            signatureEditText.requestFocus();
            setSoftKeyboardVisible(signatureEditText, true);
            int length = signatureEditText.getText().toString().length();
            signatureEditText.setSelection(length);

        } else if (viewId == R.id.userProfile_table_row_firstName) {
            firstNameView.requestFocus();
            setSoftKeyboardVisible(firstNameView, true);
            int length = firstNameView.getText().toString().length();
            firstNameView.setSelection(length);

        } else if (viewId == R.id.userProfile_table_row_lastName) {
            lastNameView.requestFocus();
            setSoftKeyboardVisible(lastNameView, true);
            int length = lastNameView.getText().toString().length();
            lastNameView.setSelection(length);

        } else if (viewId == R.id.userProfile_table_row_location) {
            // Location is edited in a separate activity; onActivityResult rereads city, postal
            // code and country from UserPrefs under this request code.
            pushActivity(app.getUserDetailsEditLocationActivityClass(), SET_LOCATION_REQUEST_CODE);

        } else if (viewId == R.id.userProfile_table_row_birthday) {
            // The birthday and gender rows only open dialogs; the server is contacted from the
            // dialogs' own callbacks.
            showDialog(DIALOG_DATE);

        } else if (viewId == R.id.userProfile_table_row_gender) {
            showDialog(DIALOG_GENDER);

        } else if (viewId == R.id.camera_icon) {
            showDialog(DIALOG_PICTURE);
        }
    }

    /**
     * The avatar image is clickable and opens the picture dialog through onClick.
     */
    private void configureAvatarOnClick(View root) {
        root.findViewById(R.id.user_details_avatar).setOnClickListener(this);
    }

    /**
     * Binds the text fields and gives each name field three ways to submit: the IME done action, a
     * newline reaching the text, and a hardware Enter key. Each path reads both fields, trims
     * them, and calls updateName with true, so an empty first or last name brings up an alert
     * rather than a request.
     */
    private void configureInfoTableRow(View root) {

        firstNameView = ((EditText) root.findViewById(R.id.userProfile_table_firstName_value));
        lastNameView = ((EditText) root.findViewById(R.id.userProfile_table_lastName_value));

        // One filter array is shared by both name fields; LengthFilter(19) caps each name at 19
        // characters, so pasting 25 characters keeps only the first 19.
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(19);
        firstNameView.setFilters(filterArray);
        lastNameView.setFilters(filterArray);

        firstNameView.setOnClickListener(this);
        lastNameView.setOnClickListener(this);

        // Hides the soft keyboard whenever the field loses focus, e.g. when the user taps another
        // row.
        firstNameView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    setSoftKeyboardVisible(firstNameView, false);
                }
            }
        });

        lastNameView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    setSoftKeyboardVisible(lastNameView, false);
                }
            }
        });

        // updateProfileGUI sets IME_ACTION_DONE on both name fields; any other action returns
        // false so the default editor handling still runs.
        firstNameView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = true;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    setSoftKeyboardVisible(firstNameView, false);
                    String firstname = firstNameView.getText().toString().trim();
                    String lastname = lastNameView.getText().toString().trim();
                    updateName(lastname, firstname, true);
                } else {
                    handled = false;
                }

                return handled;
            }
        });

        lastNameView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = true;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    setSoftKeyboardVisible(lastNameView, false);
                    String firstname = firstNameView.getText().toString().trim();
                    String lastname = lastNameView.getText().toString().trim();
                    updateName(lastname, firstname, true);
                } else {
                    handled = false;
                }

                return handled;
            }
        });

        // Detects a line break by comparing lengths with and without "\n": "Ann\n" is 4 characters
        // and 3 after the replace, so the name is submitted. The newline stays in the field, but
        // trim strips it at either end, so "Ann" is what gets sent.
        firstNameView.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String str = s.toString().replace("\n", "");
                if (str.length() < s.toString().length()) {
                    setSoftKeyboardVisible(firstNameView, false);
                    String firstname = firstNameView.getText().toString().trim();
                    String lastname = lastNameView.getText().toString().trim();
                    updateName(lastname, firstname, true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        lastNameView.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String str = s.toString().replace("\n", "");
                if (str.length() < s.toString().length()) {
                    setSoftKeyboardVisible(lastNameView, false);
                    String firstname = firstNameView.getText().toString().trim();
                    String lastname = lastNameView.getText().toString().trim();
                    updateName(lastname, firstname, true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Reacts only to ACTION_DOWN of Enter, so the paired ACTION_UP does not send the name a
        // second time. Returning true consumes the key before the field sees it, so a hardware
        // Enter inserts no newline.
        firstNameView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = true;
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    setSoftKeyboardVisible(lastNameView, false);
                    String firstname = firstNameView.getText().toString().trim();
                    String lastname = lastNameView.getText().toString().trim();
                    updateName(lastname, firstname, true);
                } else {
                    handled = false;
                }
                return handled;
            }
        });

        lastNameView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = true;
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    setSoftKeyboardVisible(lastNameView, false);
                    String firstname = firstNameView.getText().toString().trim();
                    String lastname = lastNameView.getText().toString().trim();
                    updateName(lastname, firstname, true);
                } else {
                    handled = false;
                }

                return handled;
            }
        });

        // The signature is only stored locally in UserPrefs; unlike the name, no server request is
        // made for it here.
        signatureEditText = (EditText)root.findViewById(R.id.userProfile_table_signature_value);

        // Same newline check as the name fields. Here the text is stored as typed, newline
        // included, whereas the done action below trims it first.
        signatureEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String str = s.toString().replace("\n", "");
                if (str.length() < s.toString().length()) {
                    setSoftKeyboardVisible(signatureEditText, false);
                    app.getUserPrefs().edit().setSignature(s.toString()).commit();
                    Toast.makeText(getActivity(), R.string.user_information_update_signature_update, Toast.LENGTH_LONG).show();
                }
            }
        });

        // On the done action the trimmed signature is committed and a toast confirms the change;
        // other actions fall through to default handling.
        signatureEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = true;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    setSoftKeyboardVisible(signatureEditText, false);
                    String signature = signatureEditText.getText().toString().trim();
                    UserPrefs.Editor editor = getApp().getUserPrefs().edit();
                    editor.setSignature(signature).commit();
                    Toast toast = Toast.makeText(getActivity(), R.string.user_information_update_signature_update, Toast.LENGTH_LONG);
                    toast.show();
                } else {
                    handled = false;
                }

                return handled;
            }
        });

        // Like the name fields, the keyboard is hidden when the signature field loses focus.
        signatureEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    setSoftKeyboardVisible(signatureEditText, false);
                }
            }
        });

        // Each row and the camera icon route to onClick; the field itself is registered too, so
        // tapping inside it also moves the cursor to the end.
        signatureEditText.setOnClickListener(this);

        root.findViewById(R.id.userProfile_table_row_signature).setOnClickListener(this);
        root.findViewById(R.id.userProfile_table_row_firstName).setOnClickListener(this);
        root.findViewById(R.id.userProfile_table_row_lastName).setOnClickListener(this);
        root.findViewById(R.id.userProfile_table_row_location).setOnClickListener(this);
        root.findViewById(R.id.userProfile_table_row_birthday).setOnClickListener(this);
        root.findViewById(R.id.userProfile_table_row_gender).setOnClickListener(this);
        root.findViewById(R.id.camera_icon).setOnClickListener(this);
    }

    /**
     * Fills the screen from cached UserPrefs at once, then asks the server for the member by every
     * stored identifier. The callback repaints only on a non-null result, and updateProfileGUI
     * reads UserPrefs again, so the screen only changes if that request updated the stored values.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (app.getUserPrefs().isLoggedIn()) {
            UserPrefs userPrefs = app.getUserPrefs();

            String memberId = userPrefs.getMemberId();
            Username username = userPrefs.getUsername();
            Phonenumber.PhoneNumber phone = userPrefs.getPhone();
            EmailAddress email = userPrefs.getEmailAddress();
            Phonenumber.PhoneNumber tptn = userPrefs.getTptnPhoneNumber();

            updateProfileGUI();

            app.getTextPlusAPI().getLorlavelMember(memberId, username, phone, email, tptn, new TextPlusAPI.DataCallback<LorlavelMember>() {
                @Override
                public void callback(LorlavelMember data) {
                    if (data != null) {
                        updateProfileGUI();
                    }

                }
            });
        }
        // Checked whether or not the user is logged in, so the offline dialog appears on entry
        // whenever there is no connection.
        if (!app.isNetworkConnected()) {
            showDialog(DIALOG_NO_NETWORK_CONNECTION);
        }
    }

    /**
     * Does nothing once the view is gone, so the late callback from getLorlavelMember cannot touch a
     * destroyed layout.
     */
    private void updateProfileGUI() {
        View root = getView();
        if (root != null) {
            UserPrefs userPrefs = app.getUserPrefs();

            // A missing stored birthday falls back to 18 years back, the same default the field
            // starts with.
            birthDate = userPrefs.getDOB();
            if (birthDate == null) {
                birthDate = new TimeInterval().dateYearsAgo(18);
            }

            String realname = userPrefs.getNickname();
            String country = userPrefs.getCountryCode();
            String city = userPrefs.getCity();
            String zip = userPrefs.getPostalCode();
            String dob = birthDate.toShortFormat();
            String gender = userPrefs.getGender();
            // Location text is composed from city, postal code and country; the same call is used
            // in onActivityResult after the location screen returns.
            String location = LorlavelMember.getLocation(city, zip, country);
            String signature = userPrefs.getSignature();
            Objects.indexOf(getResources().getStringArray(R.array.gender), gender);
            ((TextView)root.findViewById(R.id.user_details_name)).setText(realname);
            ((TextView) root.findViewById(R.id.user_details_age)).setText(dob);
            ((TextView) root.findViewById(R.id.user_details_location)).setText(location);

            // Split realname into first name and last name
            String[] firstlastName = getFirstLastName(realname);

            ((TextView)root.findViewById(R.id.userProfile_table_firstName_value)).setText(firstlastName[0]);
            ((TextView)root.findViewById(R.id.userProfile_table_lastName_value)).setText(firstlastName[1]);

            ((TextView)root.findViewById(R.id.userProfile_table_location_value)).setText(location);
            ((TextView)root.findViewById(R.id.userProfile_table_birthday_value)).setText(dob);
            ((TextView)root.findViewById(R.id.userProfile_table_gender_value)).setText(gender);

            ((TextView)root.findViewById(R.id.userProfile_table_firstName_value)).setImeOptions(EditorInfo.IME_ACTION_DONE);
            ((TextView)root.findViewById(R.id.userProfile_table_lastName_value)).setImeOptions(EditorInfo.IME_ACTION_DONE);

            ((EditText)root.findViewById(R.id.userProfile_table_signature_value)).setText(signature);
            ((EditText)root.findViewById(R.id.userProfile_table_signature_value)).setImeOptions(EditorInfo.IME_ACTION_DONE);

            // Reloads the avatar image from the URL currently in UserPrefs.
            updateAvatar(true);
        }
    }

    /**
     * Splits at the last space, so all but the final word become the first name: "Mary Ann Lee"
     * gives ["Mary Ann", "Lee"]. With no space the whole string is the first name and the last is
     * "", and "Ann " gives ["Ann", ""]. realname must not be null, since lastIndexOf is called on
     * it directly.
     */
    private String[] getFirstLastName(String realname) {
        String[] result;
        int indexOfSpace = realname.lastIndexOf(' ');
        result = new String[2];
        String firstname = "";
        String lastname = "";
        if (indexOfSpace != -1) {
            firstname = realname.substring(0, indexOfSpace).trim();
            lastname = realname.substring(indexOfSpace + 1).trim();
            result[0] = firstname;
            result[1] = lastname;
        } else {
            firstname = realname;
            lastname = "";
            result[0] = firstname;
            result[1] = lastname;
        }
        return result;
    }

    /**
     * Runs before each showing of a dialog; the date picker is moved to the current birthDate
     * because the dialog object outlives a single showing.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case DIALOG_DATE: {
                ((DatePickerDialog)dialog).updateDate(
                    birthDate.getYear() >= DIALOG_YEAR_LIMIT ? birthDate.getYear() : DIALOG_YEAR_LIMIT,
                    birthDate.getMonth() - 1, birthDate.getDay()
                );

                break;
            }
        }
    }

    /**
     * Builds a dialog for each id passed to showDialog; any id not handled below yields null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // The tapped index is looked up in the same R.array.gender that fills the list, so
            // item and value stay aligned.
            case DIALOG_GENDER: {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.user_information_gender_dialog_title);
                builder.setItems(R.array.gender, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        updateGender(getResources().getStringArray(R.array.gender)[which], true);
                    }
                });

                return builder.create();

            }
            // onDateSet checks its cases in order. A date after MAX_DATE shows the under-13 toast
            // and saves nothing. Exactly 18 years back is saved. A user whose stored birthday
            // makes them an adult, picking a later date, gets a warning and nothing changes, e.g.
            // someone stored as 30 who picks a date 16 years back. Any other date is saved.
            case DIALOG_DATE: {
                DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        TimeInterval userDOB = app.getUserPrefs().getDOB();
                        // Computed on every callback, unlike MAX_DATE, which is fixed when the
                        // class is initialised.
                        TimeInterval eighteenYearsOldToday = new TimeInterval().dateYearsAgo(18);
                        TimeInterval newBirthday = TimeInterval.yearMonthDay(year, monthOfYear + 1, dayOfMonth);

                        if (newBirthday.getMillis() > MAX_DATE.getMillis()) {
                            Toast toast = Toast.makeText(getActivity(), R.string.user_details_under_13_error, Toast.LENGTH_LONG);
                            toast.show();
                        } else if (newBirthday.getYear() == eighteenYearsOldToday.getYear()
                                && newBirthday.getMonth() == eighteenYearsOldToday.getMonth()
                                && newBirthday.getDay() == eighteenYearsOldToday.getDay()) {
                            // This exact day is matched on year, month and day alone, so any time
                            // of day carried by either value plays no part, and it is saved before
                            // the adult-to-minor test can block it.
                            updateDOB(newBirthday, true);
                        } else if (userDOB != null
                                && userDOB.compareTo(eighteenYearsOldToday) <= 0
                                && newBirthday.compareTo(eighteenYearsOldToday) > 0) {
                            Toast toast = Toast.makeText(getActivity(), R.string.user_details_adult_to_minor_warning, Toast.LENGTH_LONG);
                            toast.show();
                        } else {
                            updateDOB(newBirthday, true);
                        }
                    }
                };

                // The picker opens on birthDate with the year raised to at least 1901. Its
                // onDateChanged override keeps scrolling inside [MIN_DATE, MAX_DATE] by snapping
                // the spinner back to the nearest bound.
                return new DatePickerDialog(getActivity(), dateSetListener,
                        birthDate.getYear() >= DIALOG_YEAR_LIMIT ? birthDate.getYear() : DIALOG_YEAR_LIMIT,
                        birthDate.getMonth() - 1, birthDate.getDay()) {
                    @Override
                    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        TimeInterval date = TimeInterval.yearMonthDay(year, monthOfYear + 1, dayOfMonth);
                        if (date.getMillis() < MIN_DATE.getMillis()) {
                            view.updateDate(MIN_DATE.getYear(), MIN_DATE.getMonth() - 1, MIN_DATE.getDay());
                        } else {
                            // The last allowed day is accepted by its fields before the
                            // millisecond comparison, so it is never snapped away, however the two
                            // millisecond values compare.
                            if (date.getYear() == MAX_DATE.getYear()
                                    && date.getMonth() == MAX_DATE.getMonth()
                                    && date.getDay() == MAX_DATE.getDay()) {
                                super.onDateChanged(view, year, monthOfYear, dayOfMonth);
                            } else if (date.getMillis() > MAX_DATE.getMillis()) {
                                view.updateDate(MAX_DATE.getYear(), MAX_DATE.getMonth() - 1, MAX_DATE.getDay());
                            } else {
                                super.onDateChanged(view, year, monthOfYear, dayOfMonth);
                            }
                        }
                    }
                };
            }
            // The list order is gallery first, camera second, and the click handler below maps
            // option 0 and 1 to those positions. Without a camera only option 0 exists.
            case DIALOG_PICTURE: {
                List<IconListAdapter.IconListItem> items = new ArrayList<IconListAdapter.IconListItem>();

                // getTheme() must return a value, since equalsIgnoreCase is called on it. On
                // Honeycomb and later the non-"light" themes get the plain icons, everything else
                // the _light icons.
                if (UIUtils.isHoneycomb() && !app.getUserPrefs().getTheme().equalsIgnoreCase("light")) {
                    items.add(new IconListAdapter.IconListItem(getString(R.string.media_pick_picture), R.drawable.ic_dialog_gallery));
                    if (app.isCameraAvailable()) {
                        items.add(new IconListAdapter.IconListItem(getString(R.string.media_capture_picture), R.drawable.ic_dialog_camera));
                    }
                } else {
                    items.add(new IconListAdapter.IconListItem(getString(R.string.media_pick_picture), R.drawable.ic_dialog_gallery_light));
                    if (app.isCameraAvailable()) {
                        items.add(new IconListAdapter.IconListItem(getString(R.string.media_capture_picture), R.drawable.ic_dialog_camera_light));
                    }
                }

                IconListAdapter adapter = new IconListAdapter(getActivity(), items);

                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setTitle(getString(R.string.select_alert_title));
                alert.setIcon(btnAttachment);
                alert.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int option) {
                        if (option == 0) {
                            getAvatarFromGallery();
                        } else if (option == 1) {
                            getAvatarFromCamera();
                        }

                    }
                });

                return alert.create();
            }
            // Shown from onActivityCreated when no network is available; OK only dismisses it.
            case DIALOG_NO_NETWORK_CONNECTION: {
                AlertDialog.Builder noConnectionAlert = new AlertDialog.Builder(getActivity());
                noConnectionAlert.setTitle(R.string.offline_title);
                noConnectionAlert.setMessage(R.string.no_network_to_edit_message);
                noConnectionAlert.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                return noConnectionAlert.create();
            }
        }

        return null;
    }

    /**
     * Does nothing when the date equals birthDate. Otherwise it updates the label at once,
     * disables the views and sends the date. On success it stores birthDate and updates the header
     * age label; on failure it puts the old birthDate back on the label, which is still correct
     * because birthDate only changes on success.
     */
    private void updateDOB(TimeInterval newBirthDate, boolean showToast) {
        if (!birthDate.equals(newBirthDate)) {
            // Captured before the request so the callback can restore the text on failure without
            // looking the view up again.
            final TextView birthDateButton = (TextView) getView().findViewById(R.id.userProfile_table_birthday_value);
            birthDateButton.setText(newBirthDate.toShortFormat());

            setViewsEnabled(false);
            if (showToast) {
                Toast.makeText(getActivity(), R.string.user_information_update_birthday, Toast.LENGTH_SHORT).show();
            }
            app.getTextPlusAPI().updateDOB(newBirthDate, new TextPlusAPI.SimpleCallback() {
                @Override
                public void callback(Boolean success) {
                    setViewsEnabled(true);
                    if (success != null && success) {
                        // The callback can arrive after the fragment has left its activity; the
                        // toast and header update are skipped then.
                        if (getActivity() != null) {
                            if (showToast) {
                                Toast.makeText(getActivity(), R.string.user_information_update_birthday_updated, Toast.LENGTH_SHORT).show();
                            }
                            birthDate = newBirthDate;
                            ((TextView)(getView().findViewById(R.id.user_details_age))).setText(newBirthDate.toShortFormat());
                        }
                    } else {
                        birthDateButton.setText(birthDate.toShortFormat());
                        showNetworkErrorAlert();
                    }
                }
            });
        }
    }

    /**
     * Compares against the gender stored in UserPrefs, which must not be null since equals is
     * called on it. Unlike the birthday, the label only changes after the server reports success.
     */
    private void updateGender(final String newGender, final boolean showToast) {
        String gender = app.getUserPrefs().getGender();

        if (!gender.equals(newGender)) {
            final TextView genderView = (TextView) getView().findViewById(R.id.userProfile_table_gender_value);

            setViewsEnabled(false);
            if (showToast) {
                Toast.makeText(getActivity(), R.string.user_information_update_gender, Toast.LENGTH_SHORT).show();
            }
            app.getTextPlusAPI().updateGender(newGender, new TextPlusAPI.SimpleCallback() {
                @Override
                public void callback(Boolean success) {
                    setViewsEnabled(true);
                    if (success != null && success) {
                        if (getActivity() != null) {
                            genderView.setText(newGender);
                            if (showToast) {
                                Toast.makeText(getActivity(), R.string.user_information_update_gender_updated, Toast.LENGTH_SHORT).show();
                            }
                        }

                    } else {
                        showNetworkErrorAlert();
                    }
                }
            });
        }
    }

    /**
     * Checks, in order, that the first name is not empty, that the last name is not empty, and
     * that "first last" passes Validator.validNickname; only the first failing check shows an
     * alert. When both are empty only the first-name alert appears. Returns true as soon as a
     * request is sent.
     */
    private boolean updateName(String lastName, String firstName, final boolean showToastForUpdatingName) {
        boolean updated = false;
        // Positional format arguments build "first last", e.g. "Ann" and "Lee" give "Ann Lee";
        // this combined string is only used for validation, and the server receives the two parts
        // separately.
        final String nickname = String.format("%1$s %2$s", firstName, lastName);

        if (firstName.length() == 0) {
            showAlert(R.string.onboard_err_nick_title, R.string.onboard_err_firstname_missing);

        } else if (lastName.length() == 0) {
            showAlert(R.string.onboard_err_nick_title, R.string.onboard_err_lastname_missing);

        } else if (!Validator.validNickname(nickname)) {
            showAlert(R.string.onboard_err_nick_title, R.string.onboard_err_nick);
        } else {

            setViewsEnabled(false);
            // The flag only chooses between the "name" and "profile" toast texts: the field
            // listeners pass true, the menu's done item passes false.
            if (showToastForUpdatingName) {
                Toast.makeText(getActivity(), R.string.user_information_update_name, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), R.string.user_information_update_profile, Toast.LENGTH_SHORT).show();
            }

            app.getTextPlusAPI().updateNickname(firstName, lastName, new TextPlusAPI.SimpleCallback() {
                @Override
                public void callback(Boolean success) {
                    setViewsEnabled(true);
                    if (success != null && success) {
                        if (getActivity() != null) {
                            if (showToastForUpdatingName) {
                                Toast.makeText(getActivity(), R.string.user_information_update_name_updated, Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(getActivity(), R.string.user_information_update_profile_updated, Toast.LENGTH_LONG).show();
                            }
                            ((TextView) getView().findViewById(R.id.user_details_name)).setText(firstName + " " + lastName);
                        }
                    } else {
                        showNetworkErrorAlert();
                    }
                }
            });

            updated = true;
        }

        return updated;
    }

    /**
     * Starts polling for the new avatar URL after an upload succeeds. The counter is reset before
     * the first attempt is posted to the Handler of the calling thread's looper.
     */
    private void getNewAvatarURL() {
        newAvatarAttemptsRemaining = 10;

        new Handler().post(new Runnable() {
            @Override
            public void run() {
                attemptToGetNewAvatarURL();
            }
        });
    }

    /**
     * Decrements before asking, so a counter reset to 10 allows exactly 10 requests: the tenth
     * leaves it at 0 and schedules no more. Retries are 500 ms apart. The URL in UserPrefs is
     * captured before the request and compared with the one the server returns; updateAvatar then
     * reads the URL from UserPrefs, not from m.
     */
    private void attemptToGetNewAvatarURL() {
        newAvatarAttemptsRemaining--;

        final String oldAvatarURL = app.getUserPrefs().getAvatarURL();
        String memberId = app.getUserPrefs().getMemberId();

        app.getTextPlusAPI().getLorlavelMember(memberId, new TextPlusAPI.DataCallback<LorlavelMember>() {
            public void callback(LorlavelMember m) {
                if (m != null && !Objects.equals(oldAvatarURL, m.getAvatarURL())) {
                    updateAvatar(false);
                } else {
                    if (newAvatarAttemptsRemaining > 0) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                attemptToGetNewAvatarURL();
                            }
                        }, 500);
                    }
                }
            }
        });
    }

    /**
     * Skipped once the view is gone, since the polling callback can arrive late. Both the default
     * and the error image are the small placeholder, so the avatar never shows blank while loading
     * or after a failed load.
     */
    private void updateAvatar(boolean useDefault) {
        if (getView() != null) {
            UserPrefs userPrefs = app.getUserPrefs();
            LorlavelMember member = new LorlavelMember(userPrefs.getMemberId());
            member.setPhone(userPrefs.getPhone());
            member.setUsername(userPrefs.getUsername());
            member.setAvatarURL(userPrefs.getAvatarURL());

            NetworkImageView avatarView = ((NetworkImageView)getView().findViewById(R.id.user_details_avatar));
            avatarView.setDefaultImageResId(R.drawable.placeholder_small);
            avatarView.setErrorImageResId(R.drawable.placeholder_small);
            // The contact image Uri is built from the member id and the stored avatar URL and
            // turned into a String for Volley's image loader.
            avatarView.setImageUrl(
                Objects.toString(
                    BaseContacts.getContactImageUri(
                        app,
                        app.getUserPrefs().getMemberId(),
                        -1L,
                        app.getUserPrefs().getAvatarURL(),
                        false
                    )
                ),
                app.getImageLoader()
            );
        }
    }

    /**
     * The location case rereads UserPrefs whatever the result code; both photo cases share
     * processPhotoActivity, which sorts them out by request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case SET_LOCATION_REQUEST_CODE: {
                View root = getView();
                if (root != null) {
                    UserPrefs userPrefs = app.getUserPrefs();
                    String country = userPrefs.getCountryCode();
                    String city = userPrefs.getCity();
                    String zip = userPrefs.getPostalCode();
                    String location = LorlavelMember.getLocation(city, zip, country);
                    ((TextView)root.findViewById(R.id.userProfile_table_location_value)).setText(location);
                }
                break;
            }
            case PICK_PHOTO_REQUEST_CODE: {
                processPhotoActivity(requestCode, resultCode, data);
                break;
            }
            case CAPTURE_PHOTO_REQUEST_CODE: {
                processPhotoActivity(requestCode, resultCode, data);
                break;
            }
        }
    }

    /**
     * If no temporary file can be obtained, the user gets a toast and no camera is launched.
     */
    private void getAvatarFromCamera() {
        File tempFile = BitmapUtil.getTempPhotoFile();

        if (tempFile == null) {
            Toast.makeText(getActivity(), getString(R.string.cannot_capture_photo), Toast.LENGTH_SHORT).show();

        } else {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Both putExtra calls use the EXTRA_OUTPUT key, so the temp-file Uri put last is the
            // value the camera receives.
            intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString());
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));

            startActivityForResult(intent, CAPTURE_PHOTO_REQUEST_CODE);
        }
    }

    /**
     * Asks any image picker for one image; the result arrives with PICK_PHOTO_REQUEST_CODE.
     */
    private void getAvatarFromGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
        intent.setType("image/*");

        startActivityForResult(intent, PICK_PHOTO_REQUEST_CODE);
    }

    /**
     * Unwraps the returned Intent; a null Intent becomes a null Uri, with the cast choosing the
     * Uri overload.
     */
    public void processPhotoActivity(int reqCode, int resultCode, Intent data) {
        if (data != null) {
            processPhotoActivity(reqCode, resultCode, data.getData());
        } else {
            processPhotoActivity(reqCode, resultCode, (Uri) null);
        }
    }

    /**
     * When the camera returns no Uri, the temp photo file is used instead. Only RESULT_OK from the
     * two photo request codes is processed; a cancelled pick or capture does nothing.
     */
    public void processPhotoActivity(int reqCode, int resultCode, Uri uri) {
        if (uri == null && (reqCode == CAPTURE_PHOTO_REQUEST_CODE)) {
            uri = Uri.fromFile(BitmapUtil.getTempPhotoFile());
        }

        if (uri != null && (reqCode == PICK_PHOTO_REQUEST_CODE || reqCode == CAPTURE_PHOTO_REQUEST_CODE)) {
            if (resultCode == Activity.RESULT_OK) {
                // If decoding returns null, nothing is uploaded and no message is shown.
                Bitmap bitmap = BitmapUtil.getBitmapFromUri(getActivity(), uri, 800, 800, 4000000L);

                if (bitmap != null) {
                    attachmentType = MmsUtil.AttachmentType.IMAGE;
                    boolean success = false;

                    if (bitmap != null) {
                        if (bitmap != null) {
                            Toast.makeText(getActivity(), getString(R.string.photo_uploading), Toast.LENGTH_SHORT).show();
                            // Upload callback: null shows the network error alert, true logs the
                            // event and starts polling for the new avatar URL, false shows the
                            // upload error toast if the fragment is still attached.
                            app.getTextPlusAPI().uploadAvatar(bitmap, new TextPlusAPI.SimpleCallback() {
                                @Override
                                public void callback(Boolean success) {
                                    if (success == null) {
                                        showNetworkErrorAlert();
                                    } else if (success) {
                                        app.logEvent("Account/AvatarUploadSuccessful");

                                        getNewAvatarURL();
                                    } else if (getActivity() != null) {
                                        Toast.makeText(getActivity(), getString(R.string.photo_upload_error), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                            success = true;
                        }
                    }
                    if (!success) {
                        Toast.makeText(getActivity(), getString(R.string.photo_error), Toast.LENGTH_SHORT).show();

                    }
                }
            }
        }
    }

    /**
     * Builds an Intent for the edit activity class that the application object supplies, passing
     * fromNotification as a boolean extra under that key.
     */
    public static Intent getIntent(Context context, boolean fromNotification) {
        Intent intent = new Intent(context, BaseApp.getBaseApplication().getUserDetailsEditActivityClass());
        intent.putExtra("fromNotification", fromNotification);

        return intent;
    }
}
