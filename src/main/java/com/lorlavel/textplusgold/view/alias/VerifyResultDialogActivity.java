/*
 * Activity with an empty body; all behavior is inherited from BaseVerifyResultDialogActivity.
 */
package com.lorlavel.textplusgold.view.alias;

import com.lorlavel.tplib.view.alias.BaseVerifyResultDialogActivity;

public class VerifyResultDialogActivity extends BaseVerifyResultDialogActivity {

}
