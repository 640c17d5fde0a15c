/*
 * IPicc.detect returns this object. It holds serialInfo and other as byte arrays and cardType and
 * cID as single bytes, all set without checks.
 */
package com.pax.dal.entity;

public class PiccCardInfo {
    private byte[] serialInfo;
    private byte cardType;
    /**
     * cID is a byte, like the cid parameter of IPicc.isoCommand and isoCommandByApdu.
     */
    private byte cID;
    private byte[] other;

    public byte[] getSerialInfo() {
        return serialInfo;
    }

    public void setSerialInfo(byte[] serialInfo) {
        this.serialInfo = serialInfo;
    }

    public byte getCardType() {
        return cardType;
    }

    public void setCardType(byte cardType) {
        this.cardType = cardType;
    }

    public byte getCID() {
        return cID;
    }

    public void setCID(byte cID) {
        this.cID = cID;
    }

    public byte[] getOther() {
        return other;
    }

    public void setOther(byte[] other) {
        this.other = other;
    }
}
