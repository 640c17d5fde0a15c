/*
 * Holds modem settings as plain fields: eleven ints, four strings and one boolean, each with a
 * getter and a setter that store values unchecked. A new object has every int at 0, every string
 * null and dialBlocking false. Any field the caller skips therefore carries those defaults. No
 * method here reads one field to compute another.
 */
package com.pax.dal.entity;

public class ModemParam {
    private int asyncMode;
    private int chdt;
    private int delayTime;
    private int dp;
    private int dt1;
    private int dt2;
    private String extNum;
    private int ht;
    /**
     * redialTimes, timeout and delayTime are ints with no unit or range enforced here, and
     * negative values are stored as given.
     */
    private int redialTimes;
    private int ssetup;
    /**
     * The three telNo strings are separate fields. Nothing here orders them or requires telNo2 or
     * telNo3 when telNo1 is set.
     */
    private String telNo1;
    private String telNo2;
    private String telNo3;
    private int timeout;
    private int wt;
    /**
     * dialBlocking is the only boolean, and isDialBlocking returns false until
     * setDialBlocking(true) runs.
     */
    private boolean dialBlocking;

    public int getAsyncMode() {
        return asyncMode;
    }

    public void setAsyncMode(int asyncMode) {
        this.asyncMode = asyncMode;
    }

    public int getChdt() {
        return chdt;
    }

    public void setChdt(int chdt) {
        this.chdt = chdt;
    }

    public int getDelayTime() {
        return delayTime;
    }

    public void setDelayTime(int delayTime) {
        this.delayTime = delayTime;
    }

    public int getDp() {
        return dp;
    }

    public void setDp(int dp) {
        this.dp = dp;
    }

    public int getDt1() {
        return dt1;
    }

    public void setDt1(int dt1) {
        this.dt1 = dt1;
    }

    public int getDt2() {
        return dt2;
    }

    public void setDt2(int dt2) {
        this.dt2 = dt2;
    }

    public String getExtNum() {
        return extNum;
    }

    public void setExtNum(String extNum) {
        this.extNum = extNum;
    }

    public int getHt() {
        return ht;
    }

    public void setHt(int ht) {
        this.ht = ht;
    }

    public int getRedialTimes() {
        return redialTimes;
    }

    public void setRedialTimes(int redialTimes) {
        this.redialTimes = redialTimes;
    }

    public int getSsetup() {
        return ssetup;
    }

    public void setSsetup(int ssetup) {
        this.ssetup = ssetup;
    }

    public String getTelNo1() {
        return telNo1;
    }

    public void setTelNo1(String telNo1) {
        this.telNo1 = telNo1;
    }

    public String getTelNo2() {
        return telNo2;
    }

    public void setTelNo2(String telNo2) {
        this.telNo2 = telNo2;
    }

    public String getTelNo3() {
        return telNo3;
    }

    public void setTelNo3(String telNo3) {
        this.telNo3 = telNo3;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getWt() {
        return wt;
    }

    public void setWt(int wt) {
        this.wt = wt;
    }

    public boolean isDialBlocking() {
        return dialBlocking;
    }

    public void setDialBlocking(boolean dialBlocking) {
        this.dialBlocking = dialBlocking;
    }
}
