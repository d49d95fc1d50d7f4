// Stand-in: Ping++ payment SDK (answers unpaid).
package com.pingxx;

import android.app.Activity;

/**
 * Stand-in for the Ping++ payment SDK (Alipay channel), which no registry here serves.
 * It reaches no payment provider: every payment answers unpaid ("cancel"), unless a test
 * has called answerPaidForTest(true).
 */
public final class PingppStandIn {
    private static volatile boolean paid;

    public interface PayResultListener {
        void onPayResult(String result);
    }

    public static void answerPaidForTest(boolean answerPaid) {
        paid = answerPaid;
    }

    public static void createPayment(Activity activity, String charge, final PayResultListener listener) {
        // No payment screen opens, unlike Ping++, and the charge argument is ignored.
        final String result = paid ? "success" : "cancel";
        activity.runOnUiThread(() -> listener.onPayResult(result));
    }
}
