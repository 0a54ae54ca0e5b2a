package com.android.jv.ink.launcherink.aidllib;

parcelable CyBalanceInfo;
