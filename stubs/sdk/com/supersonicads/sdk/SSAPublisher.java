// Stand-in for the rewarded video SDK's publisher.
package com.supersonicads.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.supersonicads.sdk.listeners.OnRewardedVideoListener;

import java.util.Map;

/**
 * Stand-in for the rewarded video SDK's publisher. There is no video server behind it: starting
 * rewarded video fails (told on the main thread), so there is never a video to show.
 */
public class SSAPublisher {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    SSAPublisher() {
    }

    public void initRewardedVideo(String applicationKey, String userId, Map<String, String> extraParameters,
            final OnRewardedVideoListener listener) {
        mainHandler.post(new Runnable() {
            public void run() {
                listener.onRVInitFail("no rewarded video service");
            }
        });
    }

    /** Never started, so nothing to show. */
    public void showRewardedVideo() {
    }

    public void onResume(Activity activity) {
    }

    public void onPause(Activity activity) {
    }

    public void release(Activity activity) {
    }
}
