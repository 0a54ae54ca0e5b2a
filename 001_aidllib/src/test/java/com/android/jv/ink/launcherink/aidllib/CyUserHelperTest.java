/*
 * Checks CyUserHelper and AccountUtils against an AidlService that reads the same AccountManager
 * account type and token type as the helper. The callback writes each reply into events as a
 * string. setUp grants GET_ACCOUNTS, registers the service under the helper's package and action,
 * and creates the helper. Tests that need a connection call bind(), which idles the main looper
 * and then clears the bind event. The remaining tests call requests before idling, to check the
 * answers the helper gives on its own while it is still unconnected.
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
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CyUserHelperTest {
    private static final Account ACCOUNT = new Account("Reader", AccountUtils.ACCOUNT_TYPE);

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
    /**
     * The shadow gives the tests access to the registered account listeners and lets them add an
     * authenticator for the account type.
     */
    private ShadowAccountManager accounts;
    private AidlService service;
    private CyUserHelper helper;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        accountManager = AccountManager.get(activity);
        accounts = shadowOf(accountManager);
        // Built with the helper's account type and token type, so the service reads the same
        // account that the helper logs in with.
        service = new AidlService(activity, AccountUtils.ACCOUNT_TYPE, AccountUtils.AUTH_TOKEN_TYPE);
        StandIns.serve(CyUserHelper.PACKAGE_NAME, CyUserHelper.ACTION_AIDL_SERVICE, service);
        helper = new CyUserHelper(activity);
    }

    /**
     * The ids u-7 and o-9 are stored as user data under the helper's keys; the login events must
     * return them as "login:u-7/o-9".
     */
    private void addAccountWithToken() {
        Bundle userData = new Bundle();
        userData.putString(CyUserHelper.KEY_USER_ID, "u-7");
        userData.putString(CyUserHelper.KEY_OPEN_ID, "o-9");
        accountManager.addAccountExplicitly(ACCOUNT, null, userData);
        accountManager.setAuthToken(ACCOUNT, AccountUtils.AUTH_TOKEN_TYPE, "t-1");
    }

    /**
     * Clears events after idling, so the assertions see only the replies to requests and not the
     * bind event.
     */
    private void bind() {
        helper.bind(callback);
        shadowOf(getMainLooper()).idle();
        events.clear();
    }

    @Test
    public void bindReportsOnBindOnceAndUnbindRemovesListener() {
        helper.bind(callback);
        shadowOf(getMainLooper()).idle();
        assertEquals(Collections.singletonList("bind"), events);
        assertEquals(1, accounts.getListeners().size());

        helper.unbind();
        assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
        assertEquals(0, accounts.getListeners().size());
    }

    @Test
    public void loginWithAccountReportsItsIdsThroughService() throws Exception {
        addAccountWithToken();
        bind();
        helper.requestLogin(activity);
        shadowOf(getMainLooper()).idle();
        assertEquals(Collections.singletonList("login:u-7/o-9"), events);
    }

    @Test
    public void loginWithoutAccountStartsSignInScreen() throws Exception {
        accounts.addAuthenticator(AccountUtils.ACCOUNT_TYPE);
        bind();
        helper.requestLogin(activity);
        shadowOf(getMainLooper()).idle();
        assertEquals(1, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertEquals(Collections.emptyList(), events);
    }

    @Test
    public void loginWhenAccountManagerFailsReportsNullUser() throws Exception {
        bind();
        helper.requestLogin(activity);
        shadowOf(getMainLooper()).idle();
        assertEquals(Collections.singletonList("login:null:"), events);
    }

    @Test
    public void userInfoComesFromServiceOrNullWhenUnbound() {
        addAccountWithToken();
        helper.bind(callback);
        helper.requestUserInfo();
        assertEquals(Collections.singletonList("login:null:"), events);

        shadowOf(getMainLooper()).idle();
        events.clear();
        helper.requestUserInfo();
        assertEquals(Collections.singletonList("login:u-7/o-9"), events);
    }

    @Test
    public void logoutInvalidatesTokenThroughService() throws Exception {
        addAccountWithToken();
        bind();
        helper.requestLogout("t-1");
        assertNull(accountManager.peekAuthToken(ACCOUNT, AccountUtils.AUTH_TOKEN_TYPE));
        assertEquals(Collections.singletonList("logout:true"), events);
    }

    @Test
    public void readRightStatusComesFromServiceOrEmptyWhenUnbound() throws Exception {
        service.setReadRightLevel("vip");
        helper.bind(callback);
        helper.requestReadRightStatus();
        shadowOf(getMainLooper()).idle();
        helper.requestReadRightStatus();
        assertEquals(Arrays.asList("level:", "bind", "level:vip"), events);
    }

    @Test
    public void invalidTokenRestartsLoginAfterLoginAndIsReportedAfterUserInfo() throws Exception {
        addAccountWithToken();
        accounts.addAuthenticator(AccountUtils.ACCOUNT_TYPE);
        service.expireToken("t-1");
        bind();
        helper.requestUserInfo();
        assertEquals(Collections.singletonList("tokenInvalid"), events);

        events.clear();
        helper.requestLogin(activity);
        shadowOf(getMainLooper()).idle();
        assertNull(accountManager.peekAuthToken(ACCOUNT, AccountUtils.AUTH_TOKEN_TYPE));
        assertEquals(1, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertEquals(Collections.emptyList(), events);
    }

    @Test
    public void getAccountMatchesNameIgnoringCaseAndAsksForPermission() {
        addAccountWithToken();
        assertEquals(ACCOUNT, AccountUtils.getAccount(activity, "READER"));
        assertNull(AccountUtils.getAccount(activity, "other"));

        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.GET_ACCOUNTS);
        assertNull(AccountUtils.getAccount(activity, "Reader"));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        assertEquals(Manifest.permission.GET_ACCOUNTS, request.requestedPermissions[0]);
    }
}
