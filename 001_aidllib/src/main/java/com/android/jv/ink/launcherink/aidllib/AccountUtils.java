/*
 * Finds a device account of the shared account type by name, first checking the GET_ACCOUNTS
 * permission, and holds the account type, token type and result codes that the helper classes use.
 * CyPayHelper and CyUserHelper call getAccount after a token arrives to decide whether the account
 * must be added locally.
 */
package com.android.jv.ink.launcherink.aidllib;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;

public class AccountUtils {
    public static final String ACCOUNT_TYPE = "baoliyota_account_type";
    public static final String AUTH_TOKEN_TYPE = "baoliyota_account_token";
    /**
     * Passed with the permission request so the activity's onRequestPermissionsResult can tell
     * this request apart.
     */
    private static final int REQUEST_PERMISSION_CODE = 2;


    public static final int CODE_SUCCESS = 0;
    // 签名异常
    public static final int CODE_SIGN_ERROR = 112;
    // 订单已被消费
    public static final int CODE_ALREADY_PAYED = 62208;
    // 订单金额不一致
    public static final int CODE_AMOUNT_CONFLICT = 0;
    // 余额不足
    public static final int CODE_INSUFFICIENT_BALANCE = 62214;
    // 支付失败
    public static final int CODE_PAY_FAILED = 62215;

    @Nullable
    public static Account getAccount(Activity activity, String accountName) {
        AccountManager accountManager = AccountManager.get(activity);
        // Without the permission the request dialog is started and null is returned at once, so a
        // caller sees the same null as for an unknown name and must try again after the user
        // answers.
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.GET_ACCOUNTS}, REQUEST_PERMISSION_CODE);
            return null;
        }
        Account[] accounts = accountManager.getAccountsByType(ACCOUNT_TYPE);
        for (Account account : accounts) {
            // Names match ignoring case, so "Ann" and "ann" find the same account, and the first
            // match in the array wins.
            if (account.name.equalsIgnoreCase(accountName)) {
                return account;
            }
        }
        return null;
    }
}
