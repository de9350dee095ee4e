/*
 * Declares no members, so all behaviour is inherited from BaseUserDetailsEditLocationActivity.
 */
package com.lorlavel.textplusgold.view.user;

import com.lorlavel.tplib.view.user.BaseUserDetailsEditLocationActivity;

public class UserDetailsEditLocationActivity extends BaseUserDetailsEditLocationActivity {
}
