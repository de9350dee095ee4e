// Stand-in for the marketing SDK's months.
package com.appboy.enums;

/**
 * Stand-in for the marketing SDK's months.
 */
public enum Month {
    JANUARY,
    FEBRUARY,
    MARCH,
    APRIL,
    MAY,
    JUNE,
    JULY,
    AUGUST,
    SEPTEMBER,
    OCTOBER,
    NOVEMBER,
    DECEMBER
}
