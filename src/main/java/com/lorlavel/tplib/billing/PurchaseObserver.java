package com.lorlavel.tplib.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;
import android.util.Log;

import com.lorlavel.tplib.service.BaseBillingService;

import java.lang.reflect.Method;

public abstract class PurchaseObserver {
    private static final String TAG = "PurchaseObserver";

    public PurchaseObserver(Activity activity, Handler handler) {
        mActivity = activity;
        mHandler = handler;
        initCompatibilityLayer();
    }

    /**
     * This is the method that must be implemented to complete a transaction in
     * your app. It is the callback that is invoked by
     * {@link #postPurchaseStateChange}.
     *
     */
    public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, float totalMinutesBought,  long transactionDate);

    /**
     * This is a method that must be implemented ensure that all known
     * purchases are restored on this device.
     */
    public abstract void onRestoreTransactionsResponse(BaseBillingService.RestoreTransactions request,
            Consts.ResponseCode responseCode);

    /**
     * This is a method that must be implemented to respond to the result of a purchase request.
     */
    public abstract void onRequestPurchaseResponse(BaseBillingService.RequestPurchase request,
            Consts.ResponseCode responseCode);

    public abstract void onErrorFromLorlavelServer();

    /**
     * This is a method that must be implemented to detect if the device version supports in app billing.
     */
    public abstract void onBillingSupported(boolean supported);

    private static final Class[] START_INTENT_SENDER_SIG = new Class[] {
        IntentSender.class, Intent.class, int.class, int.class,
        int.class
    };

    private final Activity mActivity;
    private final Handler mHandler;
    private Method mStartIntentSender;
    private Object[] mStartIntentSenderArgs;


    /**
     * Looks up Activity.startIntentSender by reflection so the class still works where that method
     * cannot be found. A null mStartIntentSender selects the PendingIntent.send fallback.
     */
    private void initCompatibilityLayer() {
        try {
            mStartIntentSender = mActivity.getClass().getMethod("startIntentSender", START_INTENT_SENDER_SIG);
            // The array is reused for every call, so concurrent startBuyPageActivity calls would
            // share and overwrite its arguments.
            mStartIntentSenderArgs = new Object[5];
        } catch (SecurityException e) {
            mStartIntentSender = null;
        } catch (NoSuchMethodException e) {
            mStartIntentSender = null;
        }
    }

    /**
     * Failures are only logged, so the caller gets no signal that the buy page did not open.
     */
    void startBuyPageActivity(PendingIntent pendingIntent, Intent intent) {
        if (mStartIntentSender != null) {
            // Starts the buy page on the activity stack of the application.
            try {
                // Reflective call to Activity.startIntentSender(intentSender, intent, 0, 0, 0).
                mStartIntentSenderArgs[0] = pendingIntent.getIntentSender();
                mStartIntentSenderArgs[1] = intent;
                mStartIntentSenderArgs[2] = Integer.valueOf(0);
                mStartIntentSenderArgs[3] = Integer.valueOf(0);
                mStartIntentSenderArgs[4] = Integer.valueOf(0);
                mStartIntentSender.invoke(mActivity, mStartIntentSenderArgs);
            } catch (Exception e) {
                Log.e(TAG, "error starting activity", e);
            }
        } else {
            // Without startIntentSender, the pending intent is sent directly.
            try {
                pendingIntent.send(mActivity, 0 /* code */, intent);
            } catch (PendingIntent.CanceledException e) {
                Log.e(TAG, "error starting activity", e);
            }
        }
    }

    /**
     * Posts an empty runnable to the handler; this overload does not invoke
     * {@link #onPurchaseStateChange(com.lorlavel.tplib.billing.Consts.PurchaseState, float, long)}.
     *
     */
    void postPurchaseStateChange(final Consts.PurchaseState purchaseState, final String itemId,
            final int quantity, final long purchaseTime, final String developerPayload) {
        mHandler.post(new Runnable() {
            public void run() {
            }
        });
    }

    /**
     * The callback is posted to the handler given in the constructor, so onPurchaseStateChange
     * runs on that handler's thread rather than the caller's.
     */
    void postPurchaseStateChange(final Consts.PurchaseState purchaseState, final float totalMinutesBought,
                                 final long transactionDate) {
        mHandler.post(new Runnable() {
            public void run() {
                {
                    onPurchaseStateChange(purchaseState, totalMinutesBought, transactionDate);
                }
            }
        });
    }
}
