/*
 * Records a voice note from the microphone into a fixed file on external storage while the record
 * button is held, then hands the scanned media URI to a listener. onCreateDialog locks the
 * activity to its current orientation, builds the dialog and prepares the MediaRecorder. Pressing
 * starts the recorder and the chronometer. Releasing stops it once at least one second has passed;
 * otherwise the chronometer tick stops it when that second is reached. The tick also forces a stop
 * at 30 seconds. After a stop, reScan runs the media scanner, passes the result to the listener
 * and cancels the dialog. onCancel restores the saved orientation and releases the recorder and
 * player.
 */
package com.lorlavel.tplib.widget;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;

import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.R;
import com.lorlavel.tplib.smslib.util.MmsUtil;

import java.io.IOException;

public class VoiceNoteDialogFragment extends DialogFragment {
    /**
     * onVoiceNoteRecorded receives the reqCode given to newInstance; onSDCardNotAvailable is
     * called when starting or stopping the recorder throws IllegalStateException.
     */
    public interface IVoiceNoteListener {
        public void onVoiceNoteRecorded(int reqCode, Uri audioUri, MmsUtil.AttachmentType attachmentType);
        public void onSDCardNotAvailable();
    }

    protected static final String VOICE_RECORDER_DIALOG = "VoiceRecorderDialog";
    private MediaRecorder mRecorder;
    private MediaPlayer mPlayer;
    private String mFileName;
    /**
     * Flipped with "!" at each start and stop, so it is true only between them.
     */
    private boolean isRecording;
    private boolean isPlayingBack;
    /**
     * Once true, later presses no longer start the recorder.
     */
    private boolean hasRecording;
    /**
     * Its base is set when recording starts, and both time thresholds measure from it.
     */
    private Chronometer meter;

    /**
     * Orientation requested before this dialog locked it; onCancel puts it back.
     */
    private int requestedOrientation;

    private int reqCode;

    private IVoiceNoteListener listener;

    private MediaScannerConnection mScanner;

    /**
     * Set when the finger lifts before one second has passed, so the tick listener completes the
     * stop.
     */
    private boolean releasedRecordButton;

    /**
     * Listener and request code go straight into fields, not into the arguments bundle.
     */
    public static VoiceNoteDialogFragment newInstance(IVoiceNoteListener origin, int reqCode) {
        VoiceNoteDialogFragment frag = new VoiceNoteDialogFragment();
        frag.listener = origin;
        frag.reqCode = reqCode;
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        requestedOrientation = getActivity().getRequestedOrientation();
        int orientation = getResources().getConfiguration().orientation;
        int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
        // Locks the screen to the way it is held now. Example: portrait at ROTATION_180 requests
        // REVERSE_PORTRAIT.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (rotation == Surface.ROTATION_0) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else if (rotation == Surface.ROTATION_180) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            } else if (rotation == Surface.ROTATION_90) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            } else if (rotation == Surface.ROTATION_270) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } else {
            // Landscape mapping; when either BaseApp device check returns true, the choices for 90
            // and 270 are swapped. Example: ROTATION_90 requests LANDSCAPE, or REVERSE_LANDSCAPE
            // when the check is true.
            if (rotation == Surface.ROTATION_90) {
                if (BaseApp.isKindleFire() || BaseApp.isOldKindleFire())
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                else
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else if (rotation == Surface.ROTATION_270) {
                if (BaseApp.isKindleFire() || BaseApp.isOldKindleFire())
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                else
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            } else if (rotation == Surface.ROTATION_0) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else if (rotation == Surface.ROTATION_180) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            }
        }
        // The same path on every opening, so each new recording overwrites the previous one.
        mFileName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Fxx.3gpp";

        Dialog voiceNoteRecorderDialog = new Dialog(getActivity(), R.style.Theme_Green_Dialog);
        voiceNoteRecorderDialog.setContentView(R.layout.voice_note_recorder);

        final Button recordButton = (Button) voiceNoteRecorderDialog.findViewById(R.id.record_button);

        // Must come after mFileName is set, since the recorder's output file is taken from it.
        prepareVoiceRecorder();

        voiceNoteRecorderDialog.setOnCancelListener(this);

        final View.OnTouchListener onTouchListener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                boolean handled = false;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Pressed state is set by hand because this listener consumes the touch
                        // events.
                        if (!hasRecording) {
                            v.setPressed(true);
                            try {
                                mRecorder.start();
                                isRecording = !isRecording;
                                meter.setBase(SystemClock.elapsedRealtime());
                                meter.start();
                            } catch (IllegalStateException e) {
                                isRecording = false;
                                listener.onSDCardNotAvailable();
                                getDialog().cancel();
                            }
                        }
                        handled = true;
                        break;
                    case MotionEvent.ACTION_UP:
                        // Whole seconds by integer division: 1500 ms gives 1 and counts, 900 ms
                        // gives 0 and does not.
                        boolean longEnough = (((SystemClock.elapsedRealtime() - meter.getBase()) / 1000) >= 1);
                        if (longEnough) {
                            if (isRecording) {
                                v.setPressed(false);
                                try {
                                    mRecorder.stop();
                                    hasRecording = true;
                                    isRecording = !isRecording;
                                    meter.stop();
                                    if (hasRecording)
                                        reScan(mFileName);
                                } catch (IllegalStateException e) {
                                    listener.onSDCardNotAvailable();
                                    getDialog().cancel();
                                }
                            }
                            handled = true;
                        } else {
                            // Too short to stop now; the chronometer tick stops it once a second has passed
                            v.setEnabled(false);
                            releasedRecordButton = true;
                        }
                        break;
                }
                return handled;
            }
        };
        recordButton.setOnTouchListener(onTouchListener);

        // Assigned after the touch listener is built; that listener reads meter only when a touch
        // arrives after the dialog is showing.
        meter = (Chronometer) voiceNoteRecorderDialog.findViewById(R.id.chrono);
        meter.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            public void onChronometerTick(Chronometer chronometer) {
                if (isRecording) {
                    boolean longEnough = (((SystemClock.elapsedRealtime() - meter.getBase()) / 1000) >= 1);
                    // Stop recording automatically after 30 seconds
                    if (((SystemClock.elapsedRealtime() - meter.getBase()) / 1000) >= 30) {
                        // A synthetic ACTION_UP sends the 30-second stop through the touch path,
                        // where the elapsed time already passes the one-second test.
                        MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0);
                        onTouchListener.onTouch(recordButton, event);
                        event.recycle();
                    } else if (releasedRecordButton && longEnough) {
                        recordButton.setPressed(false);
                        try {
                            mRecorder.stop();
                            hasRecording = true;
                            isRecording = !isRecording;
                            meter.stop();
                            if (hasRecording)
                                reScan(mFileName);
                        } catch (IllegalStateException e) {
                            listener.onSDCardNotAvailable();
                            getDialog().cancel();
                        }
                    }
                }
            }
        });
        meter.setText("00:00");

        return voiceNoteRecorderDialog;
    }

    /**
     * The calls set source, format, output file and encoder in the order MediaRecorder expects,
     * then prepare. A failure is only printed; the later start then throws and the touch handler
     * reports it.
     */
    private void prepareVoiceRecorder() {
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mRecorder.setOutputFile(mFileName);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        try {
            mRecorder.prepare();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        getActivity().setRequestedOrientation(requestedOrientation);

        // The recorder is stopped if it is recording, and released whether or not it was started.
        if (mRecorder != null) {
            // stop can throw a RuntimeException, for example when too little audio was captured;
            // it is caught so reset and release still run.
            if (isRecording) {
                try {
                    mRecorder.stop();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
            mRecorder.reset();
            mRecorder.release();
            mRecorder = null;
        }

        // The player is stopped and released only while playback is marked active.
        if (isPlayingBack && mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
        }

        isRecording = false;
        isPlayingBack = false;
    }

    /**
     * Scans the recorded file so it gets a media URI. The connection is held in mScanner because
     * the client callbacks need it to scan and disconnect. The URI handed to the listener is null
     * if the scan failed.
     */
    public void reScan(final String filename) {
        mScanner = new MediaScannerConnection(getActivity(), new MediaScannerConnection.MediaScannerConnectionClient() {
            public void onMediaScannerConnected() {
                mScanner.scanFile(filename, null);
            }

            public void onScanCompleted(String path, Uri uri) {
                if (path.equals(filename)) {
                    mScanner.disconnect();
                }

                listener.onVoiceNoteRecorded(reqCode, uri, MmsUtil.AttachmentType.AUDIO);

                // Cancelling runs onCancel, which restores the orientation and releases the
                // recorder.
                getDialog().cancel();
            }
        });
        mScanner.connect();
    }
}
