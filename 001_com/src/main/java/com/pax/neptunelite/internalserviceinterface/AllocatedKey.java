/*
 * Holds a record of a package, type, sub-type, logical and physical id, reserved flag and app name
 * that can cross a Binder boundary as a Parcelable. writeToParcel and the private Parcel
 * constructor must keep the same field order, since the parcel is read back by position. CREATOR
 * is how the framework rebuilds a received instance through that constructor.
 */
package com.pax.neptunelite.internalserviceinterface;

import android.os.Parcel;
import android.os.Parcelable;

public class AllocatedKey implements Parcelable {
    private String packageName;
    private int type;
    private int subType;
    private int logicalId;
    private int physicalId;
    private boolean reserved;
    private String appName = "appName";

    /**
     * Unset numbers are -1 and strings empty; the "appName" field initializer is overwritten by
     * both constructors.
     */
    public AllocatedKey() {
        packageName = "";
        type = -1;
        subType = -1;
        logicalId = -1;         //logicalId
        physicalId = -1;          //physicalId
        reserved = false;
        appName = "";
    }

    public String getPackageName() {
        return packageName;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getSubType() {
        return subType;
    }

    public void setSubType(int subType) {
        this.subType = subType;
    }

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

    public boolean isReserved() {
        return reserved;
    }

    public void setReserved(boolean reserved) {
        this.reserved = reserved;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(getPackageName());
        out.writeInt(getType());
        out.writeInt(getSubType());
        out.writeInt(getLogicalId());
        out.writeInt(getPhysicalId());
        // The flag travels as a one-element boolean array, so the reader must read it into an
        // array of the same length, as the Parcel constructor does.
        out.writeBooleanArray(new boolean[]{isReserved()});
        out.writeString(getAppName());
    }

    private AllocatedKey(Parcel in) {
        setPackageName(in.readString());
        setType(in.readInt());
        setSubType(in.readInt());
        setLogicalId(in.readInt());
        setPhysicalId(in.readInt());
        // Reads follow writeToParcel exactly: string, four ints, the flag array, then the app
        // name; reordering either side corrupts every later field.
        boolean[] temp = new boolean[1];
        in.readBooleanArray(temp);
        setReserved(temp[0]);
        setAppName(in.readString());
    }

    /**
     * Required by the Parcelable contract; it is what unpacks an AllocatedKey that arrives in a
     * Binder call or Bundle.
     */
    public static final Creator<AllocatedKey> CREATOR = new Creator<AllocatedKey>() {
        public AllocatedKey createFromParcel(Parcel in) {
            return new AllocatedKey(in);
        }

        public AllocatedKey[] newArray(int size) {
            return new AllocatedKey[size];
        }
    };

}
