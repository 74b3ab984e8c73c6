/*
 * Single callback for notification events, carrying their type and data.
 */
package com.renlalin.vpnsdk.interfaces;

public interface NotificationListener {
    /** type is "request", "display" or "expire". */
    void onNotify(String type, String data);
}
