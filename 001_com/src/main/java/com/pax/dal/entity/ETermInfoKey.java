/*
 * Thirteen keys for the map that ISys.getTermInfo returns, with no stored values.
 */
package com.pax.dal.entity;

public enum ETermInfoKey {
    MODEL,
    SN,
    CSN,
    AP_VER,
    SP_VER,
    BIOS_VER,
    MON_VER,
    MAINB_VER,
    PORTB_CFG,
    EXTB_CFG,
    MAGB_CFG,
    RF_TYPE,
    RPC_VER
}
