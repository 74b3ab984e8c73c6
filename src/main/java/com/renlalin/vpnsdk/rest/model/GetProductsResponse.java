/*
 * Adds the product list to the common result and message fields.
 */
package com.renlalin.vpnsdk.rest.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GetProductsResponse extends CommonResponse {
    @SerializedName("products")
    public List<ProductInfo> products;
}
