package com.melmera.opinionapp.api;

import c.b.b.e_2;

import f.x;

import java.util.concurrent.TimeUnit;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiFactory {
    /**
     * Builds a new client and Retrofit instance on every call. clazz must be an interface for
     * retrofit.create.
     */
    public static <T> T createService(Class<T> clazz) {
        f.i0.a_2 logging = new f.i0.a_2();
        //this is where we specify the log level
        //already created constants for different log levels
        logging.a(f.i0.a_2.a_3.NONE);
        x.b_2 httpClient = new x.b_2();
        httpClient.a(60L, TimeUnit.SECONDS);
        httpClient.a(logging);
        httpClient.b(new JsonHeaderInterceptor());

        e_2 gson = new e_2();
        // Retrofit requires the trailing slash. Relative paths like "v1/contact" then resolve to
        // ".../api/v1/contact".
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.example/api/")
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(httpClient.a())
                .build();
        T api = retrofit.create(clazz);
        return api;
    }
}
