/*
 * Read-only Gson model: the fields are set only by deserialization and read through getters;
 * absent keys read as null.
 */
package com.renlalin.vpnsdk.rest.model;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of api/public/addSS2key: the Shadowsocks password for this device.
 */
public class AddKeyResponse {
    @SerializedName("status")
    String status;
    @SerializedName("password")
    String password;

    public String getStatus() {
        return status;
    }

    public String getPassword() {
        return password;
    }
}
