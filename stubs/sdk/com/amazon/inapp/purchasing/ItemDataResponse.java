// Stand-in for the app store purchasing SDK's item data answer: the known items by sku.
package com.amazon.inapp.purchasing;

import java.util.Map;

/**
 * Stand-in for the app store purchasing SDK's item data answer: the known items by sku.
 */
public class ItemDataResponse {
    private final Map<String, Item> itemData;

    public ItemDataResponse(Map<String, Item> itemData) {
        this.itemData = itemData;
    }

    public Map<String, Item> getItemData() {
        return itemData;
    }
}
