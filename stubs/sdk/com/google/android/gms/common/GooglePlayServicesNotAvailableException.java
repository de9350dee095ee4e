// Stand-in for the Play services exception thrown when Play services are not on the device.
package com.google.android.gms.common;

/**
 * Stand-in for the Play services exception thrown when Play services are not on the device.
 */
public class GooglePlayServicesNotAvailableException extends Exception {
}
