/*
 * Shows a single alert dialog for a voice-call error or notice and closes the activity once that
 * dialog is dismissed. A caller uses a static newError overload, which puts an error id, a minutes
 * count and a body text into an intent and starts the activity class the application reports.
 * onCreate reads those extras and passes the id to showDialog, which makes the platform call
 * onCreateDialog. There, one switch case builds the dialog for that id. The buttons cancel the
 * dialog, sometimes after starting another screen, logging an analytics event or saving a user
 * preference. Most cancel listeners then call finish. The minutes and body fields are shared state
 * read by the dialog builders, so they must be set before showDialog runs.
 */
package com.lorlavel.tplib.view.voice;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.R;
import com.lorlavel.tplib.social.EmailUtils;
import com.lorlavel.tplib.util.ActivityHelper;
import com.lorlavel.tplib.util.PhoneUtils;
import com.lorlavel.tplib.view.BaseActivity;
import com.lorlavel.tplib.view.BaseSimpleWebviewFragment;
import com.lorlavel.tplib.view.settings.BaseChangeTptnFragment;
import com.lorlavel.tplib.view.settings.BaseSettingsActivity;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseVoiceErrorActivity extends BaseActivity {
    /**
     * Each id is sent as the error-id extra and used directly as the managed dialog id, so the
     * values must stay distinct for the switch in onCreateDialog to pick the right case.
     * EMERGENCY_CALL_ALERT (7) and EMERGENCY_CALLS_ALERT (18) are separate dialogs. An id missing
     * from the switch reaches the default branch, which finishes with no dialog.
     */
    public static final int LOW_BALANCE_ALERT = 0;
    public static final int NO_BALANCE_ALERT = 1;
    public static final int NO_BALANCE_SWITCH_TPTN_ALERT = 2;
    public static final int EARNED_MINUTES_ALERT = 3;
    public static final int NO_INTERNET_CONNECTION_ALERT = 4;
    public static final int OWN_NUMBER_ALERT = 5;
    public static final int INVALID_NUMBER_ALERT = 6;
    public static final int EMERGENCY_CALL_ALERT = 7;
    public static final int EMERGENCY_NO_CONNECTION_ALERT = 8;
    public static final int IN_CALL_ERROR = 9;
    public static final int LOST_CONNECTION_ALERT = 10;
    public static final int NO_TPTN_ALERT = 11;
    public static final int EXPIRED_TPTN_AUTO_ALERT = 12;
    public static final int EXPIRED_TPTN_PICK_ALERT = 13;
    public static final int RECLAIMED_TPTN_ALERT = 14;
    public static final int TPTN_ASSIGNED_ALERT = 15;
    public static final int GET_CREDITS_ALERT = 16;
    public static final int PICK_COUNTRY_ALERT = 17;
    public static final int EMERGENCY_CALLS_ALERT = 18;
    public static final int SIP_REGISTRATION_ALERT = 19;

    /**
     * The same three keys are written by newError and read back by checkExtras and by onCreate on
     * recreation, so renaming one side alone loses the value.
     */
    private static final String INTENT_ERROR_ID = "errorId";
    private static final String INTENT_MINUTES = "minutes";
    private static final String INTENT_BODY = "body";
    /**
     * Button handler that only calls cancel, so the dialog's cancel listener still runs. onCreate
     * assigns it before any dialog can be built. Every case that uses it depends on that order.
     */
    private DialogInterface.OnClickListener cancelOnClickListener;
    /**
     * Assigned in onCreate by casting getApplication(), so the running application must be a
     * BaseApp, or onCreate throws ClassCastException.
     */
    private BaseApp app;
    /**
     * Only the low-balance title reads it. The two- and three-argument newError overloads send 0.
     */
    private int minutes;
    /**
     * Used as free-form dialog text by the low-balance, earned-minutes and SIP cases. The two
     * emergency cases append it to "tel:" as the number to dial. The two-argument newError sends
     * null.
     */
    private String body;

    /**
     * The platform calls this the first time showDialog runs for an id and then reuses the cached
     * dialog, so code in a case (including event logging) runs when the dialog is built rather
     * than each time it is shown. After the activity is recreated, restored dialogs are built
     * again here, which is why onCreate re-reads minutes and body in that path.
     */
    protected Dialog onCreateDialog(int id) {
        AlertDialog result;
        switch (id) {
            case PICK_COUNTRY_ALERT:
                // Not cancelable, so Back cannot dismiss it. Only the two buttons can, and each
                // stores a country code before cancelling. Its cancel listener does not finish. It
                // opens the emergency notice instead, so the activity stays open until that second
                // dialog closes.
                result = new AlertDialog.Builder(BaseVoiceErrorActivity.this).setTitle(R.string.pick_a_country).setMessage(R.string.pick_a_country_login_message).
                        setPositiveButton(R.string.country_name_united_states, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The country code is saved before cancel, so the chained
                                // emergency dialog and any later screens see the chosen country.
                                app.getUserPrefs().edit().setTptnCountryCode(app.getString(R.string.country_code_united_states)).commit();
                                dialog.cancel();
                            }
                        }).setNegativeButton(R.string.country_name_canada, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                app.getUserPrefs().edit().setTptnCountryCode(app.getString(R.string.country_code_canada)).commit();
                                dialog.cancel();
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                // Follow up with the emergency calls notice
                                showDialog(EMERGENCY_CALLS_ALERT);
                            }
                        }).setCancelable(false).create();
                break;
            case LOW_BALANCE_ALERT:
                // Logged when the dialog is built, which happens once per activity instance for
                // this id.
                app.logEvent("LowMinutesModal");
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                // The minutes count fills the format argument of the title resource. For example,
                // newError(ctx, LOW_BALANCE_ALERT, 5, text) formats 5 into it, and the shorter
                // overloads give 0.
                alert.setTitle(String.format(getString(R.string.low_balance_alert_title), minutes));
                alert.setMessage(body);
                alert.setPositiveButton(android.R.string.ok, cancelOnClickListener);
                alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });
                result = alert.create();
                break;
            case NO_BALANCE_ALERT:
                // One listener serves both buttons and branches on which. Each branch logs the
                // result under the same event name as the cancel listener, then cancels the
                // dialog. That cancel also runs the cancel listener below, which finishes the
                // activity. The purchase screen or email client is started from this activity's
                // context.
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            Map<String, String> flurryParams = new HashMap<String, String>();
                            flurryParams.put("Result", "Buy/Earn");
                            app.logEvent("OutofMinutes", flurryParams);
                            dialog.cancel();
                            Intent intent = new Intent(BaseVoiceErrorActivity.this, app.getPurchaseActivityClass());
                            startActivity(intent);
                        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                            Map<String, String> flurryParams = new HashMap<String, String>();
                            flurryParams.put("Result", "InviteFriend");
                            app.logEvent("OutofMinutes", flurryParams);
                            dialog.cancel();
                            // The invite email body is the string resource formatted with the
                            // user's stored number, after PhoneUtils formats it with the stored
                            // country code.
                            EmailUtils.openEmailClient(BaseVoiceErrorActivity.this,
                                                       getString(R.string.user_details_email_title),
                                                       String.format(getString(R.string.user_details_email_message), PhoneUtils.formatPhoneNumber(app.getUserPrefs().getTptnPhoneNumber(), app.getUserPrefs().getTptnCountryCode())));
                        }
                    }
                };
                alert = new AlertDialog.Builder(this);
                alert.setTitle(R.string.no_balance_alert_title);
                alert.setMessage(R.string.no_balance_alert_message);
                alert.setPositiveButton(R.string.tapjoy_get_minutes, clickListener);
                alert.setNegativeButton(R.string.invite_to_app, clickListener);
                // Runs for every way the dialog closes, buttons included, because both buttons
                // call cancel. Back or a touch outside reaches only this listener, which logs
                // "Close".
                alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        Map<String, String> flurryParams = new HashMap<String, String>();
                        flurryParams.put("Result", "Close");
                        app.logEvent("OutofMinutes", flurryParams);
                        finish();
                    }
                });
                result = alert.create();
                break;
            case NO_BALANCE_SWITCH_TPTN_ALERT:
                // Same flow as the no-balance case, except the negative button is labelled OK. It
                // logs "SwitchToTPTN" and only cancels, with no further screen.
                DialogInterface.OnClickListener clickListener2 = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            Map<String, String> flurryParams = new HashMap<String, String>();
                            flurryParams.put("Result", "Buy/Earn");
                            app.logEvent("OutofMinutes", flurryParams);
                            dialog.cancel();
                            Intent intent = new Intent(BaseVoiceErrorActivity.this, app.getPurchaseActivityClass());
                            startActivity(intent);
                        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                            Map<String, String> flurryParams = new HashMap<String, String>();
                            flurryParams.put("Result", "SwitchToTPTN");
                            app.logEvent("OutofMinutes", flurryParams);
                            dialog.cancel();
                        }
                    }
                };
                alert = new AlertDialog.Builder(this);
                alert.setTitle(R.string.no_balance_alert_title);
                alert.setMessage(R.string.no_balance_switch_tptn_alert_message);
                alert.setPositiveButton(R.string.tapjoy_get_minutes, clickListener2);
                alert.setNegativeButton(android.R.string.ok, clickListener2);
                alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        Map<String, String> flurryParams = new HashMap<String, String>();
                        flurryParams.put("Result", "Close");
                        app.logEvent("OutofMinutes", flurryParams);
                        finish();
                    }
                });
                result = alert.create();
                break;
            case EARNED_MINUTES_ALERT:
                // The button roles here are reversed from the other purchase dialogs. The positive
                // OK button only cancels, and the negative button, labelled earn credits, cancels
                // and then opens the purchase screen.
                DialogInterface.OnClickListener clickListener3 = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            dialog.cancel();
                        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                            dialog.cancel();
                            Intent intent = new Intent(BaseVoiceErrorActivity.this, app.getPurchaseActivityClass());
                            startActivity(intent);
                        }
                    }
                };
                alert = new AlertDialog.Builder(this);
                alert.setTitle(R.string.earn_credits_dialog_title);
                // The message is the body extra as given by the caller, with no formatting.
                alert.setMessage(body);
                alert.setPositiveButton(android.R.string.ok, clickListener3);
                alert.setNegativeButton(getString(R.string.earn_credits), clickListener3);
                alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });
                result = alert.create();
                break;
            // This and the next three cases share one pattern. A fixed title and message, an OK
            // button that only cancels, and a cancel listener that finishes the activity.
            case NO_INTERNET_CONNECTION_ALERT:
                alert = new AlertDialog.Builder(this);
                alert.setTitle(R.string.no_internet_connection_error_title);
                alert.setMessage(R.string.no_internet_connection_error);
                alert.setPositiveButton(android.R.string.ok, cancelOnClickListener);
                alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });
                result = alert.create();
                break;
            // Same pattern as the no-connection case, with the own-number strings.
            case OWN_NUMBER_ALERT:
                alert = new AlertDialog.Builder(this);
                alert.setTitle(R.string.own_number_alert_title);
                alert.setMessage(R.string.own_number_alert_message);
                alert.setPositiveButton(android.R.string.ok, cancelOnClickListener);
                alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });
                result = alert.create();
                break;
            // Same pattern, with the invalid-number strings.
            case INVALID_NUMBER_ALERT:
                alert = new AlertDialog.Builder(this);
                alert.setTitle(R.string.invalid_number_alert_title);
                alert.setMessage(R.string.invalid_number_alert_message);
                alert.setPositiveButton(android.R.string.ok, cancelOnClickListener);
                alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });
                result = alert.create();
                break;
            // Same pattern, with the in-call strings.
            case IN_CALL_ERROR:
                alert = new AlertDialog.Builder(this);
                alert.setTitle(R.string.in_call_error_alert_title);
                alert.setMessage(R.string.in_call_error_alert_message);
                alert.setPositiveButton(android.R.string.ok, cancelOnClickListener);
                alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });
                result = alert.create();
                break;
            case EMERGENCY_CALLS_ALERT:
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Picks the dialog from app.supportsEmergencyCalls(). Only the supported branch
                // sets cancelable false, so there only the two buttons dismiss it. In the
                // unsupported branch Back also cancels it. Either way the shared cancel listener
                // below runs.
                if (app.supportsEmergencyCalls()) {
                    builder.setTitle(R.string.emergency_support);
                    builder.setMessage(R.string.emergency_support_message);
                    builder.setCancelable(false);
                    builder.setPositiveButton(R.string.i_understand, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();
                        }
                    });
                    builder.setNegativeButton(R.string.emergency_support_info, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            // Starts the web-view screen with the link and title string resources
                            // before cancelling. The cancel then records the warning as accepted
                            // and finishes this activity.
                            startActivity(BaseSimpleWebviewFragment.getIntent(BaseVoiceErrorActivity.this,
                                          getString(R.string.emergency_support_info_link),
                                          getString(R.string.emergency_support_info)));
                            dialog.cancel();
                        }
                    });
                } else {
                    builder.setTitle(R.string.no_emergency_calls);
                    builder.setMessage(R.string.no_emergency_calls_message);
                    builder.setNegativeButton(R.string.i_understand, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();
                        }
                    });
                }
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(final DialogInterface dialog) {
                        // Any way out of this dialog counts as having seen the warning
                        app.getUserPrefs().edit().setHasAcceptedEmergencyWarning(true).commit();
                        // This finish also ends the activity when the dialog was reached from the
                        // country picker, closing that two-dialog chain.
                        finish();
                    }
                });
                result = builder.create();
                break;
            case EMERGENCY_NO_CONNECTION_ALERT:
                alert = new AlertDialog.Builder(this);
                alert.setTitle(R.string.cannot_call_911);
                // On a device with telephony, OK starts ACTION_CALL on "tel:" + body. For example,
                // a body of "12345" gives the URI tel:12345. Cancel only dismisses. Starting
                // ACTION_CALL needs the CALL_PHONE permission. Without telephony, the only button
                // is an acknowledgement.
                if (app.hasTelephony()) {
                    alert.setMessage(R.string.cannot_connect_to_textplus_native);
                    alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            final Intent callIntent = new Intent(Intent.ACTION_CALL);
                            callIntent.setData(Uri.parse("tel:" + body));
                            startActivity(callIntent);
                            dialog.cancel();
                        }
                    });
                    alert.setNegativeButton(android.R.string.cancel, cancelOnClickListener);
                } else {
                    alert.setMessage(R.string.cannot_connect_to_textplus);
                    alert.setPositiveButton(R.string.i_understand, cancelOnClickListener);
                }
                alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(final DialogInterface dialog) {
                        finish();
                    }
                });
                result = alert.create();
                break;
            case EMERGENCY_CALL_ALERT:
                alert = new AlertDialog.Builder(this);
                alert.setTitle(R.string.no_emergency_calls);
                // Same telephony split as the previous case, with different strings. The negative
                // handler here only cancels, like cancelOnClickListener.
                if (app.hasTelephony()) {
                    alert.setMessage(R.string.no_emergency_calls_telephony_message);
                    alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            final Intent callIntent = new Intent(Intent.ACTION_CALL);
                            callIntent.setData(Uri.parse("tel:" + body));
                            startActivity(callIntent);
                            dialog.cancel();
                        }
                    });
                    alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();
                        }
                    });
                } else {
                    alert.setMessage(R.string.no_emergency_calls_message);
                    alert.setPositiveButton(R.string.i_understand, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();
                        }
                    });
                }
                alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(final DialogInterface dialog) {
                        finish();
                    }
                });
                result = alert.create();
                break;
            case LOST_CONNECTION_ALERT:
                alert = new AlertDialog.Builder(this);
                alert.setTitle(R.string.lost_connection_error_alert_title);
                alert.setMessage(R.string.lost_connection_error_alert_message);
                alert.setPositiveButton(android.R.string.ok, cancelOnClickListener);
                alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });
                result = alert.create();
                break;
            case EXPIRED_TPTN_AUTO_ALERT:
                alert = new AlertDialog.Builder(this);
                alert.setTitle(R.string.new_number);
                // The number is read from user prefs when the dialog is built, so it shows
                // whatever number was stored at that moment.
                alert.setMessage(String.format(getString(R.string.new_number_auto), PhoneUtils.formatPhoneNumber(app.getUserPrefs().getTptnPhoneNumber(), app.getUserPrefs().getTptnCountryCode())));
                alert.setPositiveButton(android.R.string.ok, cancelOnClickListener);
                alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });
                result = alert.create();
                break;
            case EXPIRED_TPTN_PICK_ALERT:
                alert = new AlertDialog.Builder(this);
                alert.setTitle(R.string.new_number);
                alert.setMessage(R.string.new_number_pick);
                alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the settings screen with the flag set to true, the same call the
                        // no-number dialog makes, then cancels, which finishes this activity.
                        startActivity(BaseSettingsActivity.getIntent(BaseVoiceErrorActivity.this, true));
                        dialog.cancel();
                    }
                });
                alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });
                result = alert.create();
                break;
            case RECLAIMED_TPTN_ALERT:
                result = new AlertDialog.Builder(this).setTitle(R.string.number_expired)
                         .setMessage(R.string.number_expired_message)
                         .setPositiveButton(R.string.get_a_number_button, new DialogInterface.OnClickListener() {
                             public void onClick(final DialogInterface dialog, final int which) {
                                 final String cc = app.getUserPrefs().getTptnCountryCode();
                                 // autoAssign is true only when the stored country code equals the
                                 // United States code resource. A stored Canada code, or any other
                                 // value including null, gives false.
                                 final boolean autoAssign = getString(R.string.country_code_united_states).equals(cc);
                                 // The change-number screen gets the stored country code, that
                                 // flag and a fixed false.
                                 startActivity(BaseChangeTptnFragment.getIntent(BaseVoiceErrorActivity.this, cc, autoAssign, false));
                                 dialog.cancel();
                             }
                         }).setNegativeButton(R.string.no_thanks, cancelOnClickListener)
                         .setOnCancelListener(new DialogInterface.OnCancelListener() {
                             public void onCancel(DialogInterface dialog) {
                                 finish();
                             }
                         })
                         .create();
                break;
            case NO_TPTN_ALERT:
                alert = new AlertDialog.Builder(this);
                alert.setTitle(R.string.welcome_back);
                alert.setMessage(R.string.welcome_choose_tptn_message);
                // Same as the expired-number pick case: open settings with true, then cancel,
                // which finishes the activity.
                alert.setPositiveButton(R.string.get_started, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(BaseSettingsActivity.getIntent(BaseVoiceErrorActivity.this, true));
                        dialog.cancel();
                    }
                });
                alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });
                result = alert.create();
                break;
            case TPTN_ASSIGNED_ALERT:
                alert = new AlertDialog.Builder(this);
                alert.setTitle(R.string.your_phone_number);
                // The premium flag in user prefs picks the message resource. Both variants are
                // formatted with the same stored number.
                if (app.getUserPrefs().getIsPremiumTPTN()) {
                    alert.setMessage(getString(R.string.call_tptn_picked_message,
                                               PhoneUtils.formatPhoneNumber(app.getUserPrefs().getTptnPhoneNumber(), app.getUserPrefs().getTptnCountryCode())));
                } else {
                    alert.setMessage(getString(R.string.call_tptn_assigned_message,
                                               PhoneUtils.formatPhoneNumber(app.getUserPrefs().getTptnPhoneNumber(), app.getUserPrefs().getTptnCountryCode())));
                }
                // Three buttons. The positive one shares and the neutral one acknowledges, and
                // each logs its own event before cancelling. Back closes the dialog without
                // logging either event.
                alert.setPositiveButton(R.string.share_number, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        app.logEvent("NoTPTNShare");
                        startActivity(ActivityHelper.getTextPlusShareIntent(BaseVoiceErrorActivity.this));
                        dialog.cancel();
                    }
                });
                alert.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        app.logEvent("NoTPTNOK");
                        dialog.cancel();
                    }
                });
                alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });
                result = alert.create();
                break;
            case GET_CREDITS_ALERT:
                // Logged once when the dialog is built, separately from the button events.
                app.logEvent("EarnCreditsDialogView");
                result = new AlertDialog.Builder(this)
                    .setTitle(R.string.get_credits_dialog_title)
                    .setMessage(R.string.get_credits_dialog_message)
                    .setPositiveButton(R.string.get_credits, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            app.logEvent("EarnCreditsDialogStore");
                            startActivity(new Intent(BaseVoiceErrorActivity.this, app.getPurchaseActivityClass()));
                            dialog.cancel();
                        }
                    }).setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            app.logEvent("EarnCreditsNoThanks");
                            dialog.cancel();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(final DialogInterface dialog) {
                            finish();
                        }
                    }).create();
                break;
            case SIP_REGISTRATION_ALERT:
                alert = new AlertDialog.Builder(this);
                alert.setTitle(R.string.sip_registration_failure_retry_title);
                // The message is the body extra, so the caller supplies the failure text.
                alert.setMessage(body);
                alert.setPositiveButton(android.R.string.ok, cancelOnClickListener);
                alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });
                result = alert.create();
                break;
            default:
                // An unknown id finishes the activity and returns null, so no dialog is created.
                finish();
                result = null;
                break;
        }
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base activity's onCreate runs before the application is read or any dialog is shown.
        super.onCreate(savedInstanceState);
        app = (BaseApp) getApplication();
        // Must be assigned before checkExtras, because showDialog builds the dialog right away and
        // several cases take this listener while building.
        cancelOnClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        };
        // The dialog is chosen from the launch intent's extras on the first onCreate. After a
        // recreation the managed dialog is restored, so only minutes and body are read again.
        if (savedInstanceState == null) {
            checkExtras(getIntent().getExtras());
        } else {
            minutes = getIntent().getIntExtra(INTENT_MINUTES, 0);
            body = getIntent().getStringExtra(INTENT_BODY);
        }
    }

    /**
     * A launch with no extras finishes without showing anything. A missing error-id key reads as
     * 0, which is LOW_BALANCE_ALERT, so an intent carrying only minutes or body shows the
     * low-balance dialog.
     */
    private void checkExtras(Bundle extras) {
        if(extras == null) {
            finish();
            return;
        }
        int errorId = extras.getInt(INTENT_ERROR_ID);
        minutes = extras.getInt(INTENT_MINUTES);
        body = extras.getString(INTENT_BODY);
        // Shown only after minutes and body are set, since the builders read those fields while
        // the dialog is created.
        showDialog(errorId);
    }

    /**
     * Sends minutes 0 and a null body. Use it only for ids whose dialogs read neither value.
     */
    public static void newError(Context context, int errorId) {
        newError(context, errorId, 0, null);
    }

    /**
     * Sends minutes 0, for ids whose dialogs read only body, such as the SIP or emergency-call
     * ones.
     */
    public static void newError(Context context, int errorId, String body) {
        newError(context, errorId, 0, body);
    }

    /**
     * The application supplies the concrete activity class, so each app chooses the subclass that
     * opens. FLAG_ACTIVITY_NEW_TASK lets callers pass a context that is not an activity, such as a
     * service or the application. A null body is stored as a null extra and read back as null.
     */
    public static void newError(Context context, int errorId, int minutes, String body) {
        Intent intent = new Intent(context, BaseApp.getBaseApplication().getVoiceErrorActivityClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(INTENT_ERROR_ID, errorId);
        intent.putExtra(INTENT_MINUTES, minutes);
        intent.putExtra(INTENT_BODY, body);
        context.startActivity(intent);
    }
}
