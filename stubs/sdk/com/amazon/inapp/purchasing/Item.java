// Stand-in for the app store purchasing SDK's item (a sku for sale) with its item types.
package com.amazon.inapp.purchasing;

/**
 * Stand-in for the app store purchasing SDK's item (a sku for sale) with its item types.
 */
public class Item {

    public enum ItemType {
        CONSUMABLE,
        ENTITLED,
        SUBSCRIPTION
    }
}
