/*
 * Cipher modes with no byte field, whose ordinals 0 to 2 follow declaration order.
 */
package com.pax.dal.entity;

public enum ECryptOpt {
    ECB,
    CBC,
    OFB
}
