package com.android.jv.ink.launcherink.aidllib;

import com.android.jv.ink.launcherink.aidllib.CyUserInfo;

interface CyUserCallback {
    void onLoginResult(in CyUserInfo info, String msg);

    void onLogoutResult(boolean success);

    void onGetReadRightStatus(String level);

    void onTokenInvalid();

    void onBind();
}
