/*
 * Single-field Gson model; lastUpdate is 0 when the key is absent.
 */
package com.renlalin.vpnsdk.rest.model;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of api/public/timestamp-ip: when the server list last changed.
 */
public class ServerListStatus {
    @SerializedName("last_update")
    public long lastUpdate;
}
