package com.lorlavel.tplib.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;
import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.billing.Consts;
import com.lorlavel.tplib.billing.Consts.PurchaseState;
import com.lorlavel.tplib.billing.Consts.ResponseCode;
import com.lorlavel.tplib.billing.ResponseHandler;
import com.lorlavel.tplib.model.OrderInfo;
import com.lorlavel.tplib.model.TextPlusAPI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.LinkedList;

/**
 * Talks to the Play Store's billing service (API 2). A screen makes one with newInstance() and
 * setContext() and asks it whether billing is supported; the system starts it with the store's
 * broadcasts that BaseBillingReceiver hands on. Requests wait until the store's service is bound;
 * answers reach the screen's PurchaseObserver through ResponseHandler. A bought item is registered
 * with the backend with its signed data and signature, and only the minutes the backend grants for
 * it are reported.
 */
public abstract class BaseBillingService extends Service implements ServiceConnection {
    private static final String TAG = "BaseBillingService";

    // Shared by the screen's instance and the one the system starts.
    private static IMarketBillingService sService;
    private static final LinkedList<BillingRequest> sPendingRequests = new LinkedList<BillingRequest>();

    private static final SecureRandom RANDOM = new SecureRandom();

    private abstract class BillingRequest {
        private final int mStartId;

        BillingRequest(int startId) {
            mStartId = startId;
        }

        /** Runs at once when bound, otherwise binds and waits. False when the service can't be bound. */
        boolean runRequest() {
            if (runIfConnected()) {
                return true;
            }
            if (bindToMarketBillingService()) {
                sPendingRequests.add(this);
                return true;
            }
            return false;
        }

        boolean runIfConnected() {
            if (sService == null) {
                return false;
            }
            try {
                run();
                return true;
            } catch (RemoteException e) {
                Log.w(TAG, "billing service died", e);
                sService = null;
            }
            return false;
        }

        Bundle makeRequestBundle(String method) {
            Bundle request = new Bundle();
            request.putString(Consts.BILLING_REQUEST_METHOD, method);
            request.putInt(Consts.BILLING_REQUEST_API_VERSION, Consts.BILLING_API_VERSION);
            request.putString(Consts.BILLING_REQUEST_PACKAGE_NAME, getPackageName());
            return request;
        }

        /** Sends the request; a refusal is this request's answer (null is returned). */
        Bundle send(Bundle request) throws RemoteException {
            Bundle response = sService.sendBillingRequest(request);
            ResponseCode responseCode = ResponseCode.valueOf(response.getInt(Consts.BILLING_RESPONSE_RESPONSE_CODE));
            if (responseCode == ResponseCode.RESULT_OK) {
                return response;
            }
            responseCodeReceived(responseCode);
            return null;
        }

        abstract void run() throws RemoteException;

        /** The answer to this request. */
        void responseCodeReceived(ResponseCode responseCode) {
        }
    }

    /** The answer is the immediate one: RESULT_OK means billing is supported. */
    private class CheckBillingSupported extends BillingRequest {
        CheckBillingSupported() {
            super(-1);
        }

        @Override
        void run() throws RemoteException {
            if (send(makeRequestBundle(Consts.METHOD_CHECK_BILLING_SUPPORTED)) != null) {
                responseCodeReceived(ResponseCode.RESULT_OK);
            }
        }

        @Override
        void responseCodeReceived(ResponseCode responseCode) {
            ResponseHandler.checkBillingSupportedResponse(responseCode == ResponseCode.RESULT_OK);
        }
    }

    /**
     * The API 2 purchase and restore requests, which PurchaseObserver's answers name. No screen of
     * this app sends them (the store screen buys through InAppBillingHelper), so none is made.
     */
    public class RequestPurchase {
    }

    public class RestoreTransactions {
    }

    /** Asks for the purchase data of notifications; it comes as a PURCHASE_STATE_CHANGED broadcast. */
    private class GetPurchaseInformation extends BillingRequest {
        private final String[] mNotifyIds;

        GetPurchaseInformation(int startId, String[] notifyIds) {
            super(startId);
            mNotifyIds = notifyIds;
        }

        @Override
        void run() throws RemoteException {
            Bundle request = makeRequestBundle(Consts.METHOD_GET_PURCHASE_INFORMATION);
            request.putLong(Consts.BILLING_REQUEST_NONCE, RANDOM.nextLong());
            request.putStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS, mNotifyIds);
            send(request);
        }
    }

    /** Tells the store that notifications were handled, so that it stops sending them. */
    private class ConfirmNotifications extends BillingRequest {
        private final String[] mNotifyIds;

        ConfirmNotifications(int startId, String[] notifyIds) {
            super(startId);
            mNotifyIds = notifyIds;
        }

        @Override
        void run() throws RemoteException {
            Bundle request = makeRequestBundle(Consts.METHOD_CONFIRM_NOTIFICATIONS);
            request.putStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS, mNotifyIds);
            send(request);
        }
    }

    /** For an instance that a screen made rather than the system. */
    public void setContext(Context context) {
        attachBaseContext(context);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Takes the store's broadcasts, as BaseBillingReceiver hands them on. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        if (Consts.ACTION_NOTIFY.equals(action)) {
            new GetPurchaseInformation(startId, new String[] { intent.getStringExtra(Consts.NOTIFICATION_ID) })
                    .runRequest();
        } else if (Consts.ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
            purchaseStateChanged(startId, intent.getStringExtra(Consts.INAPP_SIGNED_DATA),
                    intent.getStringExtra(Consts.INAPP_SIGNATURE));
        }
        return START_NOT_STICKY;
    }

    /** False when the store's billing service can't be bound; the answer comes later otherwise. */
    public boolean checkBillingSupported() {
        return new CheckBillingSupported().runRequest();
    }

    /**
     * Registers each bought item of the signed data with the backend, which checks the signature.
     * A notification is confirmed once the backend registered its purchase, so that an unregistered
     * purchase is sent again.
     */
    private void purchaseStateChanged(final int startId, final String signedData, final String signature) {
        try {
            JSONArray orders = new JSONObject(signedData).optJSONArray("orders");
            for (int i = 0; orders != null && i < orders.length(); i++) {
                JSONObject order = orders.getJSONObject(i);
                final String notifyId = order.optString("notificationId", null);
                final long purchaseTime = order.optLong("purchaseTime");
                if (PurchaseState.valueOf(order.optInt("purchaseState", -1)) != PurchaseState.PURCHASED) {
                    confirmNotification(startId, notifyId);
                    continue;
                }
                BaseApp.getBaseApplication().getTextPlusAPI().registerPurchase(signature, signedData,
                        order.optString("productId"), null, new TextPlusAPI.DataCallback<OrderInfo>() {
                            public void callback(OrderInfo orderInfo) {
                                if (orderInfo == null) {
                                    ResponseHandler.lorlavelServerError();
                                    return;
                                }
                                confirmNotification(startId, notifyId);
                                ResponseHandler.purchaseResponse(PurchaseState.PURCHASED,
                                        orderInfo.getMinutesPurchased(), purchaseTime);
                            }
                        });
            }
        } catch (JSONException e) {
            Log.e(TAG, "unreadable purchase data", e);
        }
    }

    private void confirmNotification(int startId, String notifyId) {
        if (notifyId != null) {
            new ConfirmNotifications(startId, new String[] { notifyId }).runRequest();
        }
    }

    private boolean bindToMarketBillingService() {
        Intent intent = new Intent(Consts.MARKET_BILLING_SERVICE_ACTION);
        intent.setPackage(Consts.MARKET_PACKAGE);
        return bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    /**
     * Runs the waiting requests. Where no billing service answers the binding (none on the device),
     * each of them is answered as unavailable.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        sService = IMarketBillingService.Stub.asInterface(service);
        int maxStartId = -1;
        BillingRequest request;
        while ((request = sPendingRequests.poll()) != null) {
            if (!request.runIfConnected()) {
                request.responseCodeReceived(ResponseCode.RESULT_SERVICE_UNAVAILABLE);
            }
            maxStartId = Math.max(maxStartId, request.mStartId);
        }
        if (maxStartId >= 0) {
            stopSelf(maxStartId);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        sService = null;
    }

    public void unbind() {
        try {
            unbindService(this);
        } catch (IllegalArgumentException e) {
            // This instance never bound: its requests found the service already bound.
        }
    }
}
