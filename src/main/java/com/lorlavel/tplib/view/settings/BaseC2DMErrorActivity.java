/*
 * Turns a push-registration error id, passed as the "error" extra of the intent built by
 * getIntent, into an alert dialog, after logging the id through the app as a
 * "Push/RegistrationFailure" event. Every dialog's cancel handler commits the FETCH notification
 * setting, starts the app's background pull service and finishes, so a cancelled dialog falls back
 * to polling. The account dialogs can instead add a Google account or update its credentials
 * through AccountManager; on success they re-run GCM registration and dismiss rather than cancel,
 * which skips that fallback. A missing or empty id, or SERVICE_NOT_AVAILABLE, finishes without
 * showing anything.
 */
package com.lorlavel.tplib.view.settings;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.R;
import com.lorlavel.tplib.model.UserPrefs;

import java.io.IOException;
import java.util.HashMap;

/**
 * Displays an alert dialog when push registration fails.
 */
public abstract class BaseC2DMErrorActivity extends Activity {

	/**
	 * The only error id kept as a constant; the other ids in checkExtras are matched as string
	 * literals.
	 */
	public static final String ERROR_API_SERVER = "API_SERVER_ERROR";

	private BaseApp app;

	/**
	 * Shared OK listener for the single-button dialogs; it cancels rather than dismisses, so the
	 * OnCancelListener fallback runs and the activity finishes.
	 */
	private DialogInterface.OnClickListener cancelOnClickListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Assumes the Application object is a BaseApp; any other type makes this cast throw
		// ClassCastException.
		app = (BaseApp)getApplication();

		cancelOnClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		};

		// May call finish before any dialog exists when the intent carries no usable error id.
		checkExtras(getIntent().getExtras());
	}

	private void checkExtras(Bundle extras) {
		// With no extras there is no id to log or show, so the activity closes without UI.
		if (extras == null) {
			finish();
			return;
		}
		String errorId = extras.getString("error");
		if (TextUtils.isEmpty(errorId)) {
			finish();
			return;
		}

		// Track the type of failure
		HashMap<String, String> map = new HashMap<String, String>(1);
		map.put("Error", errorId);
		app.logEvent("Push/RegistrationFailure", map);

		// Ids with no dedicated dialog fall through to the generic alert; for example
		// "INVALID_SENDER", "INVALID_PARAMETERS" and an unrecognised "FOO" all reach
		// showUnknownErrorAlert.
		if (errorId.equals(ERROR_API_SERVER)) {
			showApiServerAlert();
		} else if (errorId.equals("ACCOUNT_MISSING")) {
			showGoogleAlert();
		} else if (errorId.equals("AUTHENTICATION_FAILED")) {
			showPasswordAlert();
		} else if (errorId.equals("INVALID_SENDER")) {
			showUnknownErrorAlert();
		} else if (errorId.equals("PHONE_REGISTRATION_ERROR")) {
			showPushNotSupportedAlert();
		} else if (errorId.equals("INVALID_PARAMETERS")) {
			showUnknownErrorAlert();
		} else if (errorId.equals("SERVICE_NOT_AVAILABLE")) {
			// No alert for this error
			finish();
		} else {
			showUnknownErrorAlert();
		}
	}

	public void showApiServerAlert() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.c2dm_api_server_title);
		alert.setMessage(R.string.c2dm_api_server_message);
		alert.setPositiveButton(android.R.string.ok, cancelOnClickListener);
		alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				changeNotificationsToPush();
				finish();
			}
		});
		alert.show();
	}

	/**
	 * Account type used both to add an account and to find existing ones in showPasswordAlert.
	 */
	private static final String GOOGLE_ACCOUNT_TYPE = "com.google";
	/**
	 * Auth token type passed to updateCredentials.
	 */
	private static final String GOOGLE_AUTH_TOKEN_TYPE = "ah";

	public void showGoogleAlert() {
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, int which) {
				// Starts the system add-account flow with this activity as the UI host; with a
				// null handler the callback is delivered on the main thread.
				if (which == DialogInterface.BUTTON_POSITIVE) {
					AccountManager accountMgr = AccountManager.get(BaseC2DMErrorActivity.this);
					accountMgr.addAccount(GOOGLE_ACCOUNT_TYPE, null, null, null,
							BaseC2DMErrorActivity.this, new AccountManagerCallback<Bundle>() {
								@Override
								public void run(AccountManagerFuture<Bundle> future) {
									try {
										// getResult throws if the user backs out or the
										// authenticator fails; every failure path cancels the
										// dialog so notifications fall back to fetch.
										Bundle result = future.getResult();
										String accountName = result.getString(AccountManager.KEY_ACCOUNT_NAME);
										String accountType = result.getString(AccountManager.KEY_ACCOUNT_TYPE);
										// Both name and type present means an account now exists;
										// registration is retried and dismiss is used so the
										// cancel fallback does not run.
										if (accountName != null && accountType != null) {
											app.registerGcm();
											dialog.dismiss();
											finish();
										} else {
											dialog.cancel();
										}
									} catch (OperationCanceledException e) {
										e.printStackTrace();
										dialog.cancel();
									} catch (AuthenticatorException e) {
										e.printStackTrace();
										dialog.cancel();
									} catch (IOException e) {
										e.printStackTrace();
										dialog.cancel();
									}
								}
							}, null);
				} else if (which == DialogInterface.BUTTON_NEGATIVE) {
					dialog.cancel();
				}
			}
		};
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.c2dm_no_google_account_title);
		alert.setMessage(R.string.c2dm_no_google_account_message);
		alert.setPositiveButton(android.R.string.ok, clickListener);
		alert.setNegativeButton(android.R.string.cancel, clickListener);
		alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				changeNotificationsToPush();
				finish();
			}
		});
		alert.show();
	}

	public void showPasswordAlert() {
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					AccountManager accountMgr = AccountManager.get(BaseC2DMErrorActivity.this);
					// Only the first Google account is updated; with none on the device the dialog
					// is cancelled and the fetch fallback applies.
					Account[] accounts = accountMgr.getAccountsByType(GOOGLE_ACCOUNT_TYPE);
					if (accounts.length > 0) {
						accountMgr.updateCredentials(accounts[0], GOOGLE_AUTH_TOKEN_TYPE, null,
								BaseC2DMErrorActivity.this, new AccountManagerCallback<Bundle>() {
									@Override
									public void run(AccountManagerFuture<Bundle> future) {
										try {
											Bundle result = future.getResult();
											String accountName = result.getString(AccountManager.KEY_ACCOUNT_NAME);
											String accountType = result.getString(AccountManager.KEY_ACCOUNT_TYPE);
											// Same success test as the add-account flow: retry
											// registration and leave without the fallback.
											if (accountName != null && accountType != null) {
												app.registerGcm();
												dialog.dismiss();
												finish();
											} else {
												dialog.cancel();
											}
										} catch (OperationCanceledException e) {
											e.printStackTrace();
											dialog.cancel();
										} catch (AuthenticatorException e) {
											e.printStackTrace();
											dialog.cancel();
										} catch (IOException e) {
											e.printStackTrace();
											dialog.cancel();
										}
									}
								}, null);
					} else {
						dialog.cancel();
					}
				} else if (which == DialogInterface.BUTTON_NEGATIVE) {
					dialog.cancel();
				}
			}
		};
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.c2dm_google_password_title);
		alert.setMessage(R.string.c2dm_google_password_message);
		alert.setPositiveButton(android.R.string.ok, clickListener);
		alert.setNegativeButton(android.R.string.cancel, clickListener);
		alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				changeNotificationsToPush();
				finish();
			}
		});
		alert.show();
	}

	private void showPushNotSupportedAlert() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.c2dm_not_supported_title);
		alert.setMessage(R.string.c2dm_not_supported_message);
		alert.setPositiveButton(android.R.string.ok, cancelOnClickListener);
		alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				changeNotificationsToPush();
				finish();
			}
		});
		alert.show();
	}

	public void showUnknownErrorAlert() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.c2dm_unknown_error_title);
		alert.setMessage(R.string.c2dm_unknown_error_message);
		alert.setPositiveButton(android.R.string.ok, cancelOnClickListener);
		alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				changeNotificationsToPush();
				finish();
			}
		});
		alert.show();
	}

	/**
	 * The target class comes from the app, so the concrete subclass of this abstract activity is
	 * launched; errorId lands in the "error" extra that checkExtras reads.
	 */
	public static Intent getIntent(Context context, String errorId) {
		Intent intent = new Intent(context, BaseApp.getBaseApplication().getC2DMErrorActivityClass());
		intent.putExtra("error", errorId);
		return intent;
	}

	private void changeNotificationsToPush() {
		// Persists FETCH with commit before starting the pull service; reached from every dialog's
		// cancel path.
		app.getUserPrefs().edit().setNotification(UserPrefs.Notification.FETCH).commit();
		startService(new Intent(getApplicationContext(), app.getBackgroundPullClass()));
	}
}
