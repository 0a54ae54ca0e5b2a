/*
 * Checks this version of CyUserHelper, which takes its account type, token type and user-data keys
 * from CyUserHelper itself rather than from AccountUtils. setUp adds an account holding the ids
 * u-3 and o-4 and the token t-2, registers an AidlService for that type under the helper's package
 * and action, and creates the helper. Tests bind and then request, idling the main looper whenever
 * a service reply is expected.
 */
package com.android.jv.ink.launcherink.aidllib;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Bundle;

import com.android.by.user.AidlService;
import com.android.by.user.StandIns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CyUserHelperTest {
    private static final Account ACCOUNT = new Account("Reader", CyUserHelper.ACCOUNT_TYPE);

    private final List<String> events = new ArrayList<>();
    private final CyUserCallback callback = new CyUserCallback.Stub() {
        @Override
        public void onLoginResult(CyUserInfo info, String msg) {
            events.add(info == null ? "login:null:" + msg : "login:" + info.getUserId() + "/" + info.getOpenId());
        }

        @Override
        public void onLogoutResult(boolean success) {
            events.add("logout:" + success);
        }

        @Override
        public void onGetReadRightStatus(String level) {
            events.add("level:" + level);
        }

        @Override
        public void onTokenInvalid() {
            events.add("tokenInvalid");
        }

        @Override
        public void onBind() {
            events.add("bind");
        }
    };

    private Activity activity;
    private AccountManager accountManager;
    private AidlService service;
    private CyUserHelper helper;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        accountManager = AccountManager.get(activity);
        Bundle userData = new Bundle();
        userData.putString(CyUserHelper.KEY_USER_ID, "u-3");
        userData.putString(CyUserHelper.KEY_OPEN_ID, "o-4");
        accountManager.addAccountExplicitly(ACCOUNT, null, userData);
        accountManager.setAuthToken(ACCOUNT, CyUserHelper.AUTH_TOKEN_TYPE, "t-2");
        service = new AidlService(activity, CyUserHelper.ACCOUNT_TYPE, CyUserHelper.AUTH_TOKEN_TYPE);
        StandIns.serve(CyUserHelper.PACKAGE_NAME, CyUserHelper.ACTION_AIDL_SERVICE, service);
        helper = new CyUserHelper(activity);
    }

    @Test
    public void bindRegistersCallersCallbackWithService() throws Exception {
        helper.bind(callback);
        shadowOf(getMainLooper()).idle();
        service.requestLogout("t-0");
        assertEquals(Collections.singletonList("logout:true"), events);
    }

    @Test
    public void loginReportsAccountIdsThroughService() throws Exception {
        helper.bind(callback);
        shadowOf(getMainLooper()).idle();
        helper.requestLogin(activity);
        shadowOf(getMainLooper()).idle();
        assertEquals(Collections.singletonList("login:u-3/o-4"), events);
    }

    @Test
    public void logoutInvalidatesTokenWithoutService() throws Exception {
        helper.bind(callback);
        helper.requestLogout("t-2");
        assertNull(accountManager.peekAuthToken(ACCOUNT, CyUserHelper.AUTH_TOKEN_TYPE));
        assertEquals(Collections.singletonList("logout:true"), events);
    }

    @Test
    public void readRightStatusComesFromServiceOrEmptyWhenUnbound() throws Exception {
        service.setReadRightLevel("vip");
        helper.bind(callback);
        helper.requestReadRightStatus();
        shadowOf(getMainLooper()).idle();
        helper.requestReadRightStatus();
        assertEquals(Arrays.asList("level:", "level:vip"), events);
    }
}
