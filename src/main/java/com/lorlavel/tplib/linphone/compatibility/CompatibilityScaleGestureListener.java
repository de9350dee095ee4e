/*
 * Single-method callback that receives the CompatibilityScaleGestureDetector reporting a scale
 * gesture.
 */
package com.lorlavel.tplib.linphone.compatibility;

public interface CompatibilityScaleGestureListener {
	public boolean onScale(CompatibilityScaleGestureDetector detector);
}
