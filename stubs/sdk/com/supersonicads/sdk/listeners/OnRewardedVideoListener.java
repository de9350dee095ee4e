// Stand-in for the rewarded video SDK's listener.
package com.supersonicads.sdk.listeners;

import com.supersonicads.sdk.data.AdUnitsReady;

/**
 * Stand-in for the rewarded video SDK's listener.
 */
public interface OnRewardedVideoListener {
    void onRVInitSuccess(AdUnitsReady adUnitsReady);

    void onRVInitFail(String description);

    void onRVNoMoreOffers();

    void onRVGeneric(String eventName, String description);

    void onRVAdCredited(int amount);

    void onRVAdClosed();
}
