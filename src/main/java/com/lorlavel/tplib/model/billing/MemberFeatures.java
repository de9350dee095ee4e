/*
 * Pairs a success flag with the server's list of feature maps, turning each map into a
 * MemberFeature in the same order.
 */
package com.lorlavel.tplib.model.billing;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MemberFeatures {

    List<MemberFeature> memberFeatureList;
    private boolean isSuccessful;

    public MemberFeatures( boolean isSuccessful, List<Map<String, Object>> memberFeatures ) {
        this.isSuccessful = isSuccessful;
        memberFeatureList = new ArrayList<MemberFeature>();
        // memberFeatures must not be null because the for-each loop dereferences it; an empty list
        // gives an empty result.
        for ( Map<String, Object> memberFeatureMap : memberFeatures ) {
            memberFeatureList.add( new MemberFeature( memberFeatureMap ) );
        }
    }

    public List<MemberFeature> getMemberFeatureList() {
        // Returns the live list, not a copy, so changes made by callers are seen here.
        return memberFeatureList;
    }

    public boolean isSuccessful() {
        return isSuccessful;
    }

}
