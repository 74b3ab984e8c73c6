/*
 * Gson model of one product; keys differ from field names where @SerializedName says so, as
 * "username" goes into vpnUserName.
 */
package com.renlalin.vpnsdk.rest.model;

import com.google.gson.annotations.SerializedName;

/**
 * One product of the account, with the VPN credentials that go with it.
 */
public class Product {
    @SerializedName("id")
    public int id;
    @SerializedName("status")
    public String status;
    /**
     * billingCycle and nextDueDate keep the server's text and are not parsed.
     */
    @SerializedName("billingcycle")
    public String billingCycle;
    @SerializedName("name")
    public String name;
    @SerializedName("nextduedate")
    public String nextDueDate;
    @SerializedName("username")
    public String vpnUserName;
    @SerializedName("password")
    public String vpnUserPassword;
    /** "1" for a paid product. */
    @SerializedName("product_type")
    public String productType;
    /** Expiry in epoch seconds, 0 for none. */
    @SerializedName("expired_ts")
    public long expiredTs;
}
