/*
 * Holds a user's id and open id and carries them between processes as a Parcelable: writeToParcel
 * writes the two strings, and CREATOR rebuilds the object through the Parcel constructor, which
 * reads them back in the same order.
 */
package com.android.jv.ink.launcherink.aidllib;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The ids of the signed-in user passed across the AIDL boundary after login.
 */
public class CyUserInfo implements Parcelable {
    /**
     * userId:用户 id
     * openId:开放平台 id
     */
    private String userId;
    private String openId;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    @Override
    public String toString() {
        // ParcelableTest compares the toString of an original and its parceled copy, so every
        // field that must survive the round trip has to appear here.
        return "CyUserInfo{" +
                "userId='" + userId + '\'' +
                ", openId='" + openId + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        // Returns 0 because the object holds only strings and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor.
        dest.writeString(this.userId);
        dest.writeString(this.openId);
    }

    public CyUserInfo() {
    }

    protected CyUserInfo(Parcel in) {
        this.userId = in.readString();
        this.openId = in.readString();
    }

    /**
     * Android finds this public static field by name when it unparcels a CyUserInfo sent over the
     * AIDL interface.
     */
    public static final Parcelable.Creator<CyUserInfo> CREATOR = new Parcelable.Creator<CyUserInfo>() {
        @Override
        public CyUserInfo createFromParcel(Parcel source) {
            return new CyUserInfo(source);
        }

        @Override
        public CyUserInfo[] newArray(int size) {
            return new CyUserInfo[size];
        }
    };
}
