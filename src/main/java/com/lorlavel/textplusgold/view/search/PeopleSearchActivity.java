/*
 * Extends BasePeopleSearchActivity; onCreatePane returns a new PeopleSearchFragment each time it
 * is called.
 */
package com.lorlavel.textplusgold.view.search;

import android.support.v4.app.Fragment;

import com.lorlavel.tplib.view.search.BasePeopleSearchActivity;

public class PeopleSearchActivity extends BasePeopleSearchActivity {
	@Override
	protected Fragment onCreatePane() {
		return new PeopleSearchFragment();
	}
}
