/*
 * Fragment with an empty body; all behavior is inherited from BaseSimpleWebviewFragment.
 */
package com.lorlavel.textplusgold.view;

import com.lorlavel.tplib.view.BaseSimpleWebviewFragment;

public class SimpleWebviewFragment extends BaseSimpleWebviewFragment {

}
