/*
 * Gson target for the packages answer; @SerializedName maps the server's keys, and keys that are
 * missing leave their fields at null or 0.
 */
package com.renlalin.vpnsdk.rest.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Answer of api/public/packages: the account's products and tokens.
 */
public class AccountDetailsResponse {
    @SerializedName("result")
    public String result;
    @SerializedName("clientid")
    public int clientId;
    @SerializedName("products")
    public Products products;
    @SerializedName("long_token")
    public String longToken;
    @SerializedName("debug")
    public String debug;
    @SerializedName("last_product_change")
    public long lastProductChange;

    /**
     * This extra layer exists because the products come wrapped as {"product": [...]}.
     */
    public static class Products {
        @SerializedName("product")
        public List<Product> productList;
    }
}
