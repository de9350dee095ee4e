/*
 * Activity with an empty body; all behavior is inherited from BaseDialogActivity.
 */
package com.lorlavel.textplusgold.view;

import com.lorlavel.tplib.view.BaseDialogActivity;

public class DialogActivity extends BaseDialogActivity {

}
