/*
 * Builds the Intents that pick or capture an image, video or audio clip for a message attachment,
 * and turns the returned Uri into a media model. The byte limits set on the capture Intents
 * (500000 for video, 100000 for audio) are checked again in processMediaActivity, which also caps
 * images at 4000000 bytes. Every path returns null when the type is unsupported, no handler exists
 * or the media fails a check, showing a toast for size and audio-format failures.
 */
package com.lorlavel.tplib.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.R;
import com.lorlavel.tplib.smslib.ContentRestrictionException;
import com.lorlavel.tplib.smslib.extra.MmsException;
import com.lorlavel.tplib.smslib.layout.LayoutManager;
import com.lorlavel.tplib.smslib.layout.LayoutParameters;
import com.lorlavel.tplib.smslib.model.AudioModel;
import com.lorlavel.tplib.smslib.model.ImageModel;
import com.lorlavel.tplib.smslib.model.MediaModel;
import com.lorlavel.tplib.smslib.model.RegionModel;
import com.lorlavel.tplib.smslib.model.VideoModel;
import com.lorlavel.tplib.smslib.util.MmsUtil;

import java.io.File;

public class MediaUtils {
    public static Intent getMediaIntent(MmsUtil.AttachmentType type) {
        Intent mediaIntent = new Intent(Intent.ACTION_PICK);

        switch (type) {
        case IMAGE:
            // Images, video and audio all use the external content URIs.
            mediaIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            break;

        case VIDEO:
            mediaIntent.setDataAndType(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/*");
            break;

        case AUDIO:
            // Audio first tries the provider URI alone, then adds a track list type; if neither
            // resolves to an activity the caller gets null.
            mediaIntent.setData(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);

            if (!BaseApp.isIntentSupported(mediaIntent)) {
                mediaIntent.setType("vnd.android.cursor.dir/track");
            }

            if (!BaseApp.isIntentSupported(mediaIntent)) {
                mediaIntent = null;
            }

            break;

        default:
            mediaIntent = null;
        }

        return mediaIntent;
    }

    public static Intent captureMediaIntent(Activity c, MmsUtil.AttachmentType type) {
        Intent captureIntent = null;

        switch (type) {
        case IMAGE:
            File photo = BitmapUtil.getTempPhotoFile();
            if (photo != null) {
                captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera writes the full photo to the shared temporary file, not into the
                // result Intent; without that file no Intent is returned and a toast is shown.
                captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
            } else {
                Toast.makeText(c, c.getResources().getString(R.string.cannot_capture_photo), Toast.LENGTH_SHORT).show();
            }

            break;

        case VIDEO:
            captureIntent = new Intent(android.provider.MediaStore.ACTION_VIDEO_CAPTURE);
            // Quality 0 requests low quality; the 500000-byte limit is passed under several extra
            // keys and the duration is capped at 30 seconds.
            captureIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
            captureIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 500000L);
            captureIntent.putExtra("android.provider.MediaStore.extra.MAX_BYTES", 500000L);
            captureIntent.putExtra("maxfilesize", 500000L);
            captureIntent.putExtra("showfilesize", true);
            captureIntent.putExtra("RequestedFrom", "mms");

            //Put the duration in seconds
            captureIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 30);
            break;

        case AUDIO:
            captureIntent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
            // Caps recordings at 100000 bytes, the same limit processMediaActivity enforces for
            // audio.
            captureIntent.putExtra("android.provider.MediaStore.extra.MAX_BYTES", 100000L);
            // Prefer a known sound recorder app if one is installed.

            try{
                // getApplicationIcon throws NameNotFoundException when the package is absent,
                // which moves on to the second recorder; if neither exists the generic record
                // action is kept.
                Drawable icon = c.getPackageManager().getApplicationIcon("com.htc.soundrecorder");
                if (icon != null) {
                    captureIntent.setClassName("com.htc.soundrecorder", "com.htc.soundrecorder.SoundRecorder");
                }
            } catch (PackageManager.NameNotFoundException e) {
                try{
                    Drawable icon = c.getPackageManager().getApplicationIcon("com.android.soundrecorder");
                    if (icon != null) {
                        captureIntent.setClassName("com.android.soundrecorder", "com.android.soundrecorder.SoundRecorder");
                    }
                } catch (PackageManager.NameNotFoundException f) {
                    // no known recorder installed, keep the generic intent
                }
            }
            break;

        default:
            break;
        }

        return captureIntent;
    }

    public static MediaModel processMediaActivity(Context c, Uri uri, MmsUtil.AttachmentType type) {
        MediaModel mediaModel = null;

        if (uri != null) {
            switch (type) {
            case IMAGE:
                try {
                    // first check if we can properly decode the image
                    LayoutParameters layoutParameters = LayoutManager.getInstance().getLayoutParameters();
                    // The region spans the layout's width and image height, so the image model is
                    // built against the current slide layout.
                    RegionModel region = new RegionModel("Image", 0, 0,
                            layoutParameters.getWidth(), layoutParameters.getImageHeight());
                    mediaModel = new ImageModel(c, uri, region);

                    // check image size
                    if (mediaModel.getMediaSize() > 4000000L) {
                        mediaModel = null;
                        Toast.makeText(c, c.getResources().getString(R.string.image_too_big), Toast.LENGTH_SHORT).show();
                    }
                } catch (MmsException e) {
                    mediaModel = null;
                    e.printStackTrace();
                }
                break;

            case VIDEO:
                try {
                    LayoutParameters layoutParameters = LayoutManager.getInstance().getLayoutParameters();
                    // Video uses the same region as images, including its "Image" name.
                    RegionModel region = new RegionModel("Image", 0, 0,
                            layoutParameters.getWidth(), layoutParameters.getImageHeight());
                    mediaModel = new VideoModel(c, uri, region);

                    // check video size
                    if (mediaModel.getMediaSize() > 500000L) {
                        mediaModel = null;
                        Toast.makeText(c, c.getResources().getString(R.string.video_too_big), Toast.LENGTH_SHORT).show();
                    }
                } catch (MmsException e) {
                    mediaModel = null;
                    e.printStackTrace();
                }
                break;

            case AUDIO:
                try {
                    mediaModel = new AudioModel(c, uri);

                    if (mediaModel.getMediaSize() > 100000L) {
                        mediaModel = null;
                        Toast.makeText(c, c.getResources().getString(R.string.audio_too_big), Toast.LENGTH_SHORT).show();
                    }
                } catch (MmsException e) {
                    mediaModel = null;
                    e.printStackTrace();
                } catch (ContentRestrictionException ce) {
                    mediaModel = null;
                    Toast.makeText(c, c.getResources().getString(R.string.unsupported_audio), Toast.LENGTH_SHORT).show();
                }

                break;

            default:
                break;
            }
        }

        return mediaModel;
    }
}
