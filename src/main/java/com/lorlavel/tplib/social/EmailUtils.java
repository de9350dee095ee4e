/*
 * Builds mailto SENDTO intents that carry a subject and body text, and either returns them or
 * starts them at once. The single-address and no-address overloads wrap their input in an array
 * and delegate to the array version.
 */
package com.lorlavel.tplib.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

public class EmailUtils {
	
	public static void openEmailClient(Context context, String subject, String emailtext) {
		openEmailClient(context, new String[]{}, subject, emailtext);
	}
	
	public static void openEmailClient(Context context, String emailaddress, String subject, String emailtext) {
		openEmailClient(context, new String[]{ emailaddress }, subject, emailtext);
	}
	
	public static void openEmailClient(Context context, String[] emailaddresses, String subject, String emailtext) {
	      
		// Recipients are joined with commas, so {"x", "y"} becomes the part "x,y". An empty array
		// gives an empty recipient part.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", TextUtils.join(",", emailaddresses), null));
		
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, emailtext);

		// An Activity context starts the client for a result with request code 1; any other
		// context uses startActivity in a new task.
		if(context instanceof Activity) {
			((Activity)context).startActivityForResult(intent, 1);
		} else {
			// Starting an activity from a context that is not an Activity needs a new task, which
			// this flag supplies.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	} 
	
	public static Intent getEmailIntent(String emailaddress, String subject, String emailtext) {
		return getEmailIntent(new String[]{ emailaddress }, subject, emailtext);		
	}
	
	/**
	 * Builds the same intent as openEmailClient but returns it unstarted, leaving flags and how to
	 * start it to the caller.
	 */
	public static Intent getEmailIntent(String[] emailaddresses, String subject, String emailtext) {
	      
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", TextUtils.join(",", emailaddresses), null));
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, emailtext);

		return intent;
	} 
}
