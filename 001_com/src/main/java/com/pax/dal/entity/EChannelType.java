/*
 * Five channel kinds with no stored value, whose ordinals run 0 to 4 in order.
 */
package com.pax.dal.entity;

public enum EChannelType {
    LAN,
    WIFI,
    BT,
    MOBILE,
    MODEM
}
