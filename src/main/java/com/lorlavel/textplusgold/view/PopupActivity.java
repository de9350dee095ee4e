/*
 * Activity with an empty body; all behavior is inherited from BasePopupActivity.
 */
package com.lorlavel.textplusgold.view;

import com.lorlavel.tplib.view.BasePopupActivity;

public class PopupActivity extends BasePopupActivity {

}
