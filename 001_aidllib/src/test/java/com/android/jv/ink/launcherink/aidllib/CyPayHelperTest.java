/*
 * Checks CyPayHelper against a PayAidlService subclass that records every request as a
 * comma-joined string and then lets the service answer. The callback turns each reply into a
 * string in events, so each test compares two lists: what reached the service and what came back.
 * setUp builds an activity with GET_ACCOUNTS granted, registers the service under the helper's
 * package and action, and creates the helper. Tests add the account first, then bind, then
 * request. They idle the main looper after binding and after requesting, because the connection
 * and the replies arrive only when it runs.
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
import android.os.RemoteException;

import com.android.by.user.PayAidlService;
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
public class CyPayHelperTest {
    /**
     * The account that addAccountWithToken creates; the token t-1 stored on it is the value every
     * recorded request must carry.
     */
    private static final Account ACCOUNT = new Account("Reader", AccountUtils.ACCOUNT_TYPE);

    /**
     * Replies in arrival order. Tests clear it after binding so that the bind event is not mixed
     * with the replies to requests.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Filled only by the overriding service methods, so an empty list shows that no request
     * crossed to the service.
     */
    private final List<String> requests = new ArrayList<>();
    private final CyPayCallback callback = new CyPayCallback.Stub() {
        @Override
        public void onBind() {
            events.add("bind");
        }

        @Override
        public void onGetBalanceInfo(boolean success, CyBalanceInfo info, String msg) {
            // A null info prints as null. For a success with balance 250 and an empty message,
            // this gives "balance:true:250:".
            events.add("balance:" + success + ":" + (info == null ? null : info.getAvaBalance()) + ":" + msg);
        }

        @Override
        public void onPayResult(int code, String msg, String data) {
            events.add("pay:" + code + ":" + msg + ":" + data);
        }
    };

    private Activity activity;
    private AccountManager accountManager;
    private PayAidlService service;
    private CyPayHelper helper;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        accountManager = AccountManager.get(activity);
        // Each override records its arguments and then calls super, so the service's own reply
        // still reaches the callback.
        service = new PayAidlService(activity) {
            @Override
            public void requestBalanceInfo(String token) throws RemoteException {
                requests.add("balance:" + token);
                super.requestBalanceInfo(token);
            }

            @Override
            public void requestWechatPay(String token, String sign, String signType, String timestamp,
                                         String transData) throws RemoteException {
                // For the WeChat pay request in the tests, this records
                // "wechat,t-1,s1,RSA,100,order-1".
                requests.add(String.join(",", "wechat", token, sign, signType, timestamp, transData));
                super.requestWechatPay(token, sign, signType, timestamp, transData);
            }

            @Override
            public void requestAliPay(String token, String sign, String signType, String timestamp,
                                      String transData) throws RemoteException {
                requests.add(String.join(",", "ali", token, sign, signType, timestamp, transData));
                super.requestAliPay(token, sign, signType, timestamp, transData);
            }

            @Override
            public void requestBalanceBay(String token, String sign, String signType, String timestamp,
                                          String transData) throws RemoteException {
                // helper.requestBalancePay ends up in this method, recorded under the label
                // balancePay.
                requests.add(String.join(",", "balancePay", token, sign, signType, timestamp, transData));
                super.requestBalanceBay(token, sign, signType, timestamp, transData);
            }
        };
        // Registered so that the helper's bind connects to this service, as the bind event in the
        // tests shows.
        StandIns.serve(CyPayHelper.PACKAGE_NAME, CyPayHelper.ACTION_AIDL_SERVICE, service);
        helper = new CyPayHelper(activity);
    }

    private void addAccountWithToken() {
        accountManager.addAccountExplicitly(ACCOUNT, null, null);
        accountManager.setAuthToken(ACCOUNT, AccountUtils.AUTH_TOKEN_TYPE, "t-1");
    }

    /**
     * Idling the main looper lets the connection complete, so onBind has run by the time the next
     * request is made.
     */
    private void bind(CyPayCallback payCallback) {
        helper.bind(payCallback);
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Issues all five request kinds, recharge included, and idles once. The two failure tests use
     * it to show that none of them gets through.
     */
    private void requestAll() {
        helper.requestBalanceInfo(activity);
        helper.requestBalanceRecharge(activity, 30);
        helper.requestWechatPay(activity, "s1", "RSA", "100", "order-1");
        helper.requestAliPay(activity, "s2", "RSA2", "200", "order-2");
        helper.requestBalancePay(activity, "s3", "MD5", "300", "order-3");
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void bindReportsOnBindOnceAndUnbindUnbinds() {
        bind(callback);
        assertEquals(Collections.singletonList("bind"), events);
        helper.unbind();
        assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void balanceInfoSendsAccountTokenAndReportsServiceBalance() {
        addAccountWithToken();
        // The service later reports this value as the available balance, which gives the 250 in
        // the expected event.
        service.setBalance(250);
        bind(callback);
        events.clear();
        helper.requestBalanceInfo(activity);
        shadowOf(getMainLooper()).idle();
        assertEquals(Collections.singletonList("balance:t-1"), requests);
        assertEquals(Collections.singletonList("balance:true:250:"), events);
    }

    @Test
    public void rechargeSendsAmountAndReportsUnpaid() {
        addAccountWithToken();
        bind(callback);
        events.clear();
        helper.requestBalanceRecharge(activity, 50);
        shadowOf(getMainLooper()).idle();
        // The reply carries CODE_PAY_FAILED, the message "not paid" and the recharge amount 50 as
        // its data.
        assertEquals(Collections.singletonList("pay:" + AccountUtils.CODE_PAY_FAILED + ":not paid:50"), events);
    }

    @Test
    public void eachPayReachesItsServiceMethodWithTokenAndValues() {
        addAccountWithToken();
        bind(callback);
        events.clear();
        helper.requestWechatPay(activity, "s1", "RSA", "100", "order-1");
        helper.requestAliPay(activity, "s2", "RSA2", "200", "order-2");
        helper.requestBalancePay(activity, "s3", "MD5", "300", "order-3");
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList("wechat,t-1,s1,RSA,100,order-1", "ali,t-1,s2,RSA2,200,order-2",
                "balancePay,t-1,s3,MD5,300,order-3"), requests);
        // The WeChat and Ali replies carry CODE_PAY_FAILED and the balance pay carries
        // CODE_INSUFFICIENT_BALANCE. Each reply has its order id as data and arrives in request
        // order.
        assertEquals(Arrays.asList("pay:" + AccountUtils.CODE_PAY_FAILED + ":not paid:order-1",
                "pay:" + AccountUtils.CODE_PAY_FAILED + ":not paid:order-2",
                "pay:" + AccountUtils.CODE_INSUFFICIENT_BALANCE + ":not paid:order-3"), events);
    }

    @Test
    public void withoutTokenEachRequestFailsLocally() {
        bind(callback);
        events.clear();
        requestAll();
        assertEquals(Collections.emptyList(), requests);
        assertEquals(Arrays.asList("balance:false:null:", "pay:-1::", "pay:-1::", "pay:-1::", "pay:-1::"), events);
    }

    @Test
    public void withoutCallbackNoRequestReachesService() {
        addAccountWithToken();
        bind(null);
        requestAll();
        assertEquals(Collections.emptyList(), requests);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
