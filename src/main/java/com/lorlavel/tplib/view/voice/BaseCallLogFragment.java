/*
 * Shows the call history in a list fed by a CursorLoader over the call log provider, and
 * nextLoader picks which call type the query asks for. A tap on a row opens its details screen. A
 * tap on the right-hand frame places a call through the bound voice service, and a long press asks
 * the server to delete the entry. refresh() pulls call records from the server, and a
 * RefreshManager started in onResume and stopped in onPause calls it. Voicemail playback is
 * reported back through the AudioPlayer callbacks. While a voicemail plays, the other players are
 * stopped, the screen orientation is locked and a wake lock is held, and the pause, stop, complete
 * and error callbacks undo this. The selected filter and any voicemail that is playing are saved
 * across recreation and handed back to the adapter.
 */
package com.lorlavel.tplib.view.voice;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.R;
import com.lorlavel.tplib.analytics.Analytics;
import com.lorlavel.tplib.data.Username;
import com.lorlavel.tplib.model.LorlavelMember;
import com.lorlavel.tplib.model.TextPlusAPI;
import com.lorlavel.tplib.model.sms.SMSContacts;
import com.lorlavel.tplib.provider.CallLog;
import com.lorlavel.tplib.service.BaseVoiceService;
import com.lorlavel.tplib.util.ActivityHelper;
import com.lorlavel.tplib.util.Objects;
import com.lorlavel.tplib.util.PhoneUtils;
import com.lorlavel.tplib.util.RefreshManager;
import com.lorlavel.tplib.util.UIUtils;
import com.lorlavel.tplib.util.voice.VoiceUtils;
import com.lorlavel.tplib.view.BaseActivity;
import com.lorlavel.tplib.view.BaseFragment;
import com.lorlavel.tplib.view.home.BaseHomeActivity;
import com.lorlavel.tplib.view.user.BaseUserDetailsFragment;
import com.lorlavel.tplib.widget.AudioPlayer;
import com.lorlavel.tplib.widget.TableAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Acts as its own loader, refresh, click and audio-player listener, so all of these events meet in
 * the shared fields below.
 */
public abstract class BaseCallLogFragment extends BaseFragment implements
		LoaderManager.LoaderCallbacks<Cursor>, RefreshManager.RefreshListener, View.OnClickListener, AudioPlayer.AudioPlayerListener {

	/**
	 * Argument key read in onCreate to choose the first filter; the static getArguments(int)
	 * writes it.
	 */
	public static final String LOADER_EXTRA = "loader";
	
	/**
	 * These filter ids also serve as loader ids: showCallLog passes them to initLoader and
	 * onCreateLoader maps them back to a query, and any id not listed falls to the unfiltered
	 * query.
	 */
	public static final int CALL_LOG_ALL = 0;
	public static final int CALL_LOG_INCOMING = 1;
	public static final int CALL_LOG_OUTGOING = 2;
	public static final int CALL_LOG_MISSED = 3;
	public static final int CALL_LOG_VOICEMAIL = 4;

	/**
	 * Id matched in onCreateDialog and shown from onAudioError.
	 */
	private static final int VOICEMAIL_ERROR_DIALOG = 123;

	private TableAdapter mAdapter;
	private ListView mListView;
	/**
	 * Full wake lock created in onCreate, acquired only in onAudioStart, and released on pause,
	 * stop, complete, error or onStop.
	 */
	private PowerManager.WakeLock mWakeLock;

	private View emptyView;
	private View emptyButton;
	private Button refreshButton;
	/**
	 * True while a server sync is running; it drives the refresh menu item's visibility and the
	 * action-bar progress state.
	 */
	private boolean showRefresh;

	/**
	 * Id of the loader whose cursor the adapter should show; onLoadFinished drops cursors from any
	 * other id, and the value is saved in onSaveInstanceState.
	 */
	private int nextLoader;
	
	/**
	 * Orientation the activity requested before playback locked it, restored whenever playback
	 * ends.
	 */
	private int requestedOrientation;
	private RefreshManager refreshManager;

	/**
	 * Mirrors the stored first-load flag; while it is true, onLoadFinished keeps the blank slate
	 * hidden even for an empty list.
	 */
	private boolean isInitialLoad;
	
	/**
	 * The same list object is passed to TableAdapter; this class only walks it to stop players and
	 * to save the one that is playing.
	 */
	private ArrayList<AudioPlayer> voicemails;
	/**
	 * Restored voicemail, with its position and speaker flag, given to the adapter when it is
	 * built; cleared once that uri pauses or completes.
	 */
	private Uri voicemailToPlay;
	private int voicemailPosition;
	private boolean speakerOn;
	
	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId == R.id.avatar) {
			// The avatar tag holds either a member, opened directly, or an SMS contact, which is
			// turned into a member with its phone number parsed using the server address-book
			// country code.
			Object object = v.getTag();
			if (object instanceof LorlavelMember) {
				pushActivity(BaseUserDetailsFragment.getIntent(
						getActivity(), (LorlavelMember) object, true));
			} else if (object instanceof SMSContacts.SMSContact) {
				SMSContacts.SMSContact sender = (SMSContacts.SMSContact) object;
				if (sender != null) {
					LorlavelMember senderUser = new LorlavelMember();
					senderUser.setPhone(PhoneUtils.parsePhoneNumber(
							sender.getAddress(), app.getUserPrefs()
									.getServerAddressBookCountryCode()));
					String senderNickname = sender
							.getName();

					senderUser.setNickname(senderNickname);
					pushActivity(BaseUserDetailsFragment
							.getIntent(getActivity(), senderUser,
									true));
				}
			}
		} else if (viewId == R.id.right_frame) {
			// The right frame's tag must be the Integer adapter position of its row.
			int position = (Integer) v.getTag();
			
			Cursor cursor = mAdapter.getItem(position);
			// The event is logged only when the button sits inside a voicemail cell; IsNew is "No"
			// only when isVmPlayed is 1.
			if (v.getParent() != null && ((View)v.getParent()).getId() == R.id.vm_table_cell) {
				
				Map<String, String> params = new HashMap<String, String>();
				params.put("FromWhere", nextLoader == CALL_LOG_VOICEMAIL 
						? "Voicemail" 
						: "Recents");
				params.put("IsNew", cursor.getInt(cursor.getColumnIndex("isVmPlayed")) == 1 
						? "No" 
						: "Yes");
				app.logEvent("VmCellCall", params);
			}
			String identifier = cursor.getString(cursor
					.getColumnIndex("number"));
			makeCall(identifier);
		} else if (viewId == R.id.slate_button) {
			pushActivity(ActivityHelper.getHomeIntent(getActivity(), ActivityHelper.HomeTabTag.DIALER_TAB));
		} else if (viewId == R.id.refresh_button) {
			refresh();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Item id 16 must match the case handled in onContextItemSelected.
		int menuItemIndex = 16;
		menu.add(0, menuItemIndex, 0, R.string.call_log_delete);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		// The menu position counts list header views, so they are subtracted: with one header,
		// list position 3 is adapter row 2.
		Cursor cursor = mAdapter.getItem(menuInfo.position - mListView.getHeaderViewsCount());
		// A missing row or a cursor past its end is passed to the superclass without deleting
		// anything.
		if (cursor == null || cursor.isAfterLast()) {
			return super.onContextItemSelected(item);
		}
		switch (item.getItemId()) {
		case 16: {
			// Rows without a servercallid column break out of the switch and are not deleted;
			// otherwise only a server delete is requested, and its result callback does nothing.
			int index = cursor.getColumnIndex("servercallid");
			if (index >= 0) {
				// type 7 marks a voicemail entry
				if (cursor.getInt(cursor.getColumnIndex("type")) == 7) {
					app.getTextPlusAPI().deleteVoicemail(cursor.getString(index),
							new TextPlusAPI.SimpleCallback() {
								@Override
								public void callback(Boolean success) {
								}
							});
				} else {
					app.getTextPlusAPI().deleteCallLog(cursor.getString(index),
							new TextPlusAPI.SimpleCallback() {
								@Override
								public void callback(Boolean success) {
								}
							});
				}
				return true;
			}
			break;
		}
		}
		
		return super.onContextItemSelected(item);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// The dialog cannot be cancelled, so it closes only through its OK button.
		if (id == VOICEMAIL_ERROR_DIALOG) {
			return new AlertDialog.Builder(getActivity())
			.setTitle(getResources().getString(R.string.loading_error))
			.setMessage(getResources().getString(R.string.loading_error_message))
			.setPositiveButton(getResources().getString(android.R.string.ok), null)
			.setCancelable(false).show();
		}
		
		return super.onCreateDialog(id);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.refresh_menu_items, menu);
		// The refresh item is disabled, so it only shows that a sync is running; the action-bar
		// helper gets the same state.
		menu.findItem(R.id.menu_refresh).setEnabled(false);
		menu.findItem(R.id.menu_refresh).setVisible(showRefresh);
		if (getActivity() != null && (((BaseActivity) getActivity()).getActivityHelper() != null)) {
			((BaseActivity)getActivity()).getActivityHelper().setRefreshActionButtonCompatState(showRefresh);
		}
		
		// The subscribe item stays visible only for the default market.
		if (app.getMarket() != BaseApp.AndroidMarket.DEFAULT) {
			menu.findItem(R.id.subscribe).setVisible(false);
		}
		
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Starts as true, so only items not matched here fall through to the superclass.
		boolean handled = true;

		if (item.getItemId() == R.id.menu_get_credits) {
			app.logEvent("MenuOption/MinutesStoreTapped");
			app.getAnalytics().record(Analytics.AnalyticsEvent.PHONE_KEYPAD_VIEW_KEYPAD_MINUTES_REMAININGX, null);
			
			pushActivity(app.getPurchaseActivityClass());
		} else if (item.getItemId() == R.id.subscribe) {
			pushActivity(app.getSubscriptionActivity());
		} else {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// If onCreate runs again on this instance, the earlier manager is stopped so that only one
		// keeps running.
		if (refreshManager != null) {
			refreshManager.stop();
		}
		refreshManager = new RefreshManager(app, this);
		
		// Saved state takes priority over the arguments, so the filter and the voicemail that was
		// playing survive recreation; with neither, the filter is CALL_LOG_ALL.
		if (savedInstanceState != null) {
			nextLoader = savedInstanceState.getInt("nextLoader");
			voicemailToPlay = savedInstanceState.getParcelable("voicemailToPlay");
			voicemailPosition = savedInstanceState.getInt("voicemailPosition");
			speakerOn = savedInstanceState.getBoolean("speakerOn");
		} else {
			Bundle bundle = getArguments();
			nextLoader = bundle != null ? bundle.getInt(LOADER_EXTRA, CALL_LOG_ALL) : CALL_LOG_ALL;
		}

		isInitialLoad = app.getUserPrefs().isInitialLoadCallLog();
		
		voicemails = new ArrayList<AudioPlayer>();

		// Created here but not acquired until a voicemail starts.
		mWakeLock = ((PowerManager)getActivity().getSystemService(Context.POWER_SERVICE))
				.newWakeLock(PowerManager.FULL_WAKE_LOCK, "AudioPlayerWakeLock");
		// Captured before any playback lock so the callbacks can restore it.
		requestedOrientation = getActivity().getRequestedOrientation();
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("orientation", getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT 
				? "portrait" 
				: "landscape");
		app.logEvent("HistoryTab", params);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.call_log,
				container, false);

		mListView = (ListView) root.findViewById(R.id.call_log);
		// The long-press menu on the list comes from onCreateContextMenu and
		// onContextItemSelected.
		registerForContextMenu(mListView);

		emptyView = root.findViewById(R.id.blank_slate);
		// The blank slate's button opens the home dialer tab and the refresh button retries a
		// sync, both through onClick.
		emptyButton = root.findViewById(R.id.slate_button);
		emptyButton.setOnClickListener(this);

		refreshButton = (Button) root.findViewById(R.id.refresh_button);
		refreshButton.setOnClickListener(this);
		
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The adapter is built once and reused if the view is recreated, receiving the shared
		// voicemail list and the restored playback state.
		if (mAdapter == null) {
			mAdapter = new TableAdapter(getActivity(), app, this, mListView, voicemails, voicemailToPlay, voicemailPosition, speakerOn, this);
		}

		mListView.setAdapter(mAdapter);
		// On tablets the list uses single choice and adapter row 0 starts out selected.
		if (UIUtils.isTablet(app)) {
			mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			mAdapter.setSelected(0);
		}
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if (view.getId() == R.id.vm_table_cell) {
					Map<String, String> params = new HashMap<String, String>();
					params.put("FromWhere", nextLoader == CALL_LOG_VOICEMAIL 
							? "Voicemail" 
							: "RecentsTab");
					app.logEvent("VmCellTapped", params);
				}
				
				// Click positions include header views, so they are subtracted before indexing the
				// adapter.
				mAdapter.setSelected(position - mListView.getHeaderViewsCount());
				loadCallLog(mAdapter.getItem(position - mListView.getHeaderViewsCount()));
			}
		});
		
		showCallLog(nextLoader, null);
	}

	/**
	 * initLoader reuses an existing loader with the same id rather than restarting it. nextLoader
	 * is set first, so onLoadFinished accepts that loader's cursor, including one it already
	 * holds.
	 */
	public void showCallLog(int id, Bundle bundle) {
		nextLoader = id;
		getLoaderManager().initLoader(id, bundle, this);
		
		// Any id other than CALL_LOG_ALL is logged as the Missed event.
		app.logEvent(id == CALL_LOG_ALL
				? "HistoryTab/All"
				: "HistoryTab/Missed");
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader cursorLoader;

		// Filter ids map to the call-type value in the provider uri: incoming 1, outgoing 2,
		// missed 3, voicemail 4→7, all sorted newest first.
		switch (id) {
		case CALL_LOG_INCOMING:
			cursorLoader = new CursorLoader(getActivity(),
					CallLog.Calls.buildFullCallUri(1),
					null, null, null, "date DESC");
			break;
		case CALL_LOG_OUTGOING:
			cursorLoader = new CursorLoader(getActivity(),
					CallLog.Calls.buildFullCallUri(2),
					null, null, null, "date DESC");
			break;
		case CALL_LOG_MISSED:
			cursorLoader = new CursorLoader(getActivity(),
					CallLog.Calls.buildFullCallUri(3),
					null, null, null, "date DESC");
			break;
		case CALL_LOG_VOICEMAIL:
			cursorLoader = new CursorLoader(getActivity(),
					CallLog.Calls.buildFullCallUri(7),
					null, null, null, "date DESC");
			break;
		default:
			cursorLoader = new CursorLoader(getActivity(),
					CallLog.Calls.CONTENT_URI, null, null, null, "date DESC");
		}

		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Cursors from a loader that is no longer selected are ignored, so an older filter cannot
		// replace the list.
		if (nextLoader == ((Loader<?>) loader).getId()) {
			mAdapter.swapCursor(cursor, ((CursorLoader) loader).getUri());
		}
		if (getActivity() != null) {
			if (getActivity() instanceof BaseHomeActivity) {
				((BaseHomeActivity)getActivity()).onListLoaded(this);
			}
			
			setCallLogBadgeNumber();
		}
		if (emptyView != null) {
			// The blank slate shows only for an empty All list after the first sync; empty
			// filtered lists keep it hidden.
			if(cursor != null && cursor.getCount() == 0 && loader.getId() == CALL_LOG_ALL && !isInitialLoad) {
				emptyView.setVisibility(View.VISIBLE);
			} else {
				emptyView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Releases the adapter's cursor when the loader's data goes away.
		mAdapter.swapCursor(null);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Periodic refresh runs only while resumed; playback also stops it in onAudioStart and
		// restarts it on pause or completion.
		refreshManager.start();
	}

	@Override
	public void onPause() {
		super.onPause();

		refreshManager.stop();
	}

	@Override
	public void onStop() {
		super.onStop();
		
		// All players are stopped and the wake lock is released so that neither outlives the
		// visible screen.
		for (AudioPlayer voicemail : voicemails) {
			if (voicemail != null) {
				voicemail.stopPlayback();
			}
		}
		
		if (mWakeLock  != null && mWakeLock.isHeld()) {
			mWakeLock.release();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putInt("nextLoader", nextLoader);
		
		// Only a player that is playing or streaming is saved; if several qualify, the last one in
		// the list wins. The speaker flag is true when its stream type equals the walkie-talkie
		// stream.
		for (AudioPlayer voicemail : voicemails) {
			if (voicemail != null && (voicemail.isPlaying() || voicemail.isStreaming())) {
				outState.putParcelable("voicemailToPlay", voicemail.getAudioUri());
				outState.putInt("voicemailPosition", voicemail.getCurrentPosition());
				outState.putBoolean("speakerOn", voicemail.getAudioStreamType() == VoiceUtils.getWalkieTalkieStream(app));
			}
		}
	}
	
	@Override
	public void refresh() {
		refreshButton.setVisibility(View.GONE);
		showRefresh = true;
		if (getActivity() != null && (((BaseActivity) getActivity()).getActivityHelper() != null)) {
			((BaseActivity)getActivity()).getActivityHelper().showRefreshProgress(showRefresh);
		}

		final Integer count;

		final long time = app.getUserPrefs().getLastCallLogSync();
		// This local shadows the field, which is reached as
		// BaseCallLogFragment.this.isInitialLoad. A stored sync time of 0 limits the first request
		// to 20 records, and then a second request from time 0 with no limit runs.
		final boolean isInitialLoad = time == 0;
		if (isInitialLoad) {
			count = 20;
		} else {
			count = null;
		}

		app.getTextPlusAPI().getVoiceCallRecords(time, count, "all", new TextPlusAPI.DataCallback<Boolean>() {
			@Override
			public void callback(Boolean success) {
				if (!success) {
					// On failure the progress is cleared and the retry button is shown one second
					// later on the main looper.
					new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
						@Override
						public void run() {
							showRefresh = false;
							if (getActivity() != null && (((BaseActivity) getActivity()).getActivityHelper() != null)) {
								((BaseActivity)getActivity()).getActivityHelper().showRefreshProgress(showRefresh);
							}
							refreshButton.setVisibility(View.VISIBLE);
						}
					}, 1000);

				} else {
					showRefresh = false;
					if (getActivity() != null && (((BaseActivity) getActivity()).getActivityHelper() != null)) {
						((BaseActivity)getActivity()).getActivityHelper().showRefreshProgress(showRefresh);
					}

					// The first successful sync clears both the field and the stored flag and
					// shows the blank slate; later onLoadFinished calls decide its visibility.
					if (BaseCallLogFragment.this.isInitialLoad) {
						BaseCallLogFragment.this.isInitialLoad = false;
						if (BaseCallLogFragment.this.app.getUserPrefs().isInitialLoadCallLog()) {
							BaseCallLogFragment.this.app.getUserPrefs().edit().setInitialLoadCallLog(false).commit();
							if (emptyView != null) {
								emptyView.setVisibility(View.VISIBLE);
							}
						}
					}

					// first sync only fetched a limited batch, so fetch the full history now
					if (isInitialLoad) {
						refreshButton.setVisibility(View.GONE);
						showRefresh = true;
						if (getActivity() != null && (((BaseActivity) getActivity()).getActivityHelper() != null)) {
							((BaseActivity)getActivity()).getActivityHelper().showRefreshProgress(showRefresh);
						}

						// Apart from clearing the progress, the outcome of this second request is
						// ignored.
						app.getTextPlusAPI().getVoiceCallRecords(0, null, "all", new TextPlusAPI.DataCallback<Boolean>() {
							@Override
							public void callback(Boolean data) {
								showRefresh = false;
								if (getActivity() != null && (((BaseActivity) getActivity()).getActivityHelper() != null)) {
									((BaseActivity)getActivity()).getActivityHelper().showRefreshProgress(showRefresh);
								}
							}
						});
					}
				}
			}
		});
	}
	
	@Override
	public void onAudioStart(Uri uri) {
		// Periodic refresh pauses while audio plays.
		refreshManager.stop();
		
		app.getTextPlusAPI().setVmPlayed(String.format("%1$s%2$s", uri.getAuthority(), uri.getPath()));
		
		for (AudioPlayer voicemail : voicemails) {
			// Stops every player except the one that just started, so only one voicemail plays at
			// a time.
			if (!Objects.equals(uri, voicemail.getAudioUri())) {
				voicemail.stopPlayback();
			}
		}
		
		int orientation = getResources().getConfiguration().orientation;
		int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
		
		// lock the current orientation while a voicemail plays
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			// In portrait, rotation 0 or 270 locks to portrait and any other rotation locks to
			// reverse portrait; in landscape, 0 or 90 locks to landscape and any other rotation
			// locks to reverse landscape.
			if (rotation != Surface.ROTATION_0 && rotation != Surface.ROTATION_270) {
				getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
			} else {
				getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		} else {
			if (rotation != Surface.ROTATION_90 && rotation != Surface.ROTATION_0) {
				getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			} else {
				getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		}
		
		if (mWakeLock  != null && !mWakeLock.isHeld()) {
			mWakeLock.acquire();
		}
	}
	
	@Override
	public void onAudioPause(Uri uri) {
		refreshManager.start();
		
		// Forgets the restored voicemail once the user pauses it.
		if (voicemailToPlay != null && uri.equals(voicemailToPlay)) {
			voicemailToPlay = null;
		}
		getActivity().setRequestedOrientation(requestedOrientation);
		
		if (mWakeLock  != null && mWakeLock.isHeld()) {
			mWakeLock.release();
		}
	}
	
	@Override
	public void onAudioStop(Uri uri) {
		// Unlike pause and complete, this leaves the refresh manager as it is.
		getActivity().setRequestedOrientation(requestedOrientation);
		
		if (mWakeLock  != null && mWakeLock.isHeld()) {
			mWakeLock.release();
		}
	}
	
	@Override
	public void onAudioComplete(Uri uri) {
		refreshManager.start();
		
		// Marks the voicemail as played again, with the same authority-plus-path id as
		// onAudioStart.
		app.getTextPlusAPI().setVmPlayed(String.format("%1$s%2$s", uri.getAuthority(), uri.getPath()));
		
		if (voicemailToPlay != null && uri.equals(voicemailToPlay)) {
			voicemailToPlay = null;
		}
		getActivity().setRequestedOrientation(requestedOrientation);
		
		if (mWakeLock  != null && mWakeLock.isHeld()) {
			mWakeLock.release();
		}
	}
	
	@Override
	public void onAudioError(Uri uri) {
		// Restores the orientation and releases the wake lock before the error dialog appears.
		getActivity().setRequestedOrientation(requestedOrientation);
		
		if (mWakeLock  != null && mWakeLock.isHeld()) {
			mWakeLock.release();
		}
		
		showDialog(VOICEMAIL_ERROR_DIALOG);
	}
	
	/**
	 * Reads the cursor's current row. A row with an empty number opens nothing, and a member is
	 * built only when memberid is present; otherwise the details screen gets a null member.
	 */
	private void loadCallLog(Cursor cursor) {
		String number = cursor.getString(cursor
				.getColumnIndex("number"));
		if (!TextUtils.isEmpty(number)) {
			String nickname = cursor.getString(cursor
					.getColumnIndex("name"));
			
			LorlavelMember member = null;
			
			String memberId = cursor.getString(cursor
					.getColumnIndex("memberid"));
			if (!TextUtils.isEmpty(memberId)) {
				member = new LorlavelMember(memberId);
				member.setUsername(Username.parseFromServer(cursor.getString(cursor
						.getColumnIndex("username"))));
				member.setNickname(nickname);
				member.setAvatarURL(cursor.getString(cursor
						.getColumnIndex("avatarUrl")));
			}
			
			pushActivity(BaseCallLogDetailsFragment.getIntent(getActivity(), number, member));
		}
	}
	
	public void loadFirstCallLog() {
		// Handler() binds to the calling thread's looper, so it must be called on a looper thread;
		// the posted run checks the first row after pending work has run and skips a cursor still
		// before its first row.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				if (mAdapter != null) {
					Cursor cursor = mAdapter.getItem(0);
					if (cursor != null && !cursor.isBeforeFirst()) {
						loadCallLog(cursor);
					}
				}
			}
		});
	}
	
	public void loadNextCallLog(long timestamp) {
		app.getTextPlusAPI().getNextCallLog(timestamp, new TextPlusAPI.DataCallback<Cursor>() {
			@Override
			public void callback(Cursor data) {
				// A null result opens nothing.
				if(data != null) {
					loadCallLog(data);
				}
			}
		});
	}

	private void makeCall(final String phoneNumber) {
		// Binds the voice service with BIND_AUTO_CREATE. When connected, it dials the number with
		// separators stripped, so "(555) 123-4567" becomes "5551234567", and then unbinds if the
		// activity is still attached.
		ServiceConnection myConnection = new ServiceConnection() {
			public void onServiceConnected(ComponentName className, IBinder binder) {
				BaseVoiceService service = ((BaseVoiceService.SipBinder) binder).getService();
				service.makeCall(PhoneNumberUtils.stripSeparators(phoneNumber), 0);
				if (getActivity() != null) {
					getActivity().unbindService(this);
				}
			}

			public void onServiceDisconnected(ComponentName className) {
			}
		};

		getActivity()
				.bindService(new Intent(app, app.getVoiceServiceClass()), myConnection, Context.BIND_AUTO_CREATE);
	}

    private void setCallLogBadgeNumber() {
    }
    
	/**
	 * Static overload that builds the arguments bundle read in onCreate, with the filter id under
	 * LOADER_EXTRA.
	 */
	public static Bundle getArguments(int loader) {
		Bundle bundle = new Bundle();
		bundle.putInt(LOADER_EXTRA, loader);
		
		return bundle;
	}
}
