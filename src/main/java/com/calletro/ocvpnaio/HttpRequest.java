/*
 * Builds and runs one HTTP call with OkHttp. addParam gathers form fields, timeout and retry tune
 * the call, execute blocks, and send runs execute on a new thread and reports to an HttpCallback.
 * All calls share one client set to use no proxy, so requests go out directly.
 */
package com.calletro.ocvpnaio;

import android.util.Log;

import java.net.Proxy;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpRequest {
    private static final OkHttpClient client = new OkHttpClient.Builder().proxy(Proxy.NO_PROXY).build();

    private final String url;
    private final FormBody.Builder form = new FormBody.Builder();
    private boolean hasParams;
    /**
     * Limit for one whole try, from connect through reading the body; 15 s unless timeout is
     * called.
     */
    private long timeoutMs = 15000;
    /**
     * Extra tries after the first; zero means a single try.
     */
    private int retries;
    private long retryDelayMs;

    HttpRequest(String url) {
        this.url = url;
    }

    public static AsyncRequest async(String url) {
        return new AsyncRequest(url);
    }

    public static SyncRequest sync(String url) {
        return new SyncRequest(url);
    }

    public HttpRequest addParam(String name, Object value) {
        // Null values are dropped, and only a non-null value turns the request into a POST.
        if (value != null) {
            form.add(name, String.valueOf(value));
            hasParams = true;
        }
        return this;
    }

    public HttpRequest timeout(long ms) {
        this.timeoutMs = ms;
        return this;
    }

    public HttpRequest retry(int times, long delayMs) {
        this.retries = times;
        this.retryDelayMs = delayMs;
        return this;
    }

    /** Blocks; the response body, or null when every try failed. */
    public String execute() {
        // Derives a client per call that keeps the shared client's setup but applies this
        // request's call timeout.
        OkHttpClient c = client.newBuilder().callTimeout(timeoutMs, TimeUnit.MILLISECONDS).build();
        Request.Builder rb = new Request.Builder().url(url);
        // Without parameters the request stays a GET.
        if (hasParams) {
            rb.post(form.build());
        }
        Request request = rb.build();
        // Makes retries + 1 tries; retry(2, 1000) gives three, with a 1000 ms sleep before the
        // second and third. A non-2xx status or an exception fails a try. An interrupted sleep
        // returns null at once.
        for (int i = 0; i <= retries; i++) {
            if (i > 0) {
                try {
                    Thread.sleep(retryDelayMs);
                } catch (InterruptedException e) {
                    return null;
                }
            }
            // try-with-resources closes the response on every path, releasing its connection.
            try (Response res = c.newCall(request).execute()) {
                if (res.isSuccessful()) {
                    return res.body().string();
                }
                Log.w("HttpRequest", url + " answered " + res.code());
            } catch (Exception err) {
                Log.w("HttpRequest", url + " failed: " + err);
            }
        }
        return null;
    }

    /** Runs in the background; the handler gets the body, the error handler a failure. */
    public void send(final HttpCallback callback) {
        // Starts a new thread per call, and the handlers run on it rather than the main thread, so
        // UI work inside them must be posted back.
        new Thread() {
            @Override
            public void run() {
                String body = execute();
                if (body != null) {
                    callback.successHandler.onSuccess(body);
                } else if (callback.errorHandler != null) {
                    callback.errorHandler.onError();
                }
            }
        }.start();
    }

    /**
     * Adds nothing to HttpRequest; both execute and send work on either subclass.
     */
    public static class AsyncRequest extends HttpRequest {
        AsyncRequest(String url) {
            super(url);
        }
    }

    public static class SyncRequest extends HttpRequest {
        SyncRequest(String url) {
            super(url);
        }
    }
}
