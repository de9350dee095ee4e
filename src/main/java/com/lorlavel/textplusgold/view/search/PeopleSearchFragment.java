/*
 * Subclasses BasePeopleSearchFragment unchanged, so all its behaviour comes from that base class.
 */
package com.lorlavel.textplusgold.view.search;

import com.lorlavel.tplib.view.search.BasePeopleSearchFragment;

public class PeopleSearchFragment extends BasePeopleSearchFragment {
}
