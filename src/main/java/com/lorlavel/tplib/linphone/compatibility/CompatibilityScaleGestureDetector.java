package com.lorlavel.tplib.linphone.compatibility;

/**
 * The pinch detector that a {@link CompatibilityScaleGestureListener} is told about.
 */
public class CompatibilityScaleGestureDetector {
}
