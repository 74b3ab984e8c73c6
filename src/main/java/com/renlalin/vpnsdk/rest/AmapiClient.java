/*
 * Lazily builds one Retrofit interface whose single call downloads any absolute URL as a raw body.
 */
package com.renlalin.vpnsdk.rest;

import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Url;

/**
 * Fetches files the installer config points at, by absolute URL.
 */
public class AmapiClient {
    private static AmapiInterface api;

    public interface AmapiInterface {
        @GET
        Call<ResponseBody> getRawConfig(@Url String url);
    }

    public static AmapiInterface getApiInterface() {
        // The first call builds the client with a 20-second connect and 5-second read timeout;
        // later calls return the same instance.
        if (api == null) {
            // Every call passes an absolute URL, which replaces this base.
            api = new Retrofit.Builder().baseUrl("https://localhost/")
                    .client(CustomTrust.builder().connectTimeout(20, TimeUnit.SECONDS).readTimeout(5, TimeUnit.SECONDS).build())
                    .build().create(AmapiInterface.class);
        }
        return api;
    }
}
