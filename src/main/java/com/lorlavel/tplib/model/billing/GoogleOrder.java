package com.lorlavel.tplib.model.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the in-app billing service reports it: its item type ("inapp" or "subs"), the signed
 * purchase data (JSON) and its signature, and the fields read from that data.
 */
public class GoogleOrder {
    private static final String KEY_ITEM_TYPE = "itemType";
    private static final String KEY_ORIGINAL_JSON = "originalJson";
    private static final String KEY_SIGNATURE = "signature";

    private final String itemType;
    private final String originalJson;
    private final String signature;
    private final String sku;
    private final String developerPayload;
    private final String token;

    public GoogleOrder(String itemType, String originalJson, String signature) throws JSONException {
        this.itemType = itemType;
        this.originalJson = originalJson;
        this.signature = signature;
        JSONObject purchase = new JSONObject(originalJson);
        sku = purchase.optString("productId");
        developerPayload = purchase.optString("developerPayload");
        token = purchase.optString("token", purchase.optString("purchaseToken"));
    }

    /** Reads an order back from what toJSONObject wrote. */
    public static GoogleOrder fromJSON(JSONObject json) throws JSONException {
        return new GoogleOrder(json.getString(KEY_ITEM_TYPE), json.getString(KEY_ORIGINAL_JSON),
                json.getString(KEY_SIGNATURE));
    }

    /** The order as stored in the local cache, the same text for the same order. */
    public JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(KEY_ITEM_TYPE, itemType);
        json.put(KEY_ORIGINAL_JSON, originalJson);
        json.put(KEY_SIGNATURE, signature);
        return json;
    }

    public String getItemType() {
        return itemType;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    /** The purchase token, which consuming the purchase needs. */
    public String getToken() {
        return token;
    }
}
