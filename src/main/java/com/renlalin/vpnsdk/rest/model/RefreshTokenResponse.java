/*
 * Gson model of a token refresh: a status, new short and long tokens, and the product-change time.
 */
package com.renlalin.vpnsdk.rest.model;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of api/public/token_refresh.
 */
public class RefreshTokenResponse {
    @SerializedName("status")
    public String status;
    @SerializedName("short_token")
    public String shortToken;
    @SerializedName("long_token")
    public String longToken;
    @SerializedName("last_product_change")
    public long lastProductChange;
}
