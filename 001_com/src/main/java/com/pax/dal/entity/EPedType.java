/*
 * Two PED kinds with no stored value, at ordinals 0 and 1.
 */
package com.pax.dal.entity;

public enum EPedType {
    INTERNAL,
    EXTERNAL_TYPEA
}
