/*
 * Drives the library as a chain of callbacks. onCreate creates both helpers and binds them; the
 * user service's onBind starts login, and the login result asks for read-right status. The status
 * asks the pay helper for the balance, and the balance reply makes one balance pay. The pay result
 * opens the top-up screen with the amount from the intent and then logs out with the account's
 * stored token. Each step starts only from the previous reply, so the order is fixed. onDestroy
 * unbinds both helpers.
 */
package com.android.jv.ink.launcherink.aidllib.example;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.android.jv.ink.launcherink.aidllib.AccountUtils;
import com.android.jv.ink.launcherink.aidllib.CyBalanceInfo;
import com.android.jv.ink.launcherink.aidllib.CyPayCallback;
import com.android.jv.ink.launcherink.aidllib.CyPayHelper;
import com.android.jv.ink.launcherink.aidllib.CyUserCallback;
import com.android.jv.ink.launcherink.aidllib.CyUserHelper;
import com.android.jv.ink.launcherink.aidllib.CyUserInfo;
import com.android.jv.ink.launcherink.aidllib.YotaUserContract;

/**
 * Uses the library as an app would: once bound it logs in, asks for the read-right status and the
 * balance, makes one balance pay, opens the top-up screen and logs out.
 */
public class ExampleActivity extends Activity {
    /**
     * Int extra read in onPayResult as the top-up amount; if it is missing, 0 is used.
     */
    public static final String EXTRA_AMOUNT = "amount";
    private static final String TAG = "Example";

    private CyUserHelper mUserHelper;
    private CyPayHelper mPayHelper;

    /**
     * The callbacks use the helper fields assigned in onCreate; they fire only after bind, and by
     * then those fields are set.
     */
    private final CyUserCallback mUserCallback = new CyUserCallback.Stub() {
        @Override
        public void onBind() throws RemoteException {
            Log.i(TAG, "user service bound");
            mUserHelper.requestLogin(ExampleActivity.this);
        }

        @Override
        public void onLoginResult(CyUserInfo info, String msg) throws RemoteException {
            Log.i(TAG, "login result: " + info + " " + msg);
            // Runs whether or not login produced a user, so the chain continues even when info is
            // null.
            mUserHelper.requestReadRightStatus();
        }

        @Override
        public void onGetReadRightStatus(String level) {
            Log.i(TAG, "read-right status: " + level);
            mPayHelper.requestBalanceInfo(ExampleActivity.this);
        }

        @Override
        public void onTokenInvalid() {
            Log.i(TAG, "token invalid");
        }

        @Override
        public void onLogoutResult(boolean success) {
            Log.i(TAG, "logout result: " + success);
        }
    };

    private final CyPayCallback mPayCallback = new CyPayCallback.Stub() {
        @Override
        public void onBind() {
            Log.i(TAG, "pay service bound");
        }

        @Override
        public void onGetBalanceInfo(boolean success, CyBalanceInfo info, String msg) {
            Log.i(TAG, "balance: " + success + " " + info + " " + msg);
            // The timestamp is the current time in milliseconds, turned into a string.
            mPayHelper.requestBalancePay(ExampleActivity.this, "sign", "RSA",
                    String.valueOf(System.currentTimeMillis()), "order-1");
        }

        @Override
        public void onPayResult(int code, String msg, String data) throws RemoteException {
            Log.i(TAG, "pay result: " + code + " " + msg + " " + data);
            YotaUserContract.topUp(ExampleActivity.this, getIntent().getIntExtra(EXTRA_AMOUNT, 0));
            AccountManager accountManager = AccountManager.get(ExampleActivity.this);
            // Takes the first account of the library's type; peekAuthToken returns the token
            // cached on the device, or null if none is stored.
            Account account = accountManager.getAccountsByType(AccountUtils.ACCOUNT_TYPE)[0];
            mUserHelper.requestLogout(accountManager.peekAuthToken(account, AccountUtils.AUTH_TOKEN_TYPE));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUserHelper = new CyUserHelper(this);
        mPayHelper = new CyPayHelper(this);
        mPayHelper.bind(mPayCallback);
        mUserHelper.bind(mUserCallback);
    }

    @Override
    protected void onDestroy() {
        // Releases both service connections that onCreate opened.
        mUserHelper.unbind();
        mPayHelper.unbind();
        super.onDestroy();
    }
}
