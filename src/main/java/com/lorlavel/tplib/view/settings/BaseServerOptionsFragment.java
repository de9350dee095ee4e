package com.lorlavel.tplib.view.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.R;
import com.lorlavel.tplib.view.BaseFragment;

/**
 * Lets the member pick the server the app talks to, one radio button per server, and keeps the
 * choice in the prefs.
 */
public abstract class BaseServerOptionsFragment extends BaseFragment implements RadioGroup.OnCheckedChangeListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.server_options, container, false);
        RadioGroup group = (RadioGroup) root.findViewById(R.id.server_options_group);

        BaseApp.TextPlusServer current = app.getUserPrefs().getTextPlusServer();
        BaseApp.TextPlusServer[] servers = BaseApp.TextPlusServer.values();
        for (int i = 0; i < servers.length; i++) {
            RadioButton button = new RadioButton(getActivity());
            // The index doubles as the view id, so a checked id gives the server back.
            button.setId(i + 1);
            button.setText(servers[i].toString());
            group.addView(button);
            if (servers[i] == current) {
                group.check(button.getId());
            }
        }
        // Set after the initial check, so only the member's choice is saved.
        group.setOnCheckedChangeListener(this);

        return root;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        BaseApp.TextPlusServer server = BaseApp.TextPlusServer.values()[checkedId - 1];
        app.getUserPrefs().edit().setTextPlusServer(server).commit();
        app.logEvent("ServerOptions/" + server);
    }
}
