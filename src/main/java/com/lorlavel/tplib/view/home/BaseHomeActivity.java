/*
 * Runs the home screen: a tabbed, two-pane layout with a list container and a details container,
 * where MultiPaneTabsAdapter owns the tabs and calls back here on selection. onCreate reads the
 * tab icons and the fragment manager, and onPostCreate then builds the adapter and the tabs,
 * applies intent extras and only after that attaches the selection listener. onTabSelectionChanged
 * builds one transaction that places the tab's list fragment and optional details fragment,
 * reattaching fragments kept from saved state instead of creating new ones. Activity launches
 * whose class has a mapping in onSubstituteFragmentForActivityLaunch become pane replacements, and
 * onBeforeCommitReplaceFragment decides whether each replacement joins the back stack. The fields
 * dontListen, setTabIntent, listenForList, lastFragment and numberToLoad carry state between these
 * callbacks, and features that need a login open a sign-up dialog through the numeric dialog ids
 * handled in onCreateDialog.
 */
package com.lorlavel.tplib.view.home;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.lorlavel.tplib.AppboyAttributeSender;
import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.R;
import com.lorlavel.tplib.analytics.Analytics.AnalyticsEvent;
import com.lorlavel.tplib.data.EmailAddress;
import com.lorlavel.tplib.model.LorlavelMember;
import com.lorlavel.tplib.model.TextPlusAPI;
import com.lorlavel.tplib.util.ActivityHelper;
import com.lorlavel.tplib.util.Objects;
import com.lorlavel.tplib.util.PhoneUtils;
import com.lorlavel.tplib.util.UIUtils;
import com.lorlavel.tplib.view.BaseActivity;
import com.lorlavel.tplib.view.BaseMultiPaneActivity;
import com.lorlavel.tplib.view.BaseSimpleWebviewFragment;
import com.lorlavel.tplib.view.alias.BaseAliasNumberFragment;
import com.lorlavel.tplib.view.convo.BaseConvoListFragment;
import com.lorlavel.tplib.view.convo.BaseConvoPostsFragment;
import com.lorlavel.tplib.view.people.BasePeopleFragment;
import com.lorlavel.tplib.view.search.BasePeopleSearchFragment;
import com.lorlavel.tplib.view.settings.BaseVerifyEmailActivity;
import com.lorlavel.tplib.view.sms.BaseSMSComposeFragment;
import com.lorlavel.tplib.view.sms.BaseSMSListFragment;
import com.lorlavel.tplib.view.sms.BaseSMSPostsFragment;
import com.lorlavel.tplib.view.user.BaseUserDetailsFragment;
import com.lorlavel.tplib.view.voice.BaseCallLogDetailsFragment;
import com.lorlavel.tplib.view.voice.BaseCallLogFragment;
import com.lorlavel.tplib.view.voice.BaseDialerFragment;
import com.lorlavel.tplib.widget.DropdownPopup;
import com.lorlavel.tplib.widget.MultiPaneTabInfo;
import com.lorlavel.tplib.widget.MultiPaneTabsAdapter;
import com.lorlavel.tplib.widget.TabDropdownPopup;
import com.lorlavel.tplib.widget.TabInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Abstract: the concrete list, details, compose and landing classes all come from getters on the
 * app object, and this class only places them into tabs and panes.
 */
@SuppressWarnings("UnusedDeclaration")
public abstract class BaseHomeActivity extends BaseMultiPaneActivity
        implements
        MultiPaneTabsAdapter.OnTabSelectionChanged,
        ActivityHelper.HomeClass {

    /**
     * Used as the transaction tag for the pane fragments and as the key under which they are saved
     * in the instance state bundle; onEmptyList finds the list fragment by LIST_TAG, so list
     * fragments must be added under it.
     */
    protected static final String LIST_TAG = "convoList";
    protected static final String DETAILS_TAG = "convoPosts";

    /**
     * A value of -1 means no tab index was restored. onRestoreInstanceState sets it, and
     * onPostCreate selects it only when it is 0 or more and differs from the adapter's current
     * tab.
     */
    private int currentTabIndex = -1;

    /**
     * The key under which getIntent stores a nested Intent and under which checkExtras reads it
     * back to open that screen inside the home panes.
     */
    private static final String INTENT_TO_LOAD_EXTRA = "intentToLoad";

    /**
     * Ids passed to showDialog and switched on in onCreateDialog; any id without a case there is
     * handed to the superclass.
     */
    private static final int EMERGENCY_DIALOG = 0;
    private static final int SIGNUP_OVERLAY = 1;
    private static final int DIALER_OVERLAY = 2;
    private static final int VERIFY_TEXT_PLUS_NUMBER_ERROR_1_DIALOG = 3;
    private static final int VERIFY_TEXT_PLUS_NUMBER_ERROR_2_DIALOG = 4;
    private static final int ADD_NUMBER_UPDATE_1_DIALOG = 5;
    private static final int ADD_NUMBER_UPDATE_2_DIALOG = 6;
    private static final int PHONE_NUMBER_LEARN_MORE_DIALOG = 7;
    private static final int UPDATE_CONTACT_INFO_DIALOG = 8;
    private static final int ADD_PHONE_NUMBER_DIALOG = 9;

    private static final int INVALID_EMAIL_DIALOG = 10;
    private static final int IN_USE_EMAIL_DIALOG = 11;

    /**
     * Request code for the emergency info web page. onActivityResult shows the emergency dialog
     * again for any result on this code, because that dialog cannot be cancelled and is only
     * cleared by accepting it.
     */
    private static final int EMERGENCY_SUPPORT_REQUEST_CODE = 100;
    /**
     * Drawable resource ids resolved from theme attributes in onCreate, each with a built-in
     * fallback; the voicemail icon is always the fixed drawable.
     */
    private int tabIconNative;
    private int tabIconTextPlus;
    private int tabIconPhone;
    private int tabIconCallHistory;
    private int tabIconVoicemail;
    private int tabIconPeople;

    /**
     * Created on the first reselection of the convo tab by a logged-in user with SMS integration,
     * anchored to the tab view current at that moment, and reused on later reselections.
     */
    private DropdownPopup inboxDropdown;
    private DropdownPopup callLogDropdown;

    private FragmentManager mFragmentManager;
    private MultiPaneTabsAdapter mTabsAdapter;

    /**
     * Fragments restored by onRestoreInstanceState. The next onTabSelectionChanged attaches them
     * instead of creating new ones and sets each back to null, so each is used once.
     */
    private Fragment savedListFragment;
    private Fragment savedDetailsFragment;

    /**
     * Set by checkExtras when the verify_phone_extra flag arrives: the stored phone formatted for
     * the address-book country, or an empty string when no phone is stored.
     */
    private String aliasPhoneNumber;

    /**
     * The tab tag sent as the "setTab" extra to the landing activity when the user accepts the
     * sign-up dialog, so checkExtras can open that tab after login.
     */
    private String nextActivity;
    private boolean showVoicemail;

    /**
     * Set only after a normal tab-selection commit; while true, onListLoaded opens the first item
     * of the new list. onBeforeCommitReplaceFragment clears it on any pane replacement, so only
     * the first load after a tab switch opens an item by itself.
     */
    private boolean listenForList;
    /**
     * The details fragment most recently placed, removed on the next tab switch and compared
     * against in onEmptyList to ignore reports from fragments that are no longer shown.
     */
    private Fragment lastFragment;

    /**
     * The member id as it was when the activity was created; onRestart compares it with the stored
     * prefs to see whether the account has changed.
     */
    private String memberId;
    /**
     * Raised after a state restore or an intent-to-load. While it is set, the next tab selection
     * keeps lastFragment and commits allowing state loss, and
     * onSubstituteFragmentForActivityLaunch switches to the tab that owns the target screen.
     */
    private boolean dontListen;

    private boolean dialerOverlayShowing;

    /**
     * Set by checkExtras just before it changes the tab, so that selection commits allowing state
     * loss; onTabSelectionChanged resets it.
     */
    private boolean setTabIntent;
    /**
     * A dial number from the extras that could not yet reach a dialer fragment.
     * onTabSelectionChanged merges it into the dialer tab's details arguments, or retries
     * loadPhone with it.
     */
    private String numberToLoad;

    /**
     * Four menu resources are inflated into the same menu in order, so items with the same id can
     * occur more than once; onPrepareOptionsMenu deals with the duplicated refresh item.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // First do the home menu items.
        final MenuInflater menuDialerInflater = getMenuInflater();
        menuDialerInflater.inflate(R.menu.home_menu_items, menu);

        // ...then the convo menu items.
        final MenuInflater menuConvoInflater = getMenuInflater();
        menuConvoInflater.inflate(R.menu.convo_list_menu_items, menu);

        // ...then the settings menu items.
        final MenuInflater menuSettingsInflater = getMenuInflater();
        menuSettingsInflater.inflate(R.menu.settings_menu_items, menu);

        // ...then the dialer menu items.
        final MenuInflater menuPhoneInflater = getMenuInflater();
        menuPhoneInflater.inflate(R.menu.dialer_menu_items, menu);

        // For this one market, the subscribe item from any of the inflated menus is hidden; the
        // null check covers menus that have no such item.
        if (app.getMarket() == BaseApp.AndroidMarket.AMAZON) {
	        if (menu.findItem(R.id.subscribe) != null) {
		        menu.findItem(R.id.subscribe).setVisible(false);
	        }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Menu callbacks can run before onPostCreate creates the adapter. A null tag never equals
        // any tab tag, so every tag-based item below is hidden until the tabs exist, and the
        // credits and profile items check the adapter as well.
        String currentTabTag = mTabsAdapter == null ? null : mTabsAdapter.getCurrentTabTag();

        // New convo shows on the convo and voice tabs, search on the dialer and people tabs, and
        // profile on every tab except the dialer.
        getActivityHelper().setMenuItemVisible(menu, R.id.menu_new_convo, ActivityHelper.HomeTabTag.CONVO_TAB.getTag()
                .equals(currentTabTag) || ActivityHelper.HomeTabTag.VOICE_TAB.getTag().equals(currentTabTag));
        getActivityHelper().setMenuItemVisible(menu, R.id.menu_search, ActivityHelper.HomeTabTag.DIALER_TAB.getTag()
                .equals(currentTabTag) || ActivityHelper.HomeTabTag.PEOPLE_TAB.getTag().equals(currentTabTag));
        getActivityHelper().setMenuItemVisible(menu, R.id.menu_get_credits, mTabsAdapter != null && app.supportsVoice());

        getActivityHelper().setMenuItemVisible(menu, R.id.menu_profile,
                mTabsAdapter != null && !ActivityHelper.HomeTabTag.DIALER_TAB.getTag().equals(currentTabTag));

        // Keep only the first refresh item visible
        boolean addedRefresh = false;
        for (int k = 0; k < menu.size(); k++) {
            if (menu.getItem(k).getItemId() == R.id.menu_refresh) {
                if (addedRefresh) {
                    menu.getItem(k).setVisible(false);
                }
                addedRefresh = true;
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each branch that handles the item returns early; only items not matched here, plus the
        // share and convo-tab cases, reach super.
        boolean handled = true;
        final int itemId = item.getItemId();
        // On the convo tab this branch is skipped and the item falls through to
        // super.onOptionsItemSelected; on any other tab it opens the compose activity.
        if (itemId == R.id.menu_new_convo
                && !ActivityHelper.HomeTabTag.CONVO_TAB.getTag().equals(mTabsAdapter.getCurrentTabTag())) {
            app.getAnalytics().record(AnalyticsEvent.CONVO_MENU_WRITING_PAD_ICON, null);
            pushActivity(app.getComposeActivityClass());
            return handled;
        }
        else if(itemId == R.id.menu_np_upgrade) {
            app.logEvent("nextplusIconTapped");
            pushActivity(app.getNextplusUpgradeActivityClass());
            return handled;
        }
        else if (itemId == R.id.menu_share) {
           if(ActivityHelper.HomeTabTag.CONVO_TAB.getTag().equals(mTabsAdapter.getCurrentTabTag())) {
                app.logEvent("InboxTab/DeviceMenu/SharetextPlus");
            } else if (ActivityHelper.HomeTabTag.DIALER_TAB.getTag().equals(mTabsAdapter.getCurrentTabTag())) {
                app.logEvent("PhoneTab/DeviceMenu/SharetextPlus");
            } else if (ActivityHelper.HomeTabTag.VOICE_TAB.getTag().equals(mTabsAdapter.getCurrentTabTag())) {
                app.logEvent("HistoryTab/DeviceMenu/SharetextPlus");
            } else if (ActivityHelper.HomeTabTag.PEOPLE_TAB.getTag().equals(mTabsAdapter.getCurrentTabTag())) {
                app.logEvent("PeopleTab/DeviceMenu/SharetextPlus");
            }
        }
        else if (itemId == R.id.menu_settings) {
            pushActivity(app.getSettingsActivityClass());
            return handled;
        }
        else if (itemId == R.id.menu_search) {
            // Logged-out users are offered sign-up with the people tab as the destination to open
            // after login.
            if (app.getUserPrefs().isLoggedIn()){
                pushActivity(BasePeopleSearchFragment.getIntent(this));
            } else {
                nextActivity = ActivityHelper.HomeTabTag.PEOPLE_TAB.getTag();
                showDialog(SIGNUP_OVERLAY);
            }
            return handled;
        }
        else if (itemId == R.id.menu_profile) {
            if (app.getUserPrefs().isLoggedIn()){
                // Builds a member object from the stored prefs of the logged-in user, so the
                // details screen shows the user's own profile without a server call.
                final LorlavelMember member = new LorlavelMember(app.getUserPrefs().getMemberId());
                member.setUsername(app.getUserPrefs().getUsername());
                member.setPhone(app.getUserPrefs().getPhone());
                member.setNickname(app.getUserPrefs().getNickname());
                member.setGender(app.getUserPrefs().getGender());
                member.setCity(app.getUserPrefs().getCity());
                member.setCountry(app.getUserPrefs().getCountryCode());
                member.setZip(app.getUserPrefs().getPostalCode());
                member.setAvatarURL(app.getUserPrefs().getAvatarURL());
                member.setAboutMe(app.getUserPrefs().getAboutMe());
                pushActivity(BaseUserDetailsFragment.getIntent(this, member));
            } else {
                nextActivity = ActivityHelper.HomeTabTag.PEOPLE_TAB.getTag();
                showDialog(SIGNUP_OVERLAY);
            }
            return handled;
        }
        else if (itemId == R.id.menu_search) {
            if (app.getUserPrefs().isLoggedIn()){
                pushActivity(BasePeopleSearchFragment.getIntent(this));
            } else {
                nextActivity = ActivityHelper.HomeTabTag.PEOPLE_TAB.getTag();
                showDialog(SIGNUP_OVERLAY);
            }
            return handled;
        }
        else if (itemId == R.id.menu_newsfeed) {
            // When logged out, the newsfeed item is consumed without any action or prompt.
            if (app.getUserPrefs().isLoggedIn()) {
                pushActivity(app.getNewsfeedActivityClass());
            }
            return handled;
        }

        else if (itemId == R.id.menu_get_credits) {
            app.getAnalytics().record(AnalyticsEvent.PHONE_KEYPAD_VIEW_KEYPAD_MINUTES_REMAININGX, null);
            pushActivity(app.getPurchaseActivityClass());
            return handled;
        }
        handled = super.onOptionsItemSelected(item);
        return handled;
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Each case builds the dialog once; managed dialogs are then cached and reused by the
        // activity for later showDialog calls with the same id.
        Dialog dialog;

        switch (id) {
            // Cannot be cancelled, so the user must either accept, which stores the acceptance so
            // checkExtras stops showing it, or open the info page, which brings the dialog back on
            // return through EMERGENCY_SUPPORT_REQUEST_CODE.
            case EMERGENCY_DIALOG:
                final AlertDialog.Builder b = new AlertDialog.Builder(this);
                b.setTitle(R.string.emergency_support);
                b.setMessage(R.string.emergency_support_message);
                b.setCancelable(false);
                b.setPositiveButton(R.string.i_understand, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        app.getUserPrefs().edit().setHasAcceptedEmergencyWarning(true).commit();
                    }
                });
                b.setNegativeButton(R.string.emergency_support_info, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        pushActivity(BaseSimpleWebviewFragment.getIntent(BaseHomeActivity.this,
                                getString(R.string.emergency_support_info_link),
                                getString(R.string.emergency_support_info)),
                                EMERGENCY_SUPPORT_REQUEST_CODE);
                    }
                });
                dialog = b.create();
                break;
            // OK passes nextActivity to the landing activity as the "setTab" extra. No thanks
            // cancels the dialog, and so does Back; the cancel listener then moves to tab 0, the
            // convo tab, so declining leaves the tab that needed a login.
            case SIGNUP_OVERLAY:
                dialog = new AlertDialog.Builder(this).setTitle(R.string.settings_login_title)
                        .setMessage(R.string.login_modal_message)
                        .setPositiveButton(android.R.string.ok, new Dialog.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int which) {
                                final Bundle extras = new Bundle();
                                extras.putString("setTab", nextActivity);
                                pushActivity(app.getInitLandingActivityClass(), extras);
                            }
                        }).setNegativeButton(R.string.no_thanks, new Dialog.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int which) {
                                dialog.cancel();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(final DialogInterface dialog) {
                                if (mTabsAdapter.getCurrentTabIndex() != 0) {
                                    mTabsAdapter.setCurrentTab(0);
                                }
                            }
                        })
                        .create();
                break;
            // Offers adding a number. Learn more opens the explanation dialog, whose OK brings
            // this dialog back, so the two can alternate; Do it later moves on to the second,
            // final reminder.
            case ADD_NUMBER_UPDATE_1_DIALOG:
                final AlertDialog.Builder b2 = new AlertDialog.Builder(this);
                b2.setTitle(R.string.update_phone_number_title);
                b2.setMessage(R.string.update_phone_number_message);
                b2.setCancelable(true);
                b2.setPositiveButton(R.string.add_number, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                        pushActivity(BaseAliasNumberFragment.getIntent(BaseHomeActivity.this, false, app.getUserPrefs().getAddressBookCountryCode()));
                    }
                });
                b2.setNeutralButton(R.string.learn_more, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        showDialog(PHONE_NUMBER_LEARN_MORE_DIALOG);
                   }
                });
                b2.setNegativeButton(R.string.do_it_later, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        showDialog(ADD_NUMBER_UPDATE_2_DIALOG);
                        dialog.cancel();
                    }
                });
                dialog = b2.create();
                break;
            // Second reminder; Do it later only cancels, so this chain of dialogs ends here.
            case ADD_NUMBER_UPDATE_2_DIALOG:
                final AlertDialog.Builder b3 = new AlertDialog.Builder(this);
                b3.setTitle(R.string.phone_number_verification_title);
                b3.setMessage(R.string.phone_number_verification_message_2);
                b3.setCancelable(true);
                b3.setPositiveButton(R.string.add_number, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                        pushActivity(BaseAliasNumberFragment.getIntent(BaseHomeActivity.this, false, app.getUserPrefs().getAddressBookCountryCode()));
                    }
                });
                b3.setNegativeButton(R.string.do_it_later, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.cancel();
                    }
                });
                dialog = b3.create();
                break;
            case PHONE_NUMBER_LEARN_MORE_DIALOG:
                final AlertDialog.Builder b4 = new AlertDialog.Builder(this);
                b4.setTitle(R.string.why_we_ask_number_title);
                b4.setMessage(R.string.why_we_ask_number_message);
                b4.setCancelable(true);
                b4.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        showDialog(ADD_NUMBER_UPDATE_1_DIALOG);
                    }
                });
                dialog = b4.create();
                break;
            // The message includes the stored email address. Verify logs the choice and either
            // reports an invalid email when none is stored or asks the API to create an EMAIL
            // alias, then handles the result in the callback.
            case UPDATE_CONTACT_INFO_DIALOG:
                dialog = new AlertDialog.Builder(this).setTitle(R.string.update_email_title)
                        .setMessage(getString(R.string.update_contact_info_message, Objects.toString(app.getUserPrefs().getEmailAddress())))
                        .setPositiveButton(R.string.verify_cmd, new Dialog.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int which) {
                                final Map<String, String> flurryParams = new HashMap<String, String>();
                                flurryParams.put("SendEmail", "Verify");
                                app.logEvent("UpgradeUser/VerifyEmail", flurryParams);

                                final EmailAddress emailAddress = app.getUserPrefs().getEmailAddress();

                                if (emailAddress == null) {
                                    dismissDialog(UPDATE_CONTACT_INFO_DIALOG);
                                    showDialog(INVALID_EMAIL_DIALOG);
                                }
                                else {
                                    app.getTextPlusAPI().createAlias(emailAddress.toString(), "EMAIL", true, new TextPlusAPI.DataCallback<TextPlusAPI.CreateAliasResult>() {
                                        public void callback(final TextPlusAPI.CreateAliasResult result) {
                                            dismissDialog(UPDATE_CONTACT_INFO_DIALOG);

                                            // Maps the alias result: SUCCESS opens the email
                                            // verification screen, MALFORMED_EMAIL shows the
                                            // invalid dialog, ALIAS_BELONGS_TO_OTHER and
                                            // DUPLICATE_ALIAS both show the in-use dialog, and any
                                            // other value shows the network error alert.
                                            switch (result) {

                                                case SUCCESS:
                                                    Intent intent = BaseVerifyEmailActivity.getIntent(BaseHomeActivity.this, emailAddress.toString(), false);
                                                    pushActivity(intent);
                                                    break;

                                                case MALFORMED_EMAIL:
                                                    showDialog(INVALID_EMAIL_DIALOG);
                                                    break;

                                                case ALIAS_BELONGS_TO_OTHER:
                                                    showDialog(IN_USE_EMAIL_DIALOG);
                                                    break;

                                                case DUPLICATE_ALIAS:
                                                    showDialog(IN_USE_EMAIL_DIALOG);
                                                    break;

                                                default:
                                                    showNetworkErrorAlert();
                                                    break;
                                            }
                                        }
                                    });
                                }
                            }
                        })
                        .setNegativeButton(R.string.no_thanks, new Dialog.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int which) {
                                final Map<String, String> flurryParams = new HashMap<String, String>();
                                flurryParams.put("SendEmail", "Later");
                                app.logEvent("UpgradeUser/VerifyEmail", flurryParams);

                                dismissDialog(UPDATE_CONTACT_INFO_DIALOG);
                            }
                        })
                        .create();
                break;
            // Shown once after login by onPostCreate. Add number opens the alias number screen; No
            // number moves on to the email verification dialog, but only when an email address is
            // stored.
            case ADD_PHONE_NUMBER_DIALOG:
                final LayoutInflater inflater = LayoutInflater.from(this);
                final View twoPhones = inflater.inflate(R.layout.alias_upgrade_image, null, false);

                dialog = new AlertDialog.Builder(this).setTitle(R.string.update_contact_info_title)
                         .setMessage(R.string.add_phone_number_message)
                         .setView(twoPhones)
                         .setPositiveButton(R.string.add_number, new Dialog.OnClickListener() {
                             public void onClick(final DialogInterface dialog, final int which) {
                                 final Map<String, String> flurryParams = new HashMap<String, String>();
                                 flurryParams.put("SendSMS", "AddNumber");
                                 app.logEvent("UpgradeUser/AddNumber", flurryParams);

                                 dismissDialog(ADD_PHONE_NUMBER_DIALOG);
                                 pushActivity(BaseAliasNumberFragment.getIntent(BaseHomeActivity.this, false, app.getUserPrefs().getAddressBookCountryCode()));
                             }
                         })
                         .setNegativeButton(R.string.no_number, new Dialog.OnClickListener() {
                             public void onClick(final DialogInterface dialog, final int which) {
                                 final Map<String, String> flurryParams = new HashMap<String, String>();
                                 flurryParams.put("SendSMS", "Later");
                                 app.logEvent("UpgradeUser/AddNumber", flurryParams);

                                 dismissDialog(ADD_PHONE_NUMBER_DIALOG);
                                 if (app.getUserPrefs().getEmailAddress() != null) {
                                     showDialog(UPDATE_CONTACT_INFO_DIALOG);
                                 }
                             }
                         })
                         .create();
                break;
            // Plain notices with only an OK button that dismisses them; they are reached from the
            // email verification flow above.
            case INVALID_EMAIL_DIALOG:
                dialog = new AlertDialog.Builder(this).setTitle(R.string.account_email_invalid_title)
                         .setMessage(R.string.account_email_invalid)
                         .setPositiveButton(android.R.string.ok, null)
                         .create();
                break;
            case IN_USE_EMAIL_DIALOG:
                dialog = new AlertDialog.Builder(this).setTitle(R.string.account_email_in_use_title)
                         .setMessage(R.string.email_in_use_message)
                         .setCancelable(true)
                         .setPositiveButton(android.R.string.ok, null)
                         .create();
                break;
            // Ids without a case here, including those declared above but not built in this
            // method, are handled by the superclass.
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.home);
        // Marks the helper as tab-based before onPostCreate builds the tabs.
        getActivityHelper().setHasTabs(true);

        mFragmentManager = getSupportFragmentManager();

        // The position of each attribute in this array is the index passed to getResourceId below
        // (0 for native through 4 for people), so adding or reordering attributes means changing
        // those indexes too.
        final int[] attrs = new int[] { R.attr.tabIconNative, R.attr.tabIconTextPlus, R.attr.tabIconPhone, R.attr.tabIconCallHistory, R.attr.tabIconPeople };
        final TypedArray ta = obtainStyledAttributes(attrs);
        tabIconNative = ta.getResourceId(0, R.drawable.ic_tab_regular);
        tabIconTextPlus = ta.getResourceId(1, R.drawable.ic_tab_chat);
        tabIconPhone = ta.getResourceId(2, R.drawable.ic_tab_phone);
        tabIconCallHistory = ta.getResourceId(3, R.drawable.ic_tab_call_history);
        tabIconVoicemail = R.drawable.ic_tab_voicemail;
        tabIconPeople = ta.getResourceId(4, R.drawable.ic_tab_people);

        // TypedArray instances must be recycled once read; the resolved ids are plain ints, so
        // they stay valid afterwards.
        ta.recycle();

        // Snapshot compared in onRestart to detect that a different account has logged in.
        memberId = app.getUserPrefs().getMemberId();
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The adapter exists only from here on, which is why onPrepareOptionsMenu, setTabBadge and
        // initTabBadges check for null.
        mTabsAdapter = MultiPaneTabsAdapter.newInstance(this, null);

        // Tabs are added before checkExtras, so a "setTab" extra can select one, and before the
        // selection listener is attached.
        setupTabs();

        getActivityHelper().setupHomeActivity();

        checkExtras(getIntent().getExtras());

        // Without a login, the home screen is only usable for native SMS, which needs telephony
        // and SMS integration. For example, a logged-out user on a device without telephony is
        // sent back to the landing activity.
        boolean popActivity = !app.getUserPrefs().isLoggedIn() && (!app.hasTelephony() || !app.getUserPrefs().getIntegrateSms());
        if (popActivity) {
            popToActivity(app.getInitLandingActivityClass());
        }

        // A restored tab index is selected here. The boolean passed to setTabSelectionListener is
        // false when this code then selects the restored tab itself and true otherwise.
        if (currentTabIndex >= 0 && currentTabIndex != mTabsAdapter.getCurrentTabIndex()) {
            mTabsAdapter.setTabSelectionListener(this, false);
            mTabsAdapter.setCurrentTab(currentTabIndex);
        }
        else {
            mTabsAdapter.setTabSelectionListener(this, true);
        }

        // The first-time validation prompt appears only for logged-in users who have neither a
        // validated email nor a validated phone, and the flag is stored so it is never shown
        // twice.
        if (!popActivity) {
            if (app.getUserPrefs().isLoggedIn()) {
	            if(!app.getUserPrefs().hasShownValidationMessage()) {
                    if (app.getUserPrefs().getValidatedEmails().size() != 0 || app.getUserPrefs().getValidatedPhones().size() != 0) {
                        //user already verified a phone numbers or email, so don't show any dialogs
                    } else {
                        showDialog(ADD_PHONE_NUMBER_DIALOG);
                        app.getUserPrefs().edit().setShownValidationMessage(true).commit();
                    }
                }
            }
        }
    }

    @Override
    public void onTabSelectionChanged(final MultiPaneTabInfo tab, final boolean clicked) {
        // Builds one transaction for both panes, then commits it, handles a pending dial number,
        // shows the login prompt, records analytics and notifies listening fragments of the new
        // tab.
        final Bundle listArgs = tab.getArgs();

        final FragmentTransaction ft = mFragmentManager.beginTransaction();
        // A list fragment restored from saved state is reattached once; otherwise the tab's list
        // class is created with its args and replaces the list container under LIST_TAG.
        if (savedListFragment == null) {
            ft.replace(R.id.fragment_list_container,
                    Fragment.instantiate(this, tab.getClss().getName(), listArgs), LIST_TAG);
        } else {
            ft.attach(savedListFragment);
            savedListFragment = null;
        }

        // The previous details fragment is removed unless dontListen is set. The restore path also
        // nulls lastFragment, so a restored details fragment is never removed here.
        if (!dontListen && lastFragment != null) {
            ft.remove(lastFragment);
        }
        // Details priority: the restored details fragment first, then the tab's own details class
        // if it has one; tabs without either keep the existing details pane as it is.
        if (savedDetailsFragment != null) {
            lastFragment = savedDetailsFragment;
            ft.attach(lastFragment);
            savedDetailsFragment = null;
        }
        else if (tab.getDetailsFragment() != null) {
            // For the dialer tab, the pending number is merged into the details args before the
            // dialer fragment is created, so it opens already showing that number.
            if (ActivityHelper.HomeTabTag.DIALER_TAB.getTag().equals(tab.getTag())) {
                Bundle bundle = tab.getDetailsArgs();
                if (bundle == null) {
                    bundle = new Bundle();
                }
                bundle.putAll(BaseDialerFragment.getArguments(numberToLoad));
                tab.setDetailsArgs(bundle);
                numberToLoad = null;
            }

            lastFragment = Fragment.instantiate(this, tab.getDetailsFragment().getName(),
                    tab.getDetailsArgs());
            ft.replace(R.id.fragment_details_container, lastFragment, DETAILS_TAG);
            numberToLoad = null;
        }

        // After a restore or an extras-driven tab switch, commitAllowingStateLoss avoids the
        // exception a plain commit throws once state is saved. Both flags are reset, so they
        // affect only this one selection, and listenForList is raised only on the normal path.
        if (dontListen || setTabIntent) {
            ft.commitAllowingStateLoss();
            dontListen = false;
            setTabIntent = false;
        }
        else {
            ft.commit();
            listenForList = true;
        }

        // numberToLoad is still set here only if no details fragment was created above, so
        // delivery is retried directly on the current dialer fragment.
        if(numberToLoad != null){
            loadPhone(numberToLoad);
        }

        // Logged-out users may stay only on the SMS or convo tab; on any other tab the sign-up
        // dialog opens with that tab as the destination after login.
        if (!app.getUserPrefs().isLoggedIn() && !ActivityHelper.HomeTabTag.SMS_TAB.getTag().equals(mTabsAdapter.getTabTagAt(mTabsAdapter.getCurrentTabIndex()))
                && !ActivityHelper.HomeTabTag.CONVO_TAB.getTag().equals(mTabsAdapter.getTabTagAt(mTabsAdapter.getCurrentTabIndex()))) {
            nextActivity = mTabsAdapter.getTabTagAt(mTabsAdapter.getCurrentTabIndex());
            showDialog(SIGNUP_OVERLAY);
        }

        // Any tag not matched below, meaning the dialer and voice tabs alike, is recorded as the
        // phone tab.
        if (ActivityHelper.HomeTabTag.SMS_TAB.getTag().equals(tab.getTag())) {
            app.getAnalytics().record(AnalyticsEvent.NAIVE_INBOX_TAB, null);
        }
        else if (ActivityHelper.HomeTabTag.CONVO_TAB.getTag().equals(tab.getTag())) {
            app.getAnalytics().record(AnalyticsEvent.CONVO_TAB, null);
        }
        else if (ActivityHelper.HomeTabTag.PEOPLE_TAB.getTag().equals(tab.getTag())) {
            app.getAnalytics().record(AnalyticsEvent.PEOPLE_TAB, null);
            // The people-tab first-time dialog is queued on the UI thread for each people
            // fragment, but only while it is still flagged as needed and automatic native contact
            // sync is off.
            if (app.getUserPrefs().getNeedToShowDialogOnPeopleTabFirstTime() && !app.getUserPrefs().getAutoNativeContactSync()) {
                List<Fragment> fragments = app.getCurrentFragments();
                for (int i = 0; i < fragments.size(); i += 1) {
                    Fragment frag = fragments.get(i);
                    if (frag instanceof BasePeopleFragment) {
                        final BasePeopleFragment finalFrag = (BasePeopleFragment) frag;
                        runOnUiThread(new Runnable() {
                            public void run() {
                                finalFrag.displayFirstTimeDialog();
                            }
                        });
                    }
                }
            }
        }
        else {
            app.getAnalytics().record(AnalyticsEvent.PHONE_TAB, null);
        }

        // Every current fragment that listens for tab changes is told the tag of the newly
        // selected tab.
        List<Fragment> fragments = app.getCurrentFragments();
        for (int i = 0; i < fragments.size(); i += 1) {
            Fragment frag = fragments.get(i);
            if (frag instanceof BaseActivity.TabChangeListener) {
                ((BaseActivity.TabChangeListener) frag).tabSelected(tab.getTag());
            }
        }
    }

    @Override
    public void onTabUnselected(final int tabIndex) {
        // Clears the back stack so detail screens stacked on the old tab are not carried to the
        // next one, notifies listeners with the old tab's tag and refreshes the badges.
        clearBackStack(mFragmentManager);

        List<Fragment> fragments = app.getCurrentFragments();
        for (int i = 0; i < fragments.size(); i += 1) {
            Fragment frag = fragments.get(i);
            if (frag instanceof BaseActivity.TabChangeListener) {
                ((BaseActivity.TabChangeListener) frag).tabUnselected(mTabsAdapter.getTabTagAt(tabIndex));
            }
        }

        initTabBadges();
    }

    @Override
    public void onTabReselected(final int tabIndex) {
        // Reselection never keeps the restore-path behavior.
        dontListen = false;

        // Only the convo tab reacts, and only with SMS integration on, because it then holds both
        // conversations and native SMS.
        if (ActivityHelper.HomeTabTag.CONVO_TAB.getTag().equals(mTabsAdapter.getTabTagAt(tabIndex)) && app.getUserPrefs().getIntegrateSms()) {
            // Logged out, the tab falls back to native SMS: the native icon is shown, the sign-up
            // dialog opens and each convo list fragment loads in mode 2.
            if (!app.getUserPrefs().isLoggedIn()) {
                mTabsAdapter.setTabIconAt(tabIndex, tabIconNative);
                nextActivity = ActivityHelper.HomeTabTag.CONVO_TAB.getTag();
                showDialog(SIGNUP_OVERLAY);

                List<Fragment> fragments = app.getCurrentFragments();
                for (int i = 0; i < fragments.size(); i += 1) {
                    Fragment frag = fragments.get(i);
                    if (frag instanceof BaseConvoListFragment) {
                        ((BaseConvoListFragment) frag).loadThreads(2, null);
                    }
                }
            }
            else if (inboxDropdown == null) {
                // Two entries, in positions that match the click handler: position 0 is
                // conversations (mode 1, chat icon) and position 1 is the carrier's SMS (mode 2,
                // native icon). The same mode numbers are stored by checkExtras and chosen between
                // in setupTabs.
                final List<TabDropdownPopup.DropdownItem> items = new ArrayList<TabDropdownPopup.DropdownItem>(2);
                final TabDropdownPopup.DropdownItem textPlus = new TabDropdownPopup.DropdownItem(
                        R.drawable.ic_dropdown_messages, getString(R.string.convo_tab));
                final TabDropdownPopup.DropdownItem regular = new TabDropdownPopup.DropdownItem(
                        R.drawable.ic_dropdown_regular, app.getOperatorName());
                items.add(textPlus);
                items.add(regular);

                inboxDropdown = new TabDropdownPopup(BaseHomeActivity.this, mTabsAdapter.getCurrentTabView(), items, new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(final AdapterView<?> parent,
                                            final View view, final int position, final long id) {
                        List<Fragment> fragments = app.getCurrentFragments();

                        for (int i = 0; i < fragments.size(); i += 1) {
                            Fragment frag = fragments.get(i);
                            if (frag instanceof BaseConvoListFragment) {
                                switch (position) {

                                    case 1:
                                        mTabsAdapter.setTabIconAt(tabIndex, tabIconNative);
                                        ((BaseConvoListFragment) frag).loadThreads(2, null);
                                        break;

                                    default:
                                        mTabsAdapter.setTabIconAt(tabIndex, tabIconTextPlus);
                                        ((BaseConvoListFragment) frag).loadThreads(1, null);
                                        break;
                                }
                            }
                        }

                        inboxDropdown.dismiss();
                    }
                });

                // The dropdown width comes from a fixed dimension resource.
                inboxDropdown.setWidth(getResources().getDimensionPixelSize(R.dimen.tab_dropdown_width));
                inboxDropdown.show();
            } else {
                inboxDropdown.show();
            }
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        // The activity is reused here, so the new intent's extras (dial number, tab,
        // intent-to-load, emergency flag) are applied to the running screen.
        super.onNewIntent(intent);
        checkExtras(intent.getExtras());
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // The SMS integration preference may have changed while the activity was stopped, so the
        // convo tab spinner is synced first.
        checkTabs();

        // Only the first matching case runs. A different account, or a theme that no longer
        // matches, rebuilds the home screen; a phablet with tablet mode turned off only closes
        // this screen.
        if (!Objects.equals(memberId, app.getUserPrefs().getMemberId()))
        {
            popActivity();
            pushActivity(app.getHomeClass());
        }
        else if (UIUtils.isPhablet(app) && !app.getUserPrefs().getUseTabletMode()) {
            popActivity();
        }
        else if (!getActivityHelper().checkTheme()) {
            popActivity();
            pushActivity(app.getHomeClass());
        }

        if(app.displayAds()) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Badges are refreshed on every resume. Logged-out users are moved back to tab 0, the
        // convo tab, which is the one setupTabs always adds first.
        initTabBadges();

        if (!app.getUserPrefs().isLoggedIn() && mTabsAdapter.getCurrentTabIndex() > 0) {
            mTabsAdapter.setCurrentTab(0);
        }

        AppboyAttributeSender.setAppboyAttributes();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The result code is ignored; returning from the info page always shows the emergency
        // dialog again.
        if (requestCode == EMERGENCY_SUPPORT_REQUEST_CODE) {
            showDialog(EMERGENCY_DIALOG);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);

        // Runs after onCreate and before onPostCreate, which is where currentTabIndex is used. The
        // two fragments are kept for the next tab selection to reattach.
        currentTabIndex = state.getInt("currentTab");

        savedListFragment = mFragmentManager.getFragment(state, LIST_TAG);

        savedDetailsFragment = mFragmentManager.getFragment(state, DETAILS_TAG);

        // Clearing lastFragment and raising dontListen makes the next selection reattach instead
        // of removing and recreating the details pane.
        lastFragment = null;
        dontListen = true;
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Local variable with the same name as the field; the saved value is what
        // onRestoreInstanceState later reads into the field.
        final int currentTabIndex = mTabsAdapter.getCurrentTabIndex();
        outState.putInt("currentTab", currentTabIndex);

        // putFragment throws IllegalStateException for a fragment the manager no longer holds.
        // Catching it keeps the save from failing, and the pane that was not saved is then created
        // fresh on restore.
        try {
            // Save fragment state if one exists
            final Fragment listFragment = mFragmentManager.findFragmentByTag(LIST_TAG);
            if (listFragment != null) {
                mFragmentManager.putFragment(outState, LIST_TAG, listFragment);
            }

            final Fragment detailsFragment = mFragmentManager.findFragmentByTag(DETAILS_TAG);
            if (detailsFragment != null) {
                mFragmentManager.putFragment(outState, DETAILS_TAG, detailsFragment);
            }
        }
        catch (IllegalStateException e) {
            // Ignored
        }
    }

    /**
     * Converts the tab tag to an index; the null check covers calls made before onPostCreate
     * creates the adapter.
     */
    @Override
    public void setTabBadge(final ActivityHelper.HomeTabTag tab, final long count) {
        if(mTabsAdapter != null) {
            mTabsAdapter.setTabBadgeAt(mTabsAdapter.getTabIndexForTag(tab.getTag()), count);
        }
    }

    @Override
    public void initTabBadges() {
        // The count arrives asynchronously through the API callback and is shown as a badge on the
        // people tab.
        if(mTabsAdapter != null) {
            // New friends
            app.getTextPlusAPI().getNewFriendCount(new TextPlusAPI.DataCallback<Integer>() {
                public void callback(final Integer data) {
                    setTabBadge(ActivityHelper.HomeTabTag.PEOPLE_TAB, data);
                }
            });
        }
    }

    /**
     * Handles the launch extras: dial number, target tab, emergency flag, nested intent, phone
     * verification, and a phone number or member to show in the dialer. Called from onPostCreate
     * and onNewIntent.
     */
    private void checkExtras(final Bundle extras) {
        if (extras != null) {
            // If the dialer is already showing, the number is delivered and cleared; otherwise it
            // stays pending for onTabSelectionChanged.
            numberToLoad = extras.getString("dialNumber");
            if (numberToLoad != null) {
                if(loadPhone(numberToLoad)) {
                    numberToLoad = null;
                }
            }

            final ActivityHelper.HomeTabTag tab = ActivityHelper.HomeTabTag.findByValue(extras
                    .getString("setTab"));

            // Storing the convo mode (2 for native SMS, 1 for conversations) before the tab switch
            // lets setupTabs and the convo list pick it up.
            if (tab == ActivityHelper.HomeTabTag.SMS_TAB) {
                app.getUserPrefs().edit().setConvoTab(2).commit();
            }
            else if (tab == ActivityHelper.HomeTabTag.CONVO_TAB) {
                app.getUserPrefs().edit().setConvoTab(1).commit();
            }

            // The tab is changed only when it differs from the current one, and setTabIntent makes
            // that selection commit allowing state loss.
            if (tab != null && !tab.getTag().equals(mTabsAdapter.getCurrentTabTag())) {
                setTabIntent = true;
                mTabsAdapter.setCurrentTabByTag(tab.getTag());
            }

            // Shown only while the warning has not been accepted.
            if (extras.getBoolean("showEmergencyDialog") && !app.getUserPrefs().hasAcceptedEmergencyWarning()) {
                showDialog(EMERGENCY_DIALOG);
            }

            final Intent intentToLoad = extras.getParcelable(INTENT_TO_LOAD_EXTRA);
            // dontListen is raised before the nested intent opens, so a substituted screen
            // switches to its tab and the next selection keeps the details pane.
            if (intentToLoad != null) {
                dontListen = true;
                openActivityOrFragment(null, intentToLoad, -1, true);
            }

            if(extras.getBoolean("verify_phone_extra")) {
                // Applies only when no non-validated phones are stored; otherwise aliasPhoneNumber
                // is left as it was.
                if (app.getUserPrefs().getNonValidatedPhones().size() <= 0) {
                    if (app.getUserPrefs().getPhone() != null) {
                        aliasPhoneNumber = PhoneUtils.getPhoneNumberString(app.getUserPrefs().getPhone(),
                                app.getUserPrefs().getAddressBookCountryCode());
                    }
                    else {
                        aliasPhoneNumber = "";
                    }
                }
            }

            if(extras.containsKey("phone_number")) {
                // Posted to a Handler so it runs on a later main-thread pass, after checkExtras
                // and the rest of the current callback have finished. loadPhone acts only if the
                // dialer tab is current by then.
                final Handler handler = new Handler();
                handler.post(new Runnable() {
                    public void run() {
                        loadPhone(extras.getString("phone_number"));
                    }
                });
            }

            // Both the presence of the key and a non-null value are checked before the load is
            // posted.
            if (extras.containsKey("com.lorlavel.tplib.EXTRA_LORLAVEL_MEMBER")) {
                if (extras.getParcelable("com.lorlavel.tplib.EXTRA_LORLAVEL_MEMBER") != null) {
                    final Handler handler = new Handler();
                    handler.post(new Runnable() {
                        public void run() {
                            loadContact((LorlavelMember) extras.getParcelable("com.lorlavel.tplib.EXTRA_LORLAVEL_MEMBER"));
                        }
                    });
                }
            }
        }
    }

    private void checkTabs() {
        // Keeps the convo tab's spinner in line with the SMS integration preference. When
        // integration is turned off, the icon is also reset to the chat icon, since native mode is
        // no longer available.
        final int convoIndex = mTabsAdapter.getTabIndexForTag(ActivityHelper.HomeTabTag.CONVO_TAB.getTag());
        final TabInfo convoTabInfo = mTabsAdapter.getTabInfoAt(convoIndex);

        if (convoTabInfo != null) {
            final boolean integrateSms = app.getUserPrefs().getIntegrateSms();

            if (integrateSms && !convoTabInfo.getSpinner()) {
                convoTabInfo.setSpinner(true);
                mTabsAdapter.toggleSpinner(convoIndex, true);
            }
            else if (!integrateSms && convoTabInfo.getSpinner()) {
                convoTabInfo.setSpinner(false);

                mTabsAdapter.setTabIconAt(convoIndex, tabIconTextPlus);

                mTabsAdapter.toggleSpinner(convoIndex, false);
            }
        }
    }

    /**
     * The tab order is convo, then dialer and voice when voice is supported, then people. The
     * convo tab is therefore always index 0, which the cancel listener and onResume depend on.
     */
    private void setupTabs() {
        // Native icon when telephony and SMS integration are both on and native mode is stored or
        // the user is logged out; for example, a logged-out user with integration on sees the
        // native icon. The last argument enables the spinner under telephony plus integration.
        mTabsAdapter.addTab(app.getConvoListFragmentClass(), null, null, null,
                ActivityHelper.HomeTabTag.CONVO_TAB.getTag(), R.id.convo_tab,
                null,
                app.hasTelephony() && app.getUserPrefs().getIntegrateSms() && (app.getUserPrefs().getConvoTab() == 2
                        || !app.getUserPrefs().isLoggedIn())
                                ? tabIconNative
                                : tabIconTextPlus,
                app.hasTelephony() && app.getUserPrefs().getIntegrateSms());

        if (app.supportsVoice()) {
            Bundle dialBundle = null;
            // A dial number in the launching intent goes into the dialer tab's details args, so
            // the dialer opens already showing it.
            if(getIntent().getExtras() != null) {
                String number = getIntent().getExtras().getString("dialNumber");
                if(number != null) {
                    dialBundle = BaseDialerFragment.getArguments(number);
                }
            }
            // The dialer tab shows a people list in the list pane and the dialer in the details
            // pane.
            mTabsAdapter.addTab(app.getPeopleFragmentClass(), BasePeopleFragment.getArguments(true, true), app.getDialerFragmentClass(), dialBundle,
                    ActivityHelper.HomeTabTag.DIALER_TAB.getTag(), R.id.dialer_tab, null, tabIconPhone, false);

            mTabsAdapter.addTab(app.getCallLogFragmentClass(), null, null, null,
                    ActivityHelper.HomeTabTag.VOICE_TAB.getTag(), R.id.voice_tab,
                    null,
                    tabIconCallHistory, false);
        }

        mTabsAdapter.addTab(app.getPeopleFragmentClass(), null, null, null, ActivityHelper.HomeTabTag.PEOPLE_TAB.getTag(),
                R.id.people_tab, null, tabIconPeople, false);
    }
    /**
     * Valid only after onPostCreate has created the adapter.
     */
    public String getCurrentTab(){
        return mTabsAdapter.getCurrentTabTag();
    }

    @SuppressLint("CommitTransaction")
	public void onEmptyList(final Fragment fragment, final long timestamp) {
        if (lastFragment == fragment) {
            mFragmentManager.beginTransaction().remove(lastFragment).commitAllowingStateLoss();

            // Each details type is paired with its list type: SMS posts with the next thread,
            // convo posts with the next chat, and call log details with the next call log. The
            // list must be of the matching class.
            if (fragment instanceof BaseSMSPostsFragment) {
                final Fragment listFragment = mFragmentManager.findFragmentByTag(LIST_TAG);
                if (listFragment instanceof BaseConvoListFragment) {
                    ((BaseConvoListFragment) listFragment).loadNextThread(timestamp);
                }
            }
            else if (fragment instanceof BaseConvoPostsFragment) {
                final Fragment listFragment = mFragmentManager.findFragmentByTag(LIST_TAG);
                if (listFragment instanceof BaseConvoListFragment) {
                    ((BaseConvoListFragment) listFragment).loadNextChat(timestamp);
                }
            }
            else if (fragment instanceof BaseCallLogDetailsFragment) {
                final Fragment listFragment = mFragmentManager.findFragmentByTag(LIST_TAG);
                if (listFragment instanceof BaseCallLogFragment) {
                    ((BaseCallLogFragment) listFragment).loadNextCallLog(timestamp);
                }
            }
        }
    }

    /**
     * Opens the first item of a freshly loaded list, but only right after a normal tab switch, so
     * reloads after the user has opened something leave the details pane alone.
     */
    public void onListLoaded(final Fragment fragment) {
        if (listenForList) {
            if (fragment instanceof BaseSMSListFragment) {
                ((BaseSMSListFragment) fragment).loadFirstThread();
            }
            else if (fragment instanceof BaseConvoListFragment) {
                ((BaseConvoListFragment) fragment).loadFirstChat();
            }
            else if (fragment instanceof BaseCallLogFragment) {
                ((BaseCallLogFragment) fragment).loadFirstCallLog();
            }
        }
    }

    /**
     * Returns true once the number reaches the first dialer fragment found. It returns false for
     * an empty number, when the dialer tab is not current or when no dialer fragment exists, and
     * checkExtras then keeps the number pending.
     */
    public boolean loadPhone(final String phoneNumber) {
        if (!TextUtils.isEmpty(phoneNumber) && isDialerTab()) {
            for (final Fragment fragment : app.getCurrentFragments()) {
                if (fragment instanceof BaseDialerFragment) {
                    ((BaseDialerFragment) fragment).loadPhone(PhoneNumberUtils.stripSeparators(phoneNumber));
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Unlike loadPhone, this delivers the key to every dialer fragment and returns nothing.
     */
    public void loadContact(final String lookupKey) {
        if (!TextUtils.isEmpty(lookupKey) && isDialerTab()) {
            for (final Fragment fragment : app.getCurrentFragments()) {
                if (fragment instanceof BaseDialerFragment) {
                    ((BaseDialerFragment) fragment).loadContact(lookupKey);
                }
            }
        }
    }

    public void loadContact(final LorlavelMember lorlavelMember) {
        // No empty check here; any member, null included, is passed on when the dialer tab is
        // current.
        if (isDialerTab()) {
            for (final Fragment fragment : app.getCurrentFragments()) {
                if (fragment instanceof BaseDialerFragment) {
                    ((BaseDialerFragment) fragment).loadContact(lorlavelMember);
                }
            }
        }
    }

    /**
     * Used by the load methods so input reaches the dialer only while its tab is selected.
     */
    private boolean isDialerTab() {
        return Objects.equals(ActivityHelper.HomeTabTag.DIALER_TAB.getTag(), mTabsAdapter.getCurrentTabTag());
    }

    @Override
    protected void onSetCustomFragmentAnimation(final FragmentManager fm, final FragmentTransaction ft, final Fragment fragment)
    {
        super.onSetCustomFragmentAnimation(fm, ft, fragment);
    }

    @Override
    protected void onBeforeCommitReplaceFragment(final FragmentManager fm, final FragmentTransaction ft, final Fragment fragment)
    {
        // Decides back-stack handling for each pane replacement, records the new fragment and ends
        // the auto-open behavior.
        super.onBeforeCommitReplaceFragment(fm, ft, fragment);

        // The first auto-opened item, the detail screens and user details on the people tab
        // replace the pane with the back stack cleared, so Back does not step through them. Any
        // other fragment is added to the back stack.
        if (listenForList
                || fragment instanceof BaseSMSPostsFragment
                || fragment instanceof BaseConvoPostsFragment
                || fragment instanceof BaseCallLogDetailsFragment
                || fragment instanceof BaseSMSComposeFragment
                || (fragment instanceof BaseUserDetailsFragment &&
                    ActivityHelper.HomeTabTag.PEOPLE_TAB.getTag().equals(mTabsAdapter.getCurrentTabTag())))
        {
            clearBackStack(fm);
        }
        else {
            ft.addToBackStack(null);
        }

        // Recording the fragment lets the next tab switch remove it and lets onEmptyList recognize
        // it.
        lastFragment = fragment;
        listenForList = false;
    }

    /**
     * Used when a tab is unselected and before replacements that should leave no history.
     */
    private void clearBackStack(final FragmentManager fm) {
        // Pops until empty. A pop that throws ends the loop, leaving the remaining entries.
        while (fm.getBackStackEntryCount() > 0) {
            try {
                fm.popBackStackImmediate();
            }
            catch (IllegalStateException e) {
                // popBackStackImmediate may throw; stop popping
                break;
            }
        }
    }

    @Override
    public FragmentReplaceInfo onSubstituteFragmentForActivityLaunch(final String activityClassName) {
        FragmentReplaceInfo fragmentReplaceInfo;

        if (app.getSMSComposeActivityClass().getName().equals(activityClassName)) {
            // While dontListen is set (restore or intent-to-load), the tab that owns the screen is
            // selected first, so the screen appears under the right tab.
            if (dontListen) {
                mTabsAdapter.setCurrentTabByTag(ActivityHelper.HomeTabTag.CONVO_TAB.getTag());
            }
            fragmentReplaceInfo = new FragmentReplaceInfo(app.getSMSComposeFragmentClass(), DETAILS_TAG, R.id.fragment_details_container);
        }
        else if (app.getSMSPostsActivityClass().getName().equals(activityClassName)) {
            if (dontListen) {
                mTabsAdapter.setCurrentTabByTag(ActivityHelper.HomeTabTag.CONVO_TAB.getTag());
            }
            fragmentReplaceInfo = new FragmentReplaceInfo(app.getSMSPostsFragmentClass(), DETAILS_TAG, R.id.fragment_details_container);
        }
        else if (app.getComposeActivityClass().getName().equals(activityClassName)) {
            // Compose always switches to the convo tab if another tab is current, not only while
            // dontListen is set.
            if (dontListen || !ActivityHelper.HomeTabTag.CONVO_TAB.getTag().equals(mTabsAdapter.getCurrentTabTag())) {
                mTabsAdapter.setCurrentTabByTag(ActivityHelper.HomeTabTag.CONVO_TAB.getTag());
            }
            fragmentReplaceInfo = new FragmentReplaceInfo(app.getComposeFragmentClass(), DETAILS_TAG, R.id.fragment_details_container);
        }
        else if (app.getConvoListActivityClass().getName().equals(activityClassName)) {
            fragmentReplaceInfo = new FragmentReplaceInfo(app.getConvoListFragmentClass(), LIST_TAG, R.id.fragment_list_container);
        }
        else if (app.getConvoInviteActivityClass().getName().equals(activityClassName)) {
            if (dontListen) {
                mTabsAdapter.setCurrentTabByTag(ActivityHelper.HomeTabTag.CONVO_TAB.getTag());
            }
            fragmentReplaceInfo = new FragmentReplaceInfo(app.getConvoInviteFragmentClass(), DETAILS_TAG, R.id.fragment_details_container);
        }
        else if (app.getConvoPostsActivityClass().getName().equals(activityClassName)) {
            if (dontListen) {
                mTabsAdapter.setCurrentTabByTag(ActivityHelper.HomeTabTag.CONVO_TAB.getTag());
            }
            fragmentReplaceInfo = new FragmentReplaceInfo(app.getConvoPostsFragmentClass(), DETAILS_TAG, R.id.fragment_details_container);
        }
        else if (app.getCallLogDetailsActivityClass().getName().equals(activityClassName)) {
            // Call log details belong to the voice tab, not the convo tab.
            if (dontListen) {
                mTabsAdapter.setCurrentTabByTag(ActivityHelper.HomeTabTag.VOICE_TAB.getTag());
            }
            fragmentReplaceInfo = new FragmentReplaceInfo(app.getCallLogDetailsFragmentClass(), DETAILS_TAG, R.id.fragment_details_container);
        }
        else if (app.getUserDetailsEditActivityClass().getName().equals(activityClassName)) {
            // User detail screens keep whatever tab is current.
            fragmentReplaceInfo = new FragmentReplaceInfo(app.getUserDetailsEditFragmentClass(), DETAILS_TAG, R.id.fragment_details_container);
        }
        else if (app.getUserDetailsActivityClass().getName().equals(activityClassName)) {
            fragmentReplaceInfo = new FragmentReplaceInfo(app.getUserDetailsFragmentClass(), DETAILS_TAG, R.id.fragment_details_container);
        }
        else {
            fragmentReplaceInfo = null;
        }

        return fragmentReplaceInfo;
    }

    /**
     * Builds an intent for the app's home class carrying another intent; checkExtras reads it
     * under INTENT_TO_LOAD_EXTRA and opens that screen inside the home panes.
     */
    public static Intent getIntent(final Context context, final Intent intentToLoad) {
        final Intent intent = new Intent(context, BaseApp.getBaseApplication().getHomeClass());
        intent.putExtra(INTENT_TO_LOAD_EXTRA, intentToLoad);
        return intent;
    }

}
