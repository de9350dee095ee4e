// Stand-in for the marketing SDK's gender values.
package com.appboy.enums;

/**
 * Stand-in for the marketing SDK's gender values.
 */
public enum Gender {
    MALE,
    FEMALE
}
