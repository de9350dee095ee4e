package com.lorlavel.tplib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorlavel.tplib.R;

import java.util.Locale;

/**
 * Controls for an {@link AudioPlayer}, laid out by its layout: a play/pause button (R.id.pause)
 * and the elapsed (R.id.time_current) and total (R.id.time) times, kept up to date while playing.
 */
public class MediaController extends LinearLayout {

	private static final int PROGRESS_INTERVAL = 500;

	private android.widget.MediaController.MediaPlayerControl player;
	private ImageView pauseButton;
	private TextView currentTime;
	private TextView endTime;

	private final Runnable updateProgress = new Runnable() {
		@Override
		public void run() {
			setProgress();
			if (player != null && player.isPlaying()) {
				postDelayed(this, PROGRESS_INTERVAL);
			}
		}
	};

	public MediaController(Context context) {
		super(context);
	}

	public MediaController(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		pauseButton = (ImageView) findViewById(R.id.pause);
		currentTime = (TextView) findViewById(R.id.time_current);
		endTime = (TextView) findViewById(R.id.time);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (player != null) {
						if (player.isPlaying()) {
							player.pause();
						} else {
							player.start();
						}
					}
				}
			});
		}
	}

	public void setMediaPlayer(android.widget.MediaController.MediaPlayerControl player) {
		this.player = player;
		updateState();
	}

	/**
	 * Shows the player's position and length; returns the position in milliseconds.
	 */
	public int setProgress() {
		if (player == null) {
			return 0;
		}
		int position = player.getCurrentPosition();
		int duration = player.getDuration();
		if (currentTime != null) {
			currentTime.setText(formatTime(position));
		}
		if (endTime != null) {
			endTime.setText(duration > 0 ? formatTime(duration) : "");
		}
		return position;
	}

	/**
	 * Called by the player when it starts, pauses or stops.
	 */
	void updateState() {
		boolean playing = player != null && player.isPlaying();
		if (pauseButton != null) {
			pauseButton.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
		}
		removeCallbacks(updateProgress);
		setProgress();
		if (playing) {
			postDelayed(updateProgress, PROGRESS_INTERVAL);
		}
	}

	private static String formatTime(int millis) {
		int seconds = Math.max(0, millis) / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
