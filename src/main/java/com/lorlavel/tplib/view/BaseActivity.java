package com.lorlavel.tplib.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.R;
import com.lorlavel.tplib.util.ActivityHelper;

import java.util.List;

/**
 * Base of every screen: owns the {@link ActivityHelper} (action bar and theme), adds the default
 * menu and gives the navigation helpers (push, pop, pop to, set), tagged dialog fragments, alerts
 * and the banner ad of the screens that show one.
 */
public abstract class BaseActivity extends FragmentActivity {

    private static final String ALERT_TAG = "alert";

    /**
     * A fragment in a tab that wants to hear when its tab is selected or left.
     */
    public interface TabChangeListener {
        void tabSelected(String tag);

        void tabUnselected(String tag);
    }

    protected BaseApp app = BaseApp.getBaseApplication();

    // Created with the activity, so subclasses may set it up before calling super.onCreate.
    private final ActivityHelper mActivityHelper = ActivityHelper.createInstance(this);

    private boolean active;

    public BaseApp getApp() {
        return app;
    }

    public ActivityHelper getActivityHelper() {
        return mActivityHelper;
    }

    /**
     * True between onResume and onPause.
     */
    public boolean isActive() {
        return active;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme and window features must be in place before the content is set.
        mActivityHelper.onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mActivityHelper.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (displayAds()) {
            Ads.onStart(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        active = true;
        // The app counts as in use while one of its screens is up (read by the pull service and
        // the server calls' reconnect).
        app.getUserPrefs().edit().setAppActive(true).commit();
        if (displayAds()) {
            Ads.onResume(this);
        }
    }

    @Override
    protected void onPause() {
        active = false;
        app.getUserPrefs().edit().setAppActive(false).commit();
        if (displayAds()) {
            Ads.onPause(this);
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        if (displayAds()) {
            Ads.onStop(this);
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (displayAds()) {
            Ads.onDestroy(this);
        }
        super.onDestroy();
    }

    @Override
    public MenuInflater getMenuInflater() {
        return mActivityHelper.getMenuInflater(super.getMenuInflater());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Screens that place the settings items themselves (home) keep them where they put them.
        if (menu.findItem(R.id.menu_settings) == null) {
            getMenuInflater().inflate(R.menu.default_menu_items, menu);
        }
        // Sharing invites others in the member's name, so it needs a member.
        if (!app.getUserPrefs().isLoggedIn()) {
            menu.removeItem(R.id.menu_share);
        }
        boolean show = mActivityHelper.onCreateOptionsMenu(menu);
        return super.onCreateOptionsMenu(menu) | show;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (itemId == R.id.menu_settings) {
            pushActivity(app.getSettingsActivityClass());
            return true;
        } else if (itemId == R.id.menu_share) {
            pushActivity(ActivityHelper.getTextPlusShareIntent(this));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSearchRequested() {
        return mActivityHelper.onSearchRequested() || super.onSearchRequested();
    }

    @Override
    public void invalidateOptionsMenu() {
        super.invalidateOptionsMenu();
        mActivityHelper.invalidateOptionsMenu();
    }

    // Navigation

    public void pushActivity(Class<?> cls) {
        pushActivity(new Intent(this, cls));
    }

    public void pushActivity(Class<?> cls, Bundle extras) {
        Intent intent = new Intent(this, cls);
        if (extras != null) {
            intent.putExtras(extras);
        }
        pushActivity(intent);
    }

    public void pushActivity(Intent intent) {
        openActivityOrFragment(null, intent, -1);
    }

    public void pushActivity(Intent intent, int requestCode) {
        openActivityOrFragment(null, intent, requestCode);
    }

    /**
     * Starts the activity the intent names; a result goes to the target fragment when one is
     * given. A request code below 0 asks for no result. Multi-pane screens may show a fragment
     * instead.
     */
    public void openActivityOrFragment(Fragment targetFragment, Intent intent, int requestCode) {
        if (targetFragment != null) {
            targetFragment.startActivityForResult(intent, requestCode);
        } else {
            startActivityForResult(intent, requestCode);
        }
    }

    public void openActivityOrFragment(Fragment targetFragment, Intent intent, int requestCode, boolean allowStateLoss) {
        openActivityOrFragment(targetFragment, intent, requestCode);
    }

    public void popActivity() {
        finish();
    }

    public void popActivity(int resultCode) {
        popActivity(null, resultCode);
    }

    /**
     * Finishes with the result code and, when given, the bundle as the result's extras.
     */
    public void popActivity(Bundle bundle, int resultCode) {
        finishWithResult(this, bundle, resultCode);
    }

    static void finishWithResult(Activity activity, Bundle bundle, int resultCode) {
        if (bundle == null) {
            activity.setResult(resultCode);
        } else {
            Intent result = new Intent();
            result.putExtras(bundle);
            activity.setResult(resultCode, result);
        }
        activity.finish();
    }

    public void popToActivity(Class<?> cls) {
        popToActivity(new Intent(this, cls));
    }

    /**
     * Goes back to the activity the intent names, dropping the ones above it; an instance that
     * already runs gets the intent through onNewIntent.
     */
    public void popToActivity(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        if (intent.getComponent() == null || !getClass().getName().equals(intent.getComponent().getClassName())) {
            finish();
        }
    }

    public void popToActivity(Intent intent, int resultCode) {
        setResult(resultCode);
        popToActivity(intent);
    }

    public void setActivity(Class<?> cls) {
        setActivity(new Intent(this, cls));
    }

    /**
     * Replaces this activity by the one the intent names.
     */
    public void setActivity(Intent intent) {
        startActivity(intent);
        finish();
    }

    // Dialogs kept as fragments, found again by their tag

    public void showDialog(String tag) {
        DialogFragment dialog = onCreateDialog(tag);
        if (dialog != null) {
            dialog.show(getSupportFragmentManager(), tag);
        }
    }

    /**
     * Makes the dialog fragment for the tag; null when there is none.
     */
    protected DialogFragment onCreateDialog(String tag) {
        return null;
    }

    // Screen helpers

    public void showAlert(int titleId, int messageId) {
        // Allowing state loss lets a request's late answer still show its alert.
        getSupportFragmentManager().beginTransaction()
                .add(AlertFragment.newInstance(titleId, messageId), ALERT_TAG)
                .commitAllowingStateLoss();
    }

    public void showNetworkErrorAlert() {
        showAlert(R.string.network_write_operation_error_title, R.string.network_write_operation_error_text);
    }

    /**
     * Shows an alert and leaves this screen when it is closed.
     */
    public void showAlertAndPopActivity(int titleId, int messageId) {
        new AlertDialog.Builder(this)
                .setTitle(titleId)
                .setMessage(messageId)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        popActivity();
                    }
                })
                .show();
    }

    /**
     * Shows an alert whose message is formatted with the given argument.
     */
    public void showAlert(int titleId, int messageId, String messageArg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (titleId != 0) {
            builder.setTitle(titleId);
        }
        builder.setMessage(getString(messageId, messageArg));
        builder.setPositiveButton(android.R.string.ok, null);
        builder.show();
    }

    /**
     * Turns the screen's views on or off, e.g. while a request is running.
     */
    public void setViewsEnabled(boolean enabled) {
        setViewsEnabled(findViewById(android.R.id.content), enabled);
    }

    static void setViewsEnabled(View view, boolean enabled) {
        if (view != null) {
            view.setEnabled(enabled);
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    setViewsEnabled(group.getChildAt(i), enabled);
                }
            }
        }
    }

    public void setSoftKeyboardVisible(View view, boolean visible) {
        setSoftKeyboardVisible(this, view, visible);
    }

    static void setSoftKeyboardVisible(Context context, View view, boolean visible) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (visible) {
            view.requestFocus();
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        } else {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Asks this screen's fragments to reload what they show, e.g. when a message arrived.
     */
    public void refresh() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof BaseFragment && fragment.isAdded()) {
                    ((BaseFragment) fragment).refresh();
                }
            }
        }
    }

    public int getVisibleHomeHeight() {
        return mActivityHelper.getVisibleHomeHeight();
    }

    // Banner ad, in screens whose layout has the ad frame

    /**
     * Whether this screen shows a banner ad; none by default.
     */
    protected boolean displayAds() {
        return false;
    }

    /**
     * Shows or hides the banner ad, e.g. while the keyboard is up.
     */
    public void setAdVisible(boolean visible) {
        View adFrame = findViewById(R.id.ad_frame);
        if (adFrame != null) {
            adFrame.setVisibility(visible && displayAds() && Ads.displayAds() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Puts the banner ad into the layout's ad frame when this screen shows ads.
     */
    protected void insertAd() {
        View adFrame = findViewById(R.id.ad_frame);
        if (adFrame != null && displayAds()) {
            adFrame.setVisibility(View.VISIBLE);
            Ads.insertAd(this, findViewById(R.id.ad_container));
        }
    }

    protected static Bundle intentToFragmentArguments(Intent intent) {
        Bundle arguments = new Bundle();
        if (intent != null && intent.getExtras() != null) {
            arguments.putAll(intent.getExtras());
        }
        return arguments;
    }
}
