/*
 * Shows one SMS/MMS conversation as a list of bubbles and lets the user send, resend, copy,
 * forward and delete messages in it. Arguments built by the static getIntent helpers are read in
 * onCreate by init, which resolves the thread id, the matched contacts, the title text and the
 * local user's own contact. onActivityCreated then starts a cursor loader on that thread, and
 * onLoadFinished feeds each result into the adapter and marks the thread read. Taps, long clicks,
 * menu items and the input bar all act on the shared threadId and returnAddresses fields through
 * the helpers in SmsTransaction and MessageUtil.
 */
package com.lorlavel.tplib.view.sms;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.R;
import com.lorlavel.tplib.analytics.Analytics;
import com.lorlavel.tplib.model.LorlavelMember;
import com.lorlavel.tplib.model.SMSPost;
import com.lorlavel.tplib.model.TextPlusAPI;
import com.lorlavel.tplib.model.sms.SMSContacts;
import com.lorlavel.tplib.service.Notifier;
import com.lorlavel.tplib.smslib.extra.Telephony;
import com.lorlavel.tplib.smslib.model.MediaModel;
import com.lorlavel.tplib.smslib.transaction.SmsTransaction;
import com.lorlavel.tplib.smslib.util.MessageUtil;
import com.lorlavel.tplib.smslib.util.MmsUtil;
import com.lorlavel.tplib.util.PhoneUtils;
import com.lorlavel.tplib.util.UIUtils;
import com.lorlavel.tplib.view.home.BaseHomeActivity;
import com.lorlavel.tplib.view.multimedia.BaseFullscreenImageFragment;
import com.lorlavel.tplib.view.user.BaseUserDetailsFragment;
import com.lorlavel.tplib.view.voice.BaseWalkieTalkieFragment;
import com.lorlavel.tplib.widget.BubbleAdapter;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.List;

/**
 * Fragment to show individual SMS posts
 */
public abstract class BaseSMSPostsFragment extends BaseWalkieTalkieFragment implements
		LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {
	/**
	 * Request code whose OK result closes this screen.
	 */
	public static final int FORCE_HOME = 1;

    /**
     * Positions in the three-item long-click menu that SMS posts get, so their order must match
     * that items array.
     */
    private static final int LONG_CLICK_MENU_COPY = 0;
    private static final int LONG_CLICK_MENU_FORWARD = 1;
    private static final int LONG_CLICK_MENU_DELETE = 2;

    private static final int VOICE_RECOGNITION_REQUEST_CODE = 900;

    private static final int CAPTURE_VIDEO_REQUEST_CODE = 995;
    private static final int CAPTURE_PHOTO_REQUEST_CODE = 996;
    private static final int PICK_AUDIO_REQUEST_CODE = 997;
    private static final int PICK_VIDEO_REQUEST_CODE = 998;
    private static final int PICK_PHOTO_REQUEST_CODE = 999;

    /**
     * Extra keys written by getIntent and read back by init; both sides must use the same strings.
     */
    private static final String INTENT_THREADID = "threadId";
    private static final String INTENT_ADDRESS = "address";
    private static final String INTENT_NAME = "name";
    private static final String INTENT_BY_ADDRESS = "getByAddress";
    private static final String INTENT_SPEAK = "speak";

    private static final int DIALOG_PICTURE = 1902;

    private ListView mListView;
    private BubbleAdapter mAdapter;
    private ProgressBar progressBar;
	private ImageButton attachmentButton;
	private ImageButton sendButton;
	private int btnAttachment;
	private TextView counterView;
	private EditText editTextView;

	/**
	 * Limit shown in the character counter, always a whole multiple of 160; the text watcher
	 * recomputes it.
	 */
	private int currentMaxCount;

    /**
     * Both helpers are created once in onCreate, before init runs, because init already calls
     * msgUtil.
     */
    private SmsTransaction util;
    private MessageUtil msgUtil;

	private PhoneNumberUtil phoneNumberUtil;

    /**
     * Provider thread id kept as a string; the loader and deleteMessage parse it with
     * Long.parseLong, so it must hold a number by then.
     */
    private String threadId;
    /**
     * Addresses for the thread, comma-joined when init builds them from several contacts; used to
     * send and to build posts.
     */
    private String returnAddresses;
    /**
     * Display names for the thread, shown as the screen title.
     */
    private String returnHandles;

    /**
     * Contact for the local user, built by init with id -1 and the name "Me".
     */
    private SMSContacts.SMSContact self;

    /**
     * Contacts matched to the thread's addresses; the call menu item appears only when this holds
     * exactly one.
     */
    private List<SMSContacts.SMSContact> contacts;
	/**
	 * Time of the newest post as reported by the API, handed to the home activity on tablets once
	 * the thread turns out to be deleted.
	 */
	private long lastTimestamp;
	private MediaModel attachmentMedia;

	@Override
    public void onClick(View view) {
		// Avatar taps open details for the post's sender, but only when that address matches a
		// known SMS contact.
		if (view.getId() == R.id.avatar) {
			Object tag = view.getTag();
			if (tag instanceof SMSPost) {
				SMSPost post = (SMSPost) tag;
				SMSContacts.SMSContact contact = app.getSMSContacts().getSMSContactForPhoneOrEmail(post.getAddress(), null);
				if (contact != null) {
					LorlavelMember member = new LorlavelMember();
					// The member is built from the contact's stored address, parsed with the
					// address book's country code.
					member.setPhone(PhoneUtils.parsePhoneNumber(phoneNumberUtil, contact.getAddress(), app.getUserPrefs().getAddressBookCountryCode()));
					member.setNickname(contact.getName());
					member.setLookupKey(contact.getLookupKey());
					member.setContactId(contact.getId());
					pushActivity(BaseUserDetailsFragment.getIntent(getActivity(), member));
				}
			}
		}
		else if (view.getId() == R.id.imagepost || view.getId() == R.id.play) {
			Object tag = view.getTag();
			if (tag instanceof SMSPost) {
				SMSPost post = (SMSPost) tag;
				if ("p".equals(post.getMediaType())) {
					pushActivity(BaseFullscreenImageFragment.getIntent(getActivity(), post.getText()));
				}
				else if ("v".equals(post.getMediaType())) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.parse(post.getText()), "video/*");
					// The read grant lets the viewer app open the content URI of the attachment.
					intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					pushActivity(intent);
				}
				else if ("a".equals(post.getMediaType())) {
					app.getAnalytics().record(Analytics.AnalyticsEvent.NATIVE_INBOX_SOMEONE_LISTENS_TO_A_VOICE_NOTE_IN_CONVO, null);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.parse(post.getText()), "audio/*");
					intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					pushActivity(intent);
				}
			}
		}
		else if (view.getId() == R.id.input_bar_text) {
			app.getAnalytics().record(Analytics.AnalyticsEvent.NATIVE_INBOX_MESSAGE_FIELD_SELECTED, null);
		}
		else if (view.getId() == R.id.input_bar_send_sms) {
			// The send button goes through the same path as the keyboard send action.
			textReturned(editTextView.getText());
		}
		else {
			// Any other view tagged with a post is a tap on a bubble. Every SMS-type post gets the
			// retry dialog whatever its folder, so the failed-message notice appears only for
			// other post types in the failed folder.
			Object tag = view.getTag();
			if (tag instanceof SMSPost) {
				final SMSPost post = (SMSPost) tag;

				if (post.getType().equals(MessageUtil.MESSAGE_TYPE_SMS)) {
					AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
					alert.setCancelable(true);
					alert.setTitle(R.string.sms_retry_title);
					alert.setMessage(R.string.sms_retry_message);
					alert.setNegativeButton(android.R.string.cancel, null);
					alert.setPositiveButton(R.string.sms_retry, new DialogInterface.OnClickListener() {
						@Override
                        public void onClick(DialogInterface dialog, int whichButton) {
							postUnsentMessage(post.getMessageId(), post.getType());
						}
					});

					alert.show();
				}
				else if (post.getFolderType() == Telephony.Sms.MESSAGE_TYPE_FAILED) {
					AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
					alert.setCancelable(true);
					alert.setMessage(R.string.sms_failed_message);
					alert.setPositiveButton(android.R.string.ok, null);
					alert.show();
				}
			}
		}
	}

	@Override
    public Dialog onCreateDialog(int id) {
		return super.onCreateDialog(id);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.sms_posts_menu_items, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// The call item is shown only for a thread with exactly one contact whose address parses
		// to a valid number; group threads and unparsable addresses hide it.
		if (contacts != null && contacts.size() == 1) {
			SMSContacts.SMSContact contact = contacts.get(0);
			Phonenumber.PhoneNumber phone = PhoneUtils.parsePhoneNumber(phoneNumberUtil, contact.getAddress(), app.getUserPrefs().getAddressBookCountryCode());
			if (phone != null && phoneNumberUtil.isValidNumber(phone)) {
				setMenuItemVisible(menu, R.id.menu_call, true);
			}
			else {
				setMenuItemVisible(menu, R.id.menu_call, false);
			}
		}
		else {
			setMenuItemVisible(menu, R.id.menu_call, false);
		}
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// Only the delete item marks the event as handled. Every other item, the call item
		// included, is also passed to the superclass.
		boolean handled = false;

		if (item.getItemId() == R.id.menu_delete_sms) {
			tryDeleteThread();
			handled = true;
		}
		else if (item.getItemId() == R.id.menu_call) {
			final SMSContacts.SMSContact contact = contacts.get(0);
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
			alert.setCancelable(true);
			// When the contact's name does not parse as a phone number, the confirmation shows
			// both the name and the address; when it does parse, only the name is shown.
			if (PhoneUtils.parsePhoneNumber(phoneNumberUtil, contact.getName(), app.getUserPrefs().getAddressBookCountryCode()) == null) {
				alert.setMessage(String.format(getString(R.string.call_confirm_with_address), contact.getName(), contact.getAddress()));
			}
			else {
				alert.setMessage(String.format(getString(R.string.call_confirm), contact.getName()));
			}
			alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					// ACTION_CALL starts the call at once instead of opening the dialer, which is
					// why a confirmation dialog comes first.
					Intent callIntent = new Intent(Intent.ACTION_CALL);
					callIntent.setData(Uri.parse("tel:" + contact.getAddress()));
					pushActivity(callIntent);
				}
			});
			alert.setNegativeButton(android.R.string.cancel, null);
			alert.show();
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (util == null) {
	        util = new SmsTransaction(getActivity());
		}
		if(msgUtil == null){
        	msgUtil = new MessageUtil(getActivity());
		}
		phoneNumberUtil = PhoneNumberUtil.getInstance();
        
        // init needs msgUtil and phoneNumberUtil, which is why both are set up above this point.
        Bundle extras = getArguments();
        
        // if initialization failed, close this screen
        if (!init(extras)) {
            // init fails only when the arguments hold neither a thread id nor an address, and then
            // the screen is closed.
            popActivity();
        }
        else {
            int[] attrs = { R.attr.btnAttachment };
            TypedArray styledAttributes = getActivity().obtainStyledAttributes(attrs);
            styledAttributes.recycle();
            // Starts the counter at one 160-character block.
            currentMaxCount = 160;
        }
        
	}
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ViewGroup root = (ViewGroup) inflater.inflate(R.layout.sms_detail_posts, container, false);

		// Runs on every layout pass and hides the ad whenever this view fills less than 60% of the
		// window. Example: a 700 px root in a 1280 px window gives 0.55, so the ad is hidden.
		root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
            public void onGlobalLayout() {
				double percentage = (double) root.getHeight() / (double) root.getRootView().getHeight();
				if (percentage < 0.6) {
					setAdVisible(false);
				}
				else {
					setAdVisible(true);
				}
			}
		});
        
        mListView = (ListView) root.findViewById(R.id.sms_detail_posts_list);
        
        mListView.setOnItemLongClickListener(new ListView.OnItemLongClickListener() {
			@Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
				boolean consumed = true;
				Cursor cursor = mAdapter.getItem(position);
				if (cursor != null) {
					final SMSPost post = SMSPost.fromCursor(app, cursor, mAdapter, returnAddresses, 0);

					if (MessageUtil.MESSAGE_TYPE_MMS.equals(post.getType()) ||
							MessageUtil.MESSAGE_TYPE_MMS_VIDEO.equals(post.getType()) ||
							MessageUtil.MESSAGE_TYPE_MMS_AUDIO.equals(post.getType())) {

						CharSequence[] items = {
								getString(R.string.message_options_forward),
								getString(R.string.message_options_delete)
						};

						AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
						alert.setTitle(R.string.message_options_title);
						alert.setItems(items, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// media posts have no copy entry, so forward and delete come first
								switch (which) {
									case 0:
										forwardMessage(post.getMessageId(), post.getMediaType(), post.getText());
										break;

									case 1:
										AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
										alert.setTitle(R.string.sms_delete_title);
										alert.setMessage(R.string.sms_delete_message);
										alert.setNegativeButton(android.R.string.cancel, null);
										alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												deleteMessage(post.getMessageId(), post.getType());
											}
										});
										alert.show();
										break;
								}
							}
						});
						alert.show();
					}
					else if (MessageUtil.MESSAGE_TYPE_SMS.equals(post.getType())) {
						CharSequence[] items = {
								getString(R.string.message_options_copy),
								getString(R.string.message_options_forward),
								getString(R.string.message_options_delete)
						};

						AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
						alert.setTitle(R.string.message_options_title);
						alert.setItems(items, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case LONG_CLICK_MENU_COPY:
										copyMessage(post.getText());
										break;

									case LONG_CLICK_MENU_FORWARD:
										forwardMessage(post.getMessageId(), post.getType(), post.getText());
										break;

									case LONG_CLICK_MENU_DELETE:
										AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
										alert.setTitle(R.string.sms_delete_title);
										alert.setMessage(R.string.sms_delete_message);
										alert.setNegativeButton(android.R.string.cancel, null);
										alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												deleteMessage(post.getMessageId(), post.getType());
											}
										});
										alert.show();
										break;
								}
							}
						});
						alert.show();
					}
				}
				else {
					// With no cursor row, the long click is left unconsumed and passes on to other
					// handlers.
					consumed = false;
				}
				return consumed;
			}
        });

        progressBar = (ProgressBar) root.findViewById(R.id.sms_detail_posts_progress);

	    sendButton = (ImageButton) root.findViewById(R.id.input_bar_send_sms);
	    // Stays disabled until there is text or an attachment; textReturned checks this state
	    // before it sends.
	    sendButton.setEnabled(false);

        counterView = (TextView) root.findViewById(R.id.input_bar_counter);
	    counterView.setText(String.format("%1$d/%2$d", 0, currentMaxCount));

	    editTextView = (EditText) root.findViewById(R.id.input_bar_text);
	    editTextView.setOnClickListener(this);
	    editTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;

			    if (actionId == EditorInfo.IME_ACTION_SEND) {
				    textReturned(editTextView.getText());
				    handled = true;
			    }

			    return handled;
		    }
	    });
	    editTextView.addTextChangedListener(new TextWatcher() {
		    @Override
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		    @Override
		    public void onTextChanged(CharSequence s, int start, int before, int count) {
				String str = s.toString();
			    // The button is enabled by text or by an attachment, so an empty field with media
			    // attached can still be sent.
			    if (TextUtils.isEmpty(str) && attachmentMedia == null) {
				    sendButton.setEnabled(false);
			    }
			    else {
				    sendButton.setEnabled(true);
			    }
				// A typed newline sends the message right away instead of adding a line.
				if (str.endsWith("\n")) {
					textReturned(editTextView.getText());
				}
				else {
					int length = str.trim().length();
					// The limit is the 160-character blocks the trimmed text fills, at least one.
					// Example: 161 characters read "161/320"; deleted back to 120, or after a
					// send, the limit is 160 again.
					currentMaxCount = Math.max(1, (length + 159) / 160) * 160;
					// The counter stays hidden until the trimmed text reaches 100 characters.
					counterView.setVisibility(length >= 100 ? View.VISIBLE : View.GONE);
					counterView.setText(String.format("%1$d/%2$d", length, currentMaxCount));
				}
		    }

		    @Override
		    public void afterTextChanged(Editable s) {}
	    });

		sendButton.setOnClickListener(this);

        setTitle(returnHandles);
        
        return root;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // The adapter is created once and kept, so a rebuilt view reuses it and only needs it
        // attached again.
        if (mAdapter == null) {
        	mAdapter = new BubbleAdapter(getActivity(), app, null, returnAddresses, this, null, null, false);
        }
        mListView.setAdapter(mAdapter);
        
        // Loader id 0 with this fragment as callback; it reuses a running loader for that id if
        // one exists.
        getLoaderManager().initLoader(0, null, this);
    }
    
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        boolean hasSortIndex;
        // Checks only once whether the threads provider exposes a sort_index column and stores the
        // answer in preferences. When the query returns null or no rows, nothing is stored and the
        // check runs again the next time a loader is created.
        if (!app.getUserPrefs().getCheckedSortIndex()) {
        	Cursor test = getActivity().getContentResolver().query(Telephony.Threads.CONTENT_URI.buildUpon().appendQueryParameter("simple", "true").build(), null, null, null, null);
        	if (test != null) {
        		if (test.moveToFirst()) {
					try {
						int index = test.getColumnIndex("sort_index");
						if (index < 0) {
							hasSortIndex = false;
						}
						else {
							hasSortIndex = true;
						}
						app.getUserPrefs()
								.edit()
								.setCheckedSortIndex(true)
								.setHasSortIndex(hasSortIndex)
								.commit();
					}
					finally {
						test.close();
					}
				}
        	}
        }
        // Loads every message of the thread under its threads URI, sorted by sort_index only where
        // the provider has that column and by its default order otherwise.
        Uri uri = ContentUris.withAppendedId(Telephony.Threads.CONTENT_URI, Long.parseLong(threadId));
        CursorLoader loader = new CursorLoader(
                getActivity(),
                uri,
                MessageUtil.MESSAGES_FULL_PROJECTION,
                null,
                null,
                app.getUserPrefs().hasSortIndex() ? "sort_index asc" : null
        );
        
        return loader;
    }

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Each new cursor replaces the adapter's current one, and every load marks the whole
		// thread as read.
		mAdapter.swapCursor(cursor);
		progressBar.setVisibility(View.GONE);

		msgUtil.setMessageGroupStatusRead(threadId);

		if (UIUtils.isTablet(app)) {
			// On tablets an empty result may mean the thread was deleted; after the API confirms
			// it, the home activity is told, with the last known timestamp, so that it can update
			// its list.
			if (cursor == null || cursor.getCount() == 0) {
				app.getTextPlusAPI().isSmsThreadDeleted(Long.valueOf(threadId), new TextPlusAPI.SimpleCallback() {
					@Override
					public void callback(Boolean deleted) {
						if (getActivity() instanceof BaseHomeActivity && deleted) {
							((BaseHomeActivity) getActivity()).onEmptyList(BaseSMSPostsFragment.this, lastTimestamp);
						}
					}
				});
			}
			else {
				// A thread that still has posts only refreshes lastTimestamp, which is kept for
				// the empty case above.
				app.getTextPlusAPI().getLastSmsPostTimestamp(Long.valueOf(threadId), new TextPlusAPI.DataCallback<Long>() {
					@Override
					public void callback(Long data) {
						if (data != null) {
							lastTimestamp = data;
						}
					}
				});
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's cursor so that it no longer holds data from a reset loader.
		mAdapter.swapCursor(null);
	}

	@SuppressLint("NewApi")
	private boolean init(Bundle inet) {
        boolean inited = false;
        
        // This local shadows the field; the field is set below, either from it or from a lookup by
        // address.
        String threadId = inet.getString(INTENT_THREADID);
        returnAddresses = inet.getString(INTENT_ADDRESS);
        returnHandles = inet.getString(INTENT_NAME);
        boolean getByAddress = inet.getBoolean(INTENT_BY_ADDRESS);
	    boolean fromNotification = inet.getBoolean("fromNotification");
        
        if (threadId != null || returnAddresses != null) {
            if (getByAddress) {
            	// Address-based intents resolve the thread id through the message store instead of
            	// taking it from the extras.
            	this.threadId = msgUtil.getThreadIdByAddress(returnAddresses);
            }
            else {
            	this.threadId = threadId;
            }

			if (returnAddresses != null) {
				contacts = app.getSMSContacts().getSMSContactsForPhoneOrEmail(returnAddresses, null);
			}
			else {
				// With only a thread id, the thread's address comes from the store and the
				// contacts that match it give the title and addresses. Example: contacts A at 111
				// and B at 222 give returnAddresses "111, 222" and returnHandles "A, B".
				String address = msgUtil.getAddressFromThreadId(threadId);
				contacts = app.getSMSContacts().getSMSContactsForPhoneOrEmail(address, null);

				StringBuilder addressBuilder = null;
				StringBuilder nameBuilder = null;
				for (SMSContacts.SMSContact contact : contacts) {
					// A contact with no address stops the joining, and the raw address from the
					// store is used for both address and title instead.
					if (TextUtils.isEmpty(contact.getAddress())) {
						returnAddresses = address;
						returnHandles = address;
						addressBuilder = null;
						nameBuilder = null;
						break;
					}
					if (nameBuilder == null) {
						nameBuilder = new StringBuilder(contact.getName());
						addressBuilder = new StringBuilder(contact.getAddress());
					}
					else {
						addressBuilder.append(String.format(", %1$s", contact.getAddress()));
						nameBuilder.append(String.format(", %1$s", contact.getName()));
					}
				}

				if (addressBuilder != null) {
					returnAddresses = addressBuilder.toString();
				}
				if (nameBuilder != null) {
					returnHandles = nameBuilder.toString();
				}
			}

			// Rebuilds the menu so that onPrepareOptionsMenu can show or hide the call item for
			// these contacts.
			if (contacts != null) {
				invalidateOptionsMenu();
			}

            // The user's own contact takes the formatted account phone when logged in with a phone
            // number, and otherwise has no address here.
            if (app.getUserPrefs().isLoggedIn()) {
                Phonenumber.PhoneNumber phoneNum = app.getUserPrefs().getPhone();
                if (phoneNum != null) {
                    self = new SMSContacts.SMSContact(-1,
	                    null,
	                    ContactsContract.CommonDataKinds.Phone.TYPE_OTHER,
	                    null,
	                    PhoneUtils.formatPhoneNumber(phoneNumberUtil, app.getUserPrefs().getPhone(), app.getUserPrefs().getAddressBookCountryCode()),
                        "Me",
                        app.getUserPrefs().getAvatarURL()
                    );
                }
                else {
                    self = new SMSContacts.SMSContact(-1,
		                    null,
		                    ContactsContract.CommonDataKinds.Phone.TYPE_OTHER,
		                    null,
		                    null,
	                        "Me",
                            app.getUserPrefs().getAvatarURL()
                    );
                }
            }
            else {
	            self = new SMSContacts.SMSContact(-1,
			            null,
			            ContactsContract.CommonDataKinds.Phone.TYPE_OTHER,
			            null,
			            null,
		                "Me"
                );
            }

	        // With no address yet, the device's line number is tried; when that is null or throws,
	        // a fixed placeholder address is used so that self always ends up with an address.
	        if (self.getAddress() == null) {
		        try {
			        self.setAddress(app.getTelephonyManager().getLine1Number());
		        }
		        catch (Exception exception) {
					// We don't care if this fails
		        }
		        if (self.getAddress() == null) {
			        self.setAddress("0000000000textPlus");
		        }
	        }

            // Opening from a notification clears the app's notifications and marks the app active
            // in preferences.
            if (fromNotification) {
                Notifier.clearNotifications(getActivity());
                app.getUserPrefs().edit().setAppActive(true).commit();
            }

            inited = true;
        }
        else {
            Log.e(getClass().getSimpleName(), "DetailPostsActivity started without smsId or address");
        }
    
        return inited;
    }

	private void tryDeleteThread() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(R.string.detail_delete_title);
        alert.setMessage(R.string.detail_delete_text);
        alert.setNegativeButton(android.R.string.cancel, null);
        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
				deleteThread();
            }
        });
        alert.show();
    }
    
    private void deleteThread() {
        msgUtil.deleteMessageGroup(threadId);

		// On tablets the screen stays open; the reload of the empty thread then runs the deletion
		// check in onLoadFinished.
		if (!UIUtils.isTablet(app)) {
			popActivity();
		}
    }

    private void deleteMessage(long messageId, String type) {
    	// Removes one SMS or MMS by id within this thread; threadId must hold a number or
    	// parseLong throws.
    	msgUtil.deleteMessagePost(messageId, Long.parseLong(threadId), type);

    }

    private void copyMessage(String smsText) {
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setText(smsText);
    }

    private void forwardMessage(long messageId, String messageType, String smsMessageText) {
    	String forwardText = null;
    	Uri forwardUri = null;

    	if (MessageUtil.MESSAGE_TYPE_SMS.equals(messageType)) {
    		forwardText = smsMessageText;
    	}
    	else {
        	List<SMSPost> messages = msgUtil.getMessagePostByMessageId(Long.parseLong(threadId), messageId, MessageUtil.MESSAGE_TYPE_MMS);
        	String text;
        	for (SMSPost message : messages) {
        		text = message.getText();
        		if (text.startsWith("content://")) {
        			forwardUri = Uri.parse(text);
        		}
	            else if (text.startsWith("mms://")) {
		            forwardUri = Uri.parse(text.replace("mms://", "content://mms/part/"));
	            }
	            else {
        			forwardText = text;
        		}
        	}
    	}

    	pushActivity(BaseSMSComposeFragment.getIntent(getActivity(), messageType, null, forwardText, forwardUri));
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result for FORCE_HOME closes this screen; every other request code is ignored
        // here.
        if (resultCode == Activity.RESULT_OK) {
	        if (data != null) {
		        data.getData();
	        }

            switch (requestCode) {
                case FORCE_HOME:
                    popActivity();
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void processMediaActivity(int requestCode, Uri uri, MmsUtil.AttachmentType type) {
    }

    private void textReturned(CharSequence text) {
		// Looks up the views again from the current view rather than using the fields, and checks
		// the button so that a send in progress is not sent twice.
		EditText editTextView = (EditText) getView().findViewById(R.id.input_bar_text);
	    View sendButton = getView().findViewById(R.id.input_bar_send_sms);

		if (text != null && sendButton.isEnabled()) {
			// Surrounding whitespace is trimmed, so a message of spaces alone is not sent unless
			// media is attached.
			String finalMessage = text.toString().trim();
			if (finalMessage.length() > 0 || attachmentMedia != null) {
				// The button stays disabled until typing enables it again; clearing the field
				// below also runs the watcher, which then keeps it disabled.
				sendButton.setEnabled(false);

				setSoftKeyboardVisible(editTextView, false);

				// With media attached, this path only warns when the device is offline; text alone
				// goes out through SmsTransaction for this thread and its addresses.
				if (attachmentMedia != null) {
					if (!app.isNetworkConnected()) {
						showAlert(0, R.string.offline_chat);
					}
				}
				else {
					Toast.makeText(getActivity(), getString(R.string.sending), Toast.LENGTH_LONG)
							.show();
					util.postSMSMessage(threadId,
										returnAddresses,
										finalMessage);
				}

				editTextView.getText().clear();

				// The first message sent is tracked once, and the preference flag stops it from
				// being tracked again.
				if (app.getUserPrefs().getFirstMessage()) {
					app.trackFirstMessage();
					app.getUserPrefs().edit().setFirstMessage(false).commit();
				}
			}
		}
	}
	
    private void postUnsentMessage(long messageId, String messageType) {
        // Resends an unsent message by id; the transaction helper takes the id as a string.
        util.rePostSMSMessage(threadId, Long.toString(messageId), messageType);
    }

    public String getThreadId() {
        return threadId;
    }

    public String getReturnAddress() {
        return returnAddresses;
    }
    
    /**
     * Address-based intents set getByAddress, so init looks the thread id up from the address.
     */
    public static Intent getIntentByAddress(Context context, String address, String name, boolean fromNotification) {
        return getIntent(context, null, address, name, true, fromNotification, false);
    }

	public static Intent getIntentByAddress(Context context, String address, String name, boolean fromNotification, boolean speak) {
		return getIntent(context, null, address, name, true, fromNotification, speak);
	}

	/**
	 * Thread-based intents pass the id directly; without an address, init takes the address and
	 * names from the stored thread.
	 */
	public static Intent getIntentByThreadId(Context context, String threadId, boolean fromNotification) {
        return getIntent(context, threadId, null, null, false, fromNotification, false);
    }
    
    public static Intent getIntentByThreadId(Context context, String threadId, String address, String name, boolean fromNotification) {
        return getIntent(context, threadId, address, name, false, fromNotification, false);
    }
    
    /**
     * Builds the intent for the app's SMS posts activity class. It stores each argument under the
     * keys that init reads, plus the speak flag under INTENT_SPEAK.
     */
    private static Intent getIntent(Context context, String threadId, String address, String name, boolean getByAddress, boolean fromNotification, boolean speak) {
        Intent intent = new Intent(context, BaseApp.getBaseApplication().getSMSPostsActivityClass());
        intent.putExtra(INTENT_THREADID, threadId);
        intent.putExtra(INTENT_ADDRESS, address);
        intent.putExtra(INTENT_NAME, name);
        intent.putExtra(INTENT_BY_ADDRESS, getByAddress);
        intent.putExtra("fromNotification", fromNotification);
	    intent.putExtra(INTENT_SPEAK, speak);
	    return intent;
    }
}
