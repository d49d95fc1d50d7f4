/*
 * Pairs the success handler and optional error handler that HttpRequest.send calls from its
 * background thread. With the one-argument constructor the error handler is null, so failures are
 * dropped.
 */
package com.calletro.ocvpnaio;

public class HttpCallback {
    final SuccessHandler successHandler;
    final ErrorHandler errorHandler;

    public HttpCallback(SuccessHandler successHandler) {
        this(successHandler, null);
    }

    public HttpCallback(SuccessHandler successHandler, ErrorHandler errorHandler) {
        this.successHandler = successHandler;
        this.errorHandler = errorHandler;
    }

    public interface SuccessHandler {
        void onSuccess(String res);
    }

    public interface ErrorHandler {
        void onError();
    }
}
