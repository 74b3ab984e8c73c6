/*
 * Gson model without @SerializedName, so the JSON keys must match the field names.
 */
package com.renlalin.vpnsdk.rest.model;

/**
 * Answer of api/public/installer: where the project's UI config and icon are.
 */
public class AmapiConfigResponse {
    public String uiConfigURL;
    public String iconURL;
}
