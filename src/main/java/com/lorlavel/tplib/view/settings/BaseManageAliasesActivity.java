/*
 * Shows the user's contact aliases in a list and lets them add, inspect and remove them, and get
 * or change their textPlus number from the list footer. The list is built from cached user prefs
 * in showAliases, once in onCreate and again after each server refresh started in onResume, and
 * AliasArrayAdapter inserts a section row before the unverified entries. Long-press and tap
 * handlers record the chosen alias in selectedAlias, which the remove calls and the dialogs built
 * in onCreateDialog later read. When launched to verify an email, onResume compares the unverified
 * emails from before the refresh with the validated ones after it and reports one that changed.
 * The number picker is started for a result under TPTN_REQUEST_CODE, and onActivityResult updates
 * the footer from its outcome.
 */
package com.lorlavel.tplib.view.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.R;
import com.lorlavel.tplib.analytics.Analytics;
import com.lorlavel.tplib.model.Alias;
import com.lorlavel.tplib.model.TextPlusAPI;
import com.lorlavel.tplib.util.PhoneUtils;
import com.lorlavel.tplib.view.BaseActivity;
import com.lorlavel.tplib.view.alias.BaseAliasDetailsFragment;
import com.lorlavel.tplib.view.alias.BaseAliasEmailFragment;
import com.lorlavel.tplib.view.alias.BaseAliasNumberFragment;
import com.lorlavel.tplib.view.compose.BaseComposeFragment;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseManageAliasesActivity extends BaseActivity implements View.OnClickListener {

	
    /**
     * Intent extra key written by getIntent and read in onCreate. When true, the next refresh in
     * onResume shows a progress dialog and checks for a newly verified email.
     */
    private static final String VERIFYING_EMAIL_EXTRA = "verifyingEmail";
	
    /**
     * Request code passed to pushActivity in pickTptn. onActivityResult only acts on results that
     * carry this code.
     */
    private static final int TPTN_REQUEST_CODE = 1234;
    
    /**
     * Dialog ids for showDialog. onCreateDialog switches on them, and any other id goes to the
     * superclass.
     */
    private static final int REMOVE_PHONE_NUMBER_ERROR_DIALOG = 0;
    private static final int REMOVE_EMAIL_ERROR_DIALOG = 1;
    private static final int REMOVE_PHONE_NUMBER_CONFIRM_DIALOG = 2;
    private static final int REMOVE_EMAIL_CONFIRM_DIALOG = 3;
    private static final int REMOVE_PHONE_NUMBER_SUCCESS_DIALOG = 4;
    private static final int REMOVE_EMAIL_SUCCESS_DIALOG = 5;
    private static final int EMAIL_VERIFICATION_SENT_DIALOG = 6;
    private static final int VERIFY_SUCCESS_DIALOG = 7;
    private static final int VERIFY_FAILURE_DIALOG = 8;
    private static final int PICK_NEW_TPTN_DIALOG = 9;
    private static final int GET_NUMBER_SUCCESS_DIALOG = 10;
    private static final int EMAIL_VERIFIED_DIALOG = 11;

    private ListView mListView;
    /**
     * Set from the intent extra in onCreate and cleared in the refresh callback, so the
     * verification check runs only after the first refresh.
     */
    private boolean verifyingEmail;
    /**
     * Written by the refresh callback just before EMAIL_VERIFIED_DIALOG is shown, and read when
     * that dialog's message is built.
     */
    private String verifiedEmail;
    private PhoneNumberUtil phoneNumberUtil;
    /**
     * Raw alias string of the row last tapped or long-pressed. The delete calls send it, and the
     * verification-sent dialog shows it in its message.
     */
    private String selectedAlias;

    private View tptnButton;
    private TextView tptnTextView;
    private TextView tptnStatusView;
    
    @Override
    public void onClick(View v) {
		// One handler serves the three footer buttons. The add buttons get this listener in
		// onCreate, and the number button gets it in onResume.
		int id = v.getId();
		if (id == R.id.add_email_button) {
    		Map<String, String> paramsMap = new HashMap<String, String>();
    		// A null list is logged as the count "0" instead of being dereferenced. The Username
    		// value is "Yes" only for a username that exists and was not generated.
    		paramsMap.put("VerifiedEmails", app.getUserPrefs().getValidatedEmails() != null ? Integer.toString(app.getUserPrefs().getValidatedEmails().size()) : "0");
    		paramsMap.put("UnVerifiedEmails", app.getUserPrefs().getNonValidatedEmails() != null ? Integer.toString(app.getUserPrefs().getNonValidatedEmails().size()) : "0");
    		paramsMap.put("Username", app.getUserPrefs().getUsername() != null && !app.getUserPrefs().getUsername().isGenerated() ? "Yes" : "No");
    		app.logEvent("ContactInfo/AddEmailAddressesTapped", paramsMap);
    		
			pushActivity(BaseAliasEmailFragment.getIntent(this, false));
		} else if (id == R.id.add_phone_button) {
    		Map<String, String> paramsMap = new HashMap<String, String>();
    		paramsMap.put("VerifiedPhone", app.getUserPrefs().getValidatedPhones() != null ? Integer.toString(app.getUserPrefs().getValidatedPhones().size()) : "0");
    		paramsMap.put("UnVerifiedPhone", app.getUserPrefs().getNonValidatedPhones() != null ? Integer.toString(app.getUserPrefs().getNonValidatedPhones().size()) : "0");
    		// Here "Yes" is logged whenever a username object exists, whether or not it was
    		// generated.
    		paramsMap.put("Username", app.getUserPrefs().getUsername() != null ? "Yes" : "No");
    		app.logEvent("ContactInfo/AddPhone", paramsMap);
    		
			// Seeds the phone entry screen with the address-book country code so numbers typed
			// without a prefix can be read in that region.
			pushActivity(BaseAliasNumberFragment.getIntent(
					this,
					false,
					app.getUserPrefs().getAddressBookCountryCode()
				));
		} else if (id == R.id.tptn_button) {
			app.logEvent("Account/textplusNumber");
			
			// A user who already has a number is offered a change only when it is not premium, and
			// a premium number gives no dialog here. With no number, the picker opens with both
			// flags true.
			if (app.getUserPrefs().getTptnPhoneNumber() != null) {
				app.getAnalytics().record(Analytics.AnalyticsEvent.HERE_IS_YOUR_NUMBER_CONTINUE, null);
				if(!app.getUserPrefs().getIsPremiumTPTN()) {
					showDialog(PICK_NEW_TPTN_DIALOG);
				}
			} else {
				pickTptn(true, true);
			}
		}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.manage_alias);

        // The extras may be absent when the activity is started without getIntent, and then
        // verifyingEmail keeps its default of false.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	verifyingEmail = extras.getBoolean(VERIFYING_EMAIL_EXTRA);
        }
        
        // Kept for formatting phone numbers in the footer and in GET_NUMBER_SUCCESS_DIALOG.
        phoneNumberUtil = PhoneNumberUtil.getInstance();

        mListView = (ListView) findViewById(R.id.list);
        View listHeader = getLayoutInflater().inflate(R.layout.alias_list_header, mListView, false);
        // The header is added as not selectable, so it takes list position 0 but gives no item
        // clicks. The context-menu and click handlers rely on that offset.
        mListView.addHeaderView(listHeader, null, false);
        // The footer is inflated without a parent and added as selectable, so it takes the last
        // list position. The item handlers skip that position, because its buttons have their own
        // listeners.
        View footer = getLayoutInflater().inflate(R.layout.alias_list_footer, null);
        footer.findViewById(R.id.add_email_button).setOnClickListener(this);
        footer.findViewById(R.id.add_phone_button).setOnClickListener(this);
        
        tptnButton = footer.findViewById(R.id.tptn_button);
        tptnTextView = (TextView) footer.findViewById(R.id.alias);
        // The footer holds the number row, and these views are kept so onResume and
        // onActivityResult can rewrite it without another lookup.
        tptnStatusView = (TextView) footer.findViewById(R.id.verification_status);
        
        mListView.addFooterView(footer, null, true);

        // Shows the cached aliases at once, before the refresh in onResume returns with newer
        // data.
        showAliases();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getActivityHelper().setupSubActivity();
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        // The number row is rebuilt on each resume because the number may have changed on another
        // screen. Without a number, the row becomes a "get a free number" prompt and the status
        // line is hidden.
        if(app.getUserPrefs().getTptnPhoneNumber()!= null){
			tptnStatusView.setVisibility(View.VISIBLE);
			tptnTextView.setText(PhoneUtils.formatPhoneNumber(phoneNumberUtil, app.getUserPrefs().getTptnPhoneNumber(), app.getUserPrefs().getTptnCountryCode()));
			tptnStatusView.setText(R.string.text_plus_number);
		} else {
			tptnTextView.setText(R.string.get_a_free_tptn_button);
			tptnStatusView.setVisibility(View.GONE);
		}
        
		// A premium number disables the button, and the listener is attached only in the other
		// case. The onClick branch for premium numbers therefore only runs if a listener was
		// already attached on an earlier resume.
		if (app.getUserPrefs().getTptnPhoneNumber() != null && app.getUserPrefs().getIsPremiumTPTN()) {
			tptnButton.setEnabled(false);
		} else {
			tptnButton.setOnClickListener(this);
		}
        
        final ProgressDialog progressDialog;
        if (verifyingEmail) {
        	// The progress dialog is indeterminate and cancelable, so the user can dismiss it. The
        	// callback then skips cancel, because isShowing is false.
        	progressDialog = ProgressDialog.show(this, null, getString(R.string.verifying_email), true, true);
        } else {
        	progressDialog = null;
        }
        
        // The unverified emails are captured before the refresh starts. After the refresh, an
        // email that appears in this old list and also in the new validated list is one that was
        // just verified.
        final List<String> unverifiedEmails = app.getUserPrefs().getNonValidatedEmails();
        
        app.getTextPlusAPI().getAllAliases(new TextPlusAPI.SimpleCallback() {

			@Override
			public void callback(Boolean data) {
				// The callback ignores the Boolean it receives and rebuilds the list from prefs
				// whether the refresh succeeded or not.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.cancel();
				}
				if (verifyingEmail) {
					List<String> verifiedEmails = app.getUserPrefs().getValidatedEmails();
					// Stops at the first match, so at most one EMAIL_VERIFIED_DIALOG is shown even
					// if several emails were verified. Example: unverified [a, b] and validated
					// [b, c] after the refresh, so b is reported.
					for(String unverified : unverifiedEmails) {
						if(verifiedEmails.contains(unverified)) {
							verifiedEmail = unverified;
							showDialog(EMAIL_VERIFIED_DIALOG);
							break;
						}
					}
					// Cleared whether or not a match was found, so a later resume neither shows
					// the progress dialog again nor repeats the check.
					verifyingEmail = false;
				}
				showAliases();
			}
		});
    }

    @Override
    public void onBackPressed() {
    	// Back does not use the default finish. It navigates to the settings screen through
    	// popToActivity with an intent carrying the flags false and true.
    	popToActivity(BaseSettingsActivity.getIntent(BaseManageAliasesActivity.this, false, true));
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        // Every listed case assigns the builder and breaks to the shared create call. Only unknown
        // ids return the superclass dialog, so the builder is never read unassigned.
        final AlertDialog.Builder alertDialog;
        switch (id) {
            case REMOVE_PHONE_NUMBER_ERROR_DIALOG:
                alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle(R.string.remove_phone_number_title);
                alertDialog.setMessage(R.string.remove_phone_number_error_message);
                alertDialog.setPositiveButton(R.string.add_number, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int i) {
                        dialogInterface.cancel();
                        // The error dialog is shown when removal would leave fewer than one
                        // verified phone or email, so it sends the user to add a phone number
                        // instead.
                        pushActivity(BaseAliasNumberFragment.getIntent(BaseManageAliasesActivity.this, false,
                        		app.getUserPrefs().getAddressBookCountryCode()));
                    }
                });
                alertDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int i) {
                        dialogInterface.cancel();
                    }
                });
                break;
            case REMOVE_EMAIL_ERROR_DIALOG:
                alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle(R.string.remove_email_address_title);
                alertDialog.setMessage(R.string.remove_email_address_error_message);
                alertDialog.setPositiveButton(R.string.add_email_address, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int i) {
                        dialogInterface.cancel();
                        pushActivity(BaseAliasEmailFragment.getIntent(BaseManageAliasesActivity.this, false));
                    }
                });
                alertDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int i) {
                        dialogInterface.cancel();
                    }
                });
                break;
            case REMOVE_PHONE_NUMBER_CONFIRM_DIALOG:
                alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle(R.string.remove_phone_number_title);
                alertDialog.setMessage(R.string.remove_phone_number_confirm_message);
                alertDialog.setPositiveButton(R.string.remove_number, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int i) {
                        // The delete call is asynchronous, so the dialog closes right away and the
                        // list is rebuilt later in the delete callback.
                        removePhoneNumberAlias();
                        dialogInterface.cancel();
                    }
                });
                alertDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int i) {
                        dialogInterface.cancel();
                    }
                });
                break;
            case REMOVE_EMAIL_CONFIRM_DIALOG:
                alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle(R.string.remove_email_address_title);
                alertDialog.setMessage(R.string.remove_email_address_confirm_message);
                alertDialog.setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int i) {
                        removeEmailAlias();
                        dialogInterface.cancel();
                    }
                });
                alertDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int i) {
                        dialogInterface.cancel();
                    }
                });
                break;
            case REMOVE_PHONE_NUMBER_SUCCESS_DIALOG:
                alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle(R.string.phone_number_removed_title);
                alertDialog.setMessage(R.string.phone_number_removed_message);
                alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int i) {
                        dialogInterface.cancel();
                    }
                });
                break;
            case REMOVE_EMAIL_SUCCESS_DIALOG:
                alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle(R.string.email_address_removed_title);
                alertDialog.setMessage(R.string.email_address_removed_message);
                alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int i) {
                        dialogInterface.cancel();
                    }
                });
                break;
            case EMAIL_VERIFICATION_SENT_DIALOG:
                alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle(R.string.verification_email_sent_title);
                // The message is formatted with selectedAlias at the time the dialog is built.
                // Dialogs opened through showDialog are built once per id and reused later.
                alertDialog.setMessage(getString(R.string.verification_email_sent_message, selectedAlias));
                alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int i) {
                        dialogInterface.cancel();
                    }
                });
                break;
            case VERIFY_SUCCESS_DIALOG:
                alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle(R.string.phone_number_verified_title);
                alertDialog.setMessage(R.string.phone_number_verified_message);
                // On both verify result dialogs, OK and cancel both end the activity, so no path
                // returns to the list from them.
                alertDialog.setCancelable(true);
                alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int i) {
                        dialogInterface.dismiss();
                        finish();
                    }
                });
                alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        finish();
                    }
                });
                break;
            case VERIFY_FAILURE_DIALOG:
                alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle(R.string.verify_phone_number_title);
                alertDialog.setMessage(R.string.verify_phone_number_message);
                alertDialog.setCancelable(true);
                alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
                alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });
                break;
            case PICK_NEW_TPTN_DIALOG:
                alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle(R.string.change_tptn_title);
                alertDialog.setMessage(R.string.change_tptn_body);
                
                alertDialog.setPositiveButton(R.string.change_tptn_positive, new DialogInterface.OnClickListener() {
                	@Override
                	public void onClick(DialogInterface dialog, int which) {
                		// The first flag is true, so the picker receives false as its third
                		// argument, and the second flag is false, unlike the free-number path in
                		// onClick.
                		pickTptn(true, false);
                		dialog.dismiss();
                	}
				});
                alertDialog.setNegativeButton(R.string.change_tptn_negative, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
                break;
            case GET_NUMBER_SUCCESS_DIALOG:
                alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle(R.string.success);
                // Uses the number that the picker stored in prefs, formatted for its own country
                // code, so onActivityResult must show this dialog only after a successful pick.
                String phoneNumber = getString(R.string.get_number_success_message, PhoneUtils.formatPhoneNumber(phoneNumberUtil, app.getUserPrefs().getTptnPhoneNumber(),
                		app.getUserPrefs().getTptnCountryCode()));
                alertDialog.setMessage(phoneNumber);
                // A null listener on OK just closes the dialog. Send text instead moves to the
                // compose screen.
                alertDialog.setPositiveButton(R.string.ok, null);
                
                alertDialog.setNegativeButton(R.string.dialog_send_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	dialog.dismiss();
                        popToActivity(BaseComposeFragment.getIntent(BaseManageAliasesActivity.this));
                    }
                });
                break;
            case EMAIL_VERIFIED_DIALOG:
                alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle(R.string.email_verified);
                // Built with the verifiedEmail that the refresh callback set just before calling
                // showDialog.
                alertDialog.setMessage(getString(R.string.email_verified_message, verifiedEmail));
                alertDialog.setPositiveButton(android.R.string.ok, null);
                break;
            default:
            	return super.onCreateDialog(id);
        }
        return alertDialog.create();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The cast holds because the menu comes from the ListView, whose positions include the
        // header and footer rows.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Position 0 is the list header view added in onCreate; the last adapter position is the
        // footer. Neither holds an Alias.
        if (info.position != 0 && info.position != mListView.getAdapter().getCount() - 1) {
            // The list's adapter is the wrapper that ListView creates when header or footer views
            // are added. Its getItem subtracts the header row before calling
            // AliasArrayAdapter.getItem.
            Alias alias = (Alias) mListView.getAdapter().getItem(info.position);
            selectedAlias = alias.alias;
            // Only phone and email rows open a removal dialog, and username rows are ignored.
            // removableAliasCount counts only validated phones and emails. Example: one validated
            // phone and one validated email gives 2, so the confirm dialog opens, while one phone
            // alone gives 1 and the error dialog opens.
            if (alias.type.equals("PHONE")) {
                // With fewer than two validated phone or email aliases removal would leave none, so
                // the error dialog offering to add another alias is shown instead of the confirm
                // dialog.
                if (removableAliasCount() > 1) {
                    showDialog(REMOVE_PHONE_NUMBER_CONFIRM_DIALOG);
                } else {
                    showDialog(REMOVE_PHONE_NUMBER_ERROR_DIALOG);
                }
            } else if (alias.type.equals("EMAIL")) {
                if (removableAliasCount() > 1) {
                    showDialog(REMOVE_EMAIL_CONFIRM_DIALOG);
                } else {
                    showDialog(REMOVE_EMAIL_ERROR_DIALOG);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or a different request code leaves the footer unchanged. The
        // "resultKey" extra defaults to false when it is absent.
        if (requestCode == TPTN_REQUEST_CODE && resultCode == RESULT_OK) {
        	boolean success = data.getBooleanExtra("resultKey", false);
        	if(success) {
        		// The button is disabled after a successful pick, unlike in onResume, where it
        		// stays enabled for a number that is not premium.
        		tptnButton.setEnabled(false);
        		
				tptnStatusView.setVisibility(View.VISIBLE);
				tptnTextView.setText(PhoneUtils.formatPhoneNumber(phoneNumberUtil, app.getUserPrefs().getTptnPhoneNumber(), app.getUserPrefs().getTptnCountryCode()));
				tptnStatusView.setText(R.string.text_plus_number);
				
				showDialog(GET_NUMBER_SUCCESS_DIALOG);
				
        	}
        }
    }
    
    private void showAliases() {
        // Order of rows: validated phones, validated emails, a username that was not generated,
        // then unverified phones and emails. The adapter places its section row before the first
        // unverified entry in this order.
        List<Alias> aliases = new ArrayList<Alias>();
        boolean hasVerifiedAliases = false;
        for (String phone : app.getUserPrefs().getValidatedPhones()) {
        	hasVerifiedAliases = true;
            aliases.add(new Alias(phone, "PHONE", true));
        }
        for (String email : app.getUserPrefs().getValidatedEmails()) {
        	hasVerifiedAliases = true;
            aliases.add(new Alias(email, "EMAIL", true));
        }
        if (app.getUserPrefs().getUsername() != null && !app.getUserPrefs().getUsername().isGenerated()) {
        	hasVerifiedAliases = true;
        	aliases.add(new Alias(app.getUserPrefs().getUsername().getUsername(), "USERNAME", true));
        }
        // With nothing verified, a placeholder row of type USERNAME is added. Its type hides the
        // status line, and the click handler shows a toast for it.
        if (!hasVerifiedAliases) {
        	aliases.add(new Alias(getString(R.string.no_verified_text), "USERNAME", true));
        }
        for (String phone : app.getUserPrefs().getNonValidatedPhones()) {
            aliases.add(new Alias(phone, "PHONE", false));
        }
        for (String email : app.getUserPrefs().getNonValidatedEmails()) {
            aliases.add(new Alias(email, "EMAIL", false));
        }

        // A new adapter and click listener are set on every call, so each rebuild reflects prefs
        // as they are at that moment.
        AliasArrayAdapter adapter = new AliasArrayAdapter(this, app, aliases);
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
				// The footer sits at the last position and is skipped. Its buttons handle their
				// own clicks.
				if(position != adapterView.getCount() - 1) {
					Alias alias = (Alias) adapterView.getItemAtPosition(position);
					
					// Only username rows are excluded here. Unverified rows also log a pending
					// event before the details screen opens.
					if (!alias.type.equals("USERNAME")) {
					
						app.logEvent(alias.type.equals("PHONE") ? "ContactInfo/PhoneNumberTapped" : "ContactInfo/EmailAddressTapped");
						
						if(!alias.isVerified) {
				            app.logEvent(alias.type.equals("PHONE") ? "ContactInfo/AddPhone/PendingTapped" : "ContactInfo/AddEmailAddress/PendingTapped");
						}
						
						selectedAlias = alias.alias;
						pushActivity(BaseAliasDetailsFragment.getIntent(BaseManageAliasesActivity.this, app, alias));
					} else if (alias.type.equals("USERNAME") && alias.alias.contains(getString(R.string.no_verified_text))) {
		            	Toast.makeText(app, getString(R.string.no_verified_toast_text), Toast.LENGTH_LONG).show();
					}
				}
			}
        });
    }
    
    private int removableAliasCount() {
        // Counts only validated phones and emails. The username and unverified aliases do not
        // count toward what can be removed.
        return app.getUserPrefs().getValidatedPhones().size() + app.getUserPrefs().getValidatedEmails().size();
    }

    private void removeEmailAlias() {
        // The callback does not read the DeleteAliasResult. It only rebuilds the list from prefs.
        app.getTextPlusAPI().deleteAlias(selectedAlias, "EMAIL", new TextPlusAPI.DataCallback<TextPlusAPI.DeleteAliasResult>() {
            @Override
            public void callback(final TextPlusAPI.DeleteAliasResult data) {
            	showAliases();
            }
        });
    }
    
    private void removePhoneNumberAlias() {
        app.getTextPlusAPI().deleteAlias(selectedAlias, "PHONE", new TextPlusAPI.DataCallback<TextPlusAPI.DeleteAliasResult>() {
            @Override
            public void callback(final TextPlusAPI.DeleteAliasResult data) {
            	showAliases();
            }
        });
    }
    
    private void pickTptn(boolean pick, boolean freeTptn) {
		// Started for a result, so the outcome comes back to onActivityResult under
		// TPTN_REQUEST_CODE. The third argument is the inverse of pick.
		pushActivity(BaseChangeTptnFragment.getIntent(BaseManageAliasesActivity.this, app.getUserPrefs().getTptnCountryCode(), !pick, freeTptn), TPTN_REQUEST_CODE);
	}

    /**
     * Adds one section row to the alias list at unverifiedHeaderIndex. That row gets its own view
     * type and is disabled, and positions after it map back to the alias one place earlier.
     */
    static class AliasArrayAdapter extends ArrayAdapter<Alias> {
    	private BaseApp app;
        private PhoneNumberUtil phoneNumberUtil;
        
        // Position of the extra header row inserted before the first unverified alias
        private int unverifiedHeaderIndex = -1;
        
        private static final int TYPE_HEADER = 0;
        private static final int TYPE_ALIAS_ITEM = 1;
        private static final int TYPE_MAX_COUNT = TYPE_ALIAS_ITEM + 1;
        
        public AliasArrayAdapter(Context context, BaseApp app, List<Alias> objects) {
            super(context, 0, objects);
            this.app = app;
            phoneNumberUtil = PhoneNumberUtil.getInstance();
            
            // Finds the first unverified alias. If every alias is verified, the index becomes the
            // list size, which places the section row after the last alias.
            for(int i = 0, len = objects.size(); i < len; ++i) {
            	if (!objects.get(i).isVerified) {
            		unverifiedHeaderIndex = i;
            		break;
            	}
            }
            if (unverifiedHeaderIndex < 0) {
            	unverifiedHeaderIndex = objects.size();
            }
        }
        
        @Override
        public int getItemViewType(int position) {
        	// The section row is the only row of TYPE_HEADER, and every other position is an
        	// alias.
        	return unverifiedHeaderIndex < 0 || position != unverifiedHeaderIndex ? TYPE_ALIAS_ITEM : TYPE_HEADER;
        }
        
        @Override
        public int getViewTypeCount() {
        	// Two types let the ListView recycle header and alias views separately, so getView can
        	// trust the tag on a reused view for its type.
        	return TYPE_MAX_COUNT;
        }
        
        @Override
        public Alias getItem(int position) {
        	// Positions after the section row are shifted back by one. Example: [P1 verified, E1
        	// verified, P2 unverified] gives index 2, so position 3 maps to P2 at index 2, and
        	// positions 0 and 1 map directly.
        	return unverifiedHeaderIndex < 0 || position <= unverifiedHeaderIndex ? super.getItem(position) : super.getItem(position-1);
        }
        
        @Override
        public boolean isEnabled(int position) {
        	// The section row is disabled so it cannot be clicked. areAllItemsEnabled must then
        	// return false for the list to check isEnabled row by row.
        	return position != unverifiedHeaderIndex;
        }
        
        @Override
        public boolean areAllItemsEnabled() {
        	return false;
        }
        
        @Override
        public int getCount() {
        	// One is added for the section row only when there is at least one alias. An empty
        	// list stays at 0 and shows no section row.
        	int count = super.getCount();
        	if (count > 0) {            		
        		if (unverifiedHeaderIndex >= 0) {
        			++count;
        		}
        	} else {
        		count = 0;
        	}
        	return count;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	ViewHolder holder = null;
            View view = null;
            int type = getItemViewType(position);
            switch(type) {
            case TYPE_ALIAS_ITEM:
            	if (convertView == null) {
            		// A new alias view stores its two text views in a ViewHolder tag, so a
            		// recycled view can skip findViewById.
            		view = LayoutInflater.from(getContext()).inflate(R.layout.alias_list_item, parent, false);
            		holder = new ViewHolder();
            		holder.aliasTextView = (TextView) view.findViewById(R.id.alias);
            		holder.statusTextView = (TextView) view.findViewById(R.id.verification_status);
            		view.setTag(holder);
            	} else {
            		view = convertView;
            		holder = (ViewHolder) view.getTag();
            	}
            	
                Alias alias = getItem(position);
                
                if ("PHONE".equals(alias.type)) {
                	// Phone aliases are formatted with the address-book country code, and other
                	// types are shown as stored.
                	holder.aliasTextView.setText(PhoneUtils.formatPhoneNumber(phoneNumberUtil, alias.alias, app.getUserPrefs().getAddressBookCountryCode()));
                } else {
                	holder.aliasTextView.setText(alias.alias);
                }

                if ("USERNAME".equals(alias.type)) {
                	holder.statusTextView.setVisibility(View.GONE);
                } else {
                	holder.statusTextView.setVisibility(View.VISIBLE);
                    holder.statusTextView.setText(alias.isVerified ? R.string.verified : R.string.verification_pending);
                    // The verified colour is the same in both themes, and only the pending colour
                    // depends on whether the theme is light.
                    if (app.getUserPrefs().getTheme().equalsIgnoreCase("light")) {
	                    holder.statusTextView.setTextColor(alias.isVerified ? getContext().getResources().getColor(R.color.textplus_green) : getContext().getResources().getColor(R.color.call_log_bubble_text_light));
                    } else {
	                    holder.statusTextView.setTextColor(alias.isVerified ? getContext().getResources().getColor(R.color.textplus_green) : getContext().getResources().getColor(R.color.tertiary_text_green));
                    }
                }
            	break;
            case TYPE_HEADER:
            	if (convertView == null) {
            		// Reuses the list header layout with its divider shown and its text replaced.
            		// A recycled header view is returned as is, because its content never changes.
            		view = LayoutInflater.from(getContext()).inflate(R.layout.alias_list_header, parent, false);
            		view.findViewById(R.id.divider_horizontal).setVisibility(View.VISIBLE);
            		((TextView) view.findViewById(R.id.contact_info_header)).setText(R.string.manage_alias_add_message);
            	} else {
            		view = convertView;
            	}
            	break;
            default:
            	// Never reached, because getItemViewType returns only the two handled types.
            	view = convertView;
            	break;
            }
            
            return view;
        }
        
        static class ViewHolder {
        	TextView aliasTextView;
        	TextView statusTextView;
        }
    }
    
    public static Intent getIntent(Context context, BaseApp app, boolean verifyingEmail) {
        // The activity class comes from the app object, so each app can open its own subclass of
        // this screen.
        final Intent intent = new Intent(context, app.getManageAliasesActivityClass());
        intent.putExtra(VERIFYING_EMAIL_EXTRA, verifyingEmail);
        return intent;
    }
}
