/*
 * Shows a pending group-conversation invitation and lets the user accept or decline it. onCreate
 * reads the convo id, onActivityCreated attaches the bubble adapter and calls updateDisplay, which
 * takes the invitation from cache or the API and fills the banner. Only after the invitation
 * fields are stored is loader 0 started, because onCreateLoader builds its projection from
 * inviteText and invitorHandle. Taps and long taps on bubbles open media, copy text or flag an
 * image; audio callbacks swap the activity's volume stream while a voice note plays.
 */
package com.lorlavel.tplib.view.convo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.R;
import com.lorlavel.tplib.model.ChatMember;
import com.lorlavel.tplib.model.LorlavelMember;
import com.lorlavel.tplib.model.Post;
import com.lorlavel.tplib.model.TextPlusAPI;
import com.lorlavel.tplib.provider.ChatLog;
import com.lorlavel.tplib.util.Objects;
import com.lorlavel.tplib.util.PhoneUtils;
import com.lorlavel.tplib.util.voice.VoiceUtils;
import com.lorlavel.tplib.view.BaseFragment;
import com.lorlavel.tplib.view.multimedia.BaseFullscreenImageFragment;
import com.lorlavel.tplib.view.user.BaseUserDetailsFragment;
import com.lorlavel.tplib.widget.AudioPlayer;
import com.lorlavel.tplib.widget.BubbleAdapter;
import com.lorlavel.tplib.widget.ImageFlagDialogFragment;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseConvoInviteFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>,
		View.OnClickListener, View.OnLongClickListener, AdapterView.OnItemLongClickListener, AudioPlayer.AudioPlayerListener {

	/**
	 * Key shared by getIntent, which writes the extra, and onCreate, which reads it from the
	 * arguments; both sides must use the same string.
	 */
	private static final String INTENT_CONVOID = "convoId";
	/**
	 * Ties the fullscreen image push in onClick to the refresh in onActivityResult.
	 */
	private static final int FLAG_IMAGE_REQUEST_CODE = 1;
	/**
	 * Tag shared by the long-press flag option and onCreateDialog(String).
	 */
	private static final String IMAGE_FLAG_DIALOG = "imageFlagDialog";

	/**
	 * Required for every API call and for the loader URI; when it is missing, onCreate leaves the
	 * screen at once.
	 */
	private String convoId;
	private int groupCount;
	private PhoneNumberUtil phoneNumberUtil;
	/**
	 * Cleared and refilled on each invitation result, so a refetch never duplicates names.
	 */
	private ArrayList<ChatMember> members;
	/**
	 * Raw invitation message; onCreateLoader scans it for a media link.
	 */
	private String inviteText;
	private String invitorHandle;
	/**
	 * Same list instance is handed to the adapter, which lets onPause stop every player it
	 * created.
	 */
	private ArrayList<AudioPlayer> voiceNotes;
	private ListView mListView;
	private BubbleAdapter mAdapter;
	/**
	 * Volume stream saved in onAudioStart and restored by the pause, stop, complete and error
	 * callbacks.
	 */
	private int audioControlStream;
	/**
	 * Set by the long-press flag option just before showDialog, so onCreateDialog can build the
	 * flag dialog for it.
	 */
	private String mUrlToFlag;

	@Override
	protected DialogFragment onCreateDialog(final String tag) {
		// Without a URL the flag dialog cannot be built, so the request falls through to the base
		// class.
		if (IMAGE_FLAG_DIALOG.equals(tag) && mUrlToFlag != null) {
			return ImageFlagDialogFragment.newInstance(null, -1L, mUrlToFlag, false, new TextPlusAPI.SimpleCallback() {
				
				@Override
				public void callback(final Boolean result) {
					// Redraws the bubbles once flagging ends, whatever the result.
					if (mAdapter != null) {
						mAdapter.notifyDataSetChanged();
					}
				}
			});
		}

		return super.onCreateDialog(tag);
	}

	private static final int WALKIE_TALKIE_ERROR_DIALOG = 0;

	@Override
	public Dialog onCreateDialog(final int id) {
		Dialog dialog;
		switch (id) {
			case WALKIE_TALKIE_ERROR_DIALOG:
				// Built and shown here; onAudioError requests it after a voice note fails to play.
				dialog = new AlertDialog.Builder(getActivity())
						.setTitle(getResources().getString(R.string.error))
						.setMessage(getResources().getString(R.string.track_not_playable))
						.setPositiveButton(getResources().getString(android.R.string.ok), null)
						.setCancelable(false)
						.show();
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public void onClick(final View v) {
		int viewId = v.getId();
		if (viewId == R.id.accept) {
			acceptInvitation();

		} else if (viewId == R.id.avatar) {
			// Bubble views carry their Post as the view tag; a view without one is ignored.
			Post post = (Post) v.getTag();
			if (post != null) {
				LorlavelMember member = new LorlavelMember(post.getMemberId());
				member.setUsername(post.getFromUsername());
				member.setNickname(post.getFromNickname());
				member.setPhone(post.getFromPhoneNumber());
				member.setAvatarURL(post.getAvatarURL());

				if (!member.isTextPlusSupportAccount()) { //If member is textplus don't push on contact activity
					pushActivity(BaseUserDetailsFragment.getIntent(getActivity(), member));
				}
			}

		} else if (viewId == R.id.decline) {
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
			alert.setTitle(R.string.invite_posts_decline_title);
			alert.setMessage(R.string.invite_posts_decline_text);
			alert.setNegativeButton(android.R.string.cancel, null);
			alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					declineInvitation();
				}
			});
			alert.show();

		} else if (viewId == R.id.imagepost || viewId == R.id.play) {
			Post post = (Post) v.getTag();
			if (post != null) {
				String messageText = post.getMessage();
				// The prefix is stripped before the URL is searched for, so it never ends up in
				// the extracted link.
				if (messageText.startsWith("Picture message link:\n")) {
					messageText = messageText.replaceAll("Picture message link:\n", "");
				}

				int mediaPos = Post.getMediaPos(messageText, app.getPictureMessageURL(), false);
				// A negative position is clamped to 0, so the scan starts at the head of the
				// message.
				if (mediaPos < 0) {
					mediaPos = 0;
				}
				int firstSpace = Post.getMediaSpace(messageText, mediaPos);
				String url;
				// Example: with mediaPos 5 and firstSpace 20 the URL is characters 5 to 19; with
				// no space after it, everything from 5 on is taken.
				if (mediaPos > 0) {
					if (firstSpace > 0) {
						url = messageText.substring(mediaPos, firstSpace);
					} else {
						url = messageText.substring(mediaPos);
					}
				} else {
					if (firstSpace > 0) {
						url = messageText.substring(mediaPos, firstSpace);
					} else {
						// Position 0 and no space: the whole message is treated as the URL.
						url = messageText;
					}
				}

				// A "p" post opens the fullscreen image screen with a request code, so a result
				// there can refresh the list.
				if ("p".equals(post.getMediaType())) {
					pushActivity(BaseFullscreenImageFragment.getIntent(getActivity(), url, false, post.isMyPost()), FLAG_IMAGE_REQUEST_CODE);
				} else if ("a".equals(post.getMediaType()) && isPictureMessageHost(url)) { //Open audio file in external player
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.parse(String.format("http://%1$s?token=%2$s&udid=%3$s", url, app.getUserPrefs().getToken(), app.getUserPrefs().getDeviceId())), "audio/*");
					intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					pushActivity(intent);
				} else if ("v".equals(post.getMediaType()) && isPictureMessageHost(url)) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// Same as audio, plus the device name, URI-encoded because it may contain
					// spaces or symbols.
					intent.setDataAndType(Uri.parse(String.format("http://%1$s?token=%2$s&udid=%3$s&dev=%4$s", url, app.getUserPrefs().getToken(), app.getUserPrefs().getDeviceId(), Uri.encode(app.getUserPrefs().getDeviceName()))), "video/*");
					intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					pushActivity(intent);
				}
			}
		}
	}

	@Override
	public boolean onLongClick(final View v) {
		final Post post = (Post) v.getTag();
		// Only image bubbles get the options menu; the method still returns true for any view, so
		// long clicks are always consumed.
		if (v.getId() == R.id.imagepost) {
			if (post != null && "p".equals(post.getMediaType())) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
				dialog.setTitle(R.string.options);
				dialog.setItems(new CharSequence[]{
						getString(R.string.message_options_copy),
						getString(R.string.flag_image)
				}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						if (which == 0) {
							copyMessage(post.getMessage());
						} else if (which == 1) {
							String messageText = post.getMessage();
							if (messageText.startsWith("Picture message link:\n")) {
								messageText = messageText.replaceAll("Picture message link:\n", "");
							}
			
							// Same URL extraction as onClick, stored in mUrlToFlag instead of
							// opened.
							int mediaPos = Post.getMediaPos(messageText, app.getPictureMessageURL(), false);
							if (mediaPos < 0) {
								mediaPos = 0;
							}
							int firstSpace = Post.getMediaSpace(messageText, mediaPos);
						
							if (mediaPos > 0) {
								if (firstSpace > 0) {
									mUrlToFlag = messageText.substring(mediaPos, firstSpace);
								} else {
									mUrlToFlag = messageText.substring(mediaPos);
								}
							} else {
								if (firstSpace > 0) {
									mUrlToFlag = messageText.substring(mediaPos, firstSpace);
								} else {
									mUrlToFlag = messageText;
								}
							}
							
							showDialog(IMAGE_FLAG_DIALOG);
						}
					}
				});
				dialog.show();
			}
		}
		return true;
	}

	@Override
	public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		// With a header added, the list's adapter wraps the bubble adapter, so position maps
		// through it and header or footer rows give null.
		Cursor cursor = (Cursor) mListView.getAdapter().getItem(position);
		if (cursor != null) {
			final Post post = Post.fromCursor(app, PhoneNumberUtil.getInstance(), cursor);
			// Copying is offered only for members who aren't blocked, for non-empty text, and not
			// for "p" or "a" media.
			if (!app.getTextPlusAPI().isMemberBlocked(post.getMemberId()) && !Objects.isNullOrEmpty(post.getMessage()) && !"p".equals(post.getMediaType()) && !"a".equals(post.getMediaType())) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
				dialog.setTitle(R.string.message_options_title);
				dialog.setItems(new CharSequence[]{
						getString(R.string.message_options_copy)
				}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						if (which == 0) {
							copyMessage(post.getMessage());
						}
					}
				});
				dialog.show();
				return true;
			}
		}
		// Returning false leaves the long click unconsumed when no menu was shown.
		return false;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		if (args == null) {
			args = new Bundle();
		}

		convoId = args.getString(INTENT_CONVOID);
		if (convoId == null) {
			// Without a convo id the screen is closed and the lists stay unset.
			getActivity().onBackPressed();

		} else {
			phoneNumberUtil = PhoneNumberUtil.getInstance();
			members = new ArrayList<>();
			voiceNotes = new ArrayList<>();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Players stop on pause so playback never outlives the visible screen.
		for (AudioPlayer voiceNote : voiceNotes) {
			if (voiceNote != null) {
				voiceNote.stopPlayback();
			}
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final ViewGroup root = (ViewGroup) inflater.inflate(R.layout.convo_invite_posts, container, false);

		// LIST
		mListView = (ListView) root.findViewById(R.id.convo_detail_posts_list);
		View headerView = inflater.inflate(R.layout.convo_invite_banner, mListView, false);
		// Header and footer are added unselectable, so tapping them does nothing.
		mListView.addHeaderView(headerView, null, false);
		View footerView = inflater.inflate(R.layout.convo_bubble_alert, mListView, false);
		final TextView title = ((TextView) footerView.findViewById(R.id.convo_bubble_alert_title));
		title.setVisibility(View.GONE);
		final TextView text = ((TextView) footerView.findViewById(R.id.convo_bubble_alert_text));
		text.setVisibility(View.VISIBLE);
		text.setText(R.string.invite_posts_info);
		mListView.addFooterView(footerView, null, false);

		// BUTTONS
		Button button = (Button) root.findViewById(R.id.accept);
		button.setOnClickListener(this);

		button = (Button) root.findViewById(R.id.decline);
		button.setOnClickListener(this);

		return root;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The adapter is made once and reused if the view is rebuilt, keeping its voice note
		// players in the shared list.
		if (mAdapter == null) {
			// This fragment is passed as the adapter's listener for taps, long taps and audio
			// events.
			mAdapter = new BubbleAdapter(getActivity(), app, voiceNotes, null, null, this, this, this, false);
		}
		mListView.setAdapter(mAdapter);

		View root = getView();
		// refetch is false, so a cached invitation is used when one exists.
		updateDisplay(root, false);
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only an OK result from the fullscreen image screen triggers a redraw, such as after an
		// image was flagged there.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case FLAG_IMAGE_REQUEST_CODE:
					if (mAdapter != null) {
						mAdapter.notifyDataSetChanged();
					}
					break;
				default:
					break;
			}
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(final int i, final Bundle bundle) {
		String mediaType = "";
		String mediaUrl;
		int mediaPos = Post.getMediaPos(inviteText, app.getPictureMessageURL(), false);
		// Unlike the click handlers, a missing link leaves mediaType as the empty string rather
		// than scanning from 0.
		if (mediaPos >= 0) {
			int firstSpace = Post.getMediaSpace(inviteText, mediaPos);
			if (firstSpace > 0 && inviteText.length() > firstSpace) {
				mediaUrl = inviteText.substring(mediaPos, firstSpace);
			} else {
				mediaUrl = inviteText.substring(mediaPos);
			}
			Uri uri = Uri.parse(String.format("http://%1$s", mediaUrl));

			final List<String> pathSegments;
			if (uri == null) {
				pathSegments = null;
			} else {
				pathSegments = uri.getPathSegments();
			}
			if (pathSegments != null && !pathSegments.isEmpty()) {
				mediaType = pathSegments.get(0);
			} else {
				// A link with no path gives null, which String.valueOf below writes into the
				// column as the text null.
				mediaType = null;
			}

			if ("c".equals(mediaType)) {
				mediaType = "p";
			}
		}

		// LOADER
		// Quotes inside the literal values are doubled so they stay valid SQL string literals
		CursorLoader loader = new CursorLoader(getActivity(),
				ChatLog.Groups.buildConvoUri(ChatLog.ConvoType.CONVO, convoId),
				new String[]{
						"_id",
						"'1' AS _count",
						"convoId AS convoId",
						"'c' AS type",
						"date AS date",
						"message AS message",
						"'" + String.valueOf(mediaType).replace("'", "''") + "' AS mediaType",
						"' ' AS thumbnailUrl",
						"memberId AS memberId",
						"username AS username",
						"'" + String.valueOf(invitorHandle).replace("'", "''") + "' AS nickname",
						"' ' AS fromPhoneNumber",
						"' ' AS toPhoneNumber",
						"avatarURL AS avatarURL",
						"'" + ChatLog.PostStatus.FETCHED + "' AS status",
						"'0' AS myPost",
				},
				null,
				null,
				"date asc"
		);

		// Rows come from the convo's posts; constant columns make each one look like a fetched,
		// incoming post from the invitor, e.g. a nickname a'b is written as 'a''b'.
		return loader;
	}

	@Override
	public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
		// The loader owns the cursor; swapCursor hands it over without closing the old one.
		mAdapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(final Loader<Cursor> loader) {
		// Clears the adapter so it no longer reads a cursor the loader is about to close.
		mAdapter.swapCursor(null);
	}

	@Override
	public void onAudioStart(final Uri audioFile) {
		app.logEvent("Inbox/VoiceNotePlayed");
		// The current stream is saved first so the later callbacks can put it back; if they run
		// before any start, the field still holds 0.
		audioControlStream = getActivity().getVolumeControlStream();
		getActivity().setVolumeControlStream(VoiceUtils.getWalkieTalkieStream(app));
	}

	@Override
	public void onAudioPause(final Uri audioFile) {
		getActivity().setVolumeControlStream(audioControlStream);
	}

	@Override
	public void onAudioStop(final Uri audioFile) {
		getActivity().setVolumeControlStream(audioControlStream);
	}

	@Override
	public void onAudioComplete(final Uri audioFile) {
		getActivity().setVolumeControlStream(audioControlStream);
	}

	@Override
	public void onAudioError(final Uri audioFile) {
		getActivity().setVolumeControlStream(audioControlStream);
		// Restores the volume stream, then shows the not-playable dialog.
		showDialog(WALKIE_TALKIE_ERROR_DIALOG);
	}

	private boolean isPictureMessageHost(final String url) {
		String base = app.getPictureMessageURL();
		if (base == null || url == null) {
			return false;
		}
		String baseHost = Uri.parse(base).getHost();
		if (baseHost == null) {
			baseHost = Uri.parse(String.format("http://%1$s", base)).getHost();
		}
		String host = Uri.parse(String.format("http://%1$s", url)).getHost();
		// Case-insensitive host match; a URL with no parsable host never matches, so the audio and
		// video intents aren't sent.
		return host != null && host.equalsIgnoreCase(baseHost);
	}

	@SuppressWarnings("deprecation")
	private void copyMessage(final String message) {
		ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		clip.setText(message);
	}

	private void updateDisplay(final View root, boolean refetch) {
		if (root != null) {
			// The cache is consulted first; refetch forces a network request even when an entry
			// exists.
			TextPlusAPI.InvitationData invite = app.getTextPlusAPI().getCachedInvitation(convoId);
			if (refetch || invite == null) {
				app.getTextPlusAPI().getInvitation(convoId, new TextPlusAPI.DataCallback<TextPlusAPI.InvitationData>() {
					@Override
					public void callback(final TextPlusAPI.InvitationData result) {
						if (result != null) {
							inviteGroupDataRecieved(result);
						} else {
							//Update failed, try again after a delay
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									// Retries every 500 ms while the request keeps failing; it
									// ends once getView is null, because the root check then skips
									// the work.
									updateDisplay(getView(), true);
								}
							}, 500L);
						}
					}
				});
			} else {
				inviteGroupDataRecieved(root, invite);
			}
		}
	}

	private void inviteGroupDataRecieved(TextPlusAPI.InvitationData result) {
		inviteGroupDataRecieved(getView(), result);
	}

	private void inviteGroupDataRecieved(View root, TextPlusAPI.InvitationData result) {
		inviteGroupDataRecieved(root, result, null, null);
	}

	/**
	 * The invitor and avatar arguments are always null from the callers here and are not read.
	 */
	private void inviteGroupDataRecieved(View root, final TextPlusAPI.InvitationData result, final LorlavelMember invitor, final Bitmap invitorAvatar) {
		if (root != null) {
			groupCount = result.groupCount;
			members.clear();
			// Results are applied only while the view exists; otherwise the whole call is a no-op.
			members.addAll(result.members);
			inviteText = result.message;
			invitorHandle = result.nickname;

			String memberList = "";
			boolean first = true;
			// Joins display handles with ", ", e.g. two members give "A, B", before the contacts
			// helper reorders them.
			for (ChatMember member : members) {
				if (first) {
					first = false;
				} else {
					memberList = memberList + ", ";
				}
				memberList = memberList + member.getDisplayHandle(app, false);
			}
			memberList = app.getContacts().reorderHandles(memberList);

			// With no nickname, the invitor's handle is parsed as a phone number; a contact name
			// wins, else the international format; an unparsable handle leaves it empty.
			if (TextUtils.isEmpty(invitorHandle)) {
				Phonenumber.PhoneNumber phoneNumber = PhoneUtils.parsePhoneNumber(phoneNumberUtil, result.handle, app.getUserPrefs().getServerAddressBookCountryCode());
				if (phoneNumber != null) {
					String nameFromContacts = app.getContacts().getContactNameForPhone(phoneNumber, null);
					if (nameFromContacts != null) {
						invitorHandle = nameFromContacts;
					} else {
						invitorHandle = phoneNumberUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
					}
				}
			}

			String text;
			text = getString(R.string.invite_posts_text, invitorHandle);
			((TextView) root.findViewById(R.id.convo_invite_banner_title)).setText(text);
			((TextView) root.findViewById(R.id.convo_invite_banner_text)).setText(memberList);

			// Must run after the fields above are set; initLoader keeps an existing loader 0, so
			// later calls reuse its data instead of rebuilding the query.
			getLoaderManager().initLoader(0, null, this);
		}
	}

	private void declineInvitation() {
		// Both buttons are disabled during the request so a second tap can't send another one.
		getView().findViewById(R.id.accept).setEnabled(false);
		getView().findViewById(R.id.decline).setEnabled(false);
		Toast.makeText(getActivity(), getResources().getString(R.string.declining), Toast.LENGTH_LONG).show();

		app.getTextPlusAPI().declineInvitation(convoId, new TextPlusAPI.SimpleCallback() {
			@Override
			public void callback(final Boolean result) {
				View root = getView();
				// The view may be gone by the time the reply arrives, so nothing is touched then.
				if (root == null) {
					return;
				}

				// Only an explicit true counts as declined; null or false re-enable the buttons
				// and show the network error.
				if (result != null && result) {
					popToActivity(BaseConvoListFragment.getIntent(getActivity(), false));
				} else {
					root.findViewById(R.id.accept).setEnabled(true);
					root.findViewById(R.id.decline).setEnabled(true);
					showNetworkErrorAlert();
				}
			}
		});
	}

	private void acceptInvitation() {
		getView().findViewById(R.id.accept).setEnabled(false);
		getView().findViewById(R.id.decline).setEnabled(false);
		Toast.makeText(getActivity(), getResources().getString(R.string.accepting), Toast.LENGTH_LONG).show();

		app.getTextPlusAPI().acceptInvitation(convoId, new TextPlusAPI.DataCallback<TextPlusAPI.AcceptInvitationResult>() {
			@Override
			public void callback(final TextPlusAPI.AcceptInvitationResult result) {
				View root = getView();
				if (root == null) {
					return;
				}

				switch (result) {
					case SUCCESS: {
						// Replaces this screen with the joined conversation's posts.
						setActivity(BaseConvoPostsFragment.getIntent(getActivity(), convoId, 0, true, false));
						break;
					}

					case ALREADY_ACCEPTED: {
						// Already accepted: returns to the conversation list instead of opening
						// the posts.
						popToActivity(BaseConvoListFragment.getIntent(getActivity(), false));
						break;
					}

					default: {
						// Any other result re-enables both buttons and shows the offline alert so
						// the user can try again.
						root.findViewById(R.id.accept).setEnabled(true);
						root.findViewById(R.id.decline).setEnabled(true);
						showAlert(0, R.string.offline_accept_invite);
						break;
					}
				}
			}
		});
	}

	public static Intent getIntent(final Context context, final String convoId) {
		// The activity class comes from the base application, so each app picks the screen that
		// hosts this fragment.
		Intent intent = new Intent(context, BaseApp.getBaseApplication().getConvoInviteActivityClass());
		intent.putExtra(INTENT_CONVOID, convoId);
		return intent;
	}
}
