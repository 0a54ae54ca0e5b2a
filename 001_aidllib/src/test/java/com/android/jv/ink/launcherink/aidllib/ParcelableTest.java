/*
 * Writes each Parcelable into a Parcel, rewinds it, rebuilds the object through its CREATOR and
 * compares toString output, so every field must survive the round trip.
 */
package com.android.jv.ink.launcherink.aidllib;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParcelableTest {

    private static <T extends Parcelable> T roundTrip(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        // Writing leaves the read position at the end of the data; without rewinding,
        // createFromParcel would read nothing that was written.
        parcel.setDataPosition(0);
        T copy = creator.createFromParcel(parcel);
        // The copy already holds its own values, so the parcel can go back to the pool before the
        // copy is returned.
        parcel.recycle();
        return copy;
    }

    @Test
    public void balanceInfoComesBackWhole() {
        CyBalanceInfo info = new CyBalanceInfo();
        info.setAvaBalance(120);
        info.setCreateTime(1500000000000L);
        info.setFreezeBalance(30);
        info.setLastDealTime(1600000000000L);
        assertEquals(info.toString(), roundTrip(info, CyBalanceInfo.CREATOR).toString());
    }

    @Test
    public void userInfoComesBackWhole() {
        CyUserInfo info = new CyUserInfo();
        info.setUserId("u-1");
        info.setOpenId("o-2");
        assertEquals(info.toString(), roundTrip(info, CyUserInfo.CREATOR).toString());
    }
}
