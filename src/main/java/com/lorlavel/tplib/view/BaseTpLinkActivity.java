/*
 * Turns an incoming "tp" link into a screen. onCreate passes the launching intent to checkIntent,
 * which picks a branch by the URI authority (alias, convo, page, user) and its first path segment.
 * Each branch pushes the matching activity or fragment intent, and most of them act only when the
 * user prefs report a logged-in session. The convo, user and invalid-alias branches first call
 * TextPlusAPI and act from its callback. onPostCreate always finishes this activity, so it only
 * routes. On a logged-in tablet, openActivityOrFragment wraps each target intent in a
 * BaseHomeActivity intent.
 */
package com.lorlavel.tplib.view;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.lorlavel.tplib.R;
import com.lorlavel.tplib.data.Username;
import com.lorlavel.tplib.model.Alias;
import com.lorlavel.tplib.model.LorlavelMember;
import com.lorlavel.tplib.model.Group;
import com.lorlavel.tplib.model.TextPlusAPI;
import com.lorlavel.tplib.util.ActivityHelper;
import com.lorlavel.tplib.util.Objects;
import com.lorlavel.tplib.util.UIUtils;
import com.lorlavel.tplib.view.alias.BaseAliasDetailsFragment;
import com.lorlavel.tplib.view.compose.BaseComposeFragment;
import com.lorlavel.tplib.view.convo.BaseConvoPostsFragment;
import com.lorlavel.tplib.view.home.BaseHomeActivity;
import com.lorlavel.tplib.view.search.BasePeopleSearchFragment;
import com.lorlavel.tplib.view.settings.BaseChangeTptnFragment;
import com.lorlavel.tplib.view.settings.BaseManageAliasesActivity;
import com.lorlavel.tplib.view.settings.BaseProfileRegistrationFragment;
import com.lorlavel.tplib.view.settings.BaseSettingsActivity;
import com.lorlavel.tplib.view.user.BaseUserDetailsEditFragment;
import com.lorlavel.tplib.view.user.BaseUserDetailsFragment;

import java.util.Collection;
import java.util.List;

public abstract class BaseTpLinkActivity extends BaseActivity {

    private static final String TP_LINK_SCHEME = "tp";

    /**
     * Authorities pick the top-level branch in checkIntent and are matched ignoring case; an
     * unknown authority routes nowhere.
     */
    private static final String USER_AUTHORITY = "user";
    private static final String ALIAS_AUTHORITY = "alias";
    private static final String PAGE_AUTHORITY = "page";
    private static final String CONVO_AUTHORITY = "convo";

    /**
     * Query parameter names. The invalid and newUser values are read through Objects.parseBoolean.
     */
    private static final String MEMBER_ID_PARAMETER = "memberId";
    private static final String INVALID_PARAMETER = "invalid";
    private static final String VERIFICATION_TOKEN_PARAMETER = "vt";
    private static final String NEW_USER_PARAMETER = "newUser";

    /**
     * Values of the first path segment, matched with equalsIgnoreCase, so "GetRates" also matches
     * a link ending in "getrates".
     */
    private static final String ACCOUNT_SETTINGS_PATH = "accountSettings";
    private static final String BUY_CREDITS_PATH = "buyCredits";
    private static final String BUY_MINUTES_PATH = "buyMinutes";
    private static final String DIALER_PATH = "dialPad";
    private static final String EARN_MINUTES_PATH = "earnMinutes";
    private static final String FIND_FRIENDS_PATH = "findFriends";
    private static final String GET_MINUTES_PATH = "getMinutes";
    private static final String GET_CREDITS_PATH = "getCredits";
    private static final String GET_RATES_PATH = "GetRates";
    private static final String GET_YOUR_NUMBER_PATH = "GetYourNumber";
    private static final String MY_PROFILE_PATH = "myProfile";
    private static final String SHARE_AND_INVITE_PATH = "shareAndInvite";
    private static final String TPTN_PATH = "tptn";
    private static final String USER_SEARCH_PATH = "userSearch";
    private static final String VERIFY_EMAIL_PATH = "verifyEmail";
    private static final String VERIFY_PHONE_PATH = "verifyPhone";
    private static final String SUBSCRIBE_PATH = "subscriptions";
    private static final String COMPOSE_PATH = "compose";
    private static final String NEWSFEED_PATH = "news";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Routing happens only here at creation, from the launching intent; onPostCreate then
        // finishes the activity.
        checkIntent(getIntent());
    }

    private void checkIntent(final Intent intent) {
        final Uri uri = intent.getData();
        // Both stay null when the intent carries no data URI, which later makes path null as well.
        final String authority = uri != null ? uri.getAuthority() : null;
        final List<String> pathSegments = uri != null ? uri.getPathSegments() : null;
        final String path;

        // Check if there are any segments and retrieve the path
        if (pathSegments == null || pathSegments.isEmpty()) {
            path = null;
        } else {
            // Only the first segment selects the route; the dialer branch is the only one that
            // also reads a later segment.
            path = pathSegments.get(0);
        }

        if (uri != null && authority != null && path != null &&
                TP_LINK_SCHEME.equalsIgnoreCase(uri.getScheme())) {
            if (ALIAS_AUTHORITY.equalsIgnoreCase(authority)) {
                if (VERIFY_EMAIL_PATH.equalsIgnoreCase(path)) {
                    final String memberId = uri.getQueryParameter(MEMBER_ID_PARAMETER);
                    final boolean isInvalid = Objects.parseBoolean(uri.getQueryParameter(INVALID_PARAMETER));

                    // A link counts as good when it is not flagged invalid and its memberId is
                    // either missing or equal to the stored member id. With memberId=42 and a
                    // stored id of 7, the invalid branch below runs instead.
                    if (!isInvalid && (TextUtils.isEmpty(memberId) || memberId.equals(app.getUserPrefs().getMemberId()))) {
                        final boolean isNewUser = Objects.parseBoolean(uri.getQueryParameter(NEW_USER_PARAMETER));
                        if (isNewUser) {
                            app.logEvent("Signup/SendEmailVerificationSuccess");

                            // Validated emails are preferred, with non-validated ones as the
                            // fallback; only the first entry is used.
                            List<String> registeredEmails = app.getUserPrefs().getValidatedEmails();
                            if (registeredEmails == null || registeredEmails.isEmpty()) {
                                registeredEmails = app.getUserPrefs().getNonValidatedEmails();
                            }

                            // Go to account creation if this is a regged user, and the app is logged out
                            if (!app.getUserPrefs().isLoggedIn() && registeredEmails != null && !registeredEmails.isEmpty()) {
                                // Registration is opened with the first email, the type "EMAIL"
                                // and the stored email validation token.
                                pushActivity(BaseProfileRegistrationFragment.getIntent(this, app,
                                        registeredEmails.get(0), "EMAIL",
                                        app.getUserPrefs().getEmailValidationToken()));
                            }
                        } else {
                            // Open the alias window if signed in to verify contact info
                            if (app.getUserPrefs().isLoggedIn()) {
                                app.logEvent("ContactInfo/SendEmailVerificationSuccess");
                                pushActivity(BaseManageAliasesActivity.getIntent(this, app, true));
                            }
                        }
                    }
                    // Alias is invalid
                    else {
                        // The link is invalid, let them know
                        if (app.getUserPrefs().isLoggedIn()) {
                            // Logged in, dialog 1 is shown at once. Logged out, all aliases are
                            // deleted first and dialog 0 is shown from the callback.
                            BaseDialogActivity.showDialog(this, app, 1);
                        } else {
                            app.getTextPlusAPI().deleteAllAliases(new TextPlusAPI.SimpleCallback() {

                                @Override
                                public void callback(final Boolean result) {
                                    // The callback ignores result, so dialog 0 is shown whatever
                                    // the deletion returned.
                                    BaseDialogActivity.showDialog(BaseTpLinkActivity.this, app, 0);
                                }
                            });
                        }
                    }
                } else if (VERIFY_PHONE_PATH.equalsIgnoreCase(path)) {
                    // The token comes from the "vt" query parameter and is null when that
                    // parameter is absent; it is passed on unchecked.
                    final String verificationToken = uri.getQueryParameter(VERIFICATION_TOKEN_PARAMETER);

                    if (app.getUserPrefs().isLoggedIn()) {
                        final List<String> nonValidatedPhones = app.getUserPrefs().getNonValidatedPhones();

                        if (nonValidatedPhones != null && !nonValidatedPhones.isEmpty()) {
                            // Only the first non-validated phone is used, wrapped in an Alias of
                            // type "PHONE".
                            final Alias alias = new Alias(nonValidatedPhones.get(0),
                                    "PHONE", false);
                            pushActivity(BaseAliasDetailsFragment.getIntent(this, app, alias,
                                    verificationToken));
                        }
                    } else {
                        // When logged out, this mirrors the email flow: validated phones first,
                        // then non-validated, and the first one opens registration.
                        List<String> validatedPhones = app.getUserPrefs().getValidatedPhones();

                        if (validatedPhones == null || validatedPhones.isEmpty()) {
                            validatedPhones = app.getUserPrefs().getNonValidatedPhones();
                        }

                        if (validatedPhones != null && !validatedPhones.isEmpty()) {
                            pushActivity(BaseProfileRegistrationFragment.getIntent(this, app,
                                    validatedPhones.get(0), "PHONE",
                                    verificationToken));
                        }
                    }
                }
            } else if (CONVO_AUTHORITY.equalsIgnoreCase(authority)) {
                if (app.getUserPrefs().isLoggedIn()) {
                    // In convo links the first path segment is treated as a username.
                    final String username = path;
                    app.getTextPlusAPI().getCachedConversations(new TextPlusAPI.CollectionCallback<Group>() {

                        @Override
                        public void callback(final Collection<Group> groups) {
                            // Only a cached conversation with exactly two members and no pending
                            // members counts as a match. The first match is opened and the return
                            // skips the compose fallback.
                            for (final Group convo : groups) {
                                if (Objects.equalsIgnoreCase(username, convo.getUsername()) &&
                                        convo.getMemberCount() == 2 && convo.getPendingCount() == 0) {
                                    pushActivity(BaseConvoPostsFragment.getIntent(BaseTpLinkActivity.this, convo.getConvoId(), false));
                                    return;
                                }
                            }

                            // When no match is found, compose opens with the username added as a
                            // member.
                            pushActivity(BaseComposeFragment.getAddMemberIntent(BaseTpLinkActivity.this, "textPlus", null, username, null, null, true));
                        }
                    });
                }
            } else if (PAGE_AUTHORITY.equalsIgnoreCase(authority)) {
                if (ACCOUNT_SETTINGS_PATH.equalsIgnoreCase(path)) {
                    // Account settings, dialer, find friends and user search are pushed without a
                    // login check; the other page targets need one.
                    pushActivity(app.getSettingsActivityClass());
                } else if (BUY_CREDITS_PATH.equalsIgnoreCase(path) ||
                        BUY_MINUTES_PATH.equalsIgnoreCase(path)) {
                    if (app.getUserPrefs().isLoggedIn()) {
                        pushActivity(app.getPurchaseActivityClass());
                    }
                } else if (DIALER_PATH.equalsIgnoreCase(path)) {
                    final String tptn = uri.getLastPathSegment();
                    pushActivity(ActivityHelper.getDialIntent(this, tptn));
                } else if (EARN_MINUTES_PATH.equalsIgnoreCase(path)) {
                    if (app.getUserPrefs().isLoggedIn()) {
                        ActivityHelper.showOffers(app, this);
                    }
                } else if (FIND_FRIENDS_PATH.equalsIgnoreCase(path)) {
                    pushActivity(ActivityHelper.getHomeIntent(this, ActivityHelper.HomeTabTag.PEOPLE_TAB));
                } else if (GET_CREDITS_PATH.equalsIgnoreCase(path) ||
                        GET_MINUTES_PATH.equalsIgnoreCase(path)) {
                    if (app.getUserPrefs().isLoggedIn()) {
                        pushActivity(app.getPurchaseActivityClass());
                    }
                } else if (GET_RATES_PATH.equalsIgnoreCase(path)) {
                    if (app.getUserPrefs().isLoggedIn()) {
                        pushActivity(app.getRatesActivityClass());
                    }
                } else if (GET_YOUR_NUMBER_PATH.equalsIgnoreCase(path)) {
                    if (app.getUserPrefs().isLoggedIn()) {
                        if (app.getUserPrefs().getTptnPhoneNumber() == null) {
                            // isUS is true only when the stored country code equals the United
                            // States string resource.
                            final boolean isUS = app.getString(R.string.country_code_united_states).equals(
                                    app.getUserPrefs().getTptnCountryCode());
                            // The flag is set before the push, so it is already set when the
                            // screen opens.
                            app.setShowTptnAssignedModal2(true);
                            pushActivity(BaseChangeTptnFragment.getIntent(this,
                                    app.getUserPrefs().getTptnCountryCode(), isUS, true));
                        } else {
                            pushActivity(app.getTptnDialogActivityClass());
                        }
                    }
                } else if (MY_PROFILE_PATH.equalsIgnoreCase(path)) {
                    if (app.getUserPrefs().isLoggedIn()) {
                        pushActivity(BaseUserDetailsEditFragment.getIntent(this, false));
                    }
                } else if (SHARE_AND_INVITE_PATH.equalsIgnoreCase(path)) {
                    if (app.getUserPrefs().isLoggedIn()) {
                        pushActivity(ActivityHelper.getTextPlusShareIntent(this));
                    }
                } else if (TPTN_PATH.equalsIgnoreCase(path)) {
                    // This route also needs isTptnEnabled. With no number stored, the settings
                    // intent is opened with true instead of the dialog.
                    if (app.isTptnEnabled() && app.getUserPrefs().isLoggedIn()) {
                        if (app.getUserPrefs().getTptnPhoneNumber() == null) {
                            pushActivity(BaseSettingsActivity.getIntent(this, true));
                        } else {
                            pushActivity(app.getTptnDialogActivityClass());
                        }
                    }
                } else if (USER_SEARCH_PATH.equalsIgnoreCase(path)) {
                    pushActivity(BasePeopleSearchFragment.getIntent(this));
                } else if (SUBSCRIBE_PATH.equalsIgnoreCase(path)) {
                    if (app.getUserPrefs().isLoggedIn()) {
                        pushActivity(app.getSubscriptionActivity());
                    }
                } else if (COMPOSE_PATH.equalsIgnoreCase(path)) {
                    if (app.getUserPrefs().isLoggedIn()) {
                        pushActivity(app.getComposeActivityClass());
                    }
                } else if (NEWSFEED_PATH.equalsIgnoreCase(path)) {
                    if (app.getUserPrefs().isLoggedIn()) {
                        pushActivity(app.getNewsfeedActivityClass());
                    }
                }
            } else if (USER_AUTHORITY.equalsIgnoreCase(authority)) {
                if (app.getUserPrefs().isLoggedIn()) {
                    // The path is converted with Username.parseFromServer before the lookup, and
                    // the other lookup arguments are null.
                    app.getTextPlusAPI().getLorlavelMember(null, Username.parseFromServer(path), null, null, null, new TextPlusAPI.DataCallback<LorlavelMember>() {

                        @Override
                        public void callback(final LorlavelMember user) {
                            // A null member from the lookup means nothing is opened.
                            if (user != null) {
                                pushActivity(BaseUserDetailsFragment.getIntent(BaseTpLinkActivity.this, user));
                            }
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Only used for links, so finish once created
        finish();
    }

    @Override
    public void openActivityOrFragment(final Fragment fragment, final Intent intent,
                                       final int requestCode) {
        // On a logged-in tablet, the target intent is wrapped in a home intent and started for a
        // result with the same requestCode. Otherwise the parent handles the intent, and the
        // passed fragment is always replaced by null.
        if (UIUtils.isTablet(app) && app.getUserPrefs().isLoggedIn()) {
            startActivityForResult(BaseHomeActivity.getIntent(this, intent), requestCode);
        } else {
            super.openActivityOrFragment(null, intent, requestCode);
        }
    }

}
