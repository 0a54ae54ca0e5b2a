/*
 * Holds one account's balance figures and carries them between processes as a Parcelable.
 * writeToParcel and the Parcel constructor must keep the same field order, int, long, int, long,
 * or every field after the first mismatch is read wrongly; CREATOR is what the framework uses to
 * rebuild instances on the receiving side.
 */
package com.android.jv.ink.launcherink.aidllib;

import android.os.Parcel;
import android.os.Parcelable;

public class CyBalanceInfo implements Parcelable {
    /**
     * avaBalance:可用余额
     * createTime:账户创建时间
     * freezeBalance:冻结金额
     * lastDealTime:最后交易时间
     */
    private int avaBalance = 0;
    private long createTime = 0;
    private int freezeBalance = 0;
    private long lastDealTime = 0;

    public int getAvaBalance() {
        return avaBalance;
    }

    public void setAvaBalance(int avaBalance) {
        this.avaBalance = avaBalance;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public int getFreezeBalance() {
        return freezeBalance;
    }

    public void setFreezeBalance(int freezeBalance) {
        this.freezeBalance = freezeBalance;
    }

    public long getLastDealTime() {
        return lastDealTime;
    }

    public void setLastDealTime(long lastDealTime) {
        this.lastDealTime = lastDealTime;
    }

    @Override
    public String toString() {
        return "CyBalanceInfo{" +
                "avaBalance=" + avaBalance +
                ", createTime=" + createTime +
                ", freezeBalance=" + freezeBalance +
                ", lastDealTime=" + lastDealTime +
                '}';
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here is the contract that the Parcel constructor below reads back.
        dest.writeInt(this.avaBalance);
        dest.writeLong(this.createTime);
        dest.writeInt(this.freezeBalance);
        dest.writeLong(this.lastDealTime);
    }

    public CyBalanceInfo() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them.
     */
    protected CyBalanceInfo(Parcel in) {
        this.avaBalance = in.readInt();
        this.createTime = in.readLong();
        this.freezeBalance = in.readInt();
        this.lastDealTime = in.readLong();
    }

    public static final Parcelable.Creator<CyBalanceInfo> CREATOR = new Parcelable.Creator<CyBalanceInfo>() {
        @Override
        public CyBalanceInfo createFromParcel(Parcel source) {
            return new CyBalanceInfo(source);
        }

        @Override
        public CyBalanceInfo[] newArray(int size) {
            return new CyBalanceInfo[size];
        }
    };
}
