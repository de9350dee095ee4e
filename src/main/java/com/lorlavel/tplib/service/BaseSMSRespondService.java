/*
 * Sends a text reply through SmsTransaction when started with a smsto: data URI and a non-empty
 * EXTRA_TEXT extra. It acts only on Jelly Bean MR2 or later while this app is the default SMS app,
 * and otherwise ignores the intent.
 */
package com.lorlavel.tplib.service;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import com.lorlavel.tplib.smslib.transaction.SmsTransaction;
import com.lorlavel.tplib.util.AndroidUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

public class BaseSMSRespondService extends IntentService {
    private static final String TAG = "RespondService";

    public BaseSMSRespondService() {
        super("RespondService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            if (AndroidUtil.hasJellyBeanMR2()) {
                if (AndroidUtil.isDefaultSmsApp(this) &&
                        intent.getData() != null &&
                        intent.getExtras() != null) {
                    HashMap<String, String> extras = new HashMap<>();

                    for (String key : intent.getExtras().keySet()) {
                        // String concatenation turns each key and value into text, so a null extra
                        // value is stored as the string "null".
                        extras.put("" + key, "" + intent.getExtras().get(key));
                    }

                    if (extras.containsKey(Intent.EXTRA_TEXT) && !TextUtils.isEmpty(extras.get(Intent.EXTRA_TEXT))){
                        try {
                            // Strips the smsto: prefix and URL-decodes the rest, so
                            // smsto:%2B15551234 becomes +15551234.
                            String callerNumber = URLDecoder.decode(
                                intent.getData().toString().replace("smsto:", ""),
                                "UTF-8");

                            SmsTransaction util = new SmsTransaction(this);
                            String message = extras.get(Intent.EXTRA_TEXT);
                            util.postSMSMessage("-1", callerNumber, message);
                        } catch (UnsupportedEncodingException e) {
                        }
                    }
                }
            }
        }
    }
}
