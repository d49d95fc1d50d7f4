/*
 * Reads the buy data, user name and usePayGate flag from the intent, logs them, and passes the buy
 * data to the payment provider again as JSON. Only the result string success counts as paid and
 * gives RESULT_OK. Any other result, null included, gives RESULT_CANCELED, and the screen then
 * finishes.
 */
package com.calletro.ocvpnaio;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.pingxx.PingppStandIn;

/** Alipay payment through Ping++: hands the buy data to the provider, shows the outcome and closes. */
public class PingppActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AioPayItem.AiongBuyData buyData = JsonUtils.fromJson(getIntent().getStringExtra("buyData"), AioPayItem.AiongBuyData.class);
        Log.i("PingppActivity", "pay " + JsonUtils.toJson(buyData) + " user " + getIntent().getStringExtra("userName")
                + " usePayGate " + getIntent().getBooleanExtra("usePayGate", false));
        PingppStandIn.createPayment(this, JsonUtils.toJson(buyData), result -> {
            boolean paid = "success".equals(result);
            Toast.makeText(this, paid ? "\u652f\u4ed8\u6210\u529f" : "\u672a\u652f\u4ed8", Toast.LENGTH_LONG).show();
            setResult(paid ? RESULT_OK : RESULT_CANCELED);
            finish();
        });
    }
}
