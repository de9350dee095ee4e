package com.lorlavel.tplib.widget;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays one voice note or voicemail from its URI, on the audio stream it is given, for a
 * {@link MediaController} that shows play/pause and the times. The file is fetched on the first
 * start; listeners hear of start, pause, stop, completion and errors.
 */
public class AudioPlayer extends View implements android.widget.MediaController.MediaPlayerControl {

	private static final String TAG = "AudioPlayer";

	public interface AudioPlayerListener {
		void onAudioStart(Uri audioUri);

		void onAudioPause(Uri audioUri);

		void onAudioStop(Uri audioUri);

		void onAudioComplete(Uri audioUri);

		void onAudioError(Uri audioUri);
	}

	private static final int STATE_IDLE = 0;
	private static final int STATE_PREPARING = 1;
	private static final int STATE_PREPARED = 2;
	private static final int STATE_PLAYING = 3;
	private static final int STATE_PAUSED = 4;
	private static final int STATE_COMPLETED = 5;
	private static final int STATE_ERROR = -1;

	private final List<AudioPlayerListener> listeners = new ArrayList<AudioPlayerListener>();
	private Uri audioUri;
	private MediaPlayer mediaPlayer;
	private MediaController mediaController;
	private int streamType = AudioManager.STREAM_MUSIC;
	private int state = STATE_IDLE;
	private boolean playWhenPrepared;
	private int seekWhenPrepared;
	private int duration = -1;

	public AudioPlayer(Context context) {
		super(context);
	}

	public AudioPlayer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addAudioPlayerListener(AudioPlayerListener listener) {
		listeners.add(listener);
	}

	public void setMediaController(MediaController controller) {
		mediaController = controller;
	}

	public Uri getAudioUri() {
		return audioUri;
	}

	/**
	 * Sets the audio to play, dropping whatever was loaded before.
	 */
	public void setAudioUri(Uri uri) {
		release();
		audioUri = uri;
		seekWhenPrepared = 0;
		duration = -1;
		updateController();
	}

	public int getAudioStreamType() {
		return streamType;
	}

	/**
	 * Changes the output stream; audio that is loaded is reloaded on the new stream at the same
	 * position, still playing if it was.
	 */
	public void setAudioStreamType(int type) {
		if (type == streamType) {
			return;
		}
		streamType = type;
		if (isInPlaybackState()) {
			boolean wasPlaying = state == STATE_PLAYING;
			seekWhenPrepared = mediaPlayer.getCurrentPosition();
			release();
			playWhenPrepared = wasPlaying;
			openAudio();
		}
	}

	/**
	 * True while the audio is still being fetched to play.
	 */
	public boolean isStreaming() {
		return state == STATE_PREPARING && playWhenPrepared;
	}

	@Override
	public void start() {
		if (audioUri == null) {
			return;
		}
		for (AudioPlayerListener listener : new ArrayList<AudioPlayerListener>(listeners)) {
			listener.onAudioStart(audioUri);
		}
		if (isInPlaybackState()) {
			mediaPlayer.start();
			state = STATE_PLAYING;
		} else {
			playWhenPrepared = true;
			if (state != STATE_PREPARING) {
				openAudio();
			}
		}
		updateController();
	}

	@Override
	public void pause() {
		if (state == STATE_PLAYING) {
			mediaPlayer.pause();
			state = STATE_PAUSED;
			notifyListeners(STATE_PAUSED);
		} else if (isStreaming()) {
			playWhenPrepared = false;
			notifyListeners(STATE_PAUSED);
		}
		updateController();
	}

	/**
	 * Stops and unloads the audio; the next start fetches it again from the beginning.
	 */
	public void stopPlayback() {
		boolean active = state == STATE_PLAYING || isStreaming();
		release();
		seekWhenPrepared = 0;
		if (active) {
			notifyListeners(STATE_IDLE);
		}
		updateController();
	}

	@Override
	public int getDuration() {
		return isInPlaybackState() ? mediaPlayer.getDuration() : duration;
	}

	@Override
	public int getCurrentPosition() {
		return isInPlaybackState() ? mediaPlayer.getCurrentPosition() : seekWhenPrepared;
	}

	@Override
	public void seekTo(int msec) {
		if (isInPlaybackState()) {
			mediaPlayer.seekTo(msec);
			seekWhenPrepared = 0;
		} else {
			seekWhenPrepared = msec;
		}
	}

	@Override
	public boolean isPlaying() {
		return state == STATE_PLAYING;
	}

	@Override
	public int getBufferPercentage() {
		return isInPlaybackState() ? 100 : 0;
	}

	@Override
	public boolean canPause() {
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		return true;
	}

	@Override
	public boolean canSeekForward() {
		return true;
	}

	@Override
	public int getAudioSessionId() {
		return mediaPlayer != null ? mediaPlayer.getAudioSessionId() : 0;
	}

	private boolean isInPlaybackState() {
		return mediaPlayer != null && (state == STATE_PREPARED || state == STATE_PLAYING
				|| state == STATE_PAUSED || state == STATE_COMPLETED);
	}

	private void openAudio() {
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(streamType);
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				state = STATE_PREPARED;
				duration = mp.getDuration();
				if (seekWhenPrepared != 0) {
					mp.seekTo(seekWhenPrepared);
					seekWhenPrepared = 0;
				}
				if (playWhenPrepared) {
					playWhenPrepared = false;
					mp.start();
					state = STATE_PLAYING;
				}
				updateController();
			}
		});
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				state = STATE_COMPLETED;
				notifyListeners(STATE_COMPLETED);
				updateController();
			}
		});
		mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Log.w(TAG, "Error " + what + "/" + extra + " playing " + audioUri);
				fail();
				return true;
			}
		});
		try {
			mediaPlayer.setDataSource(getContext(), audioUri);
			state = STATE_PREPARING;
			mediaPlayer.prepareAsync();
		} catch (IOException e) {
			Log.w(TAG, "Unable to open " + audioUri, e);
			fail();
		} catch (RuntimeException e) {
			Log.w(TAG, "Unable to open " + audioUri, e);
			fail();
		}
	}

	private void fail() {
		release();
		state = STATE_ERROR;
		notifyListeners(STATE_ERROR);
		updateController();
	}

	private void release() {
		if (mediaPlayer != null) {
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		state = STATE_IDLE;
		playWhenPrepared = false;
	}

	private void notifyListeners(int event) {
		for (AudioPlayerListener listener : new ArrayList<AudioPlayerListener>(listeners)) {
			switch (event) {
				case STATE_PAUSED:
					listener.onAudioPause(audioUri);
					break;
				case STATE_COMPLETED:
					listener.onAudioComplete(audioUri);
					break;
				case STATE_ERROR:
					listener.onAudioError(audioUri);
					break;
				default:
					listener.onAudioStop(audioUri);
					break;
			}
		}
	}

	private void updateController() {
		if (mediaController != null) {
			mediaController.updateState();
		}
	}
}
