/*
 * Holds the apn, username and password strings, each null until set. The setters store them as
 * given, and getPassword returns the same string unchanged.
 */
package com.pax.dal.entity;

public class MobileParam {
    private String apn;
    private String password;
    private String username;

    public String getApn() {
        return apn;
    }

    public void setApn(String apn) {
        this.apn = apn;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
