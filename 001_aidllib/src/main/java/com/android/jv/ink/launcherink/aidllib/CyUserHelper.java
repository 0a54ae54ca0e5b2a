/*
 * Handles sign-in, user info, logout and read-right status against a separate user service reached
 * through AIDL, with tokens from AccountManager. bind stores the caller's callback and starts the
 * connection; onServiceConnected wraps that callback in a stub registered with the service, so
 * service events pass through the stub before reaching the caller. requestLogin gets a token, adds
 * the account locally if missing, sets mForceLogin and mToken, and asks the service for user info.
 * If the service then reports the token invalid while mForceLogin is set, the token is invalidated
 * and sign-in runs again; otherwise the caller hears onTokenInvalid.
 */
package com.android.jv.ink.launcherink.aidllib;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.OnAccountsUpdateListener;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;

public class CyUserHelper {

    private static final String TAG = "CyUserHelper";

    public static final String PACKAGE_NAME = "com.android.by.user";
    public static final String ACTION_AIDL_SERVICE = "com.android.by.user.AidlService";
    public static final String ACTION_TOP_UP = "android.accounts.intent.topup";
    /**
     * Request code for the sign-in screen AccountManager may return; the caller's onActivityResult
     * sees it.
     */
    private static final int REQUEST_KEY = 1;
    public static final String KEY_USER_ID = "key_user_id";
    public static final String KEY_OPEN_ID = "key_open_id";
    public static final String ACTION_LOGOUT = "action_cool_yota_log_out";
    public static final String ACTION_LOGIN = "action_cool_yota_log_in";
    public static final String KEY_USER_INFO = "key_user_info";

    private final Context mContext;
    private final AccountManager mAccountManager;
    private ICyUserAidl mUserAidl;
    private CyUserCallback mUserCallback;
    // The wrapper registered with the service, kept so that it can be unregistered.
    private CyUserCallback mCallbackStub;
    /**
     * Filled from the token result; Bundle.getString yields null when the entry is absent, so this
     * can become null after a sign-in.
     */
    private String mUserId = "";
    /**
     * The account from the last token result, either found on the device or newly added.
     */
    private Account mAccount;
    // 强制跳转登录
    private boolean mForceLogin = false;
    /**
     * The token from the last requestLogin result, kept so it can be invalidated if the service
     * rejects it.
     */
    private String mToken;

    public CyUserHelper(Context context) {
        this.mContext = context;
        this.mAccountManager = AccountManager.get(context);
    }

    /**
     * 设置回调
     */
    public void bind(CyUserCallback callback) {
        Intent intent = new Intent(ACTION_AIDL_SERVICE);
        intent.setPackage(PACKAGE_NAME);
        this.mUserCallback = callback;
        mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        // The service binding above goes ahead either way; only the accounts listener depends on
        // GET_ACCOUNTS being granted.
        if (PackageManager.PERMISSION_GRANTED !=
                ActivityCompat.checkSelfPermission(mContext,
                        Manifest.permission.GET_ACCOUNTS)) {
            return;
        }
        // A null handler delivers updates on the main thread, and true makes the listener fire
        // once right away with the current accounts.
        mAccountManager.addOnAccountsUpdatedListener(mOnAccountsUpdateListener, null, true);
    }

    public void unbind() {
        mAccountManager.removeOnAccountsUpdatedListener(mOnAccountsUpdateListener);
        // Unbinding sends no onServiceDisconnected, so the callback is unregistered and the
        // service cleared here the same way.
        if (mUserAidl != null) {
            mConnection.onServiceDisconnected(null);
        }
        mContext.unbindService(mConnection);
    }

    private OnAccountsUpdateListener mOnAccountsUpdateListener = new OnAccountsUpdateListener() {
        @Override
        public void onAccountsUpdated(Account[] accounts) {
            // Only logs the count and each account; a change of accounts triggers nothing else
            // here.
            int index = 0;
            int length = accounts.length;
            Log.i(TAG, "onAccountsUpdated: account count:" + length);
            while (index < length) {
                Log.i(TAG, "onAccountsUpdated: " + index + ":" + accounts[index]);
                index++;
            }
        }
    };

    /**
     * 登录
     */
    public void requestLogin(Activity activity) throws RemoteException {
        mAccountManager.getAuthTokenByFeatures(AccountUtils.ACCOUNT_TYPE, AccountUtils.AUTH_TOKEN_TYPE,
                null, activity, null, null, new GetAuthTokenCallback(activity), null);
    }

    /**
     * 查询账户信息
     */
    public void requestUserInfo() {
        // Clearing the flag means a token-invalid event for this query goes to the caller instead
        // of restarting sign-in.
        mForceLogin = false;
        try {
            // Without a bound service the caller is told at once with null info and an empty
            // message, the same shape a failed sign-in uses.
            if (mUserAidl == null) {
                mUserCallback.onLoginResult(null, "");
                return;
            }
            mUserAidl.requestUserInfo();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 退出
     */
    public void requestLogout(String token) throws RemoteException {
        // Needs a bound service; mUserAidl is null before onServiceConnected and after a
        // disconnect or unbind.
        mUserAidl.requestLogout(token);
    }

    /**
     * 查询当前设备读取权益状态
     */
    public void requestReadRightStatus() throws RemoteException {
        // Without a bound service the caller gets an empty level right away.
        if (mUserAidl == null) {
            if (mUserCallback != null) {
                mUserCallback.onGetReadRightStatus("");
            }
            return;
        }
        mUserAidl.requestReadRightStatus();
    }

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mUserAidl = ICyUserAidl.Stub.asInterface(service);
            try {
                // The stub reads mUserCallback at each event instead of capturing it, so each
                // event reaches whatever callback is set at that moment.
                mCallbackStub = new CyUserCallback.Stub() {
                    @Override
                    public void onLoginResult(CyUserInfo info, String msg) throws RemoteException {
                        if (mUserCallback != null) {
                            mUserCallback.onLoginResult(info, msg);
                        }
                    }

                    @Override
                    public void onLogoutResult(boolean success) throws RemoteException {
                        if (mUserCallback != null) {
                            mUserCallback.onLogoutResult(success);
                        }
                    }

                    @Override
                    public void onGetReadRightStatus(String level) throws RemoteException {
                        if (mUserCallback != null) {
                            mUserCallback.onGetReadRightStatus(level);
                        }
                    }

                    @Override
                    public void onTokenInvalid() throws RemoteException {
                        // Sign-in restarts only when requestLogin produced a non-empty token and
                        // no plain requestUserInfo has run since.
                        if (mForceLogin && !TextUtils.isEmpty(mToken)) {
                            // Removes the rejected token from the cache so the next
                            // getAuthTokenByFeatures cannot hand it back again.
                            mAccountManager.invalidateAuthToken(AccountUtils.ACCOUNT_TYPE, mToken);
                            // Showing sign-in needs an activity; with any other Context the event
                            // ends here.
                            if (mContext instanceof Activity) {
                                requestLogin((Activity) mContext);
                            }
                        } else if (mUserCallback != null) {
                            mUserCallback.onTokenInvalid();
                        }
                    }

                    @Override
                    public void onBind() throws RemoteException {
                        if (mUserCallback != null) {
                            mUserCallback.onBind();
                        }
                    }
                };
                mUserAidl.registerCallback(mCallbackStub);
                if (mUserCallback != null) {
                    // onBind is sent directly after registration; the stub's own onBind forwards
                    // only when the service calls it.
                    mUserCallback.onBind();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            try {
                // The stored stub is passed because that wrapper, not mUserCallback, is what the
                // service holds.
                mUserAidl.unregisterCallback(mCallbackStub);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            mUserAidl = null;
            Log.i(TAG, "绑定结束");
        }
    };

    private class GetAuthTokenCallback implements AccountManagerCallback<Bundle> {

        private Activity activity;

        GetAuthTokenCallback(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void run(AccountManagerFuture<Bundle> result) {
            try {
                Bundle bundle = result.getResult();
                Intent intent = (Intent) bundle.get(AccountManager.KEY_INTENT);
                if (null != intent) {
                    activity.startActivityForResult(intent, REQUEST_KEY);
                } else {
                    String authToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);
                    String name = bundle.getString(AccountManager.KEY_ACCOUNT_NAME);
                    // getAccount also returns null while GET_ACCOUNTS is not granted, which leads
                    // into the add branch below.
                    mAccount = AccountUtils.getAccount(activity, name);
                    mUserId = bundle.getString(KEY_USER_ID);
                    String openId = bundle.getString(KEY_OPEN_ID);
                    if (null == mAccount) {
                        mAccount = new Account(name, AccountUtils.ACCOUNT_TYPE);
                        Bundle userData = new Bundle();
                        userData.putString(KEY_USER_ID, mUserId);
                        userData.putString(KEY_OPEN_ID, openId);
                        mAccountManager.addAccountExplicitly(mAccount, null, userData);
                        mAccountManager.setAuthToken(mAccount, AccountUtils.AUTH_TOKEN_TYPE, authToken);
                        mAccountManager.setUserData(mAccount, KEY_OPEN_ID, openId);
                        mAccountManager.setUserData(mAccount, KEY_USER_ID, mUserId);
                    }
                    // Arms the re-login path in onTokenInvalid for the user-info request that
                    // follows.
                    mForceLogin = true;
                    mToken = authToken;
                    // The answer comes back through the registered stub as onLoginResult.
                    mUserAidl.requestUserInfo();
                }
            } catch (Exception e) {
                notifyLoginResult(null, "");
                e.printStackTrace();

            }
        }
    }

    /**
     * Does nothing when no callback is set; a RemoteException from the callback is only logged.
     */
    private void notifyLoginResult(CyUserInfo info, String msg) {
        if (mUserCallback != null) {
            try {
                mUserCallback.onLoginResult(info, msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}
