// Stand-in for the Play services exception thrown when Play services need an update or repair; the stand-in never throws it (there are no Play services to repair).
package com.google.android.gms.common;

/**
 * Stand-in for the Play services exception thrown when Play services need an update or repair;
 * the stand-in never throws it (there are no Play services to repair).
 */
public class GooglePlayServicesRepairableException extends Exception {
}
