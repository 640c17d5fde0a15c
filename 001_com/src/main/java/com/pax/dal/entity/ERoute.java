/*
 * Three routes with no stored value, at ordinals 0 to 2.
 */
package com.pax.dal.entity;

public enum ERoute {
    ETHERNET,
    WIFI,
    MOBILE
}
