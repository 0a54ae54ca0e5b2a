package com.android.jv.ink.launcherink.aidllib;

import com.android.jv.ink.launcherink.aidllib.CyBalanceInfo;

interface CyPayCallback {
    void onBind();

    void onGetBalanceInfo(boolean success, in CyBalanceInfo info, String msg);

    // code is one of AccountUtils' CODE_* values.
    void onPayResult(int code, String msg, String data);
}
