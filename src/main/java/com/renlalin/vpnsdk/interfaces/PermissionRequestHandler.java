/*
 * Single callback run once a permission request has been answered.
 */
package com.renlalin.vpnsdk.interfaces;

public interface PermissionRequestHandler {
    void permissionProcessed();
}
