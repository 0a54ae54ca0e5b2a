package com.android.jv.ink.launcherink.aidllib;

import com.android.jv.ink.launcherink.aidllib.CyPayCallback;

interface ICyPayAidl {
    void registerCallback(CyPayCallback callback);

    void unregisterCallback(CyPayCallback callback);

    void requestBalanceInfo(String token);

    void requestBalanceRecharge(int amount);

    void requestWechatPay(String token, String sign, String signType, String timestamp, String transData);

    void requestAliPay(String token, String sign, String signType, String timestamp, String transData);

    void requestBalanceBay(String token, String sign, String signType, String timestamp, String transData);
}
