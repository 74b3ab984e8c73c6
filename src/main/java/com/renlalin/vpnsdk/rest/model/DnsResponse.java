/*
 * List of DNS server strings; it is null when the key is absent.
 */
package com.renlalin.vpnsdk.rest.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Answer of config/dns.json.
 */
public class DnsResponse {
    @SerializedName("dns")
    public List<String> dns;
}
