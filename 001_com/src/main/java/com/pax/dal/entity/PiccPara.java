/*
 * Carries the settings that IPicc.readParam returns and IPicc.setParam accepts: fourteen byte
 * pairs, two strings and a reserved byte array. Each setting has a _val byte and a _w byte with
 * the same stem, for example a_modulate_val and a_modulate_w. Every setter stores its argument
 * unchecked. Nothing links the two members of a pair, so setting one leaves the other at its old
 * value, which is 0 on a new object. In an object that readParam returned, fields the caller
 * doesn't touch keep what readParam put there.
 */
package com.pax.dal.entity;

public class PiccPara {
    /**
     * The a_ group has four pairs, more than any other prefix: antenna gain, RxThreshold, conduct
     * and modulate.
     */
    private byte a_card_antenna_gain_val;
    private byte a_card_antenna_gain_w;
    private byte a_card_RxThreshold_val;
    private byte a_card_RxThreshold_w;
    private byte a_conduct_val;
    private byte a_conduct_w;
    private byte a_modulate_val;
    private byte a_modulate_w;
    /**
     * The b_ group has only antenna gain and modulate pairs, with no RxThreshold or conduct pair.
     */
    private byte b_card_antenna_gain_val;
    private byte b_card_antenna_gain_w;
    private byte b_modulate_val;
    private byte b_modulate_w;
    /**
     * Three unprefixed card_ pairs follow: buffer, RxThreshold and type check. card_RxThreshold is
     * a separate field from the a_ and f_ RxThreshold pairs.
     */
    private byte card_buffer_val;
    private byte card_buffer_w;
    private byte card_RxThreshold_val;
    private byte card_RxThreshold_w;
    private byte card_type_check_val;
    private byte card_type_check_w;
    /**
     * drvDate and drvVer are the only String fields, holding whatever text their setters got, or
     * null on a new object.
     */
    private String drvDate;
    private String drvVer;
    /**
     * The f_ group repeats b_ and adds an RxThreshold pair: antenna gain, RxThreshold and
     * modulate.
     */
    private byte f_card_antenna_gain_val;
    private byte f_card_antenna_gain_w;
    private byte f_card_RxThreshold_val;
    private byte f_card_RxThreshold_w;
    private byte f_modulate_val;
    private byte f_modulate_w;
    /**
     * m_conduct is the only m_ pair, parallel to a_conduct.
     */
    private byte m_conduct_val;
    private byte m_conduct_w;
    /**
     * reserved stores the caller's array reference as given, so later writes to that array show
     * through getReserved.
     */
    private byte[] reserved;
    /**
     * wait_retry_limit is the last pair, and like every byte field here it holds -128 to 127.
     */
    private byte wait_retry_limit_val;
    private byte wait_retry_limit_w;

    /**
     * Bytes come back signed: storing (byte) 0xC8, which is 200, reads back as -56, and
     * getA_card_antenna_gain_val() & 0xFF recovers 200. The same holds for every byte getter here.
     */
    public byte getA_card_antenna_gain_val() {
        return a_card_antenna_gain_val;
    }

    /**
     * An int argument needs an explicit cast, so setA_card_antenna_gain_val((byte) 300) stores 44,
     * the low eight bits of 300.
     */
    public void setA_card_antenna_gain_val(byte a_card_antenna_gain_val) {
        this.a_card_antenna_gain_val = a_card_antenna_gain_val;
    }

    public byte getA_card_antenna_gain_w() {
        return a_card_antenna_gain_w;
    }

    public void setA_card_antenna_gain_w(byte a_card_antenna_gain_w) {
        this.a_card_antenna_gain_w = a_card_antenna_gain_w;
    }

    /**
     * Accessor names keep the field spelling after the first letter. The pair
     * a_card_RxThreshold_val and _w therefore maps to getA_card_RxThreshold_val and
     * getA_card_RxThreshold_w.
     */
    public byte getA_card_RxThreshold_val() {
        return a_card_RxThreshold_val;
    }

    public void setA_card_RxThreshold_val(byte a_card_RxThreshold_val) {
        this.a_card_RxThreshold_val = a_card_RxThreshold_val;
    }

    public byte getA_card_RxThreshold_w() {
        return a_card_RxThreshold_w;
    }

    public void setA_card_RxThreshold_w(byte a_card_RxThreshold_w) {
        this.a_card_RxThreshold_w = a_card_RxThreshold_w;
    }

    public byte getA_conduct_val() {
        return a_conduct_val;
    }

    public void setA_conduct_val(byte a_conduct_val) {
        this.a_conduct_val = a_conduct_val;
    }

    public byte getA_conduct_w() {
        return a_conduct_w;
    }

    public void setA_conduct_w(byte a_conduct_w) {
        this.a_conduct_w = a_conduct_w;
    }

    public byte getA_modulate_val() {
        return a_modulate_val;
    }

    public void setA_modulate_val(byte a_modulate_val) {
        this.a_modulate_val = a_modulate_val;
    }

    public byte getA_modulate_w() {
        return a_modulate_w;
    }

    public void setA_modulate_w(byte a_modulate_w) {
        this.a_modulate_w = a_modulate_w;
    }

    public byte getB_card_antenna_gain_val() {
        return b_card_antenna_gain_val;
    }

    public void setB_card_antenna_gain_val(byte b_card_antenna_gain_val) {
        this.b_card_antenna_gain_val = b_card_antenna_gain_val;
    }

    public byte getB_card_antenna_gain_w() {
        return b_card_antenna_gain_w;
    }

    public void setB_card_antenna_gain_w(byte b_card_antenna_gain_w) {
        this.b_card_antenna_gain_w = b_card_antenna_gain_w;
    }

    public byte getB_modulate_val() {
        return b_modulate_val;
    }

    public void setB_modulate_val(byte b_modulate_val) {
        this.b_modulate_val = b_modulate_val;
    }

    public byte getB_modulate_w() {
        return b_modulate_w;
    }

    public void setB_modulate_w(byte b_modulate_w) {
        this.b_modulate_w = b_modulate_w;
    }

    public byte getCard_buffer_val() {
        return card_buffer_val;
    }

    public void setCard_buffer_val(byte card_buffer_val) {
        this.card_buffer_val = card_buffer_val;
    }

    public byte getCard_buffer_w() {
        return card_buffer_w;
    }

    public void setCard_buffer_w(byte card_buffer_w) {
        this.card_buffer_w = card_buffer_w;
    }

    public byte getCard_RxThreshold_val() {
        return card_RxThreshold_val;
    }

    public void setCard_RxThreshold_val(byte card_RxThreshold_val) {
        this.card_RxThreshold_val = card_RxThreshold_val;
    }

    public byte getCard_RxThreshold_w() {
        return card_RxThreshold_w;
    }

    public void setCard_RxThreshold_w(byte card_RxThreshold_w) {
        this.card_RxThreshold_w = card_RxThreshold_w;
    }

    public byte getCard_type_check_val() {
        return card_type_check_val;
    }

    public void setCard_type_check_val(byte card_type_check_val) {
        this.card_type_check_val = card_type_check_val;
    }

    public byte getCard_type_check_w() {
        return card_type_check_w;
    }

    public void setCard_type_check_w(byte card_type_check_w) {
        this.card_type_check_w = card_type_check_w;
    }

    public String getDrvDate() {
        return drvDate;
    }

    public void setDrvDate(String drvDate) {
        this.drvDate = drvDate;
    }

    public String getDrvVer() {
        return drvVer;
    }

    public void setDrvVer(String drvVer) {
        this.drvVer = drvVer;
    }

    public byte getF_card_antenna_gain_val() {
        return f_card_antenna_gain_val;
    }

    public void setF_card_antenna_gain_val(byte f_card_antenna_gain_val) {
        this.f_card_antenna_gain_val = f_card_antenna_gain_val;
    }

    public byte getF_card_antenna_gain_w() {
        return f_card_antenna_gain_w;
    }

    public void setF_card_antenna_gain_w(byte f_card_antenna_gain_w) {
        this.f_card_antenna_gain_w = f_card_antenna_gain_w;
    }

    public byte getF_card_RxThreshold_val() {
        return f_card_RxThreshold_val;
    }

    public void setF_card_RxThreshold_val(byte f_card_RxThreshold_val) {
        this.f_card_RxThreshold_val = f_card_RxThreshold_val;
    }

    public byte getF_card_RxThreshold_w() {
        return f_card_RxThreshold_w;
    }

    public void setF_card_RxThreshold_w(byte f_card_RxThreshold_w) {
        this.f_card_RxThreshold_w = f_card_RxThreshold_w;
    }

    public byte getF_modulate_val() {
        return f_modulate_val;
    }

    public void setF_modulate_val(byte f_modulate_val) {
        this.f_modulate_val = f_modulate_val;
    }

    public byte getF_modulate_w() {
        return f_modulate_w;
    }

    public void setF_modulate_w(byte f_modulate_w) {
        this.f_modulate_w = f_modulate_w;
    }

    public byte getM_conduct_val() {
        return m_conduct_val;
    }

    public void setM_conduct_val(byte m_conduct_val) {
        this.m_conduct_val = m_conduct_val;
    }

    public byte getM_conduct_w() {
        return m_conduct_w;
    }

    public void setM_conduct_w(byte m_conduct_w) {
        this.m_conduct_w = m_conduct_w;
    }

    /**
     * Returns the same array object, not a copy, so writes into it change this object's reserved
     * bytes.
     */
    public byte[] getReserved() {
        return reserved;
    }

    /**
     * Accepts null or an array of any length, and nothing here fixes the reserved size.
     */
    public void setReserved(byte[] reserved) {
        this.reserved = reserved;
    }

    public byte getWait_retry_limit_val() {
        return wait_retry_limit_val;
    }

    public void setWait_retry_limit_val(byte wait_retry_limit_val) {
        this.wait_retry_limit_val = wait_retry_limit_val;
    }

    public byte getWait_retry_limit_w() {
        return wait_retry_limit_w;
    }

    public void setWait_retry_limit_w(byte wait_retry_limit_w) {
        this.wait_retry_limit_w = wait_retry_limit_w;
    }
}
