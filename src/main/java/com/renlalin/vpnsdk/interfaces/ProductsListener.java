/*
 * Callback pair for a product list lookup: the list on success, a message on failure.
 */
package com.renlalin.vpnsdk.interfaces;

import com.renlalin.vpnsdk.rest.model.ProductInfo;

import java.util.List;

public interface ProductsListener {
    void onSuccess(List<ProductInfo> products);

    void onFailed(String message);
}
