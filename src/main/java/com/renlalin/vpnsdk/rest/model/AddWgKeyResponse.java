/*
 * Read-only Gson model with three text fields set only by deserialization; a key absent from the
 * answer reads as null.
 */
package com.renlalin.vpnsdk.rest.model;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of api/public/addWGkey: this device's WireGuard private key and tunnel address.
 */
public class AddWgKeyResponse {
    @SerializedName("status")
    String status;
    @SerializedName("key")
    String key;
    @SerializedName("ip")
    String ip;

    public String getStatus() {
        return status;
    }

    public String getKey() {
        return key;
    }

    public String getIp() {
        return ip;
    }
}
