/*
 * Connects a client to a login service through the system AccountManager and a bound AIDL service.
 * A caller builds it with a Context, then calls bind with a callback; once the connection arrives,
 * that callback is registered on the remote interface, and unbind unregisters it and releases the
 * binding. requestLogin asks AccountManager for a token and either starts the returned login
 * screen or records the account locally and asks the service for user info, which comes back
 * through the registered callback. mUserAidl is the shared link: the connection sets and clears
 * it, and the request methods depend on it.
 */
package com.android.jv.ink.launcherink.aidllib;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

/*-------------------- 登录 和 authToken --------------------*/
public class CyUserHelper {

    private static final String TAG = "CyUserHelper";

    /*-------------------- 登陆后 返回需要关注的值--例如:userId openId --------------------*/
    /**
     * 包名
     */
    public static final String PACKAGE_NAME = "com.android.jv.ink.launcherink";


    /**
     * AIDL 对应的 action
     */
    public static final String ACTION_AIDL_SERVICE = "com.android.jv.ink.launcherink.AidlService";


    /**
     * account type
     */
    public static final String ACCOUNT_TYPE = "com.android.by.user";

    /**
     * account token type
     */
    public static final String AUTH_TOKEN_TYPE = "com.android.by.user.token";

    /**
     * actvity 的requesCode
     */
    private static final int REQUEST_KEY = 1;


    /**
     * 获取 user 权限的 requesCode
     */
    private static final int REQUEST_PERMISSION_CODE = 2;


    /**
     * userId key
     */
    public static final String KEY_USER_ID = "key_user_id";

    /**
     * openId key
     */
    public static final String KEY_OPEN_ID = "key_open_id";

    /*-------------------- 初始化 --------------------*/

    /**
     * 上下文
     */
    private final Context mContext;

    /**
     * login account
     */
    private Account mAccount;


    /**
     * AccountManager 系统 account
     */
    private final AccountManager mAccountManager;

    /**
     * aidl
     */
    private ICyUserAidl mUserAidl;


    /**
     * callback
     */
    private CyUserCallback mUserCallback;


    /**
     * userId
     */
    private String mUserId = "";

    /**
     * 构造器,初始化 context AccountManager
     *
     * @param context 上下文
     */
    public CyUserHelper(Context context) {
        mContext = context;
        mAccountManager = AccountManager.get(mContext);
    }

    /**
     * 申请绑定aidlService
     */
    public void bind(CyUserCallback callback) {

        // The package is set so the intent is explicit; since Android 5.0, bindService rejects
        // implicit service intents with IllegalArgumentException.
        Intent aidlService = new Intent(ACTION_AIDL_SERVICE);
        aidlService.setPackage(PACKAGE_NAME);

        // Stored before binding because onServiceConnected registers this callback as soon as the
        // service connects.
        this.mUserCallback = callback;

        mContext.bindService(aidlService, mConnection,
                Context.BIND_AUTO_CREATE);

    }

    /**
     * 取消绑定aidlService
     */
    public void unbind() {
        // Call only after bind; unbinding a connection that was never bound throws
        // IllegalArgumentException.
        // Unbinding sends no onServiceDisconnected, so the callback is unregistered and the
        // service cleared here the same way.
        if (null != mUserAidl) {
            mConnection.onServiceDisconnected(null);
        }
        mContext.unbindService(mConnection);
    }


    /**
     * 获取token值，之前已经登录过，后台会返回token 如果之前没有登录过，会弹出登录界面
     *
     * @param activity 需要 activity context
     */
    public void requestLogin(Activity activity) throws RemoteException {

        // With no features and no handler, the system picks or creates an account of ACCOUNT_TYPE
        // and runs the callback on the main thread. The token path then calls the service, so bind
        // must already have connected; otherwise the resulting NullPointerException is caught and
        // reported as a failed login.
        mAccountManager.getAuthTokenByFeatures(ACCOUNT_TYPE, AUTH_TOKEN_TYPE,
                null, activity, null, null,
                new GetAuthTokenCallback(activity), null);
    }

    /**
     * 用户登出
     *
     * @param authToken token
     */
    public void requestLogout(String authToken) throws RemoteException {
        // Only the cached token is cleared; the account itself stays, and success is reported
        // without any check.
        mAccountManager.invalidateAuthToken(ACCOUNT_TYPE, authToken);
        if (null != mUserCallback) {
            mUserCallback.onLogoutResult(true);
        }
    }


    /**
     * 获取读取权限状态
     */
    public void requestReadRightStatus() throws RemoteException {
        // With no service connected, an empty status is sent to the callback instead of failing.
        if (null == mUserAidl) {
            if (null != mUserCallback) {
                mUserCallback.onGetReadRightStatus("");
            }
        } else {
            mUserAidl.requestReadRightStatus();
        }
    }


    /**
     * aidl回调
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName name, IBinder service) {

            // asInterface gives a local object when the service runs in this process and a proxy
            // otherwise.
            mUserAidl = ICyUserAidl.Stub.asInterface(service);

            try {
                // Registers the callback given to bind, so the service can push login and status
                // results back.
                mUserAidl.registerCallback(mUserCallback);
            } catch (RemoteException e) {

                e.printStackTrace();
            }

        }

        public void onServiceDisconnected(ComponentName name) {

            try {
                mUserAidl.unregisterCallback(mUserCallback);
            } catch (RemoteException e) {

                e.printStackTrace();
            }
            // Cleared so later requests see the service as gone and take their disconnected paths.
            mUserAidl = null;

            Log.i(TAG, "绑定结束");
        }
    };


    /**
     * 获取token 回调 类
     */
    private class GetAuthTokenCallback implements AccountManagerCallback<Bundle> {

        private Activity activity;

        GetAuthTokenCallback(Activity activity) {
            this.activity = activity;
        }

        public void run(AccountManagerFuture<Bundle> result) {
            try {
                Bundle bundle = result.getResult();

                // A KEY_INTENT entry means the authenticator needs user input. The login screen's
                // result goes to the activity's onActivityResult under REQUEST_KEY, not to this
                // callback.
                Intent intent = (Intent) bundle.get(AccountManager.KEY_INTENT);
                if (null != intent) {
                    /* 登陆界面 */
                    activity.startActivityForResult(intent, REQUEST_KEY);
                } else {
                    /* token */
                    String token = bundle
                            .getString(AccountManager.KEY_AUTHTOKEN);
                    String accountUserName = bundle
                            .getString(AccountManager.KEY_ACCOUNT_NAME);

                    // Returns null when GET_ACCOUNTS is not granted or no account matches, and
                    // both cases lead to creating the account below.
                    mAccount = getAccount(this.activity, accountUserName);

                    mUserId = bundle.getString(KEY_USER_ID);

                    String openId = bundle.getString(KEY_OPEN_ID);

                    if (null == mAccount) {
                        // The user data bundle passed to addAccountExplicitly already holds both
                        // ids; the setUserData calls below write the same values again.
                        mAccount = new Account(accountUserName, ACCOUNT_TYPE);
                        Bundle userData = new Bundle();
                        userData.putString(KEY_USER_ID, mUserId);
                        userData.putString(KEY_OPEN_ID, openId);
                        mAccountManager.addAccountExplicitly(mAccount, null, userData);
                        mAccountManager.setAuthToken(mAccount,
                                AUTH_TOKEN_TYPE, token);
                        mAccountManager.setUserData(mAccount, KEY_OPEN_ID,
                                openId);
                        mAccountManager.setUserData(mAccount, KEY_USER_ID,
                                mUserId);
                    }

                    // The user info is not returned here; it arrives later through the callback
                    // registered on the service.
                    mUserAidl.requestUserInfo();
                }
            } catch (Exception e) {
                // Any failure, such as a cancelled login, an authenticator error or a missing
                // service, is reported as a null user info.
                notifyLoginResult(null);
                e.printStackTrace();
            }
        }

    }


    /**
     * 获取user
     *
     * @param activity 传入的 activity
     * @param accountUserName  userName
     * @return Account
     */
    @Nullable
    private Account getAccount(Activity activity, String accountUserName) {
        AccountManager accountManager = AccountManager.get(activity);

        // If the permission is missing, the request below only shows the system prompt and does
        // not wait for an answer, so this call returns null and the caller adds the account
        // itself.
        boolean getAccountPermission = (ActivityCompat.checkSelfPermission(activity,
                Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED);
        if (!getAccountPermission) {
            ActivityCompat.requestPermissions(
                    activity,
                    new String[]{Manifest.permission.GET_ACCOUNTS},
                    REQUEST_PERMISSION_CODE);
        } else {
            Account[] accounts = accountManager.getAccountsByType(ACCOUNT_TYPE);
            for (Account account : accounts) {
                // Names are compared ignoring case, so an account named "Alice" matches a bundle
                // name of "alice".
                if (account.name.equalsIgnoreCase(accountUserName)) {
                    return account;
                }
            }
        }
        return null;
    }


    /**
     * 登陆结果回调
     *
     * @param userInfo 用户信息
     */
    private void notifyLoginResult(CyUserInfo userInfo) {
        if (null != mUserCallback) {
            try {
                // The second argument is always an empty string on this path.
                mUserCallback.onLoginResult(userInfo, "");
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

}
