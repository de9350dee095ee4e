package com.lorlavel.tplib.view.startup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.util.ActivityHelper;
import com.lorlavel.tplib.util.UIUtils;
import com.lorlavel.tplib.view.BaseActivity;
import com.lorlavel.tplib.view.convo.BaseConvoInviteFragment;
import com.lorlavel.tplib.view.convo.BaseConvoPostsFragment;
import com.lorlavel.tplib.view.home.BaseHomeActivity;

/**
 * The launcher: sends the person to the landing screen when nobody is logged in, otherwise home,
 * with whatever its intent carries (a convo to open, a tab, a number to dial), then finishes.
 */
public abstract class BaseInitActivity extends BaseActivity {

    private static final String EXTRA_CONVO_ID = "initConvoId";
    private static final String EXTRA_CONVO_TYPE = "initConvoType";
    private static final String EXTRA_AUDIO_URI = "initAudioUri";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    private static final String EXTRA_SPEAK = "initSpeak";
    private static final String EXTRA_POPUP_USER_INPUT = "initPopupUserInput";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getActivityHelper().setHasTitle(false);
        super.onCreate(savedInstanceState);

        route(getIntent());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Only routes, so finish once created
        finish();
    }

    private void route(Intent intent) {
        Bundle extras = intent.getExtras();
        boolean fromNotification = extras != null && extras.getBoolean(EXTRA_FROM_NOTIFICATION);
        String convoId = extras != null ? extras.getString(EXTRA_CONVO_ID) : null;
        String convoType = extras != null ? extras.getString(EXTRA_CONVO_TYPE) : null;

        // A friend update opens the people tab; the other convo extras are only read below.
        Intent homeIntent = "f".equals(convoType)
                ? ActivityHelper.getHomeIntent(this, ActivityHelper.HomeTabTag.PEOPLE_TAB, fromNotification)
                : ActivityHelper.getHomeIntent(this, fromNotification);
        if (extras != null && convoId == null) {
            // Tab, number to dial and the like go on to home as they came.
            homeIntent.putExtras(extras);
        }

        boolean smsOnly = app.hasTelephony() && app.getUserPrefs().getIntegrateSms();
        if (!app.getUserPrefs().isLoggedIn()) {
            // Home serves a logged-out person only through the phone's own messages.
            startActivity(smsOnly ? homeIntent : BaseInitLandingActivity.getIntent(this, homeIntent));
        } else if (convoId == null || "f".equals(convoType)) {
            startActivity(homeIntent);
        } else {
            Intent convoIntent = "n".equals(convoType)
                    ? BaseConvoInviteFragment.getIntent(this, convoId)
                    : BaseConvoPostsFragment.getIntent(this, convoId, 0, false, false,
                            extras.getBoolean(EXTRA_SPEAK), extras.getString(EXTRA_AUDIO_URI),
                            extras.getString(EXTRA_POPUP_USER_INPUT));

            if (UIUtils.isTablet(app)) {
                // The tablet home shows the convo in its details pane.
                startActivity(BaseHomeActivity.getIntent(this, convoIntent));
            } else {
                // Back from the convo leads home.
                startActivities(new Intent[] { homeIntent, convoIntent });
            }
        }
    }

    /**
     * Opens a convo through the launcher, so a person who is logged out is asked to log in first.
     * A type of "n" is an invitation and "f" a friend update; any other type is a convo.
     */
    public static Intent getConvoIntent(Context context, String convoId, String convoType, String audioUri,
                                        boolean fromNotification, boolean speak, String popupUserInput) {
        Intent intent = new Intent(context, BaseApp.getBaseApplication().getInitActivityClass());
        intent.putExtra(EXTRA_CONVO_ID, convoId);
        intent.putExtra(EXTRA_CONVO_TYPE, convoType);
        intent.putExtra(EXTRA_AUDIO_URI, audioUri);
        intent.putExtra(EXTRA_FROM_NOTIFICATION, fromNotification);
        intent.putExtra(EXTRA_SPEAK, speak);
        intent.putExtra(EXTRA_POPUP_USER_INPUT, popupUserInput);
        return intent;
    }
}
