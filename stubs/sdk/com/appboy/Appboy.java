// Stand-in for the marketing SDK's entry point.
package com.appboy;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the marketing SDK's entry point. Nothing is sent anywhere: each user's profile keeps
 * what the app set on it, so a test can read it back (getCurrentUser().getAttributes()).
 */
public class Appboy {
    private static Appboy instance;

    private final Map<String, AppboyUser> users = new HashMap<String, AppboyUser>();
    private AppboyUser currentUser = new AppboyUser(null);

    public static synchronized Appboy getInstance(Context context) {
        if (instance == null) {
            instance = new Appboy();
        }
        return instance;
    }

    /** Later profile values go to this user's profile. */
    public synchronized void changeUser(String userId) {
        AppboyUser user = users.get(userId);
        if (user == null) {
            user = new AppboyUser(userId);
            users.put(userId, user);
        }
        currentUser = user;
    }

    public synchronized AppboyUser getCurrentUser() {
        return currentUser;
    }
}
