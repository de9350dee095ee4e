/*
 * Supplies the pane for BaseCallLogDetailsActivity: onCreatePane returns a new
 * CallLogDetailsFragment on each call, and everything else is inherited.
 */
package com.lorlavel.textplusgold.view.voice;

import android.support.v4.app.Fragment;

import com.lorlavel.tplib.view.voice.BaseCallLogDetailsActivity;

public class CallLogDetailsActivity extends BaseCallLogDetailsActivity {

   public CallLogDetailsActivity() {
   }

   @Override
   protected Fragment onCreatePane() {
      CallLogDetailsFragment frag = new CallLogDetailsFragment();
      return frag;
   }
}
