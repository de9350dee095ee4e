// Stand-in for the ad SDK's utilities: the ad network names (keys of the publisher id maps; this build sets none) and the reasons an ad request fails.
package com.admarvel.android.ads;

/**
 * Stand-in for the ad SDK's utilities: the ad network names (keys of the publisher id maps; this
 * build sets none) and the reasons an ad request fails.
 */
public class AdMarvelUtils {

    public enum SDKAdNetwork {
    }

    public enum ErrorReason {
        NO_AD_FOUND
    }
}
