package com.pax.dal.entity;

public class BaseInfo {
    private String mac;
    private String pn;
    private String sn;

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setPn(String pn) {
        this.pn = pn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }
}
