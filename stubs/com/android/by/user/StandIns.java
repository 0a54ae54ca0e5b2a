/*
 * Registers the stand-in services with Robolectric for the intents that the helpers bind with.
 */
package com.android.by.user;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import org.robolectric.RuntimeEnvironment;

/**
 * Makes Robolectric bind an intent with this action and package to the given binder.
 */
public final class StandIns {
    private StandIns() {
    }

    public static void serve(String packageName, String action, IBinder service) {
        Intent intent = new Intent(action);
        intent.setPackage(packageName);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(packageName, action), service);
    }
}
