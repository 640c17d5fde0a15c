/*
 * Three scanner positions with no stored value, at ordinals 0 to 2.
 */
package com.pax.dal.entity;

public enum EScannerType {
    FRONT,
    LEFT,
    EXTERNAL
}
