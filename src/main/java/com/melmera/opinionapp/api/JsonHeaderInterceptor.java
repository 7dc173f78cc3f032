/*
 * Rewrites every outgoing request so its Content-Type header is application/json, replacing any
 * value already set, then passes it down the OkHttp chain.
 */
package com.melmera.opinionapp.api;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;

public class JsonHeaderInterceptor implements Interceptor {

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {

        Request request = chain.request();
        Request.Builder newRequest = request.newBuilder();
        newRequest.header("Content-Type", "application/json");

        return chain.proceed(newRequest.build());
    }
}
