/*
 * Lets an app ask a separate payment service, reached by binding through AIDL, for a balance
 * query, a top-up or a payment. bind must come first: it stores the callback, and once the
 * connection is up that callback is registered with the service and told onBind. Each request
 * first fetches an auth token through AccountManager; the token continuation then forwards the
 * call to the bound service, or reports failure on the callback when the token is empty. Results
 * return asynchronously on the registered callback, and unbind removes the registration before
 * releasing the connection.
 */
package com.android.jv.ink.launcherink.aidllib;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

public class CyPayHelper {
    private static final String TAG = "CyPayHelper";

    public static final String PACKAGE_NAME = "com.android.by.user";
    public static final String ACTION_AIDL_SERVICE = "com.android.by.user.PayAidlService";
    /**
     * Request code for the sign-in screen AccountManager may hand back; the caller's
     * onActivityResult sees it.
     */
    private static final int REQUEST_KEY = 1;

    private final AccountManager mAccountManager;
    /**
     * Set in onServiceConnected and cleared on disconnect; while it is null, requests that did get
     * a token send nothing.
     */
    private ICyPayAidl mPayAidl;
    /**
     * Stored by bind before the service connects, because onServiceConnected registers whatever
     * this holds.
     */
    private CyPayCallback mPayCallback;
    private Context mContext;


    public  CyPayHelper(Context context) {
        this.mContext = context;
        this.mAccountManager = AccountManager.get(context);
    }

    public void bind(CyPayCallback callback) {
        Intent intent = new Intent(ACTION_AIDL_SERVICE);
        // bindService needs an explicit intent, so the package is set alongside the action.
        intent.setPackage(PACKAGE_NAME);
        this.mPayCallback = callback;
        // BIND_AUTO_CREATE starts the service if needed; the connection arrives later on
        // mConnection, so a request made right after bind can find mPayAidl still null.
        this.mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    public void unbind() {
        // Unbinding sends no onServiceDisconnected, so the callback is unregistered and the
        // service cleared here the same way.
        if (mPayAidl != null) {
            mConnection.onServiceDisconnected(null);
        }
        this.mContext.unbindService(mConnection);
    }

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is kept for all later requests; asInterface gives the local object in the
            // same process or a proxy otherwise.
            mPayAidl = ICyPayAidl.Stub.asInterface(service);
            try {
                mPayAidl.registerCallback(mPayCallback);
                if (mPayCallback != null) {
                    // onBind is sent only after registration succeeds; a RemoteException skips it
                    // but leaves mPayAidl set.
                    mPayCallback.onBind();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            try {
                mPayAidl.unregisterCallback(mPayCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // Clearing the reference turns later requests into no-ops until the service connects
            // again.
            mPayAidl = null;
            Log.i(TAG, "绑定结束");
        }
    };

    /**
     * 查询余额信息
     *
     * @param activity context
     */
    public void requestBalanceInfo(final Activity activity) {
        loadToken(activity, new LoadTokenCallback() {
            @Override
            public void onGetResult(String token) throws RemoteException {
                // With no callback set nothing is sent, since there would be nowhere to deliver a
                // result.
                if (mPayCallback == null) {
                    return;
                }
                if (TextUtils.isEmpty(token)) {
                    // An empty token is reported as a failed query with no balance info and an
                    // empty message; the real result otherwise arrives later on the callback.
                    mPayCallback.onGetBalanceInfo(false, null, "");
                } else {
                    if (mPayAidl != null) {
                        mPayAidl.requestBalanceInfo(token);
                    }
                }
            }
        });
    }

    public void requestBalanceRecharge(final Activity activity, final int amount) {
        loadToken(activity, new LoadTokenCallback() {
            @Override
            public void onGetResult(String token) throws RemoteException {
                if (mPayCallback == null) {
                    return;
                }
                if (TextUtils.isEmpty(token)) {
                    // -1 with two empty strings is the failure signal when no token could be
                    // obtained.
                    mPayCallback.onPayResult(-1, "", "");
                } else {
                    if (mPayAidl != null) {
                        // Only the amount is sent; the token is used here just to decide between
                        // the failure report and the service call.
                        mPayAidl.requestBalanceRecharge(amount);
                    }
                }
            }
        });
    }

    public void requestWechatPay(final Activity activity, final String sign, final String signType, final String timestamp,
                                 final String transData) {
        loadToken(activity, new LoadTokenCallback() {
            @Override
            public void onGetResult(String token) throws RemoteException {
                if (mPayCallback == null) {
                    return;
                }
                if (TextUtils.isEmpty(token)) {
                    mPayCallback.onPayResult(-1, "", "");
                } else {
                    if (mPayAidl != null) {
                        // Order fields pass to the service unchanged, with the token in front.
                        mPayAidl.requestWechatPay(token, sign, signType, timestamp, transData);
                    }
                }
            }
        });
    }

    public void requestAliPay(final Activity activity, final String sign, final String signType, final String timestamp,
                              final String transData) {
        loadToken(activity, new LoadTokenCallback() {
            @Override
            public void onGetResult(String token) throws RemoteException {
                if (mPayCallback == null) {
                    return;
                }
                if (TextUtils.isEmpty(token)) {
                    mPayCallback.onPayResult(-1, "", "");
                } else {
                    if (mPayAidl != null) {
                        mPayAidl.requestAliPay(token, sign, signType, timestamp, transData);
                    }
                }
            }
        });
    }

    public void requestBalancePay(final Activity activity, final String sign, final String signType, final String timestamp,
                                    final String transData) {
        loadToken(activity, new LoadTokenCallback() {
            @Override
            public void onGetResult(String token) throws RemoteException {
                if (mPayCallback == null) {
                    return;
                }
                if (TextUtils.isEmpty(token)) {
                    mPayCallback.onPayResult(-1, "", "");
                } else {
                    if (mPayAidl != null) {
                        mPayAidl.requestBalanceBay(token, sign, signType, timestamp, transData);
                    }
                }
            }
        });
    }

    /**
     * Continuation for one request after the token lookup; an empty string stands for no token.
     */
    private interface LoadTokenCallback {
        /**
         * 获取结果回调
         *
         * @param authToken token
         */
        void onGetResult(String authToken) throws RemoteException;
    }

    /**
     * Handles the getAuthTokenByFeatures result for one request, carrying the activity for any
     * sign-in screen and that request's continuation.
     */
    private class GetAuthTokenCallback implements AccountManagerCallback<Bundle> {

        private Activity activity;
        private LoadTokenCallback callback;

        GetAuthTokenCallback(Activity activity, LoadTokenCallback callback) {
            this.activity = activity;
            this.callback = callback;
        }

        @Override
        public void run(AccountManagerFuture<Bundle> result) {
            try {
                Bundle bundle = result.getResult();
                // When the authenticator needs user input it returns an intent instead of a token;
                // the screen is started and the continuation is never called, so the caller must
                // repeat the request after the screen returns.
                Intent intent = (Intent) bundle.get(AccountManager.KEY_INTENT);
                if (null != intent) {
                    activity.startActivityForResult(intent, REQUEST_KEY);
                } else {
                    String authToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);
                    String name = bundle.getString(AccountManager.KEY_ACCOUNT_NAME);
                    // getAccount also returns null while GET_ACCOUNTS is not granted, which leads
                    // into the branch that adds the account with its ids as user data and stores
                    // the token against it.
                    Account account = AccountUtils.getAccount(activity, name);
                    String userId = bundle.getString(CyUserHelper.KEY_USER_ID);
                    String openId = bundle.getString(CyUserHelper.KEY_OPEN_ID);
                    if (null == account) {
                        account = new Account(name, AccountUtils.ACCOUNT_TYPE);
                        Bundle userData = new Bundle();
                        userData.putString(CyUserHelper.KEY_USER_ID, userId);
                        userData.putString(CyUserHelper.KEY_OPEN_ID, openId);
                        mAccountManager.addAccountExplicitly(account, null, userData);
                        mAccountManager.setAuthToken(account, AccountUtils.AUTH_TOKEN_TYPE, authToken);
                        mAccountManager.setUserData(account, CyUserHelper.KEY_OPEN_ID, openId);
                        mAccountManager.setUserData(account, CyUserHelper.KEY_USER_ID, userId);
                    }
                    callback.onGetResult(authToken);
                }
            } catch (Exception e) {
                try {
                    callback.onGetResult("");
                } catch (RemoteException e1) {
                    e1.printStackTrace();
                }
                e.printStackTrace();

            }
        }
    }

    private void loadToken(final Activity activity, final LoadTokenCallback callback) {
        // The null handler makes the callback run on the main thread; given an activity,
        // getAuthTokenByFeatures can show an add-account screen or an account picker when none or
        // several accounts of the type exist.
        mAccountManager.getAuthTokenByFeatures(AccountUtils.ACCOUNT_TYPE, AccountUtils.AUTH_TOKEN_TYPE,
                null, activity, null, null, new GetAuthTokenCallback(activity, callback), null);
    }
}
