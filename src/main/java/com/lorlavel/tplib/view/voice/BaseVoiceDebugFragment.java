/*
 * Shows a debug screen with the stored SIP account settings and the voice service's registration
 * status. onCreateView inflates the layout and fills the username, auth data and registration URI
 * from the user preferences. onActivityCreated then binds to the voice service class the app
 * supplies, reads the status code and text once in the connection callback, and unbinds straight
 * away. The two status fields therefore stay empty until the binding completes and are not
 * refreshed after that.
 */
package com.lorlavel.tplib.view.voice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorlavel.tplib.R;
import com.lorlavel.tplib.service.BaseVoiceService;
import com.lorlavel.tplib.view.BaseFragment;

public abstract class BaseVoiceDebugFragment extends BaseFragment {

    private TextView usernameView;
    private TextView passwordView;
    private TextView domainView;
    private TextView statusCodeView;
    private TextView statusTextView;
    private TextView tokenTextView;
    private TextView c2dmTextView;
    private TextView udidTextView;

    public BaseVoiceDebugFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the framework adds the returned view to the
        // container itself.
        ViewGroup root = (ViewGroup)inflater.inflate(R.layout.voice_debug, container, false);

        usernameView = (TextView)root.findViewById(R.id.debug_username);
        passwordView = (TextView)root.findViewById(R.id.debug_password);
        domainView = (TextView)root.findViewById(R.id.debug_domain);
        statusCodeView = (TextView)root.findViewById(R.id.debug_status_code);
        statusTextView = (TextView)root.findViewById(R.id.debug_status_text);

        usernameView.setText(app.getUserPrefs().getSipAuthUsername());
        passwordView.setText(app.getUserPrefs().getSipAuthData());
        domainView.setText(app.getUserPrefs().getSipRegistrationUri());

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ServiceConnection sipServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name,
                    IBinder service) {
                // The cast assumes the bound service returns a SipBinder; any other binder type
                // would throw ClassCastException here.
                BaseVoiceService.SipBinder binder = (BaseVoiceService.SipBinder) service;
                final BaseVoiceService sipService = binder.getService();
                statusCodeView.setText(String.valueOf(sipService
                        .getAccountStatusCode()));
                statusTextView.setText(sipService.getAccountStatusText());
                // The callback arrives asynchronously, so the fragment may already be detached;
                // calling unbindService through a null activity would throw NullPointerException.
                if (getActivity() != null) {
                    getActivity().unbindService(this);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };

        // BIND_AUTO_CREATE creates the service if it is not running, so the connection callback
        // that fills the status fields can still fire.
        getActivity().bindService(new Intent(getActivity(), app.getVoiceServiceClass()), sipServiceConn, Context.BIND_AUTO_CREATE);
    }
}
