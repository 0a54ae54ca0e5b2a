package com.android.jv.ink.launcherink.aidllib;

import com.android.jv.ink.launcherink.aidllib.CyUserCallback;

interface ICyUserAidl {
    void registerCallback(CyUserCallback callback);

    void unregisterCallback(CyUserCallback callback);

    void requestUserInfo();

    void requestLogout(String token);

    void requestReadRightStatus();
}
