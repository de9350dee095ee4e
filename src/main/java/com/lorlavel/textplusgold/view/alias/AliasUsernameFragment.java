/*
 * Fragment with an empty body; all behavior is inherited from BaseAliasUsernameFragment.
 */
package com.lorlavel.textplusgold.view.alias;

import com.lorlavel.tplib.view.alias.BaseAliasUsernameFragment;

public class AliasUsernameFragment extends BaseAliasUsernameFragment {

}
