/*
 * Binds call-log cursor rows to two kinds of list rows: plain call entries and voicemail entries
 * with an inline audio player. getView uses getItemViewType, which reads the call type column, to
 * pick the layout and build a matching holder that is stored as the view's tag. bindView then
 * dispatches on the holder's type to fill in the date, the call type and duration, or the
 * voicemail player state. The voicemails list passed to the constructor is shared with the caller,
 * and each newly inflated voicemail player is appended to it. voicemailToPlay is consumed by the
 * first bound voicemail whose URL contains it.
 */
package com.lorlavel.tplib.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.CallLog;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.R;
import com.lorlavel.tplib.data.TimeInterval;
import com.lorlavel.tplib.util.UIUtils;
import com.lorlavel.tplib.util.voice.CallLogUtils;
import com.lorlavel.tplib.util.voice.VoiceUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CallLogAdapter extends CursorAdapter {
	private static final int TYPE_CALL = 0;
	private static final int TYPE_VOICEMAIL = 1;
	private static final int TYPE_MAX_COUNT = TYPE_VOICEMAIL + 1;

	private BaseApp app;
	private LayoutInflater mLayoutInflater;
	private List<AudioPlayer> mVoicemails;
	private AudioPlayer.AudioPlayerListener mAudioPlayerListener;
	private String voicemailToPlay;
	private int textColorPrimary;

	public CallLogAdapter(Context context, BaseApp app, List<AudioPlayer> voicemails, String voicemailToPlay, AudioPlayer.AudioPlayerListener audioPlayerListener) {
		// The adapter starts with no cursor, so nothing is shown until a cursor is supplied later.
		super(context, null, 0);
		this.app = app;
		this.mLayoutInflater = LayoutInflater.from(context);
		this.mVoicemails = voicemails;
		this.voicemailToPlay = voicemailToPlay;
		mAudioPlayerListener = audioPlayerListener;

		// Resolves the primary text color from the context's current theme; the typed array is
		// recycled right after the single read.
		int[] attrs = new int[] { android.R.attr.textColorPrimary };
		TypedArray typedArray = context.obtainStyledAttributes(attrs);
		textColorPrimary = typedArray.getColor(0, R.color.primary_text_green_dark);
		typedArray.recycle();
	}

	@Override
	public int getItemViewType(int position) {
		// CursorAdapter.getItem moves the shared cursor to this position, so the column read below
		// belongs to this row.
		Cursor data = (Cursor) getItem(position);
		int type = data.getInt(data.getColumnIndex(CallLog.Calls.TYPE));
		// call type 7 marks a voicemail entry
		return type == 7 ? TYPE_VOICEMAIL : TYPE_CALL;
	}

	@Override
	public int getViewTypeCount() {
		// Must equal the number of distinct values getItemViewType can return (two) so the list
		// keeps separate recycled views per type and never hands a call row to the voicemail
		// branch.
		return TYPE_MAX_COUNT;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		int type = getItemViewType(position);

		switch (type) {
		case TYPE_VOICEMAIL:
			if (convertView == null) {
				// A new voicemail row gets both the caller's shared player listener and a per-row
				// listener that shows the speaker icon while audio plays and hides it on stop,
				// completion or error, on non-tablets only.
				convertView = mLayoutInflater.inflate(R.layout.call_log_voicemail_entry, parent, false);
				final VoicemailViewHolder vh = new VoicemailViewHolder();
				vh.type = type;
				vh.date = (TextView) convertView.findViewById(R.id.call_log_date);

				vh.audioPlayer = (AudioPlayer) convertView.findViewById(R.id.audio_player);
				vh.audioPlayer.addAudioPlayerListener(mAudioPlayerListener);

				vh.audioController = (MediaController) convertView.findViewById(R.id.audio_controller);
				vh.pauseButton = (ImageView) vh.audioController.findViewById(R.id.pause);
				vh.currentTime = (TextView) vh.audioController.findViewById(R.id.time_current);
				vh.totalTime = (TextView) vh.audioController.findViewById(R.id.time);

				vh.speakerIcon = (ImageView) convertView.findViewById(R.id.speaker_icon);

				vh.audioPlayer.addAudioPlayerListener(new AudioPlayer.AudioPlayerListener() {

					@Override
					public void onAudioStart(Uri audioUri) {
						if (!UIUtils.isTablet(app)) {
							vh.speakerIcon.setVisibility(View.VISIBLE);
						}
					}

					@Override
					public void onAudioPause(Uri audioUri) {
					}

					@Override
					public void onAudioStop(Uri audioUri) {
						if (!UIUtils.isTablet(app)) {
							vh.speakerIcon.setVisibility(View.INVISIBLE);
						}
					}

					@Override
					public void onAudioComplete(Uri audioUri) {
						if (!UIUtils.isTablet(app)) {
							vh.speakerIcon.setVisibility(View.INVISIBLE);
						}
					}

					@Override
					public void onAudioError(Uri audioUri) {
						if (!UIUtils.isTablet(app)) {
							vh.speakerIcon.setVisibility(View.INVISIBLE);
						}
					}
				});

				// Only freshly inflated players are added; recycled rows reuse their player, so
				// the list holds one entry per inflated voicemail view, not per cursor row.
				mVoicemails.add(vh.audioPlayer);

				convertView.setTag(vh);
				viewHolder = vh;
			} else {
				viewHolder = (VoicemailViewHolder) convertView.getTag();
			}
			break;
		case TYPE_CALL:
		default:
			if (convertView == null) {
				// Call rows reuse newView, so both getView and CursorAdapter's own paths inflate
				// the same call layout.
				convertView = newView(mContext, (Cursor) getItem(position), parent);
				final CallViewHolder ch = new CallViewHolder();
				ch.type = type;
				ch.date = (TextView) convertView.findViewById(R.id.call_log_date);
				ch.typeView = (TextView) convertView.findViewById(R.id.call_log_type);
				ch.duration = (TextView) convertView.findViewById(R.id.call_log_duration);
				convertView.setTag(ch);
				viewHolder = ch;
			} else {
				viewHolder = (CallViewHolder) convertView.getTag();
			}
			break;
		}

		// fill data
		bindView(convertView, mContext, (Cursor) getItem(position));

		return convertView;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return mLayoutInflater.inflate(R.layout.call_log_entry, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder viewHolder = (ViewHolder) view.getTag();

		// Dispatch uses the type stored in the holder when the view was built, which matches the
		// row because recycling is per view type.
		switch (viewHolder.type) {
		case TYPE_VOICEMAIL:
			bindVoicemailView((VoicemailViewHolder) viewHolder, cursor);
			break;
		case TYPE_CALL:
		default:
			bindCallView((CallViewHolder) viewHolder, cursor);
			break;
		}
	}

	private void bindCallView(CallViewHolder holder, Cursor cursor) {
		int callType = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));

		// set the date
		long dateLong = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE));
		TimeInterval date = new TimeInterval(dateLong);
		holder.date.setText(date.toCallLogFormat());

		// set type
		long durationLong = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DURATION));
		// Incoming and outgoing calls show a formatted duration and a theme-dependent icon and
		// text color, where the theme name is compared case-insensitively with "light"; missed
		// calls and any unrecognized type fall to the red missed style with the duration cleared.
		switch (callType) {
		case CallLog.Calls.INCOMING_TYPE:
			String duration = CallLogUtils.formatCallDuration(durationLong);
			if (app.getUserPrefs().getTheme().equalsIgnoreCase("light")) {
				holder.typeView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_incoming_call_light, 0, 0, 0);
				holder.typeView.setTextColor(mContext.getResources().getColor(R.color.call_log_bubble_text_light));
			}
			else {
				holder.typeView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_incoming_call, 0, 0, 0);
				holder.typeView.setTextColor(mContext.getResources().getColor(R.color.background_green_light));
			}
			holder.typeView.setText(mContext.getString(R.string.incoming_call).toUpperCase());
			holder.duration.setText(duration);
			break;
		case CallLog.Calls.OUTGOING_TYPE:
			String duration1 = CallLogUtils.formatCallDuration(durationLong);
			if (app.getUserPrefs().getTheme().equalsIgnoreCase("light")) {
				holder.typeView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_outgoing_call_light, 0, 0, 0);
				holder.typeView.setTextColor(mContext.getResources().getColor(R.color.call_log_bubble_text_light));
			}
			else {
				holder.typeView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_outgoing_call, 0, 0, 0);
				holder.typeView.setTextColor(mContext.getResources().getColor(R.color.background_green_light));
			}
			holder.typeView.setText(mContext.getString(R.string.outgoing_call).toUpperCase());
			holder.duration.setText(duration1);
			break;
		case CallLog.Calls.MISSED_TYPE:
		default:
			holder.typeView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_missed_call, 0, 0, 0);
			holder.typeView.setTextColor(mContext.getResources().getColor(R.color.call_red));
			holder.typeView.setText(mContext.getString(R.string.missed_call).toUpperCase());
			holder.duration.setText(null);

			break;
		}
	}

	private void bindVoicemailView(final VoicemailViewHolder holder, Cursor cursor) {
		// set the date
		long dateLong = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE));
		TimeInterval date = new TimeInterval(dateLong);
		holder.date.setText(date.toCallLogFormat());

		// Set voicemail played status
		boolean vmPlayed = cursor.getInt(cursor.getColumnIndex("isVmPlayed")) == 1;
		if (vmPlayed) {
			holder.pauseButton.setBackgroundResource(R.drawable.btn_play);
		} else {
			holder.pauseButton.setBackgroundResource(R.drawable.btn_play_blue);
		}

		holder.voicemailUrl = cursor.getString(cursor.getColumnIndex("vmUrl"));

		Uri voicemailUri = Uri.parse(holder.voicemailUrl == null ? "" : String.format("https://%1$s?token=%2$s&udid=%3$s&dev=%4$s&mfg=%5$s", holder.voicemailUrl, (app).getUserPrefs().getToken(), (app).getUserPrefs().getDeviceId(), Uri.encode((app).getUserPrefs().getDeviceName()),
				Uri.encode(app.getManufacturer())));

		// set the audio url if it's not already set
		if (!voicemailUri.equals(holder.audioPlayer.getAudioUri())) {
			// The player is reset only when the row's URL changed, so rebinding the same voicemail
			// while scrolling keeps its playback position and stream; a new URL resets the
			// controller, switches to the voice-call stream, seeks to 0 and hides the speaker
			// icon.
			holder.audioPlayer.setMediaController(holder.audioController);
			holder.audioPlayer.setAudioUri(voicemailUri);
			holder.audioPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
			holder.audioPlayer.seekTo(0);
			holder.audioController.setMediaPlayer(holder.audioPlayer);
			// Reset the progress bar state
			holder.audioController.setProgress();
			holder.speakerIcon.setVisibility(View.INVISIBLE);

			// autoplay
			if (voicemailToPlay != null && voicemailUri.toString().contains(voicemailToPlay)) {
				// Clearing voicemailToPlay after the first substring match makes autoplay happen
				// once per adapter, even if the row is rebound.
				holder.audioPlayer.start();
				voicemailToPlay = null;
			}
		}

		// The icon mirrors the player's current stream, which survives rebinding, rather than
		// resetting on every bind.
		if (holder.audioPlayer.getAudioStreamType() == AudioManager.STREAM_VOICE_CALL) {
			holder.speakerIcon.setImageResource(R.drawable.ic_voicemail_speaker);
		} else {
			holder.speakerIcon.setImageResource(R.drawable.ic_voicemail_speaker_active);
		}

		// Set the show/hide speaker button and toggle behavior
		holder.speakerIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// SpeakerMode records the mode being switched to: "On" when leaving the voice-call
				// stream, "Off" when returning to it.
				Map<String, String> flurryParams = new HashMap<String, String>();
				flurryParams.put("SpeakerMode", holder.audioPlayer.getAudioStreamType() == AudioManager.STREAM_VOICE_CALL ? "On" : "Off");
				app.logEvent("AudioModeAdjusted", flurryParams);

				// Toggles between the voice-call stream and the stream VoiceUtils returns for this
				// app, updating the icon to match; the listener is replaced on each bind so it
				// always targets this holder's current player.
				if (holder.audioPlayer.getAudioStreamType() == AudioManager.STREAM_VOICE_CALL) {
					// keep track of the active player's state
					holder.audioPlayer.setAudioStreamType(VoiceUtils.getWalkieTalkieStream(app));
					holder.speakerIcon.setImageResource(R.drawable.ic_voicemail_speaker_active);
				} else {
					// keep track of the active player's state
					holder.audioPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
					holder.speakerIcon.setImageResource(R.drawable.ic_voicemail_speaker);
				}
			}
		});
	}

	static class ViewHolder {
		TextView date;
		/**
		 * Copied from getItemViewType when the holder is built; bindView casts the holder based on
		 * this value.
		 */
		int type;
	}

	static class CallViewHolder extends ViewHolder {
		TextView typeView;
		TextView duration;
	}

	static class VoicemailViewHolder extends ViewHolder {
		AudioPlayer audioPlayer;
		ImageView pauseButton;
		TextView currentTime;
		TextView totalTime;
		MediaController audioController;
		ImageView speakerIcon;
		/**
		 * Raw vmUrl column value from the last bind, before the query parameters are added.
		 */
		String voicemailUrl;
	}
}
