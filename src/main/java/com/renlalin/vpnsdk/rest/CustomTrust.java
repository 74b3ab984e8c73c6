/*
 * Returns a new OkHttpClient builder on every call, so each caller can set its own timeouts before
 * building.
 */
package com.renlalin.vpnsdk.rest;

import okhttp3.OkHttpClient;

/**
 * The one place the SDK's HTTP clients are made; they trust the platform's certificate
 * authorities.
 */
public class CustomTrust {
    public static OkHttpClient.Builder builder() {
        return new OkHttpClient.Builder();
    }
}
