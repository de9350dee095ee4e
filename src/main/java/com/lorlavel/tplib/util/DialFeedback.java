/*
 * Plays key tones and short vibrations for a dial pad, following the system dial-pad settings and
 * the ringer mode. resume reads the settings, creates the tone generator and vibrator and captures
 * the ringer mode. giveFeedback, hapticFeedback and stopFeedback then use that state, and pause
 * releases the tone generator. toneGeneratorLock guards the tone generator across these calls.
 */
package com.lorlavel.tplib.util;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;

import com.lorlavel.tplib.util.voice.VoiceUtils;

public class DialFeedback {
    private Activity mActivity;
    private boolean inCall;
    private boolean dialPressTone;
    private boolean dialPressVibrate;
    private Vibrator vibrator;
    private ToneGenerator toneGenerator;
    /**
     * Guards creation, use and release of toneGenerator across the resume, pause and feedback
     * methods.
     */
    private Object toneGeneratorLock;
    /**
     * Captured in resume only, so ringer changes made afterwards take effect at the next resume.
     */
    private int ringerMode;

    public DialFeedback(Activity activity, boolean inCall) {
        mActivity = activity;
        this.inCall = inCall;
        toneGeneratorLock = new Object();
    }

    public void resume() {
        dialPressTone = VoiceUtils.getDialPressTone(mActivity.getContentResolver());
        dialPressVibrate = VoiceUtils.getDialPressVibrate(mActivity.getContentResolver());

        if (dialPressTone) {
            synchronized(toneGeneratorLock) {
                // An existing generator is reused across repeated resume calls; only pause
                // releases it.
                if (toneGenerator == null) {
                    // use the voice call stream during a call, otherwise the music stream
                    toneGenerator =
                        new ToneGenerator(inCall ?
                                AudioManager.STREAM_VOICE_CALL :
                                AudioManager.STREAM_MUSIC, 80);

                    if (!inCall) {
                        // Outside a call, the hardware volume keys are pointed at the same music
                        // stream the tones use.
                        mActivity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
                    }
                }
            }
        }
        else {
            toneGenerator = null;
        }

        if (dialPressVibrate) {
            if (vibrator == null) {
                vibrator = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
            }
        }
        else {
            vibrator = null;
        }

        AudioManager audioManager = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
        ringerMode = audioManager.getRingerMode();
    }

    public void pause() {
        synchronized(toneGeneratorLock) {
            if (toneGenerator != null) {
                toneGenerator.release();
                toneGenerator = null;
            }
        }
    }

    public void giveFeedback(int tone) {
        giveFeedback(tone, 0);
    }

    public void giveFeedback(int tone, int durationMs) {
        // Normal mode vibrates and plays the tone, vibrate mode only vibrates, and silent or
        // unknown modes do nothing.
        switch (ringerMode) {
        case AudioManager.RINGER_MODE_NORMAL:
            vibrate();
            playTone(tone, durationMs);
            break;

        case AudioManager.RINGER_MODE_VIBRATE:
            vibrate();
            break;

        case AudioManager.RINGER_MODE_SILENT:
        default:
            break;
        }
    }

    /**
     * Vibrates in every ringer mode except silent, and plays no tone.
     */
    public void hapticFeedback() {
        if (ringerMode != AudioManager.RINGER_MODE_SILENT) {
            vibrate();
        }
    }

    public void stopFeedback() {
        if (dialPressTone) {
            synchronized(toneGeneratorLock) {
                if (toneGenerator != null) {
                    toneGenerator.stopTone();
                }
            }
        }
    }

    private void vibrate() {
        if (dialPressVibrate) {
            // Fixed 50 ms pulse; the vibrator was fetched in resume whenever dialPressVibrate is
            // true.
            vibrator.vibrate(50);
        }
    }

    private void playTone(int tone, int durationMs) {
        if (dialPressTone) {
            synchronized(toneGeneratorLock) {
                if (toneGenerator != null) {
                    // A positive duration stops the tone by itself; otherwise it plays until
                    // stopFeedback or pause.
                    if (durationMs > 0) {
                        toneGenerator.startTone(tone, durationMs);
                    }
                    else {
                        toneGenerator.startTone(tone);
                    }
                }
            }
        }
    }
}
