// Stand-in for the app store purchasing SDK's user id answer; the app only passes it on.
package com.amazon.inapp.purchasing;

/**
 * Stand-in for the app store purchasing SDK's user id answer; the app only passes it on.
 */
public class GetUserIdResponse {
}
