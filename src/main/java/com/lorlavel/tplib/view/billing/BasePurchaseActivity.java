/*
 * Builds a preference-based store screen that shows the user's credit balance, the minutes that
 * balance buys at the cheapest positive call rate, and a list of credit packs to buy. On resume it
 * fetches the balance, then the call rates for the address-book country, and only after the rates
 * arrive does it call loadList, which starts the billing service for the DEFAULT and SAMSUNG
 * markets. The catalog then arrives through onProductListLoaded and becomes one clickable row per
 * consumable pack. Purchase outcomes come back through LorlavelPurchaseObserver, the
 * AmazonObservable callbacks or the superclass hooks, and the purchased dialog they show finishes
 * the activity when dismissed. lowestRate, currentBalance and progressDialog are shared between
 * these callbacks and the row views that read them when drawn.
 */
package com.lorlavel.tplib.view.billing;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.fiksu.asotracking.FiksuTrackingManager;
import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.R;
import com.lorlavel.tplib.billing.AmazonPurchaseObserver;
import com.lorlavel.tplib.billing.Consts;
import com.lorlavel.tplib.billing.PurchaseObserver;
import com.lorlavel.tplib.billing.ResponseHandler;
import com.lorlavel.tplib.model.RateCard;
import com.lorlavel.tplib.model.TextPlusAPI;
import com.lorlavel.tplib.model.billing.InAppBillingResponse;
import com.lorlavel.tplib.service.BaseBillingService;
import com.lorlavel.tplib.util.ActivityHelper;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyFullScreenAdNotifier;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Store screen for calling credits. Google Play and Samsung purchases go through the billing
 * service and LorlavelPurchaseObserver, Amazon and Kindle purchases go through PurchasingManager. Any
 * other market is sent to the offers screen and the activity finishes.
 */
public abstract class BasePurchaseActivity extends BasePreferenceBillingActivity implements
		AmazonPurchaseObserver.AmazonObservable {
	private static final String TAG = "BasePurchaseFragment";

	/**
	 * Entries from the last catalog load, indexed in catalog order; slots for non-consumable
	 * entries stay null because the index advances for every entry.
	 */
	private CatalogEntry[] CATALOG;

	/**
	 * SKU of the pack last tapped; it is logged and, for AMAZON and KINDLE, passed to
	 * PurchasingManager.
	 */
	private String mSelectedSku;
	private String mPayloadContents = null;

	private LorlavelPurchaseObserver mLorlavelPurchaseObserver;
	private BaseBillingService mBillingService;
	private Handler mHandler;
	/**
	 * Canceled when the purchased dialog is created or a server error arrives;
	 * onRequestPurchaseResponse replaces it with a new verifying dialog, so later cancels reach
	 * that one.
	 */
	private ProgressDialog progressDialog;

	protected BaseApp app;

	/**
	 * Created in onCreate only for AMAZON and KINDLE, the only markets for which
	 * initializeAmazonIAP runs.
	 */
	private Set<String> amazonSkus;

	private Preference loadingOffers;

	private PreferenceCategory balanceCategory;
	private PreferenceCategory buyCreditsCategory;

	/**
	 * Quantity shown in the purchased dialog; the tap handler and the purchase callbacks set it
	 * before that dialog is shown, while confirmInAppPurchase shows it with whatever value is
	 * already here.
	 */
	private float mTotalMinutesBought;
	private PhoneNumberUtil phoneNumberUtil;
	/**
	 * Cheapest rate card with a positive amount from the last rate fetch, or null; minute counts
	 * are credit divided by its amount.
	 */
	private RateCard lowestRate;

	/**
	 * Money balance shown in the balance row, seeded from stored prefs and replaced by each
	 * non-null balance fetch.
	 */
	private float currentBalance;

	private static final int DIALOG_CANNOT_CONNECT_ID = 1;
	private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
	private static final int DIALOG_NO_PRODUCT_AVAILABLE = 4;
	private static final int DIALOG_MINUTES_PURCHASED = 5;
	private static final int DIALOG_LORLAVEL_ERROR = 6;
	protected static final int DIALOG_NETWORK_ERROR = 7;
	protected static final int DIALOG_LOADING = 8;
	/**
	 * True from creation of the purchased dialog until it is canceled; it stops a verifying dialog
	 * from opening over it.
	 */
	private boolean isMinutesPurchasedDialogShowing = false;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
		app = (BaseApp) BaseApp.getBaseApplication();

		addPreferencesFromResource(R.xml.getcredits);
		
		// DEFAULT, SAMSUNG4, SAMSUNG5, AMAZON and KINDLE stay on this screen; any other market
		// opens the offers screen and finishes the activity.
		switch (app.getMarket()) {
		case DEFAULT:
			break;
		case SAMSUNG4:
			break;
		case SAMSUNG5:
			break;
		case AMAZON:
			break;
		case KINDLE:
			break;
		default:
			ActivityHelper.showOffers(app, this);
			popActivity();
		}

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.purchase_loading));
		progressDialog.setCancelable(true);

		if (app.getMarket() == BaseApp.AndroidMarket.AMAZON
				|| app.getMarket() == BaseApp.AndroidMarket.KINDLE) {
			amazonSkus = new HashSet<String>();
		}

		phoneNumberUtil = PhoneNumberUtil.getInstance();

		getPreferenceScreen();

		Preference viewOffersPreference = (Preference) findPreference(getString(R.string.view_offers));
		viewOffersPreference
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						app.logEvent("MinutesStore/CompleteOffersTapped");
						// Reports the tap as a purchase event with value 0.0 in USD.
						FiksuTrackingManager.uploadPurchase(app, FiksuTrackingManager.PurchaseEvent.EVENT5, 0.0, "USD");
						ActivityHelper.showOffers(app, BasePurchaseActivity.this);
						return true;
					}
				});
		
		Preference checkRatesPreference = (Preference) findPreference(getString(R.string.check_textplus_rates));
		checkRatesPreference
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						// On Android a negative request code makes startActivityForResult behave
						// like startActivity, so no result comes back here.
						BasePurchaseActivity.this.startActivityForResult(new Intent(BasePurchaseActivity.this, app.getRatesActivityClass()), -1);
						return true;
					}
				});
		
		Preference watchVideosPreference = (Preference) findPreference(getString(R.string.watch_videos));
		
		// The video row is kept only on the DEFAULT market; elsewhere it is removed from the
		// earn-credits category.
		if( app.getMarket() != BaseApp.AndroidMarket.DEFAULT) {

			PreferenceCategory earnCreditCategory = (PreferenceCategory) findPreference(getString(R.string.earn_credits));
			earnCreditCategory.removePreference(watchVideosPreference);
			
		} else {
			
			if (watchVideosPreference != null) {
				watchVideosPreference
						.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

							// One notifier serves every tap on the row; on success it shows the ad
							// and closes the loading dialog on the UI thread of whichever activity
							// is current when the response arrives.
							TapjoyFullScreenAdNotifier notifier = new TapjoyFullScreenAdNotifier(

									) {
								@Override
								public void getFullScreenAdResponse() {
									if(app.getCurrentActivity() != null) {
										app.getCurrentActivity().runOnUiThread(new Runnable() {
											@Override
											public void run() {
	
												TapjoyConnect.getTapjoyConnectInstance().showFullScreenAd();
												
												try {
													app.getCurrentActivity().dismissDialog(DIALOG_LOADING);
												}catch(IllegalArgumentException e){
													// Ignored when the loading dialog is not showing
												}
											}
										});
									}
								}

								@Override
								public void getFullScreenAdResponseFailed(
										int errorCode) {
									// On failure the current activity's loading dialog is
									// dismissed and this activity shows the network error dialog.
									app.getCurrentActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											app.getCurrentActivity().dismissDialog(DIALOG_LOADING);
											showDialog(DIALOG_NETWORK_ERROR);
										}
									});
								}
							};

							@Override
							public boolean onPreferenceClick(
									Preference preference) {
	
								// Ad currency Id
								String tapjoyCurrencyId;
								// Picks the video currency: the US id when the assigned number's
								// country code matches the US code, otherwise the CA id; users
								// with no assigned number get the US id.
								if (app.getUserPrefs().getTptnPhoneNumber() != null
									&& !app.getUserPrefs().getTptnNotAssigned()) {
									if(app.getUserPrefs().getTptnCountryCode()
											.equals(app.getString(R.string.country_code_united_states))) {
										tapjoyCurrencyId = app.getTapjoyUsVideoCurrencyId();
									} else {
										tapjoyCurrencyId = app.getTapjoyCaVideoCurrencyId();
									}//End if-else
	
								} else {
									tapjoyCurrencyId = app.getTapjoyUsVideoCurrencyId();
								}//End if-else
								
								app.logEvent("MinutesStore/WatchVideosTapped");
								FiksuTrackingManager.uploadPurchase(app, FiksuTrackingManager.PurchaseEvent.EVENT5, 0.0, "USD");
	
								// The loading dialog stays up until the notifier dismisses it on
								// success or failure.
								showDialog(DIALOG_LOADING);
								TapjoyConnect.getTapjoyConnectInstance().getFullScreenAdWithCurrencyID(tapjoyCurrencyId, notifier);
								
								return true;
							}
						});
			}
		}

		balanceCategory = (PreferenceCategory) findPreference(getString(R.string.credit_balance));
		buyCreditsCategory = (PreferenceCategory) findPreference(getString(R.string.buy_credits));

		loadingOffers = (Preference) findPreference(getString(R.string.loading_offers));
		
		// Seeded from prefs so the balance row has a value before the first fetch returns.
		currentBalance = app.getUserPrefs().getBalance();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		updateVoiceBalance();
		
		updateRemainingMinutes();
	}
	
	
	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Activity Helper
		getActivityHelper().setupSubActivity();
	}
	
	
	private void updateVoiceBalance() {
		
		// Fetches the balance asynchronously; a null result leaves both the existing row and
		// currentBalance untouched.
		app.getTextPlusAPI().getBalance(new TextPlusAPI.DataCallback<Float>() {

			public void callback(Float balance) {
				if (balance != null) {
					currentBalance = balance;
					
					// getView runs each time the row is bound, so it reads lowestRate and
					// currentBalance as they are at draw time, not as they were when the row was
					// built.
					Preference creditPreference = new Preference(BasePurchaseActivity.this, null, android.R.attr.preferenceStyle) {
						@Override
						public View getView(View convertView, ViewGroup parent) {
	
							View v = super.getView(convertView, parent);
	
							TextView minuteBalance = (TextView) v.findViewById(R.id.minute_balance);
							TextView moneyBalance = (TextView) v.findViewById(R.id.money_balance);
	
							if (lowestRate != null) {
								// The minute count is the stored balance divided by the cheapest
								// rate, truncated: a balance of 5.00 at 0.03 gives 166.66, shown
								// as 166. The money text uses currentBalance instead of prefs.
								minuteBalance.setText(getString(R.string.minutes_country_format,
										(int) (app.getUserPrefs().getBalance() / lowestRate.getAmount()),
										app.getUserPrefs().getAddressBookCountryCode()));
							}
	
							moneyBalance.setText(getString(R.string.credit_currency, currentBalance));
	
							return v;
						}
					};
					creditPreference.setWidgetLayoutResource(R.layout.credit_balance_row);
					creditPreference.setTitle(R.string.credit_balance);
	
					// Calling removeAll before the add keeps exactly one balance row in the
					// category.
					balanceCategory.removeAll();
					balanceCategory.addPreference(creditPreference);
				}
			}
		});
	}
	
	
	private void updateRemainingMinutes() {
		
		// Builds a number holding only the calling code for the address-book region, so rates are
		// looked up per country rather than per number.
		app.getTextPlusAPI()
		.getPossibleCallRates(
				new Phonenumber.PhoneNumber()
						.setCountryCode(
								phoneNumberUtil
										.getCountryCodeForRegion(app
												.getUserPrefs()
												.getAddressBookCountryCode())),
				app.getUserPrefs()
						.getAddressBookCountryCode(),
				new TextPlusAPI.CollectionCallback<RateCard>() {

					public void callback(Collection<RateCard> cards) {

						if (cards != null) {

							// Reset before the scan so a new rate list fully replaces the previous
							// choice.
							lowestRate = null;

							// Keeps the smallest amount above zero: for amounts 0, 0.02 and 0.01
							// the zero card is skipped and 0.01 wins; if every amount is zero,
							// lowestRate stays null and no minute text is shown.
							for (RateCard card : cards) {
								// Find lowest rate
								if ((lowestRate == null || card
										.getAmount() < lowestRate
										.getAmount())
										&& card.getAmount() > 0) {
									lowestRate = card;
								}
							}

							// Update voice balance to reflect available minutes
							Preference creditPreference = new Preference(BasePurchaseActivity.this, null, android.R.attr.preferenceStyle) {
								@Override
								public View getView(View convertView, ViewGroup parent) {

									View v = super.getView(convertView, parent);

									TextView minuteBalance = (TextView) v.findViewById(R.id.minute_balance);
									TextView moneyBalance = (TextView) v.findViewById(R.id.money_balance);

									if (lowestRate != null) {
										minuteBalance.setText(getString(R.string.minutes_country_format,
												(int) (app.getUserPrefs().getBalance() / lowestRate.getAmount()),
												app.getUserPrefs().getAddressBookCountryCode()));
									}

									moneyBalance.setText(getString(R.string.credit_currency, currentBalance));

									return v;
								}
							};
							creditPreference.setWidgetLayoutResource(R.layout.credit_balance_row);
							creditPreference.setTitle(R.string.credit_balance);

							balanceCategory.removeAll();
							balanceCategory.addPreference(creditPreference);

						}// End _if

						// Runs even when cards is null, so the catalog still loads after a failed
						// rate fetch; running it after the scan lets pack rows use the new
						// lowestRate.
						loadList();
					}

				});
	}
	

	/**
	 * Only Google Play and Samsung markets start the billing service here. The handler, observer
	 * and service are created once and reused when a later resume calls this again.
	 */
	private void loadList() {
		switch (app.getMarket()) {
		case DEFAULT:
		case SAMSUNG4:
		case SAMSUNG5:
			if (mHandler == null) {
				mHandler = new Handler();
				mLorlavelPurchaseObserver = new LorlavelPurchaseObserver(mHandler);
			}

			try {
				if (mBillingService == null) {
					// Reflection needs an accessible no-argument constructor; on either exception
					// the stack trace is printed and billing is not started.
					mBillingService = (BaseBillingService) app.getBillingServiceClass().newInstance();
					mBillingService.setContext(this);
					ResponseHandler.register(mLorlavelPurchaseObserver);
				}

				// Checked on every call, so each resume re-checks support and can show the
				// cannot-connect dialog again.
				if (!mBillingService.checkBillingSupported()) {
					showDialog(DIALOG_CANNOT_CONNECT_ID);
				}//End if
				
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}// End _try-catch

		break;
		}// End switch
	}//End loadList
	

	private void initializeProductList(Collection<CatalogEntry> catalogEntries) {

		// Clears the old pack rows so a reload replaces them instead of appending.
		buyCreditsCategory.removeAll();

		// A null or empty catalog becomes a single retry row. Tapping it shows a loading row and
		// loads the catalog again.
		if (catalogEntries == null || catalogEntries.isEmpty()) {

			// Could not load any offers, let the user retry them by tapping
			// on the row
			Preference retryPreference = new Preference(this, null, android.R.attr.preferenceStyle);
			retryPreference.setTitle(R.string.unable_to_load_deals);

			buyCreditsCategory.addPreference(retryPreference);

			retryPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				public boolean onPreferenceClick(Preference preference) {
					Preference loadingPreference = new Preference(BasePurchaseActivity.this, null, android.R.attr.preferenceStyle);
					loadingPreference.setTitle(R.string.loading);
					loadingPreference.setLayoutResource(R.layout.credits_loading_row);

					buyCreditsCategory.removeAll();
					buyCreditsCategory.addPreference(loadingPreference);

					loadProductList();

					return true;
				}
			});
			return;
		}// End _if

		// Only AMAZON and KINDLE set the flag; DEFAULT and the two SAMSUNG markets pass through
		// the empty first branch.
		boolean isAmazonIAP = false;

		if (app.getMarket() == BaseApp.AndroidMarket.DEFAULT
				|| app.getMarket() == BaseApp.AndroidMarket.SAMSUNG4
				|| app.getMarket() == BaseApp.AndroidMarket.SAMSUNG5) {
		} else if (app.getMarket() == BaseApp.AndroidMarket.AMAZON
				|| app.getMarket() == BaseApp.AndroidMarket.KINDLE) {
			isAmazonIAP = true;
		}// end if-else

		if (isAmazonIAP) {
			// Registers the purchase observer for these SKUs before any row exists, so results of
			// a PurchasingManager purchase started by a tap reach this activity's callbacks.
			initializeAmazonIAP(catalogEntries);
		}// End _if

		int index = 0;

		// index is still 0 here, so the array length equals the catalog size.
		CATALOG = new CatalogEntry[catalogEntries.size() + index];
		for (CatalogEntry catalogEntry : catalogEntries) {
			// Non-consumable entries get no row.
			if (!catalogEntry.isNonConsumable) {
				CATALOG[index] = catalogEntry;
				// Final copy so the row view and the click listener capture this entry.
				final CatalogEntry entry = catalogEntry;
				Preference catalogPreference = new Preference(this, null, android.R.attr.preferenceStyle) {
					@Override
					public View getView(View convertView, ViewGroup parent) {

						View v = super.getView(convertView, parent);
						TextView cost = (TextView) v.findViewById(R.id.cost);
						cost.setText(entry.price);
						return v;
					}
				};
				catalogPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					public boolean onPreferenceClick(Preference preference) {
						mSelectedSku = String.valueOf(entry.sku);
						Map<String, String> params = new HashMap<String, String>();
						params.put("Value", mSelectedSku);
						app.logEvent("MinutesStore/MinutesPackTapped", params);
						switch (app.getMarket()) {
						case DEFAULT:
						case SAMSUNG4:
						case SAMSUNG5:
							// DEFAULT and SAMSUNG markets buy through the superclass and record
							// the pack quantity for the purchased dialog; AMAZON and KINDLE leave
							// mTotalMinutesBought to onPurchaseResponse.
							makeConsumablePurchase(entry.sku);
							mTotalMinutesBought = entry.quantity;
							break;
						case AMAZON:
						case KINDLE:
							PurchasingManager
									.initiatePurchaseRequest(mSelectedSku);
							break;
						}

						return true;
					}
				});
				catalogPreference.setWidgetLayoutResource(R.layout.buy_credit_row);
				catalogPreference.setKey(catalogEntry.sku);
				// With a positive lowest rate, the summary shows the minutes the pack buys:
				// quantity 10 at rate 0.02 gives 500. Otherwise the row shows only the credit
				// title.
				if (lowestRate != null && lowestRate.getAmount() > 0) {
					catalogPreference.setTitle(getString(R.string.value_in_calling_credits, entry.quantity));
					catalogPreference.setSummary(getString(R.string.minutes_country_format,
									(int) ((float) entry.quantity / lowestRate
											.getAmount()), app
											.getUserPrefs()
											.getAddressBookCountryCode()));

					buyCreditsCategory.addPreference(catalogPreference);
				} else {
					catalogPreference.setTitle(getString(R.string.value_in_calling_credits, entry.quantity));
					buyCreditsCategory.addPreference(catalogPreference);
				}
			}// End _if
			// Advances for every entry, consumable or not, so CATALOG positions match catalog
			// order.
			index++;

		}// End _for-loop
	}//End initializeProductList


	private void initializeAmazonIAP(
			Collection<CatalogEntry> catalogEntries) {
		// Cleared so the SKU set holds only the latest catalog.
		amazonSkus.clear();
		for (CatalogEntry catalogEntry : catalogEntries) {
			amazonSkus.add(catalogEntry.sku);
		}

		// Each catalog load registers a new observer, with this activity as the observable that
		// receives its callbacks.
		PurchasingManager.registerObserver(new AmazonPurchaseObserver(app, amazonSkus, this, false));
		PurchasingManager.initiateItemDataRequest(amazonSkus);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registering here and unregistering in onStop limits billing callbacks to the time the
		// activity is started.
		ResponseHandler.register(mLorlavelPurchaseObserver);
	}

	@Override
	public void onStop() {
		super.onStop();
		ResponseHandler.unregister(mLorlavelPurchaseObserver);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mBillingService != null) {
			// Only a service created by loadList is unbound.
			mBillingService.unbind();
		}
		ResponseHandler.unregister(mLorlavelPurchaseObserver);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Activity calls this the first time showDialog is used with an id and keeps the returned
		// dialog for later showDialog calls with the same id.
		switch (id) {
		case DIALOG_CANNOT_CONNECT_ID:
			dialog = createDialog(R.string.cannot_connect_title,
					R.string.cannot_connect_message);
			break;
		case DIALOG_BILLING_NOT_SUPPORTED_ID:
			dialog = createDialog(R.string.billing_not_supported_title,
					R.string.billing_not_supported_message);
			break;
		case DIALOG_NO_PRODUCT_AVAILABLE:
			dialog = createDialog(R.string.err, R.string.purchase_dialog_no_product);
			break;
		case DIALOG_MINUTES_PURCHASED:
			// Cancels the loading or verifying progress dialog so only the purchased dialog
			// remains.
			isMinutesPurchasedDialogShowing = true;
			if (progressDialog != null) {
				progressDialog.cancel();
			}//--end-if
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// Canceling this dialog, directly or through the OK button, clears the flag and
			// finishes the activity.
			dialog = builder
					.setTitle(R.string.earn_credits_dialog_title)
					.setMessage(
							getString(R.string.bought_minutes_dialog_message,
									mTotalMinutesBought))
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							isMinutesPurchasedDialogShowing = false;
							popActivity();
						}
					}).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					}).create();
			break;
		case DIALOG_LORLAVEL_ERROR:
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.purchase_lorlavel_error_title);
			builder.setMessage(R.string.purchase_lorlavel_error_message);
			dialog = builder.create();
			break;
		case DIALOG_NETWORK_ERROR:
			dialog = createDialog(R.string.c2dm_unknown_error_title, R.string.network_write_operation_error_text);
			break;
		case DIALOG_LOADING:
			// Creating and showing the loading dialog
			dialog = ProgressDialog.show(this, "", getResources().getString(R.string.loading_other), true, true);
			break;
		}
		return dialog;
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean retValue = false;
		getMenuInflater().inflate(R.menu.default_menu_items, menu);
		// The |= operator does not short-circuit, so both menu builders run, and the result is
		// true if either returns true.
		retValue |= getActivityHelper().onCreateOptionsMenu(menu);
		retValue |= super.onCreateOptionsMenu(menu);
		return retValue;
	}

	


	private Dialog createDialog(int titleId, int messageId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The cancel listener does nothing, and OK only cancels the dialog.
		builder.setTitle(titleId).setIcon(
				android.R.drawable.stat_sys_warning).setMessage(
				messageId).setCancelable(true).setOnCancelListener(
				new DialogInterface.OnCancelListener() {
					
					public void onCancel(
							DialogInterface dialog) {
					}
				}).setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						dialog.cancel();
					}
				});
		
		return builder.create();
	}



	@Override
	public void popActivity() {
		this.popActivity(null, 0);
	}


	@Override
	public void popActivity(Bundle bundle, int resultCode) {
		// With no bundle only the result code is set; with one, its extras are returned in a
		// result Intent.
		if (bundle == null) {
			setResult(resultCode);
		} else {
			Intent result = new Intent();
			result.putExtras(bundle);
			setResult(resultCode, result);
		}
		finish();
	}

	@Override
	protected void onProductListLoaded(Collection<CatalogEntry> list) {
		initializeProductList(list);
	}

	@Override
	protected void onBillingNoSupported() {
		showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
	}

	@Override
	protected void onPurchaseError(InAppBillingResponse result) {
		showDialog(DIALOG_NETWORK_ERROR);
	}

	@Override
	protected void confirmInAppPurchase(boolean billingSuccess) {
		// Posting to the main looper runs the balance refresh and the dialog on the UI thread,
		// whatever thread calls this; billingSuccess is not read.
		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new Runnable() {

			@Override
			public void run() {
				updateVoiceBalance();
				showDialog(DIALOG_MINUTES_PURCHASED);
			}
		});
	}

	@Override
	protected void onPurchaseError() {
		showDialog(DIALOG_NETWORK_ERROR);
	}

	@Override
	public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse) {
		// We do nothing here
	}

	@Override
	public void onItemDataResponse(List<Item> list) {
		// We do nothing here
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse purchaseResponse,
			float totalMinutes) { 
		// Only SUCCESSFUL shows the purchased dialog; other statuses are ignored here.
		switch(purchaseResponse.getPurchaseRequestStatus()) {
		case SUCCESSFUL:
			mTotalMinutesBought = totalMinutes;
			showDialog(DIALOG_MINUTES_PURCHASED);
			break;
		default:
			break;
		}
	}

	@Override
	public void onPurchaseUpdatesResponse(
			PurchaseUpdatesResponse purchaseUpdatesResponse) {
		// We do nothing here
	}

	@Override
	public void onLorlavelErrorResponse() {
		// Cancels any spinner still showing so the error dialog is not left beneath it.
		if (progressDialog != null) {
			progressDialog.cancel();
		}
		showDialog(DIALOG_LORLAVEL_ERROR);
		
	}
	
	@Override
	public void onLorlavelSuccessResponse(float totalMinutes) {
		mTotalMinutesBought = totalMinutes;
		showDialog(DIALOG_MINUTES_PURCHASED);
	}

	private class LorlavelPurchaseObserver extends PurchaseObserver {
		public LorlavelPurchaseObserver(Handler handler) {
			super(BasePurchaseActivity.this, handler);
		}

		@Override
		public void onBillingSupported(boolean supported) {
			// Supported billing needs no action; unsupported billing shows the explanation dialog.
			if (!supported) {
				showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
			}
		}

		@Override
		public void onPurchaseStateChange(Consts.PurchaseState purchaseState,
				float minutesBought, long purchaseTime) {
			// Other purchase states show nothing.
			if (purchaseState == Consts.PurchaseState.PURCHASED) {
				mTotalMinutesBought = minutesBought;
				showDialog(DIALOG_MINUTES_PURCHASED);
			}
		}

		@Override
		public void onRequestPurchaseResponse(BaseBillingService.RequestPurchase request,
				Consts.ResponseCode responseCode) {
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
				
				// The verifying spinner is skipped while the purchased dialog is showing, so a
				// late OK response does not cover the result.
				if (!isMinutesPurchasedDialogShowing) {
					progressDialog = new ProgressDialog(BasePurchaseActivity.this);
					progressDialog.setMessage(getString(R.string.purchase_verifying));
					progressDialog.setCancelable(true);
					progressDialog.show();
				}
				app.logEvent("MinutesStore/PurchaseComplete");
			} else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
			}
		}

		@Override
		public void onRestoreTransactionsResponse(BaseBillingService.RestoreTransactions request,
				Consts.ResponseCode responseCode) {
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
			}
		}
		
		
		@Override
		public void onErrorFromLorlavelServer() {
			if (progressDialog != null) {
				progressDialog.cancel();
			}
			showDialog(DIALOG_LORLAVEL_ERROR);
		}
	}
}//End class
