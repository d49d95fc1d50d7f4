// Stand-in: the WebView page side (scripts answered, URLs recorded).
package com.calletro.ocvpnaio.host;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Stand-in for the WebView's page side: hands each loaded URL and script to the host, and answers script callbacks as a WebView does. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        AppHost.event("webview loads " + url);
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        AppHost.script(script);
        if (callback != null) {
            // The callback always gets "null", unlike a real WebView, which passes the script's
            // result as JSON.
            new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue("null"));
        }
    }
}
