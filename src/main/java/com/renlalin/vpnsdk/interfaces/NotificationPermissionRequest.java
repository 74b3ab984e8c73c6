/*
 * Hook through which the host app is asked for the notification permission.
 */
package com.renlalin.vpnsdk.interfaces;

public interface NotificationPermissionRequest {
    /** Asks for the notification permission; handler runs once it is answered. */
    void requestPermission(PermissionRequestHandler handler);
}
