/*
 * Fragment with an empty body; all behavior is inherited from BaseSMSCodeFragment.
 */
package com.lorlavel.textplusgold.view.alias;

import com.lorlavel.tplib.view.alias.BaseSMSCodeFragment;

public class SMSCodeFragment extends BaseSMSCodeFragment {

}
