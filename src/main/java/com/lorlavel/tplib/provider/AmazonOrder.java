/*
 * Holds the content-provider contract for stored purchase orders: the authority, a base content
 * URI, and a nested class giving the order columns, the order-directory URI and its two MIME
 * types. Its column strings match those created in AmazonPurchaseDatabase's table.
 */
package com.lorlavel.tplib.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public class AmazonOrder {
    public static final String AUTHORITY = "com.lorlavel.textplus";

    /**
     * The base content:// style URL for this provider
     */
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    public static class AmazonOrderColumn implements BaseColumns {

        public static final String ORDER = "orders";

        public static final String order_sku = "order_sku";

        public static final String order_user_id = "user_id";

        public static final String order_item_type = "item_type";

        public static final String order_id = "order_id";

        public static final String id = "_id";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(ORDER).build();

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.lorlavel.order";

        public static final String CONTENT_ORDER_TYPE = "vnd.android.cursor.item/vnd.lorlavel.order";

        /**
         * Private, so the nested class serves only as a holder of constants.
         */
        private AmazonOrderColumn() {}

    }
}
