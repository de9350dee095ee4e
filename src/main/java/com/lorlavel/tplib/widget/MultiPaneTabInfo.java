/*
 * Describes a tab for a two-pane layout: the parent TabInfo keeps the list fragment and its
 * arguments, and this class adds the details fragment class and its arguments, which
 * setDetailsArgs can replace later.
 */
package com.lorlavel.tplib.widget;

import android.os.Bundle;

public class MultiPaneTabInfo extends TabInfo {
    protected final Class<?> detailsFragment;
    protected Bundle detailsArgs;

    MultiPaneTabInfo(Class<?> _listFragment, Bundle _listArgs, Class<?> _detailsFragment, Bundle _detailsArgs, String _tag, int _iconRes, CharSequence _text, boolean _spinner) {
        super(_listFragment, _listArgs, _tag, _iconRes, _text, _spinner);
        detailsFragment = _detailsFragment;
        detailsArgs = _detailsArgs;
    }

    public Class<?> getDetailsFragment() {
        return detailsFragment;
    }

    public Bundle getDetailsArgs() {
        return detailsArgs;
    }

    public void setDetailsArgs(Bundle args) {
        detailsArgs = args;
    }
}
