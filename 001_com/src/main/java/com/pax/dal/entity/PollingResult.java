/*
 * Holds one polling outcome: an EOperationType, an EReaderType, serial bytes and three track
 * strings. Nothing here ties the fields to each other. Unset fields stay null whatever the
 * operation type or reader type.
 */
package com.pax.dal.entity;

public class PollingResult {
    private PollingResult.EOperationType operationType;
    private EReaderType readerType;
    private byte[] serialInfo;
    private String track1;
    private String track2;
    private String track3;

    public PollingResult.EOperationType getOperationType() {
        return operationType;
    }

    public void setOperationType(PollingResult.EOperationType operationType) {
        this.operationType = operationType;
    }

    public EReaderType getReaderType() {
        return readerType;
    }

    public void setReaderType(EReaderType readerType) {
        this.readerType = readerType;
    }

    public byte[] getSerialInfo() {
        return serialInfo;
    }

    public void setSerialInfo(byte[] serialInfo) {
        this.serialInfo = serialInfo;
    }

    public String getTrack1() {
        return track1;
    }

    public void setTrack1(String track1) {
        this.track1 = track1;
    }

    public String getTrack2() {
        return track2;
    }

    public void setTrack2(String track2) {
        this.track2 = track2;
    }

    public String getTrack3() {
        return track3;
    }

    public void setTrack3(String track3) {
        this.track3 = track3;
    }

    /**
     * EOperationType stores no value, so by ordinal OK is 0, TIMEOUT is 1, CANCEL is 2 and PAUSE
     * is 3.
     */
    public enum EOperationType {
        OK,
        TIMEOUT,
        CANCEL,
        PAUSE
    }
}
