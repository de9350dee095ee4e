/*
 * Fragment with an empty body; all behavior is inherited from BaseAliasNumberFragment.
 */
package com.lorlavel.textplusgold.view.alias;

import com.lorlavel.tplib.view.alias.BaseAliasNumberFragment;

public class AliasNumberFragment extends BaseAliasNumberFragment{

}
