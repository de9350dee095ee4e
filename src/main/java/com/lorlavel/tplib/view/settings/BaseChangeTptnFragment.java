/*
 * Walks the user through getting a phone number for this account, then reports the outcome to the
 * caller. onCreate reads the launch arguments and picks a first step: an intro, reclaimed-number
 * or country dialog, or doTptnFlow directly. doTptnFlow either auto-assigns a number for
 * countryCode or loads regions and areas, which the user picks one after the other in two dialogs
 * before ownTPTNByAreaCode claims a number. Both paths end in postTptnAssigned, which either
 * places a pending call through the bound voice service or closes the screen with a result bundle,
 * or else shows an error. countryCode, autoAssign, regionList and selectedRegion are shared state
 * written by dialog handlers and read by later steps, so the region and area dialogs only work
 * after a list has loaded.
 */
package com.lorlavel.tplib.view.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;

import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.R;
import com.lorlavel.tplib.model.TextPlusAPI;
import com.lorlavel.tplib.model.TptnRegion;
import com.lorlavel.tplib.model.voice.SipProfile;
import com.lorlavel.tplib.service.BaseVoiceService;
import com.lorlavel.tplib.view.AlertFragment;
import com.lorlavel.tplib.view.BaseFragment;
import com.lorlavel.tplib.view.voice.BaseVoiceErrorActivity;
import com.lorlavel.tplib.widget.TptnAreaDialogFragment;
import com.lorlavel.tplib.widget.TptnRegionDialogFragment;

import java.util.ArrayList;
import java.util.List;

public class BaseChangeTptnFragment extends BaseFragment implements TptnRegionDialogFragment.TptnRegionDialogListener, TptnAreaDialogFragment.TptnAreaDialogListener {

	/**
	 * Int ids are built as AlertDialogs by onCreateDialog(int), and the string tags below as
	 * DialogFragments by onCreateDialog(String).
	 */
	private static final int DIALOG_GET_NUMBER = 0;
	private static final int DIALOG_WHY_GET_NUMBER = 1;
	private static final int DIALOG_CHOOSE_COUNTRY = 2;
	private static final int DIALOG_PICK_COUNTRY_911 = 3;
	private static final int DIALOG_GET_NUMBER_ERROR = 4;
	private static final int DIALOG_TPTN_RECLAIMED = 5;
	private static final String DIALOG_CHOOSE_REGION = "chooseRegion";
	private static final String DIALOG_CHOOSE_AREA = "chooseArea";
	private static final String DIALOG_NO_LIST = "noList";

	/**
	 * Key of the boolean in the result bundle; it carries the success flag handed to
	 * postTptnAssigned.
	 */
	public static final String INTENT_RESULT_KEY = "resultKey";
	private static final String EXTRA_COUNTRY_CODE = "countryCode";
	private static final String EXTRA_AUTO_ASSIGN = "autoAssign";
	private static final String EXTRA_SHOW_INTRO = "showIntro";
	private static final String EXTRA_MAKE_CALL = "makeCall";
	private static final String EXTRA_NUMBER = "number";
	private static final String EXTRA_EMERGENCY_NUMBER = "emergencyNumber";

	private String resultKey;
	private String countryCode;
	private boolean autoAssign;
	private boolean showIntro;
	private boolean makeCall;
	private String number;
	private boolean emergencyNumber;

	/**
	 * Filled by doTptnFlow with only those regions that have at least one area name; its order is
	 * the order of the names in the region dialog.
	 */
	private List<TptnRegion> regionList;
	private String regionLabel;
	private String areaLabel;
	/**
	 * Index into regionList; reset to -1 each time a new list loads and set when the user picks a
	 * region.
	 */
	private int selectedRegion;

	/**
	 * Every dialog here has a cancel listener that calls popActivity, so dismissing any of them
	 * ends the screen; the Cancel, Maybe later and OK buttons call dialog.cancel() so that they
	 * take this same path.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_GET_NUMBER:
			AlertDialog.Builder getNumberBuilder = new AlertDialog.Builder(getActivity());
			getNumberBuilder.setTitle(R.string.text_plus_number);
			getNumberBuilder.setMessage(R.string.get_a_number_message);
			getNumberBuilder.setPositiveButton(R.string.get_a_number_button, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					doTptnFlow();
				}
			});
			getNumberBuilder.setNegativeButton(R.string.why_button, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					showDialog(DIALOG_WHY_GET_NUMBER);
				}
			});
			getNumberBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					popActivity();
				}
			});

			dialog = getNumberBuilder.create();
			break;
		case DIALOG_WHY_GET_NUMBER:
			AlertDialog.Builder whyGetNumberBuilder = new AlertDialog.Builder(getActivity());
			whyGetNumberBuilder.setTitle(R.string.need_tptn_title);
			whyGetNumberBuilder.setMessage(R.string.why_message);
			whyGetNumberBuilder.setPositiveButton(R.string.get_a_free_number_button, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					doTptnFlow();
				}
			});
			whyGetNumberBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			whyGetNumberBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					popActivity();
				}
			});

			dialog = whyGetNumberBuilder.create();
			break;
		case DIALOG_CHOOSE_COUNTRY:
			AlertDialog.Builder chooseCountryBuilder = new AlertDialog.Builder(getActivity());
			chooseCountryBuilder.setTitle(R.string.need_tptn_title);
			chooseCountryBuilder.setMessage(R.string.pick_a_country_message);
			chooseCountryBuilder.setPositiveButton(R.string.register_country_usa, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Picking the US also turns on autoAssign, so the number is assigned without
					// pickers; picking Canada leaves autoAssign as it was, which normally means
					// the region and area pickers.
					countryCode = getString(R.string.country_code_united_states);
					autoAssign = true;
					doTptnFlow();
				}
			});
			chooseCountryBuilder.setNegativeButton(R.string.register_country_canada, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					countryCode = getString(R.string.country_code_canada);
					doTptnFlow();
				}
			});
			chooseCountryBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					popActivity();
				}
			});

			dialog = chooseCountryBuilder.create();
			break;
		case DIALOG_PICK_COUNTRY_911:
			AlertDialog.Builder chooseCountryBuilder911 = new AlertDialog.Builder(getActivity());
			chooseCountryBuilder911.setTitle(R.string.need_tptn_title);
			chooseCountryBuilder911.setMessage(R.string.pick_a_country_message);
			chooseCountryBuilder911.setPositiveButton(R.string.register_country_usa, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// This variant stores the chosen country in user prefs. The US choice gets no
					// number here: it raises voice error 7 with the dialed number and closes,
					// while Canada continues into the number flow.
					app.getUserPrefs().edit().setTptnCountryCode(getString(R.string.country_code_united_states)).commit();
					BaseVoiceErrorActivity.newError(getActivity(), 7, number);
					popActivity();
				}
			});
			chooseCountryBuilder911.setNegativeButton(R.string.register_country_canada, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					app.getUserPrefs().edit().setTptnCountryCode(getString(R.string.country_code_canada)).commit();
					countryCode = getString(R.string.country_code_canada);
					doTptnFlow();
				}
			});
			chooseCountryBuilder911.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					popActivity();
				}
			});

			dialog = chooseCountryBuilder911.create();
			break;
		case DIALOG_GET_NUMBER_ERROR:
			AlertDialog.Builder getNumberErrorBuilder = new AlertDialog.Builder(getActivity());
			getNumberErrorBuilder.setTitle(R.string.error);
			getNumberErrorBuilder.setMessage(getString(R.string.get_number_error_message));
			getNumberErrorBuilder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			getNumberErrorBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					popActivity();
				}
			});

			dialog = getNumberErrorBuilder.create();
			break;
		case DIALOG_TPTN_RECLAIMED:
			AlertDialog.Builder tptnReclaimedBuilder = new AlertDialog.Builder(getActivity());
			tptnReclaimedBuilder.setTitle(R.string.number_expired);
			tptnReclaimedBuilder.setMessage(R.string.number_expired_calling_message);
			tptnReclaimedBuilder.setPositiveButton(R.string.get_a_number_button, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					doTptnFlow();
				}
			});
			tptnReclaimedBuilder.setNegativeButton(R.string.maybe_later, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			tptnReclaimedBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					popActivity();
				}
			});


			dialog = tptnReclaimedBuilder.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	protected DialogFragment onCreateDialog(String tag) {
		DialogFragment dialog;
		if (DIALOG_CHOOSE_REGION.equals(tag)) {
			String[] regionNames = new String[regionList.size()];
			for (int i = 0, n = regionNames.length; i < n; i++) {
				regionNames[i] = regionList.get(i).getRegionName();
			}
			// selectedRegion is the initial selection: -1 on first display, or the earlier choice
			// when the user comes back from the area dialog.
			dialog = TptnRegionDialogFragment.newInstance(this, regionLabel, regionNames, selectedRegion);
		} else if (DIALOG_CHOOSE_AREA.equals(tag)) {
			TptnRegion region = regionList.get(selectedRegion);
			List<String> areaList = region.getAreaNames();
			String[] areaNames = new String[areaList.size()];
			for (int i = 0, n = areaNames.length; i < n; i++) {
				areaNames[i] = areaList.get(i);
			}
			dialog = TptnAreaDialogFragment.newInstance(this, areaLabel, areaNames);
		} else if (DIALOG_NO_LIST.equals(tag)) {
			dialog = AlertFragment.newInstance(R.string.try_again, R.string.error_tptn_area_list);
		} else {
			dialog = super.onCreateDialog(tag);
		}

		return dialog;
	}

	@Override
	public void onTptnRegionPositiveClick(int which) {
		// Region names were built in regionList order, so which indexes regionList directly.
		selectedRegion = which;
		showDialog(DIALOG_CHOOSE_AREA);
	}

	@Override
	public void onTptnRegionCancel() {
		popActivity();
	}

	@Override
	public void onTptnAreaPositiveClick(int which) {
		// This progress dialog can be cancelled by the user, unlike the ones in doTptnFlow; the
		// request callback still runs either way.
		final ProgressDialog dialog = ProgressDialog.show(getActivity(), null, getString(R.string.assigning_number), true, true);
		// which indexes the area names shown in the dialog, and the same index picks from
		// getAreaCodes, so the two lists are read as parallel.
		app.getTextPlusAPI().ownTPTNByAreaCode(countryCode, regionList.get(selectedRegion).getAreaCodes().get(which), new TextPlusAPI.SimpleCallback() {
			public void callback(Boolean success) {
				dialog.cancel();
				postTptnAssigned(success);
				// reset the SIP prefs and register the voice device again for the new number
				SipProfile.resetPrefs(app.getUserPrefs());
				// SIP prefs are reset and the device re-registered after postTptnAssigned,
				// whatever the success value was.
				app.getTextPlusAPI().registerVoiceDevice(new TextPlusAPI.SimpleCallback() {
					public void callback(Boolean success) {
						// result is ignored
					}
				});
			}
		});
	}

	@Override
	public void onTptnAreaNegativeClick() {
		// Going back from the area picker reopens the region picker, and selectedRegion keeps the
		// earlier choice as its preselection.
		showDialog(DIALOG_CHOOSE_REGION);
	}

	@Override
	public void onTptnAreaCancel() {
		popActivity();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = getArguments();
		countryCode = bundle.getString(EXTRA_COUNTRY_CODE);
		autoAssign = bundle.getBoolean(EXTRA_AUTO_ASSIGN);
		showIntro = bundle.getBoolean(EXTRA_SHOW_INTRO);
		makeCall = bundle.getBoolean(EXTRA_MAKE_CALL);
		number = bundle.getString(EXTRA_NUMBER);
		emergencyNumber = bundle.getBoolean(EXTRA_EMERGENCY_NUMBER);

		if (emergencyNumber) {
			autoAssign = true;
			showIntro = false;

			if (app.supportsEmergencyCalls()) {
				doTptnFlow();
			} else if (TextUtils.isEmpty(countryCode)) {
				showDialog(DIALOG_PICK_COUNTRY_911);
			} else {
				BaseVoiceErrorActivity.newError(getActivity(), 7, number);
				popActivity();
			}
		} else if (app.getUserPrefs().getTptnPhoneNumber() == null && !app.getUserPrefs().getTptnNotAssigned()) {
			showDialog(DIALOG_TPTN_RECLAIMED);
		} else if (showIntro) {
			showDialog(DIALOG_GET_NUMBER);
		} else {
			doTptnFlow();
		}
	}

	/**
	 * Entry point reached from onCreate and from most dialog buttons. Without a country it asks
	 * for one, and that choice calls back in here; with autoAssign it requests a number directly;
	 * otherwise it fetches the region and area list.
	 */
	private void doTptnFlow() {
		if (countryCode == null) {
			showDialog(DIALOG_CHOOSE_COUNTRY);
		} else if (autoAssign) {
			if (makeCall) {
				// The analytics event name depends on whether the screen was opened to make a
				// call.
				app.logEvent("NoTPTNDialerActivating");
			} else {
				app.logEvent("NoTPTNcomposeActivating");
			}

			final ProgressDialog dialog = ProgressDialog.show(getActivity(), null, getString(R.string.activating_textplus), true, false);
			app.getTextPlusAPI().confirmTPTNPhoneNumber(countryCode, null, false, new TextPlusAPI.SimpleCallback() {
				public void callback(Boolean success) {
					dialog.cancel();
					postTptnAssigned(success);
				}
			});
		} else {
			final ProgressDialog dialog = ProgressDialog.show(getActivity(), null, getString(R.string.getting_list), true, false);
			app.getTextPlusAPI().getTptnRegionsAndAreas(countryCode, new TextPlusAPI.DataCallback<TextPlusAPI.TptnRegionsAndAreas>() {
				public void callback(TextPlusAPI.TptnRegionsAndAreas data) {
					dialog.cancel();
					// A null response, a null region list or an empty region list shows the
					// no-list alert instead of the pickers; regions whose area names are null or
					// empty are dropped.
					if (data != null && data.tptnRegions != null && !data.tptnRegions.isEmpty()) {
						regionList = new ArrayList<TptnRegion>();
						for (TptnRegion region : data.tptnRegions) {
							List<String> areas = region.getAreaNames();
							if (areas != null && !areas.isEmpty()) {
								regionList.add(region);
							}
						}
						regionLabel = data.regionLabel;
						areaLabel = data.areaLabel;
						selectedRegion = -1;
						showDialog(DIALOG_CHOOSE_REGION);
					} else {
						showDialog(DIALOG_NO_LIST);
					}
				}
			});
		}
	}

	/**
	 * Order matters: a pending call wins, then the one-time assigned modal, then plain success,
	 * then the error dialog. Example: success true, makeCall false, modal flag false closes the
	 * screen with resultKey true; success false with the same flags shows the error dialog, and
	 * its OK closes the screen without a result.
	 */
	private void postTptnAssigned(boolean success) {
		if (success && makeCall && !TextUtils.isEmpty(number)) {
			makeCall();
			popActivity();
		} else if (app.showTptnAssignedModal2()) {
			// The flag is cleared before the modal opens, so that modal appears once; this branch
			// returns the result even when success is false.
			app.setShowTptnAssignedModal2(false);
			BaseVoiceErrorActivity.newError(getActivity(), 15);

			Bundle result = new Bundle();
			result.putBoolean(INTENT_RESULT_KEY, success);
			popActivity(result);
		} else if (success) {
			Bundle result = new Bundle();
			result.putBoolean(INTENT_RESULT_KEY, success);
			popActivity(result);
		} else {
			showDialog(DIALOG_GET_NUMBER_ERROR);
		}
	}

	private void makeCall() {
		// Binds through app rather than the activity, and postTptnAssigned calls popActivity right
		// after this returns, so the call is placed later, once the service connects. A successful
		// makeCall sets showTptnAssignedModal, a different flag from the Modal2 one read in
		// postTptnAssigned, and the connection unbinds itself at once.
		ServiceConnection serviceConnection = new ServiceConnection() {
			public void onServiceConnected(ComponentName className, IBinder service) {
				BaseVoiceService voiceService = ((BaseVoiceService.SipBinder) service).getService();
				if (voiceService.makeCall(number, 0)) {
					app.setShowTptnAssignedModal(true);
				}

				app.unbindService(this);
			}

			public void onServiceDisconnected(ComponentName className) {
			}
		};

		app.bindService(new Intent(app, app.getVoiceServiceClass()), serviceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Shorthand for the long form with makeCall false, no number and emergencyNumber false.
	 */
	public static Intent getIntent(Context context, String countryCode, boolean autoAssign, boolean showIntro) {
		return getIntent(context, countryCode, autoAssign, showIntro, false, null, false);
	}

	public static Intent getIntent(Context context, String countryCode, boolean autoAssign, boolean showIntro, boolean makeCall, String number, boolean emergencyNumber) {
		// The target activity class comes from the base application; the extras use the same keys
		// that onCreate reads back from its arguments.
		Intent intent = new Intent(context, BaseApp.getBaseApplication().getChangeTptnActivityClass());
		intent.putExtra(EXTRA_COUNTRY_CODE, countryCode);
		intent.putExtra(EXTRA_AUTO_ASSIGN, autoAssign);
		intent.putExtra(EXTRA_SHOW_INTRO, showIntro);
		intent.putExtra(EXTRA_MAKE_CALL, makeCall);
		intent.putExtra(EXTRA_NUMBER, number);
		intent.putExtra(EXTRA_EMERGENCY_NUMBER, emergencyNumber);
		return intent;
	}
}
