/*
 * Loads the product catalog from the server, then sets up in-app billing and reconciles the
 * store's inventory with the account before purchases can be made. The path runs onPostCreate,
 * loadProductList, the product-list callback (store, sort, notify the subclass),
 * registerInAppBilling, and the setup listener, which queries owned purchases and consumes or
 * registers them. Each successful purchase is appended to a JSON array in shared preferences
 * before it is sent to the server. RegisterPurchaseCallback removes it from that array once the
 * server returns order info. Entries still cached are re-sent on the next billing setup. The
 * isSyncStarted flag, set while a consume is in flight, blocks new purchase flows.
 */
package com.lorlavel.tplib.view.billing;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.fiksu.asotracking.FiksuTrackingManager;
import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.billing.InAppBillingHelper;
import com.lorlavel.tplib.billing.Security;
import com.lorlavel.tplib.exceptions.InAppBillingException;
import com.lorlavel.tplib.model.OrderInfo;
import com.lorlavel.tplib.model.TextPlusAPI;
import com.lorlavel.tplib.model.UserPrefs;
import com.lorlavel.tplib.model.billing.GoogleOrder;
import com.lorlavel.tplib.model.billing.InAppBillingResponse;
import com.lorlavel.tplib.model.billing.Inventory;
import com.lorlavel.tplib.model.billing.MemberFeature;
import com.lorlavel.tplib.model.internal.net.RemoteResult;
import com.lorlavel.tplib.view.BasePreferenceActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses provide the UI hooks: catalog loaded, purchase error, billing not supported, and
 * purchase confirmed. They start purchases through makeSubscriptionPurchase or
 * makeConsumablePurchase.
 */
public abstract class BasePreferenceBillingActivity extends BasePreferenceActivity {
    /**
     * Request code passed to both purchase flows; onActivityResult hands results to the helper,
     * which decides whether the result belongs to it.
     */
    private static final int PURCHASE_REQUEST = 1337;
    private InAppBillingHelper inAppBillingHelper;
    /**
     * Null until the product-list callback runs. Both isPurchaseConsumable and getCatalogEntry
     * read it, so consumable checks answer false before then.
     */
    private Collection<CatalogEntry> productsList;
    /**
     * Passed to the helper constructor and to Security.verifyPurchase, together with each
     * inventory purchase's original JSON and signature.
     */
    private String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA07w4KiU5Za3R7h6hTqWW8jJa9tlqroPGRLdgqqIB9MrnMW9VDycTVbpEFuYfSCspOI5IiQ/4b44LqiwmlFe4IKl0KOWdaFQ5RGPYcrzFMzfjUkilFphYgrRCQvSoV1QSAmrlARU8Ebam4Z12us1khr0WCJi+AMWVbVyQ/q5Jqx5fsKqKuVU4IOev6ueZ/QWYcZdcWnvKZdVc7WUqjAifKdYguwma/RN1z/g5CUzbZ1BzcYtSEwiecoUoKRWTlUr5V5iOC8OD2aEqxpwp6btABnhjw3OJNwwIEGslxCsFZo0JoCaY/GphZy6Wt5h79U/XUXnfht3O5AbHxypGoKUmEwIDAQAB";
    /**
     * True from the start of a consume until its listener fires; while true, neither purchase
     * method launches a flow.
     */
    private boolean isSyncStarted = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Only the catalog request starts here; billing setup is chained from its callback.
        loadProductList();
    }


    /**
     * Billing is set up only for the DEFAULT market. Any exception thrown while creating the
     * helper or starting setup is swallowed, which leaves inAppBillingHelper possibly null.
     */
    private void registerInAppBilling() {
        if (app.getMarket() == BaseApp.AndroidMarket.DEFAULT) {
            try {
                if (inAppBillingHelper == null) {
                    this.inAppBillingHelper = new InAppBillingHelper(this, base64EncodedPublicKey);
                }

                // Guards repeated calls, for example a second catalog load, from starting setup
                // twice on the same helper.
                if (!inAppBillingHelper.ismSetupDone()) {
                    inAppBillingHelper.startSetup(InAppSetupFinished);
                }
            } catch (Exception ex) {

            }
        }
    }

    void loadProductList() {
        app.getTextPlusAPI().getProductList(app.getUserPrefs().getTptnCountryCode(), productListCallBack);
    }

    /**
     * The sort runs before subclasses see the list. Billing registration comes last because
     * inventory reconciliation classifies purchases by this catalog.
     */
    private TextPlusAPI.CollectionCallback<CatalogEntry> productListCallBack = new TextPlusAPI.CollectionCallback<CatalogEntry>() {
        public void callback(Collection<CatalogEntry> products) {
            productsList = products;
            sortCatalogEntries(productsList);
            onProductListLoaded(products);
            registerInAppBilling();
        }
    };


    /**
     * Handles the single consume started after a fresh consumable purchase, and clears
     * isSyncStarted whatever the result.
     */
    private InAppBillingHelper.OnConsumeFinishedListener onConsumedFinishedListener = new InAppBillingHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(GoogleOrder purchase, InAppBillingResponse result) {
            isSyncStarted = false;

            if (result.isSuccess()) {
                try {
                    // The order is cached before the server call. If registration never returns
                    // order info, registerUnSavedPurchases can re-send it on the next setup.
                    saveGooglePurchaseOnCache(purchase);
                    app.getTextPlusAPI().registerPurchase(purchase.getSignature(), purchase.getOriginalJson(), purchase.getSku(), null, new RegisterPurchaseCallback(purchase, false));
                } catch (JSONException e) {

                }
            } else {
                onPurchaseError(result);
            }
        }
    };

    /**
     * True only when exactly one purchase is owned and its item type is "subs", compared ignoring
     * case. Two purchases, or one of type "inapp", give false.
     */
    private boolean inventoryHasOnlySubscriptions(Inventory inv) {
        return inv.getAllPurchases().size() == 1 && inv.getAllPurchases().get(0).getItemType().equalsIgnoreCase("subs");
    }

    private InAppBillingHelper.OnIabSetupFinishedListener InAppSetupFinished =
            new InAppBillingHelper.OnIabSetupFinishedListener() {
                // Any failed setup result, or any InAppBillingException while querying inventory,
                // is reported as billing not supported.
                public void onIabSetupFinished(InAppBillingResponse result) {
                    if (!result.isSuccess()) {
                        onBillingNoSupported();
                    } else {
                        try {
                            // Queried without details, so the result holds only what is already
                            // owned; nothing here refreshes catalog data.
                            Inventory inventory = inAppBillingHelper.queryInventory(false, null, null);

                            if (!inventory.getAllPurchases().isEmpty()) {
                                // When the inventory is not a lone subscription, owned consumables
                                // with valid signatures are consumed in one batch. Each one is
                                // then registered from onConsumeMultiFinishedListener.
                                if (!inventoryHasOnlySubscriptions(inventory)) {
                                    ArrayList<GoogleOrder> consumableItems = getConsumableItemsFromInventory(inventory);
                                    if (!consumableItems.isEmpty()) {
                                        isSyncStarted = true;
                                        inAppBillingHelper.consumeAsync(consumableItems, onConsumeMultiFinishedListener);
                                    }
                                } else {
                                    // With a lone subscription, verified non-consumables are
                                    // re-registered silently, but only those whose developer
                                    // payload equals the stored member ID.
                                    ArrayList<GoogleOrder> nonSubscriptionItems = getNonConsumableItemsFromInventory(inventory);

                                    if (!nonSubscriptionItems.isEmpty()) {
                                        for (GoogleOrder purchase : nonSubscriptionItems) {
                                            String memberID = app.getUserPrefs().getMemberId();
                                            // The member ID is the payload given to both purchase
                                            // flows, so this comparison ties a purchase to the
                                            // current account.
                                            if (memberID != null && purchase.getDeveloperPayload().equalsIgnoreCase(memberID)) {
                                                app.getTextPlusAPI().registerPurchase(purchase.getSignature(), purchase.getOriginalJson(), purchase.getSku(), null, new RegisterPurchaseCallback(purchase, true));
                                            }
                                        }
                                    }
                                }
                            }

                            // Runs on every successful setup, after the inventory branches. Orders
                            // cached by earlier sessions are retried even when the inventory is
                            // empty.
                            if (checkUnSavedPurchases()) {
                                registerUnSavedPurchases();
                            }

                        } catch (InAppBillingException ex) {
                            onBillingNoSupported();
                        }
                    }
                }
            };

    private InAppBillingHelper.OnIabPurchaseFinishedListener onBillingPurchaseFinished = new InAppBillingHelper.OnIabPurchaseFinishedListener() {
        // Nothing happens when the helper is null. A successful purchase is either consumed first,
        // when the catalog marks its SKU consumable, or cached and registered directly.
        public void onIabPurchaseFinished(InAppBillingResponse result, GoogleOrder info) {

            if (inAppBillingHelper != null) {
                if (result.isSuccess() && isPurchaseConsumable(info.getSku())) {
                    isSyncStarted = true;
                    // consume the purchase
                    inAppBillingHelper.consumeAsync(info, onConsumedFinishedListener);
                } else if (result.isSuccess() && !isPurchaseConsumable(info.getSku())) {
                    try {
                        saveGooglePurchaseOnCache(info);
                        app.getTextPlusAPI().registerPurchase(info.getSignature(), info.getOriginalJson(), info.getSku(), null, new RegisterPurchaseCallback(info, false));
                    } catch (JSONException e) {

                    }
                } else if (result.getResponse() != -1005) {
                    // Failures are passed to the subclass, except those whose response code is
                    // -1005, which are dropped without a callback.
                    onPurchaseError(result);
                }
            }
        }
    };


    private InAppBillingHelper.OnConsumeMultiFinishedListener onConsumeMultiFinishedListener = new InAppBillingHelper.OnConsumeMultiFinishedListener() {
        // Results are read by position, so results.get(i) must belong to purchases.get(i). Each
        // success is cached and registered as a silent update.
        public void onConsumeMultiFinished(List<GoogleOrder> purchases, List<InAppBillingResponse> results) {
            isSyncStarted = false;
            int i = 0;
            for (GoogleOrder purchase : purchases) {
                if (results.get(i).isSuccess()) {
                    try {
                        saveGooglePurchaseOnCache(purchase);
                        app.getTextPlusAPI().registerPurchase(purchase.getSignature(), purchase.getOriginalJson(), purchase.getSku(), null, new RegisterPurchaseCallback(purchase, true));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    onPurchaseError(results.get(i));
                }
                i++;
            }
        }
    };

    /**
     * Launches only when setup is done, the SKU is not consumable by the catalog, and no consume
     * is running. Otherwise it does nothing and reports nothing.
     */
    void makeSubscriptionPurchase(String sku) {
        if (inAppBillingHelper.ismSetupDone() && !isPurchaseConsumable(sku) && !isSyncStarted) {
            inAppBillingHelper.launchSubscriptionPurchaseFlow(this, sku, PURCHASE_REQUEST,
                    onBillingPurchaseFinished, app.getUserPrefs().getMemberId());
        }
    }

    /**
     * Mirror of makeSubscriptionPurchase for consumable SKUs, using the plain purchase flow. A SKU
     * missing from the catalog is never launched here.
     */
    void makeConsumablePurchase(String sku) {
        if (inAppBillingHelper.ismSetupDone()) {
            boolean isConsumable = isPurchaseConsumable(sku);
            if (!isSyncStarted & isConsumable) {
                inAppBillingHelper.launchPurchaseFlow(this, sku, PURCHASE_REQUEST,
                        onBillingPurchaseFinished, app.getUserPrefs().getMemberId());
            }
        }
    }

    /**
     * Scans the whole catalog with a case-insensitive SKU match. True if any matching entry is not
     * non-consumable; an unknown SKU or a null catalog gives false.
     */
    private boolean isPurchaseConsumable(String sku) {
        boolean res = false;
        if (productsList != null) {
            for (CatalogEntry entry : productsList) {
                if (entry.sku.equalsIgnoreCase(sku) && !entry.isNonConsumable) {
                    res = true;
                }
            }
        }
        return res;
    }

    /**
     * Keeps purchases whose SKU is consumable and whose signature verifies against their original
     * JSON. getNonConsumableItemsFromInventory below applies the opposite SKU test with the same
     * check.
     */
    private ArrayList<GoogleOrder> getConsumableItemsFromInventory(Inventory inventory) {
        ArrayList<GoogleOrder> consumables = new ArrayList<GoogleOrder>();
        for (GoogleOrder info : inventory.getAllPurchases()) {
            if (isPurchaseConsumable(info.getSku()) && Security.verifyPurchase(base64EncodedPublicKey, info.getOriginalJson(), info.getSignature()))
                consumables.add(info);
        }
        return consumables;
    }

    private ArrayList<GoogleOrder> getNonConsumableItemsFromInventory(Inventory inventory) {
        ArrayList<GoogleOrder> consumables = new ArrayList<GoogleOrder>();
        for (GoogleOrder info : inventory.getAllPurchases()) {
            if (!isPurchaseConsumable(info.getSku()) && Security.verifyPurchase(base64EncodedPublicKey, info.getOriginalJson(), info.getSignature()))
                consumables.add(info);
        }
        return consumables;
    }

    /**
     * Read-modify-write of the cached array under "googlepurchase". The existing text is parsed,
     * the order appended, and the whole array written back with commit.
     */
    private void saveGooglePurchaseOnCache(GoogleOrder googleOrder) throws JSONException {
        final SharedPreferences sp = this.getSharedPreferences("textplus", Context.MODE_PRIVATE);
        JSONArray googlePurchasesJSONArray;
        if (sp.contains("googlepurchase")) {
            googlePurchasesJSONArray = new JSONArray(sp.getString("googlepurchase", ""));
        } else {
            googlePurchasesJSONArray = new JSONArray();
        }
        JSONObject googleOrderJSON = googleOrder.toJSONObject();
        googlePurchasesJSONArray.put(googleOrderJSON);
        sp.edit().putString("googlepurchase", googlePurchasesJSONArray.toString()).commit();
    }

    /**
     * Removes only the first entry whose JSON text equals this order's. With no match, the array
     * is written back unchanged; a missing key does nothing.
     */
    private void removeGooglePurchaseOnCache(GoogleOrder googleOrder) throws JSONException {
        final SharedPreferences sp = this.getSharedPreferences("textplus", Context.MODE_PRIVATE);
        if (sp.contains("googlepurchase")) {
            JSONArray googlePurchasesJSONArray = new JSONArray(sp.getString("googlepurchase", ""));
            int index = jsonArrayContainsObject(googlePurchasesJSONArray, googleOrder);
            if (index != -1) {
                googlePurchasesJSONArray = removeFromJSONArray(index, googlePurchasesJSONArray);
            }

            sp.edit().putString("googlepurchase", googlePurchasesJSONArray.toString()).commit();
        }
    }

    private void saveMemberFeatures(List<MemberFeature> list) throws JSONException {
        // An empty feature list leaves previously saved features unchanged instead of clearing
        // them. Each feature is kept as an object with its "featureId", as Ads reads it.
        if (!list.isEmpty()) {
            UserPrefs.Editor edit = app.getUserPrefs().edit();
            JSONArray features = new JSONArray();
            for (MemberFeature feature : list) {
                features.put(new JSONObject().put("featureId", feature.getProductId()));
            }
            edit.setSavedMemberFeatures(features.toString());
            edit.commit();
        }
    }

    /**
     * Rebuilds the array without one position. For length 3 and index 1, entries 0 and 2 are
     * copied in order. Entries that are not objects come back from optJSONObject as null.
     */
    private JSONArray removeFromJSONArray(int index, JSONArray googlePurchasesJSONArray) {
        int length = googlePurchasesJSONArray.length();
        JSONArray newJSONArray = new JSONArray();
        for (int i = 0; i < length; i++) {
            if (i != index) {
                newJSONArray.put(googlePurchasesJSONArray.optJSONObject(i));
            }
        }
        return newJSONArray;
    }

    private int jsonArrayContainsObject(JSONArray googlePurchasesJSONArray, GoogleOrder googleOrder) throws JSONException {
        int res = -1;
        int length = googlePurchasesJSONArray.length();
        for (int i = 0; i < length; i++) {
            // Entries are matched by their JSON text, since JSONObject.equals is identity-based.
            if (googlePurchasesJSONArray.optJSONObject(i) != null && googlePurchasesJSONArray.optJSONObject(i).toString().equals(googleOrder.toJSONObject().toString())) {
                res = i;
                break;
            }
        }
        return res;
    }

    /**
     * When the key is missing, the empty default is not valid JSON array text, so org.json throws.
     * The exception is caught and the method returns false.
     */
    private boolean checkUnSavedPurchases() {
        final SharedPreferences sp = this.getSharedPreferences("textplus", Context.MODE_PRIVATE);
        boolean res = false;
        try {
            JSONArray JSONArray = new JSONArray(sp.getString("googlepurchase", ""));
            if (JSONArray.length() > 0) {
                res = true;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return res;
    }


    /**
     * Replays each cached order whose developer payload matches the current member ID, not as a
     * silent update. A parse error stops the loop at that entry.
     */
    private void registerUnSavedPurchases() {
        final SharedPreferences sp = this.getSharedPreferences("textplus", Context.MODE_PRIVATE);
        try {
            JSONArray JSONArray = new JSONArray(sp.getString("googlepurchase", ""));
            for (int i = 0; i < JSONArray.length(); i++) {
                JSONObject jsonObject = JSONArray.getJSONObject(i);
                GoogleOrder googleOrder = GoogleOrder.fromJSON(jsonObject);
                String memberID = app.getUserPrefs().getMemberId();
                if (memberID != null && memberID.equalsIgnoreCase(googleOrder.getDeveloperPayload())) {
                    app.getTextPlusAPI().registerPurchase(googleOrder.getSignature(), googleOrder.getOriginalJson(), googleOrder.getSku(), null, new RegisterPurchaseCallback(googleOrder, false));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Ascending by the number after "$". The list is sorted in place only when the collection is
     * already a List; otherwise a copy is sorted.
     */
    private void sortCatalogEntries(Collection<CatalogEntry> cl) {

        try {
            if (!(cl instanceof List))
                cl = new ArrayList<CatalogEntry>(cl);

            Collections.sort((List<CatalogEntry>) cl, new Comparator<CatalogEntry>() {
                public int compare(CatalogEntry object1, CatalogEntry object2) {
                    if (object1 != null) {
                        if (object2 == null) {
                            return 1;
                        } else {
                            // For "$4.99" the split gives ["", "4.99"], so index 1 holds 4.99 and
                            // compares below "$9.99". A price without "$" yields one element and
                            // takes the fallback ordering.
                            String[] price1Arr = object1.price.split("\\$");
                            String[] price2Arr = object2.price.split("\\$");

                            if (price1Arr.length >= 2) {
                                if (price2Arr.length < 2) {
                                    return 1;
                                } else {
                                    float obj1Price = Float.valueOf(price1Arr[1]);
                                    float obj2Price = Float.valueOf(price2Arr[1]);

                                    return obj1Price < obj2Price ? -1 : obj1Price > obj2Price ? 1 : 0;
                                }
                            }
                        }
                    }
                    // Reached when object1 is null, or when object1's price has no "$", so such
                    // entries order before the other.
                    return -1;
                }
            });
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results reach the superclass only when a helper exists and does not claim the request
        // code.
        if (inAppBillingHelper != null && !inAppBillingHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * Receives the same collection object that was stored, after the sort step has run.
     */
    protected abstract void onProductListLoaded(Collection<CatalogEntry> productList);

    protected abstract void onPurchaseError();

    protected abstract void onPurchaseError(InAppBillingResponse result);

    protected abstract void onBillingNoSupported();

    /**
     * Called with false after a non-silent registration succeeds; silent restores skip it.
     */
    protected abstract void confirmInAppPurchase(boolean isSilentUpdate);

    /**
     * Reports the purchase to the tracking manager after an optional UI confirmation. EVENT1 is
     * used for non-consumable catalog entries and EVENT2 for the rest.
     */
    public void confirmInAppPurchase(GoogleOrder googleOrder, boolean isSilentUpdate, boolean purchaseConsumable) {
        if (!isSilentUpdate) {
            confirmInAppPurchase(false);
        }

        CatalogEntry catalogEntry = getCatalogEntry(googleOrder);
        double price = 0;
        try {
            // Drops the first character and parses the rest, so "$4.99" gives 4.99. Any failure
            // leaves the price at 0.
            price = Double.parseDouble(catalogEntry.price.substring(1));
        } catch (Exception ex) {

        }

        if (getCatalogEntry(googleOrder).isNonConsumable)
            FiksuTrackingManager.uploadPurchase(getApplicationContext(),
                    FiksuTrackingManager.PurchaseEvent.EVENT1,
                    price, catalogEntry.currency);
        else
            FiksuTrackingManager.uploadPurchase(getApplicationContext(),
                    FiksuTrackingManager.PurchaseEvent.EVENT2,
                    price, catalogEntry.currency);
    }

    /**
     * Returns the first entry whose SKU matches ignoring case, or null when none matches or the
     * catalog is not loaded.
     */
    private CatalogEntry getCatalogEntry(GoogleOrder googleOrder) {
        CatalogEntry res = null;
        if (productsList != null) {
            for (CatalogEntry entry : productsList) {
                if (entry.sku.equalsIgnoreCase(googleOrder.getSku())) {
                    res = entry;
                    break;
                }
            }
        }
        return res;
    }

    /**
     * Bound to one order and its silent flag. A null response from the server leaves the order in
     * the cache for a later retry.
     */
    private class RegisterPurchaseCallback implements TextPlusAPI.DataCallback<OrderInfo> {
        private GoogleOrder googleOrder;
        private boolean isSilentUpdate;

        private RegisterPurchaseCallback(GoogleOrder googleOrder, boolean isSilentUpdate) {
            this.googleOrder = googleOrder;
            this.isSilentUpdate = isSilentUpdate;
        }

        public void callback(OrderInfo info) {
            if (info != null) {
                // Confirmation and tracking come before cache removal. Cache removal and feature
                // saving share one try, so a JSON error in removal skips both the feature save and
                // the rate-plan sync.
                confirmInAppPurchase(googleOrder, isSilentUpdate, false);

                try {
                    removeGooglePurchaseOnCache(googleOrder);
                    saveMemberFeatures(info.getMemberFeatures());
                    // A rate-plan sync is requested only for SKUs the catalog does not mark
                    // consumable.
                    if (!isPurchaseConsumable(googleOrder.getSku())) {
                        app.getTextPlusAPI().ratePlanSync();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Catalog item built from a server map. The price string always carries a leading "$", which
     * the sort and the tracking price parse both rely on.
     */
    public static class CatalogEntry {
        public String sku;
        public String minutes;
        public String price;
        public String description;
        public String currency;
        public float quantity;
        public boolean isNonConsumable;
        public boolean isPurchased;

        public CatalogEntry(String sku, String minutes, String price, float quantity) {
            super();
            this.sku = sku;
            this.minutes = minutes;
            this.price = price;
            this.quantity = quantity;
        }

        public CatalogEntry(Map<String, Object> cat) {
            super();
            this.sku = RemoteResult.valueForKey(cat, "externalProductId");
            this.minutes = RemoteResult.valueForKey(cat, "name");
            // Prefixes the server's display price with "$", so "0.99" becomes "$0.99".
            this.price = String.format("$%1$s", RemoteResult.valueForKey(cat, "displayPrice"));
            this.quantity = RemoteResult.floatValueForKey(cat, "quantity");
            this.isNonConsumable = RemoteResult.boolValueForKey(cat, "nonConsumable");
            this.isPurchased = RemoteResult.boolValueForKey(cat, "purchased");
            this.description = RemoteResult.valueForKey(cat, "description");
            this.currency = RemoteResult.valueForKey(cat, "currency");
        }
    }
}
