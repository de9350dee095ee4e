/*
 * Collects a new account's profile details and submits them as a full registration for the alias
 * given in the fragment arguments. The details are first and last name, birth date, gender,
 * password, an optional avatar, terms acceptance and a friend-notification choice. The Next menu
 * item checks the form in onOptionsItemSelected, register runs further checks and calls the app
 * API's fullRegistration, and registrationCallback turns each RegistrationResult into an alert,
 * analytics events, voice enrollment or navigation. Dialogs are built by id in onCreateDialog and
 * refreshed in onPrepareDialog, and they share state through the birthDate, gender and
 * errorMessage fields. On success, nextIntent is chosen first and then used by uploadAvatar or
 * gotoNextActivity.
 */
package com.lorlavel.tplib.view.settings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.R;
import com.lorlavel.tplib.analytics.Analytics;
import com.lorlavel.tplib.analytics.Analytics.AnalyticsEvent;
import com.lorlavel.tplib.data.TimeInterval;
import com.lorlavel.tplib.data.Validator;
import com.lorlavel.tplib.model.TextPlusAPI;
import com.lorlavel.tplib.model.TextPlusAPI.DataCallback;
import com.lorlavel.tplib.model.TextPlusAPI.RegistrationResult;
import com.lorlavel.tplib.model.TextPlusAPI.SimpleCallback;
import com.lorlavel.tplib.util.ActivityHelper;
import com.lorlavel.tplib.util.ActivityHelper.HomeTabTag;
import com.lorlavel.tplib.util.BitmapUtil;
import com.lorlavel.tplib.util.IconListAdapter;
import com.lorlavel.tplib.util.IconListAdapter.IconListItem;
import com.lorlavel.tplib.util.Objects;
import com.lorlavel.tplib.util.PhoneUtils;
import com.lorlavel.tplib.util.UIUtils;
import com.lorlavel.tplib.view.BaseFragment;
import com.lorlavel.tplib.view.BaseSimpleWebviewFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the click listener for the avatar, name, birthday, gender, camera icon, terms link and
 * friend-policy link views, and tells them apart by view id in onClick.
 */
public abstract class BaseProfileRegistrationFragment extends BaseFragment implements OnClickListener {

    /**
     * Keys written by getIntent and read from the arguments in onCreate; the alias, its type and
     * its code go to fullRegistration as read.
     */
    public static final String ALIAS_EXTRA = "alias_extra";
    public static final String ALIAS_TYPE_EXTRA = "alias_type_extra";
    public static final String ALIAS_CODE_EXTRA = "alias_code_extra";

    private static final String INTENT_NEXT_INTENT = "nextIntent";

    /**
     * Request codes for startActivityForResult, compared only against requestCode in
     * onActivityResult, apart from the dialog ids below that go to showDialog.
     */
    private static final int PICK_PHOTO_REQUEST_CODE = 999;
    private static final int CAPTURE_PHOTO_REQUEST_CODE = 997;
    /**
     * Dialog ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_DATE = 998;
    private static final int DIALOG_REGISTRATION_ERROR = 999;
    private static final int DIALOG_PICTURE = 1000;
    private static final int DIALOG_ACCEPT_TERMS = 1001;
    private static final int DIALOG_REGISTERING_PROGRESS = 1002;
    private static final int DIALOG_FIND_FRIENDS_INFO = 1003;
    private static final int DIALOG_SELECT_GENDER = 1004;
    private static final int DIALOG_MISSING_INFO= 1005;

    /**
     * Earliest birth date the picker allows; onDateChanged moves any earlier choice back to this
     * date.
     */
    private static final TimeInterval MIN_DATE = TimeInterval.yearMonthDay(1901, 1, 1);
    /**
     * Latest allowed birth date: thirteen years before the day the class is initialised, at
     * 23:59:59 of that day. Calendar.MONTH is zero-based, hence the +1 for TimeInterval's
     * one-based month. If the class initialises on day 5 of month 3 of year Y, the limit is year
     * Y-13, month 3, day 5, 23:59:59, and register turns away any later birthDate.
     */
    private static final TimeInterval MAX_DATE = TimeInterval.yearMonthDayHourMinuteSecond(
            Calendar.getInstance().get(Calendar.YEAR) - 13,
            Calendar.getInstance().get(Calendar.MONTH) + 1,
            Calendar.getInstance().get(Calendar.DATE),
            23, 59, 59);
    /**
     * Today's date, used as the first value of birthDate and so as the picker's first shown date.
     */
    private static final TimeInterval TODAY = new TimeInterval().dateYearsAgo(0);
    private static final String TERMS_OF_USE_URL = "http://www.messaging-app.example/terms-of-use/";

    /**
     * Text built in onOptionsItemSelected for empty fields; onPrepareDialog puts it on the
     * missing-info dialog.
     */
    private String errorMessage;
    /**
     * Chosen birth date. It starts at TODAY, is replaced in the date dialog's onDateSet, sets the
     * picker each time it is shown, and is sent in fullRegistration.
     */
    private TimeInterval birthDate = TODAY;
    /**
     * Alias values from the arguments. registrationCallback compares aliasType with "PHONE" and
     * "EMAIL" to pick analytics labels and the validated list that stores the alias.
     */
    private String alias;
    private String aliasType;
    private String aliasCode;

    private ScrollView scrollView;
    private EditText firstNameEditText;
    private EditText lastNameEditText;
    private EditText birthdayEditText;
    private EditText genderEditText;
    private CheckBox termsCheckBox;
    private CheckBox newFriendNotificationCheckBox;
    private ImageView avatarImageView;
    private Bitmap avatarBitmap;
    private EditText passwordEditText;
    /**
     * Gender string chosen in the gender list. It stays null until a choice is made, and register
     * refuses to submit while it is null or empty.
     */
    private String gender;
    /**
     * Where to go after registration. registrationCallback sets it for the SUCCESS and home-screen
     * results, and gotoNextActivity builds a home intent while it is still null.
     */
    private Intent nextIntent;

    /**
     * Removes the share and settings items and adds the alias menu items, which include the Next
     * item handled in onOptionsItemSelected.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.removeItem(R.id.menu_share);
        menu.removeItem(R.id.menu_settings);
        getActivity().getMenuInflater().inflate(R.menu.alias_menu_items, menu);
    }

    /**
     * Handles Next by checking the form in a fixed order: empty fields first, then the nickname
     * rule on both names, then terms acceptance. register runs only when all of these pass; any
     * other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int menuItemID = item.getItemId();
        if (menuItemID == R.id.menu_next) {
            // Lengths come from the views' text, so a field counts as filled once it holds any
            // character, even spaces alone.
            if (firstNameEditText.getText().toString().length() == 0 || lastNameEditText.getText().toString().length() == 0 || birthdayEditText.getText().toString().length() == 0 || passwordEditText.getText().toString().length() == 0 || genderEditText.getText().toString().length() == 0) {
                // Adds one line per empty field under the general error text. With first name and
                // gender empty, the message is the error text, a newline and the first-name label,
                // a newline and the gender label, then a trailing newline.
                errorMessage = getString(R.string.register_info_error);
                if (firstNameEditText.getText().toString().length() == 0)
                    errorMessage += "\n" +getString(R.string.user_information_firstName);
                if (lastNameEditText.getText().toString().length() == 0)
                    errorMessage += "\n" +getString(R.string.user_information_lastName);
                if (birthdayEditText.getText().toString().length() == 0)
                    errorMessage += "\n" + getString(R.string.user_information_birthday);
                if (passwordEditText.getText().toString().length() == 0)
                    errorMessage += "\n" + getString(R.string.account_password);
                if (genderEditText.getText().toString().length() == 0)
                    errorMessage += "\n" +getString(R.string.user_information_gender);

                errorMessage += "\n";
                showDialog(DIALOG_MISSING_INFO);
            } else if(!Validator.validNickname(firstNameEditText.getText().toString()) || !Validator.validNickname(lastNameEditText.getText().toString())){
                // Reached when every field is filled but either name fails Validator.validNickname
                // on its own.
                showAlert(R.string.onboard_err_nick_title, R.string.onboard_err_nick);
                // Unlike the other Next paths, this one reports the item as not handled after the
                // alert.
                handled = false;
            } else{
               // SIGNUP_FORM is recorded only when the terms box is checked and register is about
               // to run. An unchecked box shows the accept-terms dialog instead, and nothing is
               // submitted.
               if (termsCheckBox.isChecked()) {
                   app.getAnalytics().record(Analytics.AnalyticsEvent.SIGNUP_FORM, null);
                   register();
               }
               else {
                   showDialog(DIALOG_ACCEPT_TERMS);
               }
            }
        }
        else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Reads the alias, type and code once from the fragment arguments; without arguments all three
     * stay null and are sent as null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getArguments();
        if (extras != null) {
            alias = extras.getString(ALIAS_EXTRA);
            aliasType = extras.getString(ALIAS_TYPE_EXTRA);
            aliasCode = extras.getString(ALIAS_CODE_EXTRA);
        }
        setTitle(R.string.add_your_details);
    }

    /**
     * Binds the views and their listeners before ScrapeName runs, because ScrapeName writes into
     * the name fields and needs them already found.
     */
    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup)inflater.inflate(R.layout.profile_registration, container, false);
        configureAvatarOnClick(root);
        configureInfoTableRow(root);
        // Shows the camera icon when the inflated layout contains one.
        View v = root.findViewById(R.id.camera_icon);
        if (null != v) {
            v.setVisibility(View.VISIBLE);
        }
        ScrapeName();
        return root;
    }

    /**
     * Tapping a name field shows the keyboard and puts the cursor after the last character.
     * Birthday and gender open their dialogs, and the avatar and the camera icon both open the
     * picture dialog.
     */
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.user_details_avatar) {
            showDialog(DIALOG_PICTURE);
        } else if (id == R.id.userProfile_table_firstName_value) {
            setSoftKeyboardVisible(firstNameEditText, true);
            int length = firstNameEditText.getText().toString().length();
            firstNameEditText.setSelection(length);
        } else if (id == R.id.userProfile_table_lastName_value) {
            setSoftKeyboardVisible(lastNameEditText, true);
            int length = lastNameEditText.getText().toString().length();
            lastNameEditText.setSelection(length);
        } else if (id == R.id.userProfile_table_birthday_value) {
            showDialog(DIALOG_DATE);
        } else if (id == R.id.camera_icon) {
            showDialog(DIALOG_PICTURE);
        } else if (id == R.id.userProfile_table_gender_value) {
            // Hides the soft keyboard, through the password field, before the gender list opens.
            setSoftKeyboardVisible(passwordEditText, false);
            showDialog(DIALOG_SELECT_GENDER);
        } else if (id == R.id.terms_of_use_p2) {
            showTermsOfUse();
        } else if (id == R.id.new_friend_policy_more) {
            showDialog(DIALOG_FIND_FRIENDS_INFO);
        }
    }

    private void configureAvatarOnClick(View root) {
        avatarImageView = (ImageView)root.findViewById(R.id.user_details_avatar);
        avatarImageView.setOnClickListener(this);
    }

    /**
     * Finds each form view and sets up the listeners that move focus through the form. Focus goes
     * from first name to last name to birthday, whose focus opens the date dialog. Setting a date
     * moves focus to the password, whose action key moves it to gender, whose focus opens the
     * gender list.
     */
    @SuppressWarnings("deprecation")
    private void configureInfoTableRow(View root) {
        scrollView = (ScrollView) root.findViewById(R.id.user_information_scrollView);
        firstNameEditText = (EditText)root.findViewById(R.id.userProfile_table_firstName_value);
        lastNameEditText = (EditText)root.findViewById(R.id.userProfile_table_lastName_value);
        // Both name fields share one filter array, which caps each at 19 characters whether typed
        // or pasted.
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(19);
        firstNameEditText.setFilters(filterArray);
        lastNameEditText.setFilters(filterArray);

        // Scrolls the scroll view so that the field that just gained focus sits at the top.
        firstNameEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    scrollView.scrollTo(0, v.getTop());
                }
            }
        });

        lastNameEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    scrollView.scrollTo(0, v.getTop());
                }
            }
        });
        firstNameEditText.setOnClickListener(this);
        lastNameEditText.setOnClickListener(this);

        // The Done action on the first name moves focus to the last name and is consumed.
        firstNameEditText.setOnEditorActionListener( new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    lastNameEditText.requestFocus();
                    handled = true;
                }
                return handled;
            }
        });
        lastNameEditText.setOnEditorActionListener( new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    birthdayEditText.requestFocus();
                    handled = true;
                }
                return handled;
            }
        });

        // A newline in the text, from a paste or a keyboard that inserts one, also moves focus on;
        // the watcher leaves the text itself as it is.
        firstNameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().contains("\n")) {
                    lastNameEditText.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });

        lastNameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().contains("\n")) {
                    birthdayEditText.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });

        // Enter key-down is a third path to the same focus move, for keys that send no editor
        // action.
        firstNameEditText.setOnKeyListener(new OnKeyListener(){
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    lastNameEditText.requestFocus();
                    handled = true;
                }
                return handled;
            }
        });

        lastNameEditText.setOnKeyListener(new OnKeyListener(){
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    birthdayEditText.requestFocus();
                    handled = true;
                }
                return handled;
            }
        });

        birthdayEditText = (EditText)root.findViewById(R.id.userProfile_table_birthday_value);
        birthdayEditText.setOnClickListener(this);
        // Gaining focus opens the date picker as a click does, so reaching this field through the
        // focus chain from the last name shows the picker.
        birthdayEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    scrollView.scrollTo(0, v.getTop());
                    showDialog(DIALOG_DATE);
                }
            }
        });

        genderEditText = (EditText)root.findViewById(R.id.userProfile_table_gender_value);
        genderEditText.setOnClickListener(this);
        // Gaining focus opens the gender list, so the password field's action key leads straight
        // to it.
        genderEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    scrollView.scrollTo(0, v.getTop());
                    showDialog(DIALOG_SELECT_GENDER);
                }
            }
        });

        // The view is used without a null check, so the layout must contain camera_icon, although
        // onCreateView checks it for null.
        View temp = root.findViewById(R.id.camera_icon);
        temp.setOnClickListener(this);

        passwordEditText = (EditText)root.findViewById(R.id.userProfile_table_password_value);
        // Every callback of this watcher is empty, so it changes nothing in the password field.
        passwordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s){
            }
        });

        // Done, Next and Go all hide the keyboard and move focus to gender, which then opens the
        // gender list through its focus listener.
        passwordEditText.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_GO) {
                    setSoftKeyboardVisible(passwordEditText, false);
                    genderEditText.requestFocus();
                    handled = true;
                }
                return handled;
            }
        });

        // The terms box gates submission in onOptionsItemSelected; the text beside it opens the
        // terms page through onClick.
        termsCheckBox = (CheckBox)root.findViewById(R.id.checkbox_terms);
        View termsView = root.findViewById(R.id.terms_of_use_p2);
        termsView.setOnClickListener(this);

        // register reads its checked state as newFriendNotification, and the find-friends dialog
        // can also set it.
        newFriendNotificationCheckBox = (CheckBox)root.findViewById(R.id.new_friend_notification_chb);
        View newFriendNotificationPolicyLink = root.findViewById(R.id.new_friend_policy_more);
        newFriendNotificationPolicyLink.setOnClickListener(this);
    }


    /**
     * Runs the remaining checks in order: network, age, password, then gender. It shows the alert
     * for the first one that fails. Only when all pass does it show the progress dialog, disable
     * the views and start the asynchronous fullRegistration, whose result arrives in
     * registrationCallback.
     */
    private void register() {
        if (!app.isNetworkConnected()) {
            showAlert(0, R.string.offline_title);
        }
        else if (birthDate.getMillis() > MAX_DATE.getMillis()) {
            // A birthDate later than MAX_DATE means the user is under thirteen; this is logged and
            // turned away before anything is sent.
            app.logEvent("RegistrationFailed/UnderAge");
            showAlert(R.string.register_choose_birthdate_title, R.string.register_choose_birthdate);
        }
        else {
            String password = passwordEditText.getText().toString();
            if (!Validator.validPassword(password)) {
                showAlert(R.string.account_password_invalid_title, R.string.account_password_invalid);
            }
            else if (Objects.isNullOrEmpty(gender)) {
                showAlert(R.string.onboard_err_gender_title, R.string.onboard_err_gender);
            }
            else {
                // The views stay disabled while the request runs; registrationCallback re-enables
                // them at its start for every result.
                showDialog(DIALOG_REGISTERING_PROGRESS);
                setViewsEnabled(false);
                final CharSequence first = firstNameEditText.getText();
                final CharSequence last = lastNameEditText.getText();
                final boolean newFriendNotification = newFriendNotificationCheckBox.isChecked();
                // Each name is trimmed and the two are joined with one space, so " Ann " and "Lee"
                // give the nickname "Ann Lee".
                String nickname = String.format("%1$s %2$s", first.toString().trim(), last.toString().trim());

                boolean getTptn = false;

                // The address-book country code is sent only when it equals the United States or
                // the Canada code string. Any other value, null included, is replaced by the
                // United States code.
                String countryCode = null;
                // filter out non-US Canada countryCode
                if (!getString(R.string.country_code_united_states).equals(app.getUserPrefs().getAddressBookCountryCode())
                        && !getString(R.string.country_code_canada).equals(app.getUserPrefs().getAddressBookCountryCode()))
                    countryCode = getString(R.string.country_code_united_states);
                else
                    countryCode = app.getUserPrefs().getAddressBookCountryCode();

                // The callback keeps the alias and the checkbox state captured at submission, so
                // edits made after submission do not change what registrationCallback logs.
                DataCallback<RegistrationResult> callback = new DataCallback<RegistrationResult>() {
                    @Override
                    public void callback(RegistrationResult data) {
                        registrationCallback(data, alias, newFriendNotification);
                    }
                };
                // The last flag is true only when the app both supports voice and reports
                // fullVoiceLaunch.
                app.getTextPlusAPI().fullRegistration(alias, aliasType, aliasCode, password, birthDate, gender, countryCode,
                        nickname,  newFriendNotification, getTptn, app.supportsVoice() && app.fullVoiceLaunch(), callback);
            }
        }
    }

    /**
     * First closes the progress dialog and re-enables the form, then handles the result. The
     * success results record analytics and pick where to go next. The listed failures show a
     * matching alert and leave the user on the form to correct it, and any other result shows the
     * generic error dialog.
     */
    private void registrationCallback(RegistrationResult data, final String alias, final boolean newFriendNotification) {
        dismissDialog(DIALOG_REGISTERING_PROGRESS);
        setViewsEnabled(true);
        switch (data) {
            case SUCCESS:
                // Logs whether an avatar was picked, judged by whether avatarBitmap is set.
                Map<String, String> flurryPrams = new HashMap<String, String>();
                flurryPrams.put("Avatar", avatarBitmap != null ? "Yes" : "No");
                app.logEvent("Signup/CompleteProfile", flurryPrams);

                flurryPrams = new HashMap<String, String>();
                flurryPrams.put("FindFriendsAllowed", newFriendNotificationCheckBox.isChecked() ? "Yes" : "No");
                flurryPrams.put("Country", PhoneUtils.getCountryNameForRegionCode(getActivity(), app.getUserPrefs().getAddressBookCountryCode()));
                // Maps aliasType to a label: PHONE gives Phone, EMAIL gives Email, and any other
                // value gives Username.
                flurryPrams.put("RegisteredWith", aliasType.equals("PHONE") ? "Phone" : aliasType.equals("EMAIL") ? "Email" : "Username");
                app.logEvent("Signup", flurryPrams);

                flurryPrams = new HashMap<String, String>();
                flurryPrams.put("Country", app.getCountryCode().toUpperCase());
                app.logEvent("SetCountry", flurryPrams);

                // Set analytics data for user registered.
                app.setAnalyticsAge(app.getUserPrefs().getAge());
                app.setAnalyticsUserId(app.getUserPrefs().getMemberId());
                app.setAnalyticsGender(app.getUserPrefs().getGender());

                // Stores the registered alias as the only validated email or validated phone,
                // depending on aliasType; any other alias type stores nothing here.
                ArrayList<String> aliasList = new ArrayList<String>();
                aliasList.add(alias);
                if (aliasType.equals("EMAIL")) {
                    app.getUserPrefs().edit().setValidatedEmails(aliasList).commit();
                } else if (aliasType.equals("PHONE")) {
                    app.getUserPrefs().edit().setValidatedPhones(aliasList).commit();
                }

                // This email belongs to this current user, no need to show again since we're setting it
                app.getUserPrefs().edit().setShownValidationMessage(true).commit();
                app.logEvent("BranchPageSignupSucceeded");
                app.uploadRegistrationEvent();
                if (newFriendNotification) {
                    app.getAnalytics().record(AnalyticsEvent.NOTIFY_ME_WHEN_FRIENDS_JOIN_TP_BOX_CHECKED, null);
                }
                else {
                    app.getAnalytics().record(AnalyticsEvent.NOTIFY_ME_WHEN_FRIENDS_JOIN_TP_BOX_UNCHECKED, null);
                }
                app.getAnalytics().record(AnalyticsEvent.REGISTRATION_SUCCESSED, null);

                // When getTptnPhoneNumber returns a value, createMtu runs first and the next
                // screen is chosen in its callback whatever the outcome; otherwise the same intent
                // is built at once. Both paths end in uploadAvatar, which starts nextIntent.
                if (app.getUserPrefs().getTptnPhoneNumber() != null) {
                    app.getTextPlusAPI().createMtu(TextPlusAPI.MtuType.TPTN_NEW_REGISTRATION, false, true, false, new SimpleCallback() {

                        @Override
                        public void callback(Boolean success) {
                            // verify_phone_extra is set to true for the post-registration screen
                            // in both branches.
                            nextIntent = new Intent(getActivity(), app.getAliasPostRegistrationActivityClass());
                            nextIntent.putExtra("verify_phone_extra", true);
                            uploadAvatar();
                        }
                    });
                }
                else {
                    nextIntent = new Intent(getActivity(), app.getAliasPostRegistrationActivityClass());
                    nextIntent.putExtra("verify_phone_extra", true);
                    uploadAvatar();
                }
                break;

            case SUCCESS_PHONE_ALREADY_EXISTS:
                // Opens the conversation tab of the home screen and passes the alias under
                // transfer_phone_extra.
                nextIntent = ActivityHelper.getHomeIntent(getActivity(), HomeTabTag.CONVO_TAB, null, false, false, false);
                nextIntent.putExtra("transfer_phone_extra", alias);
                gotoNextActivity(false);
                break;

            // Goes to the same home destination without the alias extra.
            case SUCCESS_MALFORMED_PHONE:
                nextIntent = ActivityHelper.getHomeIntent(getActivity(), HomeTabTag.CONVO_TAB, null, false, false, false);
                gotoNextActivity(false);
                break;

            case USERNAME_NOT_AVAILABLE:
                showAlert(R.string.data_unavailable_username_title, R.string.data_unavailable_username);
                break;

            case USERNAME_INVALID:
                showAlert(R.string.data_invalid_registration_username_title, R.string.data_invalid_or_profane_registration_username);
                break;

            case EMAIL_IN_USE:
                showAlert(R.string.account_email_in_use_title, R.string.account_email_in_use);
                break;

            // An age rejection from the server shows the same alert as the local MAX_DATE check in
            // register.
            case AGE_INVALID:
                app.logEvent("UnderAgeLockout");
                showAlert(R.string.register_choose_birthdate_title, R.string.register_choose_birthdate);
                break;
            // Handled as a finished registration: the same success events are recorded, then
            // gotoNextActivity uses nextIntent if it is set and the home screen if not.
            case NO_TPTN:
                app.uploadRegistrationEvent();
                if (newFriendNotification) {
                    app.getAnalytics().record(AnalyticsEvent.NOTIFY_ME_WHEN_FRIENDS_JOIN_TP_BOX_CHECKED, null);
                }
                else {
                    app.getAnalytics().record(AnalyticsEvent.NOTIFY_ME_WHEN_FRIENDS_JOIN_TP_BOX_UNCHECKED, null);
                }
                app.getAnalytics().record(AnalyticsEvent.REGISTRATION_SUCCESSED, null);
                app.logEvent("Registration succeeded");
                gotoNextActivity(false);
                break;

            // Also a finished registration. Voice enrollment is tried only when getTptnPhoneNumber
            // returns a value and isTptnEnabled is true; otherwise navigation happens at once.
            case NO_VOICE:
                app.uploadRegistrationEvent();
                if (newFriendNotification) {
                    app.getAnalytics().record(AnalyticsEvent.NOTIFY_ME_WHEN_FRIENDS_JOIN_TP_BOX_CHECKED, null);
                }
                else {
                    app.getAnalytics().record(AnalyticsEvent.NOTIFY_ME_WHEN_FRIENDS_JOIN_TP_BOX_UNCHECKED, null);
                }
                app.getAnalytics().record(AnalyticsEvent.REGISTRATION_SUCCESSED, null);
                app.logEvent("Registration succeeded");

                if (app.getUserPrefs().getTptnPhoneNumber() != null && app.isTptnEnabled()) {
                    enrollVoiceCallService(false);
                }
                else {
                    gotoNextActivity(false);
                }
                break;

            // Any result not listed above, including unlisted failures, shows the generic
            // registration error dialog.
            default:
                showDialog(DIALOG_REGISTRATION_ERROR);
        }
    }

    /**
     * Sets up voice step by step. If voice is already enabled in the preferences, the device is
     * registered directly. Otherwise enrollment runs first, and the device is registered only when
     * enrollment reports true; a false result goes straight to navigation.
     */
    private void enrollVoiceCallService(final boolean newTptn) {
        if (app.getUserPrefs().getVoiceEnabled()) {
            registerVoiceDevice(newTptn);
        }
        else {
            app.getTextPlusAPI().enrollVoiceCallService(new SimpleCallback() {
                @Override
                public void callback(Boolean data) {
                    if (data) {
                        registerVoiceDevice(newTptn);
                    }
                    else {
                        gotoNextActivity(newTptn);
                    }
                }
            });
        }
    }

    /**
     * Navigation happens in the callback whether or not the device registration reports success.
     */
    private void registerVoiceDevice(final boolean newTptn) {
        app.getTextPlusAPI().registerVoiceDevice(new SimpleCallback() {
            @Override
            public void callback(Boolean data) {
                gotoNextActivity(newTptn);
            }
        });
    }

    /**
     * Pops back to nextIntent, or to a newly built home intent when it is null, with RESULT_OK and
     * the slide-right transition in both cases.
     */
    private void gotoNextActivity(boolean newTptn) {
        if (nextIntent == null) {
            boolean isCanadian = false;
            popToActivity(ActivityHelper.getHomeIntent(getActivity(), null, null, false, isCanadian, false), Activity.RESULT_OK);
            getActivity().overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
        }
        else {
            popToActivity(nextIntent, Activity.RESULT_OK);
            getActivity().overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
        }
    }


    /**
     * Updates a dialog's content before it is shown. The date picker is moved to the current
     * birthDate, and the month is lowered by one for the picker's zero-based months. The
     * missing-info dialog is built without a message, so it gets the latest errorMessage here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case DIALOG_DATE:
                ((DatePickerDialog)dialog).updateDate(birthDate.getYear(), birthDate.getMonth() - 1, birthDate.getDay());
                break;
            case DIALOG_MISSING_INFO:
                ((AlertDialog)dialog).setMessage(errorMessage);
                break;
            default:
                break;
        }
    }

    /**
     * Builds each dialog by id; ids not listed here go to the superclass. State that changes
     * between showings is filled in onPrepareDialog rather than here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder;
        Dialog dialog;
        switch (id) {
            case DIALOG_REGISTRATION_ERROR:
                builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.error_registering);
                builder.setMessage(R.string.error_registering_message);
                builder.setPositiveButton(android.R.string.ok, null);
                dialog = builder.create();
                break;

            case DIALOG_MISSING_INFO:
                builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.error_registering);
                builder.setPositiveButton(android.R.string.ok, null);
                dialog = builder.create();
                break;

            // The date listener turns the picker's zero-based month into TimeInterval's one-based
            // month, so picking day 9 of the picker's month 0 stores month 1, day 9. It then shows
            // the short format in the birthday field.
            case DIALOG_DATE:
                OnDateSetListener dateSetListener = new OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth){
                        birthDate = TimeInterval.yearMonthDay(year, monthOfYear + 1, dayOfMonth);
                        birthdayEditText.setText(birthDate.toShortFormat(false));
                        birthdayEditText.setSelected(true);
                        // The focus change to the password field is posted to run 100 ms after the
                        // date callback returns, and the scroll is posted for 200 ms after that.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                // Each delayed step first checks isAdded, so nothing touches the
                                // views once the fragment is no longer attached.
                                if (isAdded()) {
                                    passwordEditText.requestFocus();
                                    setSoftKeyboardVisible(passwordEditText, true);
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (isAdded() && scrollView.hasFocus()) {
                                                scrollView.scrollTo(0, passwordEditText.getTop());
                                            }
                                        }
                                    }, 200);
                                }
                            }
                        }, 100);

                    }
                };
                // The picker opens on birthDate. onDateChanged snaps any date before MIN_DATE back
                // to MIN_DATE; dates after MAX_DATE are allowed here and turned away only in
                // register.
                dialog = new DatePickerDialog(getActivity(), dateSetListener, birthDate.getYear(), birthDate.getMonth() - 1, birthDate.getDay()){
                    @Override
                    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        TimeInterval date = TimeInterval.yearMonthDay(year, monthOfYear + 1, dayOfMonth);
                        if (date.getMillis() < MIN_DATE.getMillis())
                            view.updateDate(MIN_DATE.getYear(), MIN_DATE.getMonth() - 1, MIN_DATE.getDay());
                        else
                            super.onDateChanged(view, year, monthOfYear, dayOfMonth);
                    }
                };
                break;

            // The gallery item is always at position 0, and the camera item is added at position 1
            // only when a camera is available, so option 1 can only be chosen when that item is
            // shown.
            case DIALOG_PICTURE:
                List<IconListItem> items = new ArrayList<IconListItem>();
                items.add(new IconListItem(getString(R.string.media_pick_picture), R.drawable.ic_dialog_gallery));
                if (app.isCameraAvailable()) {
                    items.add(new IconListItem(getString(R.string.media_capture_picture), R.drawable.ic_dialog_camera));
                }
                IconListAdapter adapter = new IconListAdapter(getActivity(), items);

                AlertDialog.Builder alert= new AlertDialog.Builder(getActivity());
                alert.setTitle(getString(R.string.select_alert_title));
                alert.setIcon(R.drawable.btn_attachment);
                alert.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int option) {
                        if (option == 0) {
                            getAvatarFromGallery();
                        }
                        else if (option == 1){
                            getAvatarFromCamera();
                        }
                    }
                });
                dialog = alert.create();
                break;

            // OK only closes the dialog, leaving the box unchecked; View opens the terms page.
            case DIALOG_ACCEPT_TERMS:
                AlertDialog.Builder termsBuilder = new AlertDialog.Builder(getActivity());
                termsBuilder.setTitle(R.string.terms_of_use);
                termsBuilder.setMessage(R.string.please_agree_message);
                termsBuilder.setPositiveButton(android.R.string.ok, null);
                termsBuilder.setNegativeButton(R.string.view, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showTermsOfUse();
                    }
                });

                dialog = termsBuilder.create();
                break;

            // The progress dialog can be cancelled, but the request goes on; registrationCallback
            // still dismisses it when the result arrives.
            case DIALOG_REGISTERING_PROGRESS:
                ProgressDialog progress = new ProgressDialog(getActivity());
                progress.setMessage(getString(R.string.registering));
                progress.setCancelable(true);
                dialog = progress;
                break;
            // Explains the friend-notification choice. Allow checks the box and Deny clears it,
            // and each logs its selection. Cancelling logs DontAllow but leaves the box as it was.
            case DIALOG_FIND_FRIENDS_INFO:
                AlertDialog.Builder builder2 = new AlertDialog.Builder(getActivity());
                builder2.setTitle(R.string.find_friend_warning_title);
                builder2.setMessage(R.string.find_friend_warning_message);
                builder2.setPositiveButton(R.string.btn_find_friend_warning_allow, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        HashMap<String, String> flurryPrams = new HashMap<String, String>();
                        flurryPrams.put("Selection", "Allow");
                        app.logEvent("Signup/CompleteProfile/AddressBookWhy", flurryPrams);
                        newFriendNotificationCheckBox.setChecked(true);
                        dialog.dismiss();
                    }
                });
                builder2.setNegativeButton(R.string.btn_find_friend_warning_Deny, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        HashMap<String, String> flurryPrams = new HashMap<String, String>();
                        flurryPrams.put("Selection", "DontAllow");
                        app.logEvent("Signup/CompleteProfile/AddressBookWhy", flurryPrams);
                        newFriendNotificationCheckBox.setChecked(false);
                        dialog.dismiss();
                    }
                });
                builder2.setOnCancelListener(new DialogInterface.OnCancelListener(){
                    public void onCancel(DialogInterface dialog) {
                        HashMap<String, String> flurryPrams = new HashMap<String, String>();
                        flurryPrams.put("Selection", "DontAllow");
                        app.logEvent("Signup/CompleteProfile/AddressBookWhy", flurryPrams);
                    }
                });
                dialog = builder2.create();
                break;
            // Lists the entries of R.array.gender. Index 0 and index 1 each set gender from a
            // fixed string resource instead of the list text, and that same string is shown in the
            // field. Any other index leaves gender as it was.
            case DIALOG_SELECT_GENDER:
                AlertDialog.Builder builder3 = new AlertDialog.Builder(getActivity());
                builder3.setTitle(R.string.gender);
                String[] types = getResources().getStringArray(R.array.gender);
                builder3.setItems(types, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        switch (which) {
                            case 0: // male
                                gender = getString(R.string.gender_male);
                                genderEditText.setText(gender);
                                break;
                            case 1: // female
                                gender = getString(R.string.gender_female);
                                genderEditText.setText(gender);
                                break;
                            default:
                                break;
                        }
                        // After 100 ms, if still attached, hides the keyboard and moves focus to
                        // the terms box. After another 200 ms it scrolls the gender field to the
                        // top if the scroll view has focus.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                if(isAdded()) {
                                    setSoftKeyboardVisible(genderEditText, false);
                                    termsCheckBox.requestFocus();
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (isAdded() && scrollView.hasFocus()) {
                                                scrollView.scrollTo(0, genderEditText.getTop());
                                            }
                                        }
                                    }, 200);
                                }
                            }
                        }, 100);
                    }
                });
                dialog = builder3.create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Opens the terms page in a web view screen titled with the terms_of_use string.
     */
    private void showTermsOfUse() {
        pushActivity(BaseSimpleWebviewFragment.getIntent(getActivity(), TERMS_OF_USE_URL, getString(R.string.terms_of_use)));
    }

    /**
     * Both photo request codes are handled the same way: the Uri is taken from the result data
     * when there is any. Other codes only reach the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Uri imageUri = null;
        switch(requestCode) {
            case CAPTURE_PHOTO_REQUEST_CODE:
                imageUri = null;
                if (data != null) {
                    imageUri = data.getData();
                }
                processPhotoActivity(requestCode, resultCode, imageUri);
                break;
            case PICK_PHOTO_REQUEST_CODE:
                imageUri = null;
                if (data != null) {
                    imageUri = data.getData();
                }
                processPhotoActivity(requestCode, resultCode, imageUri);
                break;
        }
    }

    /**
     * Starts the camera with a temporary output file. If BitmapUtil cannot provide that file, a
     * toast is shown and no camera is started.
     */
    private void getAvatarFromCamera() {
        File file = BitmapUtil.getTempPhotoFile();
        if (file == null) {
            Toast.makeText(getActivity(), getString(R.string.cannot_capture_photo), Toast.LENGTH_SHORT).show();
        }
        else {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString());
            cameraIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
            // Intent extras are keyed by name, so this second EXTRA_OUTPUT replaces the earlier
            // string value, and the camera is given the temporary file Uri.
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
            startActivityForResult(cameraIntent, CAPTURE_PHOTO_REQUEST_CODE);
        }
    }

    /**
     * Opens an image picker over the internal media store, limited to image types.
     */
    private void getAvatarFromGallery() {
        Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
        pickIntent.setType("image/*");
        startActivityForResult(pickIntent, PICK_PHOTO_REQUEST_CODE);
    }


    /**
     * Decodes the chosen or captured picture into avatarBitmap for the later upload, and shows a
     * copy cropped and scaled to the large avatar size.
     */
    public void processPhotoActivity(int reqCode, int resultCode, Uri imageUri) {
        // When the camera returns no data Uri, the temporary file it was told to write is used
        // instead.
        if(imageUri == null && reqCode == CAPTURE_PHOTO_REQUEST_CODE) {
            imageUri = Uri.fromFile(BitmapUtil.getTempPhotoFile());
        }
        // Only a RESULT_OK for one of the two photo codes replaces the avatar; a cancelled pick
        // keeps the previous avatar.
        if(imageUri != null && (reqCode == PICK_PHOTO_REQUEST_CODE || reqCode == CAPTURE_PHOTO_REQUEST_CODE) && resultCode == Activity.RESULT_OK) {
            avatarBitmap = BitmapUtil.getBitmapFromUri(getActivity(), imageUri, 800, 800, 4000000L);
            avatarImageView.setImageBitmap(BitmapUtil.cropAndScale(avatarBitmap, getResources().getDimensionPixelSize(R.dimen.avatar_size_large)));
        }
    }

    /**
     * Requires nextIntent to be set first, which registrationCallback does. With an avatar, it
     * uploads the image and starts nextIntent in the callback whatever the outcome; without one,
     * it hands nextIntent to setActivity.
     */
    private void uploadAvatar() {
        if(avatarBitmap != null) {
            app.getTextPlusAPI().uploadAvatar(avatarBitmap, new SimpleCallback() {
                @Override
                public void callback(Boolean data) {
                    startActivity(nextIntent);
                }
            });
        }
        else {
            setActivity(nextIntent);
        }
    }

    /*
     * Scrape data from ContactsContract.Profile so as to auto-populate user's first and last name entries.
     * ContactsContract.Profile is valid from Android ICS ver. 4.0(API 14) onward i.e. not valid for releases < ICS.
     * For lower versions, we just skip this step.
     */
    @SuppressLint("NewApi")
    public void ScrapeName() {
        // Runs only where UIUtils.isICS reports true; otherwise the name fields are left as they
        // are.
        if (UIUtils.isICS()) {
            Activity a = getActivity();
            // A null cursor ends the method before anything is read.
            Cursor c = a.getContentResolver().query(ContactsContract.Profile.CONTENT_URI, null, null, null, null);
            if (c == null) {
                return;
            }
            int count = c.getCount();
            String columnName[] = c.getColumnNames();
            String NameValue = null;
            c.moveToFirst();
            int position = c.getPosition();
            // The name is read only when the profile has exactly one row and moveToFirst left the
            // cursor at position 0; the value comes from the column named "DISPLAY_NAME". The
            // cursor is then closed.
            if (count == 1 && position == 0) {
                for (int j = 0; j < columnName.length; j++) {
                    NameValue = c.getString(c.getColumnIndex("DISPLAY_NAME"));
                }
                c.moveToNext();
            }
            c.close();
            if (!TextUtils.isEmpty(NameValue)) {
                // The display name is split on single spaces, and the first name takes the first
                // half of the words, rounded up. "Alpha Beta Gamma" has 3 words, ceil(1.5) is 2,
                // so the first name is "Alpha Beta" and the last name is "Gamma".
                String[] separatedNames = NameValue.split(" ");
                int numberOfWords = separatedNames.length;
                int wordsInFirstname = (int) Math.ceil(numberOfWords /2.0);
                int counter =0;
                String firstName = "";
                String lastName = "";
                while (counter < wordsInFirstname) {
                    firstName += separatedNames[counter]+" ";
                    counter++;
                }
                firstName = firstName.trim();
                firstNameEditText.setText(firstName);
                // The remaining words form the last name; a one-word display name leaves it empty.
                // Both setText calls replace whatever the fields held.
                while (counter < numberOfWords) {
                    lastName += separatedNames[counter]+" ";
                    counter++;
                }
                lastName = lastName.trim();
                lastNameEditText.setText(lastName);
            }
        }
    }

    /**
     * Builds an Intent for the app's profile registration activity class, carrying the alias, type
     * and code under the same keys that onCreate reads from its arguments.
     */
    public static Intent getIntent(Context context, BaseApp app, String alias, String aliasType, String aliasCode) {
        Intent intent = new Intent(context, app.getProfileRegistrationActivityClass());
        intent.putExtra(BaseProfileRegistrationFragment.ALIAS_EXTRA, alias);
        intent.putExtra(BaseProfileRegistrationFragment.ALIAS_TYPE_EXTRA, aliasType);
        intent.putExtra(BaseProfileRegistrationFragment.ALIAS_CODE_EXTRA, aliasCode);
        return intent;
    }
}
