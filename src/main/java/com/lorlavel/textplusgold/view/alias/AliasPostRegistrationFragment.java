/*
 * Fragment with an empty body; all behavior is inherited from BaseAliasPostRegistrationFragment.
 */
package com.lorlavel.textplusgold.view.alias;

import com.lorlavel.tplib.view.alias.BaseAliasPostRegistrationFragment;

public class AliasPostRegistrationFragment extends BaseAliasPostRegistrationFragment {

}
