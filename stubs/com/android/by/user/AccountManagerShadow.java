/*
 * Stand-in for the account authenticator of the sign-in app: a Robolectric shadow of AccountManager
 * that answers getAuthTokenByFeatures, which ShadowAccountManager leaves to the real code (it fails
 * there with no system service), from the shadow's own accounts, tokens and authenticators.
 */
package com.android.by.user;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.android.jv.ink.launcherink.aidllib.CyUserHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowAccountManager;

@Implements(AccountManager.class)
public class AccountManagerShadow extends ShadowAccountManager {
    @Resetter
    public static void reset() {
        ShadowAccountManager.reset();
    }

    @Implementation
    protected AccountManagerFuture<Bundle> getAuthTokenByFeatures(String accountType, String authTokenType,
            String[] features, Activity activity, Bundle addAccountOptions, Bundle getAuthTokenOptions,
            final AccountManagerCallback<Bundle> callback, Handler handler) {
        // Picks accounts by type alone and ignores features, while AccountManager keeps only
        // accounts that have the requested features.
        Account[] accounts = getAccountsByType(accountType);
        if (accounts.length == 0) {
            // No account: the sign-in screen as KEY_INTENT, or an AuthenticatorException when no
            // authenticator serves the type.
            return addAccount(accountType, authTokenType, features, addAccountOptions, null, callback, handler);
        }
        // Always uses the first account, while AccountManager shows an account chooser when
        // several accounts match and an activity is given.
        final Account account = accounts[0];
        return getAuthToken(account, authTokenType, getAuthTokenOptions, activity, new AccountManagerCallback<Bundle>() {
            @Override
            public void run(AccountManagerFuture<Bundle> future) {
                try {
                    // The future keeps this bundle, so the callback reads the ids from it.
                    Bundle result = future.getResult();
                    // Adds the user ids to the result, which AccountManager does not do; its
                    // result holds only the account name, type and token.
                    result.putString(CyUserHelper.KEY_USER_ID, getUserData(account, CyUserHelper.KEY_USER_ID));
                    result.putString(CyUserHelper.KEY_OPEN_ID, getUserData(account, CyUserHelper.KEY_OPEN_ID));
                } catch (Exception e) {
                    // The callback gets the same failure from the future.
                }
                if (callback != null) {
                    callback.run(future);
                }
            }
        }, handler);
    }
}
