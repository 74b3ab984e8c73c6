/*
 * Same result and message fields as CommonResponse, under a type of its own.
 */
package com.renlalin.vpnsdk.rest.model;

public class AddClientResponse extends CommonResponse {
}
