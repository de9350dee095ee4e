// Stand-in for the ad SDK's banner view.
package com.admarvel.android.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.Map;

/**
 * Stand-in for the ad SDK's banner view. There is no ad server behind it: the view shows nothing,
 * and each ad request tells the listener that it started and then, on the main thread, that no
 * ad was found.
 */
public class AdMarvelView extends View {
    private static final int NO_AD_ERROR_CODE = 204;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AdMarvelViewListener listener;

    public interface AdMarvelViewListener {
        void onClickAd(AdMarvelView view, String url);

        void onReceiveAd(AdMarvelView view);

        void onRequestAd(AdMarvelView view);

        void onFailedToReceiveAd(AdMarvelView view, int errorCode, AdMarvelUtils.ErrorReason reason);

        void onClose();

        void onExpand();
    }

    public AdMarvelView(Context context) {
        super(context);
    }

    /** The SDK's lifecycle calls: with no ads to load there is nothing to start, pause or stop. */
    public static void initialize(Activity activity, Map<AdMarvelUtils.SDKAdNetwork, String> publisherIds) {
    }

    public static void uninitialize(Activity activity, Map<AdMarvelUtils.SDKAdNetwork, String> publisherIds) {
    }

    public static void pause(Activity activity, Map<AdMarvelUtils.SDKAdNetwork, String> publisherIds,
            AdMarvelView view) {
    }

    public static void resume(Activity activity, Map<AdMarvelUtils.SDKAdNetwork, String> publisherIds,
            AdMarvelView view) {
    }

    /** Ads would open in this activity; none comes. */
    public void updateCurrentActivity(Activity activity) {
    }

    public void setListener(AdMarvelViewListener listener) {
        this.listener = listener;
    }

    public void requestNewAd(Map<String, Object> targetParams, String partnerId, String siteId) {
        final AdMarvelViewListener target = listener;
        if (target == null) {
            return;
        }
        target.onRequestAd(this);
        mainHandler.post(new Runnable() {
            public void run() {
                target.onFailedToReceiveAd(AdMarvelView.this, NO_AD_ERROR_CODE, AdMarvelUtils.ErrorReason.NO_AD_FOUND);
            }
        });
    }

    public void destroy() {
        listener = null;
    }
}
