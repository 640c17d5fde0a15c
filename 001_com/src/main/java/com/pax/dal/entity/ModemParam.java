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
    private int redialTimes;
    private int ssetup;
    private String telNo1;
    private String telNo2;
    private String telNo3;
    private int timeout;
    private int wt;
    private boolean dialBlocking;

    public int getAsyncMode() {
        return asyncMode;
    }

    public int getChdt() {
        return chdt;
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

    public int getDt1() {
        return dt1;
    }

    public int getDt2() {
        return dt2;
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

    public int getRedialTimes() {
        return redialTimes;
    }

    public int getSsetup() {
        return ssetup;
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

    public String getTelNo3() {
        return telNo3;
    }

    public int getTimeout() {
        return timeout;
    }

    public int getWt() {
        return wt;
    }

    public boolean isDialBlocking() {
        return dialBlocking;
    }

    public void setDialBlocking(boolean dialBlocking) {
        this.dialBlocking = dialBlocking;
    }
}
