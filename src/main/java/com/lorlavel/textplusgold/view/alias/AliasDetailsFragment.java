/*
 * Fragment with an empty body; all behavior is inherited from BaseAliasDetailsFragment.
 */
package com.lorlavel.textplusgold.view.alias;

import com.lorlavel.tplib.view.alias.BaseAliasDetailsFragment;

public class AliasDetailsFragment extends BaseAliasDetailsFragment {

}
