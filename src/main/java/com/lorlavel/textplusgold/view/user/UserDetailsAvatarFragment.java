/*
 * Declares no members, so all behaviour is inherited from BaseUserDetailsAvatarFragment.
 */
package com.lorlavel.textplusgold.view.user;

import com.lorlavel.tplib.view.user.BaseUserDetailsAvatarFragment;

public class UserDetailsAvatarFragment extends BaseUserDetailsAvatarFragment {

}
