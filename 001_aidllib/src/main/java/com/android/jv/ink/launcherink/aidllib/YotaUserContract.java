/*
 * Opens the top-up screen for an amount through an implicit intent.
 */
package com.android.jv.ink.launcherink.aidllib;

import android.content.Context;
import android.content.Intent;

public class YotaUserContract {
    public static final String ACTION_TOP_UP = "android.accounts.intent.topup";
    public static final String TOP_UP_VALUE = "charge_value";

    public static void topUp(Context context, int amount) {
        Intent intent = new Intent();
        intent.setAction(ACTION_TOP_UP);
        // Appending to "" turns the int into text, so 500 travels as "500" and the receiver must
        // read a String.
        intent.putExtra(TOP_UP_VALUE, amount + "");
        context.startActivity(intent);
    }
}
