/*
 * Declares no members, so all behaviour is inherited from BaseUserDetailsFragment.
 */
package com.lorlavel.textplusgold.view.user;

import com.lorlavel.tplib.view.user.BaseUserDetailsFragment;

public class UserDetailsFragment extends BaseUserDetailsFragment {
}
