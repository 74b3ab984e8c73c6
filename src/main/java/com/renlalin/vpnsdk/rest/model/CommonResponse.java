/*
 * Base Gson model; subclasses add their own fields and inherit result and message with their
 * getters.
 */
package com.renlalin.vpnsdk.rest.model;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of the api/amapi calls: result "success", or a message.
 */
public class CommonResponse {
    @SerializedName("result")
    String result;
    @SerializedName("message")
    String message;

    public String getResult() {
        return result;
    }

    public String getMessage() {
        return message;
    }
}
