/*
 * Drives a twelve-key dialer: keypad presses become synthetic key events on one EditText, and
 * every change to its text runs afterTextChanged. That handler parses the number against the
 * address-book country code, shows the destination country and rate, and asynchronously gathers
 * other numbers of the same contact and any matching member into a dropdown of call options.
 * Lookups started by a text change act only while the fragment is added and the text is unchanged.
 * placeCall dials phoneNumber, which that handler sets for valid input, through the bound voice
 * service. A call requested earlier is deferred through the placeCall flag.
 */
package com.lorlavel.tplib.view.voice;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DialerKeyListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorlavel.tplib.R;
import com.lorlavel.tplib.analytics.Analytics;
import com.lorlavel.tplib.model.LorlavelMember;
import com.lorlavel.tplib.model.RateCard;
import com.lorlavel.tplib.model.SMSRecipient;
import com.lorlavel.tplib.model.TextPlusAPI;
import com.lorlavel.tplib.model.sms.SMSContacts;
import com.lorlavel.tplib.model.voice.SipProfile;
import com.lorlavel.tplib.service.BaseVoiceService;
import com.lorlavel.tplib.social.EmailUtils;
import com.lorlavel.tplib.util.ActivityHelper;
import com.lorlavel.tplib.util.DialFeedback;
import com.lorlavel.tplib.util.PhoneUtils;
import com.lorlavel.tplib.util.UIUtils;
import com.lorlavel.tplib.view.BaseActivity;
import com.lorlavel.tplib.view.BaseFragment;
import com.lorlavel.tplib.view.BaseSimpleWebviewFragment;
import com.lorlavel.tplib.widget.TabDropdownPopup;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseDialerFragment extends BaseFragment implements View.OnClickListener, View.OnLongClickListener,
        View.OnTouchListener, TextWatcher {
    /**
     * Log tag used only when placeCall obtains new SIP credentials.
     */
    private static final String TAG = "DialerFragment";

    /**
     * Saved-state key for selectedCallOption, written in onSaveInstanceState and read back in
     * onCreate.
     */
    public static final String EXTRA_SELECTED_CALL_OPTION = "EXTRA_SELECTED_CALL_OPTION";

    /**
     * Extra key under which getIntent stores the member as a Parcelable.
     */
    public static final String EXTRA_LORLAVEL_MEMBER = "com.lorlavel.tplib.EXTRA_LORLAVEL_MEMBER";

    /**
     * Argument key holding a number to preload; onCreateView fills the field only when that value
     * parses to a valid number.
     */
    public static final String EXTRA_PHONE_NUMBER = "phone_number";

    /**
     * Saved-state key for recentphoneNumber.
     */
    private static final String RECENTNUM = "recentnum";

    /**
     * Dialog ids passed to showDialog; onCreateDialog builds the matching AlertDialog and returns
     * null for any other id.
     */
    private static final int EMERGENCY_CALLS_DIALOG = 1;
    private static final int HOW_TO_MAKE_FREE_CALL_DIALOG = 2;
    private static final int INVALID_NUMBER_DIALOG = 3;
    /**
     * Result from the emergency-info web page; onActivityResult shows the emergency dialog again
     * whatever the result code.
     */
    private static final int EMERGENCY_SUPPORT_REQUEST_CODE = 100;
    /**
     * Result from a contact pick; it is handled only when the result is RESULT_OK.
     */
    private static final int CONTACT_PICKER_REQUEST_CODE = 101;

    /**
     * Destination kinds for updateCallDestinationInfo: NUMBER_TYPE_TPTN gives the free display,
     * and any other value takes the rate-based branch.
     */
    private static final int NUMBER_TYPE_TPTN = 1;
    private static final int NUMBER_TYPE_PSTN = 2;

    /**
     * The one entry field; keypad input reaches it through onKeyDown, so DialerKeyListener filters
     * keys and both registered text watchers run.
     */
    private EditText mDigits;
    private TextView localeTextView;
    private TextView rateTextView;
    private View rateLayout;
    private ImageView spinnerDrop;
    private TextView creditsIndicator;

    private View mMinuteBalanceButton;
    private View mInviteButton;

    private ImageButton mDialButton;
    private ImageView mDeleteButton;
    private TextView minutesIndicator;

    /**
     * Text of the last call the voice service accepted; tapping dial with an empty field puts it
     * back, and it survives recreation through RECENTNUM.
     */
    private String recentphoneNumber;

    /**
     * Parsed number for the current text. afterTextChanged resets it to null on each change and
     * keeps it only for valid input, and placeCall dials it.
     */
    private Phonenumber.PhoneNumber phoneNumber;
    private PhoneNumberUtil phoneNumberUtil;

    /**
     * Popup anchored to rateLayout that lists the call options built by updateContactMethodPopup.
     */
    private TabDropdownPopup inboxDropdown;

    /**
     * E123 string of the number the popup was last opened or chosen for; updateContactMethodPopup
     * opens it again only when the current text maps to a different string.
     */
    private String popupDisplayedForNumber;

    /**
     * E123 string of the option picked in the popup; afterTextChanged drops it once the text maps
     * to a different string.
     */
    private String selectedCallOption;

    /**
     * Member passed to loadContact(LorlavelMember); it is assigned only there, and while set its
     * tptn replaces the member argument in updateContactMethodPopup.
     */
    private LorlavelMember gMember;

    /**
     * Pending-call flag: placeCall sets it when the text is valid but phoneNumber is not yet set,
     * and afterTextChanged then calls placeCall, which clears it after binding the service.
     */
    private boolean placeCall;

    private RateCard lowestRate;
    /**
     * Created in onCreate and paused and resumed with the fragment, so it must exist before any
     * key handler runs.
     */
    private DialFeedback mDialFeedback;
    
    /**
     * Read by onPrepareOptionsMenu to show the add-contact item; afterTextChanged sets it true
     * only when a valid number has no match in the device contacts.
     */
    private boolean addContactToggle = false;

    /**
     * Splits a key press into feedback on touch-down and digit entry on release; pound passes 11
     * and star passes 10 to the feedback, the other keys their digit.
     */
    @Override
    public boolean onTouch(View view, MotionEvent theEvent) {
        int id = view.getId();
        switch (theEvent.getAction()) {
            // Only feedback starts on touch-down, so a digit is not entered until the finger
            // lifts.
            case MotionEvent.ACTION_DOWN: {
                if (id == R.id.one) {
                    mDialFeedback.giveFeedback(1);
                } else if (id == R.id.two) {
                    mDialFeedback.giveFeedback(2);
                } else if (id == R.id.three) {
                    mDialFeedback.giveFeedback(3);
                } else if (id == R.id.four) {
                    mDialFeedback.giveFeedback(4);
                } else if (id == R.id.five) {
                    mDialFeedback.giveFeedback(5);
                } else if (id == R.id.six) {
                    mDialFeedback.giveFeedback(6);
                } else if (id == R.id.seven) {
                    mDialFeedback.giveFeedback(7);
                } else if (id == R.id.eight) {
                    mDialFeedback.giveFeedback(8);
                } else if (id == R.id.nine) {
                    mDialFeedback.giveFeedback(9);
                } else if (id == R.id.zero) {
                    mDialFeedback.giveFeedback(0);
                } else if (id == R.id.pound) {
                    mDialFeedback.giveFeedback(11);
                } else if (id == R.id.star) {
                    mDialFeedback.giveFeedback(10);
                }
                break;
            }
            // The digit is entered on release and the feedback started on touch-down is stopped.
            case MotionEvent.ACTION_UP: {
                if (id == R.id.one) {
                    keyPressed(KeyEvent.KEYCODE_1);
                    mDialFeedback.stopFeedback();
                } else if (id == R.id.two) {
                    keyPressed(KeyEvent.KEYCODE_2);
                    mDialFeedback.stopFeedback();
                } else if (id == R.id.three) {
                    keyPressed(KeyEvent.KEYCODE_3);
                    mDialFeedback.stopFeedback();
                } else if (id == R.id.four) {
                    keyPressed(KeyEvent.KEYCODE_4);
                    mDialFeedback.stopFeedback();
                } else if (id == R.id.five) {
                    keyPressed(KeyEvent.KEYCODE_5);
                    mDialFeedback.stopFeedback();
                } else if (id == R.id.six) {
                    keyPressed(KeyEvent.KEYCODE_6);
                    mDialFeedback.stopFeedback();
                } else if (id == R.id.seven) {
                    keyPressed(KeyEvent.KEYCODE_7);
                    mDialFeedback.stopFeedback();
                } else if (id == R.id.eight) {
                    keyPressed(KeyEvent.KEYCODE_8);
                    mDialFeedback.stopFeedback();
                } else if (id == R.id.nine) {
                    keyPressed(KeyEvent.KEYCODE_9);
                    mDialFeedback.stopFeedback();
                } else if (id == R.id.zero) {
                    keyPressed(KeyEvent.KEYCODE_0);
                    mDialFeedback.stopFeedback();
                } else if (id == R.id.star) {
                    keyPressed(KeyEvent.KEYCODE_STAR);
                    mDialFeedback.stopFeedback();
                } else if (id == R.id.pound) {
                    keyPressed(KeyEvent.KEYCODE_POUND);
                    mDialFeedback.stopFeedback();
                }
                break;
            }
        }

        // Returning false leaves the event unconsumed, so the view's own click and long-click
        // handling still runs.
        return false;
    }

    /**
     * Routes every click registered in onCreateView and setupKeypad by view id: keys give feedback
     * and then enter their key code, and the other ids drive delete, dial, cursor and navigation.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.one) {
            mDialFeedback.giveFeedback(1, 150);
            keyPressed(KeyEvent.KEYCODE_1);
        } else if (id == R.id.two) {
            mDialFeedback.giveFeedback(2, 150);
            keyPressed(KeyEvent.KEYCODE_2);
        } else if (id == R.id.three) {
            mDialFeedback.giveFeedback(3, 150);
            keyPressed(KeyEvent.KEYCODE_3);
        } else if (id == R.id.four) {
            mDialFeedback.giveFeedback(4, 150);
            keyPressed(KeyEvent.KEYCODE_4);
        } else if (id == R.id.five) {
            mDialFeedback.giveFeedback(5, 150);
            keyPressed(KeyEvent.KEYCODE_5);
        } else if (id == R.id.six) {
            mDialFeedback.giveFeedback(6, 150);
            keyPressed(KeyEvent.KEYCODE_6);
        } else if (id == R.id.seven) {
            mDialFeedback.giveFeedback(7, 150);
            keyPressed(KeyEvent.KEYCODE_7);
        } else if (id == R.id.eight) {
            mDialFeedback.giveFeedback(8, 150);
            keyPressed(KeyEvent.KEYCODE_8);
        } else if (id == R.id.nine) {
            mDialFeedback.giveFeedback(9, 150);
            keyPressed(KeyEvent.KEYCODE_9);
        } else if (id == R.id.zero) {
            mDialFeedback.giveFeedback(0, 150);
            keyPressed(KeyEvent.KEYCODE_0);
        } else if (id == R.id.pound) {
            mDialFeedback.giveFeedback(11, 150);
            keyPressed(KeyEvent.KEYCODE_POUND);
        } else if (id == R.id.star) {
            mDialFeedback.giveFeedback(10, 150);
            keyPressed(KeyEvent.KEYCODE_STAR);
        } else if (id == R.id.deleteButton) {
            mDialFeedback.hapticFeedback();
            keyPressed(KeyEvent.KEYCODE_DEL);
        } else if (id == R.id.dialButton) {
            // An empty field turns the dial button into redial: the last accepted number is
            // restored and the cursor moved to its end rather than placing a call.
            if (mDigits.length() == 0) {
                mDigits.setText(recentphoneNumber);
                mDigits.requestFocus();
                mDigits.setSelection(mDigits.getText().length());
            } else {
                app.logEvent("DialPad/PhoneIconTapped");
                app.getAnalytics().record(Analytics.AnalyticsEvent.PHONE_KEYPAD_VIEW_CALL, null);
                mDialFeedback.hapticFeedback();
                placeCall();
            }
        } else if (id == R.id.digits) {
            // A tap shows the cursor only when there is text; afterTextChanged hides it again on
            // the next change.
            if (mDigits.length() > 0) {
                mDigits.setCursorVisible(true);
            }
        } else if (id == R.id.get_more_button) {
            app.logEvent("DialPad/MinutesStoreTapped");
            app.getAnalytics().record(Analytics.AnalyticsEvent.PHONE_KEYPAD_VIEW_KEYPAD_MINUTES_REMAININGX, null);
            // Same target as the menu_get_credits menu item, which also logs the same analytics
            // event.
            pushActivity(app.getPurchaseActivityClass());
        } else if (id == R.id.invite_button) {
            app.logEvent("DialPad/InviteButtonTapped");
            startActivity(ActivityHelper.getTextPlusShareIntent(app));
        }
    }
    
    /**
     * menu_add_member is shown only while addContactToggle is true; afterTextChanged calls
     * invalidateOptionsMenu after changing the toggle, which leads back here.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
    	super.onPrepareOptionsMenu(menu);
    	if(menu.findItem(R.id.menu_add_member) != null) {
        	menu.findItem(R.id.menu_add_member).setVisible(addContactToggle);
    	}
    }

    /**
     * Only menu_get_credits is consumed here. subscribe and menu_add_member start their activity
     * and still return whatever super returns.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        int id = item.getItemId();
        if (id == R.id.menu_get_credits) {
            app.logEvent("MenuOption/MinutesStoreTapped");
            app.getAnalytics().record(Analytics.AnalyticsEvent.PHONE_KEYPAD_VIEW_KEYPAD_MINUTES_REMAININGX, null);
            pushActivity(app.getPurchaseActivityClass());
            result = true;
        } else {
            if (id == R.id.subscribe) {
                pushActivity(app.getSubscriptionActivity());
            } else if (id == R.id.menu_add_member && phoneNumber != null) {
                // SHOW_OR_CREATE_CONTACT with a tel: URI opens the matching contact if one exists
                // and otherwise offers to create it, so the item is honoured only while
                // phoneNumber holds a valid parse.
                pushActivity(new Intent(
                        ContactsContract.Intents.SHOW_OR_CREATE_CONTACT,
                        Uri.fromParts("tel", PhoneUtils.getPhoneNumberString(phoneNumberUtil, phoneNumber,
                                app.getUserPrefs().getAddressBookCountryCode()), null)));
            }

            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Builds the dialog for an id passed to showDialog; any id other than the three constants
     * returns null.
     */
    @Override
    public Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case EMERGENCY_CALLS_DIALOG: {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // Two variants. When emergency calls are supported, only the positive button
                // records acceptance and the dialog cannot be cancelled. When they are not,
                // cancelling, including through the button, records it.
                if (app.supportsEmergencyCalls()) {

                    builder.setTitle(R.string.emergency_support);
                    builder.setMessage(R.string.emergency_support_message);
                    builder.setCancelable(false);
                    builder.setPositiveButton(R.string.i_understand, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            app.getUserPrefs().edit().setHasAcceptedEmergencyWarning(true).commit();
                        }

                    });
                    builder.setNegativeButton(R.string.emergency_support_info, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            // Opening the info page with EMERGENCY_SUPPORT_REQUEST_CODE makes
                            // onActivityResult show this dialog again, so the warning comes back
                            // until the positive button is pressed.
                            pushActivity(BaseSimpleWebviewFragment.getIntent(getActivity(), getString(R.string.emergency_support_info_link),
                                            getString(R.string.emergency_support_info)),
                                    EMERGENCY_SUPPORT_REQUEST_CODE);
                        }

                    });
                } else {
                    builder.setTitle(R.string.no_emergency_calls);
                    builder.setMessage(R.string.no_emergency_calls_message);
                    builder.setNegativeButton(R.string.i_understand, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The button cancels instead of dismissing so that the cancel listener
                            // below stores the acceptance; a back press, which also cancels,
                            // stores it too.
                            app.getAnalytics().record(Analytics.AnalyticsEvent.PHONE_KEYPAD_VIEW_E911DISCLAIMER_ACCEPT, null);
                            dialog.cancel();
                        }
                    });
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            app.getUserPrefs().edit().setHasAcceptedEmergencyWarning(true).commit();
                        }
                    });
                }
                AlertDialog alert = builder.create();
                dialog = alert;
                break;
            }
            case HOW_TO_MAKE_FREE_CALL_DIALOG: {
                // The preference is cleared as soon as the dialog is built, so it is turned off
                // even if the user leaves without choosing.
                app.getUserPrefs().edit().setShowFreeCallDialog(false).commit();
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.helpsupport_free_call_title);
                builder.setMessage(R.string.helpsupport_free_call_message);
                builder.setPositiveButton(R.string.invite, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // Opens an email draft with no recipient whose message carries the user's
                        // own tptn number formatted for its country code.
                        EmailUtils.openEmailClient(getActivity(), "", getString(R.string.user_details_email_title), String.format(
                                getString(R.string.user_details_email_message),
                                PhoneUtils.formatPhoneNumber(phoneNumberUtil,
                                        app.getUserPrefs().getTptnPhoneNumber(),
                                        app.getUserPrefs().getTptnCountryCode())));

                    }
                });
                builder.setNegativeButton(android.R.string.ok, null);

                AlertDialog alert = builder.create();
                dialog = alert;
                break;
            }
            // Shown by placeCall when the entered text does not parse to a valid number.
            case INVALID_NUMBER_DIALOG: {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.invalid_number_alert_title);
                builder.setMessage(R.string.invalid_number_alert_message);
                builder.setNegativeButton(android.R.string.ok, null);
                AlertDialog alert = builder.create();
                dialog = alert;
                break;
            }
        }
        return dialog;
    }

    /**
     * Returning true consumes the long press and Android then skips the click, so a long press on
     * zero enters only '+' and not '0'.
     */
    @Override
    public boolean onLongClick(View view) {
        final Editable digits = mDigits.getText();
        boolean result = true;
        int id = view.getId();
        if (id == R.id.deleteButton) {
            // Clears the whole number in one step; the change still passes through
            // afterTextChanged, which resets labels and the add-contact item.
            digits.clear();
            // Clear the pressed state manually after clearing the digits.
            mDeleteButton.setPressed(false);
        } else if (id == R.id.digits) {
            // Returning false lets the EditText's own long-press behaviour, such as text
            // selection, run after the cursor is shown.
            mDigits.setCursorVisible(true);
            result = false;
        } else if (id == R.id.one) {
            // Consume the long press only while nothing has been entered yet.
            if (mDigits.length() > 0) {
                result = false;
            }
        } else if (id == R.id.zero) {
            keyPressed(KeyEvent.KEYCODE_PLUS);  // long press on '0' enters '+'
        } else {
            // Ignore long clicks on the remaining buttons.
            result = false;
        }
        return result;
    }

    /**
     * Sends only an ACTION_DOWN event straight to the field, so the key is filtered by
     * DialerKeyListener and inserted or deleted at the cursor; KEYCODE_DEL removes the character
     * before it.
     */
    private void keyPressed(int keyCode) {

        KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
        mDigits.onKeyDown(keyCode, event);
    }

    /**
     * Restores the chosen option and the redial number, both null on a first start, and logs the
     * tab view with the current orientation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before the view is used, because every key handler and onResume call into
        // mDialFeedback.
        mDialFeedback = new DialFeedback(getActivity(), false);
        phoneNumberUtil = PhoneNumberUtil.getInstance();

        selectedCallOption = savedInstanceState == null ? null : savedInstanceState.getString(EXTRA_SELECTED_CALL_OPTION);
        recentphoneNumber = savedInstanceState != null ? savedInstanceState.getString(RECENTNUM) : null;

        Map<String, String> flurryParams = new HashMap<String, String>();
        flurryParams.put("orientation", getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? "portrait"
                : "landscape");
        app.logEvent("PhoneTab", flurryParams);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Tablets inflate the large layout, which must contain the top, dialpad_digits, dialpad
        // and voicemail_dial_delete_frame ids used by the resize below.
        final ViewGroup root = (ViewGroup) inflater.inflate(UIUtils.isTablet(app) ? R.layout.twelve_key_dialer_large
                : R.layout.twelve_key_dialer, container, false);

        // On tablets, size the dialer sections once the visible home height is known
        if (UIUtils.isTablet(app)) {
            // After 300 ms on the main thread the visible home height is split 2/7, 4/7 and 1/7
            // among digits, keypad and bottom frame. For 700 px that is 200, 400 and 100; for 650
            // px, rounding gives 186, 371 and 93, still 650 in total.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                public void run() {
                    // The fragment may have been detached during the delay, and casting to
                    // BaseActivity requires the host to be one.
                    if (getActivity() != null) {
                        final int homeHeight = ((BaseActivity) getActivity()).getVisibleHomeHeight();

                        ViewGroup topLayout = (ViewGroup) root.findViewById(R.id.top);
                        topLayout.setMinimumHeight(homeHeight);

                        int heightLeft = homeHeight;

                        ViewGroup digits = (ViewGroup) root.findViewById(R.id.dialpad_digits);
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) digits.getLayoutParams();
                        layoutParams.height = (int) Math.round(homeHeight * 2.0 / 7.0);
                        // Each weight is set to zero so the fixed height, not the LinearLayout
                        // weight, decides the size.
                        layoutParams.weight = 0f;
                        digits.requestLayout();
                        heightLeft -= layoutParams.height;

                        ViewGroup dialpadLayout = (ViewGroup) root.findViewById(R.id.dialpad);
                        layoutParams = (LinearLayout.LayoutParams) dialpadLayout.getLayoutParams();
                        layoutParams.height = (int) Math.round(homeHeight * 4.0 / 7.0);
                        layoutParams.weight = 0f;
                        dialpadLayout.requestLayout();
                        heightLeft -= layoutParams.height;

                        ViewGroup voicemail = (ViewGroup) root.findViewById(R.id.voicemail_dial_delete_frame);
                        layoutParams = (LinearLayout.LayoutParams) voicemail.getLayoutParams();
                        layoutParams.height = (int) Math.round(homeHeight * 1.0 / 7.0);
                        layoutParams.weight = 0f;
                        voicemail.requestLayout();

                    }
                }
            }, 300);
        }
        localeTextView = (TextView) root.findViewById(R.id.locale);
        rateTextView = (TextView) root.findViewById(R.id.rate);
        rateLayout = root.findViewById(R.id.rate_layout);
        spinnerDrop = (ImageView) root.findViewById(R.id.spinnerDropdown);
        minutesIndicator = (TextView) root.findViewById(R.id.minutes_left);
        mMinuteBalanceButton = root.findViewById(R.id.get_more_button);
        mInviteButton = root.findViewById(R.id.invite_button);

        mMinuteBalanceButton.setOnClickListener(this);
        mInviteButton.setOnClickListener(this);

        mDigits = (EditText) root.findViewById(R.id.digits);
        mDigits.setKeyListener(DialerKeyListener.getInstance());
        mDigits.setOnClickListener(this);
        mDigits.setOnLongClickListener(this);
        // The formatting watcher is added before this fragment, so it receives each change first;
        // afterTextChanged reads the Editable as it stands when it runs.
        mDigits.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        mDigits.addTextChangedListener(this);

        mDialButton = (ImageButton) root.findViewById(R.id.dialButton);
        mDialButton.setOnClickListener(this);

        mDeleteButton = (ImageView) root.findViewById(R.id.deleteButton);
        mDeleteButton.setOnClickListener(this);
        mDeleteButton.setOnLongClickListener(this);

        setupKeypad(root);

        // A preloaded number is used only if it parses and is valid for the address-book country
        // code; otherwise the field stays empty.
        Bundle args = getArguments();
        if (args != null) {
            String phoneNumberArg = args.getString(EXTRA_PHONE_NUMBER);
            Phonenumber.PhoneNumber phNumber = PhoneUtils.parsePhoneNumber(phoneNumberUtil, args.getString(EXTRA_PHONE_NUMBER),
                    app.getUserPrefs().getAddressBookCountryCode());
            if (phNumber != null && phoneNumberUtil.isValidNumber(phNumber)) {
                mDigits.setText(phoneNumberArg);
                mDigits.requestFocus();
                mDigits.setSelection(mDigits.getText().length());
            }
        }

        // Choosing an entry in the call-options popup replaces the field text with that option.
        inboxDropdown = new TabDropdownPopup(getActivity(), rateLayout, new AdapterView.OnItemClickListener() {
            @SuppressWarnings("unchecked")
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TabDropdownPopup.PhoneNumberAdapter adapter = ((TabDropdownPopup.PhoneNumberAdapter) parent.getAdapter());
                adapter.setChecked(position);

                String newNumberToDial;
                // The entry labelled with R.string.textplus has that label as its value, so its
                // number is formatted from the stored PhoneNumber; every other entry's value is
                // already the number.
                if (getString(R.string.textplus).equals(adapter.getItem(position).getValue())) {
                    Phonenumber.PhoneNumber number = adapter.getItem(position).getPhoneNumber();
                    newNumberToDial = PhoneUtils.formatPhoneNumber(phoneNumberUtil, number,
                            app.getUserPrefs().getAddressBookCountryCode());
                } else {
                    newNumberToDial = adapter.getItem(position).getValue();
                }
                inboxDropdown.dismiss();
                String defaultCountryCode = app.getUserPrefs().getAddressBookCountryCode();
                String numberE123 = PhoneUtils.getPhoneNumberString(phoneNumberUtil, newNumberToDial, defaultCountryCode);
                // Both fields are set before setText so that the afterTextChanged it triggers
                // keeps this choice and does not reopen the popup for the same number.
                selectedCallOption = numberE123;
                popupDisplayedForNumber = numberE123;
                mDigits.setText(newNumberToDial);
                mDigits.setSelection(mDigits.getText().length());
                mDigits.requestFocus();
            }

        });

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The emergency notice appears on each creation until acceptance is stored, and only once
        // a tptn country code is known.
        if (!app.getUserPrefs().hasAcceptedEmergencyWarning() && app.getUserPrefs().getTptnCountryCode() != null) {
            showDialog(EMERGENCY_CALLS_DIALOG);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case CONTACT_PICKER_REQUEST_CODE: {
                    // The picked contact's numbers decide the path: several give a chooser listing
                    // "type: formatted number", one fills the field directly, and none changes
                    // nothing.
                    final List<SMSRecipient> recipients = app.getSMSContacts().getSMSRecipients(data.getData(), false);

                    if (recipients.size() > 1) {
                        CharSequence[] items = new CharSequence[recipients.size()];
                        int i = 0;
                        for (SMSRecipient r : recipients) {
                            items[i++] = String.format("%1$s: %2$s", r.getType(),
                                    PhoneUtils.formatPhoneNumber(phoneNumberUtil, r.getPhoneNumber(), app.getUserPrefs().getAddressBookCountryCode()));
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(R.string.sms_pick_a_number);
                        builder.setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                // Clearing before setText makes afterTextChanged run for the empty
                                // state before it runs for the chosen number.
                                mDigits.getText().clear();
                                mDigits.setText(PhoneUtils.getPhoneNumberString(phoneNumberUtil, recipients.get(item)
                                        .getPhoneNumber(), app.getUserPrefs().getAddressBookCountryCode()));
                                mDigits.requestFocus();
                                mDigits.setSelection(mDigits.getText().length());
                            }
                        });

                        AlertDialog alert = builder.create();
                        alert.show();
                    } else if (recipients.size() == 1) {
                        mDigits.getText().clear();
                        mDigits.setText(PhoneUtils.getPhoneNumberString(phoneNumberUtil, recipients.get(0).getPhoneNumber(),
                                app.getUserPrefs().getAddressBookCountryCode()));
                        mDigits.requestFocus();
                        mDigits.setSelection(mDigits.getText().length());
                    }
                    break;
                }

            }
        }

        // Checked outside the RESULT_OK block, so returning from the info page in any way shows
        // the emergency dialog again.
        if (requestCode == EMERGENCY_SUPPORT_REQUEST_CODE) {
            showDialog(EMERGENCY_CALLS_DIALOG);
        }
    }

    /**
     * Fills the field with the normalized string only when the text parses to a valid number;
     * invalid or unparsable input leaves the current text untouched.
     */
    public void loadPhone(String number) {
        Phonenumber.PhoneNumber num = PhoneUtils.parsePhoneNumber(phoneNumberUtil, number,
                app.getUserPrefs().getAddressBookCountryCode());
        if (num != null && phoneNumberUtil.isValidNumber(num)) {
            mDigits.getText().clear();
            mDigits.setText(PhoneUtils.getPhoneNumberString(phoneNumberUtil, num, app.getUserPrefs().getAddressBookCountryCode()));
            mDigits.requestFocus();
            mDigits.setSelection(mDigits.getText().length());
        }
    }

    /**
     * Emptying the field first resets labels and the add-contact item through afterTextChanged;
     * the number arrives later from the asynchronous contact lookup.
     */
    public void loadContact(String lookupKey) {
        mDigits.setText("");
        loadCallOptionsForLookup(lookupKey);
    }

    /**
     * The member is kept in gMember before loading, so later popups list its tptn as the labelled
     * entry.
     */
    public void loadContact(LorlavelMember lorlavelMember) {
        mDigits.setText("");
        gMember = lorlavelMember;
        loadCallOptionsForLorlavelMember(lorlavelMember);
    }

    /**
     * Setup the keys on the dial pad.
     * OnClickListener and OnLongClickListener are used to handle the clicks
     * on the keys.
     *
     * @param root Root view of the dialpad
     */
    private void setupKeypad(ViewGroup root) {
        // A null root wires nothing, leaving the keys without handlers.
        if (root != null) {
            View oneButton = root.findViewById(R.id.one);
            oneButton.setOnClickListener(this);

            View twoButton = root.findViewById(R.id.two);
            twoButton.setOnClickListener(this);

            View threeButton = root.findViewById(R.id.three);
            threeButton.setOnClickListener(this);

            View fourButton = root.findViewById(R.id.four);
            fourButton.setOnClickListener(this);

            View fiveButton = root.findViewById(R.id.five);
            fiveButton.setOnClickListener(this);

            View sixButton = root.findViewById(R.id.six);
            sixButton.setOnClickListener(this);

            View sevenButton = root.findViewById(R.id.seven);
            sevenButton.setOnClickListener(this);

            View eightButton = root.findViewById(R.id.eight);
            eightButton.setOnClickListener(this);

            View nineButton = root.findViewById(R.id.nine);
            nineButton.setOnClickListener(this);

            View starButton = root.findViewById(R.id.star);
            starButton.setOnClickListener(this);

            // Zero is the only key given the long-click listener here, which lets onLongClick
            // enter '+'.
            View zeroButton = root.findViewById(R.id.zero);
            zeroButton.setOnClickListener(this);
            zeroButton.setOnLongClickListener(this);

            View poundButton = root.findViewById(R.id.pound);
            poundButton.setOnClickListener(this);
        }
    }

    /**
     * Resumes feedback, asks for the balance, and resets the dial icon to the theme default, since
     * updateCallDestinationInfo may have switched it to the free or paid icon.
     */
    @Override
    public void onResume() {
        super.onResume();
        mDialFeedback.resume();

        updateVoiceBalance();
        // The theme name is compared case-insensitively against "light"; any other value selects
        // the default icon.
        if (app.getUserPrefs().getTheme().equalsIgnoreCase("light")) {
            mDialButton.setImageResource(R.drawable.dialer_call_light);
        } else {
            mDialButton.setImageResource(R.drawable.dialer_call);
        }
    }

    private void updateVoiceBalance() {
        app.getTextPlusAPI().getBalance(new TextPlusAPI.DataCallback<Float>() {
            @Override
            public void callback(Float balance) {
                if (balance != null) {
                    if (isAdded()) {


                    }
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();

        // Dismissing here keeps the popup from staying on screen once the fragment is no longer in
        // the foreground.
        inboxDropdown.dismiss();
        mDialFeedback.pause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the redial number and chosen option survive recreation; the parsed number and popup
        // state are rebuilt from the text.
        outState.putString(RECENTNUM, recentphoneNumber);
        outState.putString(EXTRA_SELECTED_CALL_OPTION, selectedCallOption);
    }

    /**
     * Required by TextWatcher; all work is done in afterTextChanged.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Runs on every text change: it resets the destination display, then for text of at least two
     * characters parses it and starts rate and contact lookups whose callbacks act only while the
     * text is unchanged.
     */
    @Override
    public void afterTextChanged(final Editable input) {
        final String inputString = input.toString();

        final String defaultCountryCode = app.getUserPrefs().getAddressBookCountryCode();
        final String inputStringE123 = PhoneUtils.getPhoneNumberString(phoneNumberUtil, inputString, defaultCountryCode);
        // The chosen option survives only while the text still maps to it. If the text cannot be
        // converted to an E123 string, the choice is kept. Typing one more digit after choosing
        // gives a different string and clears it.
        if (inputStringE123 != null && !inputStringE123.equals(selectedCallOption)) {
            selectedCallOption = null;
        }

        // Buttons, cursor, dial icon, phoneNumber, dropdown arrow and rate click are all reset
        // first; later branches turn back on only what the new text supports.
        mInviteButton.setVisibility(View.GONE);
        mMinuteBalanceButton.setVisibility(View.GONE);

        mDigits.setCursorVisible(false);
        if (app.getUserPrefs().getTheme().equalsIgnoreCase("light")) {
            mDialButton.setImageResource(R.drawable.dialer_call_light);
        } else {
            mDialButton.setImageResource(R.drawable.dialer_call);
        }

        phoneNumber = null;

        spinnerDrop.setVisibility(View.GONE);
        rateLayout.setOnClickListener(null);
        // The length includes formatting characters inserted by the formatter; below two
        // characters the labels are cleared and the add-contact item is hidden.
        if (mDigits.length() >= 2) {

            final Phonenumber.PhoneNumber number = PhoneUtils.parsePhoneNumber(phoneNumberUtil, inputString, defaultCountryCode);

            if (number != null) {
                String regionCode = phoneNumberUtil.getRegionCodeForNumber(number);

                // Without a region code there is no country to show, so the labels are cleared.
                if (regionCode != null) {
                    String countryName = PhoneUtils.getCountryNameForRegionCode(getActivity(), regionCode);
                    // For a valid number the country name shows at once, the rate lookup starts,
                    // and phoneNumber is set for placeCall and the add-contact menu item.
                    if (phoneNumberUtil.isValidNumber(number)) {
                        updateCallDestinationInfo(NUMBER_TYPE_PSTN, countryName, null);
                        getCallRate(input, inputString, number, countryName);

                        phoneNumber = number;



                        // Local contacts sharing the typed number are gathered as unique E123
                        // strings and shown in the popup at once, before the member lookup
                        // returns.
                        app.getSMSContacts().getSMSContactsForPhone(inputString, new TextPlusAPI.CollectionCallback<SMSContacts.SMSContact>() {
                            @Override
                            public void callback(Collection<SMSContacts.SMSContact> results) {
                                if (getActivity() != null && isAdded() && inputString.equals(input.toString())) {
                                    final ArrayList<String> otherNumbers = new ArrayList<String>();
                                    for (SMSContacts.SMSContact smsContact : results) {
                                        final String tempNumberString = PhoneUtils.getPhoneNumberString(
                                                phoneNumberUtil, smsContact.getAddress(), defaultCountryCode);
                                        if (tempNumberString != null && !otherNumbers.contains(tempNumberString)) {
                                            otherNumbers.add(tempNumberString);
                                        }
                                    }
                                    updateContactMethodPopup(otherNumbers, number, null);

                                    // The member lookup redraws the popup with the member's tptn
                                    // entry; every later callback compares the text again because
                                    // the user may have typed on.
                                    app.getTextPlusAPI().getLorlavelMemberByAlias(inputStringE123, new TextPlusAPI.DataCallback<LorlavelMember>() {

                                        @Override
                                        public void callback(LorlavelMember response) {
                                            if (getActivity() != null && isAdded() && inputString.equals(input.toString())) {
                                                updateContactMethodPopup(otherNumbers, number, response);

                                                // With no member for the typed number, each other
                                                // number of the contact is tried; every member found
                                                // redraws the popup, so a later response replaces an
                                                // earlier one.
                                                if (response == null) {
                                                    for (final String numberText : otherNumbers) {
                                                        if (!inputStringE123.equals(numberText)) {
                                                            app.getTextPlusAPI().getLorlavelMemberByAlias(
                                                                    PhoneUtils.getPhoneNumberString(phoneNumberUtil, numberText, defaultCountryCode),
                                                                    new TextPlusAPI.DataCallback<LorlavelMember>() {

                                                                        @Override
                                                                        public void callback(LorlavelMember response) {
                                                                            if (getActivity() != null && isAdded() && inputString.equals(input.toString())) {
                                                                                if (response != null) {
                                                                                    updateContactMethodPopup(otherNumbers, number, response);
                                                                                }
                                                                            }
                                                                        }

                                                                    });
                                                        }
                                                    }
                                                } else {
                                                    // A member's tptn and phone aliases are searched in
                                                    // local contacts, and their numbers are added to one
                                                    // shared list; the popup is redrawn after each
                                                    // lookup that returns results.
                                                    List<Phonenumber.PhoneNumber> listA = new ArrayList<Phonenumber.PhoneNumber>();
                                                    if (response.getTptn() != null) {
                                                        listA.add(response.getTptn());
                                                    }
                                                    if (response.getPhoneAliases() != null) {
                                                        listA.addAll(response.getPhoneAliases());
                                                    }
                                                    final ArrayList<String> otherNumbers1 = new ArrayList<String>();
                                                    for (Phonenumber.PhoneNumber phonenumber : listA) {
                                                        final LorlavelMember tempResponse = response;
                                                        app.getSMSContacts().getSMSContactsForPhone(
                                                                PhoneUtils.getPhoneNumberString(phoneNumberUtil, phonenumber, defaultCountryCode),
                                                                new TextPlusAPI.CollectionCallback<SMSContacts.SMSContact>() {
                                                                    @Override
                                                                    public void callback(Collection<SMSContacts.SMSContact> results) {
                                                                        if (getActivity() != null && isAdded() && inputString.equals(input.toString())) {
                                                                            if (results != null && results.size() > 0) {
                                                                                for (SMSContacts.SMSContact smsContact : results) {
                                                                                    final String tempNumberString = PhoneUtils.getPhoneNumberString(phoneNumberUtil, smsContact.getAddress(), defaultCountryCode);
                                                                                    if (tempNumberString != null && !otherNumbers1.contains(tempNumberString)) {
                                                                                        otherNumbers1.add(tempNumberString);
                                                                                    }
                                                                                }
                                                                                updateContactMethodPopup(otherNumbers1, number, tempResponse);
                                                                            }
                                                                        }
                                                                    }

                                                                });
                                                    }

                                                }


                                                // Once a popup with more than one option has been
                                                // built for a number the user has not chosen, it is
                                                // recorded so later redraws for the same number do
                                                // not reopen it.
                                                if (getUserVisibleHint() && inboxDropdown.getAdapter() != null && inboxDropdown.getAdapter().getCount() > 1
                                                        && !inputStringE123.equals(selectedCallOption) && !inputStringE123.equals(popupDisplayedForNumber)) {
                                                    popupDisplayedForNumber = inputStringE123;
                                                }

                                                // Focus and cursor are restored to the end of the
                                                // text after the popup work.
                                                mDigits.requestFocus();
                                                mDigits.setSelection(mDigits.getText().length());

                                                // The result controls whether the add-contact
                                                // menu item is shown.
                                                if (!isContactExists(app, PhoneUtils.getPhoneNumberString(number, app.getUserPrefs().getAddressBookCountryCode())))
                                                {
                                                    addContactToggle = true;
                                                    invalidateOptionsMenu();
                                                }
                                                else
                                                {
                                                    addContactToggle = false;
                                                    invalidateOptionsMenu();
                                                }


                                            }
                                        }

                                    });
                                }
                            }

                        });

                        // A call requested before the number was parsed is placed now that
                        // phoneNumber is set.
                        if (placeCall) {
                            placeCall();
                        }
                    } else {
                        // Input that parses but is not valid still gets a tptn and rate check.
                        // phoneNumber is cleared again afterwards, so placeCall validates the input.
                        getCallRate(input, inputString, number, countryName);
                        phoneNumber = null;
                    }
                } else {
                    localeTextView.setText("");
                    rateTextView.setText("");
                    spinnerDrop.setVisibility(View.GONE);
                }
            } else {
                localeTextView.setText("");
                rateTextView.setText("");
                spinnerDrop.setVisibility(View.GONE);
            }
        } else {
        	
        	addContactToggle = false;
  	        invalidateOptionsMenu();
            localeTextView.setText("");
            rateTextView.setText("");
            spinnerDrop.setVisibility(View.GONE);

        }
    }
    
    /**
     * PhoneLookup.CONTENT_FILTER_URI matches the number against stored contact numbers; Uri.encode
     * keeps characters such as '+' intact in the path, and any returned row counts as a match.
     */
    public boolean isContactExists(Context context, String number) {
        // number is the phone number
        Uri lookupUri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number));
        String[] mPhoneNumberProjection = { ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.NUMBER, ContactsContract.PhoneLookup.DISPLAY_NAME };
        Cursor cur = context.getContentResolver().query(
                lookupUri,mPhoneNumberProjection, null, null, null);
        try {
            if (cur.moveToFirst()) {
                return true;
            }
        } finally {
            if (cur != null)
                cur.close();
        }
        return false;
    }

    /**
     * Picks one number for a contact lookup key: the first mobile number ends the search at once,
     * otherwise the first distinct parsed number is used. For home then mobile, the mobile wins;
     * with home only, the home number is used.
     */
    private void loadCallOptionsForLookup(final String lookupKey) {
        final String defaultCountryCode = app.getUserPrefs().getAddressBookCountryCode();
        app.getSMSContacts().getSMSContactsForLookupKey(lookupKey, new TextPlusAPI.CollectionCallback<SMSContacts.SMSContact>() {

            @Override
            public void callback(Collection<SMSContacts.SMSContact> results) {
                // Unlike the text-driven lookups, this callback does not compare the field text,
                // so it can replace whatever was typed meanwhile.
                if (getActivity() != null && isAdded()) {
                    final ArrayList<String> otherNumbers = new ArrayList<String>();
                    if (results != null) {
                        for (SMSContacts.SMSContact smsContact : results) {
                            final String tempNumberString = PhoneUtils.getPhoneNumberString(phoneNumberUtil, smsContact.getAddress(),
                                    defaultCountryCode);
                            if (smsContact.getType() == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) {
                                mDigits.setText(tempNumberString);
                                return;
                            }
                            if (tempNumberString != null && !otherNumbers.contains(tempNumberString)) {
                                otherNumbers.add(tempNumberString);
                            }

                        }
                    }

                    if (otherNumbers.size() > 0) {
                        mDigits.setText(otherNumbers.get(0));
                    }
                    else {
                        // Reached only when the contact yields no usable number; the cached member
                        // for the lookup key is tried next.
                        app.getTextPlusAPI().getCachedLorlavelMemberByLookup(lookupKey, new TextPlusAPI.DataCallback<LorlavelMember>() {

                            @Override
                            public void callback(LorlavelMember response) {
                                if (getActivity() != null && isAdded()) {
                                    if (response != null) {
                                        List<Phonenumber.PhoneNumber> listA = new ArrayList<Phonenumber.PhoneNumber>();
                                        if (response.getTptn() != null) {
                                            listA.add(response.getTptn());
                                        }
                                        if (response.getPhoneAliases() != null) {
                                            listA.addAll(response.getPhoneAliases());
                                        }
                                        
                                        // The synchronous overload is used here, so each of the
                                        // member's numbers is searched in local contacts before
                                        // the choice is made.
                                        for (Phonenumber.PhoneNumber phonenumber : listA) {
                                            List<SMSContacts.SMSContact> results = app.getSMSContacts().getSMSContactsForPhone(
                                                    PhoneUtils.getPhoneNumberString(phoneNumberUtil, phonenumber, defaultCountryCode));
                                            if (results != null && results.size() > 0) {

                                                for (SMSContacts.SMSContact smsContact : results) {
                                                    final String tempNumberString = PhoneUtils.getPhoneNumberString(
                                                            phoneNumberUtil, smsContact.getAddress(), defaultCountryCode);
                                                    if (smsContact.getType() == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) {
                                                        mDigits.setText(tempNumberString);
                                                        return;
                                                    }
                                                    // Numbers found this way are deduplicated but not
                                                    // checked for null before being added.
                                                    if (!otherNumbers.contains(tempNumberString)) {
                                                        otherNumbers.add(tempNumberString);
                                                    }

                                                }
                                            }
                                        }
                                        if (otherNumbers.size() > 0) {
                                            mDigits.setText(otherNumbers.get(0));
                                        }
                                        else {
                                            // When local contacts give nothing, the member's first
                                            // phone alias is preferred and its tptn is the last
                                            // fallback.
                                            if (response.getPhoneAliases() != null) {
                                                List<Phonenumber.PhoneNumber> alias = response.getPhoneAliases();

                                                if (alias.size() > 0) {
                                                    mDigits.setText(PhoneUtils.getPhoneNumberString(phoneNumberUtil, alias.get(0),
                                                            defaultCountryCode));
                                                    return;
                                                }
                                            }
                                            if (response.getTptn() != null) {
                                                mDigits.setText(PhoneUtils.getPhoneNumberString(phoneNumberUtil, response.getTptn(),
                                                        defaultCountryCode));
                                            }

                                        }
                                    }

                                }
                            }
                        });
                    }
                }
            }

        });
    }
    
    /**
     * A member with a lookup key follows the contact path. Otherwise its numbers are listed as
     * phone, then aliases, then tptn, and the first one fills the field. A member with no phone
     * but two aliases gets the first alias.
     */
    private void loadCallOptionsForLorlavelMember(LorlavelMember lorlavelMember) {
    	LorlavelMember member = lorlavelMember;
        if (!TextUtils.isEmpty(lorlavelMember.getLookupKey())) {
            loadCallOptionsForLookup(lorlavelMember.getLookupKey());
        }
        else {
        	final String defaultCountryCode = app.getUserPrefs().getAddressBookCountryCode();
            ArrayList<String> otherNumbers = new ArrayList<String>();

            if (member.getPhone() != null) {

                otherNumbers.add(PhoneUtils.getPhoneNumberString(member.getPhone(), defaultCountryCode));
            }
            if (member.getPhoneAliases() != null && !member.getPhoneAliases().isEmpty()) {
                for (Phonenumber.PhoneNumber phoneNumber : member.getPhoneAliases()) {
                    otherNumbers.add(PhoneUtils.getPhoneNumberString(phoneNumber, defaultCountryCode));
                }
            }

            if (member.getTptn() != null ) {
                otherNumbers.add(PhoneUtils.getPhoneNumberString(member.getTptn(), defaultCountryCode));
            }

            if (!otherNumbers.isEmpty()) {
                mDigits.setText(otherNumbers.get(0));
            }
        }

    }

    /**
     * Rebuilds the call-options popup. The typed number comes first, then each other number,
     * skipping any that exactly match gMember's tptn; last comes one entry labelled with
     * R.string.textplus for the member's tptn.
     */
    private void updateContactMethodPopup(List<String> numbers, Phonenumber.PhoneNumber enteredNumber, LorlavelMember lorlavelMember) {
        final String defaultCountryCode = app.getUserPrefs().getAddressBookCountryCode();

        List<TabDropdownPopup.PhoneNumberAdapterItem> popupEntries = new ArrayList<TabDropdownPopup.PhoneNumberAdapterItem>(2);

        // This formatted string is both the label of the typed-number entry and the key used below
        // to pick the checked row.
        String enteredNumberString = PhoneUtils.formatPhoneNumber(phoneNumberUtil, enteredNumber, defaultCountryCode);

        if (enteredNumber != null &&
                (gMember == null || 
                gMember.getTptn() == null || 
                phoneNumberUtil.isNumberMatch(enteredNumber, gMember.getTptn()) != PhoneNumberUtil.MatchType.EXACT_MATCH)) {
            popupEntries.add(new TabDropdownPopup.PhoneNumberAdapterItem(enteredNumberString, enteredNumber));
        }

        if (numbers != null) {
            for (String addNumberString : numbers) {
                Phonenumber.PhoneNumber addPhoneNumber = PhoneUtils.parsePhoneNumber(phoneNumberUtil, addNumberString,
                        defaultCountryCode);
                String addNumberStringE123 = PhoneUtils.formatPhoneNumber(phoneNumberUtil, addNumberString, defaultCountryCode);
                TabDropdownPopup.PhoneNumberAdapterItem item = new TabDropdownPopup.PhoneNumberAdapterItem(addNumberStringE123, addPhoneNumber);
                // Duplicates are found through the item class's equals, so a number already listed
                // is not added again.
                if (!popupEntries.contains(item) && (gMember == null ||
                        gMember.getTptn() == null ||
                        phoneNumberUtil.isNumberMatch(addPhoneNumber, gMember.getTptn()) != PhoneNumberUtil.MatchType.EXACT_MATCH)) {
                    popupEntries.add(item);
                }
            }
        }

        // gMember takes precedence over the lorlavelMember argument; its tptn is appended as the
        // labelled entry even when a lookup found a different member.
        if (gMember != null) {
            if (gMember.getTptn() != null) {
                if (popupEntries.contains(new TabDropdownPopup.PhoneNumberAdapterItem(PhoneUtils.getPhoneNumberString(phoneNumberUtil, gMember.getTptn(), app.getUserPrefs().getAddressBookCountryCode()), gMember.getTptn()))) {
                    popupEntries.remove(new TabDropdownPopup.PhoneNumberAdapterItem(gMember.getTptn().toString(), gMember.getTptn()));
                }
                popupEntries.add(new TabDropdownPopup.PhoneNumberAdapterItem(getString(R.string.textplus), gMember.getTptn()));
            }
        }
        else if (lorlavelMember != null) {
            if (lorlavelMember.getTptn() != null) {
                if (popupEntries.contains(new TabDropdownPopup.PhoneNumberAdapterItem(PhoneUtils.getPhoneNumberString(phoneNumberUtil, lorlavelMember.getTptn(), app.getUserPrefs().getAddressBookCountryCode()), lorlavelMember.getTptn()))) {
                    popupEntries.remove(new TabDropdownPopup.PhoneNumberAdapterItem(lorlavelMember.getTptn().toString(), lorlavelMember.getTptn()));
                }
                popupEntries.add(new TabDropdownPopup.PhoneNumberAdapterItem(getString(R.string.textplus), lorlavelMember.getTptn()));
            }
        } else if (lorlavelMember != null && lorlavelMember.getTptn() != null) {
        popupEntries.add(new TabDropdownPopup.PhoneNumberAdapterItem(getString(R.string.textplus), lorlavelMember.getTptn()));
        }

        TabDropdownPopup.PhoneNumberAdapter adapter = new TabDropdownPopup.PhoneNumberAdapter(getActivity(), popupEntries);
        inboxDropdown.setAdapter(adapter);

        // The first row whose label equals the typed number, or the labelled tptn entry that
        // exactly matches it, is checked; if neither exists no row is checked.
        for (int i = 0; i < adapter.getCount(); i++) {
            TabDropdownPopup.PhoneNumberAdapterItem adapterItem = adapter.getItem(i);
            if (adapterItem.getValue().equals(enteredNumberString)) {
                adapter.setChecked(i);
                break;
            }

            else if (adapterItem.getValue().equals(getString(R.string.textplus)) &&
                    enteredNumber != null &&
                    phoneNumberUtil.isNumberMatch(enteredNumber, adapterItem.getPhoneNumber()) == PhoneNumberUtil.MatchType.EXACT_MATCH) {

                adapter.setChecked(i);
                break;
            }
        }
        adapter.notifyDataSetChanged();

        // The arrow and popup appear only with more than one option. It opens on its own the first
        // time, or when the text maps to a number other than the one it was last opened for. With
        // one entry the arrow stays hidden and the rate area inert.
        if (adapter.getCount() > 1) {
            spinnerDrop.setVisibility(View.VISIBLE);

            String inputString = mDigits.getText().toString();
            String inputStringE123 = PhoneUtils.getPhoneNumberString(phoneNumberUtil, inputString, defaultCountryCode);

            if (getUserVisibleHint() && popupDisplayedForNumber == null) {
                inboxDropdown.show();
            } else if (getUserVisibleHint() && popupDisplayedForNumber != null &&
                    inputStringE123 != null && !inputStringE123.equals(popupDisplayedForNumber)) {
                inboxDropdown.show();
            }

            // Tapping the rate area reopens the popup and clears the chosen option so that a new
            // pick is recorded.
            rateLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    inboxDropdown.show();
                    selectedCallOption = null;
                }
            });
        }
    }


    /**
     * countryCode receives the country name from afterTextChanged. For non-tptn numbers: null
     * means no rate yet or none returned; zero shows unlimited; a positive rate shows the price
     * and minutes left; a negative one shows not available.
     */
    private void updateCallDestinationInfo(int numType, String countryCode, Float rate) {

        if (numType == NUMBER_TYPE_TPTN) {

            localeTextView.setText(R.string.textplus);
            rateTextView.setText(R.string.free);

            localeTextView.setTextColor(getResources().getColor(R.color.textplus_green));
            rateTextView.setTextColor(getResources().getColor(R.color.textplus_green));

            // Each branch sets its own dial icon, overriding the theme default that
            // afterTextChanged applied.
            mDialButton.setImageResource(R.drawable.dialer_call_free);

            mMinuteBalanceButton.setVisibility(View.GONE);
            mInviteButton.setVisibility(View.GONE);

        } else {

            if (!TextUtils.isEmpty(countryCode)) {
                localeTextView.setText(countryCode);
            }

            if (rate == null) {
                rateTextView.setText("");
                if (app.getUserPrefs().getTheme().equalsIgnoreCase("light")) {
                    mDialButton.setImageResource(R.drawable.dialer_call_light);
                } else {
                    mDialButton.setImageResource(R.drawable.dialer_call);
                }
            } else if (rate == 0.0f) {
                rateTextView.setText(R.string.unlimited);
                localeTextView.setTextColor(getResources().getColor(R.color.textplus_blue));
                rateTextView.setTextColor(getResources().getColor(R.color.textplus_blue));
                mDialButton.setImageResource(R.drawable.dialer_call_paid);

                mMinuteBalanceButton.setVisibility(View.GONE);
                mInviteButton.setVisibility(View.GONE);

            } else if (rate > 0) {
                rateTextView.setText(getString(R.string.rate_format, rate));

                // Minutes are balance divided by rate, truncated toward zero. A balance of 1.00 at
                // 0.03 gives 33.33, shown as 33; 5.00 at 0.02 gives 250.
                minutesIndicator.setText(getString(R.string.minutes_new_dialer_format,
                        (int) ((float) app.getUserPrefs().getBalance() / (float) rate)));

                localeTextView.setTextColor(getResources().getColor(R.color.textplus_blue));
                rateTextView.setTextColor(getResources().getColor(R.color.textplus_blue));

                mDialButton.setImageResource(R.drawable.dialer_call_paid);

                mMinuteBalanceButton.setVisibility(View.VISIBLE);
                mInviteButton.setVisibility(View.VISIBLE);
            } else {
                rateTextView.setText(R.string.not_available_yet);
                if (app.getUserPrefs().getTheme().equalsIgnoreCase("light")) {
                    mDialButton.setImageResource(R.drawable.dialer_call_light);
                } else {
                    mDialButton.setImageResource(R.drawable.dialer_call);
                }
            }
        }

    }

    /**
     * Sets phoneNumber immediately, then asks whether the number is a tptn. A tptn shows the free
     * display; otherwise the call rate is fetched and shown. Each response is dropped if the
     * fragment is detached or the text has changed since the request.
     */
    private void getCallRate(final Editable input, final String inputString, final Phonenumber.PhoneNumber number, final String countryCode) {

        phoneNumber = number;
        app.getTextPlusAPI().isTptn(phoneNumberUtil, number, new TextPlusAPI.SimpleCallback() {

            @Override
            public void callback(Boolean response) {
                if (isAdded() && inputString.equals(input.toString())) {
                    if (response) {
                        updateCallDestinationInfo(NUMBER_TYPE_TPTN, countryCode, null);
                    } else {

                        app.getTextPlusAPI().getCallRate(number, false, false, new TextPlusAPI.DataCallback<Float>() {
                            @Override
                            public void callback(Float rate) {
                                if (isAdded() && inputString.equals(input.toString())) {
                                    updateCallDestinationInfo(NUMBER_TYPE_PSTN, countryCode, rate);
                                }
                            }
                        });
                    }
                }
            }
        });
    }
    
    

    /**
     * With no parsed number it only validates the text: invalid input shows the error dialog, and
     * valid input sets the pending flag for afterTextChanged and returns without dialing.
     */
    private void placeCall() {

        if (phoneNumber == null) {
            Phonenumber.PhoneNumber phNumber = PhoneUtils.parsePhoneNumber(phoneNumberUtil, mDigits.getText().toString(),
                    app.getUserPrefs().getAddressBookCountryCode());
            if (phNumber == null || !phoneNumberUtil.isValidNumber(phNumber)) {
                showDialog(INVALID_NUMBER_DIALOG);
            } else {
                // The call is placed once the entered number has been processed
                placeCall = true;
            }
            return;
        } else {
            String checkSipUsername = null;
            checkSipUsername = app.getUserPrefs().getSipAuthUsername();
            // Missing SIP credentials trigger a reset and a new device registration, but the call
            // goes ahead without waiting for it to finish.
            if (checkSipUsername == null || checkSipUsername.equals("")) {
                SipProfile.resetPrefs(app.getUserPrefs());
                app.getTextPlusAPI().registerVoiceDevice(new TextPlusAPI.SimpleCallback() {
                    @Override
                    public void callback(Boolean response) {
                        if (response) {
                            Log.d(TAG, "New sip credentials acquired");
                        }
                    }
                });
            }

            Map<String, String> flurryParams = new HashMap<String, String>();
            // The call type is inferred from the locale label: it equals R.string.textplus only
            // after the free-number branch of updateCallDestinationInfo.
            flurryParams.put("CallType", getString(R.string.textplus).equals(localeTextView.getText().toString()) ? "textPlus" : "PSTN");
            app.logEvent("Dialer/AliasCallType", flurryParams);

            ServiceConnection conn = new ServiceConnection() {

                @Override
                public void onServiceConnected(ComponentName className, IBinder binder) {
                    // The binder must be a BaseVoiceService.SipBinder. When makeCall accepts the
                    // number, the typed text becomes the redial number and the field is cleared,
                    // which runs afterTextChanged for the empty state.
                    BaseVoiceService sipService = ((BaseVoiceService.SipBinder) binder).getService();

                    if (sipService.makeCall(PhoneUtils.getPhoneNumberString(phoneNumberUtil, phoneNumber,
                            app.getUserPrefs().getAddressBookCountryCode()), 0)) {
                        recentphoneNumber = mDigits.getText().toString();
                        mDigits.getText().clear();
                    }
                    // The service is unbound as soon as the call request is made, whether or not
                    // it was accepted.
                    app.unbindService(this);
                }

                @Override
                public void onServiceDisconnected(ComponentName className) {
                }
            };

            app.bindService(new Intent(app, app.getVoiceServiceClass()), conn, Context.BIND_AUTO_CREATE);

            // Cleared right after the bind request, before the connection callback arrives.
            placeCall = false;

        }
    }

    /**
     * Opens the home screen on the dialer tab with the number under EXTRA_PHONE_NUMBER, the same
     * bundle getArguments builds.
     */
    public static final Intent getIntentForNumber(Context context, String number) {
        Intent intent = ActivityHelper.getHomeIntent(context, ActivityHelper.HomeTabTag.DIALER_TAB);
        intent.putExtras(getArguments(number));
        return intent;
    }

    /**
     * Argument bundle read by onCreateView; a number that is not valid is ignored there.
     */
    public static final Bundle getArguments(String phoneNumber) {
        final Bundle arguments = new Bundle();
        arguments.putString(EXTRA_PHONE_NUMBER, phoneNumber);
        return arguments;
    }

    /**
     * Opens the home screen on the dialer tab with the member stored as a Parcelable under
     * EXTRA_LORLAVEL_MEMBER.
     */
    public static final Intent getIntent(Context context, LorlavelMember gcs) {
        Intent intent = ActivityHelper.getHomeIntent(context, ActivityHelper.HomeTabTag.DIALER_TAB);

        Bundle extras = new Bundle();
        extras.putParcelable(EXTRA_LORLAVEL_MEMBER, gcs);
        intent.putExtras(extras);

        return intent;
    }

}
