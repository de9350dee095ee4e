/*
 * Fragment with an empty body; all behavior is inherited from BaseRateDetailsFragment.
 */
package com.lorlavel.textplusgold.view.billing;

import com.lorlavel.tplib.view.billing.BaseRateDetailsFragment;

public class RateDetailsFragment extends BaseRateDetailsFragment {

}
