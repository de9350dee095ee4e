// Stand-in for the rewarded video SDK's "ad units ready" data; the stand-in never has any.
package com.supersonicads.sdk.data;

/**
 * Stand-in for the rewarded video SDK's "ad units ready" data; the stand-in never has any.
 */
public class AdUnitsReady {
}
