// Stand-in: Google Play billing (answers unpaid).
package com.android.billingclient;

import android.app.Activity;

/**
 * Stand-in for Google Play billing, which no registry here serves.
 * It reaches no store: every purchase answers USER_CANCELED, unless a test
 * has called answerPaidForTest(true).
 */
public final class PlayBillingStandIn {
    public static final int OK = 0;
    public static final int USER_CANCELED = 1;
    private static volatile boolean paid;

    public interface PurchaseListener {
        void onPurchase(int responseCode, String productId);
    }

    public static void answerPaidForTest(boolean answerPaid) {
        paid = answerPaid;
    }

    public static void launchPurchase(Activity activity, final String productId, final PurchaseListener listener) {
        // No purchase screen opens, unlike Play Billing; only the test switch picks the answer.
        final int code = paid ? OK : USER_CANCELED;
        activity.runOnUiThread(() -> listener.onPurchase(code, productId));
    }
}
