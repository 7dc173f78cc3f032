package com.melmera.opinionapp.api;

import com.google.gson.Gson;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import java.util.concurrent.TimeUnit;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiFactory {
    /**
     * Builds a new client and Retrofit instance on every call. clazz must be an interface for
     * retrofit.create.
     */
    public static <T> T createService(Class<T> clazz) {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        //this is where we specify the log level
        //already created constants for different log levels
        logging.setLevel(HttpLoggingInterceptor.Level.NONE);
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        httpClient.connectTimeout(60L, TimeUnit.SECONDS);
        httpClient.addInterceptor(logging);
        httpClient.addNetworkInterceptor(new JsonHeaderInterceptor());

        Gson gson = new Gson();
        // Retrofit requires the trailing slash. Relative paths like "v1/contact" then resolve to
        // ".../api/v1/contact". The system property opinionapp.api points the app at another server.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("opinionapp.api", "https://api.example/api/"))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(httpClient.build())
                .build();
        return retrofit.create(clazz);
    }
}
