/*
 * main checks that there are exactly five arguments, passes them through a system property, runs
 * this class as a JUnit test under Robolectric, prints any failures and exits with 0 or 1. run()
 * reads the arguments back and creates an account with the ids and token, registers the user and
 * pay services, and starts ExampleActivity with the amount. It then idles the main looper so the
 * whole callback chain runs, prints the top-up intent the chain started, and destroys the
 * activity.
 */
package com.android.jv.ink.launcherink.aidllib.example;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.android.by.user.AidlService;
import com.android.by.user.PayAidlService;
import com.android.by.user.StandIns;
import com.android.jv.ink.launcherink.aidllib.AccountUtils;
import com.android.jv.ink.launcherink.aidllib.CyPayHelper;
import com.android.jv.ink.launcherink.aidllib.CyUserHelper;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The host: runs ExampleActivity under Robolectric with the stand-in services and one account
 * from the command line: account name, user id, open id, token and top-up amount.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleMain {
    // The sandbox loads its own copy of this class, so the arguments travel as a system property.
    private static final String ARGS = "example.args";

    public static void main(String[] args) {
        // Exits with status 2 on a wrong argument count, keeping it apart from status 1 for a
        // failed run.
        if (args.length != 5) {
            System.err.println("usage: ExampleMain <account name> <user id> <open id> <token> <amount>");
            System.exit(2);
        }
        // Joined with newlines and split again in run(): for example, Reader u-1 o-1 t-1 50
        // becomes "Reader\nu-1\no-1\nt-1\n50". An argument that itself contains a newline would
        // shift every later value.
        System.setProperty(ARGS, String.join("\n", args));
        // Makes Robolectric instrument the Android classes itself instead of loading
        // preinstrumented jars.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(ExampleMain.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Any failure, including an exception inside run(), gives exit status 1.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() {
        String[] args = System.getProperty(ARGS).split("\n");
        // Sends the activity's Log.i lines to standard output.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        // The account lookups return null without GET_ACCOUNTS, so it is granted before any
        // account is read.
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        AccountManager accountManager = AccountManager.get(app);
        Account account = new Account(args[0], AccountUtils.ACCOUNT_TYPE);
        Bundle userData = new Bundle();
        userData.putString(CyUserHelper.KEY_USER_ID, args[1]);
        userData.putString(CyUserHelper.KEY_OPEN_ID, args[2]);
        accountManager.addAccountExplicitly(account, null, userData);
        accountManager.setAuthToken(account, AccountUtils.AUTH_TOKEN_TYPE, args[3]);
        StandIns.serve(CyUserHelper.PACKAGE_NAME, CyUserHelper.ACTION_AIDL_SERVICE,
                new AidlService(app, AccountUtils.ACCOUNT_TYPE, AccountUtils.AUTH_TOKEN_TYPE));
        StandIns.serve(CyPayHelper.PACKAGE_NAME, CyPayHelper.ACTION_AIDL_SERVICE, new PayAidlService(app));

        Intent intent = new Intent(app, ExampleActivity.class)
                .putExtra(ExampleActivity.EXTRA_AMOUNT, Integer.parseInt(args[4]));
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class, intent).setup();
        // Runs the queued binds and replies, so the whole chain from login to logout completes
        // here.
        shadowOf(getMainLooper()).idle();
        // Null if the chain stopped before the pay result; the line then prints "started: null
        // extras null".
        Intent topUp = shadowOf(controller.get()).getNextStartedActivity();
        System.out.println("started: " + topUp + " extras " + (topUp == null ? null : topUp.getExtras()));
        // Destroying the activity runs onDestroy, which unbinds both helpers.
        controller.destroy();
    }
}
