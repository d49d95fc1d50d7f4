/*
 * Reads the buy data and user name from the intent extras and hands the product id to the billing
 * launcher. The callback shows a toast, returns RESULT_OK only for the launcher's OK code and then
 * finishes, so the caller learns the outcome as an activity result.
 */
package com.calletro.ocvpnaio;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.PlayBillingStandIn;

/** Google in-app purchase screen: buys the product of the buy data, shows the outcome and closes. */
public class GoogleIapService extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AioPayItem.AiongBuyData buyData = JsonUtils.fromJson(getIntent().getStringExtra("buyData"), AioPayItem.AiongBuyData.class);
        Log.i("GoogleIapService", "buy " + buyData.productId + " user " + getIntent().getStringExtra("userName"));
        PlayBillingStandIn.launchPurchase(this, buyData.productId, (code, productId) -> {
            // Any code other than OK, cancellation included, counts as unpaid.
            boolean paid = code == PlayBillingStandIn.OK;
            Toast.makeText(this, (paid ? "\u652f\u4ed8\u6210\u529f " : "\u672a\u652f\u4ed8 ") + productId, Toast.LENGTH_LONG).show();
            setResult(paid ? RESULT_OK : RESULT_CANCELED);
            finish();
        });
    }
}
