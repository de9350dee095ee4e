/*
 * Subclasses BasePeopleFragment unchanged, so all its behaviour comes from that base class.
 */
package com.lorlavel.textplusgold.view.people;

import com.lorlavel.tplib.view.people.BasePeopleFragment;

public class PeopleFragment extends BasePeopleFragment {
}
