/*
 * Turns one member feature map from the server into a read-only value holding a product id, an
 * expiration time and a feature type.
 */
package com.lorlavel.tplib.model.billing;

import com.lorlavel.tplib.model.internal.net.RemoteResult;

import java.util.Map;

public class MemberFeature {
    private String productId;
    private long expiration;
    private String featureType;

    public MemberFeature( Map<String, Object> memberFeatureMap ) {
        // productId is filled from the "featureId" key, and expirationTime is read as a long.
        productId = RemoteResult.valueForKey( memberFeatureMap, "featureId" );
        expiration = RemoteResult.longValueForKey( memberFeatureMap, "expirationTime" );
        featureType = RemoteResult.valueForKey( memberFeatureMap, "featureType" );
    }

    public String getProductId() {
        return productId;
    }

    public String getFeatureType() {
        return featureType;
    }

    public long getExpiration() {
        return expiration;
    }

}
