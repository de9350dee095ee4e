/*
 * Runs one chat conversation screen. A cursor loader over the conversation's stored posts feeds a
 * BubbleAdapter, which is wrapped in a LoadMoreWrapperAdapter with a load-more header. Network
 * calls through app.getTextPlusAPI() fill that store, and the loader redelivers the rows when they
 * change. The input bar holds typed text plus at most one pending media attachment. Sending always
 * goes through textReturned, which may first route the user to the number screen and then calls
 * doSend to post the text or the media. Paging state is shared by the load-more click, the API
 * callbacks and onLoadFinished; subclasses supply the conversation type, page size, title and
 * analytics events.
 */
package com.lorlavel.tplib.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlavel.tplib.R;
import com.lorlavel.tplib.analytics.Analytics;
import com.lorlavel.tplib.model.ChatMember;
import com.lorlavel.tplib.model.LorlavelMember;
import com.lorlavel.tplib.model.Post;
import com.lorlavel.tplib.model.TextPlusAPI;
import com.lorlavel.tplib.model.internal.net.TextPlusRequest;
import com.lorlavel.tplib.provider.ChatLog;
import com.lorlavel.tplib.provider.InviteBannerProvider;
import com.lorlavel.tplib.smslib.model.AudioModel;
import com.lorlavel.tplib.smslib.model.ImageModel;
import com.lorlavel.tplib.smslib.model.MediaModel;
import com.lorlavel.tplib.smslib.util.MmsUtil;
import com.lorlavel.tplib.util.BitmapUtil;
import com.lorlavel.tplib.util.IconListAdapter;
import com.lorlavel.tplib.util.MediaUtils;
import com.lorlavel.tplib.util.Objects;
import com.lorlavel.tplib.util.Pair;
import com.lorlavel.tplib.util.PhoneUtils;
import com.lorlavel.tplib.util.RefreshManager;
import com.lorlavel.tplib.util.UIUtils;
import com.lorlavel.tplib.util.voice.VoiceUtils;
import com.lorlavel.tplib.view.home.BaseHomeActivity;
import com.lorlavel.tplib.view.multimedia.BaseFullscreenImageFragment;
import com.lorlavel.tplib.view.settings.BaseChangeTptnFragment;
import com.lorlavel.tplib.view.user.BaseUserDetailsFragment;
import com.lorlavel.tplib.view.voice.BaseWalkieTalkieFragment;
import com.lorlavel.tplib.widget.AudioPlayer;
import com.lorlavel.tplib.widget.BubbleAdapter;
import com.lorlavel.tplib.widget.ImageFlagDialogFragment;
import com.lorlavel.tplib.widget.LoadMoreWrapperAdapter;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The fragment is its own loader callback, refresh listener and audio listener. It is also the
 * click and long-click listener for the input bar, the list, and the avatar, image and play views
 * that BubbleAdapter builds, since the adapter receives this fragment three times.
 */
public abstract class BasePostsFragment extends BaseWalkieTalkieFragment
        implements LoaderManager.LoaderCallbacks<Cursor>,
                   RefreshManager.RefreshListener,
                   View.OnClickListener,
                   View.OnLongClickListener,
                   AdapterView.OnItemLongClickListener,
                   AudioPlayer.AudioPlayerListener {

    /**
     * Ids passed to showDialog(int) and built in onCreateDialog(int).
     */
    private final static int DIALOG_PICTURE = 1902;
    private final static int WALKIE_TALKIE_ERROR_DIALOG = 1903;
    private final static int DIALOG_GET_NUMBER_SUCCESS = 1904;

    /**
     * Request codes handed to pushActivity and matched in onActivityResult, which only acts on
     * them when the result is RESULT_OK.
     */
    private final static int PICK_PHOTO_REQUEST_CODE = 999;
    private final static int PICK_VIDEO_REQUEST_CODE = 998;
    private final static int PICK_AUDIO_REQUEST_CODE = 997;
    private final static int VOICE_RECOGNITION_REQUEST_CODE = 1000;
    private static final int TPTN_REQUEST_CODE = 1234;
    private static final int CAPTURE_PHOTO_REQUEST_CODE = 996;
    private static final int CAPTURE_VIDEO_REQUEST_CODE = 995;
    private final static int FLAG_IMAGE_REQUEST_CODE = 1001;

    /**
     * Tag passed to showDialog(String) and matched in onCreateDialog(String) to build the image
     * flag dialog.
     */
    private static final String IMAGE_FLAG_DIALOG = "imageFlagDialog";

    /**
     * Argument key read by init. The voice-note URI it holds keeps polling from starting until
     * that note pauses or completes.
     */
    protected static final String EXTRA_AUDIO_URI = "audioUri";

    /**
     * Number of rows in the last cursor delivered to onLoadFinished. Together with mTotalPostCount
     * it decides whether the load-more header offers more pages.
     */
    private int mCurrentPostCount;
    /**
     * Total post count reported by the server's count callback. It stays 0 until the first
     * callback arrives, so until then onLoadFinished treats the end as reached.
     */
    private int mTotalPostCount;
    private View mHeaderView;
    /**
     * True from a load-more click until the next onLoadFinished or a failed fetch. It blocks
     * duplicate page requests and tells onLoadFinished to keep the scroll position.
     */
    private boolean mLoadingMore;
    private ListView mListView;
    private Button refreshButton;
    private BubbleAdapter mAdapter;
    /**
     * Drives both the refresh menu item's visibility and the action bar progress indicator while
     * posts are being fetched.
     */
    private boolean showRefresh;
    private ImageButton attachmentButton;
    /**
     * Drawable resource resolved from the theme attribute in onCreate. It is the picker dialog's
     * icon and is put back on the attachment button after a successful send.
     */
    private int btnAttachment;
    private ImageButton sendButton;
    protected EditText editTextView;
    private TextView counterView;
    /**
     * The single pending attachment. While it is non-null the send button stays enabled even with
     * empty text, and only a successful send clears it.
     */
    private MediaModel attachmentMedia;
    /**
     * Character limit of the input. It starts at 250 and is reduced by the signature length plus 2
     * when a signature is shown.
     */
    private int currentMaxCount;
    /**
     * List shared with BubbleAdapter. Every player in it is stopped in onPause.
     */
    private ArrayList<AudioPlayer> voiceNotes;
    /**
     * While non-null, onResume does not start the RefreshManager. It is cleared when the matching
     * audio pauses or completes.
     */
    private String mAudioToPlay;
    /**
     * Volume control stream saved in onAudioStart. It is restored when playback pauses, stops,
     * completes or fails.
     */
    private int audioControlStream;
    /**
     * URL chosen through the long-press flag option. onCreateDialog(String) reads it to build the
     * flag dialog.
     */
    private String mUrlToFlag;

    /**
     * The last picked or captured image's request code, URI and type. On tablets they are written
     * to the saved state so the preview can be rebuilt in onCreateView.
     */
    private int saveInstanceRequestCode = 0;
    private Uri saveInstanceUri;
    private MmsUtil.AttachmentType saveInstanceAttachmentType;
    /**
     * Never assigned in this class. The loader URI and every API call read whatever value it holds
     * after init.
     */
    protected String convoId;
    protected List<ChatMember> mChatMembers;
    private LoadMoreWrapperAdapter mLoadMoreAdapter;
    protected RefreshManager refreshManager;
    /**
     * Request code that closes this screen through popActivity when it comes back with RESULT_OK.
     */
    public static final int FORCE_HOME = 1;
    Ads ads;
    /**
     * Timestamp of the newest post, fetched on tablets while the list has rows. It is passed to
     * the home activity once the conversation turns out to be deleted.
     */
    private long lastTimestamp;
    private View inviteBanner;
    private InviteBannerProvider inviteBannerProvider;
    private View btnBannerClose;
    /**
     * Updated by the global layout listener in onCreateView using the height-ratio test.
     */
    protected boolean isKeyboardVisible = false;


    protected abstract Analytics.AnalyticsEvent getTextfieldSelectedAnalyticsEvent();

    protected abstract Analytics.AnalyticsEvent getSendMessageButtonPressedAnalyticsEvent();

    protected abstract Analytics.AnalyticsEvent getSendMessageButtonPressedWithAudioAnalyticsEvent();

    protected abstract Analytics.AnalyticsEvent getUserCreatesVoiceNote1();

    protected abstract Analytics.AnalyticsEvent getUserCreatesVoiceNote2();

    protected abstract boolean isCommunity();

    protected abstract ChatLog.ConvoType getConvoType();

    protected abstract void updateTitle();

    /**
     * Used as the request page size and as the load-more threshold. It is also the divisor in the
     * load-more page computation, so it must not be zero.
     */
    protected abstract int getPageSize();

    /**
     * Dispatches on the clicked view's id. Avatar, image and play views carry their Post as the
     * view tag, and a missing tag makes the click a no-op.
     */
    public void onClick(View view) {
        final int viewId = view.getId();
        if (viewId == R.id.input_bar_attachment) {
            showDialog(DIALOG_PICTURE);
        } else if (viewId == R.id.avatar) {
            // Builds a member from the post's sender fields so the details screen can open without
            // a lookup. Support accounts do not open a details screen.
            Post post = (Post) view.getTag();
            if (post != null) {
                LorlavelMember user = new LorlavelMember(post.getMemberId());
                user.setUsername(post.getFromUsername());
                user.setNickname(post.getFromNickname());
                user.setPhone(post.getFromPhoneNumber());
                user.setAvatarURL(post.getAvatarURL());
                if (!user.isTextPlusSupportAccount()) {
                    pushActivity(BaseUserDetailsFragment.getIntent(getActivity(), user));
                }
            }
        } else if (viewId == R.id.imagepost || viewId == R.id.play) {
            Post post = (Post) view.getTag();
            if (post != null) {
                String message = post.getMessage();
                // Strips the prefix so the URL search runs on the bare link text.
                if (message.startsWith("Picture message link:\n")) {
                    message = message.replaceAll("Picture message link:\n", "");
                }
                // A non-positive start from getMediaPos means the extraction starts at index 0. A
                // non-positive end from getMediaSpace means everything after the start is taken.
                // For example, a start of 4 and an end of 12 select characters 4 through 11.
                final int startOfUrl = Post.getMediaPos(
                        message,
                        app.getPictureMessageURL(),
                        false);
                int startOfAttachUrl = startOfUrl > 0 ? startOfUrl : 0;
                int endIndex = Post.getMediaSpace(message, startOfAttachUrl);
                String sUrl = endIndex > 0
                        ? message.substring(startOfAttachUrl, endIndex)
                        : message.substring(startOfAttachUrl);
                // Picture posts open full screen only when the preview is already cached at this
                // view's size and scale type, so a tap before the thumbnail has loaded does
                // nothing.
                if ("p".equals(post.getMediaType())) {
                    String previewUrl = Objects.toString(TextPlusRequest.getImageUri(app, post.getMemberId(), sUrl, false));
                    if (app.getImageLoader().isCached(previewUrl, view.getWidth(), view.getHeight(), ((ImageView) view).getScaleType())) {
                        String imageUrl = Objects.toString(TextPlusRequest.getImageUri(app, post.getMemberId(), sUrl, true));
                        // Launched with FLAG_IMAGE_REQUEST_CODE, so a successful return refreshes
                        // the adapter in onActivityResult.
                        pushActivity(BaseFullscreenImageFragment.getIntent(getActivity(), imageUrl, isCommunity(), post.isMyPost()), FLAG_IMAGE_REQUEST_CODE);
                    }
                } else if ("a".equals(post.getMediaType()) && isMediaServerUrl(sUrl)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    String fileUri = String.format(
                            "http://%1$s?token=%2$s&udid=%3$s",
                            sUrl,
                            app.getUserPrefs().getToken(),
                            app.getUserPrefs().getDeviceId());
                    intent.setDataAndType(Uri.parse(fileUri), "audio/*");
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    pushActivity(intent);
                } else if ("v".equals(post.getMediaType()) && isMediaServerUrl(sUrl)) {

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    String fileUri = String.format(
                            "http://%1$s?token=%2$s&udid=%3$s&dev=%4$s&desiredMimeType=%5$s",
                            sUrl,
                            app.getUserPrefs().getToken(),
                            app.getUserPrefs().getDeviceId(),
                            Uri.encode(app.getUserPrefs().getDeviceName()),
                            "video/mp4");

                    intent.setDataAndType(Uri.parse(fileUri), "video/*");
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    pushActivity(intent);
                }
            }
        } else if (viewId == R.id.refresh_button) {
            refresh();
        } else if (viewId == R.id.input_bar_send) {
            // Sends through textReturned, which rechecks the send button state, so a click during
            // a pending send does nothing.
            textReturned(editTextView.getText());
        } else if (viewId == R.id.input_bar_text) {
            app.getAnalytics().record(getTextfieldSelectedAnalyticsEvent(), null);
        } else if (viewId == R.id.load_more_button) {
            // Ignores clicks while a page is already loading or once every post is local.
            if (!mLoadingMore && mCurrentPostCount < mTotalPostCount) {
                mHeaderView.findViewById(R.id.load_more_button).setVisibility(View.GONE);
                mHeaderView.findViewById(R.id.load_more_progress).setVisibility(View.VISIBLE);
                mHeaderView.findViewById(R.id.load_more_end_reached).setVisibility(View.GONE);
                mLoadingMore = true;
                // Pages are zero-based, and page 0 is the one getPostList fetches. With 40 posts
                // loaded and a page size of 20, ceil(40 / 20) = 2 requests the third page. With 45
                // loaded, ceil(2.25) = 3.
                final int page = (int) Math.ceil((float)mCurrentPostCount / getPageSize());

                // The first callback updates the total count. The second delivers posts and
                // members. On success mLoadingMore stays true, because onLoadFinished resets it
                // once the new rows reach the cursor and uses it to keep the scroll position.
                app.getTextPlusAPI().getPostAndGroup(
                        getConvoType(),
                        convoId,
                        getPageSize(),
                        page,
                        new TextPlusAPI.DataCallback<Integer>() {
                            @Override
                            public void callback(Integer data) {
                                mTotalPostCount = data;
                            }
                        },
                        new TextPlusAPI.DataCallback<Pair<List<Post>, List<ChatMember>>>() {
                            public void callback(Pair<List<Post>, List<ChatMember>> result) {
                                if (result != null) {
                                    mChatMembers = result.getSecond();
                                    updateTitle();
                                } else {
                                    mHeaderView.findViewById(R.id.load_more_button).setVisibility(View.VISIBLE);
                                    mHeaderView.findViewById(R.id.load_more_progress).setVisibility(View.GONE);
                                    mHeaderView.findViewById(R.id.load_more_end_reached).setVisibility(View.GONE);
                                    // The callback can arrive after the fragment has left its
                                    // activity, so the toast is skipped in that case.
                                    if (getActivity() != null) {
                                        Toast.makeText(getActivity(), R.string.load_more_error, Toast.LENGTH_SHORT).show();
                                    }
                                    mLoadingMore = false;
                                }
                            }
                        },
                        0,
                        0L);
            }
        }
    }

    /**
     * Only picture posts on the image view get an options dialog. The method always returns true,
     * so every long press here is consumed even when no dialog appears.
     */
    public boolean onLongClick(View view) {

        final Post post = (Post) view.getTag();
        final int id = view.getId();
        if (id == R.id.imagepost) {

            if (post != null && "p".equals(post.getMediaType())) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.options);
                builder.setItems(new CharSequence[]{getString(R.string.message_options_copy), getString(R.string.flag_image)},
                        new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    // Copies the raw message, including any picture-link prefix.
                                    copyMessage(post.getMessage());
                                } else if (which == 1) {
                                    final String message;

                                    String mMessage = post.getMessage();
                                    if (mMessage.startsWith("Picture message link:\n")) {
                                        message = mMessage.replaceAll("Picture message link:\n", "");
                                    } else {
                                        message = mMessage;
                                    }

                                    // Uses the same extraction as the tap handler. When no URL
                                    // start and no end are found, the whole stripped message
                                    // becomes mUrlToFlag.
                                    final int startOfUrl = Post.getMediaPos(
                                            message,
                                            app.getPictureMessageURL(),
                                            false);
                                    int startOfAttachUrl = startOfUrl > 0 ? startOfUrl : 0;

                                    int endIndex = Post.getMediaSpace(message, startOfAttachUrl);
                                    if (startOfAttachUrl > 0) {
                                        if (endIndex > 0) {
                                            mUrlToFlag = message.substring(startOfAttachUrl, endIndex);
                                        } else {
                                            mUrlToFlag = message.substring(startOfAttachUrl);
                                        }
                                        mMessage.replace(mUrlToFlag, "");
                                    } else if (endIndex > 0) {
                                        mUrlToFlag = message.substring(startOfAttachUrl, endIndex);
                                        mMessage.replace(mUrlToFlag, "");
                                    } else {
                                        mUrlToFlag = message;
                                    }

                                    // The tag routes to onCreateDialog(String), which reads
                                    // mUrlToFlag.
                                    showDialog(IMAGE_FLAG_DIALOG);
                                }
                            }
                        }
                );
                builder.show();
            }
        }
        return true;
    }

    /**
     * Subtracts the list's header view count from the position before asking the list's adapter
     * for the row cursor. It returns true only when the copy dialog was shown, so other presses
     * fall through to the list's default handling.
     */
    public boolean onItemLongClick(AdapterView<?> av, View view, int position, long id) {

        boolean canLongPress = false;
        Cursor cursor = (Cursor) mListView.getAdapter().getItem(position - mListView.getHeaderViewsCount());
        if (cursor != null) {

            final Post post = Post.fromCursor(app, PhoneNumberUtil.getInstance(), cursor);
            // The copy option is offered only for senders that are not blocked, with non-empty
            // text, and for posts that are neither picture nor audio posts.
            if (!app.getTextPlusAPI().isMemberBlocked(post.getMemberId()) && !Objects.isNullOrEmpty(post.getMessage()) &&
                    !"p".equals(post.getMediaType()) &&
                    !"a".equals(post.getMediaType())) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.message_options_title);
                builder.setItems(new CharSequence[]{getString(R.string.message_options_copy)},
                        new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    copyMessage(post.getMessage());
                                }
                            }
                        }
                );
                builder.show();
                canLongPress = true;
            }
        }
        return canLongPress;
    }

    /**
     * Builds the flag dialog only when a URL was chosen. Its callback refreshes the adapter so the
     * flagged image redraws. Every other tag, including the voice recorder tag, goes to the parent
     * class.
     */
    protected DialogFragment onCreateDialog(String tag) {
        if (IMAGE_FLAG_DIALOG.equals(tag) && mUrlToFlag != null) {
            return ImageFlagDialogFragment.newInstance(null, -1L, mUrlToFlag, false, new TextPlusAPI.SimpleCallback() {
                @Override
                public void callback(Boolean result) {
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
        return super.onCreateDialog(tag);
    }

    public Dialog onCreateDialog(int id) {

        Dialog dialog;

        switch (id) {

            case DIALOG_PICTURE: {
                // These two flags decide which rows exist, so the positions of later rows shift
                // when the camera is missing.
                final boolean recordingAvailable = app.isCameraAvailable();
                final boolean audioRecordingAvailable = app.isRecordingSupported();

                List<IconListAdapter.IconListItem> items = new ArrayList<IconListAdapter.IconListItem>();
                // From Honeycomb on, the user's theme picks the light or dark icon set. Older
                // versions always use the light icons.
                if (UIUtils.isHoneycomb()) {
                    if (app.getUserPrefs().getTheme().equalsIgnoreCase("light")) {
                        items.add(new IconListAdapter.IconListItem(getString(R.string.media_pick_picture),
                                R.drawable.ic_dialog_gallery_light));
                        if (recordingAvailable) {
                            items.add(new IconListAdapter.IconListItem(getString(R.string.media_capture_picture),
                                    R.drawable.ic_dialog_camera_light));
                        }
                        if (audioRecordingAvailable) {
                            items.add(new IconListAdapter.IconListItem(getString(R.string.walkie_talkie),
                                    R.drawable.ic_dialog_mic_light));
                        }
                    } else {
                        items.add(new IconListAdapter.IconListItem(getString(R.string.media_pick_picture),
                                R.drawable.ic_dialog_gallery));
                        if (recordingAvailable) {
                            items.add(new IconListAdapter.IconListItem(getString(R.string.media_capture_picture),
                                    R.drawable.ic_dialog_camera));
                        }
                        if (audioRecordingAvailable) {
                            items.add(new IconListAdapter.IconListItem(getString(R.string.walkie_talkie),
                                    R.drawable.ic_dialog_mic));
                        }
                    }
                } else {
                    items.add(new IconListAdapter.IconListItem(getString(R.string.media_pick_picture),
                            R.drawable.ic_dialog_gallery_light));
                    if (recordingAvailable) {
                        items.add(new IconListAdapter.IconListItem(getString(R.string.media_capture_picture),
                                R.drawable.ic_dialog_camera_light));
                    }
                    if (audioRecordingAvailable) {
                        items.add(new IconListAdapter.IconListItem(getString(R.string.walkie_talkie),
                                R.drawable.ic_dialog_mic_light));
                    }
                }

                // The walkie-talkie entry sits right after the capture entry, which only exists with a camera
                final int audioIndex = (recordingAvailable ? 2 : 1) - 1;
                IconListAdapter adapter = new IconListAdapter(getActivity(), items);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.media_select));
                // Uses the theme-resolved attachment drawable from onCreate.
                builder.setIcon(btnAttachment);
                builder.setAdapter(adapter,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, final int item) {
                                Intent intent = null;
                                int requestCode = -1;

                                // Row 0 is always the gallery pick. Row 1 is the camera only when
                                // a camera exists. With a camera, audioIndex is 1 and the
                                // walkie-talkie row at position 2 matches audioIndex + 1. Without
                                // one, audioIndex is 0 and that row sits at position 1, which also
                                // matches audioIndex + 1.
                                if (item == 0) {
                                    intent = MediaUtils.getMediaIntent(MmsUtil.AttachmentType.IMAGE);
                                    requestCode = PICK_PHOTO_REQUEST_CODE;
                                } else if (item == 1 && recordingAvailable) {
                                    intent = MediaUtils.captureMediaIntent(BasePostsFragment.this.getActivity(), MmsUtil.AttachmentType.IMAGE);
                                    requestCode = CAPTURE_PHOTO_REQUEST_CODE;
                                } else if (item == audioIndex) {
                                    intent = MediaUtils.getMediaIntent(MmsUtil.AttachmentType.AUDIO);
                                    requestCode = PICK_AUDIO_REQUEST_CODE;
                                } else if (item == audioIndex + 1) {
                                    // The recorder dialog is built by the parent class from this
                                    // tag. It returns early because no activity is launched.
                                    showDialog("VOICE_RECORDER_DIALOG");
                                    return;
                                }

                                // Stays null when the tapped row matched no branch, and then
                                // nothing is launched.
                                if (intent != null) {
                                    pushActivity(intent, requestCode);
                                }
                            }
                        });

                dialog = builder.create();

                break;
            }
            case WALKIE_TALKIE_ERROR_DIALOG:
                // show() is called on the builder, so the dialog is already visible when it is
                // returned.
                dialog = new AlertDialog.Builder(getActivity())
                        .setTitle(getResources().getString(R.string.error))
                        .setMessage(getResources().getString(R.string.track_not_playable))
                        .setPositiveButton(getResources().getString(android.R.string.ok), null)
                        .setCancelable(false)
                        .show();
                break;
            // Shown after a number was assigned for the Canadian country code. The message
            // includes the formatted new number, and cancelling it resumes the pending send.
            case DIALOG_GET_NUMBER_SUCCESS: {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                builder.setTitle(R.string.success);
                if (app.getUserPrefs().getTptnCountryCode().equals(getString(R.string.country_code_canada))) {
                    builder.setMessage(getString(R.string.get_number_text_success_message_ca,
                            PhoneUtils.formatPhoneNumber(app.getUserPrefs().getTptnPhoneNumber(), app.getUserPrefs().getTptnCountryCode())));
                } else {
                    builder.setMessage(getString(R.string.get_number_text_success_message));
                }

                builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // cancel rather than dismiss, so the OnCancelListener below fires and the
                        // typed text is sent.
                        dialog.cancel();
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        textReturned(editTextView.getText());
                    }
                });
                dialog = builder.create();
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * The refresh item is always disabled and visible only while posts are loading, so it acts as
     * a progress indicator. The compat helper gets the same state for older action bars.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.refresh_menu_items, menu);
        menu.findItem(R.id.menu_refresh).setEnabled(false);
        menu.findItem(R.id.menu_refresh).setVisible(showRefresh);
        if (getActivity() != null && ((BaseActivity) getActivity()).getActivityHelper() != null)
            ((BaseActivity) getActivity()).getActivityHelper().setRefreshActionButtonCompatState(showRefresh);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Stops any earlier RefreshManager before making a new one, so only one polls for this
     * fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        inviteBannerProvider = InviteBannerProvider.getInstance();

        if (refreshManager != null) {
            refreshManager.stop();
        }

        refreshManager = new RefreshManager(app, this);

        voiceNotes = new ArrayList<AudioPlayer>();
        attachmentMedia = null;

        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
        }

        // When init returns false the activity is closed and the rest of the setup, including the
        // theme lookup, character limit and Ads instance, is skipped.
        boolean success = init(args);
        if (!success) {
            popActivity();
        } else {
            int[] attrs = new int[]{R.attr.btnAttachment};
            // The styled attribute lookup falls back to the default attachment drawable when the
            // theme does not define btnAttachment. The TypedArray must be recycled after use.
            TypedArray a = getActivity().obtainStyledAttributes(attrs);
            btnAttachment = a.getResourceId(0, R.drawable.btn_attachment);
            a.recycle();

            currentMaxCount = 250;
            final boolean opts_signature = app.getUserPrefs().getShowSignature();
            if (opts_signature) {
                String sig = app.getUserPrefs().getSignature();
                // A 15-character signature gives 15 + 2 = 17 and a limit of 233. An empty
                // signature leaves 250.
                int sigLen = sig.length();
                if (sigLen > 0) {
                    sigLen += 2;
                }
                currentMaxCount -= sigLen;
            }

            ads = Ads.getInstance();
        }
    }

    /**
     * The default only reads the autoplay audio URI from the arguments. Returning false makes
     * onCreate close the activity.
     */
    protected boolean init(Bundle args) {
        mAudioToPlay = args.getString(EXTRA_AUDIO_URI);
        return true;
    }

    /**
     * Called from getPostList when the banner conditions hold. The conversation partner is
     * captured once here, so both handlers record that member's phone number, which checkNumber
     * later uses to keep the banner hidden.
     */
    void setInviteBanner() {
        app.logEvent("ChatInviteBanner/Shown");
        inviteBanner.setVisibility(View.VISIBLE);
        final ChatMember chatMember = getMember();
        inviteBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.logEvent("ChatInviteBanner/Tapped");
                final String nickname = app.getUserPrefs().getNickname();
                final int spaceIndex = nickname.indexOf(' ');
                // Takes the nickname up to its first space. With a space at index 3, the first
                // three characters are used. Without a space, the whole nickname is used.
                final String firstName = spaceIndex >= 0 ? nickname.substring(0, spaceIndex) : nickname;
                final String inviteText = getString(R.string.invite_sms_body,
                        firstName, app.getFreeMarketLink());
                editTextView.setText(inviteText);
                inviteBanner.setVisibility(View.GONE);
                inviteBannerProvider.saveNumber(chatMember.getPhone().toString());
            }
        });

        btnBannerClose.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    btnBannerClose.setBackgroundColor(getResources().getColor(R.color.invite_banner_blue_down));
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    btnBannerClose.setBackgroundColor(getResources().getColor(R.color.invite_banner_blue));
                }
                return false;
            }
        });

        btnBannerClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.logEvent("ChatInviteBanner/Hidden");
                inviteBannerProvider.saveNumber(chatMember.getPhone().toString());
                inviteBanner.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup parent, Bundle savedInstanceState) {
        // The views must exist before onActivityCreated, which attaches the adapters to mListView.
        final ViewGroup root = (ViewGroup) layoutInflater.inflate(R.layout.convo_detail_posts, parent, false);
        inviteBanner = root.findViewById(R.id.invite_banner);
        btnBannerClose = root.findViewById(R.id.btn_close_banner);

        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Treats the keyboard as shown when this fragment's root is under 60% of the
                // window's height. For example, 900 / 1920 ≈ 0.47 hides the ad. This runs on every
                // layout pass.
                double heightDiff = (double) root.getHeight() / root.getRootView().getHeight();
                if (heightDiff < 0.6) {
                    setAdVisible(false);
                    isKeyboardVisible = true;
                } else {
                    setAdVisible(true);
                    isKeyboardVisible = false;
                }
            }
        });

        mListView = ((ListView) root.findViewById(R.id.convo_detail_posts_list));
        mListView.setOnItemLongClickListener(this);

        refreshButton = ((Button) root.findViewById(R.id.refresh_button));
        refreshButton.setOnClickListener(this);

        attachmentButton = ((ImageButton) root.findViewById(R.id.input_bar_attachment));
        attachmentButton.setOnClickListener(this);

        counterView = ((TextView) root.findViewById(R.id.input_bar_counter));
        // currentMaxCount was already set in onCreate, so the counter starts at 0 out of the
        // limit.
        counterView.setText(String.format("%1$d/%2$d", 0, currentMaxCount));

        sendButton = ((ImageButton) root.findViewById(R.id.input_bar_send));
        // Stays disabled until there is text or an attachment.
        sendButton.setEnabled(false);

        editTextView = ((EditText) root.findViewById(R.id.input_bar_text));
        editTextView.setOnClickListener(this);

        // The length filter uses the limit computed in onCreate. Later changes to currentMaxCount
        // in the watcher do not replace this filter.
        editTextView.getEditableText().setFilters(
                new InputFilter[]{new InputFilter.LengthFilter(currentMaxCount)});

        editTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's send action sends through the same path as the send button.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    textReturned(editTextView.getText());
                    return true;
                }
                return false;
            }
        });
        editTextView.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

                String str = s.toString();

                // Send is enabled when there is text or a pending attachment.
                if (TextUtils.isEmpty(str) && attachmentMedia == null) {
                    sendButton.setEnabled(false);
                } else {
                    sendButton.setEnabled(true);
                }

                // A typed newline sends the message immediately. The newline itself is removed by
                // the trim in textReturned.
                if (str.endsWith("\n")) {
                    textReturned(editTextView.getText());
                } else {
                    // Update chars left indicator.
                    final int count2 = str.trim().length();
                    // The limit never ends up above 250. For example, 233 + 250 = 483 is clamped
                    // back to 250.
                    if (count2 > currentMaxCount) {
                        currentMaxCount += 250;
                        if (currentMaxCount > 250) {
                            currentMaxCount = 250;
                        }
                    }
                    // Only show when char count is 100 or more
                    counterView.setVisibility(count2 >= 100 ? View.VISIBLE : View.GONE);
                    counterView.setText(String.format("%1$d/%2$d", count2, currentMaxCount));
                }
            }

            public void afterTextChanged(Editable s) {
            }
        });

        editTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    app.logEvent("Inbox/ComposeMessage");
                }
            }
        });

        sendButton.setOnClickListener(this);

        // Only on tablets, and only when a picked image was saved. Calling processMediaActivity
        // again rebuilds the attachment and its preview from the saved URI.
        if (UIUtils.isTablet(app) && savedInstanceState != null) {
            boolean wasImagePresent = savedInstanceState.getBoolean("wasImagePresent");
            if (wasImagePresent) {
                saveInstanceRequestCode = savedInstanceState.getInt("saveInstanceRequestCode");
                saveInstanceUri = Uri.parse(savedInstanceState.getString("saveInstanceUri"));
                saveInstanceAttachmentType =
                        (MmsUtil.AttachmentType) savedInstanceState.getSerializable("saveInstanceAttachmentType");

                if (saveInstanceAttachmentType.equals(MmsUtil.AttachmentType.IMAGE)) {
                    processMediaActivity(saveInstanceRequestCode, saveInstanceUri, saveInstanceAttachmentType);
                }
            }
        }

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // The adapter and wrapper are created once and kept if the view is rebuilt. The load-more
        // header is inflated again each time, so the paging counters are reset here too.
        if (mAdapter == null) {
            mAdapter = new BubbleAdapter(
                    getActivity(),
                    app,
                    voiceNotes,
                    mAudioToPlay,
                    null,
                    this,
                    this,
                    this,
                    isCommunity());
        }
        mCurrentPostCount = 0;
        mLoadingMore = false;
        mHeaderView = getActivity().getLayoutInflater().inflate(R.layout.convo_load_more, null);
        mHeaderView.findViewById(R.id.load_more_button).setOnClickListener(this);
        mHeaderView.findViewById(R.id.load_more_button).setVisibility(View.GONE);
        mHeaderView.findViewById(R.id.load_more_progress).setVisibility(View.GONE);
        mHeaderView.findViewById(R.id.load_more_end_reached).setVisibility(View.GONE);

        if (mLoadMoreAdapter == null) {
            mLoadMoreAdapter = new LoadMoreWrapperAdapter(mAdapter);
        }
        mLoadMoreAdapter.setLoadMoreView(mHeaderView);
        // An empty placeholder view is set as the wrapper's empty view, so an empty conversation
        // shows nothing instead.
        mLoadMoreAdapter.setEmptyView(new View(getActivity()));

        mListView.setAdapter(mLoadMoreAdapter);

        // If a loader with id 0 already exists it is reused and its last cursor is delivered
        // again, instead of a new query.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Sorted by ascending date so the newest post is at the bottom.
        return new CursorLoader(
                getActivity(), ChatLog.Posts.buildChatUri(getConvoType(), convoId),
                null, null, null, "date asc");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        // Example with a page size of 20 and 50 posts in total: 40 rows show the load-more button,
        // while 50 rows reach the end and, because 50 > 20, show the end-reached label. Fewer than
        // 20 rows hide the whole header.
        mCurrentPostCount = cursor.getCount();

        boolean isEndReached = mCurrentPostCount >= mTotalPostCount;
        if (isEndReached || mCurrentPostCount < getPageSize()) {
            mHeaderView.findViewById(R.id.load_more_button).setVisibility(View.GONE);
            mHeaderView.findViewById(R.id.load_more_progress).setVisibility(View.GONE);
            if (mCurrentPostCount > getPageSize()) {
                mHeaderView.findViewById(R.id.load_more_end_reached).setVisibility(View.VISIBLE);
            }
        } else {
            mHeaderView.findViewById(R.id.load_more_button).setVisibility(View.VISIBLE);
            mHeaderView.findViewById(R.id.load_more_progress).setVisibility(View.GONE);
            mHeaderView.findViewById(R.id.load_more_end_reached).setVisibility(View.GONE);
        }

        // When older posts are prepended, the method remembers the child two rows below the first
        // visible one and its top offset. After the swap it moves down by the number of rows
        // added. For example, 42 rows becoming 62 with the first visible at 0 gives index 2 + 20 =
        // 22 at the same top.
        int lastItem = mListView.getCount();
        if (lastItem > 1 && mLoadingMore) {
            int oldIndex = mListView.getFirstVisiblePosition() + 2;
            View v = mListView.getChildAt(oldIndex);
            int top = (v == null) ? 0 : v.getTop();
            mAdapter.swapCursor(cursor);
            final int index = mListView.getCount() - lastItem + oldIndex;
            mListView.setSelectionFromTop(index, top);
        } else {
            mAdapter.swapCursor(cursor);
        }

        mLoadingMore = false;

        // On tablets an empty cursor triggers a check for whether the conversation was deleted, so
        // the home activity can react. Otherwise the newest post's timestamp is stored for that
        // later call.
        if (UIUtils.isTablet(app)) {
            if (cursor == null || cursor.getCount() == 0) {
                app.getTextPlusAPI().isConvoDeleted(getConvoType(), convoId, new TextPlusAPI.SimpleCallback() {
                    public void callback(Boolean data) {
                        final Context context = getActivity();
                        // The instanceof check also covers a null activity when the callback
                        // arrives after the fragment has detached.
                        if (context instanceof BaseHomeActivity && data) {
                            BaseHomeActivity home = (BaseHomeActivity) getActivity();
                            home.onEmptyList(BasePostsFragment.this, lastTimestamp);
                        }
                    }
                });

            } else {
                app.getTextPlusAPI().getLastChatPostTimestamp(getConvoType(), convoId, new TextPlusAPI.DataCallback<Long>() {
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
        // Releases the adapter's hold on the cursor the loader is about to close.
        mAdapter.swapCursor(null);
    }

    /**
     * Saves the current volume stream first, so pause, stop, completion and error can put it back
     * after the volume keys were routed to the walkie-talkie stream.
     */
    public void onAudioStart(Uri audioUri) {
        app.logEvent("Inbox/VoiceNotePlayed");
        audioControlStream = getActivity().getVolumeControlStream();
        getActivity().setVolumeControlStream(VoiceUtils.getWalkieTalkieStream(app));
    }

    public void onAudioPause(Uri audioUri) {

        getActivity().setVolumeControlStream(audioControlStream);

        // When the autoplay note pauses, the method clears it and starts the polling that onResume
        // held back, but only while the activity is active.
        if (mAudioToPlay != null && audioUri.toString().contains(mAudioToPlay)) {
            mAudioToPlay = null;
            if (((BaseActivity) getActivity()).isActive()) {
                refreshManager.start();
            }
        }
    }

    public void onAudioStop(Uri audioUri) {
        getActivity().setVolumeControlStream(audioControlStream);
    }

    /**
     * Only for conversations with exactly two members. It returns whichever member is not the
     * current user, or null otherwise.
     */
    private ChatMember getMember() {
        ChatMember contactMember = null;
        if (mChatMembers != null && mChatMembers.size() == 2) {
            contactMember = mChatMembers.get(0);
            ChatMember myMember = contactMember;
            if (myMember.isSelf(app.getUserPrefs())) {
                contactMember = mChatMembers.get(1);
            }
        }

        return contactMember;
    }

    public void onAudioComplete(Uri audioUri) {

        getActivity().setVolumeControlStream(audioControlStream);

        if (mAudioToPlay != null && audioUri.toString().contains(mAudioToPlay)) {

            mAudioToPlay = null;

            // if the Activity is active!
            if (((BaseActivity) getActivity()).isActive()) {
                refreshManager.start();
            }
        }
    }

    /**
     * Restores the volume stream before showing the unplayable-track dialog.
     */
    public void onAudioError(Uri audioUri) {
        getActivity().setVolumeControlStream(audioControlStream);
        showDialog(WALKIE_TALKIE_ERROR_DIALOG);
    }

    public String getConvoId() {
        return convoId;
    }

    /**
     * Shows progress, hides the refresh button and fetches page 0 together with the member list.
     * The count callback sets mTotalPostCount, and the rows arrive through the loader rather than
     * through this result.
     */
    private void getPostList() {

        showRefresh = true;
        if (getActivity() != null && ((BaseActivity) getActivity()).getActivityHelper() != null)
            ((BaseActivity) getActivity()).getActivityHelper().showRefreshProgress(showRefresh);
        refreshButton.setVisibility(View.GONE);
        app.getTextPlusAPI().getPostsAndMembers(
                convoId,
                getConvoType(),
                getPageSize(),
                0,
                new TextPlusAPI.DataCallback<Integer>() {
                    public void callback(Integer result) {
                        mTotalPostCount = result;
                    }
                },
                new TextPlusAPI.DataCallback<Pair<List<Post>, List<ChatMember>>>() {

                    public void callback(Pair<List<Post>, List<ChatMember>> result) {

                        if (result != null) {

                            showRefresh = false;
                            if (getActivity() != null && ((BaseActivity) getActivity()).getActivityHelper() != null)
                                ((BaseActivity) getActivity()).getActivityHelper()
                                        .showRefreshProgress(showRefresh);

                            // Marks the conversation read only after a successful fetch. Members
                            // are stored before updateTitle and getMember read them.
                            markPostsRead();
                            mChatMembers = result.getSecond();
                            updateTitle();

                            ChatMember chatmember = getMember();

                            // The banner needs the switch on, a one-to-one partner who is not a
                            // support account and has no username, and a phone number that has not
                            // been saved yet.
                            if (app.getUserPrefs().getInviteBannerSwitch() &&
                                    chatmember != null &&
                                    !new LorlavelMember(chatmember).isTextPlusSupportAccount() &&
                                    chatmember.getUsername() == null &&
                                    !inviteBannerProvider.checkNumber(chatmember.getPhone().toString())) {
                                setInviteBanner();
                            }

                        } else {
                            // Posted to the main looper because it touches views. After one second
                            // the progress is cleared and the refresh button comes back for a
                            // retry.
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                public void run() {
                                    showRefresh = false;
                                    if (getActivity() != null && ((BaseActivity) getActivity()).getActivityHelper() != null)
                                        ((BaseActivity) getActivity()).getActivityHelper()
                                                .showRefreshProgress(showRefresh);
                                    refreshButton.setVisibility(View.VISIBLE);
                                }
                            }, 1000);
                        }
                    }
                }
        );
    }

    private void markPostsRead() {
        // The result is ignored, so a failed mark-read has no visible effect here.
        app.getTextPlusAPI().markConvoRead(convoId, new TextPlusAPI.SimpleCallback() {
            public void callback(Boolean result) {
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Polling is held back while an autoplay voice note is pending. onAudioPause and
        // onAudioComplete start it later.
        if (this.mAudioToPlay == null) {
            refreshManager.start();
        }

        // The ad starts hidden. The layout listener in onCreateView shows it again when the
        // keyboard is not up.
        setAdVisible(false);
    }


    @Override
    public void onStart() {
        super.onStart();
        // Resets the shared Ads state each time the fragment starts.
        ads.adLoaded = false;
        ads.setValue(false);
    }


    @Override
    public void onPause() {
        super.onPause();

        // Stops polling and every voice note, so nothing keeps playing or fetching while the
        // screen is paused.
        refreshManager.stop();

        for (AudioPlayer player : voiceNotes) {
            if (player != null) {
                player.stopPlayback();
            }
        }
    }

    /**
     * Called by the refresh button. It runs a full fetch of the first page.
     */
    public void refresh() {
        getPostList();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            // Some apps return no data Intent, so the URI may be null here.
            Uri uri = (data != null) ? data.getData() : null;
            switch (requestCode) {
                case PICK_PHOTO_REQUEST_CODE:
                    // A picked or captured image is also remembered for the tablet saved state in
                    // onSaveInstanceState.
                    processMediaActivity(requestCode, uri, MmsUtil.AttachmentType.IMAGE);
                    saveInstanceRequestCode = requestCode;
                    saveInstanceUri = uri;
                    saveInstanceAttachmentType = MmsUtil.AttachmentType.IMAGE;
                    break;

                case PICK_VIDEO_REQUEST_CODE:
                case CAPTURE_VIDEO_REQUEST_CODE:
                    processMediaActivity(requestCode, uri, MmsUtil.AttachmentType.VIDEO);
                    break;

                case CAPTURE_PHOTO_REQUEST_CODE:
                    // When the camera returns no URI, the method falls back to BitmapUtil's
                    // temporary photo file.
                    if (uri == null) {
                        uri = Uri.fromFile(BitmapUtil.getTempPhotoFile());
                    }
                    processMediaActivity(requestCode, uri, MmsUtil.AttachmentType.IMAGE);
                    saveInstanceRequestCode = requestCode;
                    saveInstanceUri = uri;
                    saveInstanceAttachmentType = MmsUtil.AttachmentType.IMAGE;
                    break;

                case VOICE_RECOGNITION_REQUEST_CODE:
                    // The first recognition result replaces the input text. An empty result list
                    // leaves the text unchanged.
                    ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

                    if (matches.size() != 0) {
                        editTextView.setText(matches.get(0));
                    }
                    break;
                case PICK_AUDIO_REQUEST_CODE:
                case 994: // Audio recording
                    // Results from request code 994 are also auto-sent by processMediaActivity.
                    processMediaActivity(requestCode, uri, MmsUtil.AttachmentType.AUDIO);
                    break;
                case FLAG_IMAGE_REQUEST_CODE:

                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }

                    break;
                case TPTN_REQUEST_CODE: {
                    // On success with the Canadian country code, the dialog's cancel sends the
                    // text. Any other country sends the text still in the field right away.
                    boolean success = data.getBooleanExtra("resultKey", false);

                    if (success) {
                        if (app.getUserPrefs().getTptnCountryCode().equals(getString(R.string.country_code_canada))) {
                            showDialog(DIALOG_GET_NUMBER_SUCCESS);
                        } else {
                            textReturned(editTextView.getText());
                        }
                    }

                    break;
                }
                case FORCE_HOME:
                    popActivity();
                    break;
                default:
                    // do nothing
                    break;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Only tablets with an image bitmap attachment store the restore keys. Phones with an
        // attachment write nothing, and onCreateView reads the keys only on tablets.
        super.onSaveInstanceState(bundle);
        if (attachmentMedia == null)
            bundle.putBoolean("wasImagePresent", false);
        else if (UIUtils.isTablet(app)) {
            if (!(attachmentMedia instanceof ImageModel) || ((ImageModel) attachmentMedia).getBitmap() == null) {
                bundle.putBoolean("wasImagePresent", false);
            } else {
                bundle.putBoolean("wasImagePresent", true);
                bundle.putInt("saveInstanceRequestCode", saveInstanceRequestCode);
                bundle.putString("saveInstanceUri", saveInstanceUri.toString());
                bundle.putSerializable("saveInstanceAttachmentType", saveInstanceAttachmentType);
            }
        }
    }

    @Override
    public void processMediaActivity(int requestCode, Uri uri, MmsUtil.AttachmentType type) {
        // A null URI or a failed processing step leaves the current attachment untouched.
        // Otherwise the new media replaces it.
        if (uri != null) {
            MediaModel media = MediaUtils.processMediaActivity(getActivity(), uri, type);

            if (media != null) {

                if (media instanceof AudioModel) {
                    // Voice notes log two events, the second carrying the recorded duration.
                    app.getAnalytics().record(getUserCreatesVoiceNote1(), null);
                    int duration = media.getDuration();
                    app.getAnalytics().record(getUserCreatesVoiceNote2(), String.valueOf(duration));
                }

                attachmentMedia = media;

                switch (type) {
                    case IMAGE:

                        attachmentButton.setImageBitmap(BitmapUtil.cropAndScale(((ImageModel) media).getBitmap(),
                                getActivity().getResources().getDimensionPixelSize(R.dimen.attachment_preview_size)));
                        sendButton.setEnabled(true);

                        break;

                    case VIDEO:
                        Bitmap videoBitmap = MmsUtil.createVideoThumbnail(getActivity(), uri);
                        // When no video thumbnail can be made, the attachment is still stored but
                        // the preview and send button are left as they were.
                        if (videoBitmap != null) {
                            attachmentButton.setImageBitmap(
                                    BitmapUtil.cropAndScale(videoBitmap,
                                            getActivity().getResources().getDimensionPixelSize(R.dimen.attachment_preview_size)));
                            sendButton.setEnabled(true);
                        }
                        break;

                    case AUDIO:
                        app.logEvent("Inbox/VoiceNoteRecorded");
                        attachmentButton.setImageResource(R.drawable.btn_audio_attached);
                        sendButton.setEnabled(true);

                        // Recordings from request code 994 are sent at once. performClick goes
                        // through onClick and then textReturned.
                        if (requestCode == 994) {
                            sendButton.performClick();
                        }

                        break;
                    default:
                        // do nothing
                        break;
                }
            }
        }
    }

    private boolean isMediaServerUrl(String url) {
        final String base = app.getPictureMessageURL();
        if (url == null || base == null) {
            return false;
        }
        final String host = Uri.parse("http://" + url).getHost();
        final String baseHost = Uri.parse(base.contains("://") ? base : "http://" + base).getHost();
        return host != null && baseHost != null && host.equalsIgnoreCase(baseHost);
    }

    private void copyMessage(String message) {
        // Uses the legacy text ClipboardManager, which takes plain text through setText.
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setText(message);
    }

    /**
     * Nothing is sent in a two-member conversation whose first member is a support account.
     * Requiring the send button to be enabled blocks a second send while doSend has it disabled.
     */
    private void textReturned(CharSequence text) {

        boolean isTextPlusSupportConvo = false;

        if (mChatMembers != null && mChatMembers.size() == 2) {
            LorlavelMember user = new LorlavelMember(mChatMembers.get(0));
            if (user.isTextPlusSupportAccount()) {
                isTextPlusSupportConvo = true;
            }
        }

        if (text != null && sendButton.isEnabled() && !isTextPlusSupportConvo) {
            app.logEvent((attachmentMedia != null && attachmentMedia.isAudio()) ? "Inbox/SendMessageWithVoiceNote"
                    : "Inbox/SendMessage");

            final String body = text.toString().trim();

            // The result callback runs once per send attempt. On success it clears the text and
            // attachment only while the view still exists. Alerts for a kick or a failure appear
            // only if the fragment is visible. In every case input is re-enabled, but send is
            // re-enabled only when text or an attachment is left.
            final TextPlusAPI.DataCallback<TextPlusAPI.PostResult> callback = new TextPlusAPI.DataCallback<TextPlusAPI.PostResult>() {
                public void callback(TextPlusAPI.PostResult result) {

                    switch (result) {
                        case SUCCESS:
                            final View root = getView();
                            if (root != null) {
                                editTextView.getText().clear();
                                if (attachmentMedia != null) {
                                    attachmentMedia = null;
                                    attachmentButton.setImageResource(btnAttachment);
                                }

                                // Records the first-ever message once, then clears the preference
                                // so it is not recorded again.
                                if (app.getUserPrefs().getFirstMessage()) {
                                    app.trackFirstMessage();
                                    app.getUserPrefs().edit().setFirstMessage(false).commit();
                                }
                            }

                            break;
                        case KICKED: {
                            if (getUserVisibleHint()) {
                                showAlert(R.string.convo_you_were_kicked_title, R.string.convo_you_were_kicked);
                            }
                            break;
                        }
                        default: {
                            if (getUserVisibleHint()) {
                                showAlert(R.string.error_sending_message_title, R.string.error_sending_message);
                            }
                            break;
                        }
                    }

                    editTextView.setHint(R.string.detail_posts_cmd);
                    editTextView.setEnabled(true);

                    if (!TextUtils.isEmpty(editTextView.getText().toString()) || attachmentMedia != null) {
                        sendButton.setEnabled(true);
                    }
                }
            };

            

            // Offline, the method shows an alert and keeps the text for a later try.
            if (!app.isNetworkConnected()) {
                showAlert(0, R.string.offline_chat);

            } else if (body.length() > 0 || attachmentMedia != null) {

                // When the number feature is on and the user has no number, the input is locked
                // while cached members load, outside communities. A member without a username, or
                // a guest, who has a phone number sends the user to the number screen. Its result
                // comes back through TPTN_REQUEST_CODE and resumes the send.
                if (app.isTptnEnabled() && app.getUserPrefs().getTptnPhoneNumber() == null && !isCommunity()) {

                    editTextView.setEnabled(false);
                    sendButton.setEnabled(false);

                    app.getTextPlusAPI().getCachedChatMembers(
                            isCommunity() ? ChatLog.ConvoType.COMMUNITY : ChatLog.ConvoType.CONVO,
                            convoId,
                            new TextPlusAPI.CollectionCallback<ChatMember>() {

                                public void callback(Collection<ChatMember> chatMembers) {

                                    // The input is unlocked as soon as the members arrive,
                                    // whichever way the send proceeds.
                                    editTextView.setEnabled(true);
                                    sendButton.setEnabled(true);

                                    boolean showGetNumberDialog = false;
                                    for (ChatMember chatMember : chatMembers) {
                                        if ((chatMember.getUsername() == null || chatMember.getUsername().isGuest()) && chatMember.getPhone() != null) {
                                            showGetNumberDialog = true;
                                            break;
                                        }
                                    }

                                    if (showGetNumberDialog) {

                                        final String countryCode = getApp().getUserPrefs().getTptnCountryCode();

                                        // Only the United States country code shows the button
                                        // variant. Every other code shows the text variant.
                                        final boolean showButton = getString(R.string.country_code_united_states).equals(countryCode);
                                        final boolean showText = !showButton;
                                        app.setShowTptnAssignedModal(showButton);
                                        pushActivity(BaseChangeTptnFragment.getIntent(getActivity(), countryCode, showButton, showText), TPTN_REQUEST_CODE);

                                    } else {
                                        doSend(body, callback);
                                    }
                                }
                            });

                } else {
                    doSend(body, callback);
                }
            }
        }
    }

    /**
     * Disables input so textReturned ignores further sends until the callback re-enables it. It
     * also hides the keyboard and posts either plain text or the attachment with the text as its
     * message.
     */
    private void doSend(String message, TextPlusAPI.DataCallback<TextPlusAPI.PostResult> callback) {

        editTextView.setEnabled(false);
        sendButton.setEnabled(false);

        setSoftKeyboardVisible(editTextView, false);

        Toast.makeText(getActivity(), R.string.sending, Toast.LENGTH_LONG).show();

        if (attachmentMedia == null) {
            app.getAnalytics().record(getSendMessageButtonPressedAnalyticsEvent(), null);
            app.getTextPlusAPI().postToConvo(convoId, message, callback);
        } else {
            if (attachmentMedia.isAudio()) {
                app.getAnalytics().record(getSendMessageButtonPressedWithAudioAnalyticsEvent(), null);
            }
            app.getTextPlusAPI().postMediaMessage(convoId, message, attachmentMedia, callback);
        }

        // The waiting hint stays until the result callback restores the normal hint.
        editTextView.setHint(R.string.detail_posts_Wait);
    }
}
