/*
 * Declares no members, so all behaviour is inherited from BaseUserDetailsEditFragment.
 */
package com.lorlavel.textplusgold.view.user;

import com.lorlavel.tplib.view.user.BaseUserDetailsEditFragment;

public class UserDetailsEditFragment extends BaseUserDetailsEditFragment {

}
