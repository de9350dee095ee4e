package com.lorlavel.tplib.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorlavel.tplib.BaseApp;

/**
 * Shows the page at the URL it is given in a web view; links open in the same view.
 */
public abstract class BaseSimpleWebviewFragment extends BaseFragment {

    public static final String EXTRA_URL = "url";
    public static final String EXTRA_TITLE = "title";

    public static Intent getIntent(Context context, String url, String title) {
        Intent intent = new Intent(context, BaseApp.getBaseApplication().getSimpleWebviewActivityClass());
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_TITLE, title);
        return intent;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        webView.setWebViewClient(new WebViewClient());
        if (getArguments() != null && getArguments().getString(EXTRA_URL) != null) {
            webView.loadUrl(getArguments().getString(EXTRA_URL));
        }
        return webView;
    }
}
