// Stand-in for the rewarded video SDK's factory: one publisher for the app.
package com.supersonicads.sdk;

import android.app.Activity;

/**
 * Stand-in for the rewarded video SDK's factory: one publisher for the app.
 */
public class SSAFactory {
    private static SSAPublisher publisher;

    public static synchronized SSAPublisher getPublisherInstance(Activity activity) {
        if (publisher == null) {
            publisher = new SSAPublisher();
        }
        return publisher;
    }
}
