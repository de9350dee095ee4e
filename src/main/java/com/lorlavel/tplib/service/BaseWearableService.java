/*
 * Handles intents from wearable notifications on the IntentService worker thread. A voice reply
 * read through RemoteInput is trimmed and posted to the conversation named by CONVERSATION_ID, and
 * that conversation is then marked read. The post callback records the first-message event once.
 * ACTION_HEARD clears the notifications through Notifier. onCreate sets app before any call to
 * onHandleIntent.
 */
package com.lorlavel.tplib.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.RemoteInput;

import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.model.TextPlusAPI;

public class BaseWearableService extends IntentService {
    public static final String CONVERSATION_ID = "extra_conversation_id";
    private static final String TAG = "WearableService";
    public static final String ACTION_HEARD = ".ACTION_MESSAGE_READ";
    public static final String EXTRA_VOICE_REPLY = "reply";
    private BaseApp app;
    /**
     * The name argument is ignored, and TAG is used as the worker thread name.
     */
    public BaseWearableService(String name) {
        super(TAG);
    }

    public BaseWearableService() {
        super(TAG);
    }

    @Override
    public void onCreate(){
        super.onCreate();
        app = BaseApp.getBaseApplication();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent.hasExtra(EXTRA_VOICE_REPLY)) {
            String voiceReply = "";

            Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
            // voiceReply stays empty when no RemoteInput results are attached, and the empty check
            // below then skips posting.
            if (remoteInput != null) voiceReply = remoteInput.getCharSequence(EXTRA_VOICE_REPLY).toString();

            String convoId = intent.getStringExtra(CONVERSATION_ID);

            if (convoId != null && !convoId.equalsIgnoreCase("") && !voiceReply.equalsIgnoreCase("")) {

                app.getTextPlusAPI().postToConvo(convoId, voiceReply.trim(),
                    new TextPlusAPI.DataCallback<TextPlusAPI.PostResult>() {

                    @Override
                    public void callback(TextPlusAPI.PostResult result) {
                        // The flag is cleared after tracking, so trackFirstMessage runs for the
                        // first reply callback only.
                        if (app.getUserPrefs().getFirstMessage()) {
                            app.trackFirstMessage();
                            app.getUserPrefs().edit().setFirstMessage(false).commit();
                        }
                    }
                });

                app.getTextPlusAPI().markConvoRead(convoId,
                    new TextPlusAPI.SimpleCallback() {
                        @Override
                        public void callback(Boolean result) {

                        }
                    });
            }
        }

        String action = intent.getAction();
        if (action != null) {
            // ACTION_HEARD is compared exactly as written, with no package prefix added.
            if (action.equals(ACTION_HEARD)) {
                Notifier.clearNotifications(app);
            }
        }
    }
}
