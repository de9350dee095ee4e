package com.lorlavel.tplib.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.lorlavel.tplib.exceptions.InAppBillingException;
import com.lorlavel.tplib.model.billing.GoogleOrder;
import com.lorlavel.tplib.model.billing.InAppBillingResponse;
import com.lorlavel.tplib.model.billing.Inventory;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Talks to the Play Store's in-app billing service (API 3): binds to it, lists the items the user
 * owns, opens the buy page and consumes bought items. A purchase is handed on only when its
 * signature verifies with the public key given to the constructor.
 */
public class InAppBillingHelper {
    private static final String TAG = "InAppBillingHelper";

    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String ITEM_TYPE_SUBS = "subs";

    // Response codes of the billing service
    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // Codes of this helper
    private static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    private static final int IABHELPER_BAD_RESPONSE = -1002;
    private static final int IABHELPER_VERIFICATION_FAILED = -1003;
    private static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    private static final int IABHELPER_USER_CANCELLED = -1005;
    private static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    private static final int IABHELPER_MISSING_TOKEN = -1007;
    private static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;

    // Keys of the service's bundles and of the buy page's result
    private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    private static final String BILLING_SERVICE_ACTION = "com.android.vending.billing.InAppBillingService.BIND";

    private final Context mContext;
    private final String mSignatureBase64;
    private IInAppBillingService mService;
    private boolean mSetupDone;
    private boolean mSubscriptionsSupported;

    // The purchase whose buy page is open
    private int mRequestCode;
    private String mPurchasingItemType;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(InAppBillingResponse result);
    }

    public interface OnIabPurchaseFinishedListener {
        /** info is null unless the purchase succeeded. */
        void onIabPurchaseFinished(InAppBillingResponse result, GoogleOrder info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(GoogleOrder purchase, InAppBillingResponse result);
    }

    public interface OnConsumeMultiFinishedListener {
        /** results are in the order of purchases. */
        void onConsumeMultiFinished(List<GoogleOrder> purchases, List<InAppBillingResponse> results);
    }

    public InAppBillingHelper(Context context, String base64PublicKey) {
        mContext = context.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public boolean ismSetupDone() {
        return mSetupDone;
    }

    /**
     * Binds to the billing service and checks that it serves in-app items of this API version; the
     * listener hears the outcome. Without a billing service on the device setup fails.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                if (mService == null) {
                    listener.onIabSetupFinished(new InAppBillingResponse(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Billing service unavailable on device."));
                    return;
                }
                try {
                    String packageName = mContext.getPackageName();
                    int response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        listener.onIabSetupFinished(new InAppBillingResponse(response, "Billing API 3 not supported."));
                        return;
                    }
                    mSubscriptionsSupported = mService.isBillingSupported(API_VERSION, packageName,
                            ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
                    mSetupDone = true;
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new InAppBillingResponse(IABHELPER_REMOTE_EXCEPTION,
                            "RemoteException while setting up in-app billing."));
                    return;
                }
                listener.onIabSetupFinished(new InAppBillingResponse(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        };

        Intent serviceIntent = new Intent(BILLING_SERVICE_ACTION);
        serviceIntent.setPackage(Consts.MARKET_PACKAGE);
        if (!mContext.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new InAppBillingResponse(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /**
     * Lists the items (and subscriptions, where supported) that the user owns. Sku details are not
     * looked up, whatever querySkuDetails and the two sku lists say: nothing here reads them. An owned
     * item whose signature does not verify is left out.
     */
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus)
            throws InAppBillingException {
        Inventory inventory = new Inventory();
        queryPurchases(inventory, ITEM_TYPE_INAPP);
        if (mSubscriptionsSupported) {
            queryPurchases(inventory, ITEM_TYPE_SUBS);
        }
        return inventory;
    }

    private void queryPurchases(Inventory inventory, String itemType) throws InAppBillingException {
        String continueToken = null;
        do {
            Bundle ownedItems;
            try {
                ownedItems = mService.getPurchases(API_VERSION, mContext.getPackageName(), itemType, continueToken);
            } catch (RemoteException e) {
                throw new InAppBillingException(IABHELPER_REMOTE_EXCEPTION, "RemoteException while listing owned items.");
            }
            int response = getResponseCode(ownedItems);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new InAppBillingException(response, "Error listing owned items.");
            }
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            if (purchaseDataList == null || signatureList == null) {
                throw new InAppBillingException(IABHELPER_BAD_RESPONSE, "Owned items answer is missing its lists.");
            }
            for (int i = 0; i < purchaseDataList.size(); i++) {
                String purchaseData = purchaseDataList.get(i);
                String signature = signatureList.get(i);
                if (!Security.verifyPurchase(mSignatureBase64, purchaseData, signature)) {
                    Log.w(TAG, "owned item left out: its signature does not verify");
                    continue;
                }
                try {
                    inventory.addPurchase(new GoogleOrder(itemType, purchaseData, signature));
                } catch (JSONException e) {
                    throw new InAppBillingException(IABHELPER_BAD_RESPONSE, "Unreadable purchase data.");
                }
            }
            continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continueToken));
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        launchFlow(activity, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
    }

    public void launchSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        launchFlow(activity, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData);
    }

    /**
     * Opens the store's buy page for the sku; its result comes back through handleActivityResult.
     * extraData goes with the purchase as its developer payload.
     */
    private void launchFlow(Activity activity, String sku, String itemType, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        if (itemType.equals(ITEM_TYPE_SUBS) && !mSubscriptionsSupported) {
            listener.onIabPurchaseFinished(new InAppBillingResponse(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE,
                    "Subscriptions are not available."), null);
            return;
        }
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType,
                    extraData);
            int response = getResponseCode(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new InAppBillingResponse(response, "Unable to buy item."), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            mPurchasingItemType = itemType;
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new InAppBillingResponse(IABHELPER_SEND_INTENT_FAILED,
                    "Failed to open the buy page."), null);
        } catch (RemoteException e) {
            listener.onIabPurchaseFinished(new InAppBillingResponse(IABHELPER_REMOTE_EXCEPTION,
                    "RemoteException while starting the purchase."), null);
        }
    }

    /**
     * Takes the buy page's result: true when it was the result of the purchase under way (whose
     * listener then hears how it ended), false for any other activity result.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;

        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new InAppBillingResponse(IABHELPER_USER_CANCELLED, "User canceled."), null);
            return true;
        }
        if (data == null) {
            listener.onIabPurchaseFinished(new InAppBillingResponse(IABHELPER_BAD_RESPONSE, "No data in the result."), null);
            return true;
        }
        int responseCode = getResponseCode(data.getExtras());
        if (resultCode != Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new InAppBillingResponse(IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
                    "Unknown purchase result."), null);
            return true;
        }
        if (responseCode != BILLING_RESPONSE_RESULT_OK) {
            listener.onIabPurchaseFinished(new InAppBillingResponse(responseCode, "Problem purchasing item."), null);
            return true;
        }

        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
        if (!Security.verifyPurchase(mSignatureBase64, purchaseData, dataSignature)) {
            listener.onIabPurchaseFinished(new InAppBillingResponse(IABHELPER_VERIFICATION_FAILED,
                    "Purchase signature does not verify."), null);
            return true;
        }
        GoogleOrder purchase;
        try {
            purchase = new GoogleOrder(mPurchasingItemType, purchaseData, dataSignature);
        } catch (JSONException e) {
            listener.onIabPurchaseFinished(new InAppBillingResponse(IABHELPER_BAD_RESPONSE,
                    "Unreadable purchase data."), null);
            return true;
        }
        listener.onIabPurchaseFinished(new InAppBillingResponse(BILLING_RESPONSE_RESULT_OK, "Success."), purchase);
        return true;
    }

    /** Consumes the purchase off the main thread; the listener hears the result on the calling thread. */
    public void consumeAsync(GoogleOrder purchase, OnConsumeFinishedListener listener) {
        consumeAsyncInternal(Collections.singletonList(purchase), listener, null);
    }

    public void consumeAsync(List<GoogleOrder> purchases, OnConsumeMultiFinishedListener listener) {
        consumeAsyncInternal(purchases, null, listener);
    }

    private void consumeAsyncInternal(final List<GoogleOrder> purchases, final OnConsumeFinishedListener singleListener,
            final OnConsumeMultiFinishedListener multiListener) {
        new AsyncTask<Void, Void, List<InAppBillingResponse>>() {
            @Override
            protected List<InAppBillingResponse> doInBackground(Void... params) {
                List<InAppBillingResponse> results = new ArrayList<InAppBillingResponse>();
                for (GoogleOrder purchase : purchases) {
                    results.add(consume(purchase));
                }
                return results;
            }

            @Override
            protected void onPostExecute(List<InAppBillingResponse> results) {
                if (singleListener != null) {
                    singleListener.onConsumeFinished(purchases.get(0), results.get(0));
                }
                if (multiListener != null) {
                    multiListener.onConsumeMultiFinished(purchases, results);
                }
            }
        }.execute();
    }

    private InAppBillingResponse consume(GoogleOrder purchase) {
        String token = purchase.getToken();
        if (TextUtils.isEmpty(token)) {
            return new InAppBillingResponse(IABHELPER_MISSING_TOKEN, "Purchase of " + purchase.getSku() + " has no token.");
        }
        try {
            int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), token);
            return new InAppBillingResponse(response, (response == BILLING_RESPONSE_RESULT_OK ? "Consumed " : "Error consuming ")
                    + purchase.getSku());
        } catch (RemoteException e) {
            return new InAppBillingResponse(IABHELPER_REMOTE_EXCEPTION, "RemoteException while consuming " + purchase.getSku());
        }
    }

    /** A bundle without a response code means success. */
    private static int getResponseCode(Bundle bundle) {
        Object code = bundle == null ? null : bundle.get(Consts.BILLING_RESPONSE_RESPONSE_CODE);
        return code == null ? BILLING_RESPONSE_RESULT_OK : ((Number) code).intValue();
    }
}
