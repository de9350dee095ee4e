/*
 * Shows a searchable contact list in a sticky-header list, filled by CursorLoaders whose ids
 * choose between all friends, phone contacts and filtered versions of each. Setup runs in a fixed
 * order: onCreate reads the phonesOnly and dialerTab arguments, onCreateView builds the list with
 * a search header and a no-contacts footer, and onActivityCreated attaches the adapter and starts
 * the first loader. Typing in the search box restarts the loader with a "constraint" bundle.
 * onLoadFinished swaps the cursor into the adapter and clears the refresh indicator, and for the
 * unfiltered friends load it also updates the tab badge and the empty state. A row tap either
 * opens the contact in the home activity's dialer or pushes a user details screen, and a first-run
 * dialog writes notification and sync preferences.
 */
package com.lorlavel.tplib.view.people;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import com.lorlavel.tplib.R;
import com.lorlavel.tplib.analytics.Analytics;
import com.lorlavel.tplib.model.LorlavelMember;
import com.lorlavel.tplib.model.TextPlusAPI;
import com.lorlavel.tplib.provider.TextPlusContacts;
import com.lorlavel.tplib.util.ActivityHelper;
import com.lorlavel.tplib.util.UIUtils;
import com.lorlavel.tplib.view.BaseActivity;
import com.lorlavel.tplib.view.BaseFragment;
import com.lorlavel.tplib.view.compose.BaseComposeFragment;
import com.lorlavel.tplib.view.home.BaseHomeActivity;
import com.lorlavel.tplib.view.user.BaseUserDetailsFragment;
import com.lorlavel.tplib.widget.TextNetworkDialogFragment;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.HashMap;
import java.util.Map;

public abstract class BasePeopleFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, BaseActivity.TabChangeListener {

	/**
	 * Loader ids: the search watcher picks a FILTER_ id when text is present, and onLoadFinished
	 * runs badge and empty-state logic only for ALL_FRIENDS, through its default branch.
	 */
	private static final int ALL_FRIENDS = 0;
	private static final int FILTER_FRIENDS = 1;
	private static final int PHONE_FRIENDS = 2;
	private static final int FILTER_PHONES = 3;

	private static final String TEXT_NETWORK_DIALOG = "textNetworkDialog";

	/**
	 * Created only when null in onActivityCreated, so the same adapter is reused if the view is
	 * rebuilt while the fragment lives.
	 */
	private FriendCursorAdapter friendCursorAdapter;
	private StickyListHeadersListView mListView;
	private View noContactLayout;

	/**
	 * Set from the arguments; when true, every loader choice uses the PHONE_/FILTER_PHONES ids
	 * instead of the friend ids.
	 */
	private boolean phonesOnly;
	/**
	 * True from the start of an unfiltered load until onLoadFinished; onCreateOptionsMenu reads it
	 * to show the refresh item.
	 */
	private boolean showRefresh;
	private EditText searchBox;
	/**
	 * Both intents are handed to TextNetworkDialogFragment when the dialog with the
	 * TEXT_NETWORK_DIALOG tag is created.
	 */
	private Intent smsIntent;
	private Intent textPlusIntent;

	private static final int DIALOG_FIRST_TIME_DIALOG = 1902;

    private static final String PHONES_ONLY_EXTRA = "phonesOnly";

    private static final String DIALER_TAB_EXTRA = "dialerTab";

	/**
	 * When true and the host home activity is on its dialer tab, row taps load the contact into
	 * the dialer instead of opening a profile.
	 */
	private boolean dialerTab;
	private static final int NO_PHONE_DIALOG = 1903;

	@Override
	public void onClick(View v) {
		// Both the search box and the empty-list button route here: the search box only records
		// analytics, and the button also opens the compose screen.
		int id = v.getId();
		if (id == R.id.friend_search_box) {
			app.logEvent("People/ComposeSearch");
			app.getAnalytics().record(Analytics.AnalyticsEvent.PEOPLE_INSTANT_SEARCH, null);
		} else if (id == R.id.empty_contact_list_button) {
			app.getAnalytics().record(Analytics.AnalyticsEvent.PEOPLE_NO_CONTACTS_FOUND_MESSAGE_ANY_MOBILE, null);
			app.logEvent("People/MessageAnyMobileTapped");
			pushActivity(BaseComposeFragment.getIntent(getActivity()));
		}
	}

    @Override
    protected DialogFragment onCreateDialog(String tag) {
        // Dialogs created by tag; any tag other than TEXT_NETWORK_DIALOG goes to the superclass.
        if(TEXT_NETWORK_DIALOG.equals(tag)) {
            return TextNetworkDialogFragment.newInstance(textPlusIntent, smsIntent);
        } else {
            return super.onCreateDialog(tag);
        }
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			phonesOnly = args.getBoolean(PHONES_ONLY_EXTRA, false);
            dialerTab = args.getBoolean(DIALER_TAB_EXTRA, false);
		}
		// Orientation at creation time is sent as an event property, "portrait" or otherwise
		// "landscape".
		Map<String, String> super_properties = new HashMap<String, String>();
		super_properties.put("orientation", (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) ? "portrait" : "landscape");
		app.logEvent("PeopleTab", super_properties);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.people, container,
				false);
		configureUI(root, inflater);
		return root;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.refresh_menu_items, menu);
		// The refresh item is never enabled here; it is only shown while showRefresh is true.
		menu.findItem(R.id.menu_refresh).setEnabled(false);
		menu.findItem(R.id.menu_refresh).setVisible(showRefresh);
		if (getActivity() != null && (((BaseActivity) getActivity()).getActivityHelper()) != null) {
			((BaseActivity) getActivity()).getActivityHelper().setRefreshActionButtonCompatState(showRefresh);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
		if (item.getItemId() == R.id.menu_get_credits) {
			app.logEvent("MenuOption/MinutesStoreTapped");
			app.getAnalytics().record(Analytics.AnalyticsEvent.PHONE_KEYPAD_VIEW_KEYPAD_MINUTES_REMAININGX, null);
			pushActivity(app.getPurchaseActivityClass());
			ret = true;

		}
        else if (item.getItemId() == R.id.subscribe) {
            pushActivity(app.getSubscriptionActivity());
        }
		// Only the credits item marks the event handled here; every other item, subscribe
		// included, is passed on to the superclass.
		return ret ? ret : super.onOptionsItemSelected(item);
	}

	private void configureUI(View view, LayoutInflater inflater) {
		mListView = (StickyListHeadersListView) view.findViewById(R.id.friend_list);
		// Inflated against the wrapped list so it gets list layout params, then kept hidden until
		// an unfiltered load returns no rows.
		noContactLayout = inflater.inflate(R.layout.no_contact_info_layout, mListView.getWrappedList(), false);
		noContactLayout.setVisibility(View.GONE);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(@SuppressWarnings("rawtypes") AdapterView parent, View view, int position, long id) {
				//all adapter view base position should be subtracted by # of header views in the list
				friendCursorAdapter.setSelected(position - mListView.getHeaderViewsCount());
				// With the one search header added below, a tap at list position 1 maps to adapter
				// row 0.
				Cursor userData = (Cursor) friendCursorAdapter.getItem(position - mListView.getHeaderViewsCount());
				// Header or footer taps give no usable row, so nothing happens for a null or
				// out-of-range cursor.
				if (userData == null || userData.isBeforeFirst() || userData.isAfterLast()) {
					return;
				}
                // All three checks must hold; in any other tab or host the tap opens the profile
                // instead.
                if (BasePeopleFragment.this.dialerTab && getActivity() instanceof BaseHomeActivity && ActivityHelper.HomeTabTag.DIALER_TAB.getTag().equals(((BaseHomeActivity)getActivity()).getCurrentTab())) {
                    // The cursor must have a "lookup" column; its value is handed to the home
                    // activity to load that contact.
                    String lookup = userData.getString(userData.getColumnIndex("lookup"));
                    ((BaseHomeActivity) getActivity()).loadContact(lookup);
                } else {
                    if (searchBox.getText().toString().length() > 0) {
                        app.getAnalytics().record(Analytics.AnalyticsEvent.PEOPLE_INSTANT_SEARCH_PERFORMED_RESULTTAPPED, null);
                    }
                    app.getAnalytics().record(Analytics.AnalyticsEvent.PEOPLE_CONTACT_TAPPED, null);
                    app.logEvent("ContactView");
                    // A tap whose list position is below the adapter's new-friend count is also
                    // logged as a new-friend tap.
                    if(position < friendCursorAdapter.getNewFriendCount()) {
                        app.getAnalytics().record(Analytics.AnalyticsEvent.PEOPLE_NEW_FRIEND_ON_TP, null);
                        app.logEvent("FindFriends/NewFriends");
                    }
                    loadProfile(userData);
                }

            }
		});

		// The header holding the search box is added before onActivityCreated sets the adapter.
		ViewGroup header = (ViewGroup) inflater.inflate(R.layout.people_header, mListView.getWrappedList(), false);
		mListView.addHeaderView(header);
		View searchLayout = header.findViewById(R.id.people_search_layout);
		final View icon = searchLayout.findViewById(R.id.search_icon);
		searchBox = (EditText) searchLayout.findViewById(R.id.friend_search_box);
		searchBox.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Mirrors focus onto the search icon's selected state.
				icon.setSelected(hasFocus);
			}
		});
		searchBox.setOnClickListener(this);
		searchBox.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				app.logEvent("People/SearchPerformed");
				app.getAnalytics().record(Analytics.AnalyticsEvent.PEOPLE_INSTANT_SEARCH_PERFORMED, null);
				// Runs after every edit: clearing the text restarts the unfiltered loader, while
				// text such as "an" restarts FILTER_FRIENDS (or FILTER_PHONES) with constraint
				// "an". restartLoader discards the previous load for that id.
				if (TextUtils.isEmpty(s)) {
					getLoaderManager().restartLoader(phonesOnly ? PHONE_FRIENDS : ALL_FRIENDS, null, BasePeopleFragment.this);
				} else {
					Bundle args = new Bundle();
					args.putString("constraint", s.toString());
					getLoaderManager().restartLoader(phonesOnly ? FILTER_PHONES : FILTER_FRIENDS, args, BasePeopleFragment.this);
				}
			}

		});

		// The footer stays attached, with its visibility toggled, until a non-empty unfiltered
		// load removes it from the list.
		mListView.addFooterView(noContactLayout);
		Button button = (Button) noContactLayout.findViewById(R.id.empty_contact_list_button);
		button.setOnClickListener(this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (friendCursorAdapter == null)
			friendCursorAdapter = new FriendCursorAdapter(getActivity(), app, mListView, this);
		mListView.setAdapter(friendCursorAdapter);

		// On tablets single-choice mode keeps the tapped row highlighted, and the first row starts
		// selected.
		if (UIUtils.isTablet(app)) {
			mListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
			friendCursorAdapter.setSelected(0);
		}
		// initLoader reuses an existing loader with this id, so a recreated view gets the last
		// cursor without a new query.
		getLoaderManager().initLoader(phonesOnly ? PHONE_FRIENDS : ALL_FRIENDS, null, this);
	}

	public void displayFirstTimeDialog() {
		showDialog(DIALOG_FIRST_TIME_DIALOG);
	}

	@SuppressWarnings("deprecation")
	@Override
	public Dialog onCreateDialog(int id) {

		// Any id not handled below returns null.
		AlertDialog d = null;
		switch (id) {
			case DIALOG_FIRST_TIME_DIALOG:
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				// Cancelling and the negative button do the same thing: both switches go off and
				// the first-time flag is cleared so the dialog is not shown again.
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						app.getAnalytics().record(Analytics.AnalyticsEvent.PEOPLE_POP_UP_NOTIFY_ME_WHEN_FRDS_JOIN_2, null);
						app.getUserPrefs().edit().setNewFacebookFriendNotificationSwitch(false).setAutoNativeSync(false).
								setNeedToShowDialogOnPeopleTabFirstTime(false).commit();
					}
				});
				builder.setNegativeButton(getActivity().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						app.getAnalytics().record(Analytics.AnalyticsEvent.PEOPLE_POP_UP_NOTIFY_ME_WHEN_FRDS_JOIN_2, null);
						app.getUserPrefs().edit().setNewFacebookFriendNotificationSwitch(false).setAutoNativeSync(false).
								setNeedToShowDialogOnPeopleTabFirstTime(false).commit();
					}
				});
				builder.setPositiveButton(getActivity().getString(android.R.string.ok), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						app.getAnalytics().record(Analytics.AnalyticsEvent.PEOPLE_POP_UP_NOTIFY_ME_WHEN_FRDS_JOIN_1, null);
						// Preferences are turned on before the server call returns; the callback
						// reverts them if the server reports failure.
						app.getUserPrefs().edit().setNewFacebookFriendNotificationSwitch(true).setAutoNativeSync(true).commit();
						app.getTextPlusAPI().updateAutoSyncAndFacebookNotification(true, true, new TextPlusAPI.SimpleCallback() {
							@Override
							public void callback(Boolean obj) {
								if (!obj) {
									app.getUserPrefs().edit().setNewFacebookFriendNotificationSwitch(false).setAutoNativeSync(false).commit();
									return;
								}
							}
						});
						// The first-time flag is cleared right away, whatever the server call
						// later reports.
						app.getUserPrefs().edit().setNeedToShowDialogOnPeopleTabFirstTime(false).commit();
					}
				});
				builder.setMessage(getActivity().getString(R.string.first_time_on_people_tab_message));
				d = builder.create();
				break;
			// Plain notice with only an OK button and no action.
			case NO_PHONE_DIALOG:
				d = new AlertDialog.Builder(getActivity())
						.setMessage(R.string.dialer_no_tptn)
						.setPositiveButton(android.R.string.ok, null)
						.create();
				break;
		}
		return d;
	}

	private void loadProfile(Cursor userData) {

		// The cursor must already sit on the tapped row, as the adapter's getItem leaves it, since
		// the member is built from its current position.
		LorlavelMember member = LorlavelMember.fromCursor(app, PhoneNumberUtil.getInstance(), userData);
		pushActivity(BaseUserDetailsFragment.getIntent(getActivity(), member));
	}

	private void updateBadge(int unread) {
		Activity fragActivity = getActivity();
		// The badge is set only when the host implements HomeClass; a detached fragment has no
		// activity and is skipped.
		if (fragActivity != null && fragActivity instanceof ActivityHelper.HomeClass) {
			((ActivityHelper.HomeClass) fragActivity).setTabBadge(ActivityHelper.HomeTabTag.PEOPLE_TAB, unread);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader loader = null;

		// handle filter
		switch (id) {
			case FILTER_FRIENDS:
				if (args != null) {
					String constraint = args.getString("constraint");
					loader = new CursorLoader(getActivity(), TextPlusContacts.Contacts.buildFriendsFilterUri(constraint), null, null, null, null);
					break;
				}
				// else fallthrough
			case ALL_FRIENDS:
			default:
				// Only unfiltered loads turn on the refresh indicator; filtered loads do not.
				showRefresh = true;
				if (getActivity() != null && (((BaseActivity) getActivity()).getActivityHelper()) != null) {
					((BaseActivity) getActivity()).getActivityHelper().showRefreshProgress(showRefresh);
				}
				loader = new CursorLoader(getActivity(), TextPlusContacts.Contacts.FRIENDS_URI, null, null, null, null);
				break;

			case FILTER_PHONES:
				if (args != null) {
					String constraint = args.getString("constraint");
					loader = new CursorLoader(getActivity(), TextPlusContacts.Contacts.buildPhonesFilterUri(constraint), null, null, null, null);
					break;
				}
				// else fallthrough
			case PHONE_FRIENDS:
				showRefresh = true;
				if (getActivity() != null && (((BaseActivity) getActivity()).getActivityHelper()) != null) {
					((BaseActivity) getActivity()).getActivityHelper().showRefreshProgress(showRefresh);
				}
				loader = new CursorLoader(getActivity(), TextPlusContacts.Contacts.PHONES_URI, null, null, null, null);
				break;

		}

		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		friendCursorAdapter.swapCursor(data);

		showRefresh = false;
		if (getActivity() != null && (((BaseActivity) getActivity()).getActivityHelper()) != null) {
			((BaseActivity) getActivity()).getActivityHelper().showRefreshProgress(showRefresh);
		}
		// Filtered and phone loads stop here, so search results never change the badge, the search
		// box state or the footer.
		switch (loader.getId()) {
			case FILTER_FRIENDS:
			case FILTER_PHONES:
			case PHONE_FRIENDS:
				break;
			default:
				int unread = friendCursorAdapter.getNewFriendCount();
				updateBadge(unread);
				// With zero friends the search box is disabled and the footer shown; otherwise the
				// footer is removed if it is still attached.
				if (data.getCount() == 0) {
					searchBox.setEnabled(false);
					noContactLayout.setVisibility(View.VISIBLE);
				} else {
					searchBox.setEnabled(true);
					if (mListView.getFooterViewsCount() > 0) {
						mListView.removeFooterView(noContactLayout);
					}
				}
		}

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's cursor so the loader can close it.
		friendCursorAdapter.swapCursor(null);
	}

	/**
	 * Builds the bundle that onCreate reads; both flags are always written.
	 */
	public static final Bundle getArguments(boolean phonesOnly, boolean dialerTab) {
		final Bundle args = new Bundle();
		args.putBoolean(PHONES_ONLY_EXTRA, phonesOnly);
        args.putBoolean(DIALER_TAB_EXTRA, dialerTab);
		return args;
	}

	@Override
	public void tabSelected(String tabTag) {

	}

	@Override
	public void tabUnselected(String tabTag) {
		// Leaving the People tab marks the current friends as no longer new through the API.
		if (ActivityHelper.HomeTabTag.PEOPLE_TAB.getTag().equals(tabTag)) {
			app.getTextPlusAPI().setFriendsOld();
		}
	}
}
