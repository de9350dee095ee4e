package com.lorlavel.tplib.view.multimedia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.R;
import com.lorlavel.tplib.model.TextPlusAPI;
import com.lorlavel.tplib.model.internal.net.TextPlusRequest;
import com.lorlavel.tplib.util.BitmapUtil;
import com.lorlavel.tplib.view.BaseFragment;
import com.lorlavel.tplib.widget.ImageFlagDialogFragment;

/**
 * Shows a picture message full screen. Tapping it offers saving it and, for someone else's
 * picture on the server, flagging it; a flag closes the screen with RESULT_OK.
 */
public abstract class BaseFullscreenImageFragment extends BaseFragment implements View.OnClickListener {

    private static final String IMAGE_URL_EXTRA = "imageUrl";
    private static final String IS_COMMUNITY_EXTRA = "isCommunity";
    private static final String IS_MY_POST_EXTRA = "isMyPost";
    private static final String IMAGE_FLAG_DIALOG = "imageFlagDialog";

    private ImageView imageView;
    private ImageLoader.ImageContainer imageContainer;

    private String imageUrl;
    private boolean isCommunity;
    private boolean isMyPost;
    /**
     * The picture comes from the picture message server, not from the phone's own messages.
     */
    private boolean isServerImage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        imageUrl = args.getString(IMAGE_URL_EXTRA);
        isCommunity = args.getBoolean(IS_COMMUNITY_EXTRA);
        isMyPost = args.getBoolean(IS_MY_POST_EXTRA);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.image_fullscreen, container, false);
        imageView = (ImageView) root.findViewById(R.id.fullscreen_image);
        imageView.setOnClickListener(this);

        if (!TextUtils.isEmpty(imageUrl)) {
            // A bare server address gets the member's credentials; a full address or a local
            // part of an MMS is used as it is.
            Uri uri = imageUrl.startsWith("http") ? Uri.parse(imageUrl) : TextPlusRequest.getImageUri(app, null, imageUrl, true);
            String scheme = uri.getScheme();
            isServerImage = "http".equals(scheme) || "https".equals(scheme);
            if (isServerImage) {
                imageContainer = app.getImageLoader().get(uri.toString(), ImageLoader.getImageListener(imageView, 0, 0));
            } else if ("resource".equals(scheme)) {
                // A flagged picture or a blocked sender's
                imageView.setImageResource(R.drawable.picloading_removed);
            } else {
                imageView.setImageURI(uri);
            }
        }
        return root;
    }

    @Override
    public void onDestroyView() {
        if (imageContainer != null) {
            imageContainer.cancelRequest();
        }
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        Drawable drawable = imageView.getDrawable();
        if (!(drawable instanceof BitmapDrawable)) {
            // clicked before the image loaded
            return;
        }

        final boolean canFlag = isServerImage && !isMyPost;
        String[] items = canFlag
                ? new String[] { getString(R.string.save_to_device), getString(R.string.flag_image), getString(android.R.string.cancel) }
                : new String[] { getString(R.string.save_to_device), getString(android.R.string.cancel) };
        final BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    String name = Uri.parse(imageUrl).getLastPathSegment();
                    if (BitmapUtil.saveToDownloads(getActivity(), bitmapDrawable.getBitmap(), name != null ? name : "image")) {
                        Toast.makeText(getActivity(), R.string.image_saved, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), R.string.image_not_saved, Toast.LENGTH_SHORT).show();
                    }
                } else if (which == 1 && canFlag) {
                    app.logEvent(isCommunity ? "Community/FullscreenImage/Flag" : "Convo/FullscreenImage/Flag");
                    showDialog(IMAGE_FLAG_DIALOG);
                }
            }
        });
        alert.show();
    }

    @Override
    protected DialogFragment onCreateDialog(String tag) {
        return IMAGE_FLAG_DIALOG.equals(tag)
                ? ImageFlagDialogFragment.newInstance(null, -1L, imageUrl, false, new TextPlusAPI.SimpleCallback() {
                    @Override
                    public void callback(Boolean result) {
                        // The posts screen redraws its pictures on this result.
                        if (isAdded()) {
                            popActivity(Activity.RESULT_OK);
                        }
                    }
                })
                : super.onCreateDialog(tag);
    }

    /**
     * For a picture in the phone's own messages, which can be neither flagged nor is anyone's post.
     */
    public static Intent getIntent(Context context, String imageUrl) {
        return getIntent(context, imageUrl, false, true);
    }

    public static Intent getIntent(Context context, String imageUrl, boolean isCommunity, boolean isMyPost) {
        Intent intent = new Intent(context, BaseApp.getBaseApplication().getFullscreenImageActivityClass());
        intent.putExtra(IMAGE_URL_EXTRA, imageUrl);
        intent.putExtra(IS_COMMUNITY_EXTRA, isCommunity);
        intent.putExtra(IS_MY_POST_EXTRA, isMyPost);
        return intent;
    }
}
