/*
 * Holds the purchase data the web page sends for one buy, which the payment screens read back from
 * their intent.
 */
package com.calletro.ocvpnaio;

public class AioPayItem {

    /** What the page hands over for one purchase. */
    public static class AiongBuyData {
        public String productId;
        public String subject;
        public long amount;
        public String paymentPlatformOrg;
    }
}
