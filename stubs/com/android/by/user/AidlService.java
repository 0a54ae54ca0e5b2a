/*
 * Stand-in for the user service of the sign-in app (001: com.android.by.user.AidlService) and of
 * the launcher (002: com.android.jv.ink.launcherink.AidlService). It answers from the AccountManager
 * account of the type it serves.
 */
package com.android.by.user;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.RemoteException;

import com.android.jv.ink.launcherink.aidllib.CyUserCallback;
import com.android.jv.ink.launcherink.aidllib.CyUserHelper;
import com.android.jv.ink.launcherink.aidllib.CyUserInfo;
import com.android.jv.ink.launcherink.aidllib.ICyUserAidl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AidlService extends ICyUserAidl.Stub {
    private final AccountManager mAccountManager;
    private final String mAccountType;
    private final String mAuthTokenType;
    private final List<CyUserCallback> mCallbacks = new ArrayList<>();
    private final Set<String> mExpiredTokens = new HashSet<>();
    private String mReadRightLevel = "none";

    public AidlService(Context context, String accountType, String authTokenType) {
        mAccountManager = AccountManager.get(context);
        mAccountType = accountType;
        mAuthTokenType = authTokenType;
    }

    /**
     * Marks a token as expired on the server side; the account keeps it on the device.
     */
    public void expireToken(String token) {
        mExpiredTokens.add(token);
    }

    public void setReadRightLevel(String level) {
        mReadRightLevel = level;
    }

    @Override
    public void registerCallback(CyUserCallback callback) {
        mCallbacks.add(callback);
    }

    @Override
    public void unregisterCallback(CyUserCallback callback) {
        mCallbacks.remove(callback);
    }

    @Override
    public void requestUserInfo() throws RemoteException {
        Account[] accounts = mAccountManager.getAccountsByType(mAccountType);
        CyUserInfo info = null;
        if (accounts.length > 0) {
            String token = mAccountManager.peekAuthToken(accounts[0], mAuthTokenType);
            if (token == null || mExpiredTokens.contains(token)) {
                for (CyUserCallback callback : new ArrayList<>(mCallbacks)) {
                    callback.onTokenInvalid();
                }
                return;
            }
            info = new CyUserInfo();
            info.setUserId(mAccountManager.getUserData(accounts[0], CyUserHelper.KEY_USER_ID));
            info.setOpenId(mAccountManager.getUserData(accounts[0], CyUserHelper.KEY_OPEN_ID));
        }
        for (CyUserCallback callback : new ArrayList<>(mCallbacks)) {
            callback.onLoginResult(info, info == null ? "no account" : "");
        }
    }

    @Override
    public void requestLogout(String token) throws RemoteException {
        mAccountManager.invalidateAuthToken(mAccountType, token);
        for (CyUserCallback callback : new ArrayList<>(mCallbacks)) {
            callback.onLogoutResult(true);
        }
    }

    @Override
    public void requestReadRightStatus() throws RemoteException {
        for (CyUserCallback callback : new ArrayList<>(mCallbacks)) {
            callback.onGetReadRightStatus(mReadRightLevel);
        }
    }
}
