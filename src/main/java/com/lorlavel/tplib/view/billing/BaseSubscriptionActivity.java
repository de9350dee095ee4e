/*
 * Lists purchasable subscriptions as preferences and starts a purchase when one is tapped.
 * onResume loads the product list and inflates the preference screen, and onPause empties that
 * screen, so every resume rebuilds it. When the catalog arrives, onProductListLoaded fills the
 * subscription category, or shows a retry row if nothing came back. Billing errors and a confirmed
 * purchase show dialogs, built through onCreateDialog or createDialog. An orientation listener
 * rewires taps on the explanation layout to open the terms page.
 */
package com.lorlavel.tplib.view.billing;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.lorlavel.tplib.R;
import com.lorlavel.tplib.model.billing.InAppBillingResponse;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class BaseSubscriptionActivity extends BasePreferenceBillingActivity {
	
	public static final String TAG = "BaseSubscriptionActivity";
	
	/**
	 * Dialog id for showDialog(int, Bundle); onCreateDialog reads the title and message back from
	 * the bundle under the two keys below.
	 */
	private static final int SHOW_DUMMY_DIALOG_WITH_BUNDLE = 100;
	private static final String DIALOG_TITLE = "dialog_title";
	private static final String DIALOG_BODY_MESSAGE = "dialog_body_message";
	
	/**
	 * Only one dialog is kept, and createDialog dismisses the previous one before replacing it.
	 */
	private AlertDialog dialog;

	private PreferenceCategory subscriptionCategory;
	
	private OrientationEventListener orientationEventListener;
	/**
	 * Last angle reported, so the layout work reruns only when the angle changes.
	 */
	private int previousOrientation = 0;

	public void launchTOS(View v){
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse("http://www.chatapp.example/terms-of-use/#Usage"));
        startActivity(i);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		orientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
			@Override
			public void onOrientationChanged(int angle) {
				if(previousOrientation != angle) {
					previousOrientation = angle;

					// The layout may not exist yet; the null checks make this a no-op until a
					// later angle change finds it.
					LinearLayout linearLayout = (LinearLayout) BaseSubscriptionActivity.this.findViewById(R.id.subscriptions_explanation_linearLayout);
					View.OnClickListener ocl = new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							launchTOS(v);
						}
					};
					if(linearLayout != null){
						linearLayout.setOnClickListener(ocl);
						// The casts require both ancestors to be LinearLayouts, otherwise a
						// ClassCastException is thrown.
						LinearLayout secondLinearLayout = (LinearLayout) linearLayout.getParent();
						if(secondLinearLayout != null){
							secondLinearLayout.setOnClickListener(ocl);
							LinearLayout thirdLinearLayout = (LinearLayout) secondLinearLayout.getParent();
							if(thirdLinearLayout != null){
								thirdLinearLayout.setOnClickListener(ocl);
								// Checked again on every angle change, so a RelativeLayout that
								// later moves into index 1 is removed as well.
								if(thirdLinearLayout.getChildAt(1) instanceof RelativeLayout){
									thirdLinearLayout.removeViewAt(1);
								}
								
							}
						}
					}
				}
			}
		};
		orientationEventListener.enable();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops sensor callbacks that would otherwise keep touching this activity's views after it
		// is destroyed.
		orientationEventListener.disable();
	}


	@Override
	protected void onPause() {
		super.onPause();
		try {
			// Emptying the screen keeps onResume's inflation from adding duplicate entries; the
			// NullPointerException case covers a screen that was never set.
			getPreferenceScreen().removeAll();
		} catch (NullPointerException e) {
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadProductList();
		// populateSubscriptionList writes into subscriptionCategory, which is assigned here, so
		// the product list must arrive after this call.
		setUpPreferences();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	
	private void setUpPreferences() {
		addPreferencesFromResource(R.xml.subscription);
		subscriptionCategory = (PreferenceCategory) findPreference("calling_subscriptions");
	}

	@Override
	protected void onProductListLoaded(Collection<CatalogEntry> collection) {
		populateSubscriptionList(collection);
	}

	@Override
	protected void onBillingNoSupported() {
		showDialog(R.string.billing_not_supported_title, R.string.billing_not_supported_message);
	}

	@Override
	protected void onPurchaseError(InAppBillingResponse result) {
		showDialog(R.string.c2dm_unknown_error_title, R.string.network_write_operation_error_text);
	}
	
	@Override
	protected void onPurchaseError() {
		showDialog(R.string.c2dm_unknown_error_title, R.string.network_write_operation_error_text);
	}

	@Override
	protected void confirmInAppPurchase(boolean purchaseConsumable){
		app.logEvent("Store/SubscriptionPurchased");
		createDialog(getString(R.string.ttl_unlimited_texting_calling), getString(R.string.msg_unlimited_texting_calling));
		// Rebuilds the screen and reloads the catalog; the purchased entry then drops out because
		// only unpurchased entries are listed.
		getPreferenceScreen().removeAll();
		addPreferencesFromResource(R.xml.subscription);
		subscriptionCategory = (PreferenceCategory) findPreference("calling_subscriptions");
		loadProductList();
	}
	

	private void populateSubscriptionList(Collection<CatalogEntry> catalogEntries) {

		if (catalogEntries != null && !catalogEntries.isEmpty()) {
			subscriptionCategory.removeAll();

			for (final CatalogEntry entry : catalogEntries) {

				// Only unpurchased non-consumable entries are shown; if every entry is already
				// purchased the category stays empty, with no retry row.
				if (entry.isNonConsumable && !entry.isPurchased) {
					// Pull credits layout
					Preference catalogEntry = getCatalogEntryView(entry);
					catalogEntry.setWidgetLayoutResource(R.layout.buy_credit_row);
					catalogEntry.setKey(entry.sku);
					catalogEntry.setTitle(entry.minutes);
					catalogEntry.setSummary(entry.description);
					subscriptionCategory.addPreference(catalogEntry);
					catalogEntry.setOnPreferenceClickListener(new MyRateClickListener(entry));
				}
			}

		} else {
			// Reached for a null or empty catalog: a single tappable row replaces the list.
			Preference retryPreference = new Preference(this, null, android.R.attr.preferenceStyle);
			retryPreference.setTitle(R.string.unable_to_load_deals);
			retryPreference.setOnPreferenceClickListener(retrySubscriptionOnPreferenceClickListener);
			subscriptionCategory.removeAll();
			subscriptionCategory.addPreference(retryPreference);
		}
	}
	

	private Preference.OnPreferenceClickListener retrySubscriptionOnPreferenceClickListener = new Preference.OnPreferenceClickListener() {

		@Override
		public boolean onPreferenceClick(Preference preference) {
			// Swaps the retry row for a loading row before reloading; onProductListLoaded later
			// replaces it.
			Preference loadingPreference = new Preference(BaseSubscriptionActivity.this, null, android.R.attr.preferenceStyle);
			loadingPreference.setTitle(R.string.loading);
			loadingPreference.setLayoutResource(R.layout.credits_loading_row);
			subscriptionCategory.removeAll();
			subscriptionCategory.addPreference(loadingPreference);
			loadProductList();
			return true;
		}
	};

	private Preference getCatalogEntryView(final CatalogEntry entry) {
		return new Preference(this, null, android.R.attr.preferenceStyle) {

			// The cost text lives in the widget layout set on the row, so it is filled when the
			// row's view is built.
			public View getView(View convertView, ViewGroup parent) {
				View v = super.getView(convertView, parent);

				TextView costTextView = (TextView) v.findViewById(R.id.cost);
				if(!entry.isPurchased){
					costTextView.setText(entry.price);
				} else {
					costTextView.setText(getString(R.string.msg_subscription_active));
				}
				
				return v;
			}
		};
	}

	
	/**
	 * The dialog is returned for onCreateDialog to show.
	 */
	private Dialog createDialog(String tittle, String message){
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(tittle).setMessage(message).setPositiveButton(R.string.ok, defaultAlertDialogListener);
		if(dialog!=null) {
			dialog.dismiss();
		}
		dialog = builder.create();
		
		return dialog;
	}
	
	DialogInterface.OnClickListener defaultAlertDialogListener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();			
		}
	};
	
	
	private class MyRateClickListener implements Preference.OnPreferenceClickListener {
		private CatalogEntry entry;

		public MyRateClickListener(CatalogEntry entry) {
			this.entry = entry;
		}

		@Override
		public boolean onPreferenceClick(Preference preference) {
			Map<String, String> flurryParams = new HashMap<>();
			flurryParams.put("SubscriptionType", entry.sku);
			app.logEvent("Store/SubscriptionTapped", flurryParams);

			// Amazon and Kindle builds buy through PurchasingManager; the others go through the
			// base class. Markets not listed start no purchase, but the click is still consumed.
			switch (app.getMarket()) {
			case AMAZON:
			case KINDLE:
				PurchasingManager.initiatePurchaseRequest(entry.sku);
				break;
			case SAMSUNG5:
			case SAMSUNG4:
			case DEFAULT:
				BaseSubscriptionActivity.this.makeSubscriptionPurchase(entry.sku);
				break;
			}
			return true;
		}
	}

	private void showDialog(int titleId, int messageId) {
		try {
			Bundle b = new Bundle();
			b.putString(DIALOG_TITLE, getResources().getString(titleId));
			b.putString(DIALOG_BODY_MESSAGE, getResources().getString(messageId));
			showDialog(SHOW_DUMMY_DIALOG_WITH_BUNDLE, b);
		} catch (WindowManager.BadTokenException e) {
		}
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle dialogBundle) {
		Dialog dialog;
		switch (id) {

		case SHOW_DUMMY_DIALOG_WITH_BUNDLE:
			dialog = createDialog(dialogBundle.getString(DIALOG_TITLE), dialogBundle.getString(DIALOG_BODY_MESSAGE));
			break;

		default:
			// Unknown ids yield no dialog.
			dialog = null;
		}

		return dialog;
	}
}
