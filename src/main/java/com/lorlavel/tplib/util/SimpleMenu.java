package com.lorlavel.tplib.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import java.util.ArrayList;

/**
 * A plain menu of items kept in a list, enough for the compat action bar to read an activity's
 * options menu before Honeycomb. Sub menus are not supported.
 */
public class SimpleMenu implements Menu {

    private final Context mContext;
    private final ArrayList<SimpleMenuItem> mItems = new ArrayList<SimpleMenuItem>();

    public SimpleMenu(Context context) {
        mContext = context;
    }

    public MenuItem add(CharSequence title) {
        return addInternal(0, 0, title);
    }

    public MenuItem add(int titleRes) {
        return addInternal(0, 0, mContext.getString(titleRes));
    }

    public MenuItem add(int groupId, int itemId, int order, CharSequence title) {
        return addInternal(itemId, order, title);
    }

    public MenuItem add(int groupId, int itemId, int order, int titleRes) {
        return addInternal(itemId, order, mContext.getString(titleRes));
    }

    /**
     * Adds the item after the last one whose order is not greater.
     */
    private MenuItem addInternal(int itemId, int order, CharSequence title) {
        SimpleMenuItem item = new SimpleMenuItem(this, itemId, order, title);
        int index = mItems.size();
        while (index > 0 && mItems.get(index - 1).getOrder() > order) {
            index--;
        }
        mItems.add(index, item);
        return item;
    }

    public void removeItem(int id) {
        int index = findItemIndex(id);
        if (index >= 0) {
            mItems.remove(index);
        }
    }

    public void removeGroup(int groupId) {
        throw new UnsupportedOperationException("This operation is not supported for SimpleMenu");
    }

    public void clear() {
        mItems.clear();
    }

    public MenuItem findItem(int id) {
        int index = findItemIndex(id);
        return index >= 0 ? mItems.get(index) : null;
    }

    private int findItemIndex(int id) {
        for (int i = 0; i < mItems.size(); i++) {
            if (mItems.get(i).getItemId() == id) {
                return i;
            }
        }
        return -1;
    }

    public int size() {
        return mItems.size();
    }

    public MenuItem getItem(int index) {
        return mItems.get(index);
    }

    public boolean hasVisibleItems() {
        for (SimpleMenuItem item : mItems) {
            if (item.isVisible()) {
                return true;
            }
        }
        return false;
    }

    // Unsupported operations.

    public SubMenu addSubMenu(CharSequence title) {
        throw new UnsupportedOperationException("This operation is not supported for SimpleMenu");
    }

    public SubMenu addSubMenu(int titleRes) {
        throw new UnsupportedOperationException("This operation is not supported for SimpleMenu");
    }

    public SubMenu addSubMenu(int groupId, int itemId, int order, CharSequence title) {
        throw new UnsupportedOperationException("This operation is not supported for SimpleMenu");
    }

    public SubMenu addSubMenu(int groupId, int itemId, int order, int titleRes) {
        throw new UnsupportedOperationException("This operation is not supported for SimpleMenu");
    }

    public int addIntentOptions(int groupId, int itemId, int order, ComponentName caller, Intent[] specifics,
            Intent intent, int flags, MenuItem[] outSpecificItems) {
        throw new UnsupportedOperationException("This operation is not supported for SimpleMenu");
    }

    public void setGroupCheckable(int group, boolean checkable, boolean exclusive) {
    }

    public void setGroupVisible(int group, boolean visible) {
    }

    public void setGroupEnabled(int group, boolean enabled) {
    }

    public void close() {
    }

    public boolean performShortcut(int keyCode, KeyEvent event, int flags) {
        return false;
    }

    public boolean isShortcutKey(int keyCode, KeyEvent event) {
        return false;
    }

    public boolean performIdentifierAction(int id, int flags) {
        return false;
    }

    public void setQwertyMode(boolean isQwerty) {
    }

    /**
     * An item of a {@link SimpleMenu}: id, order, title, icon and the visible/enabled state.
     */
    public static class SimpleMenuItem implements MenuItem {

        private final SimpleMenu mMenu;
        private final int mId;
        private final int mOrder;
        private CharSequence mTitle;
        private CharSequence mTitleCondensed;
        private Drawable mIcon;
        private int mIconRes;
        private Intent mIntent;
        private boolean mEnabled = true;
        private boolean mVisible = true;
        private boolean mCheckable;
        private boolean mChecked;
        private char mNumericShortcut;
        private char mAlphabeticShortcut;

        SimpleMenuItem(SimpleMenu menu, int id, int order, CharSequence title) {
            mMenu = menu;
            mId = id;
            mOrder = order;
            mTitle = title;
        }

        public int getItemId() {
            return mId;
        }

        public int getGroupId() {
            return 0;
        }

        public int getOrder() {
            return mOrder;
        }

        public MenuItem setTitle(CharSequence title) {
            mTitle = title;
            return this;
        }

        public MenuItem setTitle(int titleRes) {
            return setTitle(mMenu.mContext.getString(titleRes));
        }

        public CharSequence getTitle() {
            return mTitle;
        }

        public MenuItem setTitleCondensed(CharSequence title) {
            mTitleCondensed = title;
            return this;
        }

        public CharSequence getTitleCondensed() {
            return mTitleCondensed != null ? mTitleCondensed : mTitle;
        }

        public MenuItem setIcon(Drawable icon) {
            mIconRes = 0;
            mIcon = icon;
            return this;
        }

        public MenuItem setIcon(int iconResId) {
            mIcon = null;
            mIconRes = iconResId;
            return this;
        }

        public Drawable getIcon() {
            if (mIcon != null) {
                return mIcon;
            }
            if (mIconRes != 0) {
                return mMenu.mContext.getResources().getDrawable(mIconRes);
            }
            return null;
        }

        public MenuItem setIntent(Intent intent) {
            mIntent = intent;
            return this;
        }

        public Intent getIntent() {
            return mIntent;
        }

        public MenuItem setShortcut(char numericChar, char alphaChar) {
            mNumericShortcut = numericChar;
            mAlphabeticShortcut = alphaChar;
            return this;
        }

        public MenuItem setNumericShortcut(char numericChar) {
            mNumericShortcut = numericChar;
            return this;
        }

        public char getNumericShortcut() {
            return mNumericShortcut;
        }

        public MenuItem setAlphabeticShortcut(char alphaChar) {
            mAlphabeticShortcut = alphaChar;
            return this;
        }

        public char getAlphabeticShortcut() {
            return mAlphabeticShortcut;
        }

        public MenuItem setCheckable(boolean checkable) {
            mCheckable = checkable;
            return this;
        }

        public boolean isCheckable() {
            return mCheckable;
        }

        public MenuItem setChecked(boolean checked) {
            mChecked = checked;
            return this;
        }

        public boolean isChecked() {
            return mChecked;
        }

        public MenuItem setVisible(boolean visible) {
            mVisible = visible;
            return this;
        }

        public boolean isVisible() {
            return mVisible;
        }

        public MenuItem setEnabled(boolean enabled) {
            mEnabled = enabled;
            return this;
        }

        public boolean isEnabled() {
            return mEnabled;
        }

        public boolean hasSubMenu() {
            return false;
        }

        public SubMenu getSubMenu() {
            return null;
        }

        public MenuItem setOnMenuItemClickListener(OnMenuItemClickListener menuItemClickListener) {
            return this;
        }

        public ContextMenu.ContextMenuInfo getMenuInfo() {
            return null;
        }

        public void setShowAsAction(int actionEnum) {
        }

        public MenuItem setShowAsActionFlags(int actionEnum) {
            return this;
        }

        public MenuItem setActionView(View view) {
            return this;
        }

        public MenuItem setActionView(int resId) {
            return this;
        }

        public View getActionView() {
            return null;
        }

        public MenuItem setActionProvider(ActionProvider actionProvider) {
            return this;
        }

        public ActionProvider getActionProvider() {
            return null;
        }

        public boolean expandActionView() {
            return false;
        }

        public boolean collapseActionView() {
            return false;
        }

        public boolean isActionViewExpanded() {
            return false;
        }

        public MenuItem setOnActionExpandListener(OnActionExpandListener listener) {
            return this;
        }
    }
}
