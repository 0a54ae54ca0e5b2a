/*
 * Stand-in for the pay service of the sign-in app (com.android.by.user.PayAidlService). It answers
 * unpaid: only a balance that a test's own call gives it pays for a balance pay.
 */
package com.android.by.user;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.RemoteException;

import com.android.jv.ink.launcherink.aidllib.AccountUtils;
import com.android.jv.ink.launcherink.aidllib.CyBalanceInfo;
import com.android.jv.ink.launcherink.aidllib.CyPayCallback;
import com.android.jv.ink.launcherink.aidllib.ICyPayAidl;

import java.util.ArrayList;
import java.util.List;

/**
 * Answers every request through a copy of the registered callbacks, so a callback may unregister
 * while it is being called. Balance info and balance pay accept only the auth token peeked for the
 * first account of AccountUtils.ACCOUNT_TYPE. A balance pay then reports insufficient balance only
 * while setBalance has left zero, and recharge, WeChat and Alipay always report CODE_PAY_FAILED.
 */
public class PayAidlService extends ICyPayAidl.Stub {
    private final AccountManager mAccountManager;
    private final List<CyPayCallback> mCallbacks = new ArrayList<>();
    private int mBalance = 0;

    public PayAidlService(Context context) {
        mAccountManager = AccountManager.get(context);
    }

    public void setBalance(int balance) {
        mBalance = balance;
    }

    private boolean isAccountToken(String token) {
        Account[] accounts = mAccountManager.getAccountsByType(AccountUtils.ACCOUNT_TYPE);
        return accounts.length > 0
                && token.equals(mAccountManager.peekAuthToken(accounts[0], AccountUtils.AUTH_TOKEN_TYPE));
    }

    private void answerPay(int code, String data) throws RemoteException {
        for (CyPayCallback callback : new ArrayList<>(mCallbacks)) {
            callback.onPayResult(code, code == AccountUtils.CODE_SUCCESS ? "paid" : "not paid", data);
        }
    }

    @Override
    public void registerCallback(CyPayCallback callback) {
        mCallbacks.add(callback);
    }

    @Override
    public void unregisterCallback(CyPayCallback callback) {
        mCallbacks.remove(callback);
    }

    @Override
    public void requestBalanceInfo(String token) throws RemoteException {
        CyBalanceInfo info = null;
        if (isAccountToken(token)) {
            info = new CyBalanceInfo();
            info.setAvaBalance(mBalance);
        }
        for (CyPayCallback callback : new ArrayList<>(mCallbacks)) {
            callback.onGetBalanceInfo(info != null, info, info != null ? "" : "token invalid");
        }
    }

    @Override
    public void requestBalanceRecharge(int amount) throws RemoteException {
        answerPay(AccountUtils.CODE_PAY_FAILED, String.valueOf(amount));
    }

    @Override
    public void requestWechatPay(String token, String sign, String signType, String timestamp, String transData)
            throws RemoteException {
        answerPay(AccountUtils.CODE_PAY_FAILED, transData);
    }

    @Override
    public void requestAliPay(String token, String sign, String signType, String timestamp, String transData)
            throws RemoteException {
        answerPay(AccountUtils.CODE_PAY_FAILED, transData);
    }

    @Override
    public void requestBalanceBay(String token, String sign, String signType, String timestamp, String transData)
            throws RemoteException {
        int code = !isAccountToken(token) ? AccountUtils.CODE_PAY_FAILED
                : mBalance == 0 ? AccountUtils.CODE_INSUFFICIENT_BALANCE : AccountUtils.CODE_SUCCESS;
        answerPay(code, transData);
    }
}
