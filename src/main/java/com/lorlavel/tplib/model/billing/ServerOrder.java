/*
 * Builds an Order from a server order map. The payload, package name, order id, purchase time and
 * product id go into fields here, and the order state is passed up to Order.
 */
package com.lorlavel.tplib.model.billing;

import com.lorlavel.tplib.model.Order;
import com.lorlavel.tplib.model.internal.net.RemoteResult;

import java.util.Map;

public class ServerOrder extends Order {

    private String developerPayLoad;
    private String packageName;
    private String orderID;
    private long purchaseTimeStamp;
    private String sku;

    public ServerOrder( Map<String, Object> order ) {
        // Keys are spelled as the server sends them, for example "developerPayload" with a
        // lower-case l, unlike the field name.
        developerPayLoad = RemoteResult.valueForKey( order, "developerPayload" );
        packageName = RemoteResult.valueForKey( order, "packageName" );
        // The server field "lorlavelState" is handed to the Order superclass instead of being stored
        // here.
        setLorlavelOrderState( RemoteResult.valueForKey( order, "lorlavelState") ); 
        orderID = RemoteResult.valueForKey( order, "orderId" );
        // purchaseTime is read as a long. The SKU below comes from the "productId" key, so getSku
        // returns what the server calls the product id.
        purchaseTimeStamp = RemoteResult.longValueForKey( order, "purchaseTime" );
        sku = RemoteResult.valueForKey( order, "productId" );
    }

	public String getSku() {
        return sku;
    }

    public long getPurchaseTimeStamp() {
        return purchaseTimeStamp;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getOrderID() {
        return orderID;
    }

    public String getDeveloperPayLoad() {
        return developerPayLoad;
    }

}
