/*
 * Checks that topUp starts an activity with the contract's top-up action and passes the amount as
 * an extra.
 */
package com.android.jv.ink.launcherink.aidllib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class YotaUserContractTest {

    @Test
    public void topUpStartsScreenWithAmountUnderContractKey() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        YotaUserContract.topUp(activity, 50);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(YotaUserContract.ACTION_TOP_UP, intent.getAction());
        // The amount is given as the int 50 but must arrive as the string "50" under TOP_UP_VALUE.
        assertEquals("50", intent.getStringExtra(YotaUserContract.TOP_UP_VALUE));
    }
}
