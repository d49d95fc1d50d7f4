/*
 * Starts a purchase through the bridge for each payment path and follows it through the host
 * events. It expects the payment screen to start, the product id to appear in an event, the screen
 * to finish and the app to show a final toast. The other tests expect the UNPAID toast; one test
 * switches PingppStandIn and PlayBillingStandIn to answer paid, then back.
 */
package com.calletro.ocvpnaio;

import com.android.billingclient.PlayBillingStandIn;
import com.pingxx.PingppStandIn;

import org.junit.Test;

public class PaymentTest extends AppTest {
    /**
     * A Google in-app result adds the product id after this text.
     */
    static final String UNPAID = "toast: \u672a\u652f\u4ed8";

    private void pay(String method, String buyData, String screen) throws Exception {
        start(null, true);
        cmd("loadUser", "auto1");
        call(method, buyData);
        // With no screen named, the started intent must carry the Pingpp pay action, and the
        // screen that later finishes is PingppActivity; otherwise any activity start is enough.
        host.awaitEvent("activity started " + (screen.isEmpty() ? "#Intent;action=com.calletro.ocvpnaio.aiong.pay.pingpppay" : ""), 5000);
        host.awaitEvent("vip1", 1);
        host.awaitEvent("activity finished com.calletro.ocvpnaio." + (screen.isEmpty() ? "PingppActivity" : screen), 5000);
    }

    @Test
    public void alipayOpensPingppWithTheBuyDataAndEndsUnpaid() throws Exception {
        pay("proceedPayment", "{\"paymentPlatformOrg\":\"alipay\",\"productId\":\"vip1\",\"amount\":1500}", "PingppActivity");
        host.awaitEvent(UNPAID, 1);
    }

    @Test
    public void googleInAppOpensTheIapScreenAndEndsUnpaid() throws Exception {
        pay("proceedPayment", "{\"paymentPlatformOrg\":\"googleIab\",\"productId\":\"vip1\"}", "GoogleIapService");
        host.awaitEvent(UNPAID + " vip1", 1);
    }

    @Test
    public void buyActionOpensPingppAndEndsUnpaid() throws Exception {
        pay("proceedBuy", "{\"productId\":\"vip1\",\"amount\":9900}", "");
        host.awaitEvent(UNPAID, 1);
    }

    @Test
    public void providersAnswerPaidOnlyWhenTheTestSaysSo() throws Exception {
        // These answers are static, so the finally block sets them back for the tests that follow.
        PingppStandIn.answerPaidForTest(true);
        PlayBillingStandIn.answerPaidForTest(true);
        try {
            pay("proceedPayment", "{\"paymentPlatformOrg\":\"alipay\",\"productId\":\"vip1\"}", "PingppActivity");
            // contains on the list needs an event equal to this toast with nothing after it, while
            // the Google path below adds vip1.
            org.junit.Assert.assertTrue(host.events.contains("toast: \u652f\u4ed8\u6210\u529f"));
            call("proceedPayment", "{\"paymentPlatformOrg\":\"googleIab\",\"productId\":\"vip1\"}");
            host.awaitEvent("toast: \u652f\u4ed8\u6210\u529f vip1", 5000);
        } finally {
            PingppStandIn.answerPaidForTest(false);
            PlayBillingStandIn.answerPaidForTest(false);
        }
    }
}
