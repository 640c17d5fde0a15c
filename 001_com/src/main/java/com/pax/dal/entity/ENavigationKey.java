/*
 * The keys that ISys.enableNavigationKey and isNavigationKeyEnabled take, with no stored value.
 */
package com.pax.dal.entity;

public enum ENavigationKey {
    BACK,
    HOME,
    RECENT
}
