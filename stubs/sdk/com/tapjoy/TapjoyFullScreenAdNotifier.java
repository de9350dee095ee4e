// Stand-in for the offers SDK's full-screen ad callback.
package com.tapjoy;

/**
 * Stand-in for the offers SDK's full-screen ad callback.
 */
public interface TapjoyFullScreenAdNotifier {
    void getFullScreenAdResponse();

    void getFullScreenAdResponseFailed(int error);
}
