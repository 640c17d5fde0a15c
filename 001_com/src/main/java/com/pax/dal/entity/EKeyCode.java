/*
 * Five key codes with no stored value, where NO_KEY is ordinal 0.
 */
package com.pax.dal.entity;

public enum EKeyCode {
    NO_KEY,
    KEY_STAR,
    KEY_ENTER,
    KEY_CLEAR,
    KEY_CANCEL
}
