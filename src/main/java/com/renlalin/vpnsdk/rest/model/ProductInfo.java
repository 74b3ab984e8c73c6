/*
 * Gson model whose package-private fields have no getters, so only code in this package reads them
 * directly.
 */
package com.renlalin.vpnsdk.rest.model;

import com.google.gson.annotations.SerializedName;

/**
 * One product of a partner account's client, as api/amapi/GetProducts lists it.
 */
public class ProductInfo {
    @SerializedName("id")
    int id;
    @SerializedName("name")
    String name;
    @SerializedName("type")
    String type;
    @SerializedName("status")
    String status;
}
