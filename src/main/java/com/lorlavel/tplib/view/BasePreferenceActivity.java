package com.lorlavel.tplib.view;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;

import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.R;
import com.lorlavel.tplib.util.ActivityHelper;

/**
 * Base of the preference screens, with the same helper and navigation as {@link BaseActivity}.
 */
public abstract class BasePreferenceActivity extends PreferenceActivity {

    protected BaseApp app = BaseApp.getBaseApplication();

    private final ActivityHelper mActivityHelper = ActivityHelper.createInstance(this);

    public ActivityHelper getActivityHelper() {
        return mActivityHelper;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mActivityHelper.onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mActivityHelper.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        app.getUserPrefs().edit().setAppActive(true).commit();
    }

    @Override
    protected void onPause() {
        app.getUserPrefs().edit().setAppActive(false).commit();
        super.onPause();
    }

    @Override
    public MenuInflater getMenuInflater() {
        return mActivityHelper.getMenuInflater(super.getMenuInflater());
    }

    @Override
    public boolean onSearchRequested() {
        return mActivityHelper.onSearchRequested() || super.onSearchRequested();
    }

    /**
     * Turns the preference list on or off, e.g. while a request is running.
     */
    public void setViewsEnabled(boolean enabled) {
        BaseActivity.setViewsEnabled(getListView(), enabled);
    }

    public void showAlert(int titleId, int messageId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (titleId != 0) {
            builder.setTitle(titleId);
        }
        if (messageId != 0) {
            builder.setMessage(messageId);
        }
        builder.setPositiveButton(android.R.string.ok, null).show();
    }

    public void showNetworkErrorAlert() {
        showAlert(R.string.network_write_operation_error_title, R.string.network_write_operation_error_text);
    }

    public void pushActivity(Class<?> cls) {
        pushActivity(new Intent(this, cls));
    }

    public void pushActivity(Intent intent) {
        startActivity(intent);
    }

    public void pushActivity(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
    }

    public void popActivity() {
        finish();
    }

    /**
     * Finishes with the result code and, when given, the bundle as the result's extras.
     */
    public void popActivity(Bundle bundle, int resultCode) {
        BaseActivity.finishWithResult(this, bundle, resultCode);
    }

    public void popToActivity(Class<?> cls) {
        popToActivity(new Intent(this, cls));
    }

    /**
     * Goes back to the activity the intent names, dropping the ones above it.
     */
    public void popToActivity(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }
}
