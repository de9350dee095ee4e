/*
 * Shows incoming conversation and SMS/MMS notifications as swipeable pages in a popup window, one
 * page per notification, with up to 15 pages at once. Each launch intent's extras become a
 * PopupData item in dataList, and setupView and updateData build a page for it in the Workspace,
 * plus a dot in the indicator row once there are two or more pages. Reply drafts and their
 * selections are kept in arrays indexed like dataList, so the drafts survive layout rebuilds and
 * page removals. Sending a reply, declining an invite or dismissing removes pages or closes the
 * popup. The static newPopup methods build the launch intent and wait for the phone to become idle
 * before showing it.
 */
package com.lorlavel.tplib.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.R;
import com.lorlavel.tplib.analytics.Analytics;
import com.lorlavel.tplib.data.PopupData;
import com.lorlavel.tplib.data.Username;
import com.lorlavel.tplib.model.BaseContacts;
import com.lorlavel.tplib.model.Contacts;
import com.lorlavel.tplib.model.LorlavelMember;
import com.lorlavel.tplib.model.TextPlusAPI;
import com.lorlavel.tplib.model.sms.SMSContacts;
import com.lorlavel.tplib.service.Notifier;
import com.lorlavel.tplib.smslib.transaction.SmsTransaction;
import com.lorlavel.tplib.smslib.util.MessageUtil;
import com.lorlavel.tplib.util.ActivityHelper;
import com.lorlavel.tplib.util.Objects;
import com.lorlavel.tplib.util.PhoneUtils;
import com.lorlavel.tplib.util.UIUtils;
import com.lorlavel.tplib.view.convo.BaseConvoInviteFragment;
import com.lorlavel.tplib.view.convo.BaseConvoPostsFragment;
import com.lorlavel.tplib.view.home.BaseHomeActivity;
import com.lorlavel.tplib.view.sms.BaseSMSPostsFragment;
import com.lorlavel.tplib.view.startup.BaseInitActivity;
import com.lorlavel.tplib.widget.Workspace;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Left abstract; the concrete popup class is supplied by the app through getPopupActivityClass,
 * which newPopup uses as the intent target.
 */
public abstract class BasePopupActivity extends Activity {

    /**
     * Extra keys shared by newPopup, which writes them into the intent, and addView, which reads
     * them back; the two sides must use the same keys or a field arrives as null.
     */
    private static final String EXTRA_CONVOID = "convoId";
    private static final String EXTRA_CONVOTYPE = "convoType";
    private static final String EXTRA_COMMUNITY_NAME = "communityName";
    private static final String EXTRA_MEMBERID = "memberId";
    private static final String EXTRA_ADDRESS = "address";
    private static final String EXTRA_NAME = "name";
    private static final String EXTRA_TIMESTAMP = "timestamp";
    private static final String EXTRA_MESSAGE = "message";
    private static final String EXTRA_MEDIA_TYPE = "mediaType";
    private static final String EXTRA_MEDIA_URL = "mediaUrl";
    private static final String EXTRA_AVATAR_URL = "avatarURL";
    /**
     * Maximum number of pages. The replies and selection arrays are sized to it, and addView
     * ignores any notification that arrives once this many pages exist.
     */
    private static final int POPUP_LIMIT = 15;
    private static final int TYPE_SMS = 0;
    private static final int TYPE_TP = 1;

    /**
     * Application object cast from getApplication; it supplies preferences, contacts, analytics,
     * the image loader and the network API used throughout.
     */
    private BaseApp app;

    private SmsTransaction util;
    private MessageUtil msgUtil;
    private InputMethodManager imm;
    private LayoutInflater mLayoutInflater;
    private Workspace workspace;
    private Workspace.OnScreenChangeListener screenChangeListener;
    private LinearLayout indicator;
    /**
     * One entry per visible page, in the same order as the Workspace children and the indicator
     * dots, so an index into dataList also selects the matching view and dot.
     */
    private ArrayList<PopupData> dataList;
    /**
     * Index of the page currently shown; updatePosition is the usual place it changes, and the
     * draft arrays are saved at this index.
     */
    private int currentPosition;
    /**
     * Draft reply text per page, saved before the layout is rebuilt or a new page is added and
     * written back into the EditText by updateData.
     */
    private String[] replies;
    /**
     * Saved cursor or selection bounds for each draft, used with the replies array to restore the
     * selection when a page is rebuilt.
     */
    private int[] selectionStart;
    private int[] selectionEnd;
    /**
     * Number of characters reserved for the user's signature; it is subtracted from the
     * 250-character limit for non-SMS replies.
     */
    private int signatureLength = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.popup);

        // Set before checkLaunch because checkLaunch reads the init activity class from the app
        // object.
        app = (BaseApp) getApplication();
        util = new SmsTransaction(this);
        msgUtil = new MessageUtil(this);

        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        mLayoutInflater = LayoutInflater.from(this);

        // The draft arrays below are always allocated at the full POPUP_LIMIT size, so any page
        // index below 15 can be written without a bounds check.
        if (dataList == null) {
            dataList = new ArrayList<>();
        }
        replies = new String[POPUP_LIMIT];
        selectionStart = new int[POPUP_LIMIT];
        selectionEnd = new int[POPUP_LIMIT];

        Intent intent = getIntent();
        // Runs first so that a launch from the recent-apps list is sent to the init screen instead
        // of showing an old notification.
        checkLaunch(intent);
        Bundle extras = intent.getExtras();
        if (extras == null) {
            finish();
        }

        // Adds FLAG_LAYOUT_NO_LIMITS to the window flags, letting the popup window extend beyond
        // the screen decorations.
        WindowManager.LayoutParams layout = getWindow().getAttributes();
        layout.flags = layout.flags | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        getWindow().setAttributes(layout);

        workspace = (Workspace) findViewById(R.id.popup_workspace);
        // One listener object is kept in a field so onConfigurationChanged can attach the same
        // instance to the newly inflated Workspace.
        screenChangeListener = new Workspace.OnScreenChangeListener() {

            @Override
            public void onScreenChanging(View newScreen, int newScreenIndex) {
            }

            // Fires once a swipe settles: the dots and currentPosition follow the new page, and
            // focus moves to that page's views.
            @Override
            public void onScreenChanged(View newScreen, int newScreenIndex) {
                // Restore focus to indicate which item is now current
                updatePosition(newScreenIndex);
                newScreen.requestFocus();
            }
        };
        workspace.setOnScreenChangeListener(screenChangeListener, false);

        // With existing items each page and its dot are rebuilt; otherwise the first page is
        // created from this launch's extras.
        int size = dataList.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                restoreView(i);
            }
            workspace.setCurrentScreen(currentPosition);
        } else {
            addView(extras);
        }

        // Looked up after the first page is built; addView only touches the indicator once a
        // second item exists, so it is not needed for the first page.
        indicator = (LinearLayout) findViewById(R.id.popup_indicator);
        currentPosition = 0;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A popup that is already open gets later notifications here; each set of extras is added
        // as a new page unless the 15-page limit has been reached.
        checkLaunch(intent);
        Bundle extras = intent.getExtras();
        if (extras != null) {
            addView(extras);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Rebuilds the layout for the new configuration while keeping dataList and the drafts, so
        // every page comes back with its text and selection.
        super.onConfigurationChanged(newConfig);

        // Saves the visible page's draft first, because its EditText is discarded with the old
        // layout and updateData reads the text back from replies.
        ViewHolder holder = null;
        View v = getCurrentChild();
        if (v != null) {
            holder = (ViewHolder) v.getTag();
        }
        if (holder != null) {
            replies[currentPosition] = holder.editTextView.getText().toString();
            selectionStart[currentPosition] = holder.editTextView.getSelectionStart();
            selectionEnd[currentPosition] = holder.editTextView.getSelectionEnd();
        }

        // The old Workspace and indicator are emptied before setContentView replaces them, so the
        // old views no longer hold the pages.
        workspace.removeAllViews();
        indicator.removeAllViews();
        indicator.setVisibility(View.GONE);

        // Re-inflating the layout gives new Workspace and indicator views, and both fields must be
        // looked up again before restoreView adds to them.
        setContentView(R.layout.popup);

        workspace = (Workspace) findViewById(R.id.popup_workspace);
        workspace.setOnScreenChangeListener(screenChangeListener, false);
        indicator = (LinearLayout) findViewById(R.id.popup_indicator);

        int size = dataList.size();
        for (int i = 0; i < size; i++) {
            restoreView(i);
        }
        // Jumps straight to the saved page; restorePosition then moves the active dot there,
        // because restoreView marks dot 0 as the active one.
        workspace.setCurrentScreenNow(currentPosition);
        restorePosition();
    }

    /**
     * Returns null when the Workspace has no child at currentPosition; callers check for that
     * before reading the ViewHolder tag.
     */
    private View getCurrentChild() {
        return workspace.getChildAt(currentPosition);
    }

    /**
     * FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY is set when the intent is replayed from the recent-apps
     * list; such an intent is treated as stale, so the init activity starts and the popup closes.
     */
    private void checkLaunch(Intent intent) {
        // When launched from recent apps, open the init screen instead of the popup
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) > 0) {
            Intent gotoIntent = new Intent(this, app.getInitActivityClass());
            startActivity(gotoIntent);
            closePopup();
        }
    }

    /**
     * Turns one set of extras into a PopupData item and a page. A missing timestamp reads as 0
     * from getLong and becomes the epoch Date.
     */
    private void addView(Bundle extras) {
        if (dataList.size() < POPUP_LIMIT) {
            String cid = extras.getString(EXTRA_CONVOID);
            String convoType = extras.getString(EXTRA_CONVOTYPE);
            String memberId = extras.getString(EXTRA_MEMBERID);
            String address = extras.getString(EXTRA_ADDRESS);
            String name = extras.getString(EXTRA_NAME);
            String avatarURL = extras.getString(EXTRA_AVATAR_URL);
            PopupData data = PopupData.item(cid, convoType, memberId,
                    address, name, new Date(extras.getLong(EXTRA_TIMESTAMP)),
                    extras.getString(EXTRA_MESSAGE), extras.getString(EXTRA_MEDIA_TYPE),
                    extras.getString(EXTRA_MEDIA_URL), avatarURL);
            dataList.add(data);

            // Before a new page appears, the current page's draft is saved so that it can be
            // restored by index later.
            if (dataList.size() > 1) {
                ViewHolder holder = null;
                View v = getCurrentChild();
                if (v != null) {
                    holder = (ViewHolder) v.getTag();
                }
                if (holder != null) {
                    replies[currentPosition] = holder.editTextView.getText().toString();
                    selectionStart[currentPosition] = holder.editTextView.getSelectionStart();
                    selectionEnd[currentPosition] = holder.editTextView.getSelectionEnd();
                }

                // Going from one page to two creates the indicator: an active dot for page 0 is
                // added first, then a default dot for the new page below, so the row has two dots.
                if (dataList.size() == 2) {
                    indicator.setVisibility(View.VISIBLE);
                    ImageView activeImg = new ImageView(this);
                    activeImg.setImageResource(R.drawable.page_indicator_active);
                    indicator.addView(activeImg);
                }

                // Each dot after the first has a left margin of 4 units scaled by the app's UI
                // scale; at a scale of 1.5 that is (int) 6.0 = 6 pixels.
                ImageView img = new ImageView(this);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins((int) (4 * app.getUIScale()), 0, 0, 0);
                img.setImageResource(R.drawable.page_indicator_default);
                img.setLayoutParams(params);
                indicator.addView(img);
            }

            // The new page always goes to the end of the Workspace, matching the index of the item
            // just appended to dataList.
            workspace.addView(setupView(dataList.size() - 1, null, workspace));
        }
    }

    /**
     * Rebuilds page and dot for an existing item. Called in index order from 0, so position 1
     * creates the indicator with an active dot for page 0, then each later position adds a default
     * dot.
     */
    private void restoreView(int position) {
        if (position > 0) {
            if (position == 1) {
                indicator.setVisibility(View.VISIBLE);
                ImageView activeImg = new ImageView(this);
                activeImg.setImageResource(R.drawable.page_indicator_active);
                indicator.addView(activeImg);
            }

            ImageView img = new ImageView(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins((int) (4 * app.getUIScale()), 0, 0, 0);
            img.setImageResource(R.drawable.page_indicator_default);
            img.setLayoutParams(params);
            indicator.addView(img);
        }

        workspace.addView(setupView(position, null, workspace));
    }

    /**
     * Caches the child views of one inflated page. It is stored as the page's tag, so setupView,
     * the draft-saving code and the listeners reach the views without searching again.
     */
    private class ViewHolder {
        NetworkImageView avatar;
        TextView name;
        ImageButton replyButton;
        Button viewButton;
        Button closeButton;
        ImageView picIcon;
        TextView time;
        TextView message;
        EditText editTextView;
    }

    /**
     * Follows the list-adapter pattern: a null convertView inflates popup_details without
     * attaching it to the parent, and a non-null one reuses its tagged holder. Both paths fill the
     * page from dataList at the given position.
     */
    private View setupView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.popup_details, parent, false);
            holder = new ViewHolder();
            holder.avatar = (NetworkImageView) convertView.findViewById(R.id.popup_avatar);
            holder.avatar.setDefaultImageResId(R.drawable.placeholder_small);
            holder.avatar.setErrorImageResId(R.drawable.placeholder_small);
            holder.name = (TextView) convertView.findViewById(R.id.popup_name);
            holder.time = (TextView) convertView.findViewById(R.id.popup_time);
            holder.message = (TextView) convertView.findViewById(R.id.popup_message);
            holder.message.setMovementMethod(ScrollingMovementMethod.getInstance());
            holder.picIcon = (ImageView) convertView.findViewById(R.id.pic_icon);
            holder.editTextView = (EditText) convertView.findViewById(R.id.edit_text_view);
            holder.replyButton = (ImageButton) convertView.findViewById(R.id.popup_reply);
            holder.viewButton = (Button) convertView.findViewById(R.id.popup_view);
            holder.closeButton = (Button) convertView.findViewById(R.id.popup_close);

            // The tag is how onConfigurationChanged and addView later recover the EditText of the
            // current page.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        updateData(holder, dataList.get(position), position);
        return convertView;
    }

    /**
     * Fills one page from its PopupData: sender name and avatar, time, message text and media
     * icon, then wires the buttons for one of three modes — invite accept/decline, reply box, or
     * view-only.
     */
    private void updateData(final ViewHolder holder, final PopupData data, final int position) {
        // Type "c" pages show a fixed group-message title, and none of the contact lookups below
        // overwrite the name for them, though they still set the avatar.
        final boolean isGroup = "c".equals(data.getType());

        if (isGroup) {
            holder.name.setText(R.string.notification_group_message);
        }
        // A null result means the address is not a server username; it is then looked up as a
        // phone number or email. An empty address skips the lookup, leaving name and avatar
        // unchanged.
        Username username = Username.parseFromServer(data.getAddress());
        if (username == null) {
            // Only look up non-empty addresses
            if (!TextUtils.isEmpty(data.getAddress())) {
                // attempting to parse phone number or email address
                SMSContacts.SMSContact smsContact =
                        app.getSMSContacts().getSMSContactForPhoneOrEmail(data.getAddress(),
                                new TextPlusAPI.DataCallback<SMSContacts.SMSContact>() {
                                    @Override
                                    public void callback(final SMSContacts.SMSContact data) {
                                        // The lookup may answer later through this callback as
                                        // well as by direct return; both paths apply the same name
                                        // and avatar rules, and the NULL_CONTACT check excludes
                                        // the no-match placeholder.
                                        if (data != null && !Contacts.NULL_CONTACT.equals(data)) {
                                            if (!isGroup) {
                                                holder.name.setText(data.getName());
                                            }
                                            holder.avatar.setImageUrl(Objects.toString(BaseContacts.getContactImageUri(
                                                            app, null, data.getId(), data.getAvatarURL(), false)),
                                                    app.getImageLoader());
                                        }
                                    }
                                });
                // Found in the contact cache: show its name and image. Otherwise the raw address
                // is shown as the name and the avatar URL is cleared, so the default placeholder
                // shows.
                if (smsContact != null && !Contacts.NULL_CONTACT.equals(smsContact)) {
                    if (!isGroup) {
                        holder.name.setText(smsContact.getName());
                    }
                    holder.avatar.setImageUrl(Objects.toString(BaseContacts.getContactImageUri(
                                    app, null, smsContact.getId(), smsContact.getAvatarURL(), false)),
                            app.getImageLoader());
                } else {
                    if (!isGroup) {
                        holder.name.setText(data.getAddress());
                    }
                    holder.avatar.setImageUrl(null,
                            app.getImageLoader());
                }
            }
        } else {
            // A server username builds a member object from the item's id, name, phone and avatar
            // so the contacts store can match it, with the phone parsed using the server
            // address-book country code.
            LorlavelMember lorlavelMember = new LorlavelMember(data.getMemberId());
            lorlavelMember.setUsername(username);
            lorlavelMember.setNickname(data.getName());
            lorlavelMember.setPhone(PhoneUtils.parsePhoneNumber(data.getAddress(),
                    app.getUserPrefs().getServerAddressBookCountryCode()));
            lorlavelMember.setAvatarURL(data.getAvatarURL());
            Contacts.Contact lorlavelContact = app.getContacts().getContact(lorlavelMember,
                    new TextPlusAPI.DataCallback<Contacts.Contact>() {
                        @Override
                        public void callback(Contacts.Contact data) {
                            if (data != null && !Contacts.NULL_CONTACT.equals(data)) {
                                if (!isGroup) {
                                    holder.name.setText(data.name);
                                }
                                holder.avatar.setImageUrl(Objects.toString(BaseContacts.getContactImageUri(
                                                app, data.memberId, data.id, data.avatarUrl, false)),
                                        app.getImageLoader());
                            }
                        }
                    }
            );
            // Same result rules as the phone/email branch; with no match the member's list display
            // handle is shown as the name.
            if (lorlavelContact != null && !Contacts.NULL_CONTACT.equals(lorlavelContact)) {
                if (!isGroup) {
                    holder.name.setText(lorlavelContact.name);
                }
                holder.avatar.setImageUrl(Objects.toString(BaseContacts.getContactImageUri(
                                app, lorlavelContact.memberId, lorlavelContact.id, lorlavelContact.avatarUrl, false)),
                        app.getImageLoader());
            } else {
                if (!isGroup) {
                    holder.name.setText(lorlavelMember.getListDisplayHandle(app, false));
                }
                holder.avatar.setImageUrl(null,
                        app.getImageLoader());
            }
        }

        // Compares calendar days as ddMMyyyy strings in the default time zone: a message from
        // today shows a time such as "3:05 PM", an older one shows a date such as "07/14/21".
        String msgDate = new SimpleDateFormat("ddMMyyyy").format(data.getDate());
        String currentDate = new SimpleDateFormat("ddMMyyyy").format(new Date());
        if (currentDate.equals(msgDate)) {
            holder.time.setText(new SimpleDateFormat("h:mm a").format(data.getDate()));
        } else {
            holder.time.setText(new SimpleDateFormat("MM/dd/yy").format(data.getDate()));
        }

        // A type "n" item with no text shows the convo_invite string instead. A null message
        // leaves the text and icon views as they were inflated.
        String message = data.getMessage();
        if ("n".equals(data.getType()) && TextUtils.isEmpty(data.getMessage())) {
            message = getString(R.string.convo_invite);
        }
        boolean isPicMsg = false;
        if (message != null) {
            // A media URL wins over the type check: "a" gets the walkie-talkie icon, "v" and any
            // other value get the camera icon, and the text is trimmed.
            if (data.getMediaUrl() != null) {
                String mediaType = data.getMediaType();
                if ("v".equals(mediaType)) {
                    holder.picIcon.setImageResource(R.drawable.ic_camera);
                } else if ("a".equals(mediaType)) {
                    holder.picIcon.setImageResource(R.drawable.ic_walkie_talkie);
                } else { // don't know the type
                    holder.picIcon.setImageResource(R.drawable.ic_camera);
                }
                holder.picIcon.setVisibility(View.VISIBLE);
                holder.message.setText(message.trim());
            } else if (MessageUtil.MESSAGE_TYPE_MMS.equals(data.getType())) {
                isPicMsg = true;
                holder.picIcon.setImageResource(R.drawable.ic_camera);
                holder.picIcon.setVisibility(View.VISIBLE);
                holder.message.setText(R.string.popup_multimedia_message);
            } else {
                holder.picIcon.setVisibility(View.GONE);
                holder.message.setText(message);
            }
        }

        // Set for every page type; the "n" branch below replaces both the label and the listener
        // with the accept action.
        holder.viewButton.setText(R.string.view);
        holder.viewButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                viewConvo(holder.editTextView.getEditableText().toString());
            }
        });
        // Dismiss closes the whole popup, not just this page.
        holder.closeButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                app.logEvent("C2DMPopup/Convo/Dismiss");
                closePopup();
            }
        });

        // Invite pages hide the reply box; the view button becomes Accept and the reply button
        // declines the invitation.
        if ("n".equals(data.getType())) {
            holder.editTextView.setVisibility(View.INVISIBLE);
            holder.replyButton.setVisibility(View.INVISIBLE);
            holder.viewButton.setText(R.string.popup_accept);
            holder.viewButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    app.getAnalytics().record(Analytics.AnalyticsEvent.C2DM_POPUP_INVITE_TO_CONVO_ACCEPT, null);
                    app.logEvent("C2DMPopup/Convo/InviteAccept");

                    app.getTextPlusAPI().acceptInvitation(data.getId(),
                            new TextPlusAPI.DataCallback<TextPlusAPI.AcceptInvitationResult>() {

                                @Override
                                public void callback(TextPlusAPI.AcceptInvitationResult response) {
                                    // Both SUCCESS and ALREADY_ACCEPTED open the conversation and
                                    // close the popup; any other result keeps the popup and shows
                                    // an offline alert.
                                    switch (response) {
                                        case SUCCESS:
                                            Intent intent = BaseConvoPostsFragment.getIntent(BasePopupActivity.this,
                                                    data.getId(), 0, true, false);
                                            BasePopupActivity.this.startActivity(intent, false);
                                            closePopup();
                                            break;
                                        case ALREADY_ACCEPTED:
                                            intent = BaseConvoPostsFragment.getIntent(BasePopupActivity.this,
                                                    data.getId(), 0, true, false);
                                            BasePopupActivity.this.startActivity(intent, false);
                                            closePopup();
                                            break;
                                        default:
                                            AlertDialog.Builder alert = new AlertDialog.Builder(BasePopupActivity.this);
                                            alert.setMessage(R.string.offline_accept_invite);
                                            alert.setPositiveButton(android.R.string.ok, null);
                                            alert.show();
                                            break;
                                    }
                                }
                            });
                }
            });
            holder.replyButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    app.getAnalytics().record(Analytics.AnalyticsEvent.C2DM_POPUP_INVITE_TO_CONVO_DECLINE, null);
                    app.logEvent("C2DMPopup/Convo/InviteDecline");

                    app.getTextPlusAPI().declineInvitation(data.getId(),
                            new TextPlusAPI.SimpleCallback() {

                                @Override
                                public void callback(Boolean response) {
                                    // A null or false response counts as failure; on success only
                                    // the current page is removed, which closes the popup when it
                                    // was the last page.
                                    if (response != null && response) {
                                        // invitation declined, drop this popup page
                                        removeView();
                                    } else {
                                        AlertDialog.Builder alert = new AlertDialog.Builder(BasePopupActivity.this);
                                        alert.setMessage(R.string.network_error_message);
                                        alert.setPositiveButton(android.R.string.ok, null);
                                        alert.show();
                                    }
                                }
                            });
                }
            });
        } else if (!isPicMsg && (MessageUtil.MESSAGE_TYPE_SMS.equals(data.getType()) ||
                MessageUtil.MESSAGE_TYPE_MMS.equals(data.getType()) || data.getId() != null)) {
            // Reply mode is used for SMS or MMS items, or any item with an id, unless the MMS
            // branch above set isPicMsg.
            holder.editTextView.setVisibility(View.VISIBLE);
            // SMS and MMS replies are capped at 160 characters; other replies get 250 minus the
            // signature, for example 250 - 20 = 230 with a 20-character signature shown.
            if (MessageUtil.MESSAGE_TYPE_SMS.equals(data.getType()) ||
                    MessageUtil.MESSAGE_TYPE_MMS.equals(data.getType())) {
                holder.editTextView.getEditableText().setFilters(
                        new InputFilter[]{new InputFilter.LengthFilter(160)});
            } else {
                signatureLength = 0;
                boolean showSignature = app.getUserPrefs().getShowSignature();
                if (showSignature) {
                    String signature = app.getUserPrefs().getSignature();
                    int sigLength = signature.length();
                    if (signatureLength > 0) {
                        signatureLength += 3;
                    }
                    signatureLength += sigLength;
                }
                holder.editTextView.getEditableText().setFilters(new InputFilter[]{
                        new InputFilter.LengthFilter(
                                250 - signatureLength)});
            }

            // Restores this page's saved draft. An empty draft disables the send button; otherwise
            // the saved selection is reapplied.
            holder.editTextView.setText(replies[position]);
            if (TextUtils.isEmpty(replies[position])) {
                holder.replyButton.setEnabled(false);
            } else {
                holder.editTextView.setSelection(selectionStart[position], selectionEnd[position]);
                holder.replyButton.setEnabled(true);
            }
            // The keyboard's send action submits the draft for this page's item, but only when
            // text is present; an empty box lets the event pass on.
            holder.editTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            boolean handled = false;
                            if (actionId == EditorInfo.IME_ACTION_SEND) {
                                if (holder.editTextView.getText().length() > 0) {
                                    sendMessage(data.getType(), data.getId(), data.getAddress(),
                                            holder.editTextView.getText().toString());
                                    handled = true;
                                }
                            }
                            return handled;
                        }
                    }
            );
            // Keeps the send button enabled only while text exists. A change whose resulting text
            // ends in a newline sends the whole draft, so Enter acts like send.
            holder.editTextView.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (holder.editTextView.getText().length() > 0) {
                        if (s.toString().endsWith("\n")) {
                            sendMessage(data.getType(), data.getId(), data.getAddress(),
                                    holder.editTextView.getText().toString());
                        }
                        holder.replyButton.setEnabled(true);
                    } else {
                        holder.replyButton.setEnabled(false);
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            // Saves the draft on every focus change. The index is looked up by identity at that
            // moment, since earlier removals may have shifted this item's position.
            holder.editTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    int index = indexOfData(data);
                    if (index >= 0) {
                        replies[index] = holder.editTextView.getText().toString();
                        selectionStart[index] = holder.editTextView.getSelectionStart();
                        selectionEnd[index] = holder.editTextView.getSelectionEnd();
                    }
                }
            });
            holder.editTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if ("c".equals(data.getType())) {
                        app.getAnalytics().record(Analytics.AnalyticsEvent.C2DM_POPUP_CONVO_COMPOSE, null);
                        app.logEvent("C2DMPopup/Convo/Compose");
                    }
                }
            });
            // With text the button sends; with an empty box it records a reply event and forces
            // the soft keyboard open instead.
            holder.replyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (holder.editTextView.getText().length() > 0) {
                        sendMessage(data.getType(), data.getId(), data.getAddress(),
                                holder.editTextView.getText().toString());
                    } else {
                        app.getAnalytics().record(Analytics.AnalyticsEvent.C2DM_POPUP_CONVO_REPLY, null);
                        app.logEvent("C2DMPopup/Convo/Reply");
                        showEditText(holder);
                    }
                }
            });
        } else {
            // Items that match no mode, such as MMS without a media URL, show no reply box or
            // reply button.
            holder.editTextView.setVisibility(View.INVISIBLE);
            holder.replyButton.setVisibility(View.GONE);
        }
    }

    /**
     * Toggles the soft keyboard with SHOW_FORCED; the holder argument is not read.
     */
    private void showEditText(ViewHolder holder) {
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Compares by reference, not equals, so it finds the exact item even if two items hold equal
     * data; returns -1 once the item is no longer in dataList.
     */
    private int indexOfData(PopupData data) {
        for (int i = 0; i < dataList.size(); i++) {
            if (dataList.get(i) == data) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Removes the current page and keeps the draft arrays, Workspace and dots aligned. With one
     * item or none left to remove, the popup closes instead.
     */
    private void removeView() {
        if (dataList != null && dataList.size() > 1) {
            int size = dataList.size();
            // Shifts later drafts down one slot so they stay aligned with dataList; with 3 items
            // and currentPosition 1, slot 2 moves to slot 1 and slot 2 is cleared.
            for (int i = currentPosition; i < size - 1; i++) {
                replies[i] = replies[i + 1];
                selectionStart[i] = selectionStart[i + 1];
                selectionEnd[i] = selectionEnd[i + 1];
            }
            replies[size - 1] = "";
            selectionStart[size - 1] = 0;
            selectionEnd[size - 1] = 0;
            // The data item and its Workspace view are removed at the same index so the two stay
            // in step.
            dataList.remove(currentPosition);
            workspace.removeViewAt(currentPosition);

            // One page left means no indicator is shown, so all dots go and the position resets to
            // 0.
            if (dataList.size() == 1) {
                indicator.removeAllViews();
                indicator.setVisibility(View.GONE);
                currentPosition = 0;
            } else {
                // Removes the dot for the deleted page. With 3 pages and the last (index 2)
                // removed, 2 is not below the new size 2, so the position moves to index 1.
                indicator.removeViewAt(currentPosition);
                // If the removed page was the last one, the position moves to the new last page.
                if (currentPosition < dataList.size()) {
                    updatePosition(currentPosition);
                } else {
                    updatePosition(dataList.size() - 1);
                }
            }
        } else {
            closePopup();
        }
    }

    /**
     * Swaps the active dot image from the old position to the new one, then stores the new index.
     * Missing dots are skipped, so this also works when no indicator is shown.
     */
    private void updatePosition(int newPosition) {
        ImageView currentImg = (ImageView) indicator.getChildAt(currentPosition);
        ImageView newImg = (ImageView) indicator.getChildAt(newPosition);
        if (currentImg != null) {
            currentImg.setImageResource(R.drawable.page_indicator_default);
        }
        if (newImg != null) {
            newImg.setImageResource(R.drawable.page_indicator_active);
        }

        currentPosition = newPosition;
    }

    /**
     * Called after a rebuild in which restoreView made dot 0 active: dot 0 is reset, then the dot
     * at currentPosition is made active, which leaves dot 0 active when the position is 0.
     */
    private void restorePosition() {
        ImageView currentImg = (ImageView) indicator.getChildAt(0);
        ImageView activeImg = (ImageView) indicator.getChildAt(currentPosition);
        if (currentImg != null) {
            currentImg.setImageResource(R.drawable.page_indicator_default);
        }
        if (activeImg != null) {
            activeImg.setImageResource(R.drawable.page_indicator_active);
        }
    }

    /**
     * Clears the app's notifications, finishes the activity and hides the soft keyboard if it is
     * accepting input.
     */
    private void closePopup() {
        Notifier.clearNotifications(this);
        finish();
        // getCurrentFocus can return null, which makes the token lookup throw; the exception is
        // caught and printed so closing still completes.
        try {
            if (imm.isAcceptingText()) {
                imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void viewConvo(String popupUserInput) {
        viewConvo(false, popupUserInput);
    }

    /**
     * Picks a destination by the current item's type: SMS/MMS open the SMS thread by address, "f"
     * opens the home screen's people tab, "n" opens the invite screen, and anything else opens the
     * conversation, carrying the typed draft through.
     */
    private void viewConvo(boolean speak, String popupUserInput) {
        Intent intent;
        boolean communityIntent = false;

        PopupData popupData = dataList.get(currentPosition);
        if (MessageUtil.MESSAGE_TYPE_SMS.equals(popupData.getType()) ||
                MessageUtil.MESSAGE_TYPE_MMS.equals(popupData.getType())) {
            intent = BaseSMSPostsFragment
                    .getIntentByAddress(this, popupData.getAddress(), popupData.getName(),
                            true, speak);
        } else if ("f".equals(popupData.getType())) {
            intent = ActivityHelper
                    .getHomeIntent(this, ActivityHelper.HomeTabTag.PEOPLE_TAB, true);
        } else if ("n".equals(popupData.getType())) {
            intent = BaseConvoInviteFragment.getIntent(this, popupData.getId());
        } else {
            // Only the conversation branch records the view analytics event.
            app.getAnalytics().record(Analytics.AnalyticsEvent.C2DM_POPUP_CONVO_VIEW, null);
            app.logEvent("C2DMPopup/Convo/View");

            intent = BaseInitActivity
                    .getConvoIntent(this, popupData.getId(), popupData.getType(), null, true, speak, popupUserInput);
        }

        // Goes through this class's two-argument startActivity, so tablets get the home-screen
        // wrapper; the popup then closes.
        startActivity(intent, communityIntent);
        closePopup();
    }

    /**
     * Sends a reply and then removes the current page. SMS/MMS go out through the local
     * transaction and mark the thread read; other types post to the conversation by id. The
     * message is trimmed in both paths.
     */
    private void sendMessage(String convoType, final String convoID, String address, String message) {
        if (MessageUtil.MESSAGE_TYPE_SMS.equals(convoType) ||
                MessageUtil.MESSAGE_TYPE_MMS.equals(convoType)) {
            util.createSMSMessage(address, message.trim());
            msgUtil.setMessageGroupStatusRead(msgUtil.getThreadIdByAddress(address));

            // Marks the user's first message for tracking once, then clears the preference so
            // later sends skip it.
            if (app.getUserPrefs().getFirstMessage()) {
                app.trackFirstMessage();
                app.getUserPrefs().edit().setFirstMessage(false).commit();
            }
        } else {
            // The post is asynchronous; the first-message check runs in its callback whatever the
            // result, and the read marker is sent right after the post request without waiting for
            // it.
            app.getTextPlusAPI().postToConvo(convoID, message.trim(),
                    new TextPlusAPI.DataCallback<TextPlusAPI.PostResult>() {

                        @Override
                        public void callback(TextPlusAPI.PostResult result) {
                            if (app.getUserPrefs().getFirstMessage()) {
                                app.trackFirstMessage();
                                app.getUserPrefs().edit().setFirstMessage(false).commit();
                            }
                        }
                    }
            );
            app.getTextPlusAPI().markConvoRead(convoID, new TextPlusAPI.SimpleCallback() {

                @Override
                public void callback(Boolean response) {
                }
            });
        }

        app.getAnalytics().record(Analytics.AnalyticsEvent.C2DM_POPUP_CONVO_SEND, null);
        app.logEvent("C2DMPopup/Convo/Send");

        // Clears notifications before removeView, which may close the popup when this was the last
        // page.
        Notifier.clearNotifications(this);

        removeView();
    }

    /**
     * On tablets the target intent is wrapped in a home-activity intent; on phones it is started
     * directly. The request code -1 means no result is returned. The communityIntent flag is not
     * read here.
     */
    public void startActivity(Intent intent, boolean communityIntent) {
        if (UIUtils.isTablet(app)) {
            Intent backIntent = BaseHomeActivity.getIntent(this, intent);
            startActivityForResult(backIntent, -1);
        } else {
            super.startActivityForResult(intent, -1);
        }
    }

    /**
     * Short form for notifications that have only a type, address, name and message; id,
     * community, member, media and avatar are passed as null.
     */
    public static void newPopup(Context context, String type, String address, String name, String message) {
        newPopup(context, null, type, null, null, address, name, message, null, null, null);
    }

    /**
     * Builds the popup intent with every field as an extra plus the current time as the timestamp,
     * then shows it now or after the current call ends.
     */
    public static void newPopup(final Context context, String id, String type, String communityName,
                                String memberId, String address, String name, String message, String mediaType,
                                String mediaUrl, String avatarURL) {
        BaseApp app = BaseApp.getBaseApplication();
        final TelephonyManager telephonyManager =
                app.getTelephonyManager();

        final Intent intent = new Intent(context, app.getPopupActivityClass());
        // NEW_TASK is needed because the context may be a service or receiver rather than an
        // Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle dataBundle = new Bundle();
        dataBundle.putString(EXTRA_CONVOID, id);
        dataBundle.putString(EXTRA_CONVOTYPE, type);
        dataBundle.putString(EXTRA_COMMUNITY_NAME, communityName);
        dataBundle.putString(EXTRA_MEMBERID, memberId);
        dataBundle.putString(EXTRA_ADDRESS, address);
        dataBundle.putString(EXTRA_NAME, name);
        dataBundle.putLong(EXTRA_TIMESTAMP, System.currentTimeMillis());
        dataBundle.putString(EXTRA_MESSAGE, message);
        dataBundle.putString(EXTRA_MEDIA_TYPE, mediaType);
        dataBundle.putString(EXTRA_MEDIA_URL, mediaUrl);
        dataBundle.putString(EXTRA_AVATAR_URL, avatarURL);
        intent.putExtras(dataBundle);

        // When no call is active the popup starts at once; during ringing or an active call a
        // listener waits for the idle state.
        if (TelephonyManager.CALL_STATE_IDLE == telephonyManager.getCallState()) {
            context.startActivity(intent);
        } else {
            // Wait until the call ends before showing the popup
            telephonyManager.listen(new PhoneStateListener() {
                // The first IDLE state starts the popup and unregisters this listener, so it fires
                // once; the ringing and off-hook states are ignored while waiting.
                @Override
                public void onCallStateChanged(int state, String incomingNumber) {
                    switch (state) {
                        case TelephonyManager.CALL_STATE_IDLE:
                            context.startActivity(intent);
                            telephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);
                            break;
                        case TelephonyManager.CALL_STATE_OFFHOOK:
                            break;
                        case TelephonyManager.CALL_STATE_RINGING:
                            break;
                        default:
                            break;
                    }
                }
            }, PhoneStateListener.LISTEN_CALL_STATE);
        }

    }

}
