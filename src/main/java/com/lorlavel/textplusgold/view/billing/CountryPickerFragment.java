/*
 * Fragment with an empty body; all behavior is inherited from BaseCountryPickerFragment.
 */
package com.lorlavel.textplusgold.view.billing;

import com.lorlavel.tplib.view.billing.BaseCountryPickerFragment;

public class CountryPickerFragment extends BaseCountryPickerFragment {

}
