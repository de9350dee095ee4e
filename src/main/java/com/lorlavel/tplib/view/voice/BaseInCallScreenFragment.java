/*
 * Runs the in-call screen for a voice call: it binds to the voice service, keeps a snapshot of its
 * call list, and redraws the caller header, call buttons, audio-source icon and minute/rate badges
 * as that list changes. Local broadcasts for call, media and SAS changes are turned into Handler
 * messages, so every redraw runs on the main thread in arrival order. A single "main" call is
 * chosen from the list by priority: not ended, then not held, then newest. Screen state is handled
 * with a bright wake lock, an optional proximity wake lock or sensor fallback, a timed lock and
 * the keyguard. When calls end, a delayed quit closes the screen or routes to error, promotion or
 * rating screens.
 */
package com.lorlavel.tplib.view.voice;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.lorlavel.tplib.AppboyAttributeSender;
import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.R;
import com.lorlavel.tplib.analytics.Analytics;
import com.lorlavel.tplib.linphone.BluetoothUtils;
import com.lorlavel.tplib.model.BaseContacts;
import com.lorlavel.tplib.model.Contacts;
import com.lorlavel.tplib.model.LorlavelMember;
import com.lorlavel.tplib.model.TextPlusAPI;
import com.lorlavel.tplib.model.sms.SMSContacts;
import com.lorlavel.tplib.model.voice.AudioState;
import com.lorlavel.tplib.model.voice.SipCallInfo;
import com.lorlavel.tplib.model.voice.SipContact;
import com.lorlavel.tplib.model.voice.SipUri;
import com.lorlavel.tplib.service.BaseVoiceService;
import com.lorlavel.tplib.util.DialFeedback;
import com.lorlavel.tplib.util.Objects;
import com.lorlavel.tplib.util.PhoneUtils;
import com.lorlavel.tplib.util.RefreshManager;
import com.lorlavel.tplib.util.voice.VoiceUtils;
import com.lorlavel.tplib.view.BaseFragment;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as its own listener for the proximity sensor, every keypad and call button, the zero
 * key's long press and the refresh cycle driven by its RefreshManager.
 */
public abstract class BaseInCallScreenFragment extends BaseFragment implements SensorEventListener,
		View.OnClickListener, View.OnLongClickListener, View.OnTouchListener, RefreshManager.RefreshListener {

	public static final String TAG = "BaseInCallScreenFragment";

	/**
	 * Milliseconds before the timed lock fires when a call starts or connects on a device with
	 * neither a proximity sensor nor a proximity wake lock.
	 */
	private static final int WAIT_BEFORE_LOCK_START = 5000;
	/**
	 * Longer delay, in milliseconds, used to restart the timed lock after each keypad press, so
	 * the screen stays usable while the user is dialing tones.
	 */
	private static final int WAIT_BEFORE_LOCK_LONG = 10000;
	/**
	 * In seconds, matching callDuration in delayedQuit: only calls longer than 60 seconds add to
	 * the stored call count or can trigger the rating screen.
	 */
	private static final int MIN_RATING_DURATION = 60;
	
	/**
	 * Message codes for the Handler built in onCreate; each maps to one UI update method, so
	 * producers on other threads never touch views directly.
	 */
	private static final int UPDATE_FROM_CALL = 1;
	private static final int UPDATE_FROM_MEDIA = 2;
	private static final int SHOW_SAS = 3;
	
	public static final int AUDIO_SETTINGS_MENU = 2;
	public static final int RECORD_MENU = 3;

	/**
	 * Dialog id passed to showDialog; onCreateDialog and onPrepareDialog react only to this id.
	 */
	private static final int DIALOG_AUDIO_SOURCE = 25;
	
	/**
	 * Set only when onStart actually disabled the keyguard, so onStop re-enables it only in that
	 * case.
	 */
	private boolean manageKeyguard = false;
	/**
	 * Drawable ids for the audio-source icon, read from theme attributes in onCreate with built-in
	 * drawables as fallbacks.
	 */
	private int dialerCall;
	private int iconBluetooth;
	private int iconSpeaker;
	
	private LinearLayout minutesLayout;
	/**
	 * Screen-on lock held while the main call is in states 1 to 4, released in state 5 and
	 * whenever the quit sequence starts.
	 */
	private PowerManager.WakeLock wakeLock;
	private DialFeedback mDialFeedback;
	private LocalBroadcastManager mLocalBroadcastManager;
	private PowerManager mPowerManager;
	/**
	 * Stays null unless the device reports support for the proximity screen-off level; it is not
	 * reference counted, so one release undoes any number of acquires.
	 */
	private PowerManager.WakeLock proximityWakeLock;

	private Handler handler;
	private RefreshManager refreshManager;
	private BaseVoiceService mVoiceService;
	private int currentCall;
	/**
	 * Snapshot of the service's calls, refreshed on connect and on each call-changed broadcast;
	 * null while the service is disconnected, which every reader checks.
	 */
	private SipCallInfo[] callsInfo;
	/**
	 * One-shot timer behind delayedLock; replaced on every call and cancelled by tearDown.
	 */
	private Timer lockTimer;
	/**
	 * Runs the delayed exit task; set to null in onDestroy, after which delayedQuit closes the
	 * screen at once.
	 */
	private Timer quitTimer;
	/**
	 * Keeps the sensor listener from being registered twice and lets onSensorChanged ignore
	 * readings once onDestroy has unregistered.
	 */
	private boolean proximitySensorTracked = false;

	private PhoneNumberUtil phoneNumberUtil;

	private Sensor proximitySensor;
	private SensorManager mSensorManager;

	private ServiceConnection voiceServiceConnection;
	private BroadcastReceiver callStateReceiver;

	private ViewGroup mainFrame;
	
	private ViewGroup inCallMenu;
	private ViewGroup dialPadContainer;
	private ViewGroup inCallButtons;
	
	private Button hideKeypadButton;
	private Button acceptCallButton;
	private ImageButton ignoreCallButton;
	
	private View sourceButton;
	private View muteButton;
	private NetworkImageView avatar;
	private EditText name;
	private TextView country;
	private TextView rateView;
	private Chronometer info;
	
	private TextView minuteBalance;
	private TextView minutesLeft;
	private View rateLayout;
	/**
	 * Until the service binds, updateUIFromCall returns without drawing, because callsInfo has not
	 * been loaded yet.
	 */
	private boolean serviceConnected;

	/**
	 * Last audio state drawn; updateUIFromMedia redraws only when the service reports a different
	 * one.
	 */
	private AudioState lastAudioState;
	
	private KeyguardManager.KeyguardLock keyguardLock;
	
	private KeyguardManager keyguardManager;

	private ImageView textPlusIcon;

	private ImageView unlimitedIcon;

	/**
	 * On press, starts the tone for the key (star uses feedback index 10, pound 11); on release,
	 * sends the key through keyPressed(int) and stops the tone. Returning false leaves the event
	 * unconsumed, so the view's own touch handling goes on.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		Integer id = v.getId();
		switch (event.getAction()) {

			case MotionEvent.ACTION_DOWN:
				if (id == R.id.one) {
					mDialFeedback.giveFeedback(1);
				} else if (id == R.id.two) {
					mDialFeedback.giveFeedback(2);
				} else if (id == R.id.three) {
					mDialFeedback.giveFeedback(3);
				} else if (id == R.id.four) {
					mDialFeedback.giveFeedback(4);
				} else if (id == R.id.five) {
					mDialFeedback.giveFeedback(5);
				} else if (id == R.id.six) {
					mDialFeedback.giveFeedback(6);
				} else if (id == R.id.seven) {
					mDialFeedback.giveFeedback(7);
				} else if (id == R.id.eight) {
					mDialFeedback.giveFeedback(8);
				} else if (id == R.id.nine) {
					mDialFeedback.giveFeedback(9);
				} else if (id == R.id.zero) {
					mDialFeedback.giveFeedback(0);
				} else if (id == R.id.pound) {
					mDialFeedback.giveFeedback(11);
				} else if (id == R.id.star) {
					mDialFeedback.giveFeedback(10);
				}
				break;
			case MotionEvent.ACTION_UP:
				if (id == R.id.one) {
					keyPressed(KeyEvent.KEYCODE_1);
					mDialFeedback.stopFeedback();
				} else if (id == R.id.two) {
					keyPressed(KeyEvent.KEYCODE_2);
					mDialFeedback.stopFeedback();
				} else if (id == R.id.three) {
					keyPressed(KeyEvent.KEYCODE_3);
					mDialFeedback.stopFeedback();
				} else if (id == R.id.four) {
					keyPressed(KeyEvent.KEYCODE_4);
					mDialFeedback.stopFeedback();
				} else if (id == R.id.five) {
					keyPressed(KeyEvent.KEYCODE_5);
					mDialFeedback.stopFeedback();
				} else if (id == R.id.six) {
					keyPressed(KeyEvent.KEYCODE_6);
					mDialFeedback.stopFeedback();
				} else if (id == R.id.seven) {
					keyPressed(KeyEvent.KEYCODE_7);
					mDialFeedback.stopFeedback();
				} else if (id == R.id.eight) {
					keyPressed(KeyEvent.KEYCODE_8);
					mDialFeedback.stopFeedback();
				} else if (id == R.id.nine) {
					keyPressed(KeyEvent.KEYCODE_9);
					mDialFeedback.stopFeedback();
				} else if (id == R.id.zero) {
					keyPressed(KeyEvent.KEYCODE_0);
					mDialFeedback.stopFeedback();
				} else if (id == R.id.star) {
					keyPressed(KeyEvent.KEYCODE_STAR);
					mDialFeedback.stopFeedback();
				} else if (id == R.id.pound) {
					keyPressed(KeyEvent.KEYCODE_POUND);
					mDialFeedback.stopFeedback();
				}
				break;
		}
		return false;
	}

	/**
	 * Dispatches every button on the screen: keypad keys send tones and a feedback index (star 10,
	 * pound 11), while the call controls act on the bound service. Each control that calls the
	 * service does nothing until the service is bound.
	 */
	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.one) {
			keyPressed(KeyEvent.KEYCODE_1, 1);
		} else if (v.getId() == R.id.two) {
			keyPressed(KeyEvent.KEYCODE_2, 2);
		} else if (v.getId() == R.id.three) {
			keyPressed(KeyEvent.KEYCODE_3, 3);
		} else if (v.getId() == R.id.four) {
			keyPressed(KeyEvent.KEYCODE_4, 4);
		} else if (v.getId() == R.id.five) {
			keyPressed(KeyEvent.KEYCODE_5, 5);
		} else if (v.getId() == R.id.six) {
			keyPressed(KeyEvent.KEYCODE_6, 6);
		} else if (v.getId() == R.id.seven) {
			keyPressed(KeyEvent.KEYCODE_7, 7);
		} else if (v.getId() == R.id.eight) {
			keyPressed(KeyEvent.KEYCODE_8, 8);
		} else if (v.getId() == R.id.nine) {
			keyPressed(KeyEvent.KEYCODE_9, 9);
		} else if (v.getId() == R.id.zero) {
			keyPressed(KeyEvent.KEYCODE_0, 0);
		} else if (v.getId() == R.id.pound) {
			keyPressed(KeyEvent.KEYCODE_POUND, 11);
		} else if (v.getId() == R.id.star) {
			keyPressed(KeyEvent.KEYCODE_STAR, 10);
		} else if (v.getId() == R.id.accept_call) {
			if (mVoiceService != null) {
				app.logEvent("CallReceivedInApp/AnswerTapped");
				mVoiceService.answerCall();
			}
		} else if (v.getId() ==  R.id.ignore_call) {
			if (mVoiceService != null) {
				app.logEvent("CallReceivedInApp/IgnoreTapped");
				// The end-call analytics event depends on whether the keypad is open at the moment
				// the user hangs up.
				if (dialPadContainer.getVisibility() == View.VISIBLE) {
					app.getAnalytics().record(Analytics.AnalyticsEvent.PHONE_KEYPAD_VIEW_KEYPAD_END, null);
				} else {
					app.getAnalytics().record(Analytics.AnalyticsEvent.PHONE_KEYPAD_VIEW_END, null);
				}
				app.logEvent("ActiveCall/EndCall");
				mVoiceService.hangupCall();
			}
		} else if (v.getId() ==  R.id.mute) {
			if (mVoiceService != null) {
				app.getAnalytics().record(Analytics.AnalyticsEvent.PHONE_KEYPAD_VIEW_MUTE, null);
				// Mute toggles by reading the current microphone state and setting the opposite;
				// the event is logged only when the call was muted, so it marks an unmute.
				boolean muted = mVoiceService.getCurrentAudioState().isMicrophoneMute();

				if (muted) {
					app.logEvent("ActiveCallMute");
				}

				mVoiceService.setMicrophoneMute(!muted);
			}
		} else if (v.getId() ==  R.id.source) {
			if (mVoiceService != null) {
				app.getAnalytics().record(Analytics.AnalyticsEvent.PHONE_KEYPAD_VIEW_SPEAKER, null);
				// With Bluetooth usable and a headset connected, the user picks from a dialog;
				// otherwise the button toggles, so speaker on gives setSource(0) and speaker off
				// gives setSource(1).
				if (mVoiceService.mMediaManager != null && mVoiceService.mMediaManager.canBluetooth() && BluetoothUtils.isBluetoothHeadsetConnected()) {
					showDialog(DIALOG_AUDIO_SOURCE);
				} else if (mVoiceService.getCurrentAudioState().isSpeakerphoneOn()) {
					mVoiceService.setSource(0);
				} else {
					mVoiceService.setSource(1);
					app.logEvent("ActiveCallSpeaker");
				}
			}
		} else if (v.getId() ==  R.id.minutes) {
			// Logs the stored balance with the tap, then opens the settings screen.
			Map<String, String> flurryParams = new HashMap<String, String>();
			flurryParams.put("minutesRemaining", String.valueOf(app.getUserPrefs().getBalance()));
			app.logEvent("KeypadMinutesRemaining", flurryParams);
			pushActivity(app.getSettingsActivityClass());
		} else if (v.getId() ==  R.id.keypad) {
			app.getAnalytics().record(Analytics.AnalyticsEvent.PHONE_KEYPAD_VIEW_KEYPAD, null);
			app.logEvent("ActiveCallKeypad");
			setDialpadVisibility(View.VISIBLE);
		} else if (v.getId() ==  R.id.hide_keypad) {
			app.getAnalytics().record(Analytics.AnalyticsEvent.PHONE_KEYPAD_VIEW_KEYPAD_HIDE, null);
			app.logEvent("ActiveCallKeypadHide");
			setDialpadVisibility(View.GONE);
		}
	}
	
	/**
	 * Only the zero key handles a long press: it sends the plus key, and returning true marks the
	 * long press as consumed, so the normal click for zero does not follow.
	 */
	@Override
	public boolean onLongClick(View v) {
		boolean handled = false;

		Integer id = v.getId();
		if (id == R.id.zero) {
		     keyPressed(KeyEvent.KEYCODE_PLUS);
		     handled = true;
		}
		
		return handled;
	}
	
	/**
	 * Runs before each showing of the audio-source dialog and rebuilds its list from the current
	 * service state, so the checked row matches the live route: Bluetooth SCO is row 2, speaker
	 * row 1, otherwise row 0.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case DIALOG_AUDIO_SOURCE:
			ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(getActivity(),
					android.R.layout.select_dialog_singlechoice);
			adapter.add(getString(R.string.audio_source_earpiece));
			adapter.add(getString(R.string.audio_source_speaker));
			if (mVoiceService.mMediaManager != null && mVoiceService.mMediaManager.canBluetooth()) {
				adapter.add(getString(R.string.audio_source_bluetooth));
			}
			((AlertDialog) dialog).getListView().setAdapter(adapter);

			if (mVoiceService.getCurrentAudioState().isBluetoothScoOn()) {
				((AlertDialog) dialog).getListView().setItemChecked(2, true);
			} else if (mVoiceService.getCurrentAudioState().isSpeakerphoneOn()) {
				((AlertDialog) dialog).getListView().setItemChecked(1, true);
			} else {
				((AlertDialog) dialog).getListView().setItemChecked(0, true);
			}
			break;
		}
	}

	/**
	 * Builds the audio-source chooser; any other dialog id is passed to the superclass. List
	 * positions map to setSource values 0, 1 and 3, so the third row (Bluetooth) sends source 3.
	 * The initial check follows the same Bluetooth, speaker, earpiece order as onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_AUDIO_SOURCE:
			ArrayList<CharSequence> items = new ArrayList<CharSequence>();
			items.add(getString(R.string.audio_source_earpiece));
			items.add(getString(R.string.audio_source_speaker));
			if (mVoiceService.mMediaManager != null && mVoiceService.mMediaManager.canBluetooth() && BluetoothUtils.isBluetoothHeadsetConnected()) {
				items.add(getString(R.string.audio_source_bluetooth));
			}

			int checked = 0;
			if (mVoiceService.getCurrentAudioState().isBluetoothScoOn()) {
				checked = 2;
			} else if (mVoiceService.getCurrentAudioState().isSpeakerphoneOn()) {
				checked = 1;
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.select_audio_source);
			builder.setNegativeButton(android.R.string.cancel, null);
			builder.setSingleChoiceItems(items.toArray(new CharSequence[items.size()]), checked, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					switch (item) {
					case 0:
						mVoiceService.setSource(0);
						break;
					case 1:
						mVoiceService.setSource(1);
						break;
					case 2:
						mVoiceService.setSource(3);
						break;
					}
					// Closing right after the pick makes the dialog act as a one-tap selector; the
					// new route then shows through the media-changed broadcast.
					dialog.dismiss();
				}
			});
			dialog = builder.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	
	/**
	 * Without proximity support, each key press restarts the 10-second timed lock. A tone is sent
	 * only when a call with a non-negative id exists, and the key's character is then appended to
	 * the name field; for example KEYCODE_5 appends '5'. The name field is cleared when the keypad
	 * opens, so it shows the digits typed.
	 */
	private void keyPressed(int keyCode, int dialFeedback) {
		if (proximitySensor == null && proximityWakeLock == null) {
			delayedLock(WAIT_BEFORE_LOCK_LONG);
		}
		if (mVoiceService != null) {
			SipCallInfo currentCall = getActiveCallInfo();
			if (currentCall != null && currentCall.getCallId() >= 0) {
				mVoiceService.sendDtmf(currentCall.getCallId(), keyCode);
				mDialFeedback.giveFeedback(dialFeedback, 150);
				KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
				char nbr = event.getNumber();
				name.getText().append(nbr);
			}
		}
	}

	/**
	 * Same path as keyPressed(int, int) without the short feedback tone; used on touch release and
	 * by the zero key's long press.
	 */
	private void keyPressed(int keyCode) {
		if (proximitySensor == null && proximityWakeLock == null) {
			delayedLock(WAIT_BEFORE_LOCK_LONG);
		}
		if (mVoiceService != null) {
			SipCallInfo currentCall = getActiveCallInfo();
			if (currentCall != null && currentCall.getCallId() >= 0) {
				mVoiceService.sendDtmf(currentCall.getCallId(), keyCode);
				KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
				char nbr = event.getNumber();
				name.getText().append(nbr);
			}
		}
	}

	/**
	 * Sets up everything that lives for the whole fragment; the matching teardown is in onDestroy.
	 * The connection, receiver and handler are built only when still null, so a second onCreate on
	 * the same instance reuses them. The service is bound and the receivers registered in this
	 * method, which is why the handler must exist before the broadcasts can arrive.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		// Hardware volume keys adjust the stream chosen for in-call audio rather than the default
		// stream.
		getActivity().setVolumeControlStream(VoiceUtils.getInCallStream(app));

		phoneNumberUtil = PhoneNumberUtil.getInstance();
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());

		int[] attrs = new int[] { android.R.attr.textColorPrimary, R.attr.inCallPhone, R.attr.inCallBluetooth, R.attr.inCallSpeaker  };
		TypedArray typedArray = getActivity().obtainStyledAttributes(attrs);
		// Theme attributes are read at indices 1 to 3; when the theme does not define one, the
		// built-in drawable is used instead.
		dialerCall = typedArray.getResourceId(1, R.drawable.dialer_call);
		iconBluetooth = typedArray.getResourceId(2, R.drawable.ic_bluetooth);
		iconSpeaker = typedArray.getResourceId(3, R.drawable.ic_speaker);
		typedArray.recycle();

		if (voiceServiceConnection == null) {
			// Loads the call list and sets serviceConnected before posting both updates, since
			// updateUIFromCall returns early while that flag is false.
			voiceServiceConnection = new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					mVoiceService = ((BaseVoiceService.SipBinder) service).getService();
					callsInfo = mVoiceService.getCallInfos();
					serviceConnected = true;
					handler.sendMessage(handler.obtainMessage(UPDATE_FROM_CALL));
					handler.sendMessage(handler.obtainMessage(UPDATE_FROM_MEDIA));
				}

				@Override
				public void onServiceDisconnected(ComponentName name) {
					// Clears the call snapshot so readers see null instead of stale calls.
					serviceConnected = false;
					callsInfo = null;
					currentCall = -1;
				}
			};
		}

		if (callStateReceiver == null) {
			// Runs whenever a registered broadcast arrives. For call changes, the snapshot is
			// refreshed before the message is posted, so the redraw sees the new list. For SAS
			// events, the string from EXTRA_SUBJECT travels as the message object.
			callStateReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					if (action.equals("com.lorlavel.voice.CALL_CHANGED")) {
						if (mVoiceService != null) {
							callsInfo = mVoiceService.getCallInfos();
						}
						handler.sendMessage(handler.obtainMessage(UPDATE_FROM_CALL));
					} else if (action.equals("com.lorlavel.voice.MEDIA_CHANGED")) {
						handler.sendMessage(handler.obtainMessage(UPDATE_FROM_MEDIA));
					} else if (action.equals("com.lorlavel.voice.SHOW_SAS")) {
						handler.sendMessage(handler.obtainMessage(SHOW_SAS, intent.getStringExtra(Intent.EXTRA_SUBJECT)));
					}
				}
			};
		}

		if (handler == null) {
			// Created with the no-argument constructor during onCreate, so it runs on the main
			// thread; this lets the receiver and connection callbacks change views only through
			// messages.
			handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
						case UPDATE_FROM_CALL:
							updateUIFromCall();
							break;
						case UPDATE_FROM_MEDIA:
							updateUIFromMedia();
							break;
						case SHOW_SAS:
							showZRTPInfo((String) msg.obj);
							break;
						default:
							super.handleMessage(msg);
					}
				}
			};
		}

		// BIND_AUTO_CREATE starts the voice service if it is not already running; the connection
		// callbacks above then fill mVoiceService.
		getActivity().bindService(new Intent(getActivity(), app.getVoiceServiceClass()), voiceServiceConnection, Context.BIND_AUTO_CREATE);
		// The same receiver is registered under three filters, one per action; a single unregister
		// in onDestroy removes all three.
		mLocalBroadcastManager.registerReceiver(callStateReceiver, new IntentFilter("com.lorlavel.voice.CALL_CHANGED"));
		mLocalBroadcastManager.registerReceiver(callStateReceiver, new IntentFilter("com.lorlavel.voice.MEDIA_CHANGED"));
		mLocalBroadcastManager.registerReceiver(callStateReceiver, new IntentFilter("com.lorlavel.voice.SHOW_SAS"));

		mPowerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
		// ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire, and ON_AFTER_RELEASE keeps it lit
		// for a moment after release.
		wakeLock = mPowerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
				| PowerManager.ON_AFTER_RELEASE, getClass().getName());

		mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
		proximitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

		mDialFeedback = new DialFeedback(getActivity(), true);

		if (quitTimer == null) {
			quitTimer = new Timer("Quit-timer");
		}

		currentCall = -1;

		// Stops any earlier RefreshManager before replacing it, so two refresh cycles never run at
		// once.
		if (refreshManager != null) {
			refreshManager.stop();
		}

		refreshManager = new RefreshManager(app, this);

		// The proximity screen-off level is private in PowerManager, so both its value and the
		// support check go through reflection. On API 17 and later, isWakeLockLevelSupported is
		// asked. Below that, the level's bit is tested in getSupportedWakeLockFlags. Any
		// reflection failure is swallowed and leaves proximityWakeLock null, which makes the code
		// fall back to the timed lock.
		if (proximitySensor != null && mPowerManager != null) {
			WifiManager wman = (android.net.wifi.WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
			wman.getConnectionInfo();
			boolean supportProximity = false;
			try {
				// The proximity wake lock level is not public API, so it is looked up by reflection
				Field ff = PowerManager.class.getDeclaredField("PROXIMITY_SCREEN_OFF_WAKE_LOCK");
				int proximityScreenOffWakeLock = ff.getInt(null);
	
				if (Build.VERSION.SDK_INT >= 17) {
					Method method = mPowerManager.getClass().getDeclaredMethod("isWakeLockLevelSupported", Integer.TYPE);
					supportProximity = (Boolean) method.invoke(mPowerManager, proximityScreenOffWakeLock);
				} else {
					Method method = mPowerManager.getClass().getDeclaredMethod("getSupportedWakeLockFlags");
					int supportedFlags = (Integer) method.invoke(mPowerManager);
					supportProximity = ((supportedFlags & proximityScreenOffWakeLock) != 0) ? true : false;
				}
	
				if (supportProximity) {
					proximityWakeLock = mPowerManager.newWakeLock(proximityScreenOffWakeLock, String.format("%1$s.%2$s",
							getActivity().getPackageName(), "proximityWakeLock"));
					// Not reference counted, so repeated acquires in updateUIFromCall are undone
					// by the single release in delayedQuit or onDestroy.
					proximityWakeLock.setReferenceCounted(false);
				}
			} catch (Exception e) {
			}
		}

		// The sensor listener is registered even when the proximity wake lock exists; its readings
		// drive show and hide.
		if (proximitySensor != null && !proximitySensorTracked) {
			mSensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
			proximitySensorTracked = true;
		}

	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.incall_screen, container, false);

		// The menu height is two thirds of the shorter screen side minus both paddings. For
		// example, with a 1080x1920 screen and 24 px padding, 1080 - 48 = 1032, so the height is
		// 688.
		int menuWidth = Math.min(app.getDeviceWidth(), app.getDeviceHeight())
				- getActivity().getResources().getDimensionPixelSize(R.dimen.incall_horizontal_padding) * 2;

		mainFrame = (ViewGroup) root.findViewById(R.id.mainFrame);

		inCallMenu = (ViewGroup) root.findViewById(R.id.incall_menu);
		inCallMenu.getLayoutParams().height = menuWidth * 2 / 3;

		muteButton = root.findViewById(R.id.mute);
		muteButton.setOnClickListener(this);

		sourceButton = root.findViewById(R.id.source);
		sourceButton.setOnClickListener(this);

		View keypadButton = root.findViewById(R.id.keypad);
		keypadButton.setOnClickListener(this);

		minutesLayout = (LinearLayout) inCallMenu.findViewById(R.id.minutes);
		minutesLayout.setOnClickListener(this);

		textPlusIcon = ((ImageView) inCallMenu.findViewById(R.id.textplus_icon));
		unlimitedIcon = ((ImageView) inCallMenu.findViewById(R.id.unlimited_icon));
		minuteBalance = ((TextView) inCallMenu.findViewById(R.id.minute_balance));
		minutesLeft = ((TextView) inCallMenu.findViewById(R.id.minutes_left));


		dialPadContainer = (ViewGroup) root.findViewById(R.id.dialPadContainer);
		inCallButtons = (ViewGroup) root.findViewById(R.id.inCallButtons);

		acceptCallButton = (Button) root.findViewById(R.id.accept_call);
		acceptCallButton.setOnClickListener(this);

		ignoreCallButton = (ImageButton) root.findViewById(R.id.ignore_call);
		ignoreCallButton.setOnClickListener(this);


		hideKeypadButton = (Button) root.findViewById(R.id.hide_keypad);
		hideKeypadButton.setOnClickListener(this);

		avatar = (NetworkImageView) root.findViewById(R.id.avatar);
		avatar.setDefaultImageResId(R.drawable.placeholder_large);
		avatar.setErrorImageResId(R.drawable.placeholder_large);

		name = (EditText) root.findViewById(R.id.name);
		rateLayout = root.findViewById(R.id.rate_layout);
		country = (TextView) root.findViewById(R.id.country);
		rateView = (TextView) root.findViewById(R.id.rate);
		info = (Chronometer) root.findViewById(R.id.info);

		setupKeypad(root);

		return root;
	}

	/**
	 * Every key gets onClick; only zero also gets a long-click listener, for the plus sign.
	 */
	private void setupKeypad(ViewGroup root) {
		View keypadButton = root.findViewById(R.id.one);
		keypadButton.setOnClickListener(this);
		keypadButton = root.findViewById(R.id.two);
		keypadButton.setOnClickListener(this);
		keypadButton = root.findViewById(R.id.three);
		keypadButton.setOnClickListener(this);
		keypadButton = root.findViewById(R.id.four);
		keypadButton.setOnClickListener(this);
		keypadButton = root.findViewById(R.id.five);
		keypadButton.setOnClickListener(this);
		keypadButton = root.findViewById(R.id.six);
		keypadButton.setOnClickListener(this);
		keypadButton = root.findViewById(R.id.seven);
		keypadButton.setOnClickListener(this);
		keypadButton = root.findViewById(R.id.eight);
		keypadButton.setOnClickListener(this);
		keypadButton = root.findViewById(R.id.nine);
		keypadButton.setOnClickListener(this);
		keypadButton = root.findViewById(R.id.star);
		keypadButton.setOnClickListener(this);
		keypadButton = root.findViewById(R.id.zero);
		keypadButton.setOnClickListener(this);
		keypadButton.setOnLongClickListener(this);
		keypadButton = root.findViewById(R.id.pound);
		keypadButton.setOnClickListener(this);
	}

	/**
	 * If the keyguard is blocking input, it is disabled through the deprecated KeyguardLock API. A
	 * SecurityException is ignored and leaves manageKeyguard false, so onStop will not try to
	 * re-enable it.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onStart() {
		super.onStart();

		if (keyguardManager == null) {
			keyguardManager = (KeyguardManager) getActivity().getSystemService(Context.KEYGUARD_SERVICE);
			keyguardLock = keyguardManager.newKeyguardLock(String.format("%1$s.%2$s",
					getActivity().getPackageName(), "keyguardLock"));
		}

		if (keyguardManager.inKeyguardRestrictedInputMode()) {
			try {
				keyguardLock.disableKeyguard();
				manageKeyguard = true;
			} catch (SecurityException e) {
			}
		}
	}

	/**
	 * Restarts refreshing and tones, then posts a call update so the screen reflects any change
	 * made while it was paused.
	 */
	@Override
	public void onResume() {
		super.onResume();

		refreshManager.start();

		mDialFeedback.resume();

		handler.sendMessage(handler.obtainMessage(UPDATE_FROM_CALL));
	}

	/**
	 * Called back by the RefreshManager. The chain is: fetch the balance, pick the main call,
	 * parse its number from the SIP username or else the display name, then check whether that
	 * number is one of the service's own. Such numbers show a free badge. Other numbers fetch a
	 * call rate and show minutes left as balance divided by rate, truncated. Each callback checks
	 * isAdded before touching views, because the fragment may detach while a request is in flight.
	 */
	@Override
	public void refresh() {
		app.getTextPlusAPI().getBalance(new TextPlusAPI.DataCallback<Float>() {
			@Override
			public void callback(Float balance) {
			if (balance != null) {
				final SipCallInfo mainCallInfo = getMainCall();
				if (mainCallInfo != null) {
					final SipContact sipContact = SipContact.parse(mainCallInfo.getRemoteInfo());

					Phonenumber.PhoneNumber number = null;
					if (SipUri.isPhoneNumber(sipContact.username)) {
						number = PhoneUtils.parsePhoneNumber(phoneNumberUtil, sipContact.username, app.getUserPrefs().getServerAddressBookCountryCode());
					} else if (SipUri.isPhoneNumber(sipContact.displayName)) {
						number = PhoneUtils.parsePhoneNumber(phoneNumberUtil, sipContact.displayName, app.getUserPrefs().getServerAddressBookCountryCode());
					}

					final Phonenumber.PhoneNumber finalNumber = number;
					app.getTextPlusAPI().isTptn(phoneNumberUtil, finalNumber, new TextPlusAPI.SimpleCallback() {
						@Override
						public void callback(Boolean success) {
							if (isAdded())
							{
								if (success) {
									textPlusIcon.setVisibility(View.VISIBLE);
									minuteBalance.setVisibility(View.INVISIBLE);
									minutesLeft.setVisibility(View.VISIBLE);
									rateView.setText(R.string.free);
									minutesLeft.setText(R.string.incall_free);
									rateView.setTextColor(getResources().getColor(R.color.textplus_green));
									country.setTextColor(getResources().getColor(R.color.textplus_green));
								} else {
									app.getTextPlusAPI().getCallRate(finalNumber, mainCallInfo.isIncoming(), false, new TextPlusAPI.DataCallback<Float>()
									{
										public void callback(Float rate)
										{
											if (isAdded())
											{
												// A positive rate shows minutes left; for example,
												// balance 5.0 and rate 0.02 give (int) 250.0 = 250.
												// A zero rate shows the unlimited badge, and a
												// negative rate hides every badge.
												if (rate > 0)
												{
													textPlusIcon.setVisibility(View.INVISIBLE);
													unlimitedIcon.setVisibility(View.INVISIBLE);
													minuteBalance.setVisibility(View.VISIBLE);
													minuteBalance.setText(String.valueOf((int) (balance / rate)));
													rateView.setText(getString(R.string.rate_format, rate));
													minutesLeft.setVisibility(View.VISIBLE);
													minutesLeft.setText(R.string.incall_mins_left);
													rateView.setTextColor(getResources().getColor(R.color.textplus_blue));
													country.setTextColor(getResources().getColor(R.color.textplus_blue));
												}
												else if (rate == 0) {
													textPlusIcon.setVisibility(View.INVISIBLE);
													minuteBalance.setVisibility(View.INVISIBLE);
													minutesLeft.setVisibility(View.VISIBLE);
													unlimitedIcon.setVisibility(View.VISIBLE);
													rateView.setText(R.string.unlimited);
													minutesLeft.setText(R.string.incall_unlimited);
													rateView.setTextColor(getResources().getColor(R.color.textplus_blue));
													country.setTextColor(getResources().getColor(R.color.textplus_blue));
												} else {
													textPlusIcon.setVisibility(View.INVISIBLE);
													unlimitedIcon.setVisibility(View.INVISIBLE);
													minuteBalance.setVisibility(View.INVISIBLE);
													minutesLeft.setVisibility(View.INVISIBLE);
												}
												// For outgoing calls with a parsed number, records
												// the last number and the region code derived from
												// the country label shown.
												if (!mainCallInfo.isIncoming() && finalNumber != null)
												{
													AppboyAttributeSender.lastNumCalled = finalNumber.toString();
													AppboyAttributeSender.lastCountryCalled = PhoneUtils.getRegionCodeForCountryName(getActivity(), country.getText().toString());
												}
											}
										}
									});
								}
							}
						}
					});
				}
			}
			}
		});
	}

	/**
	 * Cancels any pending timed lock, so a timer does not fire window changes while the screen is
	 * in the background.
	 */
	@Override
	public void onPause() {
		super.onPause();
		refreshManager.stop();

		mDialFeedback.pause();
		tearDown();
	}

	@Override
	public void onStop() {
		super.onStop();

		if (manageKeyguard) {
			keyguardLock.reenableKeyguard();
		}
	}

	/**
	 * Undoes onCreate: it unregisters the sensor, releases both wake locks, cancels the quit timer
	 * (dropping a pending quit task), unbinds the service and unregisters the receiver. After
	 * this, delayedQuit closes the screen immediately, because quitTimer is null.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		if (proximitySensor != null && proximitySensorTracked) {
			proximitySensorTracked = false;
			mSensorManager.unregisterListener(this);
		}
		if (proximityWakeLock != null && proximityWakeLock.isHeld()) {
			proximityWakeLock.release();
		}

		if (quitTimer != null) {
			quitTimer.cancel();
			quitTimer.purge();
			quitTimer = null;
		}

		getActivity().unbindService(voiceServiceConnection);
		mVoiceService = null;


		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
		if (proximityWakeLock != null && proximityWakeLock.isHeld()) {
			proximityWakeLock.release();
		}
		mLocalBroadcastManager.unregisterReceiver(callStateReceiver);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		boolean active = false;

		if (proximitySensorTracked) {
			float distance = event.values[0];
			// Counts as near when the reading is between 0 and 5 and below the sensor's maximum
			// range. For example, on a sensor with a maximum of 5, a reading of 5 is far and a
			// reading of 0 is near.
			boolean near = distance >= 0.0 && distance < 5.0F && distance < event.sensor.getMaximumRange();
			
			active = near;

			// Near applies the cheek-press and show-when-locked flags through show; far removes
			// them through hide.
			if (active)
				show();
			else
				hide();
		}
	}
	
	/**
	 * Does nothing when no lock timer is pending; delayedLock calls it first, so only the newest
	 * delay remains.
	 */
	public void tearDown() {
		if (lockTimer != null) {
			lockTimer.cancel();
			lockTimer.purge();
			lockTimer = null;
		}
	}

	/**
	 * After the given number of milliseconds, show runs from the timer thread; show then posts its
	 * window changes to the UI thread.
	 */
	public void delayedLock(int time) {
		tearDown();

		lockTimer = new Timer("ScreenLock-timer");
		lockTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				show();
			}
		}, time);
	}

	/**
	 * Skipped when the fragment is detached. The flags ignore cheek presses, let the window appear
	 * over the lock screen and dismiss the keyguard; forced non-fullscreen is cleared. hide
	 * reverses each of these.
	 */
	@SuppressWarnings("deprecation")
	public void show() {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Window win = getActivity().getWindow();
					win.addFlags(WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);
					win.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
					win.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
					win.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
				}
			});
		}
	}

	@SuppressWarnings("deprecation")
	public void hide() {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Window win = getActivity().getWindow();
					win.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
					win.clearFlags(WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);
					win.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
					win.clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
				}
			});
		}
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
	
	/**
	 * Folds the call list through getPrioritizedCall; returns null when the list is null or empty.
	 * getMainCall computes the same fold.
	 */
	private SipCallInfo getActiveCallInfo() {
		SipCallInfo currentCallInfo = null;
		if (callsInfo == null) {
			return null;
		}

		for (SipCallInfo callInfo : callsInfo) {
			currentCallInfo = getPrioritizedCall(callInfo, currentCallInfo);
		}

		return currentCallInfo;
	}

	private SipCallInfo getMainCall() {
		SipCallInfo mainCallInfo = null;

		if (callsInfo != null) {
			for (SipCallInfo callInfo : callsInfo) {
				mainCallInfo = getPrioritizedCall(callInfo, mainCallInfo);
			}
		}

		return mainCallInfo;
	}

	/**
	 * Ranks two calls; a null loses. A live call beats an ended one, then a call not held locally
	 * beats a held one, then the later timestamp wins. For example, two live, unheld calls stamped
	 * 100 and 200 give the one at 200. On equal timestamps call2 wins, and since call2 is the
	 * running best in the folds, the earlier array entry stays.
	 */
	private SipCallInfo getPrioritizedCall(SipCallInfo call1, SipCallInfo call2) {
		if (call1 == null) {
			return call2;
		}

		if (call2 == null) {
			return call1;
		}

		if (call1.hasEnded() && !call2.hasEnded()) {
			return call2;
		}

		if (call2.hasEnded() && !call1.hasEnded()) {
			return call1;
		}

		if (call1.isHeldLocally() && !call2.isHeldLocally()) {
			return call2;
		}

		if (call2.isHeldLocally() && !call1.isHeldLocally()) {
			return call1;
		}

		if (call1.getCallTimestamp() <= call2.getCallTimestamp()) {
			return call2;
		}

		return call1;
	}

	/**
	 * Counts live calls as active or held and picks the main call, then updates the header, the
	 * button layout for its state and the power locks. When no call is live, it starts the quit
	 * sequence. It returns early until the service has bound.
	 */
	private synchronized void updateUIFromCall() {
		if (!serviceConnected)
			return;

		SipCallInfo mainCallInfo = null;
		int mainsCalls = 0;
		int heldsCalls = 0;

		if (callsInfo != null) {
			for (SipCallInfo callInfo : callsInfo) {
				if (!callInfo.hasEnded()) {
					if (!callInfo.isHeldLocally()) {
						mainsCalls++;
					} else {
						heldsCalls++;
					}
				}

				mainCallInfo = getPrioritizedCall(callInfo, mainCallInfo);
			}
		}

		// While the keypad is open, the name field shows typed digits, so the header is redrawn
		// only when the keypad is closed or the main call is in state 6 or 0.
		if (mainCallInfo != null && (dialPadContainer.getVisibility() != View.VISIBLE || mainCallInfo.getState() == 6 || mainCallInfo.getState() == 0)) {
			SipContact sipContact = SipContact.parse(mainCallInfo.getRemoteInfo());

			SMSContacts.SMSContact smsContact = null;
			if (SipUri.isPhoneNumber(sipContact.username)) {
				smsContact = BaseApp.getBaseApplication().getSMSContacts().getSMSContactForPhoneOrEmail(sipContact.username, null);
			} else if (SipUri.isPhoneNumber(sipContact.displayName)) {
				smsContact = BaseApp.getBaseApplication().getSMSContacts().getSMSContactForPhoneOrEmail(sipContact.displayName, null);
			}

			if (smsContact != null) {
				final SMSContacts.SMSContact contact = smsContact;
				// Looks up the contact's number as a member. A registered, non-guest member shows
				// a contact taken from the synchronous return value, with the async callback able
				// to replace it later. Otherwise the local contact or raw address is shown, with a
				// country name derived from the parsed number's region.
				app.getTextPlusAPI().getLorlavelMember(null, null, null, null, PhoneUtils.parsePhoneNumber(phoneNumberUtil,
						smsContact.getAddress(), app.getUserPrefs().getServerAddressBookCountryCode()), new TextPlusAPI.DataCallback<LorlavelMember>() {
					@Override
					public void callback(LorlavelMember data) {
						if (isAdded())
						{
							if (data != null && data.getUsername() != null && !data.getUsername().isGuest()) {
								Contacts.Contact c = app.getContacts().getContact(data, new TextPlusAPI.DataCallback<Contacts.Contact>() {
									@Override
									public void callback(Contacts.Contact data) {
										if (data != null && !Contacts.NULL_CONTACT.equals(data)) {
											name.setText(data.name);
											avatar.setImageUrl(Objects.toString(BaseContacts.getContactImageUri(app, data.memberId, data.id, data.avatarUrl, false)), app.getImageLoader());
										}
									}
								});
			
								if (c != null && !Contacts.NULL_CONTACT.equals(c)) {
									name.setText(c.name);
									avatar.setImageUrl(Objects.toString(BaseContacts.getContactImageUri(app, c.memberId, c.id, c.avatarUrl, false)), app.getImageLoader());
								} else {
									name.setText(data.getListDisplayHandle(app,  false));
									avatar.setImageUrl(null, app.getImageLoader());
								}
								
								country.setText(R.string.textplus);
							} else {
			
								if (contact != null && !Contacts.NULL_CONTACT.equals(contact)) {
									name.setText(contact.getName());
									avatar.setImageUrl(Objects.toString(BaseContacts.getContactImageUri(app, null, contact.getId(), contact.getAvatarURL(), false)), app.getImageLoader());
								} else {
									name.setText(contact.getAddress());
									avatar.setImageUrl(null, app.getImageLoader());
								}
			
								Phonenumber.PhoneNumber number = PhoneUtils.parsePhoneNumber(phoneNumberUtil, contact.getAddress(), app.getUserPrefs().getServerAddressBookCountryCode());
								if (number != null && number.getCountryCode() > 0) {
									String countryCode = PhoneUtils.getCountryNameForRegionCode(getActivity(), phoneNumberUtil.getRegionCodeForNumber(number));
									country.setText(countryCode);
								} else {
									country.setText(null);
								}
							}
						}
					}
				});
				// The chronometer counts from the call's connect timestamp; it is started only in
				// state 5 below.
				info.setBase(mainCallInfo.getConnectTimestamp());
			} else if (smsContact == null) {
				CharSequence unknownName = "Private Number";
				name.setText(unknownName);
			}

		} else {
			info.stop();
		}

		// The per-state layout is used only for exactly one active call, or for no active call and
		// exactly one held call. For example, one active plus one held gives mainsCalls 1 and the
		// normal layout. Two active calls, or none at all, show the ended layout with every
		// control hidden.
		if ((mainsCalls == 1) || (mainsCalls == 0 && heldsCalls == 1)) {
			if (mainCallInfo != null) {

				inCallButtons.setVisibility(View.VISIBLE);

				// Chooses the controls for each state: state 2 is incoming, with accept and ignore
				// buttons and no menu. States 1, 4 and 5 show calling or a running timer with only
				// hang-up. States 6 and 0 show call ended with no controls. Any other state picks
				// the incoming or calling layout from the call's direction.
				switch (mainCallInfo.getState()) {
					case 2:
						info.stop();
						info.setText(R.string.incall_incoming);

						inCallMenu.setVisibility(View.GONE);

						acceptCallButton.setVisibility(View.VISIBLE);
						ignoreCallButton.setVisibility(View.VISIBLE);
						hideKeypadButton.setVisibility(View.GONE);
						break;
					case 1:
					case 4:
					case 5:
						if (mainCallInfo.getState() == 5) {
							info.start();
						} else {
							info.stop();
							info.setText(R.string.incall_calling);
						}

						// The menu and the keypad share space: the menu hides while the keypad is
						// open, and the hide-keypad button follows the keypad's visibility.
						inCallMenu.setVisibility(dialPadContainer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);

						acceptCallButton.setVisibility(View.GONE);
						ignoreCallButton.setVisibility(View.VISIBLE);
						hideKeypadButton.setVisibility(dialPadContainer.getVisibility());
						break;
					case 6:
					case 0:
						info.stop();
						info.setText(R.string.incall_call_ended);

						inCallMenu.setVisibility(View.GONE);
						mainFrame.setBackgroundColor(getActivity().getResources().getColor(android.R.color.transparent));
						dialPadContainer.setVisibility(View.GONE);
						hideKeypadButton.setVisibility(View.GONE);

						acceptCallButton.setVisibility(View.GONE);
						ignoreCallButton.setVisibility(View.GONE);
						break;
					default:
						if (mainCallInfo.isIncoming()) {
							info.stop();
							info.setText(R.string.incall_incoming);
							inCallMenu.setVisibility(View.GONE);
							acceptCallButton.setVisibility(View.VISIBLE);
							ignoreCallButton.setVisibility(View.VISIBLE);
							hideKeypadButton.setVisibility(View.GONE);
						} else {
							info.stop();
							info.setText(R.string.incall_calling);
							inCallMenu.setVisibility(dialPadContainer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
							acceptCallButton.setVisibility(View.GONE);
							ignoreCallButton.setVisibility(View.VISIBLE);
							hideKeypadButton.setVisibility(dialPadContainer.getVisibility());
						}
						break;
				}

			}

		} else {

			info.stop();
			info.setText(R.string.incall_call_ended);

			mainFrame.setBackgroundColor(getActivity().getResources().getColor(android.R.color.transparent));
			dialPadContainer.setVisibility(View.GONE);
			hideKeypadButton.setVisibility(View.GONE);
			inCallButtons.setVisibility(View.GONE);
			inCallMenu.setVisibility(View.GONE);
		}

		// Handles power for the main call's state. States 0 and 6 start the quit sequence and
		// return at once, so the final zero-calls check cannot schedule a second quit.
		if (mainCallInfo != null) {
			switch (mainCallInfo.getState()) {
				case 0:
				case 6:
					delayedQuit();
					return;
				case 1:
				case 2:
				case 3:
				case 4:
					// While ringing or dialing (states 1 to 4), the screen is held on. Incoming
					// calls release the proximity lock so the screen stays usable for answering,
					// while outgoing calls acquire it. Without proximity support, only outgoing
					// calls start the timed lock.
					if (wakeLock != null && !wakeLock.isHeld())
						wakeLock.acquire();

					if (proximitySensor == null && proximityWakeLock == null && !mainCallInfo.isIncoming())
						delayedLock(WAIT_BEFORE_LOCK_START);

					if (proximityWakeLock != null) {
						if (mainCallInfo.isIncoming()) {
							if (proximityWakeLock != null && proximityWakeLock.isHeld()) {
								proximityWakeLock.release();
							}	
						} else {
							if (!proximityWakeLock.isHeld())
								proximityWakeLock.acquire();
						}
					}
					
					break;
				case 5:
					// In state 5, the bright lock is released and the screen is left to the
					// proximity lock or, without one, to the timed lock.
					if (wakeLock != null && wakeLock.isHeld())
						wakeLock.release();

					if (proximitySensor == null && proximityWakeLock == null)
						delayedLock(WAIT_BEFORE_LOCK_START);

					if (proximityWakeLock != null) {
						if (proximityWakeLock != null && !proximityWakeLock.isHeld())
							proximityWakeLock.acquire();
					}
					break;
			}

			switch (mainCallInfo.getMediaStatus()) {
				default:
					break;
			}
		}

		// Quits when no live call remains, including the case of an empty or missing call list.
		if (heldsCalls + mainsCalls == 0) {
			delayedQuit();
		}
	}

	/**
	 * Redraws only when the service's audio state differs from the last one drawn. The source icon
	 * shows Bluetooth first, then speaker, then the earpiece icon.
	 */
	private synchronized void updateUIFromMedia() {
		if (mVoiceService != null) {
			AudioState audioState = mVoiceService.getCurrentAudioState();

			if (!audioState.equals(lastAudioState)) {
				lastAudioState = audioState;

				muteButton.setSelected(audioState.isMicrophoneMute());

				ImageView sourceIcon = (ImageView) sourceButton.findViewById(R.id.source_icon);
				if (mVoiceService.getCurrentAudioState().isBluetoothScoOn()) {
					sourceIcon.setImageResource(iconBluetooth);
				} else if (mVoiceService.getCurrentAudioState().isSpeakerphoneOn()) {
					sourceIcon.setImageResource(iconSpeaker);
				} else {
					sourceIcon.setImageResource(dialerCall);
				}
			}
		}
	}

	/**
	 * When shown, the keypad gets a background color that depends on the user's theme, the menu is
	 * hidden, and the name field is cleared to collect typed digits. When hidden, the background
	 * turns transparent and updateUIFromCall runs again to put the caller's name back.
	 */
	private void setDialpadVisibility(int visibility) {
		mainFrame.setBackgroundColor(visibility == View.VISIBLE ? app.getString(R.string.theme_light).equals(app.getUserPrefs().getTheme()) ? getActivity().getResources().getColor(R.color.dialpad_background_light) : getActivity().getResources().getColor(R.color.dialpad_background) : getActivity().getResources().getColor(android.R.color.transparent));
		dialPadContainer.setVisibility(visibility);
		hideKeypadButton.setVisibility(visibility);
		setCallBadgesVisibility(visibility == View.VISIBLE ? View.GONE : View.VISIBLE);
		if (visibility == View.VISIBLE) {
			name.setText("");
		} else {
			updateUIFromCall();
		}
	}

	private void setCallBadgesVisibility(int visibility) {
		inCallMenu.setVisibility(visibility);
	}

	/**
	 * Releases both wake locks, hides the controls and captures the active call now, before the
	 * list can change. After 3000 ms on quitTimer, it then chooses how to leave the screen. If the
	 * timer is already gone after onDestroy, the screen closes at once.
	 */
	private synchronized void delayedQuit() {
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
		if (proximityWakeLock != null && proximityWakeLock.isHeld()) {
			proximityWakeLock.release();
		}
		setCallBadgesVisibility(View.VISIBLE);
		inCallMenu.setVisibility(View.GONE);
		inCallButtons.setVisibility(View.GONE);
		final SipCallInfo info = getActiveCallInfo();
		
		if (quitTimer != null) {
			quitTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					if (getActivity() != null) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Decides on the UI thread: no call closes the screen. A status
								// above 200, other than 487, 407 and 603, shows error 9 and then
								// closes. A status of 180 just closes. Everything else goes to the
								// call-count, balance and rating logic.
								if (info == null) {
									popActivity();
								} else if (info.getLastStatusCode() > 200 && 
											info.getLastStatusCode() != 487 &&
											info.getLastStatusCode() != 407 &&
											info.getLastStatusCode() != 603) {
									BaseVoiceErrorActivity.newError(getActivity(), 9);
									popActivity();
								} else if (info.getLastStatusCode() == 180) {
									popActivity();
								} else {
									int callCount = app.getUserPrefs().getCallCount();
									int callQualityFrequency = app.getUserPrefs().getCallQualityFrequency();

									long callDuration = 0;
									long callStart = info.getCallTimestamp();
									if (callStart > 0) {
										// Duration in whole seconds since the call timestamp; for
										// example, 90000 ms gives 90, which is above 60, so the
										// call count goes up by one.
										callDuration = (System.currentTimeMillis() - callStart) / 1000;
									}

									if (callDuration > MIN_RATING_DURATION) {
										callCount++;
									}

									// With a zero balance and a number that is not one of the
									// service's own, a member lookup by alias picks error 1 for
									// non-members and guests, or error 2 for members. The screen
									// closes right after the lookup is sent, without waiting for
									// its answer.
									if (app.getUserPrefs().getBalance() == 0) {

										final SipContact sipContact = SipContact.parse(info.getRemoteInfo());
										Phonenumber.PhoneNumber number = null;
										if (SipUri.isPhoneNumber(sipContact.username)) {
											number = PhoneUtils.parsePhoneNumber(phoneNumberUtil, sipContact.username, app.getUserPrefs().getServerAddressBookCountryCode());
										} else if (SipUri.isPhoneNumber(sipContact.displayName)) {
											number = PhoneUtils.parsePhoneNumber(phoneNumberUtil, sipContact.displayName, app.getUserPrefs().getServerAddressBookCountryCode());
										}

										final Phonenumber.PhoneNumber phoneNumber = number;

										app.getTextPlusAPI().isTptn(phoneNumberUtil, number, new TextPlusAPI.SimpleCallback() {
											public void callback(Boolean tptn) {
												if (!tptn) {
													app.getTextPlusAPI().getLorlavelMemberByAlias(PhoneUtils.getPhoneNumberString(phoneNumberUtil, phoneNumber, app.getUserPrefs().getAddressBookCountryCode()), new TextPlusAPI.DataCallback<LorlavelMember>() {
														@Override
														public void callback(LorlavelMember data) {
															if (data == null || data.getUsername() == null || data.getUsername().isGuest()) {
																BaseVoiceErrorActivity.newError(getActivity(), 1, 0, null);
															} else {
																BaseVoiceErrorActivity.newError(getActivity(), 2, 0, null);
															}
														}
													});
												}
												popActivity();
											}
										});
									} else {
										// The assigned-number notice is shown once: its flag is
										// cleared, and the method returns without closing the
										// screen or saving the call count.
										if (app.showTptnAssignedModal() && app.getUserPrefs().getTptnPhoneNumber() != null) {
											app.setShowTptnAssignedModal(false);
											app.logEvent("NoTPTNDialerSuccess");
											BaseVoiceErrorActivity.newError(getActivity(), 15);
											return;
										} else if (callCount >= callQualityFrequency && callDuration > MIN_RATING_DURATION) {
											callCount = 0;
											popToActivity(BaseCallRatingFragment.getIntent(getActivity(), info.isIncoming(), info.getRemoteInfo(), (int) ((System.currentTimeMillis() - info.getCallTimestamp()) / 1000)));
										} else {
											// nextInt(5) == 1 holds for one value in five, so
											// about a fifth of the remaining exits show screen 16
											// before closing.
											if (new Random().nextInt(5) == 1)
											{
												BaseVoiceErrorActivity.newError(getActivity(), 16);
												popActivity();
											}
											else
											{
												popActivity();
											}
										}
									}

									// Saves the updated call count on every path through this
									// branch except the notice's early return.
									app.getUserPrefs().edit().setCallCount(callCount).commit();
								}
							}
						});
					}
				}
			}, 3000);
		} else {
			popActivity();
		}
	}

	/**
	 * Asks the user to confirm the SAS string from the broadcast. Yes reports it as verified for
	 * the current active call through the service; No only closes the dialog.
	 */
	private void showZRTPInfo(String sasString) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		Resources r = getResources();
		builder.setTitle("ZRTP supported by remote party");
		builder.setMessage("Do you confirm the SAS : " + sasString);
		builder.setPositiveButton(r.getString(android.R.string.yes),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (mVoiceService != null) {
							mVoiceService.zrtpSASVerified(getActiveCallInfo().getCallId());
							dialog.dismiss();
						}
					}
				});
		builder.setNegativeButton(r.getString(android.R.string.no),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog backupDialog = builder.create();
		backupDialog.show();
	}
}
