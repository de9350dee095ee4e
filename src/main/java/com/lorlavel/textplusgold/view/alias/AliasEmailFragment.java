/*
 * Fragment with an empty body; all behavior is inherited from BaseAliasEmailFragment.
 */
package com.lorlavel.textplusgold.view.alias;

import com.lorlavel.tplib.view.alias.BaseAliasEmailFragment;

public class AliasEmailFragment extends BaseAliasEmailFragment {

}
