package com.lorlavel.tplib.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.util.ActivityHelper;

/**
 * Base of every screen fragment: has an options menu, reaches the app and the hosting
 * {@link BaseActivity}'s navigation, and shows dialogs by id or, as dialog fragments, by tag.
 */
public abstract class BaseFragment extends Fragment {

    protected BaseApp app = BaseApp.getBaseApplication();

    private final SparseArray<Dialog> managedDialogs = new SparseArray<Dialog>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    public BaseApp getApp() {
        return app;
    }

    protected BaseActivity getBaseActivity() {
        return (BaseActivity) getActivity();
    }

    public ActivityHelper getActivityHelper() {
        return getBaseActivity().getActivityHelper();
    }

    public void setMenuItemVisible(Menu menu, int id, boolean visible) {
        getActivityHelper().setMenuItemVisible(menu, id, visible);
    }

    public void setTitle(int titleId) {
        getActivity().setTitle(titleId);
    }

    public void setTitle(String title) {
        getActivity().setTitle(title);
    }

    /** Does nothing once the fragment has left its activity, e.g. for a late answer. */
    public void invalidateOptionsMenu() {
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    public void setCustomActionBarView(View view) {
        getActivityHelper().setCustomActionBarView(view);
    }

    // Alerts are dropped when the fragment has left its activity, e.g. for a late answer.

    public void showAlert(int titleId, int messageId) {
        if (getActivity() != null) {
            getBaseActivity().showAlert(titleId, messageId);
        }
    }

    public void showAlert(int titleId, int messageId, String messageArg) {
        if (getActivity() != null) {
            getBaseActivity().showAlert(titleId, messageId, messageArg);
        }
    }

    public void showNetworkErrorAlert() {
        if (getActivity() != null) {
            getBaseActivity().showNetworkErrorAlert();
        }
    }

    /**
     * Reloads what the fragment shows; nothing by default.
     */
    public void refresh() {
    }

    public void setTextById(View parent, int id, String text) {
        ((TextView) parent.findViewById(id)).setText(text);
    }

    /**
     * Shows the unread count on the app's launcher icon, where the launcher takes such a count.
     */
    public void setApplicationIconBadgeNumber(long count) {
        if (getActivity() != null) {
            Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
            intent.putExtra("badge_count", (int) count);
            intent.putExtra("badge_count_package_name", getActivity().getPackageName());
            intent.putExtra("badge_count_class_name", app.getInitActivityClass().getName());
            getActivity().sendBroadcast(intent);
        }
    }

    /**
     * Turns this fragment's views on or off, e.g. while a request is running.
     */
    public void setViewsEnabled(boolean enabled) {
        BaseActivity.setViewsEnabled(getView(), enabled);
    }

    public void setSoftKeyboardVisible(View view, boolean visible) {
        BaseActivity.setSoftKeyboardVisible(getActivity(), view, visible);
    }

    /**
     * Does nothing once the fragment has left its activity: the posts screen calls this from a
     * layout listener that outlives the fragment when a tablet pane is replaced.
     */
    public void setAdVisible(boolean visible) {
        if (getBaseActivity() != null) {
            getBaseActivity().setAdVisible(visible);
        }
    }

    // Navigation through the hosting activity; results come back to this fragment.

    public void pushActivity(Class<?> cls) {
        pushActivity(new Intent(getActivity(), cls));
    }

    public void pushActivity(Class<?> cls, int requestCode) {
        pushActivity(new Intent(getActivity(), cls), requestCode);
    }

    public void pushActivity(Intent intent) {
        pushActivity(intent, -1);
    }

    public void pushActivity(Intent intent, int requestCode) {
        getBaseActivity().openActivityOrFragment(this, intent, requestCode);
    }

    public void popActivity() {
        getBaseActivity().popActivity();
    }

    public void popActivity(int resultCode) {
        getBaseActivity().popActivity(resultCode);
    }

    /**
     * Finishes with an OK result that carries the bundle.
     */
    public void popActivity(Bundle result) {
        getBaseActivity().popActivity(result, Activity.RESULT_OK);
    }

    public void popToActivity(Class<?> cls) {
        getBaseActivity().popToActivity(cls);
    }

    public void popToActivity(Intent intent) {
        getBaseActivity().popToActivity(intent);
    }

    public void popToActivity(Intent intent, int resultCode) {
        getBaseActivity().popToActivity(intent, resultCode);
    }

    public void setActivity(Intent intent) {
        getBaseActivity().setActivity(intent);
    }

    // Dialogs by id, kept like an activity's managed dialogs: onCreateDialog(int) makes each one
    // once, onPrepareDialog(int, Dialog) runs before every showing.

    public void showDialog(int id) {
        Dialog dialog = managedDialogs.get(id);
        if (dialog == null) {
            dialog = onCreateDialog(id);
            if (dialog == null) {
                return;
            }
            managedDialogs.put(id, dialog);
        }
        onPrepareDialog(id, dialog);
        dialog.show();
    }

    public void dismissDialog(int id) {
        Dialog dialog = managedDialogs.get(id);
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    protected Dialog onCreateDialog(int id) {
        return null;
    }

    protected void onPrepareDialog(int id, Dialog dialog) {
    }

    @Override
    public void onDestroy() {
        for (int i = 0; i < managedDialogs.size(); i++) {
            if (managedDialogs.valueAt(i).isShowing()) {
                managedDialogs.valueAt(i).dismiss();
            }
        }
        managedDialogs.clear();
        super.onDestroy();
    }

    // Dialogs by tag: onCreateDialog(String) makes the dialog fragment.

    public void showDialog(String tag) {
        DialogFragment dialog = onCreateDialog(tag);
        if (dialog != null) {
            dialog.show(getFragmentManager(), tag);
        }
    }

    protected DialogFragment onCreateDialog(String tag) {
        return null;
    }
}
