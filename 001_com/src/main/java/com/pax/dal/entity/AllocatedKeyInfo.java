/*
 * Holds a logical id, a physical id and a sub type as ints that default to 0. The setters store
 * values without checks, so nothing here keeps the two ids consistent.
 */
package com.pax.dal.entity;

public class AllocatedKeyInfo {
    private int logicalId;
    private int physicalId;
    private int subType;

    public int getLogicalId() {
        return logicalId;
    }

    public void setLogicalId(int logicalId) {
        this.logicalId = logicalId;
    }

    public int getPhysicalId() {
        return physicalId;
    }

    public void setPhysicalId(int physicalId) {
        this.physicalId = physicalId;
    }

    public int getSubType() {
        return subType;
    }

    public void setSubType(int subType) {
        this.subType = subType;
    }
}
