package com.melmera.opinionapp.api;

import f.a0;
import f.c0;
import f.u;

import java.io.IOException;

/**
 * Passes the pair Content-Type / application/json to the builder taken from each request, then
 * continues the chain with the built result.
 */
public class JsonHeaderInterceptor implements u {

    @Override
    public c0 a(u.a_2 chain) throws IOException {

        a0 request = chain.request();
        a0.a_2 newRequest = request.f();
        newRequest.a("Content-Type", "application/json");

        return chain.a(newRequest.a());
    }
}
