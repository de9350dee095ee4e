/*
 * Lists SMS conversation threads from the Telephony threads provider through a CursorLoader, shown
 * by a TableAdapter. Before loading, it checks once whether the provider has a sort_index column
 * and stores the answer in preferences to pick the sort order. Row taps, the context "view" item
 * and loadFirstThread all read the row's "_id" as the thread id and open it through loadThread.
 * The context "delete" item confirms first and then deletes through MessageUtil. Each finished
 * load also requests the total unread count for badges and notifies a hosting BaseHomeActivity.
 */
package com.lorlavel.tplib.view.sms;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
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
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.lorlavel.tplib.R;
import com.lorlavel.tplib.model.SMSGroup;
import com.lorlavel.tplib.model.TextPlusAPI;
import com.lorlavel.tplib.model.sms.SMSContacts;
import com.lorlavel.tplib.smslib.extra.Telephony;
import com.lorlavel.tplib.smslib.util.MessageUtil;
import com.lorlavel.tplib.smslib.util.SmsRecipientCache;
import com.lorlavel.tplib.util.ActivityHelper;
import com.lorlavel.tplib.util.UIUtils;
import com.lorlavel.tplib.view.BaseFragment;
import com.lorlavel.tplib.view.home.BaseHomeActivity;
import com.lorlavel.tplib.widget.TableAdapter;

import java.util.List;

public abstract class BaseSMSListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {
	
	 /**
	  * Loader id passed to initLoader. This fragment runs only this one loader.
	  */
	 private static final int SMS_THREADS = 0;
	private TableAdapter mAdapter;
	private ListView mListView;
	private ProgressBar progressBar;
	private MessageUtil msgUtil;
	
	@Override
	public void onClick(View view) {
		// Only avatar views tagged with an SMSGroup react, and only the first contact matched for
		// the group's addresses is used.
		if (view.getId() == R.id.avatar) {
			Object tag = view.getTag();
			if (tag instanceof SMSGroup) {
				SMSGroup smsGroup = (SMSGroup)tag;
				String address = null;
				List<SMSContacts.SMSContact> contacts = app.getSMSContacts().getSMSContactsForPhoneOrEmail(smsGroup.getAddresses(), null);
				if (contacts != null && !contacts.isEmpty()) {
					SMSContacts.SMSContact contact = contacts.get(0);
					if (contact.getId() >= 0) {
						ContactsContract.QuickContact.showQuickContact(getActivity(), view, 
								ContactsContract.Contacts.getLookupUri(contact.getId(), contact.getLookupKey()),
								ContactsContract.QuickContact.MODE_MEDIUM, null);
					} else {
						address = contact.getAddress();
						Uri shareUri = null;
						if (address.contains("@")) {
							shareUri = Uri.fromParts("mailto", address, null);
						} else {
							shareUri = Uri.fromParts("tel", address, null);
						}
						Intent intent = new Intent(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, shareUri);
						pushActivity(intent);
					}
				}
			}
		}
	}
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// The new-SMS item is added only on tablets, so onOptionsItemSelected sees menu_new_sms
		// only there.
		if (UIUtils.isTablet(app)) {
			inflater.inflate(R.menu.sms_list_menu_items, menu);
		}
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		if (item.getItemId() == R.id.menu_new_sms) {
			pushActivity(app.getSMSComposeActivityClass());
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
    }
	
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		final Cursor cursor = (Cursor)mAdapter.getItem(info.position);
		if (cursor != null) {
			SmsRecipientCache cache = new SmsRecipientCache(getActivity());
			// The header shows the recipients resolved from the thread's recipient_ids. Item ids 1
			// and 2 are matched in onContextItemSelected.
			String recipientIds = cursor.getString(cursor.getColumnIndex("recipient_ids"));
			String recipient = cache.getRecipientById(recipientIds);
			menu.setHeaderTitle( recipient );
			menu.add( 0, 1, 0, R.string.detail_view_sms);
			menu.add( 0, 2, 0, R.string.detail_delete_sms);
		}
    }
	 
	@Override
    public boolean onContextItemSelected(MenuItem item) {
		String threadId;
		boolean result = true;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		Cursor cursor = (Cursor)mAdapter.getItem(info.position);
		// A null cursor or one past the last row means the long-pressed row is gone, so the base
		// class handles the item.
		if (cursor != null && !cursor.isAfterLast()) {
			switch( item.getItemId() ) { 
			case 1:
				// A thread row's "_id" is its thread id, which both loadThread and
				// MessageUtil.deleteMessageGroup take.
				threadId = cursor.getString(cursor.getColumnIndex("_id"));
				loadThread(threadId);
				break;
			case 2:
				threadId = cursor.getString(cursor.getColumnIndex("_id"));
				tryDeleteMessage(threadId);
				break;
			default:
				result = super.onContextItemSelected(item);
			}
		} else {
			result = super.onContextItemSelected(item);
		}
		return result;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created once per fragment instance and kept if onCreate runs again on the same instance.
		if (msgUtil == null ) {
			msgUtil = new MessageUtil(getActivity());
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup v = (ViewGroup) inflater.inflate(R.layout.sms, container, false);
		// for context menu
		registerForContextMenu(v.findViewById(R.id.sms_list));

		mListView = (ListView)v.findViewById(R.id.sms_list);
		progressBar = (ProgressBar)v.findViewById(R.id.sms_list_progress);
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The adapter is created once and reused when the view is recreated, then attached to the
		// current list view.
		if (mAdapter == null){
			mAdapter = new TableAdapter( getActivity(), app, this, mListView);
		}
		mListView.setAdapter(mAdapter);
		// On tablets rows are single-choice and adapter row 0 starts out selected.
		if (UIUtils.isTablet(app)) {
			mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			mAdapter.setSelected(0);
		}
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The selected index excludes list header views while getItem uses the raw
				// position. With one header, tapping position 3 marks adapter row 2 as selected.
				mAdapter.setSelected(position - mListView.getHeaderViewsCount());
				Cursor cursor = (Cursor)mAdapter.getItem(position);
				String threadId = cursor.getString(cursor.getColumnIndex("_id"));
				loadThread(threadId);
			}
        	
        });
		// initLoader reuses an existing loader with this id, such as one kept across a
		// configuration change. Only without one does it call onCreateLoader.
		getLoaderManager().initLoader(SMS_THREADS, null, this);
	}
	
	@Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) { // This is called when a new Loader needs to be created.
		// The probe runs synchronously and only until it has read a non-empty threads cursor. It
		// then stores that it has checked and whether sort_index exists. An empty or null result
		// stores nothing, so the probe repeats next time.
		if (!app.getUserPrefs().getCheckedSortIndex()){
			Cursor cursor = getActivity().getContentResolver().query( Telephony.Threads.CONTENT_URI.buildUpon().appendQueryParameter("simple", "true").build(), null, null, null, null); 
			if(cursor != null){
				try{
					if (cursor.moveToFirst()) {
						int sort_index_col = cursor.getColumnIndex("sort_index");
						if (sort_index_col < 0){
							app.getUserPrefs().edit().setCheckedSortIndex(true).setHasSortIndex(false).commit();	
						} else {
							app.getUserPrefs().edit().setCheckedSortIndex(true).setHasSortIndex(true).commit();
						}
					}
				}finally{
					cursor.close();
				}
			}
		}
		// smslib CursorLoader to Threads - just show the list of SMS messages w/ most recent posted;(threads) not individual posts
		String order = (app.getUserPrefs().hasSortIndex()?"sort_index DESC, date DESC":"date DESC");
		// With sort_index available, threads sort by it first and then by newest date. Otherwise
		// they sort by newest date only.
		CursorLoader l = new CursorLoader(getActivity(), Telephony.Threads.CONTENT_URI.buildUpon().appendQueryParameter("simple", "true").build(), null, null, null, order);
        return l;
    }
	
	@Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		mAdapter.swapCursor(data);
		// The unread total arrives later through a callback and drives both the app icon badge and
		// the conversation badge.
		app.getTextPlusAPI().getSmsTotalUnreadCount( new TextPlusAPI.DataCallback<Long>( ) {
			public void callback( Long data ) {
				setApplicationIconBadgeNumber(data);
				setConvoBadgeNumber(data);
			}
		});

		// The spinner is hidden after the first delivered load and is not shown again by this
		// fragment.
		progressBar.setVisibility(View.GONE);
		
		// A hosting home activity is told when the list has data.
		if (getActivity() instanceof BaseHomeActivity) {
			((BaseHomeActivity) getActivity()).onListLoaded(this);
		}
    }
	
	@Override
    public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's cursor so no closed or stale cursor stays bound when the loader
		// resets.
		mAdapter.swapCursor(null);
    }
	
	private void tryDeleteMessage(final String threadId) {
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		alert.setTitle(R.string.detail_delete_title);
		alert.setMessage(R.string.detail_delete_text);
		// Cancel has no listener, so only OK deletes.
		alert.setNegativeButton(android.R.string.cancel, null);
		alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				deleteMessage(threadId);
			}
		});
		alert.show();
	}
	
	/****************************** SMS **********************************/
	private void deleteMessage(String threadId) {
		// CursorLoader watches the threads URI, so the list reloads if the provider reports the
		// deletion.
		msgUtil.deleteMessageGroup(threadId);  // This needs the thread_id to delete
	}
	
	/***************************** SMS Thread Magic ******************************/
  	public void loadFirstThread(){
  		// Posting defers the read to a later message on this thread's queue, so it runs after the
  		// caller returns. It opens a thread only if the adapter exists and returns a cursor not
  		// positioned before the first row.
  		Handler h  = new Handler();
  		h.post( new Runnable(){
				@Override
				public void run() {
					if(mAdapter !=null){
						Cursor cursor = (Cursor)mAdapter.getItem(0);
						if(cursor!=null && !cursor.isBeforeFirst()){
							String threadId = cursor.getString(cursor.getColumnIndex("_id"));
							loadThread(threadId);
						}
					}
				}
  		});
		
	}
    private void loadThread(String threadId ){
        Intent thisIntent = BaseSMSPostsFragment.getIntentByThreadId(getActivity(),threadId, false);
        pushActivity(thisIntent);
    }
    private void setConvoBadgeNumber(long unread){
		// Does nothing once the fragment is detached from its activity.
		if (getActivity() == null) return;
	}
    
	public static Intent getIntent(Context context, boolean clearTop) {
		// Opens the home screen on its SMS tab, passing clearTop through unchanged.
		return ActivityHelper.getHomeIntent(context, ActivityHelper.HomeTabTag.SMS_TAB, clearTop);
	}
}
