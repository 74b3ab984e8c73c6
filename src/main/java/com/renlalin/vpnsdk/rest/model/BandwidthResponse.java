/*
 * One bandwidth value as text, read from the key "bandwidth".
 */
package com.renlalin.vpnsdk.rest.model;

import com.google.gson.annotations.SerializedName;

public class BandwidthResponse {
    @SerializedName("bandwidth")
    String bandwidth;

    public String getBandwidth() {
        return bandwidth;
    }
}
