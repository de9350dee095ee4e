/*
 * Fragment with an empty body; all behavior is inherited from BaseRatesFragment.
 */
package com.lorlavel.textplusgold.view.billing;

import com.lorlavel.tplib.view.billing.BaseRatesFragment;

public class RatesFragment extends BaseRatesFragment {
}
