/*
 * Activity with an empty body; all behavior is inherited from BaseSubscriptionActivity.
 */
package com.lorlavel.textplusgold.view.billing;

import com.lorlavel.tplib.view.billing.BaseSubscriptionActivity;

public class SubscriptionActivity extends BaseSubscriptionActivity {

}
