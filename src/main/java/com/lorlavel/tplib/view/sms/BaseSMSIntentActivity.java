/*
 * Routes an incoming launcher, view, send-to or send intent to the matching SMS or textPlus
 * screen, then calls popActivity so this routing activity does not stay behind. onCreate fixes the
 * text network and runs checkIntent, which chooses by intent action. For compose-type intents it
 * builds both a textPlus intent and an SMS intent up front, then launches one according to
 * textNetwork, or shows a chooser dialog that receives both. The dialogShowing flag is shared with
 * the dialog factories: while a dialog is up, checkIntent skips its final popActivity and the
 * dialog's own handlers finish the flow.
 */
package com.lorlavel.tplib.view.sms;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.lorlavel.tplib.R;
import com.lorlavel.tplib.model.UserPrefs;
import com.lorlavel.tplib.util.ActivityHelper;
import com.lorlavel.tplib.util.UIUtils;
import com.lorlavel.tplib.view.BaseActivity;
import com.lorlavel.tplib.view.compose.BaseComposeFragment;
import com.lorlavel.tplib.view.home.BaseHomeActivity;
import com.lorlavel.tplib.view.startup.BaseInitLandingActivity;
import com.lorlavel.tplib.widget.TextNetworkDialogFragment;

import java.util.List;

public abstract class BaseSMSIntentActivity extends BaseActivity {

	private static final String TEXT_NETWORK_DIALOG = "textNetworkDialog";
	private static final int INTEGRATE_SMS_DIALOG = 100;
	private UserPrefs.TextNetwork textNetwork;
	private boolean dialogShowing;
	private Intent textPlusIntent;
	private Intent smsIntent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// With SMS integration off, routing is forced to textPlus. Otherwise the stored default is
		// used, and a null or NONE default later leads to the network chooser dialog.
		if (app.getUserPrefs().getIntegrateSms()){
			textNetwork = app.getUserPrefs().getDefaultTextNetwork();
		} else {
			textNetwork = UserPrefs.TextNetwork.TEXTPLUS ;
		}
		// Reset before checkIntent so its closing popActivity runs unless a dialog factory sets
		// the flag again.
		dialogShowing = false;
		checkIntent(getIntent());
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Returning here from a screen this activity launched calls popActivity instead of showing
		// this routing activity again.
		popActivity();
	}
	
	/**
	 * Null intents go to home. Otherwise the action picks the branch, and an unrecognised action
	 * launches nothing before the closing popActivity check.
	 */
	private void checkIntent(Intent intent) {
		if (intent != null) {
			if (Intent.ACTION_MAIN.equals(intent.getAction())) {
				// The thread list needs both a telephony-capable device and integration enabled.
				// Otherwise the integration prompt is shown.
				if (app.hasTelephony() && app.getUserPrefs().getIntegrateSms()){
					Intent thisIntent = BaseSMSListFragment.getIntent(this, true);
					pushActivity(thisIntent);
				}else{
                    showDialog(INTEGRATE_SMS_DIALOG);
                }
			} else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
				if (app.hasTelephony() && app.getUserPrefs().getIntegrateSms()) {
					Uri uri = intent.getData();
					if (uri != null) {
						List<String> segments = uri.getPathSegments();
						if ("content".equals(uri.getScheme()) && "conversations".equals(segments.get(0))) {
							Intent thisIntent = BaseSMSPostsFragment.getIntentByThreadId(this, segments.get(segments.size() - 1), true);
							pushActivity(thisIntent);
						}
					} else {
						// Without a data URI the recipient comes from the "address" extra. An
						// empty or missing address launches nothing.
						String address = intent.getStringExtra("address");
						if (!TextUtils.isEmpty(address)) {
                            // The textPlus target is built before login is checked. When the user
                            // is logged out it is passed to BaseInitLandingActivity.getIntent, so
                            // the login landing screen receives it.
                            textPlusIntent = BaseComposeFragment.getAddMemberIntent(this,"textPlus", address,null, null, null, true, intent.getStringExtra("sms_body"));
                            if (!app.getUserPrefs().isLoggedIn()) {
                                textPlusIntent = BaseInitLandingActivity.getIntent(this, textPlusIntent);
                            }
                            smsIntent = BaseSMSComposeFragment.getIntent(this, null, address, intent.getStringExtra("sms_body"), null);
                            // SMS sends to the SMS composer, any other non-NONE network to
                            // textPlus, and null or NONE opens the chooser. Both intents are
                            // already stored so the chooser can offer either.
                            if (textNetwork != null && textNetwork != UserPrefs.TextNetwork.NONE ) {
                                if (textNetwork == UserPrefs.TextNetwork.SMS) {
                                    pushActivity(smsIntent);
                                } else {
                                    pushActivity(textPlusIntent);
                                }
                            } else {
                                showDialog(TEXT_NETWORK_DIALOG);
                            }
						}
					}
				} else {
                    showDialog(INTEGRATE_SMS_DIALOG);
                }
			} else if (Intent.ACTION_SENDTO.equals(intent.getAction())) {
				Uri uri = intent.getData();
				// For sms and smsto URIs the scheme-specific part is the recipient, so
				// "smsto:12345" addresses "12345".
				if ("smsto".equals(uri.getScheme()) || "sms".equals(uri.getScheme())) {
                    textPlusIntent = BaseComposeFragment.getAddMemberIntent(this,null, uri.getSchemeSpecificPart(),null, null, null, true);
                    if (!app.getUserPrefs().isLoggedIn()) {
                        textPlusIntent = BaseInitLandingActivity.getIntent(this, textPlusIntent);
                    }
                    smsIntent = BaseSMSComposeFragment.getIntent(this, uri.getSchemeSpecificPart());
                    if (textNetwork != null && textNetwork != UserPrefs.TextNetwork.NONE ) {
                        if (textNetwork == UserPrefs.TextNetwork.SMS) {
                            pushActivity(smsIntent);
                        } else {
                            pushActivity(textPlusIntent);
                        }
                    } else {
                        showDialog(TEXT_NETWORK_DIALOG);
                    }
				} else if ("content".equals(uri.getScheme())) {
                    textPlusIntent = BaseComposeFragment.getAttachmentIntent(this, uri);
                    if (!app.getUserPrefs().isLoggedIn()) {
                        textPlusIntent = BaseInitLandingActivity.getIntent(this, textPlusIntent);
                    }
                    smsIntent = BaseSMSComposeFragment.getIntent(this, uri);
                    if (textNetwork != null && textNetwork != UserPrefs.TextNetwork.NONE ) {
                        if (textNetwork == UserPrefs.TextNetwork.SMS) {
                                pushActivity(smsIntent);
                        } else {
                            pushActivity(textPlusIntent);
                        }
                    } else {
                        showDialog(TEXT_NETWORK_DIALOG);
                    }
				}
			} else if (Intent.ACTION_SEND.equals(intent.getAction())) {
                // Every extra of the send intent is copied unchanged into both compose targets.
                textPlusIntent = new Intent(this, app.getComposeActivityClass()).putExtras(intent.getExtras());
                if (!app.getUserPrefs().isLoggedIn()) {
                    textPlusIntent = BaseInitLandingActivity.getIntent(this, textPlusIntent);
                }
                smsIntent =  new Intent(this, app.getSMSComposeActivityClass()).putExtras(intent.getExtras());
                if (textNetwork != null && textNetwork != UserPrefs.TextNetwork.NONE ) {
                    if (textNetwork == UserPrefs.TextNetwork.SMS) {
                        pushActivity(smsIntent);
                    } else {
                        pushActivity(textPlusIntent);
                    }
                } else {
                    showDialog(TEXT_NETWORK_DIALOG);
                }
			}
		} else {
			Intent thisIntent = ActivityHelper.getHomeIntent(this, true);
			pushActivity(thisIntent);
		}
		// Both dialog factories set dialogShowing when they build their dialog. While it is true
		// the activity stays open to host the dialog.
		if (!dialogShowing) {
			popActivity();
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch (id) {
		
		// The positive button turns integration on and re-runs routing. The negative button
		// cancels, and canceling (including a touch outside) calls popActivity.
		case INTEGRATE_SMS_DIALOG:
			dialogShowing = true;
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(R.string.sms_integration_title);
			alert.setMessage(R.string.sms_integration_message);
			alert.setPositiveButton(R.string.sms_integration_positive, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Cleared before re-routing so the re-run can call popActivity, unless it
					// opens the network chooser instead.
					dialogShowing = false;
					app.getUserPrefs().edit().setIntegrateSms(true).commit();
					// Re-read because integration was just enabled, replacing the forced TEXTPLUS
					// value from onCreate.
					textNetwork = app.getUserPrefs().getDefaultTextNetwork();
					checkIntent(getIntent());
				}
			});
			alert.setNegativeButton(R.string.sms_integration_negative, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			alert.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					popActivity();
				}
			});
			dialog = alert.create();
			dialog.setCanceledOnTouchOutside(true);
			break;
			
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}
	
	@Override
	protected DialogFragment onCreateDialog(String tag) {
		DialogFragment fragment;
		if (TEXT_NETWORK_DIALOG.equals(tag)) {
			dialogShowing = true;
			// Receives whichever textPlus and SMS intents checkIntent stored last, so it must only
			// be requested after both are assigned.
			fragment = TextNetworkDialogFragment.newInstance(textPlusIntent, smsIntent, true);
		} else {
			fragment = super.onCreateDialog(tag);
		}
		return fragment;
	}
	
	@Override
	public void openActivityOrFragment(Fragment targetFragment, Intent intent, int requestCode) {
		// On tablets the target is wrapped with BaseHomeActivity.getIntent and started for a
		// result. On phones the base class handles it, with the target fragment passed as null.
		if (UIUtils.isTablet(app)) {
			intent = BaseHomeActivity.getIntent(this, intent);
			startActivityForResult(intent, requestCode);
		} else {
			super.openActivityOrFragment(null, intent, requestCode);
		}
	}
}
