/*
 * ISys.getBaseInfo returns this object, which holds the strings mac, pn and sn. Each is null until
 * its setter runs, and nothing here validates them.
 */
package com.pax.dal.entity;

public class BaseInfo {
    private String mac;
    private String pn;
    private String sn;

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getPn() {
        return pn;
    }

    public void setPn(String pn) {
        this.pn = pn;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }
}
