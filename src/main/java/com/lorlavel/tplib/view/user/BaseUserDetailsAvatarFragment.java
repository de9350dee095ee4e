/*
 * Shows one member's avatar full-screen and lets the user save it or flag it. onCreate reads the
 * member from the fragment arguments. onCreateView inflates the layout, installs an image listener
 * that records the loaded image, then calls updateAvatar. updateAvatar picks the title and image
 * URL from a contact lookup, now or later through a callback. Tapping the loaded image opens a
 * list dialog. Its flag choice goes through showDialog to onCreateDialog, and getIntent builds the
 * launching intent under the same argument key.
 */
package com.lorlavel.tplib.view.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.lorlavel.tplib.model.internal.net.TextPlusNetworkImageView;
import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.R;
import com.lorlavel.tplib.model.BaseContacts;
import com.lorlavel.tplib.model.Contacts;
import com.lorlavel.tplib.model.LorlavelMember;
import com.lorlavel.tplib.model.TextPlusAPI;
import com.lorlavel.tplib.util.BitmapUtil;
import com.lorlavel.tplib.util.Objects;
import com.lorlavel.tplib.view.BaseFragment;
import com.lorlavel.tplib.widget.ImageFlagDialogFragment;

public abstract class BaseUserDetailsAvatarFragment extends BaseFragment
    implements View.OnClickListener
{
    /**
     * Key shared by getIntent, which stores the member in the intent, and onCreate, which reads it
     * back from the fragment arguments.
     */
    private static final String INTENT_LORLAVEL_MEMBER = "lorlavelMember";
    /**
     * Tag passed to showDialog by flagImage and matched in onCreateDialog.
     */
    private static final String IMAGE_FLAG_DIALOG = "imageFlagDialog";

    private TextPlusNetworkImageView avatarView;
    /**
     * Set by the image listener on a successful load and cleared on error. onClick relies on it
     * both for the bitmap to save and for the URL it was fetched from.
     */
    private ImageLoader.ImageContainer mImageContainer;

    private LorlavelMember member;
    private String title;
    private String imageUrl;

    @Override
    protected DialogFragment onCreateDialog(String tag) {
        // For the flag tag, builds the flag dialog from the current member's ids and avatar URL.
        // Its callback sets RESULT_OK and backs out of the activity whatever Boolean it receives.
        // Other tags go to the base class.
        return IMAGE_FLAG_DIALOG.equals(tag)
            ? ImageFlagDialogFragment.newInstance(member.getMemberId(), member.getContactId(), member.getAvatarURL(), true, new TextPlusAPI.SimpleCallback() {
                @Override
                public void callback(Boolean result) {
                    Activity act = getActivity();
                    act.setResult(Activity.RESULT_OK);
                    act.onBackPressed();
                }
            })
            : super.onCreateDialog(tag);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.fullscreen_image) {
                if (mImageContainer == null || mImageContainer.getBitmap() == null) {
                    // clicked before image loaded or empty
                    return;
                }

                // Self means the member's id equals the signed-in user's member id from user
                // prefs.
                boolean isSelf = member != null && member.getMemberId() != null && member.getMemberId().equals(app.getUserPrefs().getMemberId());

                String[] items;
                // Flagging is offered only for another member with a non-empty avatar URL;
                // otherwise the list has just Save and Cancel.
                if (isSelf || TextUtils.isEmpty(member.getAvatarURL())) {
                    items = new String[] {
                        getString(R.string.save_to_device),
                        getString(android.R.string.cancel)
                    };
                } else {
                    items = new String[] {
                        getString(R.string.save_to_device),
                        getString(R.string.flag_image),
                        getString(android.R.string.cancel)
                    };
                }

                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                if (member != null) {
                    alert.setTitle(member.getDisplayHandle(app));
                }
                alert.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        // which is the index into items, and index 0 is Save in both arrays.
                        if (which == 0) { // Save to downloads
                            // The saved file is named after the last path segment of the URL that
                            // loaded the bitmap, so a URL ending in /avatars/abc.jpg gives
                            // abc.jpg.
                            Uri uri = Uri.parse(mImageContainer.getRequestUrl());
                            if (BitmapUtil.saveToDownloads(getActivity(), mImageContainer.getBitmap(), uri.getLastPathSegment())) {
                                Toast.makeText(getActivity(), getString(R.string.image_saved), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getActivity(), getString(R.string.image_not_saved), Toast.LENGTH_SHORT).show();
                            }
                        } else if (which == 1 && !isSelf && items.length > 2) { // Flag
                            flagImage();
                        }
                        }
                    });
                alert.show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Grab intent data
        Bundle args = getArguments();
        // With no arguments there is no member to show, so the activity is popped instead.
        if (args == null) {
            popActivity();
        } else {
            member = args.getParcelable(INTENT_LORLAVEL_MEMBER);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = ViewGroup.class.cast(inflater.inflate(R.layout.user_details_avatar, container, false));
        avatarView = TextPlusNetworkImageView.class.cast(root.findViewById(R.id.fullscreen_image));
        avatarView.setOnClickListener(this);
        // The listener is installed before updateAvatar sets a URL, so the first response is
        // already captured in mImageContainer.
        avatarView.setImageListener(new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                mImageContainer = response;
            }
            @Override
            public void onErrorResponse(VolleyError error) {
                mImageContainer = null;
            }
        });

        updateAvatar();
        return root;
    }

    private void updateAvatar() {
        // Update avatar
        Contacts.Contact contact = app.getContacts().getContact(member, new TextPlusAPI.DataCallback<Contacts.Contact>() {
            @Override
            public void callback(Contacts.Contact data) {
                if (isAdded() && data != null && !Contacts.NULL_CONTACT.equals(data)) {
                    title = data.name;
                    imageUrl = Objects.toString(BaseContacts.getContactImageUri(app, data.memberId, data.id, data.avatarUrl, true));
                    setTitle(title);
                    avatarView.setImageUrl(imageUrl, app.getImageLoader());
                }
            }
        });

        // For a real contact, the title is its name and the image is its contact image URI.
        // Otherwise the title falls back to the member's list display handle and the image is
        // cleared.
        if (contact != null && !Contacts.NULL_CONTACT.equals(contact)) {
            title = contact.name;
            imageUrl = Objects.toString(BaseContacts.getContactImageUri(app, contact.memberId, contact.id, contact.avatarUrl, true));
            setTitle(title);
            avatarView.setImageUrl(imageUrl, app.getImageLoader());
        } else {
            title = member.getListDisplayHandle(app, false);
            imageUrl = null;
            setTitle(title);
            avatarView.setImageUrl(null, app.getImageLoader());
        }
    }

    private void flagImage() {
        showDialog(IMAGE_FLAG_DIALOG);
    }

    /**
     * The target activity class comes from the base application, so each app decides which
     * activity hosts this fragment.
     */
    public static Intent getIntent(Context context, LorlavelMember lorlavelMember) {
        Intent intent = new Intent(context, BaseApp.getBaseApplication().getUserDetailsAvatarActivityClass());
        intent.putExtra(INTENT_LORLAVEL_MEMBER, lorlavelMember);
        return intent;
    }
}
