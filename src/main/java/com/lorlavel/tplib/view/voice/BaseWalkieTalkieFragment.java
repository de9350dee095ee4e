/*
 * Base for fragments that record voice notes, supplying the dialogs the recording flow needs and
 * passing finished recordings to subclasses. A request for the VOICE_RECORDER_DIALOG tag yields a
 * VoiceNoteDialogFragment that reports back to this fragment with CAPTURE_AUDIO_REQUEST_CODE. Its
 * callbacks then either hand the recorded Uri to processMediaActivity on the UI thread or show an
 * alert, by numeric id, when external storage can't be used.
 */
package com.lorlavel.tplib.view.voice;

import android.app.AlertDialog;
import android.app.Dialog;
import android.net.Uri;
import android.support.v4.app.DialogFragment;

import com.lorlavel.tplib.R;
import com.lorlavel.tplib.smslib.util.MmsUtil;
import com.lorlavel.tplib.view.BaseFragment;
import com.lorlavel.tplib.widget.VoiceNoteDialogFragment;

public abstract class BaseWalkieTalkieFragment extends BaseFragment implements VoiceNoteDialogFragment.IVoiceNoteListener {

    /**
     * Numeric dialog id, served by onCreateDialog(int) rather than the tag-based variant.
     */
    private static final int SDCARD_NOT_AVAILABLE_DIALOG = 2001;

    protected static final String VOICE_RECORDER_DIALOG = "VOICE_RECORDER_DIALOG";
    protected static final int CAPTURE_AUDIO_REQUEST_CODE = 994;

    @Override
    public Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case SDCARD_NOT_AVAILABLE_DIALOG:
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.voice_recorder_sd_not_accessible));
                builder.setPositiveButton(android.R.string.ok, null);
                dialog = builder.create();
                break;
            // Ids this class doesn't own are left to BaseFragment.
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected DialogFragment onCreateDialog(String tag) {
        // Any other tag yields null; the tag must not be null because equals is called on it.
        if (tag.equals(VOICE_RECORDER_DIALOG)) {
            VoiceNoteDialogFragment voiceNoteDialogFragment = VoiceNoteDialogFragment.newInstance(this, CAPTURE_AUDIO_REQUEST_CODE);
            return voiceNoteDialogFragment;
        } else {
            return null;
        }
    }

    @Override
    public void onVoiceNoteRecorded(final int reqCode, final Uri uri, final MmsUtil.AttachmentType type) {
        // The callback's thread isn't fixed here, so the work is posted to the UI thread where
        // subclasses may touch views; getActivity() must still be non-null when the recording is
        // reported.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                processMediaActivity(reqCode, uri, type);
            }
        });
    }

    /**
     * Receives the request code, content Uri and attachment type of a finished recording, always
     * called on the UI thread.
     */
    public abstract void processMediaActivity(final int reqCode, final Uri uri, final MmsUtil.AttachmentType type);

    @Override
    public void onSDCardNotAvailable() {
        showDialog(SDCARD_NOT_AVAILABLE_DIALOG);
    }

}
