package com.lorlavel.tplib.view;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import java.util.List;

/**
 * A screen with several panes: an activity launch that a subclass maps to a fragment (see
 * {@link #onSubstituteFragmentForActivityLaunch(String)}) shows that fragment in a pane instead.
 */
public abstract class BaseMultiPaneActivity extends BaseActivity {

    @Override
    public void openActivityOrFragment(Fragment targetFragment, Intent intent, int requestCode) {
        openActivityOrFragment(targetFragment, intent, requestCode, false);
    }

    @Override
    public void openActivityOrFragment(Fragment targetFragment, Intent intent, int requestCode, boolean allowStateLoss) {
        if (!replaceFragment(targetFragment, intent, requestCode, allowStateLoss)) {
            super.openActivityOrFragment(targetFragment, intent, requestCode);
        }
    }

    @Override
    public void popToActivity(Intent intent) {
        if (!replaceFragment(null, intent, -1, false)) {
            super.popToActivity(intent);
        }
    }

    @Override
    public void setActivity(Intent intent) {
        if (!replaceFragment(null, intent, -1, false)) {
            super.setActivity(intent);
        }
    }

    /**
     * Shows the fragment that stands for the intent's activity, if a subclass names one.
     */
    private boolean replaceFragment(Fragment targetFragment, Intent intent, int requestCode, boolean allowStateLoss) {
        List<ResolveInfo> resolveInfoList = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resolveInfoList) {
            FragmentReplaceInfo fri = onSubstituteFragmentForActivityLaunch(resolveInfo.activityInfo.name);
            if (fri != null) {
                Fragment fragment = Fragment.instantiate(this, fri.getFragmentClass().getName(), intentToFragmentArguments(intent));
                if (targetFragment != null && requestCode >= 0) {
                    fragment.setTargetFragment(targetFragment, requestCode);
                }

                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                onSetCustomFragmentAnimation(fm, ft, fragment);
                ft.replace(fri.getContainerId(), fragment, fri.getFragmentTag());
                onBeforeCommitReplaceFragment(fm, ft, fragment);
                if (allowStateLoss) {
                    ft.commitAllowingStateLoss();
                } else {
                    ft.commit();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Names the fragment and pane that stand in for the given activity; null launches it.
     */
    public FragmentReplaceInfo onSubstituteFragmentForActivityLaunch(String activityClassName) {
        return null;
    }

    /**
     * Called before the replacing fragment is put in, to set its transition.
     */
    protected void onSetCustomFragmentAnimation(FragmentManager fm, FragmentTransaction ft, Fragment fragment) {
    }

    /**
     * Called just before a fragment replacement is committed.
     */
    protected void onBeforeCommitReplaceFragment(FragmentManager fm, FragmentTransaction ft, Fragment fragment) {
    }

    /**
     * The fragment class, tag and pane that stand in for an activity.
     */
    public static class FragmentReplaceInfo {
        private final Class<?> mFragmentClass;
        private final String mFragmentTag;
        private final int mContainerId;

        public FragmentReplaceInfo(Class<?> fragmentClass, String fragmentTag, int containerId) {
            mFragmentClass = fragmentClass;
            mFragmentTag = fragmentTag;
            mContainerId = containerId;
        }

        public Class<?> getFragmentClass() {
            return mFragmentClass;
        }

        public String getFragmentTag() {
            return mFragmentTag;
        }

        public int getContainerId() {
            return mContainerId;
        }
    }
}
