/*
 * Receives callbacks from the in-app purchasing library and relays them to an optional
 * AmazonObservable, which is null-checked before each use. A successful purchase is written to
 * AmazonPurchaseDatabase before registerPurchase is sent to the backend. The order therefore stays
 * on the device until the backend's reply marks it valid. Only then are the matching rows deleted
 * and the observable told the minutes purchased. A null reply triggers onLorlavelErrorResponse and
 * leaves the rows in place. When verifyOrders is true, the constructor starts a background task
 * that reads back every stored order.
 */
package com.lorlavel.tplib.billing;

import android.database.Cursor;
import android.os.AsyncTask;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.model.AmazonOrder;
import com.lorlavel.tplib.model.Order;
import com.lorlavel.tplib.model.OrderInfo;
import com.lorlavel.tplib.model.TextPlusAPI;
import com.lorlavel.tplib.provider.AmazonPurchaseDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class AmazonPurchaseObserver extends BasePurchasingObserver {

    private static final String TAG = "AmazonPurchaseObserver";
    private Set<String> skus;
    private AmazonObservable amazonObservable;
    private BaseApp app;
    private final static boolean PURCHASE_TOKEN_HACK = false;

    /**
     * The task runs on the AsyncTask executor, so the constructor returns without waiting for it.
     */
    public AmazonPurchaseObserver(BaseApp app, Set<String> skus, AmazonObservable amazonObservable, boolean verifyOrders) {
        super(app);
        this.app = app;
        this.skus = skus;
        this.amazonObservable = amazonObservable;
        if (verifyOrders) {
            new VerifyPurchaseTask().execute();
        }

    }

    /**
     * Forwards the user id response to the observable.
     */
    @Override
    public void onGetUserIdResponse(GetUserIdResponse response) {
        super.onGetUserIdResponse(response);
        if (amazonObservable != null) {
            amazonObservable.onGetUserIdResponse(response);
        }
    }

    /**
     * Notifies the observable with an empty item list.
     */
    @Override
    public void onItemDataResponse(ItemDataResponse response) {
        super.onItemDataResponse(response);
        response.getItemData();
        if (amazonObservable != null) {
            List<Item> items = new ArrayList<Item>();
            amazonObservable.onItemDataResponse(items);
        }

    }

    /**
     * On a successful purchase, stores the order in the local database and registers
     * it with the backend. Orders confirmed as valid are removed from the local database
     * and the observable is notified.
     */
    @Override
    public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
        super.onPurchaseResponse(purchaseResponse);
        // Any status other than SUCCESSFUL produces no database write, no backend call and no
        // observable callback.
        if (purchaseResponse.getPurchaseRequestStatus() == PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL) {
            AmazonPurchaseDatabase db = new AmazonPurchaseDatabase(app);

            // The row is stored and the database closed before the network call, so the order
            // survives even if the backend never answers.
            db.insertAmazonOrder(purchaseResponse.getReceipt().getSku(),
                    purchaseResponse.getUserId(),
                    purchaseResponse.getReceipt().getItemType().toString(),
                    purchaseResponse.getReceipt().getPurchaseToken());
            db.close();

            String purchaseToken = purchaseResponse.getReceipt().getPurchaseToken();
            String sku = purchaseResponse.getReceipt().getSku();
            // The user id is passed in the requestId slot of registerPurchase.
            String requestId = purchaseResponse.getUserId();
            app.getTextPlusAPI().registerPurchase(null, purchaseToken, sku, requestId, new TextPlusAPI.DataCallback<OrderInfo>() {
                @Override
                public void callback(OrderInfo orderInfo) {
                    // A null OrderInfo is treated as a backend failure. Local rows are kept and
                    // the observable gets onLorlavelErrorResponse.
                    if (orderInfo != null) {
                        // The callback opens its own database instance, because the one used above
                        // is already closed.
                        AmazonPurchaseDatabase db = new AmazonPurchaseDatabase(app);

                        // Each valid order is cast to AmazonOrder, so every valid order in the
                        // reply must be one. The order's purchase data is the key used to find its
                        // stored row.
                        for (Order order : orderInfo.getOrders()) {
                            if (order.isValidOrder()) {
                                db.deleteAmazonOrderById(((AmazonOrder) order).getPurchaseData());
                            }
                        }
                        if (amazonObservable != null) {
                            // The observable is notified whenever a reply arrives, even if no
                            // order in it was valid. The backend's minutes are passed as
                            // creditsPurchased.
                            amazonObservable.onPurchaseResponse(purchaseResponse, orderInfo.getMinutesPurchased());
                        }
                        db.close();
                    } else {
                        if(amazonObservable != null) {
                            amazonObservable.onLorlavelErrorResponse();
                        }
                    }

                }
            });

        }
    }

    /**
     * Forwards the purchase updates response to the observable.
     */
    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
        super.onPurchaseUpdatesResponse(purchaseUpdatesResponse);
        if (amazonObservable != null) {
            amazonObservable.onPurchaseUpdatesResponse(purchaseUpdatesResponse);
        }
    }

    @Override
    public void onSdkAvailable(boolean isSandboxMode) {
        // Only delegates to the base observer; sandbox mode is not recorded.
        super.onSdkAvailable(isSandboxMode);
    }

    // Walks the locally stored Amazon orders.
    public class VerifyPurchaseTask extends AsyncTask<Void, Void, Void> {


        @Override
        protected Void doInBackground(Void... voids) {
            // The database and cursor are opened and closed within this one background run;
            // nothing is handed back, since the task returns null.
            AmazonPurchaseDatabase purchaseDatabase = new AmazonPurchaseDatabase(app);
            Cursor orderCursor = purchaseDatabase.getAllAmazonOrder();

            // These column names must match the schema AmazonPurchaseDatabase uses for its order
            // table.
            int skuIndex = orderCursor.getColumnIndex("order_sku");
            int userIdIndex = orderCursor.getColumnIndex("user_id");
            int orderIdIndex = orderCursor.getColumnIndex("order_id");
            if (orderCursor != null) {
                // The cursor starts before the first row, so moveToNext visits each stored order
                // exactly once.
                while (orderCursor.moveToNext()) {
                    orderCursor.getString(skuIndex);
                    orderCursor.getString(userIdIndex);
                    orderCursor.getString(orderIdIndex);

                }
                orderCursor.close();
            }
            purchaseDatabase.close();
            return null;
        }
    }

    /**
     * Callbacks from this class arrive only when an observable was passed to the constructor.
     */
    public interface AmazonObservable {
        void onLorlavelSuccessResponse(float minutesPurchased);
        void onLorlavelErrorResponse();
        void onGetUserIdResponse(GetUserIdResponse getUserIdResponse);
        void onItemDataResponse(List<Item> items);
        void onPurchaseResponse(PurchaseResponse purchaseResponse, float creditsPurchased);
        void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse);
    }


}
