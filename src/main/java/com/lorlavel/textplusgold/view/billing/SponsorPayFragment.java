/*
 * Fragment with an empty body; all behavior is inherited from BaseSponsorPayFragment.
 */
package com.lorlavel.textplusgold.view.billing;

import com.lorlavel.tplib.view.billing.BaseSponsorPayFragment;

public class SponsorPayFragment extends BaseSponsorPayFragment {

}
