package com.lorlavel.tplib.view.convo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.R;
import com.lorlavel.tplib.analytics.Analytics;
import com.lorlavel.tplib.data.Username;
import com.lorlavel.tplib.model.LorlavelMember;
import com.lorlavel.tplib.model.Group;
import com.lorlavel.tplib.model.SMSGroup;
import com.lorlavel.tplib.model.TextPlusAPI;
import com.lorlavel.tplib.model.sms.SMSContacts;
import com.lorlavel.tplib.provider.ChatLog;
import com.lorlavel.tplib.service.Notifier;
import com.lorlavel.tplib.smslib.extra.Telephony;
import com.lorlavel.tplib.smslib.util.MessageUtil;
import com.lorlavel.tplib.smslib.util.SmsRecipientCache;
import com.lorlavel.tplib.util.ActivityHelper;
import com.lorlavel.tplib.util.PhoneUtils;
import com.lorlavel.tplib.util.RefreshManager;
import com.lorlavel.tplib.util.UIUtils;
import com.lorlavel.tplib.view.BaseActivity;
import com.lorlavel.tplib.view.BaseFragment;
import com.lorlavel.tplib.view.home.BaseHomeActivity;
import com.lorlavel.tplib.view.home.BaseHomeTabActivity;
import com.lorlavel.tplib.view.sms.BaseSMSPostsFragment;
import com.lorlavel.tplib.view.user.BaseUserDetailsFragment;
import com.lorlavel.tplib.widget.TableAdapter;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseConvoListFragment extends BaseFragment
        implements LoaderManager.LoaderCallbacks<Cursor>, RefreshManager.RefreshListener, View.OnClickListener {

    /**
     * These strings are resolved once when the class loads, from the application's resources at
     * that moment, and do not change later.
     */
    public final static String BLOCKED_STRING = BaseApp.getBaseApplication().getString(R.string.user_message_blocked);
    public final static String INVITE_STRING = BaseApp.getBaseApplication().getString(R.string.convo_invite);
    public final static String INACTIVE_STRING = BaseApp.getBaseApplication().getString(R.string.convo_inactive_title);

    public static final int ALL_LOADER = 0;
    public static final int TEXTPLUS_LOADER = 1;
    public static final int SMS_LOADER = 2;

    private View emptyView;
    private Button refreshButton;
    private boolean isInitialLoad;
    private int currentLoader;
    private ListView mListView;
    private TableAdapter mAdapter;
    private MessageUtil msgUtil;
    private NotificationManager notificationManager;

    private final static int RATE_DIALOG = 0;
    private RefreshManager refreshManager;
    private boolean showRefresh;

    @Override
    public void onClick(View view) {
        if ( view.getId() == R.id.avatar ) {
            Object object = view.getTag();
            if (object instanceof com.lorlavel.tplib.model.SMSGroup) {
                SMSGroup smsGroup = (SMSGroup) object;

                List<SMSContacts.SMSContact> smsContactList = app.getSMSContacts().getSMSContactsForPhoneOrEmail(smsGroup.getAddresses(), null);
                if ( smsContactList == null || smsContactList.isEmpty() ) {
                    return;
                }
                SMSContacts.SMSContact smsContact = smsContactList.get(0);
                LorlavelMember user = new LorlavelMember();

                if ( smsContact.getAddress() != null ) {
                    user.setPhone(PhoneUtils.parsePhoneNumber(smsContact.getAddress(), app.getUserPrefs().getServerAddressBookCountryCode()));
                }
                user.setNickname(smsContact.getName());
                user.setLookupKey(smsContact.getLookupKey());
                user.setContactId(smsContact.getId());

                pushActivity(BaseUserDetailsFragment.getIntent(getActivity(), user));

            } else if (object instanceof Group) {
                Group group = (Group) object;
                LorlavelMember user = new LorlavelMember(group.getMemberId());
                user.setUsername(Username.parseFromServer(group.getUsername()));
                user.setNickname(group.getNickname());
                user.setAvatarURL(group.getAvatarURL());

                pushActivity(BaseUserDetailsFragment.getIntent(getActivity(), user));
            }
        } else if ( view.getId() == R.id.slate_button ) {
            // Add new message on slate
            if (app.getUserPrefs().isLoggedIn()) {
                pushActivity(app.getComposeActivityClass());
            }
        } else if ( view.getId() == R.id.refresh_button) {
            // Refresh button
            refresh();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        // Handle item selection
        if (item.getItemId() == R.id.menu_new_convo) {
            if ( currentLoader == SMS_LOADER ) {
                app.getAnalytics().record(Analytics.AnalyticsEvent.NATIVE_INBOX_WRITING_PAD_ICON2, null);
                pushActivity(app.getSMSComposeActivityClass());
            } else {
                if (app.getUserPrefs().isLoggedIn()) {
                    app.getAnalytics().record(Analytics.AnalyticsEvent.CONVO_MENU_WRITING_PAD_ICON, null);
                    pushActivity(app.getComposeActivityClass());
                }
            }
        } else if (item.getItemId() == R.id.menu_get_credits) {
            app.logEvent("MenuOption/MinutesStoreTapped");
            app.getAnalytics().record(Analytics.AnalyticsEvent.PHONE_KEYPAD_VIEW_KEYPAD_MINUTES_REMAININGX, null);
            pushActivity(app.getPurchaseActivityClass());
        } else {
            // The subscription screen is opened and the item is still passed to the superclass, so
            // this branch also returns what the superclass reports.
            if (item.getItemId() == R.id.subscribe) {
                pushActivity(app.getSubscriptionActivity());
            }
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case RATE_DIALOG:
                app.logEvent("ReviewModalShown");
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.please_rate_us_title);
                builder.setMessage(R.string.please_rate_us_message);
                builder.setCancelable(true);
                builder.setPositiveButton(R.string.rate_text_plus, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        app.logEvent("ReviewModalRate");
                        switch ( app.getMarket() ) {
                            case DEFAULT: {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                // The Play Store link is built from this app's own package name;
                                // the default case below opens the same link.
                                intent.setData(Uri.parse("market://details?id=" + app.getPackageName()));
                                startActivity(intent);
                                break;
                            }
                            case AMAZON: {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + app.getPackageName()));
                                // The Amazon link is opened in a new task.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                                break;
                            }
                            default: {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("market://details?id=" + app.getPackageName()));
                                startActivity(intent);
                            }
                        }
                    }
                });
                builder.setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        app.logEvent("ReviewModalNoThanks");
                        dialog.dismiss();
                    }
                });
                dialog = builder.create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.refresh_menu_items, menu);
        // The refresh item always starts disabled; showRefresh only controls whether it is shown.
        menu.findItem(R.id.menu_refresh).setEnabled(false);
        menu.findItem(R.id.menu_refresh).setVisible(showRefresh);

        if ( getActivity() != null && ((BaseActivity) getActivity()).getActivityHelper() != null ) {
            ((BaseActivity) getActivity()).getActivityHelper().setRefreshActionButtonCompatState(showRefresh);
        }
        // The subscription item is hidden for Amazon builds, and only when the inflated menu
        // contains it.
        if (app.getMarket() == BaseApp.AndroidMarket.AMAZON && menu.findItem(R.id.subscribe) != null) {
            menu.findItem(R.id.subscribe).setVisible(false);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Adapter positions exclude list headers, so the header count is subtracted from the
        // ListView position; with one header, row 3 in the list is adapter item 2.
        Cursor cursor = mAdapter.getItem(info.position - mListView.getHeaderViewsCount());
        if ( cursor != null ) {
            // Only textPlus group rows carry an "avatarURL" column; rows without it are SMS
            // threads from the telephony provider.
            if ( cursor.getColumnIndex("avatarURL") >= 0 ) {
                Group group = Group.fromCursor(cursor);
                // Type "n" marks a pending invitation; it can only be declined, not deleted.
                if ( "n".equals(group.getType()) ) {
                    menu.setHeaderTitle(INVITE_STRING);
                    menu.add(0, 6, 0, R.string.detail_decline_invitation);
                } else if ( group.getMemberCount() <= 2 && group.getPendingCount() == 0 ) {
                    if ( group.getMemberCount() < 2 ) {
                        menu.setHeaderTitle(INACTIVE_STRING);
                    } else {
                        menu.setHeaderTitle(app.getContacts().formatListOfHandles(group.getHandle(), null));
                    }
                    // Item ids 4 to 8 are matched by number in onContextItemSelected and must stay
                    // in step with this method.
                    menu.add(0, 5, 0, R.string.detail_delete_convo);
                } else {
                    menu.setHeaderTitle(String.format("%1$s, %2$s", app.getContacts().formatListOfHandles(group.getHandle(), null), " you"));
                    menu.add(0, 4, 0, R.string.detail_delete_convo);
                }

            } else {
                SmsRecipientCache recipientCache = new SmsRecipientCache(getActivity());
                String recipientIds = cursor.getString(cursor.getColumnIndex("recipient_ids"));
                String recipients = recipientCache.getRecipientById(recipientIds);

                menu.setHeaderTitle(recipients);
                menu.add(0, 8, 0, R.string.detail_delete_sms);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        Cursor cursor = mAdapter.getItem(info.position - mListView.getHeaderViewsCount());
        // The row may have vanished between opening the menu and choosing an item, so a missing or
        // exhausted cursor is passed to the superclass.
        if ( cursor == null || cursor.isAfterLast() ) {
            return super.onContextItemSelected(item);
        }

        switch (item.getItemId()) {
            // Ids 4 and 5 both only hide the chat; the delete flag reaches leaveConversation but
            // the confirmation does not use it.
            case 4:
                Group group = Group.fromCursor(cursor);
                leaveConversation(group.getConvoId(), false);
                break;

            case 5:
                group = Group.fromCursor(cursor);
                leaveConversation(group.getConvoId(), true);
                break;

            case 6:
                group = Group.fromCursor(cursor);
                declineInvitation(group.getConvoId(), info.position - mListView.getHeaderViewsCount());
                break;

            // Id 7 is never added to the menu in this class, so it is reached only if a subclass
            // adds it.
            case 7:
                // Open thread
                String threadId = cursor.getString(cursor.getColumnIndex("_id"));
                loadThread(threadId);
                break;

            case 8:
                // Delete thread
                threadId = cursor.getString(cursor.getColumnIndex("_id"));
                tryDeleteMessage(threadId);
                break;

            default:
                handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stops any earlier manager so that a re-created fragment does not keep two refresh
        // managers running.
        if ( refreshManager != null ) {
            refreshManager.stop();
        }
        refreshManager = new RefreshManager(app, this);

        if ( msgUtil == null ) {
            msgUtil = new MessageUtil(getActivity());
        }
        notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);

        // Read once here; getConvoList clears the in-memory flag after the first successful fetch
        // and the stored one only when the blank slate is shown.
        isInitialLoad = app.getUserPrefs().isInitialLoadConvos();
        Map<String,String> flurryParams = new HashMap<String,String>();
        flurryParams.put("orientation", getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT?"portrait":"landscape");
        app.logEvent("InboxTab", flurryParams);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.convo, container, false);
        mListView = (ListView) v.findViewById(R.id.convo_list);
        registerForContextMenu(mListView);

        emptyView = v.findViewById(R.id.blank_slate);
        v.findViewById(R.id.slate_button).setOnClickListener(this);
        refreshButton = (Button) v.findViewById(R.id.refresh_button);
        refreshButton.setOnClickListener(this);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if ( mAdapter == null ) {
            mAdapter = new TableAdapter(getActivity(), app, this, mListView);
        }

        mListView.setAdapter(mAdapter);
        // On tablets the list stays visibly selected so the chosen row matches the detail pane;
        // the first row starts selected.
        if ( UIUtils.isTablet(app) ) {
            mListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
            mAdapter.setSelected(0);
        }
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                mAdapter.setSelected(position - mListView.getHeaderViewsCount());
                Cursor cursor = mAdapter.getItem(position - mListView.getHeaderViewsCount());
                if ( cursor == null ) {
                    return;
                }
                if ( cursor.getColumnIndex("avatarURL") >= 0 ) {
                    Group group = Group.fromCursor(cursor);
                    loadChatForTag(group.getConvoId(), group.getType(), group.getMemberCount(),
                            group.getPendingCount());
                } else {
                    String threadId = cursor.getString(cursor.getColumnIndex("_id"));
                    loadThread(threadId);
                }
            }
        });

        // The SMS list opens when SMS integration is on and either it was the last tab kept in
        // onStop or the user is logged out; in every other case the textPlus list opens.
        if ( app.getUserPrefs().getIntegrateSms() && (app.getUserPrefs().getConvoTab() == SMS_LOADER || !app.getUserPrefs().isLoggedIn()) ) {
            loadThreads(SMS_LOADER, null);
        } else {
            loadThreads(TEXTPLUS_LOADER, null);
        }

        // The rate dialog is shown at most once; the flag is stored as soon as it is shown,
        // whatever the user picks.
        if ( !app.getUserPrefs().hasShownRateDialog() ) {
            boolean isReadyRate = app.getTextPlusAPI().isReadyToRate();
            if ( isReadyRate ) {
                showDialog(RATE_DIALOG);
                app.getUserPrefs().edit().setShownRateDialog(true).commit();
            }
        }
    }

    /**
     * Falls back to the textPlus list only when SMS integration has been turned off; the view
     * argument is not used.
     */
    private void checkIntegration(View view) {
        if ( !app.getUserPrefs().getIntegrateSms() ) {
            loadThreads(TEXTPLUS_LOADER, null);
        }
    }

    /**
     * initLoader reuses an existing loader with the same id and ignores args in that case;
     * currentLoader must be set first so onLoadFinished accepts the result.
     */
    public void loadThreads(int index, Bundle args) {
        currentLoader = index;
        getLoaderManager().initLoader(currentLoader, args, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cl;
        switch ( id ) {
            case ALL_LOADER:
                // Set whether device has SMS Columns.
                if (!app.getUserPrefs().getCheckedSortIndex()) {
                    Cursor conversation = getActivity().getContentResolver().query(Telephony.Threads.CONTENT_URI.buildUpon().appendQueryParameter("simple", "true").build(), null, null, null, null);

                    if (conversation != null && conversation.moveToFirst()) {
                        try {
                            int sortIndex = conversation.getColumnIndex("sort_index");

                            // Remember whether the threads table has a sort_index column.
                            if (sortIndex < 0) {
                                app.getUserPrefs().edit().setCheckedSortIndex(true).setHasSortIndex(false).commit();
                            } else {
                                app.getUserPrefs().edit().setCheckedSortIndex(true).setHasSortIndex(true).commit();
                            }
                        } finally {
                            conversation.close();
                        }
                    }
                }

                cl = new CursorLoader(getActivity(), ChatLog.Groups.CONTENT_COMBINED_URI, null, null, null, null);
                break;
            case SMS_LOADER:

                // Set whether device has SMS Columns.
                if (!app.getUserPrefs().getCheckedSortIndex()) {
                    Cursor conversation = getActivity().getContentResolver().query(Telephony.Threads.CONTENT_URI.buildUpon().appendQueryParameter("simple", "true").build(), null, null, null, null);

                    if (conversation != null && conversation.moveToFirst()) {
                        try {
                            int sortIndex = conversation.getColumnIndex("sort_index");

                            // Remember whether the threads table has a sort_index column.
                            if (sortIndex < 0) {
                                app.getUserPrefs().edit().setCheckedSortIndex(true).setHasSortIndex(false).commit();
                            } else {
                                app.getUserPrefs().edit().setCheckedSortIndex(true).setHasSortIndex(true).commit();
                            }
                        } finally {
                            conversation.close();
                        }
                    }
                }

                // Threads with a sort index are ordered by it first, then by newest date; without
                // that column only the date is used.
                if (app.getUserPrefs().hasSortIndex()){
                    cl = new CursorLoader(getActivity(), Telephony.Threads.CONTENT_URI.buildUpon().appendQueryParameter("simple","true").build(), null, null, null, "sort_index DESC, date DESC");
                } else {
                    cl = new CursorLoader(getActivity(), Telephony.Threads.CONTENT_URI.buildUpon().appendQueryParameter("simple","true").build(), null, null, null, "date DESC");
                }
                break;
            // Any unknown id falls through to the textPlus conversation list, ordered by type and
            // then newest date.
            case TEXTPLUS_LOADER:
            default:
                cl = new CursorLoader(getActivity(), ChatLog.Groups.buildConvoUri(ChatLog.ConvoType.CONVO), null, null, null, "type desc, date desc");
                break;
        }
        return cl;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Only the loader currently selected may replace the adapter's cursor; a late result from
        // a loader that was switched away from is ignored here, though badges and notifications
        // below still update for every finished load.
        if ( currentLoader == loader.getId() ) {
            mAdapter.swapCursor(cursor);
            if ( currentLoader == SMS_LOADER ) {
                // A cursor keeps one notification URI; the SMS and the MMS provider both announce
                // their changes on the combined one.
                cursor.setNotificationUri(getActivity().getContentResolver(), android.provider.Telephony.MmsSms.CONTENT_URI);
            }

            if ( getActivity() instanceof BaseHomeActivity ) {
                ((BaseHomeActivity) getActivity()).onListLoaded(this);
            }

            if ( emptyView != null ) {
                // The blank slate shows only for an empty textPlus list after the first load is
                // over; SMS or combined lists that are empty, or a null cursor, keep it hidden.
                if ( cursor != null && cursor.getCount() == 0 && loader.getId() == TEXTPLUS_LOADER && !isInitialLoad ) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }
            }
        }
        if ( getActivity() instanceof BaseHomeTabActivity ) {
            setBadges();
        }

        //Remove Notifications
        notificationManager.cancel(1);
        Notifier.numMessages = 0;

        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference to the cursor the loader is about to close.
        mAdapter.swapCursor(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshManager.start();

        // Keep array up to date with settings - If changed while paused
        checkIntegration(getView());
    }

    @Override
    public void onPause() {
        super.onPause();
        refreshManager.stop();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Keeps the active list so the same tab opens next time; this value is read back in
        // onActivityCreated.
        app.getUserPrefs().edit().setConvoTab(currentLoader).commit();
    }

    @Override
    public void refresh() {
        // The manual refresh button is hidden while a fetch runs; getConvoList shows it again only
        // if the fetch fails.
        refreshButton.setVisibility(View.GONE);
        getConvoList();
    }

    private void leaveConversation(final String convoId, boolean isDelete) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(R.string.detail_delete_title);
        alert.setMessage(R.string.detail_delete_text);
        alert.setNegativeButton(android.R.string.cancel, null);
        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                leaveConfirmed(convoId);
            }
        });
        alert.show();
    }

    private void leaveConfirmed(String convoId) {
        app.getTextPlusAPI().hideChat(convoId, new TextPlusAPI.SimpleCallback() {
            @Override
            public void callback(Boolean success) {
                // A null result counts as failure; on failure the list is fetched again so the
                // hidden row returns.
                if ( success == null || !success ) {
                    showNetworkErrorAlert();
                    refresh();
                }
            }
        });
    }

    private void declineInvitation(final String convoId, final int position) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(R.string.invite_posts_decline_title);
        alert.setMessage(R.string.invite_posts_decline_text);
        alert.setNegativeButton(android.R.string.cancel, null);
        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                declineInvitationConfirmed(convoId, position);
            }
        });
        alert.show();
    }

    private void declineInvitationConfirmed(String groupId, final int position) {
        app.getTextPlusAPI().declineInvitation(groupId, new TextPlusAPI.SimpleCallback() {
            @Override
            public void callback(Boolean success) {
                // After a successful decline the list is fetched again so the invitation row goes
                // away; on failure the list is left as it is.
                if ( success == null || !success ) {
                    showNetworkErrorAlert();
                } else {
                    refresh();
                }
            }
        });
    }

    private void getConvoList() {
        showRefresh = true;
        if ( getActivity() != null && ((BaseActivity) getActivity()).getActivityHelper() != null ) {
            ((BaseActivity) getActivity()).getActivityHelper().showRefreshProgress(showRefresh);
        }

        app.getTextPlusAPI().getConversations(new TextPlusAPI.SimpleCallback() {

            @Override
            public void callback(Boolean success) {
                // The callback is expected to pass a non-null Boolean here; a null would throw on
                // unboxing, unlike the other callbacks, which check for null.
                if (!success) {
                    // On failure the spinner stays for one more second before the manual refresh
                    // button appears, so a quick failure does not flicker.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showRefresh = false;
                            if ( getActivity() != null && ((BaseActivity) getActivity()).getActivityHelper() != null ) {
                                ((BaseActivity) getActivity()).getActivityHelper().showRefreshProgress(showRefresh);
                            }
                            refreshButton.setVisibility(View.VISIBLE);
                        }
                    }, 1000L);
                } else {
                    showRefresh = false;
                    if ( getActivity() != null && ((BaseActivity) getActivity()).getActivityHelper() != null ) {
                        ((BaseActivity) getActivity()).getActivityHelper().showRefreshProgress(showRefresh);
                    }
                    // The blank slate is forced visible only once, after the first successful
                    // textPlus fetch, and the stored flag is cleared so it is not forced again.
                    if ( isInitialLoad ) {
                        isInitialLoad = false;
                        if ( app.getUserPrefs().isInitialLoadConvos() && emptyView != null && currentLoader == TEXTPLUS_LOADER ) {
                            app.getUserPrefs().edit().setInitialLoadConvos(false).commit();
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });
    }

    /* ConvoList Callbacks */

    public void loadFirstChat() {
        // Posting defers the lookup until after pending UI work, so the adapter may already hold
        // the loaded cursor.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if ( currentLoader == TEXTPLUS_LOADER ) {
                    if ( mAdapter != null ) {
                        Cursor cursor = mAdapter.getItem(0);
                        // A cursor still before the first row means there is no item to open.
                        if ( cursor == null || cursor.isBeforeFirst() ) {
                            return;
                        }
                        Group group = Group.fromCursor(cursor);
                        loadChatForTag(group.getConvoId(), group.getType(), group.getMemberCount(),
                                group.getPendingCount());
                    }
                } else {
                    loadFirstThread();
                }
            }
        });
    }

    public void loadNextChat(long timestamp) {
        if ( currentLoader == TEXTPLUS_LOADER ) {
            // Asks for the convo that follows the given timestamp; a null result means there is
            // none, and nothing opens.
            app.getTextPlusAPI().getNextGroup(ChatLog.ConvoType.CONVO, timestamp, new TextPlusAPI.DataCallback<Group>() {
                @Override
                public void callback(Group data) {
                    if ( data != null ) {
                        loadChatForTag(data.getConvoId(), data.getType(), data.getMemberCount(),
                                data.getPendingCount());
                    }
                }
            });
        } else {
            loadNextThread(timestamp);
        }
    }

    private void loadChatForTag(final String convoId, final String convoType, final int memberCount,
                                final int pendingCount) {
        // Invitations open their own screen and need the network; offline, an alert is shown in
        // its place.
        if ( "n".equals(convoType) ) {
            if ( !app.isNetworkConnected() ) {
                showAlert(0, R.string.offline_view_invite);
            } else {
                pushActivity(BaseConvoInviteFragment.getIntent(getActivity(), convoId));
            }
        } else {
            Intent i;
            // The last flag marks group chats: more than two members or any pending member.
            if ( memberCount <= 2 && pendingCount == 0 ) {
                i = BaseConvoPostsFragment.getIntent(getActivity(), convoId, 0, false);
            } else {
                i = BaseConvoPostsFragment.getIntent(getActivity(), convoId, 0, true);
            }
            pushActivity(i);
        }
    }

    /* SMS */

    private void tryDeleteMessage(final String threadId) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(R.string.detail_delete_title);
        alert.setMessage(R.string.detail_delete_text);
        alert.setNegativeButton(android.R.string.cancel, null);
        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                deleteMessage(threadId);
            }
        });
        alert.show();
    }

    private void deleteMessage(final String threadId) {
        msgUtil.deleteMessageGroup(threadId);
    }

    public void loadFirstThread() {
        if ( mAdapter != null ) {
            Cursor cursor = mAdapter.getItem(0);
            if ( cursor == null || cursor.isBeforeFirst() ) {
                return;
            }

            String threadId = cursor.getString(cursor.getColumnIndex("_id"));

            loadThread(threadId);
        }
    }

    public void loadNextThread(long timestamp) {
        // Thread ids come back as Long and are turned into strings to match the ids read from
        // cursor rows.
        app.getTextPlusAPI().getNextSmsThread(timestamp, new TextPlusAPI.DataCallback<Long>() {
            @Override
            public void callback(Long data) {
                if ( data != null ) {
                    loadThread(String.valueOf(data));
                }
            }
        });
    }

    private void loadThread(String threadId) {
        Intent intent = BaseSMSPostsFragment.getIntentByThreadId(getActivity(), threadId, false);
        pushActivity(intent);
    }

    /* Badges */

    private void setBadges() {
        app.getTextPlusAPI().getCachedConversations(new TextPlusAPI.CollectionCallback<Group>() {
            @Override
            public void callback(Collection<Group> data) {
                long totalNewMsg = 0;
                for ( Group convo : data ) {
                    // Each pending invitation adds exactly one to the badge, whatever its post
                    // count; other convos add their post count. For example, one invite and convos
                    // with 3 and 2 posts give 6.
                    totalNewMsg = totalNewMsg + ("n".equals(convo.getType()) ? 1 : convo.getPostCount());
                }

                if (app.getUserPrefs().getIntegrateSms() ) {

                    final long totalNewConvoMsg = totalNewMsg;

                    app.getTextPlusAPI().getSmsTotalUnreadCount(new TextPlusAPI.DataCallback<Long>() {
                        @Override
                        public void callback(Long data) {
                            // SMS unread messages are added to the convo total, so both badges
                            // show the combined count.
                            long totalNewMsg = totalNewConvoMsg + data;

                            setApplicationIconBadgeNumber(totalNewMsg);
                            setConvoBadgeNumber(totalNewMsg);
                        }
                    });
                } else {
                    setApplicationIconBadgeNumber(totalNewMsg);
                    setConvoBadgeNumber(totalNewMsg);
                }
            }
        });
    }

    /**
     * Does nothing as written; badge updates reach only the application icon.
     */
    private void setConvoBadgeNumber(long i) {
    }

    public static Intent getIntent(Context context, boolean fromPush) {
        return ActivityHelper.getHomeIntent(context, ActivityHelper.HomeTabTag.CONVO_TAB, fromPush);
    }

}
