/*
 * Activity with an empty body; all behavior is inherited from BaseTpLinkActivity.
 */
package com.lorlavel.textplusgold.view;

import com.lorlavel.tplib.view.BaseTpLinkActivity;

public class TpLinkActivity extends BaseTpLinkActivity {

}
